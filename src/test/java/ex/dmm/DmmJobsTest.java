/*
 * Drives the DMM soft front panel end to end: a Device server is started on port 7117, DmmSfp.main
 * opens the window, and each job clicks, types and picks in the panel's own Swing controls, then
 * reads the device back through a second Client to confirm the setting arrived. Jobs run in @Order
 * sequence and share one window, one connection and one device state, so each job puts back what
 * later jobs rely on, such as trigger count 1, sample count 1, immediate sources, gain 1 and
 * offset 0. Helpers reach private fields by reflection, run UI work on the event dispatch thread,
 * and poll with waitFor or waitDevice. Needs a display.
 */
package ex.dmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.DefaultSfp;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import stubs.device.Device;

/**
 * The DMM soft front panel's jobs, run from DmmSfp.main against the device stand-in (slot 1 DMM,
 * slot 3 LXI sync) on 127.0.0.1:7117, through the panels' own controls. Needs a display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
public class DmmJobsTest {
	/**
	 * The panel found in the showing windows after main; every control lookup starts from it.
	 */
	private static DmmSfp sfp;
	/**
	 * A second connection used to set and read the device directly, apart from the panel's own
	 * client.
	 */
	private static Client device;

	@BeforeAll
	static void startProgram() throws Exception {
		// The server must be listening before the panel connects to it below.
		Device.start(7117);
		device = new Client();
		device.connect("127.0.0.1", "7117");
		DmmSfp.main(new String[0]);
		// find only looks at showing windows, so this waits until main has put the panel on
		// screen.
		waitFor(() -> find(DmmSfp.class) != null);
		sfp = find(DmmSfp.class);
		// Starts the connection through the address field's action, the same path pressing Enter
		// takes; it does not wait for the result.
		connect("127.0.0.1");
	}

	// ---- helpers ----

	static <T> T edt(Callable<T> c) throws Exception {
		// Calls directly when already on the dispatch thread, because invokeAndWait refuses to run
		// from that thread.
		if (EventQueue.isDispatchThread())
			return c.call();
		// One-element arrays carry the result and any exception out of the lambda; the exception
		// is rethrown on the calling thread.
		Object[] r = new Object[1];
		Exception[] x = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				x[0] = e;
			}
		});
		if (x[0] != null)
			throw x[0];
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	static void run(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/**
	 * Polls up to 300 times, 50 ms apart, about 15 s in all, with each check run on the dispatch
	 * thread; the last assertTrue evaluates once more so a timeout fails as an assertion.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (edt(() -> condition.getAsBoolean()))
				return;
			Thread.sleep(50);
		}
		assertTrue(edt(() -> condition.getAsBoolean()));
	}

	/**
	 * Depth-first, each parent before its children; fills and returns the list it is given.
	 */
	static List<Component> all(Container c, List<Component> out) {
		for (Component k : c.getComponents()) {
			out.add(k);
			if (k instanceof Container)
				all((Container) k, out);
		}
		return out;
	}

	/**
	 * Returns the first match in Window.getWindows order; only what a window contains is checked,
	 * not the window itself.
	 */
	static <T> T find(Class<T> type) {
		for (Window w : Window.getWindows())
			if (w.isShowing())
				for (Component c : all(w, new ArrayList<Component>()))
					if (type.isInstance(c))
						return type.cast(c);
		return null;
	}

	/** The showing dialog with that title, or null. */
	static JDialog dialog(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	/**
	 * Only showing buttons match, so a hidden button with the same text is passed over.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component k : all(c, new ArrayList<Component>()))
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) && k.isShowing())
				return (AbstractButton) k;
		return null;
	}

	/** Waits for a dialog, gives its input (choice or text), clicks OK; returns the dialog's text. */
	static String answer(String title, String input) throws Exception {
		// Each combo or list item starting with the input is selected in turn, so the last match
		// wins. Text fields get the input, labels are joined with no separator, and with a null
		// input nothing is chosen, only OK is clicked.
		waitFor(() -> dialog(title) != null);
		return edt(() -> {
			JDialog d = dialog(title);
			StringBuilder text = new StringBuilder();
			for (Component k : all(d.getContentPane(), new ArrayList<Component>())) {
				if (k instanceof JComboBox && input != null) {
					JComboBox<?> box = (JComboBox<?>) k;
					for (int i = 0; i < box.getItemCount(); i++)
						if (box.getItemAt(i).toString().startsWith(input))
							box.setSelectedIndex(i);
				} else if (k instanceof javax.swing.JList && input != null) {
					javax.swing.JList<?> list = (javax.swing.JList<?>) k;
					for (int i = 0; i < list.getModel().getSize(); i++)
						if (list.getModel().getElementAt(i).toString().startsWith(input))
							list.setSelectedIndex(i);
				} else if (k instanceof JTextField && input != null)
					((JTextField) k).setText(input);
				else if (k instanceof javax.swing.JLabel && ((javax.swing.JLabel) k).getText() != null)
					text.append(((javax.swing.JLabel) k).getText());
			}
			button(d, "OK").doClick();
			return text.toString();
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// Walks from the object's class up through its superclasses and opens the first declared
		// field with that name; NoSuchFieldException if none has it. The cast is unchecked, so a
		// wrong type fails where the value is used.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A part of the program's window. */
	static <T> T in(Class<T> type) {
		// Searches only inside the DMM panel, returning the first match in depth-first order.
		for (Component c : all(sfp, new ArrayList<Component>()))
			if (type.isInstance(c))
				return type.cast(c);
		return null;
	}

	static Object control() throws Exception {
		return in(ex.dmm.control.ControlPanel.class);
	}

	/**
	 * A named sub-panel held in a field of the ControlPanel.
	 */
	static Object panel(String name) throws Exception {
		return field(control(), name);
	}

	/**
	 * Wraps checked exceptions so the status can be read inside a BooleanSupplier.
	 */
	static String statusText() {
		try {
			return status();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String status() throws Exception {
		JTextField f = field(sfp, "statusField");
		return edt(() -> f.getText());
	}

	/** What the user does in a text field: type, then leave it. */
	static void type(JTextField f, String text) throws Exception {
		// Calls focusLost only on listeners whose class name starts with "ex.", so the program's
		// own commit code runs while Swing's built-in listeners are skipped and no real focus
		// change happens.
		waitFor(() -> f.isEnabled());
		run(() -> {
			f.setText(text);
			for (FocusListener l : f.getFocusListeners())
				if (l.getClass().getName().startsWith("ex."))
					l.focusLost(new FocusEvent(f, FocusEvent.FOCUS_LOST));
		});
	}

	/** What the user does in a combo box: open it, pick, close it. */
	static void pick(JComboBox<?> box, Object item) throws Exception {
		// The selection is made while the popup is open, as a user's pick would be.
		waitFor(() -> box.isEnabled());
		run(() -> {
			box.showPopup();
			box.setSelectedItem(item);
			box.hidePopup();
		});
	}

	static void connect(String address) throws Exception {
		JTextField field = field(sfp, "addressField");
		run(() -> {
			field.setText(address);
			field.postActionEvent();
		});
	}

	/**
	 * Waits until the button text is back to "Connect".
	 */
	static void disconnect() throws Exception {
		AbstractButton connect = field(sfp, "connectButton");
		run(() -> connect.doClick());
		waitFor(() -> "Connect".equals(connect.getText()));
	}

	static void waitConnected() throws Exception {
		AbstractButton connect = field(sfp, "connectButton");
		// "Disconnect" on an enabled button alone is not enough; the initiate button is waited on
		// as well.
		waitFor(() -> "Disconnect".equals(connect.getText()) && connect.isEnabled());
		// the monitor has shown the device once: the controls follow the idle state
		AbstractButton initiate = field(panel("buttonPanel"), "initiateButton");
		waitFor(() -> initiate.isEnabled());
	}

	/**
	 * Reads slot 1 through the second connection, not through the panel.
	 */
	static DmmCore.BasicSettings basic() throws Exception {
		DmmCore.BasicSettings s = new DmmCore.BasicSettings();
		s.get(device, 1);
		return s;
	}

	/** Waits until the monitor's next full refresh has shown the device's settings. */
	static void refreshed() throws Exception {
		Thread.sleep(3500);
	}

	/**
	 * The display lines joined with "|" so one contains call can test any line.
	 */
	static String display() throws Exception {
		String[] lines = field(panel("measurePanel"), "displayLines");
		return edt(() -> String.join("|", lines));
	}

	/**
	 * Clicks the button whose private item field is the very function object, waits until the
	 * device reports that function, then waits for a refresh so the function's own controls are
	 * shown. If no button matches, the wait fails by timeout.
	 */
	static void clickFunction(VTEXDmmFunctionEnum function) throws Exception {
		Object buttons = field(panel("basicSettingsPanel"), "functionButtons");
		List<AbstractButton> list = field(buttons, "buttons");
		for (AbstractButton b : list)
			if (field(b, "item") == function)
				run(() -> b.doClick());
		waitFor(() -> {
			try {
				return basic().function == function;
			} catch (Exception e) {
				return false;
			}
		});
		refreshed();
	}

	/** Waits until the device shows a condition (a failure meanwhile, e.g. a name just deleted, counts as not yet). */
	static void waitDevice(Callable<Boolean> condition) throws Exception {
		// About 5 s of polling on the calling thread; only RetvalException is treated as not yet,
		// any other exception ends the wait at once.
		for (int i = 0; i < 100; i++) {
			try {
				if (condition.call())
					return;
			} catch (Client.RetvalException e) {
				// not yet
			}
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	/**
	 * Wraps checked exceptions for use inside BooleanSupplier lambdas.
	 */
	static String statusDisplay() {
		try {
			return display();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean stored(String name) throws Exception {
		// Matches the quoted name anywhere in any stored JSON text, not only as the
		// configuration's name.
		return DmmCore.getJsonConfigs(device, 1).stream().anyMatch(j -> j.contains("\"" + name + "\""));
	}

	static Object fieldOf(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- jobs ----

	@Test
	@Order(1)
	public void connectsToTheOnlyDmmOrTheChosenOneAndDisconnects() throws Exception {
		// Relies on the connection startProgram began: with one DMM no slot question is asked and
		// slot 1 is used.
		waitConnected();
		assertEquals(1, sfp.getSlot());
		assertEquals("Connected", status());
		disconnect();
		// After disconnecting, the control panel reports itself stopped.
		assertFalse(((ex.SfpPanel) control()).isStarted());

		// two DMMs: the slot chooser
		Device.start(7118, 0, "platform,dmm,dmm", Device.getInput());
		connect("127.0.0.1:7118");
		// Picks the item starting with "Slot 2" in the Slot dialog.
		answer("Slot", "Slot 2");
		waitConnected();
		assertEquals(2, sfp.getSlot());
		disconnect();

		// none: the query fails and releases Connect, so the next press queries again
		Device.start(7119, 0, "platform,switch", Device.getInput());
		JTextField address = field(sfp, "addressField");
		AbstractButton connect = field(sfp, "connectButton");
		// Here the button is pressed directly rather than through the address field's action.
		run(() -> {
			address.setText("127.0.0.1:7119");
			connect.doClick();
		});
		waitFor(() -> "Query failed: no devices recognized".equals(statusText()));
		assertFalse(connect.isSelected());

		run(() -> {
			// An address with no port reaches the first server, which has its DMM in slot 1.
			address.setText("127.0.0.1");
			connect.doClick();
		});
		waitConnected();
		assertEquals(1, sfp.getSlot());
	}

	@Test
	@Order(2)
	public void showsDeviceInformation() throws Exception {
		InfoPanel info = in(InfoPanel.class);
		javax.swing.JTextPane pane = field(info, "textPane");
		waitFor(() -> pane.getText().contains("Hardware Version"));
		// Reads the document's plain text, since getText on a styled pane can return markup.
		String text = edt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
		assertTrue(text.contains("\nDMM\nVersion Information"), text); // the module's model heads the page
		assertTrue(text.contains("Soft Front Panel Version: 3.13.11"), text);
		// Expected versions are read from the device itself through the second connection.
		assertTrue(text.contains("Firmware Version: " + ex.platform.PlatformCore.getFirmwareVersion(device, 1)), text);
		assertTrue(text.contains("Hardware Version: " + ex.platform.PlatformCore.getModuleVersion(device, 1, -1)), text);
	}

	@Test
	@Order(3)
	public void monitorShowsReadingStateTemperatureAndSettings() throws Exception {
		// Set behind the panel's back, so only the monitor can bring them onto the display.
		DmmCore.setFunction(device, 1, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		DmmCore.setRange(device, 1, VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V);
		DmmCore.setTriggerCount(device, 1, 5);
		Device.setInput(2.5);
		try {
			// 2.5 V on the 10 V range at the default digits shows as 02.50000.
			waitFor(() -> statusDisplay().contains("02.50000 V DC"));
			// Formatted as the display formats it, so the plain substring check can match.
			String temperature = String.format("%1$4.1f", DmmCore.getTemperature(device, 1));
			waitFor(() -> statusDisplay().contains("IDLE") && statusDisplay().contains(temperature));
			JTextField count = field(panel("triggerSettingsPanel"), "triggerCountTextField");
			waitFor(() -> "5".equals(count.getText()));
		} finally {
			// Later jobs expect a 1.0 V input and a trigger count of 1.
			Device.setInput(1.0);
			DmmCore.setTriggerCount(device, 1, 1);
		}
	}

	@Test
	@Order(4)
	public void setsFunctionRangeOptionInputDigitsAndTemperatureResolution() throws Exception {
		Object basicPanel = panel("basicSettingsPanel");
		// The function is chosen first so the range box holds AC ranges.
		clickFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
		pick(field(basicPanel, "rangeComboBox"), VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V);
		waitDevice(() -> basic().range == VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V);
		pick(field(basicPanel, "functionOptionBox"), DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterHigh);
		waitDevice(() -> basic().functionOption == DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterHigh);
		pick(field(basicPanel, "inputComboBox"), DmmConstants.VTEXDmmInputSelectEnum.VTEXDmmInputSelectBackplane);
		waitDevice(() -> basic().input == DmmConstants.VTEXDmmInputSelectEnum.VTEXDmmInputSelectBackplane);
		// Back to the front panel so later readings come from the input again; this pick is not
		// waited on.
		pick(field(basicPanel, "inputComboBox"), DmmConstants.VTEXDmmInputSelectEnum.VTEXDmmInputSelectFrontPanel);
		// Rev B: 5.5 digits are 0.1 power line cycles
		pick(field(basicPanel, "resolutionComboBox"), DmmCore.DigitsEnumB.Digits5_5);
		// 0.1 cycles at 50 Hz is an aperture of 0.002 s; the check works at either line frequency.
		waitDevice(() -> Math.abs(basic().aperture - 0.1 / basic().powerLine) < 1e-9);

		clickFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature);
		JComboBox<?> resolution = field(basicPanel, "temperatureResolutionComboBox");
		waitFor(() -> resolution.isShowing() && resolution.getItemCount() > 0);
		pick(resolution, DmmCore.TemperatureResolutionEnum.C_0_01);
		waitDevice(() -> basic().resolution == 0.01);
		// Ends on DC volts, which later jobs assume.
		clickFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
	}

	@Test
	@Order(5)
	public void setsAdvancedSettings() throws Exception {
		Object advanced = panel("advancedSettingsPanel");
		DmmCore.AdvancedSettings a = new DmmCore.AdvancedSettings();
		type(field(advanced, "apertureTimeTextField"), "0.02");
		waitDevice(() -> {
			a.get(device, 1);
			return a.aperture == 0.02;
		});
		AbstractButton auto = field(advanced, "autoRangeDelayCheckBox");
		run(() -> auto.doClick());
		type(field(advanced, "rangeDelayTextField"), "0.5");
		pick(field(advanced, "autoZeroComboBox"), DmmConstants.VTEXDmmAutoZeroEnum.VTEXDmmAutoZeroOnce);
		JComboBox<?> powerLine = field(advanced, "powerLineFrequencyComboBox");
		// Picks the frequency that is not selected now, so the change can be seen on the device.
		double other = edt(() -> powerLine.getSelectedItem().equals(50.0)) ? 60.0 : 50.0;
		pick(powerLine, other);
		type(field(advanced, "gainTextField"), "2.0");
		type(field(advanced, "offsetTextField"), "0.25");
		// All five settings are waited on together after they have been entered.
		waitDevice(() -> {
			a.get(device, 1);
			return a.rangeDelay == 0.5 && a.autoZero == DmmConstants.VTEXDmmAutoZeroEnum.VTEXDmmAutoZeroOnce
					&& a.powerLine == other && a.gain == 2.0 && a.offset == 0.25;
		});
		// the reading follows the math: 1.0 * 2 + 0.25
		waitFor(() -> statusDisplay().contains("02.25000 V DC"));
		// Puts back gain, offset and the first line frequency; these are not waited on.
		type(field(advanced, "gainTextField"), "1.0");
		type(field(advanced, "offsetTextField"), "0.0");
		pick(powerLine, other == 50.0 ? 60.0 : 50.0);
	}

	@Test
	@Order(6)
	public void setsFrequencyAndTemperatureTransducerSettings() throws Exception {
		Object modal = panel("modalSettingsPanel");
		DmmCore.ModalSettings m = new DmmCore.ModalSettings();
		clickFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
		// The minimum frequency field is used while AC volts is selected.
		type(field(modal, "minFrequencyTextField"), "20.0");
		waitDevice(() -> {
			m.get(device, 1);
			return m.minFrequency == 20.0;
		});
		clickFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionFreq);
		// The frequency voltage range is set with the frequency function selected.
		pick(field(modal, "voltageRangeComboBox"), ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum.VTEXDmmInternalFrequencyVoltageRange1V);
		waitDevice(() -> {
			m.get(device, 1);
			return m.voltageRange == ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum.VTEXDmmInternalFrequencyVoltageRange1V;
		});

		clickFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature);
		DmmCore.TemperatureSettings t = new DmmCore.TemperatureSettings();
		// Both the thermocouple type and the transducer type are set before one combined check.
		pick(field(modal, "thermocoupleTypeComboBox"), DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeJ);
		pick(field(modal, "transducerTypeComboBox"), DmmConstants.VTEXDmmTransducerTypeEnum.VTEXDmmTransducerType4WireRtd);
		waitDevice(() -> {
			t.get(device, 1);
			return t.thermocouple == DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeJ
					&& t.transducer == DmmConstants.VTEXDmmTransducerTypeEnum.VTEXDmmTransducerType4WireRtd;
		});
		pick(field(modal, "rtdTypeComboBox"), DmmConstants.VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
		type(field(modal, "rtdAlphaTextField"), "0.004");
		type(field(modal, "rtdResistanceTextField"), "200.0");
		pick(field(modal, "transducerTypeComboBox"), DmmConstants.VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermistor);
		pick(field(modal, "thermistorResistanceComboBox"), ex.spec.Dmm.VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser);
		type(field(modal, "thermistorATextField"), "0.002");
		AbstractButton cjc = field(modal, "isThermistorRefJunCheckBox");
		waitFor(() -> cjc.isShowing() && cjc.isEnabled());
		// CJC is toggled from whatever state it had, and the check below compares against that
		// start.
		boolean wasCjc = edt(() -> cjc.isSelected());
		run(() -> cjc.doClick());
		// Back to thermocouple before the reference junction and its fixed temperature are set.
		pick(field(modal, "transducerTypeComboBox"), DmmConstants.VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple);
		pick(field(modal, "refJunctionTypeComboBox"), DmmConstants.VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed);
		type(field(modal, "fixedReferenceTextField"), "25.0");
		waitDevice(() -> {
			t.get(device, 1);
			return t.rtdType == DmmConstants.VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser && t.rtdAlpha == 0.004 && t.rtdResistance == 200.0
					&& t.thermistorResistance == ex.spec.Dmm.VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser
					&& t.thermistorA == 0.002 && t.isCJC != wasCjc && t.fixedReference == 25.0
					&& t.referenceJunction == DmmConstants.VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed;
		});
		// CJC is turned off through the device so later jobs start from a known state.
		DmmCore.setIsCJC(device, 1, false);
		clickFunction(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
	}

	@Test
	@Order(7)
	public void setsTriggerSampleLimitAndCompletionSettings() throws Exception {
		Object trigger = panel("triggerSettingsPanel");
		DmmCore.TriggerSettings t = new DmmCore.TriggerSettings();
		pick(field(trigger, "triggerSlopeComboBox"), DmmConstants.VTEXDmmTriggerSlopeEnum.VTEXDmmTriggerSlopeNegative);
		type(field(trigger, "triggerCountTextField"), "3");
		pick(field(trigger, "sampleTriggerSourceComboBox"), DmmConstants.VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerBPL1);
		pick(field(trigger, "sampleTriggerSlopeComboBox"), DmmConstants.VTEXDmmSampleTriggerSlopeEnum.VTEXDmmSampleTriggerSlopeNegative);
		type(field(trigger, "sampleCountTextField"), "4");
		type(field(trigger, "sampleDelayTextField"), "0.001");
		type(field(trigger, "sampleIntervalTextField"), "0.002");
		pick(field(trigger, "measCompleteDestComboBox"), DmmConstants.VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestBPL2);
		pick(field(trigger, "limitExceededDestComboBox"), DmmConstants.VTEXDmmSampleLimitDestEnum.VTEXDmmSampleLimitDestBPL3);
		type(field(trigger, "triggerHighLimitTextField"), "5.0");
		type(field(trigger, "triggerLowLimitTextField"), "-5.0");
		// All trigger, sample, limit and completion settings are waited on in one check.
		waitDevice(() -> {
			t.get(device, 1);
			return t.triggerSlope == DmmConstants.VTEXDmmTriggerSlopeEnum.VTEXDmmTriggerSlopeNegative && t.triggerCount == 3
					&& t.sampleTriggerSource == DmmConstants.VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerBPL1
					&& t.sampleCount == 4 && t.sampleDelay == 0.001 && t.sampleInterval == 0.002
					&& t.measCompleteDest == DmmConstants.VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestBPL2
					&& t.limitExceededDest == DmmConstants.VTEXDmmSampleLimitDestEnum.VTEXDmmSampleLimitDestBPL3
					&& t.highLimit == 5.0 && t.lowLimit == -5.0;
		});
		// the device's sample slope shows after a refresh
		DmmCore.setSampleTriggerSlope(device, 1, DmmConstants.VTEXDmmSampleTriggerSlopeEnum.VTEXDmmSampleTriggerSlopeNegative);
		refreshed();
		JComboBox<?> slope = field(trigger, "sampleTriggerSlopeComboBox");
		waitFor(() -> slope.getSelectedItem() == DmmConstants.VTEXDmmSampleTriggerSlopeEnum.VTEXDmmSampleTriggerSlopeNegative);
		// auto delay, then back to defaults for the jobs that follow
		AbstractButton auto = field(trigger, "autoDelayCheckBox");
		waitFor(() -> auto.isEnabled());
		// Auto delay must be off before a fixed delay can be typed.
		run(() -> {
			if (auto.isSelected())
				auto.doClick();
		});
		type(field(trigger, "triggerDelayTextField"), "0.25");
		waitDevice(() -> {
			t.get(device, 1);
			return t.triggerDelay == 0.25;
		});
		// Waits for a refresh to confirm the panel still shows auto delay off before turning it
		// back on.
		refreshed();
		waitFor(() -> !auto.isSelected() && auto.isEnabled());
		run(() -> auto.doClick());
		waitDevice(() -> {
			t.get(device, 1);
			// With auto delay on, the device reports the AutoDelayOn enum value as the delay.
			return t.triggerDelay == DmmConstants.VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn.doubleValue();
		});
		// Puts back the sources, destinations and counts later jobs rely on.
		pick(field(trigger, "sampleTriggerSourceComboBox"), DmmConstants.VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerImmediate);
		pick(field(trigger, "measCompleteDestComboBox"), DmmConstants.VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestNone);
		pick(field(trigger, "limitExceededDestComboBox"), DmmConstants.VTEXDmmSampleLimitDestEnum.VTEXDmmSampleLimitDestNone);
		type(field(trigger, "triggerCountTextField"), "1");
		type(field(trigger, "sampleCountTextField"), "1");
	}

	@Test
	@Order(8)
	public void routesABackplaneTriggerLineFromAnLxiTrigger() throws Exception {
		Object trigger = panel("triggerSettingsPanel");
		// the pick itself shows the route button, before any monitor refresh could
		JComboBox<?> source = field(trigger, "triggerSourceComboBox");
		AbstractButton route = field(trigger, "routeTrigButton");
		waitFor(() -> source.isEnabled());
		// Selecting and checking in one dispatch-thread call shows that the pick itself makes the
		// route button visible, before any refresh could run.
		assertTrue(edt(() -> {
			source.setSelectedItem(DmmConstants.VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceBPL2);
			return route.isVisible();
		}));
		waitFor(() -> route.isShowing());
		run(() -> route.doClick());
		assertEquals("Choose an external trigger to route to BPL2", answer("Route Backplane Triggers", "LXI3"));
		// Reads the routes of the LXI sync module in slot 3 for destination BPL2.
		ex.lxisync.LxiSyncCore.Destinations d = new ex.lxisync.LxiSyncCore.Destinations();
		d.setDests(new String[] {"BPL2"});
		waitDevice(() -> {
			d.get(device, 3);
			return "LXI3".equals(d.destinations.get("BPL2").sourcesList) && d.destinations.get("BPL2").driveMode
					== ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven;
		});
		// The trigger source goes back to immediate once the route is checked.
		pick(source, DmmConstants.VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate);

		// out: measurement complete on BPL0 drives LXI1
		pick(field(trigger, "measCompleteDestComboBox"), DmmConstants.VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestBPL0);
		AbstractButton out = field(trigger, "routeCompleteButton");
		waitFor(() -> out.isShowing());
		run(() -> out.doClick());
		// The dialog's label text is the prompt it showed; LXI1 is chosen as the target of BPL0.
		assertEquals("Choose an external trigger to route BPL0 to", answer("Route Backplane Triggers", "LXI1"));
		d.setDests(new String[] {"LXI1"});
		waitDevice(() -> {
			d.get(device, 3);
			return "BPL0".equals(d.destinations.get("LXI1").sourcesList);
		});
		pick(field(trigger, "measCompleteDestComboBox"), DmmConstants.VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestNone);
	}

	@Test
	@Order(9)
	public void initiatesSendsASoftwareTriggerAndAborts() throws Exception {
		Object buttons = panel("buttonPanel");
		AbstractButton initiate = field(buttons, "initiateButton");
		AbstractButton send = field(buttons, "sendSoftwareTriggerButton");
		// One trigger of one sample, waiting on the software trigger; the refresh lets the panel
		// see the new source before Initiate.
		DmmCore.setTriggerCount(device, 1, 1);
		DmmCore.setSampleCount(device, 1, 1);
		pick(field(panel("triggerSettingsPanel"), "triggerSourceComboBox"), DmmConstants.VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceSwTrigFunc);
		refreshed();
		// While running, the initiate button reads "Abort"; a second click aborts.
		run(() -> initiate.doClick());
		waitFor(() -> "Abort".equals(initiate.getText()));
		waitFor(() -> statusDisplay().contains("WAITING FOR TRIGGER"));
		run(() -> send.doClick());
		waitFor(() -> statusDisplay().contains("IDLE"));
		run(() -> initiate.doClick());
		waitFor(() -> "Abort".equals(initiate.getText()));
		run(() -> initiate.doClick());
		waitFor(() -> "Initiate".equals(initiate.getText()));
		waitDevice(() -> {
			DmmCore.Status st = new DmmCore.Status();
			st.get(device, 1);
			return st.state == DmmConstants.VTEXDmmStateEnum.VTEXDmmStateIdle;
		});
		pick(field(panel("triggerSettingsPanel"), "triggerSourceComboBox"), DmmConstants.VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate);
		refreshed();
		// with another source selected, Send only warns
		run(() -> send.doClick());
		waitFor(() -> "SW Trigger is not selected in Trigger configuration".equals(statusText()));
	}

	@Test
	@Order(10)
	public void tabulatesBufferedReadingsAndClearsTheFifo() throws Exception {
		Object readings = panel("readingPanel");
		// The first table in the window, which shows the buffered readings.
		JTable table = in(JTable.class);
		DmmCore.setTriggerSource(device, 1, DmmConstants.VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate);
		DmmCore.setTriggerCount(device, 1, 1);
		run(() -> button((Container) readings, "Clear").doClick());
		waitFor(() -> table.getRowCount() == 0);
		// Five samples from one trigger at the 1.0 V input give five rows, each 1.0 in V DC.
		type(field(panel("triggerSettingsPanel"), "sampleCountTextField"), "5");
		refreshed();
		AbstractButton initiate = field(panel("buttonPanel"), "initiateButton");
		run(() -> initiate.doClick());
		waitFor(() -> table.getRowCount() == 5);
		assertEquals("V DC", table.getValueAt(4, 3));
		assertEquals(1.0, table.getValueAt(4, 2));
		// A further initiate from the second connection; the job waits until the device reports an
		// empty FIFO.
		DmmCore.initiate(device, 1);
		waitDevice(() -> {
			DmmCore.Status st = new DmmCore.Status();
			st.get(device, 1);
			return st.fifoCount == 0;
		});
		run(() -> button((Container) readings, "Clear").doClick());
		waitFor(() -> table.getRowCount() == 0);
		type(field(panel("triggerSettingsPanel"), "sampleCountTextField"), "1");
		// A failed read puts the client back on its default timeout.
		assertThrows(IOException.class, () -> new DmmCore.BufferReadings().get(device, 9, 1, 2.0));
		assertEquals(25000, device.getTimeout());
	}

	@Test
	@Order(11)
	public void savesLoadsAndDeletesConfigurationsOnTheDmm() throws Exception {
		Object buttons = panel("buttonPanel");
		// Starts with no stored configurations so the name checks below only see this job's entry.
		DmmCore.deleteAllConfigurations(device, 1);
		DmmCore.setTriggerCount(device, 1, 9);
		// invokeLater lets the test thread go on to answer the dialog without waiting for the
		// click to return.
		EventQueue.invokeLater(() -> ((AbstractButton) fieldOf(buttons, "saveConfigButton")).doClick());
		answer("Input", "nine");
		waitDevice(() -> stored("nine"));
		// Trigger count 1 here makes the load below visible as a return to 9.
		DmmCore.setTriggerCount(device, 1, 1);

		run(() -> ((AbstractButton) fieldOf(buttons, "loadConfigButton")).doClick());
		answer("Load Configuration:", "nine");
		DmmCore.TriggerSettings t = new DmmCore.TriggerSettings();
		waitDevice(() -> {
			t.get(device, 1);
			return t.triggerCount == 9;
		});

		EventQueue.invokeLater(() -> ((AbstractButton) fieldOf(buttons, "deleteConfigButton")).doClick());
		// The configuration is deleted by name, and the count is put back to 1.
		answer("Delete Configuration:", "nine");
		waitDevice(() -> !stored("nine"));
		DmmCore.setTriggerCount(device, 1, 1);
	}

	@Test
	@Order(12)
	public void locksUnlocksResetsAndSelfTests() throws Exception {
		Object system = panel("systemButtonPanel");
		AbstractButton lock = field(system, "lockButton");
		run(() -> lock.doClick());
		waitFor(() -> "Unlock".equals(lock.getText()));
		// another client is locked out
		assertEquals(0xBAAD0029, (int) (Integer) org.junit.jupiter.api.Assertions.assertThrows(Client.RetvalException.class,
				() -> DmmCore.setTriggerCount(device, 1, 2)).getRetval());
		run(() -> lock.doClick());
		waitFor(() -> "Lock".equals(lock.getText()));

		// Count 6 makes the reset visible as a return to 1.
		DmmCore.setTriggerCount(device, 1, 6);
		run(() -> ((AbstractButton) fieldOf(system, "resetButton")).doClick());
		DmmCore.TriggerSettings t = new DmmCore.TriggerSettings();
		waitDevice(() -> {
			t.get(device, 1);
			return t.triggerCount == 1;
		});

		run(() -> ((AbstractButton) fieldOf(system, "selfTestButton")).doClick());
		// With a null input the dialog is only read and closed; afterwards the panel must settle
		// back to idle.
		assertEquals("Self Test Completed Successfully", answer("Self Test Completed", null));
		waitConnected();
	}

	@Test
	@Order(13)
	public void aSettingTheDmmRefusesShowsItsReasonInTheStatusBar() throws Exception {
		// The lock is taken through the second connection, so the panel's own setting is refused.
		ex.platform.PlatformCore.lock(device, 1);
		try {
			type(field(panel("triggerSettingsPanel"), "triggerCountTextField"), "2");
			waitFor(() -> "Failed to set Trigger Count: module locked by another client".equals(statusText()));
		} finally {
			ex.platform.PlatformCore.unlock(device, 1);
		}
	}

	@Test
	@Order(14)
	public void appletHostConnectsFromPageParameters() throws Exception {
		// Shows the panel as an applet whose page parameters give address, port and slot, so it
		// connects without the address field.
		DefaultSfp applet = stubs.applet.AppletHost.show("ex.dmm.DmmSfp",
				new String[] {"address=127.0.0.1", "port=7117", "slot=1"});
		try {
			assertEquals(1, applet.getSlot());
			assertNotNull(applet.getConnectedClient());
			Object controls = null;
			// Keeps the last ControlPanel found, since the loop does not stop at the first.
			for (Component c : all(applet.getContentPane(), new ArrayList<Component>()))
				if (c instanceof ex.dmm.control.ControlPanel)
					controls = c;
			AbstractButton initiate = field(field(controls, "buttonPanel"), "initiateButton");
			waitFor(() -> initiate.isEnabled() && initiate.isShowing());
		} finally {
			// The applet is stopped, destroyed and its window disposed on the dispatch thread.
			run(() -> {
				applet.stop();
				applet.destroy();
				javax.swing.SwingUtilities.getWindowAncestor(applet).dispose();
			});
		}
	}

	@AfterAll
	static void closeProgram() throws Exception {
		// The panel disconnects before its window is disposed and the second connection is closed.
		disconnect();
		run(() -> javax.swing.SwingUtilities.getWindowAncestor(sfp).dispose());
		device.close();
	}
}
