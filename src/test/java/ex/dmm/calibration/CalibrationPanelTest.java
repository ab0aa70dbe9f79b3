package ex.dmm.calibration;

import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.device.Device;
import stubs.vxi11.CoreChannelServer;

/**
 * The Calibration tab as the DMM program builds it, against the stand-ins: connecting the reference
 * instruments (J13), a DC current calibration run (J14, J17) with the temperatures (J29) that saves its
 * constants to the chosen dataset, its results saved to CSV (J25), the constants dumped and uploaded
 * (J27, J28) and saved to and loaded from a dataset (J26), and a run with Auto-Save off. Dialogs are answered as an operator would: OK, Yes, the file named next, and a
 * serial number for the external DMM, which does not report one.
 */
class CalibrationPanelTest {

	@TempDir
	File dir;

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static void await(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * @return whether the file has been written and stays the same for a moment
	 */
	private static boolean written(File f) throws InterruptedException {
		long length = f.length();
		Thread.sleep(200);
		return length > 0 && length == f.length();
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, type, text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Answers each dialog: a file chooser with the next of files, any other with Yes or OK.
	 */
	static Thread answerDialogs(Deque<File> files) {
		Thread t = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						SwingUtilities.invokeLater(() -> {
							if (!w.isShowing()) {
								return;
							}
							JFileChooser chooser = find((Container) w, JFileChooser.class, null);
							AbstractButton yes = find((Container) w, AbstractButton.class, "Yes");
							AbstractButton ok = find((Container) w, AbstractButton.class, "OK");
							JTextField field = find((Container) w, JTextField.class, null);
							if (field != null && field.getText().isEmpty()) {
								// the serial number the external DMM does not give
								field.setText("2823A00001");
							}
							if (chooser != null && !files.isEmpty()) {
								chooser.setSelectedFile(files.poll());
								chooser.approveSelection();
							} else if (yes != null) {
								yes.doClick();
							} else if (ok != null) {
								ok.doClick();
							}
						});
					}
				}
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void calibrationTabConnectsCalibratesAndKeepsItsData() throws Exception {
		Device.start(7117);
		CoreChannelServer.start(CoreChannelServer.defaultPort());
		Client client = new Client();
		client.connect("127.0.0.1", "7117");
		Sfp sfp = CalibrationJobsTest.sfp(client);
		File cwd = new File("").getAbsoluteFile();
		String[] before = cwd.list();
		Deque<File> files = new ArrayDeque<File>();
		Thread answer = answerDialogs(files);
		JFrame frame = new JFrame();
		CalibrationPanel[] panel = new CalibrationPanel[1];
		try {
			edt(() -> {
				panel[0] = new CalibrationPanel(sfp);
				frame.add(panel[0]);
				frame.pack();
				frame.setVisible(true);
				panel[0].start();
				panel[0].visible(true);
			});
			CalibrationPanel cal = panel[0];
			await("the tab to be enabled", cal::isEnabled);

			// J13: a host typed into the calibrator's field is copied to the others and discovered
			InstrumentsPanel inst = cal.getInstPanel();
			edt(() -> {
				inst.getCalibrator().getHost().setText("127.0.0.1");
				for (FocusListener l : inst.getCalibrator().getHost().getFocusListeners()) {
					l.focusLost(new FocusEvent(inst.getCalibrator().getHost(), FocusEvent.FOCUS_LOST));
				}
			});
			await("discovery", () -> inst.getArb().getGpib().getItemCount() == 4);
			edt(() -> {
				inst.getCalibrator().getGpib().setSelectedItem("gpib0,1");
				inst.getDmm().getGpib().setSelectedItem("gpib0,2");
				inst.getArb().getGpib().setSelectedItem("gpib0,3");
				inst.getConnectButton().doClick();
			});
			await("connection", () -> inst.getConnectButton().getText().equals("Disconnect"));
			assertEquals("FLUKE,5700A,5700001,1.0", inst.getCalibrator().getStatus().getText());
			assertEquals("HEWLETT-PACKARD,33120A,3312001,1.0", inst.getArb().getStatus().getText());

			// J29, J14, J17
			await("the internal temperature", () -> !cal.getTempPanel().getInternalTemp().getText().equals("0.000"));
			edt(() -> {
				cal.getTempPanel().getExternalTemp().setText("23.5");
				find(cal.getFuncPanel(), JRadioButton.class, "DC Current").doClick();
				cal.getDataPanel().getDatasetBox().setSelectedItem(2);
			});
			assertEquals("Calibration completed. Constants saved to slot 2.", run(cal));
			assertEquals(2 + 15, cal.getResultsPanel().getModel().getRowCount());
			assertEquals("2.35000000e+01", cal.getResultsPanel().getModel().getValueAt(1, 6));
			DmmCore.setCalibrationData(client, 1, VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
					VTEXDmmCalibrationItemPositiveGain, 0.01, 0f);
			DmmCore.loadCalibrationData(client, 1, 2);
			assertEquals(0.017, DmmCore.getCalibrationData(client, 1, VTEXDmmCalibrationFunctionDCCurrent,
					VTEXDmmCalibrationFunctionOptionNone, VTEXDmmCalibrationItemPositiveGain, 0.01), 1e-6);

			// J25
			File results = new File(dir, "results.csv");
			files.add(results);
			edt(() -> {
				cal.getResultsPanel().getTechName().setText("Ann");
				cal.getResultsPanel().getReason().setText("yearly");
			});
			SwingUtilities.invokeLater(cal.getResultsPanel().getSaveButton()::doClick);
			await("the results file", () -> written(results));
			String text = new String(Files.readAllBytes(results.toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(text.startsWith("Technician, Ann\nReason, yearly\n"), text);
			assertTrue(text.contains("\nCalibrator, FLUKE,5700A,5700001,1.0, CAL date: "), text);
			assertTrue(text.contains("\nDC Current, No Option, Positive Gain, 1mA, "), text);

			// J27, then J28 with one value edited
			File dump = new File(dir, "dump.csv");
			files.add(dump);
			SwingUtilities.invokeLater(cal.getDataPanel().getDumpButton()::doClick);
			await("the dump", () -> written(dump));
			String edited = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8)
					.replaceAll("DC Current, No Option, Offset, 10mA, [^,]*,", "DC Current, No Option, Offset, 10mA, 2.5e-06,");
			Files.write(dump.toPath(), edited.getBytes(StandardCharsets.UTF_8));
			files.add(dump);
			SwingUtilities.invokeLater(() -> {
				for (ActionListener l : cal.getDataPanel().getDumpButton().getActionListeners()) {
					l.actionPerformed(new ActionEvent(cal.getDataPanel().getDumpButton(), ActionEvent.ACTION_PERFORMED, "", ActionEvent.CTRL_MASK));
				}
			});
			await("the upload", () -> cal.getDataPanel().getSaveButton().getText().equals("Save Uploaded Data"));
			assertEquals(2.5e-6, offset10mA(client), 1e-12);

			// J26: save to the selected dataset, change the value, load it back
			SwingUtilities.invokeLater(cal.getDataPanel().getSaveButton()::doClick);
			await("the save", () -> cal.getDataPanel().getSaveButton().getText().equals("Save Current"));
			Thread.sleep(1000);
			DmmCore.setCalibrationData(client, 1, VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
					VTEXDmmCalibrationItemOffset, 0.01, 0f);
			SwingUtilities.invokeLater(cal.getDataPanel().getLoadButton()::doClick);
			await("the load", () -> offset10mA(client) != 0);
			assertEquals(2.5e-6, offset10mA(client), 1e-12);

			// with Auto-Save off the run says nothing of saving, and the chosen dataset stays empty
			edt(() -> {
				cal.getDataPanel().getSaveDoneCheck().setSelected(false);
				cal.getDataPanel().getDatasetBox().setSelectedItem(3);
			});
			assertEquals("Calibration completed.", run(cal));
			assertThrows(Client.RetvalException.class, () -> DmmCore.loadCalibrationData(client, 1, 3));
		} finally {
			answer.interrupt();
			edt(() -> {
				if (panel[0] != null) {
					panel[0].getInstPanel().disconnect();
				}
				frame.dispose();
			});
			client.close();
			// the run's debug log goes to the working directory
			for (String name : cwd.list()) {
				if (name.startsWith("Calibration_") && name.endsWith(".log") && !java.util.Arrays.asList(before).contains(name)) {
					new File(cwd, name).delete();
				}
			}
		}
	}

	/**
	 * Presses Initiate and waits for the run to end.
	 *
	 * @return the run's closing message
	 */
	private static String run(CalibrationPanel cal) throws Exception {
		edt(() -> cal.getStatusPanel().getCalProgress().setString(""));
		SwingUtilities.invokeLater(cal.getStatusPanel().getCalibrateButton()::doClick);
		await("the run", () -> cal.getStatusPanel().getCalProgress().getString().contains("completed"));
		return cal.getStatusPanel().getCalProgress().getString();
	}

	private static double offset10mA(Client client) throws Exception {
		return DmmCore.getCalibrationData(client, 1, VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemOffset, 0.01);
	}
}
