/*
 * Exercises the scanner configuration code against a simulated device on port 7117. connect opens
 * one Client and builds the DMM and switch Slot objects through Slot's non-public constructor, and
 * every test shares that client and slot list. Helpers save DMM configurations by name, build
 * one-row scan tables, poll for conditions and search Swing component trees by button text, type
 * or dialog title. Panel tests create a ConfigPanel on the event thread through TestSfp, which
 * records status warnings and infos so tests can wait on them and assert them. A dialog opened
 * with invokeLater is found by its title from the test thread and answered with invokeAndWait.
 */
package ex.scanner.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.Slot;
import ex.dmm.DmmCore;
import ex.lxisync.LxiSyncCore;
import ex.scanner.ScanCore;
import ex.scanner.ScannerSfp;
import ex.spec.CommonConstants.ScanTriggerEnum;
import ex.spec.CommonConstants.ScanWhichEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.switchx.path.ConnectionException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.device.Device;

/**
 * The scanner's jobs against the device stand-in (slot 1 DMM, slot 2 switch with CH1..CH4 on the
 * DCV, ACV and 2WOHM buses, slot 3 LXI sync). Tests that build a panel need a display.
 */
public class ScannerJobsTest {
	/**
	 * One client for the whole class, opened in connect and closed in close; direct calls and
	 * TestSfp panels all use it.
	 */
	private static Client client;
	/**
	 * Only the DMM in slot 1 and the switch in slot 2; tests reach the LXI sync module in slot 3
	 * by its index, so Scanlist and Triggers see two slots.
	 */
	private static List<Slot> slots;

	@BeforeAll
	static void connect() throws Exception {
		Device.start(7117);
		client = new Client();
		client.connect("127.0.0.1", "7117");
		// Slot's (int, Type, String) constructor is not public, so reflection with setAccessible
		// is used to build the two slots.
		Constructor<Slot> c = Slot.class.getDeclaredConstructor(int.class, Slot.Type.class, String.class);
		c.setAccessible(true);
		slots = List.of(c.newInstance(1, Slot.Type.DMM, "DMM"), c.newInstance(2, Slot.Type.Switch, "Switch"));
	}

	@AfterAll
	static void close() {
		client.close();
	}

	/** Saves the DMM's present settings, with the function given, under name. */
	private static void saveConfig(String name, VTEXDmmFunctionEnum function) throws Exception {
		// A same-named config is removed first, so the save below starts with no entry of that
		// name.
		if (hasConfig(name))
			DmmCore.deleteConfiguration(client, 1, name);
		// The function is set before saving so that the stored settings carry it; all other
		// settings are whatever the DMM holds at that moment.
		DmmCore.setFunction(client, 1, function);
		DmmCore.saveConfiguration(client, 1, name);
	}

	private static boolean hasConfig(String name) throws Exception {
		// Matching the name with its quotes finds only an exact JSON string, so "New" does not
		// match a config whose name merely contains it.
		return DmmCore.getJsonConfigs(client, 1).stream().anyMatch(s -> s.contains("\"" + name + "\""));
	}

	/**
	 * A one-row scan table whose column 0 holds the setup paths and column 1 the sweep, as
	 * parseScanlist reads it.
	 */
	private static Vector<Vector<Object>> table(String setup, String sweep) {
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		rows.add(new Vector<Object>(List.of(setup, sweep)));
		return rows;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, then checks once more so that a
		// condition still false fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/** The scanner front panel as the Scanner tab sees it once connected. */
	private static class TestSfp extends ScannerSfp {
		private static final long serialVersionUID = -1L;
		/**
		 * Copy-on-write lists let statusWarning and statusInfo append from worker or event threads
		 * while the test thread polls and clears them.
		 */
		final List<String> warnings = new CopyOnWriteArrayList<String>();
		final List<String> infos = new CopyOnWriteArrayList<String>();
		/**
		 * These overrides give the panel the shared client and slots, the DMM in slot 1 and
		 * chassis -1, without a connection of its own.
		 */
		@Override public Client getConnectedClient() { return client; }
		@Override public Collection<Slot> getSlots() { return slots; }
		@Override public int getDmmSlot() { return 1; }
		@Override public int getChassis() { return -1; }
		@Override public void statusWarning(String message) { warnings.add(message); }
		@Override public void statusInfo(String message) { infos.add(message); }
	}

	private static ConfigPanel startedPanel(TestSfp sfp) throws Exception {
		// A one-element array carries the panel out of the lambda; invokeAndWait returns only
		// after construction and start have run on the event thread.
		ConfigPanel[] panel = new ConfigPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new ConfigPanel(sfp);
			panel[0].start();
		});
		return panel[0];
	}

	private static AbstractButton button(Container c, String text) {
		// Walks depth-first in getComponents order and returns the first button with exactly that
		// text, or null; tests use a non-null result to see that a toggle button's label has
		// changed.
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** The components of that type inside c, in layout order. */
	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// A matching container is added before its descendants, so the list follows a depth-first
		// walk of the tree.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/** The dialog with that title once it shows (a modal one is answered from here, as an operator would). */
	private static Dialog dialog(String title) throws InterruptedException {
		// Polls 200 times at 50 ms, about ten seconds, for a showing dialog with that exact title;
		// callers open it with invokeLater, because a modal dialog would block invokeAndWait until
		// it closed.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					return (Dialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	@Test
	public void compilesASweepIntoRelayStepsAndRunsIt() throws Exception {
		saveConfig("ScanDCV", VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		// initialize gives the scan list the client and the two slots before parsing.
		Scanlist scanlist = new Scanlist();
		scanlist.initialize(client, slots);
		// Two sweep entries on switch slot 2, both measured with the ScanDCV config saved above.
		scanlist.parseScanlist(table("", "2!CH1=ScanDCV;2!CH2=ScanDCV"));
		scanlist.applyScanlist();

		// CH1 reaches the DCV bus through K1 (drive bits 0 and 1), CH2 through K2 (bits 2 and 3);
		// each is opened again after its measurement.
		List<Integer> switchWords = new Vector<Integer>();
		// Only steps whose sub-step at index 2 is a switch sub-step contribute; the first value of
		// that bit set's array is taken as the relay drive word.
		for (ScanStep step : scanlist.getSteps())
			if (step.getSteps().get(2) instanceof ScanStep.SwitchSubStep)
				switchWords.add(((ScanStep.SwitchSubStep) step.getSteps().get(2)).getBitSet().toArray()[0]);
		assertEquals(List.of(0x3, 0x0, 0xC, 0x0), switchWords);
		// The last channel seen at the final step is the second sweep entry.
		assertEquals("2!CH2", scanlist.getLastChannel(scanlist.getSteps().size() - 1));

		ScanCore.Status status = new ScanCore.Status();
		// Starts scanning on switch slot 2 with the DMM in slot 1; a soft trigger then moves the
		// scan to step 1, and abort leaves it inactive.
		ScanCore.scanInitiate(client, 2, 1, 0, 0, 0);
		status.get(client, 2);
		assertTrue(status.active);
		ScanCore.scanSendSoftTrigger(client, 2);
		status.get(client, 2);
		assertEquals(1, status.step);
		ScanCore.scanAbort(client, 2);
		status.get(client, 2);
		assertFalse(status.active);
	}

	@Test
	public void pathsThatCannotBeRoutedAreRefused() throws Exception {
		Scanlist scanlist = new Scanlist();
		scanlist.initialize(client, slots);
		// CH9 does not exist on the switch, so routing to it throws ConnectionException while
		// parsing.
		assertThrows(ConnectionException.class, () -> scanlist.parseScanlist(table("2!CH1->2!CH9", "")));
		// A setup entry from a ~-prefixed channel to the DCV bus is refused the same way.
		assertThrows(ConnectionException.class, () -> scanlist.parseScanlist(table("~2!CH1->2!DCV", "")));
		// When every parse has failed, applying throws IOException.
		assertThrows(java.io.IOException.class, () -> scanlist.applyScanlist());
	}

	@Test
	public void triggersMustAgreeAcrossSlots() throws Exception {
		// Every slot gets the same primary input trigger, so Triggers.get can report one value.
		for (Slot s : slots)
			ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichEnum.ScanWhichPrimaryIn, ScanTriggerEnum.ScanTriggerBPL3, true);
		ScanCore.Triggers triggers = new ScanCore.Triggers();
		triggers.get(client, slots);
		assertEquals(ScanTriggerEnum.ScanTriggerBPL3, triggers.primaryIn);

		// With slot 2 disagreeing, reading the triggers across slots throws
		// InconsistentStateException.
		ScanCore.scanSetTrigger(client, 2, ScanWhichEnum.ScanWhichPrimaryIn, ScanTriggerEnum.ScanTriggerBPL4, true);
		assertThrows(ScanCore.InconsistentStateException.class, () -> new ScanCore.Triggers().get(client, slots));
		// Slot 2 is set back to BPL3 so that both slots agree again for later tests.
		ScanCore.scanSetTrigger(client, 2, ScanWhichEnum.ScanWhichPrimaryIn, ScanTriggerEnum.ScanTriggerBPL3, true);
	}

	@Test
	public void setupFileRestoresDmmConfigs(@TempDir Path dir) throws Exception {
		saveConfig("SetupACV", VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
		ConfigPanel panel = startedPanel(new TestSfp());
		File file = dir.resolve("setup.json").toFile();
		// The setup file written from the panel's state names the DMM configs it holds, SetupACV
		// among them.
		panel.getState().write(file);
		assertTrue(Files.readString(file.toPath()).contains("SetupACV"));

		DmmCore.deleteConfiguration(client, 1, "SetupACV");
		// Loading recreates a config that was deleted from the DMM after the file was written.
		panel.getState().load(file);
		assertTrue(hasConfig("SetupACV"));

		// saved while the DMM held no configs
		Files.writeString(file.toPath(), "{\"DmmConfigs\": {}}");
		// An empty DmmConfigs object loads without error.
		panel.getState().load(file);

		Files.writeString(file.toPath(), "{\"Bogus\": {}}");
		// An unknown top-level key is rejected, and its name appears in the message.
		java.io.IOException e = assertThrows(java.io.IOException.class, () -> panel.getState().load(file));
		assertTrue(e.getMessage().contains("Bogus"));
	}

	private static int row(DmmConfigManager manager, String name) {
		int row = 0;
		// Walks column 0 until the name matches; the name must be present, as every caller
		// ensures.
		while (!name.equals(manager.getModel().getValueAt(row, 0)))
			row++;
		return row;
	}

	private static void rename(DmmConfigManager manager, String from, String to) throws Exception {
		// Editing column 0 on the event thread starts the manager's rename of that config.
		SwingUtilities.invokeAndWait(() -> manager.getModel().setValueAt(to, row(manager, from), 0));
	}

	@Test
	public void configManagerAddsAndRenamesConfigsIntoTheScanList() throws Exception {
		saveConfig("OldName", VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		// Removes configs an earlier run may have left, so New and the rename target start absent.
		for (String n : Arrays.asList("New", "RenamedCfg"))
			if (hasConfig(n))
				DmmCore.deleteConfiguration(client, 1, n);
		TestSfp sfp = new TestSfp();
		ConfigPanel panel = startedPanel(sfp);
		// Apply is enabled once the panel has finished starting.
		waitFor(() -> button(panel, "Apply").isEnabled());
		// The panel's first table is the scan table; column 1 holds each row's sweep.
		JTable table = all(panel, JTable.class).get(0);
		// the table's first row, as it starts, has a blank sweep; a second measures with OldName
		SwingUtilities.invokeAndWait(() -> {
			button(panel, "Add Row").doClick();
			table.setValueAt("2!CH1=OldName", 1, 1);
		});
		// invokeLater, because the manager dialog is modal; dialog then finds it from the test
		// thread.
		SwingUtilities.invokeLater(() -> button(panel, "DMM Configs...").doClick());
		DmmConfigManager manager = (DmmConfigManager) dialog("DMM Configuration Manager");
		waitFor(() -> manager.getRenamed().containsKey("OldName")); // the first load, which renames start from

		// The New button saves a config named New.
		SwingUtilities.invokeAndWait(() -> button(manager.getContentPane(), "New").doClick());
		// the table is enabled again once it has been reloaded
		waitFor(() -> { try { return hasConfig("New") && manager.getTable().isEnabled(); } catch (Exception e) { return false; } });

		// a name in use is refused, and the config keeps its old name
		rename(manager, "OldName", "New");
		// Waits for both the warning and the re-enabled table, so the checks below run after the
		// refused rename has finished.
		waitFor(() -> !sfp.warnings.isEmpty() && manager.getTable().isEnabled());
		assertTrue(hasConfig("OldName") && hasConfig("New"));
		sfp.warnings.clear();
		// a failed delete gives the dialog back
		DmmCore.deleteConfiguration(client, 1, "New");
		SwingUtilities.invokeAndWait(() -> {
			manager.getTable().setRowSelectionInterval(row(manager, "New"), row(manager, "New"));
			button(manager.getContentPane(), "Delete").doClick();
		});
		waitFor(() -> !sfp.warnings.isEmpty() && manager.getTable().isEnabled());
		sfp.warnings.clear();

		rename(manager, "OldName", "RenamedCfg");
		// The wait ends on success or on any warning, and the next assertion reports a warning's
		// text.
		waitFor(() -> { try { return hasConfig("RenamedCfg") && !hasConfig("OldName") || !sfp.warnings.isEmpty(); } catch (Exception e) { return false; } });
		assertEquals(List.of(), sfp.warnings);
		assertTrue(hasConfig("RenamedCfg") && !hasConfig("OldName"));
		// Reading one row past the end of the manager's model gives null in column 1.
		assertNull(manager.getModel().getValueAt(manager.getModel().getRowCount(), 1));

		SwingUtilities.invokeLater(() -> button(manager.getContentPane(), "Done").doClick());
		// The confirmation title is matched exactly as the dialog spells it.
		Dialog confirm = dialog("Configuraion Name Changes");
		SwingUtilities.invokeAndWait(() -> button(confirm, "Yes").doClick());
		// Answering Yes rewrites sweeps that use the old name: row 1 becomes RenamedCfg, and row
		// 0's blank sweep stays blank.
		waitFor(() -> "2!CH1=RenamedCfg".equals(table.getValueAt(1, 1)) || !sfp.warnings.isEmpty());
		assertEquals(List.of(), sfp.warnings);
		assertEquals("", table.getValueAt(0, 1));
	}

	@Test
	public void wizardsFillTheRowThatIsApplied() throws Exception {
		// A config of a function the sweep wizard leaves out must not stop it from opening.
		saveConfig("ScanACDC", VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCVolts);
		saveConfig("ScanDCV", VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		TestSfp sfp = new TestSfp();
		ConfigPanel panel = startedPanel(sfp);
		waitFor(() -> button(panel, "Apply").isEnabled());
		JTable table = all(panel, JTable.class).get(0);
		// Row 0 is selected so that both wizards write into it.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));

		SwingUtilities.invokeLater(() -> button(panel, "Setup Wizard...").doClick());
		Dialog setup = dialog("Switch Wizard");
		SwingUtilities.invokeAndWait(() -> {
			List<JComboBox> ends = all(setup, JComboBox.class);
			// The first two combo boxes are the path's two ends; OK writes CH1->CH3 into the
			// selected row's setup.
			ends.get(0).setSelectedItem("2!CH1");
			ends.get(1).setSelectedItem("2!CH3");
			button(setup, "OK").doClick();
		});
		SwingUtilities.invokeLater(() -> button(panel, "Sweep Wizard...").doClick());
		Dialog sweep = dialog("Sweep Wizard");
		SwingUtilities.invokeAndWait(() -> {
			JTable channels = all(sweep, JTable.class).get(0);
			for (int r = 0; r < channels.getRowCount(); r++)
				if ("2!CH2".equals(channels.getValueAt(r, 1))) {
					JComboBox<?> configs = (JComboBox<?>) ((DefaultCellEditor) channels.getCellEditor(r, 2)).getComponent();
					for (int i = 0; i < configs.getItemCount(); i++)
						if ("ScanDCV".equals(configs.getItemAt(i).toString()))
							channels.setValueAt(configs.getItemAt(i), r, 2);
					channels.setValueAt(true, r, 0);
				}
			button(sweep, "OK").doClick();
		});
		waitFor(() -> "2!CH2=ScanDCV".equals(table.getValueAt(0, 1)));
		assertEquals("2!CH1->2!CH3", table.getValueAt(0, 0));

		// Apply parses and applies the filled row, and success is reported through statusInfo.
		SwingUtilities.invokeAndWait(() -> button(panel, "Apply").doClick());
		waitFor(() -> sfp.infos.contains("Scan list applied.") || !sfp.warnings.isEmpty());
		assertEquals(List.of(), sfp.warnings);
		// ScanACDC is deleted only if the test gets this far.
		DmmCore.deleteConfiguration(client, 1, "ScanACDC");
	}

	@Test
	public void alarmDialogWritesTheChosenAlarm() throws Exception {
		TestSfp sfp = new TestSfp();
		ConfigPanel panel = startedPanel(sfp);
		waitFor(() -> button(panel, "Alarm...").isEnabled());
		SwingUtilities.invokeLater(() -> button(panel, "Alarm...").doClick());
		Dialog choose = dialog("Configure Alarm");
		SwingUtilities.invokeAndWait(() -> {
			// ALARM2 is chosen in the first dialog; OK opens that alarm's own dialog, which
			// fetches its settings.
			all(choose, JComboBox.class).get(0).setSelectedItem("ALARM2");
			button(choose, "OK").doClick();
		});
		Dialog alarm = dialog("Configure ALARM2");
		waitFor(() -> sfp.infos.contains("Got ALARM2 configuration."));
		List<JTextField> fields = all(alarm, JTextField.class); // time, period, repeat

		// Now: the stand-in's clock, fraction of a second included
		double before = System.currentTimeMillis() / 1000.0;
		// Clearing the field first lets the wait below detect when Now has written it.
		SwingUtilities.invokeAndWait(() -> fields.get(0).setText(""));
		SwingUtilities.invokeAndWait(() -> button(alarm, "Now").doClick());
		waitFor(() -> !fields.get(0).getText().isEmpty());
		double now = Double.parseDouble(fields.get(0).getText());
		assertTrue(now >= before - 0.001 && now <= System.currentTimeMillis() / 1000.0, fields.get(0).getText());

		// an invalid repeat count is refused, and the dialog stays open
		SwingUtilities.invokeAndWait(() -> {
			// A repeat count that is not a number must bring a warning, leave the dialog open and
			// save nothing.
			fields.get(2).setText("three");
			button(alarm, "OK").doClick();
		});
		waitFor(() -> !sfp.warnings.isEmpty());
		Thread.sleep(300); // the worker's done() follows its warning
		// An empty invokeAndWait runs after the events already queued, so the worker's done() has
		// been handled before the dialog's state is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(sfp.warnings.get(0).startsWith("Invalid repeat count, time, or period input"), sfp.warnings.toString());
		assertFalse(sfp.infos.contains("Saved ALARM2 configuration."));
		assertTrue(alarm.isShowing());
		sfp.warnings.clear();

		// the dialog's controls change on the event thread alone
		List<String> offEventThread = new CopyOnWriteArrayList<String>();
		// A recording RepaintManager notes each alarm dialog component repainted off the event
		// thread while the valid settings are saved.
		RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread() && SwingUtilities.isDescendingFrom(c, alarm))
					offEventThread.add(c.getClass().getSimpleName());
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		SwingUtilities.invokeAndWait(() -> {
			// "100.25" is split into 100 whole seconds and a 0.25 fraction, as the last assertion
			// reads back from slot 3.
			fields.get(0).setText("100.25");
			fields.get(1).setText("0.5");
			fields.get(2).setText("3");
			button(alarm, "OK").doClick();
		});
		waitFor(() -> !alarm.isShowing());
		// The recording manager is removed before the assertions.
		RepaintManager.setCurrentManager(null);
		assertEquals(List.of(), offEventThread);
		assertEquals(List.of(), sfp.warnings);
		assertTrue(sfp.infos.contains("Saved ALARM2 configuration."));

		LxiSyncCore.AlarmSettings settings = new LxiSyncCore.AlarmSettings("ALARM2");
		settings.get(client, 3);
		// Seconds, fraction, period and count as stored in the LXI sync module in slot 3: 100.0,
		// 0.25, 0.5 and 3.
		assertEquals(List.of(100.0, 0.25, 0.5, 3), List.of(settings.seconds, settings.fraction, settings.period, settings.count));
	}

	@Test
	public void locksUnlocksAndResetsTheSlots() throws Exception {
		TestSfp sfp = new TestSfp();
		ConfigPanel panel = startedPanel(sfp);
		// A second client on the same device checks that the lock keeps other clients out.
		Client other = new Client();
		other.connect("127.0.0.1", "7117");
		try {
			SwingUtilities.invokeAndWait(() -> button(panel, "Lock").doClick());
			// The Lock button's label becomes Unlock once the lock is taken, so finding an Unlock
			// button means the lock is done.
			waitFor(() -> button(panel, "Unlock") != null);
			// While the slots are locked, the other client's write fails with RetvalException;
			// after Unlock the same write succeeds.
			assertThrows(Client.RetvalException.class, () -> DmmCore.setTriggerCount(other, 1, 7));
			SwingUtilities.invokeAndWait(() -> button(panel, "Unlock").doClick());
			waitFor(() -> button(panel, "Lock") != null);
			DmmCore.setTriggerCount(other, 1, 7);
		} finally {
			other.close();
		}

		// Reset returns the trigger count to 1 from the 7 the other client wrote and enables its
		// button again when it is done.
		SwingUtilities.invokeAndWait(() -> button(panel, "Reset").doClick());
		waitFor(() -> button(panel, "Reset").isEnabled());
		DmmCore.TriggerSettings trigger = new DmmCore.TriggerSettings();
		trigger.get(client, 1);
		assertEquals(List.of(), sfp.warnings);
		assertEquals(1, trigger.triggerCount);
	}

	@Test
	public void connectChoosesSlotsAndOpensTheirTabs() throws Exception {
		// An anonymous ScannerSfp with isApplication set in an instance initializer; init builds
		// its controls on the event thread.
		ScannerSfp sfp = new ScannerSfp() {
			private static final long serialVersionUID = -1L;
			{ isApplication = true; }
		};
		SwingUtilities.invokeAndWait(sfp::init);
		AbstractButton connect = button(sfp, "Connect");
		SwingUtilities.invokeAndWait(() -> {
			// The first text field beside Connect takes the host and port together.
			all(connect.getParent(), JTextField.class).get(0).setText("127.0.0.1:7117");
			connect.doClick();
		});
		Dialog choose = dialog("Choose your slots");
		// Only the texts starting with "Slot" are compared, so the dialog must offer slots 1 and 2
		// in that order.
		assertEquals(List.of("Slot 1 DMM: DMM", "Slot 2 Switch: Switch"),
			all(choose, AbstractButton.class).stream().map(AbstractButton::getText).filter(t -> t.startsWith("Slot")).toList());
		SwingUtilities.invokeAndWait(() -> button(choose, "OK").doClick());

		JTabbedPane tabs = all(sfp, JTabbedPane.class).get(0);
		waitFor(() -> tabs.getTabCount() == 5);
		SwingUtilities.invokeAndWait(() -> {}); // the event that adds the tabs then starts them
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i));
		assertEquals(List.of("Device Information", "Scanner", "DMM", "DMM Calibration", "Slot 2 Switch: Switch"), titles);
		assertEquals(1, sfp.getDmmSlot());
		// The DMM tab at index 2 must already be started.
		assertTrue(((ex.SfpPanel) tabs.getComponentAt(2)).isStarted());
		// A second click disconnects and restores the button's Connect label.
		SwingUtilities.invokeAndWait(() -> connect.doClick());
		assertEquals("Connect", connect.getText());
	}
}
