/*
 * Builds and drives the control panel of one switch slot: start clears the SwitchCore caches and
 * calls load, which reads the module's configuration, libraries and relay IDs off the event
 * thread. On success, load replaces the shared module state (relays, PIO lines, display entries,
 * clear and invert patterns, coil word count, board count) on the event thread and refills every
 * table. Every hardware action is a Job: begin starts progress, work runs in the background
 * against the connected client, and show applies the result and often chains further reads. For
 * example, a relay write is followed by a coil read and an odometer read. Buttons stay disabled
 * until load succeeds, and are disabled again by stop.
 */
package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.Slot;
import ex.platform.PlatformCore;
import ex.spec.Switch;
import ex.swing.TitledBorder;
import ex.switchx.DisplayEntry;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.SystemInfo;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;
import ex.switchx.configuration.RelayDefinition;
import ex.util.EXP2Restful;
import ex.util.IntegerBitSet;
import ex.util.NamedInteger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;

/**
 * This is the main panel of a switch card: the module's displays, relays and PIO lines, its
 * saved relay states, odometers and, on a REST card, the relay self test.
 */
public class ControlPanel extends JScrollPane implements SfpPanel {
	public static final long serialVersionUID = -1;

	/** Status code of a saved state that is empty. */
	private static final int STATE_EMPTY = -2147385317;

	/** Poll period while the self test runs, in milliseconds. */
	private static final int SELF_TEST_POLL_MSEC = 500;

	/**
	 * Set by start and cleared by stop; it is only reported through isStarted, and no job here
	 * checks it.
	 */
	private boolean isStarted = false;
	/**
	 * True only while readCoils rewrites the Closed column, so the table listener ignores those
	 * changes instead of calling setRelay for each row; it is set and cleared on the event thread.
	 */
	private boolean updating = false;

	/**
	 * Every job takes the client, slot and chassis from this SFP and reports progress and status
	 * through it.
	 */
	private Sfp sfpCalls = null;

	// The module, as loaded by start
	private Collection<Relay> relays = new ArrayList<Relay>();
	/**
	 * PIO lines of the module definition followed by those made from the relay IDs; display
	 * entries and the module text are built from them.
	 */
	private Collection<Pio> pios = new ArrayList<Pio>();
	private Collection<DisplayEntry> displayEntries = new ArrayList<DisplayEntry>();
	/**
	 * Drive-line levels with every relay open; its length is the number of drive lines, which
	 * sizes coilWords and the odometer list.
	 */
	private IntegerBitSet clearBitSet = new IntegerBitSet();
	/**
	 * Clear level of each drive line: a throw line counts as closed when its coil state differs
	 * from this bit.
	 */
	private IntegerBitSet invertBitSet = new IntegerBitSet();
	/**
	 * Coil states from the last readCoils; setRelay starts from it and saveState stores it, so
	 * both act on the last read rather than on a fresh one.
	 */
	private IntegerBitSet coilStates = new IntegerBitSet();
	/**
	 * Number of IntegerBitSet words that cover every drive line, never below 1; newCoilBitSet
	 * sizes coil reads with it.
	 */
	private int coilWords = 1;
	/**
	 * Number of PIO boards counted from the display entries; load makes one PIO table row per
	 * board.
	 */
	private int ttlCount = 0;

	/**
	 * Built once by getControlPanel; the other panel getters are called only from there, so each
	 * of their component fields is set once.
	 */
	private JPanel controlPanel = null;
	private JTextArea moduleArea = null;
	private JPanel displayPanel = null;
	private DefaultTableModel relayModel = null;
	private JLabel coilLabel = null;
	private DefaultTableModel ttlModel = null;
	private JComboBox<NamedInteger> stateComboBox = null;
	private JLabel stateLabel = null;
	private DefaultTableModel odometerModel = null;
	private JPanel selfTestPanel = null;
	private JTextField thresholdField = null;
	private JTextArea selfTestArea = null;
	private JPanel boardPanel = null;
	/**
	 * Every button made by button(), so setAllComponentsEnabled can switch them all together.
	 */
	private List<JButton> buttons = new ArrayList<JButton>();

	/**
	 * @param s the SFP of the switch slot.
	 * @param standalone the scanner passes false; nothing here depends on it.
	 */
	public ControlPanel(Sfp s, boolean standalone) {
		sfpCalls = s;

		// The panel must exist before any job runs, since load's show writes into its tables and
		// fields.
		getViewport().add(getControlPanel());
		// Actions stay off until load has filled the module state they depend on.
		setAllComponentsEnabled(false);
	}

	/**
	 * Work for the module, run off the event thread; show runs on the event thread once work
	 * has succeeded, and a failure becomes a status warning.
	 */
	private abstract class Job extends SwingWorker<Void, Void> {
		/**
		 * Prefix of the status warning shown when work throws.
		 */
		private String failure;

		Job(String failure) {
			this.failure = failure;
		}

		/**
		 * Progress starts before the worker so the progressFinish in done is always matched; a
		 * SwingWorker runs only once, so each action makes a new Job.
		 */
		void begin() {
			sfpCalls.progressStart();
			execute();
		}

		/**
		 * Runs on a worker thread, so it must not touch Swing components; it stores results in the
		 * job's own fields for show to read.
		 */
		abstract void work(Client client, int slot, int chassis) throws Exception;

		/**
		 * Runs on the event thread only after work returned without an exception; the default
		 * shows nothing.
		 */
		void show() {
		}

		@Override
		public Void doInBackground() throws Exception {
			// Client, slot and chassis are read when the work starts, not when the job was
			// created.
			work(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), sfpCalls.getChassis());
			return null;
		}

		@Override
		public void done() {
			// Ends progress whether the work succeeded or failed.
			sfpCalls.progressFinish();
			try {
				get();
				show();
			} catch (InterruptedException ie) {
			} catch (ExecutionException ee) {
				// A runtime exception is shown with toString, which gives its class name even when
				// it has no message; any other cause goes through PlatformCore.getMessage.
				String message = (ee.getCause() instanceof RuntimeException) ?
						ee.getCause().toString() : PlatformCore.getMessage(ee);
				sfpCalls.statusWarning(failure + ": " + message);
			}
		}
	}

	private JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			// Panels stack top to bottom in the order they are added below.
			controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
			controlPanel.add(getModulePanel());
			controlPanel.add(getRelayPanel());
			controlPanel.add(getTtlPanel());
			controlPanel.add(getStatePanel());
			controlPanel.add(getOdometerPanel());
			controlPanel.add(getSelfTestPanel());
		}
		return controlPanel;
	}

	/**
	 * Registers the button in buttons so it is enabled and disabled with the others; the action
	 * runs on the event thread.
	 */
	private JButton button(JPanel panel, String text, final Runnable action) {
		JButton button = new JButton(text);
		button.addActionListener(e -> action.run());
		panel.add(button);
		buttons.add(button);
		return button;
	}

	/**
	 * Height fits the header plus the given rows: with the default 16-pixel rows, 8 rows give 24 +
	 * 8 * 16 = 152 pixels.
	 */
	private static JScrollPane scroll(JTable table, int rows) {
		JScrollPane pane = new JScrollPane(table);
		pane.setPreferredSize(new Dimension(480, 24 + rows * table.getRowHeight()));
		return pane;
	}

	/**
	 * Column classes and editability are looked up by column index, so both arrays need one entry
	 * per column name.
	 */
	private static DefaultTableModel model(String[] columns, final Class<?>[] types,
			final boolean[] editable) {
		return new DefaultTableModel(columns, 0) {
			public static final long serialVersionUID = -1;

			@Override
			public Class<?> getColumnClass(int column) {
				// A Boolean column renders as a check box and Integer columns get a number editor,
				// which the casts of the read-back values rely on.
				return types[column];
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return editable[column];
			}
		};
	}


	// Module: identity, displays, images, relays and PIO lines

	private JPanel getModulePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder("Module"));
		moduleArea = new JTextArea(4, 60);
		moduleArea.setEditable(false);
		moduleArea.setLineWrap(true);
		moduleArea.setWrapStyleWord(true);
		panel.add(new JScrollPane(moduleArea), BorderLayout.NORTH);
		// Filled with the module's display images by load's show.
		displayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(displayPanel, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Identifies the module and loads its configuration, libraries, relay IDs and displays;
	 * the relays and PIO lines are those of the module definition plus those made from the
	 * relay IDs.
	 */
	private void load() {
		// All results are kept in job fields and copied into the panel only in show, so a failed
		// load leaves the previous module in place.
		new Job("Failed to load the switch configuration") {
			private Slot.Type type;
			private SystemInfo systemInfo;
			private Map<String, Document> libraries;
			private Collection<Relay> newRelays;
			private Collection<Pio> newPios;
			private Collection<DisplayEntry> newEntries;
			private Map<String, Image> images = new HashMap<String, Image>();
			private boolean selfTest;
			private int threshold;
			private IntegerBitSet newClearBitSet;
			private IntegerBitSet newInvertBitSet;
			private int newCoilWords;
			private int newTtlCount;

			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				type = SwitchCore.query(client, slot, chassis);
				// The system info, relays, PIO lines and attenuators come from this configuration;
				// everything else comes from the libraries.
				Document configuration = SwitchCore.getConfiguration(client, slot,
						Switch.SWITCH_CONFIG_FILENAME, chassis);
				systemInfo = Configurations.compileSystemInfo(configuration);
				libraries = SwitchCore.getLibraries(client, slot, chassis);
				Collection<Document> documents = libraries.values();

				// The remap must be compiled first, because both the relay definitions and the
				// relay IDs are resolved through it.
				Map<Integer, String> remaps = Configurations.compileRelayDefinitionRemap(documents);
				Map<String, RelayDefinition> definitions = new HashMap<String, RelayDefinition>();
				Configurations.compileRelayDefinitions(documents, remaps, definitions);
				Map<Integer, Integer> portRemaps = Configurations.compilePortRemaps(documents);
				// Relay IDs are read from the card and resolved against the library definitions
				// just compiled.
				List<List<RelayDefinition>> relayIds =
						SwitchCore.getRelayIds(client, slot, remaps, definitions, chassis);
				String model = sfpCalls.getSlotModel();

				// Definition relays come first and the relays built from the IDs are appended; PIO
				// lines are built the same way.
				newRelays = Configurations.compileAllRelays(configuration);
				newRelays.addAll(SwitchCore.getRelaysFromIds(relayIds, portRemaps, model));
				newPios = Configurations.compileAllPios(configuration);
				newPios.addAll(SwitchCore.getPiosFromIds(relayIds, portRemaps, model));
				Collection<Attenuator> attenuators = Configurations.compileAllAttenuators(configuration);
				Map<String, AttenuatorDefinition> attenuatorDefinitions =
						Configurations.compileAttenuatorDefinitions(documents, attenuators);
				Map<String, Display> displays = Configurations.compileAllDisplays(documents);

				// Ties each display to its relays, attenuators or PIO lines; the PIO board count
				// and the display text are taken from these entries.
				newEntries = SwitchCore.getDisplays(displays, newRelays, definitions,
						attenuators, attenuatorDefinitions, newPios, sfpCalls);
				for (Display display : displays.values()) {
					for (String source : display.images.values()) {
						// The REST card names its display images without the file extension.
						String name = source.replaceAll("\\.[^.]*$", "");
						// Keyed by display id and source, so the same image used by two displays
						// is fetched and shown once for each.
						images.put(display.id + ": " + source,
								SwitchCore.getImage(client, slot, source, chassis, name));
					}
				}

				newClearBitSet = SwitchCore.getClearBitSet(newRelays, newPios, attenuators,
						attenuatorDefinitions);
				newInvertBitSet = SwitchCore.getInvertBitSet(newRelays);
				// Ceiling division into words: with 32-bit words, 40 lines give (40 + 31) / 32 =
				// 2; an empty pattern gives 0, raised to 1.
				newCoilWords = Math.max(1, (newClearBitSet.length() + IntegerBitSet.INT_BITS - 1)
						/ IntegerBitSet.INT_BITS);
				newTtlCount = SwitchCore.getTtlCount(newEntries);

				// The support query is made only on a REST card; the threshold is read only when
				// supported, and otherwise stays 0.
				selfTest = EXP2Restful.Card_Use_RestAPI(client)
						&& EXP2Restful.switchGetSelfTestSupported(client, slot, chassis);
				if (selfTest) {
					threshold = EXP2Restful.switchGetSelfTestThreshold(client, slot, chassis);
				}
			}

			@Override
			void show() {
				// The whole module state is swapped on the event thread in one step, so no other
				// job's show sees a mix of old and new.
				relays = newRelays;
				pios = newPios;
				displayEntries = newEntries;
				clearBitSet = newClearBitSet;
				invertBitSet = newInvertBitSet;
				coilWords = newCoilWords;
				ttlCount = newTtlCount;

				StringBuilder builder = new StringBuilder();
				// A configuration without system info shows an empty model; the file list is the
				// names of the libraries read.
				builder.append("Type: " + type + ", model: "
						+ (systemInfo != null ? systemInfo.model : "") + ", files: "
						+ libraries.keySet() + "\n");
				builder.append("Relays: " + relays.size() + ", PIO lines: ");
				for (Pio pio : pios) {
					builder.append(pio.name + " (" + pio.type + ", board " + pio.board
							+ ", lines " + pio.bits + ") ");
				}
				builder.append("\nDisplays: ");
				for (DisplayEntry entry : displayEntries) {
					builder.append(entry.display.id + "/" + name(entry) + " ");
				}
				moduleArea.setText(builder.toString());
				moduleArea.setCaretPosition(0);

				// Drops the images of any earlier load before adding the new ones.
				displayPanel.removeAll();
				for (Map.Entry<String, Image> image : images.entrySet()) {
					JLabel label = new JLabel(image.getKey(), new ImageIcon(image.getValue()), JLabel.CENTER);
					label.setVerticalTextPosition(JLabel.BOTTOM);
					label.setHorizontalTextPosition(JLabel.CENTER);
					displayPanel.add(label);
				}

				// Inserted rows fire events for all columns rather than column 3, so the listener
				// does not write the relays here; Closed stays false until readCoils fills it.
				relayModel.setRowCount(0);
				for (Relay relay : relays) {
					// Internal relays are left out of the table, and so cannot be switched from
					// it.
					if (!Configurations.isInternal(relay)) {
						relayModel.addRow(new Object[] {relay.name, relay.display,
								relay.bits.toString(), Boolean.FALSE});
					}
				}
				ttlModel.setRowCount(0);
				// One row per board, all zero until readTtl fills it.
				for (int board = 0; board < ttlCount; ++board) {
					ttlModel.addRow(new Object[] {board, 0, 0, 0});
				}
				thresholdField.setText(String.valueOf(threshold));
				// Shown only when load found self test support on a REST card.
				selfTestPanel.setVisible(selfTest);

				setAllComponentsEnabled(true);
				sfpCalls.statusInfo("Loaded the switch configuration of slot " + sfpCalls.getSlot());
				// Each read is its own job and they run independently; readTtl uses the rows just
				// added and readOdometers the new clear pattern.
				readCoils();
				readTtl();
				readStates();
				readOdometers();
			}
		}.begin();
	}

	/**
	 * Relay names are joined by commas, e.g. "K1,K2"; an entry without relays is named after its
	 * attenuator or else its PIO line, so it needs one of the two.
	 */
	private static String name(DisplayEntry entry) {
		if (!entry.relays.isEmpty()) {
			StringBuilder names = new StringBuilder();
			for (Relay relay : entry.relays) {
				names.append(names.length() > 0 ? "," : "").append(relay.name);
			}
			return names.toString();
		}
		return entry.attenuator != null ? entry.attenuator.name : entry.pio.name;
	}


	// Relays

	private JPanel getRelayPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder("Relays"));
		// Only the Closed column is editable; ticking it is what switches a relay.
		relayModel = model(new String[] {"Relay", "Display", "Drive Lines", "Closed"},
				new Class<?>[] {String.class, String.class, String.class, Boolean.class},
				new boolean[] {false, false, false, true});
		JTable table = new JTable(relayModel);
		relayModel.addTableModelListener(e -> {
			int row = e.getFirstRow();
			// Reacts only to a single-row edit of Closed made outside a refresh; header events
			// carry row -1 and are skipped.
			if (!updating && e.getColumn() == 3 && row >= 0 && row == e.getLastRow()) {
				setRelay((String) relayModel.getValueAt(row, 0),
						(Boolean) relayModel.getValueAt(row, 3));
			}
		});
		panel.add(scroll(table, 8), BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		button(buttonPanel, "Read", () -> readCoils());
		button(buttonPanel, "Open All", () -> openAll());
		// Shows the coil states of the last read.
		coilLabel = new JLabel(" ");
		buttonPanel.add(coilLabel);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Returns the first relay with that name, or null when there is none; with duplicate names,
	 * later relays are never found.
	 */
	private Relay findRelay(String name) {
		for (Relay relay : relays) {
			if (relay.name.equals(name)) {
				return relay;
			}
		}
		return null;
	}

	/**
	 * Closes or opens one relay: its throw lines go off or back to their clear level (as in
	 * invertBitSet), the rest of the coil states stay as read. Opening pulses the relay's reset
	 * line, if it has one.
	 */
	private void setRelay(String name, final boolean closed) {
		final Relay relay = findRelay(name);
		if (relay == null) {
			return;
		}
		// Works on a copy so coilStates keeps the last read until readCoils replaces it after the
		// write.
		final IntegerBitSet bitSet = new IntegerBitSet();
		bitSet.set(coilStates.toArray());
		final IntegerBitSet resetBitSet = new IntegerBitSet();
		for (Relay.Connection connection : relay.connections) {
			for (Relay.Throw thro : connection.thros) {
				// A negative index means the throw has no drive line.
				if (thro.index >= 0) {
					// Closing drives the line to the opposite of its clear level and opening
					// restores it: with a clear level of false, closed gives true; with a clear
					// level of true, closed gives false.
					bitSet.set(thro.index, closed != invertBitSet.get(thro.index));
				}
				if (thro.complementIndex >= 0) {
					bitSet.set(thro.complementIndex, closed != invertBitSet.get(thro.complementIndex));
				}
			}
		}
		if (relay.reset != null && relay.reset.index >= 0) {
			// The reset line is driven when opening and released when closing; it is pulsed only
			// when the relay does not reset on its own.
			bitSet.set(relay.reset.index, !closed);
			if (!closed && !relay.reset.automaticReset) {
				resetBitSet.set(relay.reset.index);
			}
		}
		writeCoils(bitSet, resetBitSet, (closed ? "Closed " : "Opened ") + name);
	}

	/**
	 * Opens every relay: the clear pattern, with every reset line pulsed.
	 */
	private void openAll() {
		// Starts from a copy of the clear pattern, so coilStates is left alone until the next
		// read.
		IntegerBitSet bitSet = new IntegerBitSet();
		bitSet.set(clearBitSet.toArray());
		IntegerBitSet resetBitSet = new IntegerBitSet();
		// Internal relays are skipped for pulses, though their lines still take the clear pattern.
		for (Relay relay : relays) {
			if (!Configurations.isInternal(relay) && relay.reset != null
					&& relay.reset.index >= 0 && !relay.reset.automaticReset) {
				resetBitSet.set(relay.reset.index);
			}
		}
		writeCoils(bitSet, resetBitSet, "Opened all relays");
	}

	/**
	 * After a successful write, both coils and odometers are re-read, since switching can change
	 * the closure counts.
	 */
	private void writeCoils(final IntegerBitSet bitSet, final IntegerBitSet resetBitSet,
			final String done) {
		new Job("Failed to set the relays") {
			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				SwitchCore.setCoilStates(client, slot, false, bitSet, resetBitSet, chassis, null);
			}

			@Override
			void show() {
				sfpCalls.statusInfo(done);
				readCoils();
				readOdometers();
			}
		}.begin();
	}

	private IntegerBitSet newCoilBitSet() {
		IntegerBitSet bitSet = new IntegerBitSet();
		// Writing word coilWords - 1 makes the set span every word, e.g. coilWords 2 gives words 0
		// and 1, before it is handed to the read.
		bitSet.setValue(coilWords - 1, 0);
		return bitSet;
	}

	private void readCoils() {
		new Job("Failed to read the relays") {
			// Sized from coilWords at the moment the job is made, on the event thread.
			private IntegerBitSet state = newCoilBitSet();

			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				SwitchCore.getCoilStates(client, slot, false, state, chassis);
			}

			@Override
			void show() {
				coilStates = state;
				coilLabel.setText("Coil states: " + state);
				// The table is refreshed without writing the relays back.
				updating = true;
				for (int row = 0; row < relayModel.getRowCount(); ++row) {
					// Each row finds its relay by name and is judged against the new coilStates.
					relayModel.setValueAt(isClosed(findRelay((String) relayModel.getValueAt(row, 0))),
							row, 3);
				}
				updating = false;
			}
		}.begin();
	}

	/**
	 * A relay is closed when a throw line is off its clear level.
	 */
	private boolean isClosed(Relay relay) {
		// A null relay counts as open; only the throw lines are checked, not complement lines, and
		// one differing line is enough, e.g. coil bit true with a clear level of false.
		if (relay != null) {
			for (Relay.Connection connection : relay.connections) {
				for (Relay.Throw thro : connection.thros) {
					if (thro.index >= 0 && coilStates.get(thro.index) != invertBitSet.get(thro.index)) {
						return true;
					}
				}
			}
		}
		return false;
	}


	// TTL/PIO lines

	private JPanel getTtlPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder("PIO Lines"));
		// Output and Output Mask are editable; Input only shows what was read.
		ttlModel = model(new String[] {"Board", "Output", "Output Mask", "Input"},
				new Class<?>[] {Integer.class, Integer.class, Integer.class, Integer.class},
				new boolean[] {false, true, true, false});
		// Sized for two visible rows; more boards scroll.
		panel.add(scroll(new JTable(ttlModel), 2), BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		button(buttonPanel, "Read", () -> readTtl());
		button(buttonPanel, "Set", () -> writeTtl());
		panel.add(buttonPanel, BorderLayout.SOUTH);
		return panel;
	}

	private void readTtl() {
		// The board count is taken from the table when the job is made; each board gets its drive,
		// mask and input value in that order.
		final int boards = ttlModel.getRowCount();
		new Job("Failed to read the PIO lines") {
			private int[][] values = new int[boards][3];

			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				for (int board = 0; board < boards; ++board) {
					values[board][0] = SwitchCore.getTtlDrive(client, slot, board, chassis);
					values[board][1] = SwitchCore.getTtlMask(client, slot, board, chassis);
					values[board][2] = SwitchCore.getTtlInput(client, slot, board, chassis);
				}
			}

			@Override
			void show() {
				// Also bounded by the current row count, since a reload between work and show can
				// leave fewer rows.
				for (int board = 0; board < boards && board < ttlModel.getRowCount(); ++board) {
					for (int i = 0; i < 3; ++i) {
						// Value i goes to column i + 1, because column 0 holds the board number.
						ttlModel.setValueAt(values[board][i], board, i + 1);
					}
				}
			}
		}.begin();
	}

	private void writeTtl() {
		final IntegerBitSet drives = new IntegerBitSet();
		final IntegerBitSet masks = new IntegerBitSet();
		for (int board = 0; board < ttlModel.getRowCount(); ++board) {
			// Board n's drive and mask become word n of their sets, so every row is written,
			// edited or not.
			drives.setValue(board, (Integer) ttlModel.getValueAt(board, 1));
			masks.setValue(board, (Integer) ttlModel.getValueAt(board, 2));
		}
		new Job("Failed to set the PIO lines") {
			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				SwitchCore.setTtlStates(client, slot, drives, masks, chassis);
			}

			@Override
			void show() {
				sfpCalls.statusInfo("Set the PIO lines");
				// Re-reads so the table shows the values the card now reports.
				readTtl();
			}
		}.begin();
	}


	// Saved states

	private JPanel getStatePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder("Saved States"));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		stateComboBox = new JComboBox<NamedInteger>();
		buttonPanel.add(stateComboBox);
		button(buttonPanel, "Show", () -> showState());
		button(buttonPanel, "Save", () -> saveState());
		button(buttonPanel, "Recall", () -> recallState());
		button(buttonPanel, "Erase", () -> eraseState());
		panel.add(buttonPanel, BorderLayout.NORTH);
		stateLabel = new JLabel(" ");
		panel.add(stateLabel, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Returns 0 when nothing is selected, e.g. before the first readStates fills the box.
	 */
	private int selectedState() {
		NamedInteger state = (NamedInteger) stateComboBox.getSelectedItem();
		return state == null ? 0 : state.intValue();
	}

	private void readStates() {
		new Job("Failed to read the saved states") {
			private NamedInteger[] names;
			private boolean resetState;

			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				// The saved state names come from the card; the list replaces the box's items on
				// the event thread.
				names = SwitchCore.getSavedStateNames(client, slot, true, chassis);
				resetState = SwitchCore.getResetStateExists(client, slot, chassis);
			}

			@Override
			void show() {
				// The previous selection is kept by its number across the refill; if that number
				// is gone, the box selects as it does by default.
				int selected = selectedState();
				stateComboBox.removeAllItems();
				for (NamedInteger name : names) {
					stateComboBox.addItem(name);
					if (name.intValue() == selected) {
						stateComboBox.setSelectedItem(name);
					}
				}
				stateLabel.setText("Reset state " + (resetState ? "saved" : "not saved"));
			}
		}.begin();
	}

	private void showState() {
		final int index = selectedState();
		// The index is fixed when the button is pressed, not when the job runs.
		new Job("Failed to read saved state " + index) {
			private IntegerBitSet state = newCoilBitSet();
			private boolean empty = false;

			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				try {
					SwitchCore.getSavedState(client, slot, index, state, chassis);
				} catch (Client.RetvalException e) {
					// Only the empty-state code is turned into "empty"; any other return value
					// goes on to the usual failure warning.
					if (((Integer) e.getRetval()).intValue() != STATE_EMPTY) {
						throw e;
					}
					empty = true;
				}
			}

			@Override
			void show() {
				stateLabel.setText("State " + index + ": " + (empty ? "empty" : state.toString()));
			}
		}.begin();
	}

	private void saveState() {
		final int index = selectedState();
		// Saves the last read coil states, not states read again at save time.
		final IntegerBitSet state = coilStates;
		new Job("Failed to save state " + index) {
			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				SwitchCore.setSavedState(client, slot, index, state, chassis);
			}

			@Override
			void show() {
				sfpCalls.statusInfo("Saved the relays as state " + index);
				// Re-reads the names so the combo box reflects the new state.
				readStates();
			}
		}.begin();
	}

	private void recallState() {
		final int index = selectedState();
		new Job("Failed to recall state " + index) {
			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				// The card applies the saved state itself; readCoils then shows the result.
				SwitchCore.loadState(client, slot, index, chassis);
			}

			@Override
			void show() {
				sfpCalls.statusInfo("Recalled state " + index);
				readCoils();
			}
		}.begin();
	}

	private void eraseState() {
		final int index = selectedState();
		new Job("Failed to erase state " + index) {
			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				SwitchCore.eraseState(client, slot, index, chassis);
			}

			@Override
			void show() {
				sfpCalls.statusInfo("Erased state " + index);
				// Re-reads the names so the erased state's entry is refreshed.
				readStates();
			}
		}.begin();
	}


	// Odometers

	private JPanel getOdometerPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder("Odometers"));
		odometerModel = model(new String[] {"Drive Line", "Relay", "Closures"},
				new Class<?>[] {Integer.class, String.class, Integer.class},
				new boolean[] {false, false, true});
		panel.add(scroll(new JTable(odometerModel), 6), BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		button(buttonPanel, "Read", () -> readOdometers());
		button(buttonPanel, "Set", () -> writeOdometers());
		panel.add(buttonPanel, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * One odometer per drive line of the module, from line 0; the REST card answers all of them
	 * in that order too.
	 */
	private void readOdometers() {
		// Built from clearBitSet when the job is made, e.g. a length of 3 gives lines {0, 1, 2}.
		final int[] lines = new int[clearBitSet.length()];
		for (int i = 0; i < lines.length; ++i) {
			lines[i] = i;
		}
		new Job("Failed to read the odometers") {
			private int[] counts;

			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				counts = SwitchCore.getOdometers(client, slot, lines, chassis);
			}

			@Override
			void show() {
				// A line driven by several relays is labelled with the last of them in iteration
				// order; a line of no relay gets a null name and an empty cell.
				Map<Integer, String> names = new HashMap<Integer, String>();
				for (Relay relay : relays) {
					for (int line : relay.bits) {
						names.put(line, relay.name);
					}
				}
				odometerModel.setRowCount(0);
				// Rows are bounded by the shorter of the two arrays, so an answer of a different
				// length drops the extra entries.
				for (int i = 0; i < counts.length && i < lines.length; ++i) {
					odometerModel.addRow(new Object[] {lines[i], names.get(lines[i]), counts[i]});
				}
			}
		}.begin();
	}

	private void writeOdometers() {
		// Every row is sent, not only edited ones, with its line number taken from column 0.
		final int[] lines = new int[odometerModel.getRowCount()];
		final int[] counts = new int[lines.length];
		for (int row = 0; row < lines.length; ++row) {
			lines[row] = (Integer) odometerModel.getValueAt(row, 0);
			counts[row] = (Integer) odometerModel.getValueAt(row, 2);
		}
		new Job("Failed to set the odometers") {
			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				SwitchCore.setOdometers(client, slot, lines, counts, chassis);
			}

			@Override
			void show() {
				sfpCalls.statusInfo("Set the odometers");
				readOdometers();
			}
		}.begin();
	}


	// Self test (REST cards)

	private JPanel getSelfTestPanel() {
		selfTestPanel = new JPanel(new BorderLayout());
		selfTestPanel.setBorder(new TitledBorder("Relay Self Test"));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		button(buttonPanel, "Run", () -> runSelfTest());
		buttonPanel.add(new JLabel("Threshold:"));
		thresholdField = new JTextField(6);
		buttonPanel.add(thresholdField);
		button(buttonPanel, "Set Threshold", () -> writeThreshold());
		selfTestPanel.add(buttonPanel, BorderLayout.NORTH);
		selfTestArea = new JTextArea(8, 60);
		selfTestArea.setEditable(false);
		selfTestPanel.add(new JScrollPane(selfTestArea), BorderLayout.CENTER);
		boardPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		selfTestPanel.add(boardPanel, BorderLayout.SOUTH);
		// Hidden until load finds self test support on a REST card.
		selfTestPanel.setVisible(false);
		return selfTestPanel;
	}

	private void writeThreshold() {
		final int threshold;
		try {
			// Surrounding spaces are ignored, e.g. " 25 " gives 25; anything else non-numeric only
			// raises a warning and starts no job.
			threshold = Integer.parseInt(thresholdField.getText().trim());
		} catch (NumberFormatException e) {
			sfpCalls.statusWarning("Invalid threshold: " + thresholdField.getText());
			return;
		}
		new Job("Failed to set the self test threshold") {
			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				EXP2Restful.switchPutSelfTestThreshold(client, slot, chassis, threshold);
			}

			@Override
			void show() {
				sfpCalls.statusInfo("Set the self test threshold to " + threshold);
			}
		}.begin();
	}

	/**
	 * Unknown codes are shown as their number.
	 */
	private static String statusText(int status) {
		if (status == SwitchCore.SELFTEST_PASSED) {
			return "passed";
		} else if (status == SwitchCore.SELFTEST_FAILED) {
			return "failed";
		} else if (status == SwitchCore.SELFTEST_ERROR) {
			return "error";
		}
		return String.valueOf(status);
	}

	private void runSelfTest() {
		// Replaced by the results only when the test succeeds; on failure this text stays.
		selfTestArea.setText("Running...");
		new Job("Relay self test failed") {
			private StringBuilder text = new StringBuilder();
			private Image mainBoard;
			private Image mezzanineBoard;

			// Adds one "name: value" line per reading.
			private void line(String name, Object value) {
				text.append(name).append(": ").append(value).append('\n');
			}

			// Chosen at compile time for readings returned as int arrays, which print as e.g. "[3,
			// 0, 1]".
			private void line(String name, int[] values) {
				line(name, Arrays.toString(values));
			}

			@Override
			void work(Client client, int slot, int chassis) throws Exception {
				// Starts the test, then polls every SELF_TEST_POLL_MSEC milliseconds while the
				// card reports it still in progress.
				EXP2Restful.switchSelfTestInitiate(client, slot, chassis);
				while (EXP2Restful.switchWaitforSelfTestInProgress(client, slot, chassis)) {
					Thread.sleep(SELF_TEST_POLL_MSEC);
				}
				// All readings are taken after the test has finished, in the fixed order shown.
				line("Status", statusText(EXP2Restful.switchGetSelfTestStatus(client, slot, chassis)));
				line("Threshold", EXP2Restful.switchGetSelfTestThreshold(client, slot, chassis));
				line("Switches", EXP2Restful.switchGetTotal_Switches(client, slot, chassis));
				line("Tested", EXP2Restful.switchGetTotal_Tested(client, slot, chassis));
				line("Passed", EXP2Restful.switchGetTotal_Passed(client, slot, chassis));
				line("Failed", EXP2Restful.switchGetTotal_Failed(client, slot, chassis));
				line("Shorted", EXP2Restful.switchGetTotal_Shorted(client, slot, chassis));
				line("Opened", EXP2Restful.switchGetTotal_Opened(client, slot, chassis));
				line("High value", EXP2Restful.switchGetTotal_HighVal(client, slot, chassis));
				line("Not determined", EXP2Restful.switchGetTotal_NotDetermined(client, slot, chassis));
				line("Unknown", EXP2Restful.switchGetTotal_Unknown(client, slot, chassis));
				line("Relay results", EXP2Restful.switchGetSelfTestRelayStatus(client, slot, chassis));
				line("Path resistance results",
						EXP2Restful.switchGetSelfTestRelayPathResStatus(client, slot, chassis));
				line("Odometers", EXP2Restful.switchGetSelfTestRelayOdometer(client, slot, chassis));
				line("Low path resistance variation",
						EXP2Restful.switchGetSelfTestLowPathResVariation(client, slot, chassis));
				line("High path resistance variation",
						EXP2Restful.switchGetSelfTestHighPathResVariation(client, slot, chassis));
				line("Low path resistance", EXP2Restful.switchGetSelfTestLowPathRes(client, slot, chassis));
				line("High path resistance", EXP2Restful.switchGetSelfTestHighPathRes(client, slot, chassis));
				// The board image constant serves as both the source and the image name.
				mainBoard = SwitchCore.getImage(client, slot, SwitchCore.SELFTEST_MAINBOARD, chassis,
						SwitchCore.SELFTEST_MAINBOARD);
				mezzanineBoard = SwitchCore.getImage(client, slot, SwitchCore.SELFTEST_MEZZANINEBOARD,
						chassis, SwitchCore.SELFTEST_MEZZANINEBOARD);
			}

			@Override
			void show() {
				selfTestArea.setText(text.toString());
				// Replaces any images from an earlier run; revalidate lays out the labels added
				// after the panel was shown.
				boardPanel.removeAll();
				boardPanel.add(new JLabel(new ImageIcon(mainBoard)));
				boardPanel.add(new JLabel(new ImageIcon(mezzanineBoard)));
				boardPanel.revalidate();
				sfpCalls.statusInfo("Relay self test done");
			}
		}.begin();
	}


	/**
	 * Only the registered buttons and the state box are switched; the tables and the threshold
	 * field keep their own editability.
	 */
	private void setAllComponentsEnabled(boolean value) {
		for (JButton button : buttons) {
			button.setEnabled(value);
		}
		stateComboBox.setEnabled(value);
	}

	@Override
	public void start() {
		// Caches are cleared first so load reads the module again instead of reusing earlier
		// answers.
		isStarted = true;
		SwitchCore.clearCaches();
		load();
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void stop() {
		isStarted = false;
		// Buttons are disabled, but jobs already started still run to their end.
		setAllComponentsEnabled(false);
	}

	@Override
	public void close() {
	}

	/**
	 * Visibility changes need no action here.
	 */
	@Override
	public void visible(boolean value) {
	}

	/**
	 * Lock changes need no action here.
	 */
	@Override
	public void locked(boolean value) {
	}
}
