/*
 * A Swing tab that edits a scan list as a two-column table of setup and sweep text and drives the
 * scan on the slots returned by sfpCalls.getSlots(). Row buttons open Scanlist wizards whose
 * results are written back into the chosen cell. Apply copies the rows on the event thread, then
 * compiles and downloads them in a SwingWorker. Initiate, Abort and Trigger each run one ScanCore
 * call per slot in the background, then refresh the status area. A Swing Timer repeats that
 * refresh while some slot reports an active scan and the panel is started, and statusPending keeps
 * two status reads from overlapping.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.SfpPanel;
import ex.Slot;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.scanner.ScanCore;
import ex.scanner.ScannerSfp;
import ex.switchx.configuration.ConfigurationException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * The "Scanner" tab: the scan list as a table of rows, each a setup and a sweep, with the wizards
 * that fill a row's cells and the DMM configuration manager; applying (downloading) the list,
 * initiating, aborting and soft-triggering the scan on every selected slot and showing each slot's
 * scan status; the system buttons and the scan triggers.
 */
public class ConfigPanel extends JPanel implements SfpPanel {
	public static final long serialVersionUID = -1L;
	
	/**
	 * Status poll period in milliseconds while a scan is active.
	 */
	private static final int STATUS_PERIOD = 500;
	
	public ScannerSfp sfpCalls = null;
	
	/**
	 * Read by the workers' done methods to decide whether the status timer may run; start sets it
	 * and stop clears it.
	 */
	private boolean isStarted = false;
	/**
	 * True from the moment a status worker is launched until its done runs; updateStatus returns
	 * early meanwhile, so timer ticks that come faster than a slot read do not pile up workers.
	 */
	private boolean statusPending = false;
	
	/**
	 * Compiles the table rows and downloads them; start and doReset load it from the connected
	 * client and the slots.
	 */
	private Scanlist scanlist = new Scanlist();
	private ScannerState state = null;
	private DmmConfigManager dmmConfigManager = null;
	private SystemButtonPanel systemButtonPanel = null;
	private TriggerPanel triggerPanel = null;
	
	private DefaultTableModel tableModel = null;
	private JTable table = null;
	private JButton addRowButton = new JButton("Add Row");
	private JButton removeRowButton = new JButton("Remove Row");
	private JButton setupButton = new JButton("Setup Wizard...");
	private JButton sweepButton = new JButton("Sweep Wizard...");
	private JButton dmmConfigsButton = new JButton("DMM Configs...");
	private JButton applyButton = new JButton("Apply");
	private JButton initiateButton = new JButton("Initiate");
	private JButton abortButton = new JButton("Abort");
	private JButton triggerButton = new JButton("Trigger");
	private JTextField repeatField = new JTextField("1", 5);
	private JTextField delayField = new JTextField("0", 8);
	/**
	 * Parsed with Integer.decode, so "0x1F" and "#1F" give 31 and a leading 0 marks octal.
	 */
	private JTextField maskField = new JTextField("0", 5);
	private JTextArea statusArea = new JTextArea(4, 40);
	private Timer statusTimer = null;
	
	public ConfigPanel(ScannerSfp sfpCalls) {
		this.sfpCalls = sfpCalls;
		setLayout(new BorderLayout());
		
		// Zero rows means as many rows as needed with two columns, so the five buttons fill three
		// rows and the last row has one empty cell.
		JPanel rowButtons = new JPanel(new GridLayout(0, 2));
		rowButtons.add(addRowButton);
		rowButtons.add(removeRowButton);
		rowButtons.add(setupButton);
		rowButtons.add(sweepButton);
		rowButtons.add(dmmConfigsButton);
		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.add(new JScrollPane(getTable()), BorderLayout.CENTER);
		tablePanel.add(rowButtons, BorderLayout.SOUTH);
		add(tablePanel, BorderLayout.CENTER);
		
		Box side = Box.createVerticalBox();
		side.add(getSystemButtonPanel());
		side.add(getTriggerPanel());
		add(side, BorderLayout.EAST);
		
		JPanel scanFields = new JPanel(new FlowLayout(FlowLayout.LEFT));
		scanFields.add(new JLabel("Repeat"));
		scanFields.add(repeatField);
		scanFields.add(new JLabel("Delay (s)"));
		scanFields.add(delayField);
		scanFields.add(new JLabel("Trigger Mask"));
		scanFields.add(maskField);
		JPanel scanButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		scanButtons.add(applyButton);
		scanButtons.add(initiateButton);
		scanButtons.add(abortButton);
		scanButtons.add(triggerButton);
		statusArea.setEditable(false);
		Box scanPanel = Box.createVerticalBox();
		scanPanel.add(scanFields);
		scanPanel.add(scanButtons);
		scanPanel.add(new JScrollPane(statusArea));
		add(scanPanel, BorderLayout.SOUTH);
		
		addRowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableModel.addRow(new Object[] { "", "" });
			}
		});
		removeRowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = selectedRow();
				if (row >= 0)
					tableModel.removeRow(row);
			}
		});
		setupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = selectedRow();
				if (row >= 0)
					scanlist.showSetupWizard(ConfigPanel.this, tableModel.getValueAt(row, 0).toString(), updater(row, 0));
			}
		});
		sweepButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = selectedRow();
				if (row >= 0)
					scanlist.showSweepWizard(ConfigPanel.this, tableModel.getValueAt(row, 1).toString(), updater(row, 1));
			}
		});
		dmmConfigsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A negative DMM slot means no slot holds a DMM, so the manager is not made or
				// shown.
				if (sfpCalls.getDmmSlot() < 0)
					sfpCalls.statusWarning("No DMM slot found.");
				else
					getDmmConfigManager().start();
			}
		});
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doApply();
			}
		});
		initiateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doInitiate();
			}
		});
		abortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAllSlots("Abort", new SlotCall() {
					public void call(Client client, int slot) throws IOException {
						ScanCore.scanAbort(client, slot);
					}
				});
			}
		});
		triggerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAllSlots("Trigger", new SlotCall() {
					public void call(Client client, int slot) throws IOException {
						ScanCore.scanSendSoftTrigger(client, slot);
					}
				});
			}
		});
	}
	
	private JTable getTable() {
		if (table == null) {
			// The table starts with one empty row.
			tableModel = new DefaultTableModel(new Object[] { "Setup", "Sweep" }, 0);
			tableModel.addRow(new Object[] { "", "" });
			table = new JTable(tableModel);
		}
		return table;
	}
	
	private SystemButtonPanel getSystemButtonPanel() {
		if (systemButtonPanel == null)
			systemButtonPanel = new SystemButtonPanel(this);
		return systemButtonPanel;
	}
	
	private TriggerPanel getTriggerPanel() {
		if (triggerPanel == null)
			triggerPanel = new TriggerPanel(this);
		return triggerPanel;
	}
	
	/**
	 * Made on first use; its state chunk joins the setup file then. When it is hidden, the config
	 * renames it reports are applied to the table.
	 */
	private DmmConfigManager getDmmConfigManager() {
		if (dmmConfigManager == null) {
			dmmConfigManager = new DmmConfigManager(this);
			// Registering here puts the manager's state chunk into the setup file from this point
			// on.
			getState().register(dmmConfigManager.getState());
			dmmConfigManager.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentHidden(ComponentEvent e) {
					applyRenames();
				}
			});
		}
		return dmmConfigManager;
	}
	
	public ScannerState getState() {
		if (state == null)
			state = new ScannerState();
		return state;
	}
	
	/**
	 * Ends any cell edit and returns the selected row, or -1 after saying that none is selected.
	 */
	private int selectedRow() {
		// Committing an open cell edit first means text still being typed is in the model before a
		// row is used.
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		int row = table.getSelectedRow();
		if (row < 0)
			sfpCalls.statusInfo("Select a row first.");
		return row;
	}
	
	private Scanlist.StringUpdater updater(final int row, final int col) {
		return new Scanlist.StringUpdater() {
			public void update(String s) {
				// null when the wizard was cancelled
				if (s != null)
					tableModel.setValueAt(s, row, col);
			}
			public void error(String msg) {
				sfpCalls.statusWarning(msg);
			}
		};
	}
	
	/**
	 * A copy of the table, each row its setup and its sweep text.
	 */
	private Vector<Vector<Object>> getRows() {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			Vector<Object> row = new Vector<Object>();
			// Only the two columns are copied; a null cell becomes "", so later code never sees
			// null.
			for (int c = 0; c < 2; c++) {
				Object o = tableModel.getValueAt(r, c);
				row.add(o == null ? "" : o.toString());
			}
			rows.add(row);
		}
		return rows;
	}
	
	private void applyRenames() {
		Vector<Vector<Object>> rows = getRows();
		try {
			// replaceConfigs works on the copied rows; only the sweep column is then written back.
			// If it fails, the table keeps its old text.
			scanlist.replaceConfigs(rows, dmmConfigManager.getRenamed());
		} catch (IOException e) {
			sfpCalls.statusWarning("Failed to rename DMM configs in the scan list: " + e.getMessage());
			return;
		}
		for (int r = 0; r < rows.size(); r++)
			tableModel.setValueAt(rows.get(r).get(1), r, 1);
	}
	
	/**
	 * Compiles the table and downloads it to every selected slot.
	 */
	private void doApply() {
		// The rows are copied on the event thread, so the background work never reads the table
		// model.
		final Vector<Vector<Object>> rows = getRows();
		// The panel stays disabled while the list is compiled and downloaded; done enables it
		// again whether or not this succeeds.
		setEnabled(false);
		sfpCalls.progressStart();
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// If parsing throws, nothing is applied; any failure reaches done through get as
				// an ExecutionException.
				scanlist.parseScanlist(rows);
				scanlist.applyScanlist();
				return null;
			}
			
			@Override
			protected void done() {
				sfpCalls.progressFinish();
				setEnabled(true);
				try {
					get();
					sfpCalls.statusInfo("Scan list applied.");
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Failed to apply the scan list: " + messageOf(e));
				}
			}
		}.execute();
	}
	
	private void doInitiate() {
		final int repeat, delaySec, delayNsec, mask;
		try {
			repeat = Integer.parseInt(repeatField.getText().trim());
			double delay = Double.parseDouble(delayField.getText().trim());
			// The delay is split into whole seconds and nanoseconds: "2.25" gives delaySec 2 and
			// delayNsec 250000000, and "-0.5" gives -1 and 500000000, because floor rounds toward
			// minus infinity.
			delaySec = (int) Math.floor(delay);
			delayNsec = (int) Math.round((delay - delaySec) * 1E9);
			mask = Integer.decode(maskField.getText().trim());
		} catch (NumberFormatException e) {
			sfpCalls.statusWarning("Invalid repeat count, delay or trigger mask: " + e.getMessage());
			// If any field does not parse, the warning is shown and no slot is called.
			return;
		}
		onAllSlots("Initiate", new SlotCall() {
			public void call(Client client, int slot) throws IOException {
				ScanCore.scanInitiate(client, slot, repeat, delaySec, delayNsec, mask);
			}
		});
	}
	
	private interface SlotCall {
		void call(Client client, int slot) throws IOException;
	}
	
	/**
	 * Makes the call for every selected slot in the background, then shows the scan status and
	 * keeps it updated while the scan is active.
	 */
	private void onAllSlots(final String name, final SlotCall call) {
		sfpCalls.progressStart();
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws IOException {
				Client client = sfpCalls.getConnectedClient();
				// Slots are called in order; the first IOException ends the loop, so later slots
				// get no call.
				for (Slot s : sfpCalls.getSlots())
					call.call(client, s.getIndex());
				return null;
			}
			
			@Override
			protected void done() {
				sfpCalls.progressFinish();
				try {
					get();
					sfpCalls.statusInfo(name + " sent.");
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					sfpCalls.statusWarning(name + " failed: " + messageOf(e));
				}
				// The status is read after both success and failure. The timer starts only while
				// the panel is started, and the status read's done stops it again if no slot is
				// active.
				updateStatus();
				if (isStarted)
					getStatusTimer().start();
			}
		}.execute();
	}
	
	private Timer getStatusTimer() {
		if (statusTimer == null)
			statusTimer = new Timer(STATUS_PERIOD, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateStatus();
				}
			});
		return statusTimer;
	}
	
	/**
	 * Reads the scan status of every selected slot into the status area. The poll stops once no
	 * slot is active.
	 */
	private void updateStatus() {
		if (statusPending)
			return;
		statusPending = true;
		new SwingWorker<String, Void>() {
			// Set during the background loop and read in done, which runs only after
			// doInBackground has finished.
			private boolean active = false;
			
			@Override
			protected String doInBackground() throws IOException {
				Client client = sfpCalls.getConnectedClient();
				StringBuilder text = new StringBuilder();
				for (Slot s : sfpCalls.getSlots()) {
					ScanCore.Status status = new ScanCore.Status();
					status.get(client, s.getIndex());
					// OR-ed over all slots, so one active slot is enough to keep polling.
					active |= status.active;
					text.append(String.format("Slot %d: %s, %s, step %d, iteration %d",
						s.getIndex(), status.active ? "active" : "inactive", status.state, status.step, status.iteration));
					// A nonzero error code adds its text from Errors and the state where it
					// happened; for example 0x80008004 reads "event wait timed out".
					if (status.error != 0)
						text.append(String.format(", error %s in state %d", Errors.toString(status.error), status.errorState));
					text.append("\n");
				}
				return text.toString();
			}
			
			@Override
			protected void done() {
				// Cleared before anything else, so the next tick can start a read even if setting
				// the text fails.
				statusPending = false;
				try {
					statusArea.setText(get());
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					statusArea.setText("Failed to get the scan status: " + messageOf(e));
				}
				// The poll ends when no slot was read as active or the panel has stopped; a failed
				// read that reached no active slot also ends it.
				if (!active || !isStarted)
					getStatusTimer().stop();
			}
		}.execute();
	}
	
	/**
	 * The message of the failure behind e; unlike PlatformCore.getMessage, also for unchecked ones.
	 */
	private static String messageOf(ExecutionException e) {
		// For an unchecked cause, toString gives its class name as well as its message.
		if (e.getCause() instanceof RuntimeException)
			return e.getCause().toString();
		return PlatformCore.getMessage(e);
	}
	
	@Override
	public void setEnabled(boolean b) {
		// Container.setEnabled does not reach child components, so each control is set here one by
		// one.
		super.setEnabled(b);
		table.setEnabled(b);
		addRowButton.setEnabled(b);
		removeRowButton.setEnabled(b);
		setupButton.setEnabled(b);
		sweepButton.setEnabled(b);
		dmmConfigsButton.setEnabled(b);
		applyButton.setEnabled(b);
		initiateButton.setEnabled(b);
		abortButton.setEnabled(b);
		triggerButton.setEnabled(b);
		getTriggerPanel().setEnabled(b);
	}
	
	/**
	 * Reloads the switch model of the selected slots and reads the triggers and scan status again.
	 * Runs off the event thread, after the slots have been reset.
	 */
	public void doReset() throws IOException, ConfigurationException {
		scanlist.initialize(sfpCalls.getConnectedClient(), sfpCalls.getSlots());
		// The background thread does not touch Swing; the trigger and status refresh are posted to
		// the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getTriggerPanel().update();
				updateStatus();
			}
		});
	}
	
	/**
	 * Loads the switch model of the selected slots, then reads the triggers and the scan status.
	 */
	@Override
	public void start() {
		isStarted = true;
		// With a DMM slot, the manager is made at start so its state chunk is registered before
		// any setup file is saved.
		if (sfpCalls.getDmmSlot() >= 0)
			getDmmConfigManager();
		// Disabled until the switch model has loaded; done enables the panel again even on
		// failure.
		setEnabled(false);
		sfpCalls.progressStart();
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws IOException, ConfigurationException {
				scanlist.initialize(sfpCalls.getConnectedClient(), sfpCalls.getSlots());
				return null;
			}
			
			@Override
			protected void done() {
				sfpCalls.progressFinish();
				setEnabled(true);
				try {
					get();
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Failed to load the switch configuration: " + messageOf(e));
				}
			}
		}.execute();
		// These run at once and do not wait for the switch model load above.
		getTriggerPanel().update();
		updateStatus();
	}
	
	@Override
	public boolean isStarted() {
		return isStarted;
	}
	
	@Override
	public void stop() {
		isStarted = false;
		// A status read already running still finishes and fills the area; its done then finds
		// isStarted false and stops the timer again.
		getStatusTimer().stop();
	}
	
	@Override
	public void close() {
		stop();
	}
	
	@Override
	public void visible(boolean value) {
	}
	
	@Override
	public void locked(boolean value) {
	}
}
