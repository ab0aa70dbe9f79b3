/*
 * Runs the DMM calibration and verification classes end to end against a simulated DMM and
 * simulated reference instruments. connect starts the device server on port 7117 and the core
 * channel server, wraps the connected Client in a proxy Sfp, waits for DmmCore.init to report
 * ready, initializes the constant tables and opens the calibrator, external DMM and function
 * generator. All tests share these statics, and disconnect closes them. Calibration tests go
 * through calibrate, which runs a job, checks its constants against their windows and reads them
 * back from the DMM before single values are compared. Tests that alter shared DMM or static state
 * restore it in a finally block.
 */
package ex.dmm.calibration;

import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionSlowFilter;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK1;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK2;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.FunctionGenerator;
import ex.util.vxi11Instruments.SlaveDMM;

import java.io.File;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.device.Device;
import stubs.vxi11.CoreChannelServer;
import stubs.vxi11.ReferenceInstruments;

/**
 * Calibration jobs J15-J24, J27 and J28 through the calibration classes, against the instrument
 * stand-in (DMM in slot 1) and the reference instruments' stand-in (gpib0,1 calibrator, gpib0,2
 * external DMM, gpib0,3 function generator), whose outputs drive the DMM's input. The stand-in DMM's
 * raw counts come from a simulated front end (input / gain, gains in the middle of the Rev B windows,
 * AC volts with a low-frequency response), so a calibration finds those gains, offset 0 and the
 * module's k1, k2, k4, all inside their windows; verification readings equal their references.
 */
class CalibrationJobsTest {

	/**
	 * The same host serves the device connection and the three GPIB addresses opened in connect.
	 */
	private static final String HOST = "127.0.0.1";
	/**
	 * The DMM's slot on the simulated device; the proxy's getSlot returns it, and every direct
	 * DmmCore call is passed it.
	 */
	private static final int SLOT = 1;

	/**
	 * Static connection and instruments, set once in connect and closed in disconnect, so every
	 * test works on the same DMM state.
	 */
	private static Client client;
	private static Sfp sfp;
	private static DebugLog log;
	private static Calibrator calibrator;
	private static SlaveDMM dmm;
	private static FunctionGenerator arb;

	/**
	 * Static so that connect can use it; one directory serves the whole class and holds the debug
	 * log and every CSV the tests write.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void connect() throws Exception {
		// The server must be listening on 7117 before client.connect is given the same port as a
		// string.
		Device.start(7117);
		CoreChannelServer.start(CoreChannelServer.defaultPort());
		client = new Client();
		client.connect(HOST, "7117");
		sfp = sfp(client);
		// DmmCore.init signals readiness through this callback; if the 10 second wait runs out,
		// the class fails here and not in a later test.
		CountDownLatch ready = new CountDownLatch(1);
		DmmCore.init(sfp, client, SLOT, ready::countDown);
		assertTrue(ready.await(10, TimeUnit.SECONDS));
		// Loads the constant tables that calibrate, find and the tolerance test rely on.
		CalConstantArray.init();
		log = new DebugLog(new File(dir, "cal.log").getPath());
		calibrator = Calibrator.connect(HOST, "gpib0,1");
		dmm = SlaveDMM.connect(HOST, "gpib0,2");
		arb = FunctionGenerator.connect(HOST, "gpib0,3");
	}

	/**
	 * The DMM program's SFP as the calibration classes use it: the client, slot 1, no chassis.
	 */
	static Sfp sfp(Client client) {
		// Only getConnectedClient, getSlot and getChassis answer meaningfully; other boolean
		// methods get false, int methods 0 and all others null, which would throw
		// NullPointerException for any other primitive return type such as long or double.
		return (Sfp) Proxy.newProxyInstance(Sfp.class.getClassLoader(), new Class<?>[] {Sfp.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "getConnectedClient": return client;
			case "getSlot": return SLOT;
			// A chassis of -1 is what the calibration classes receive here for "no chassis".
			case "getChassis": return -1;
			default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
			}
		});
	}

	@AfterAll
	static void disconnect() throws Exception {
		// Standby comes first so the calibrator's output is off before its connection closes; the
		// client is closed last.
		calibrator.standby();
		calibrator.closeDevice();
		dmm.closeDevice();
		arb.closeDevice();
		client.close();
	}

	/**
	 * Runs a calibration, then checks that what it computed is inside the windows, as the
	 * calibration tab checks before it saves, and that the DMM holds it: reading the table back
	 * from the DMM leaves its values unchanged.
	 */
	private static CalConstantArray calibrate(CalFunction f) throws Exception {
		// runCalibration fills f's constant table; verify then throws
		// CalConstant.CalToleranceException for any value outside its window, as
		// constantOutsideItsWindowFailsTolerance shows.
		f.runCalibration();
		f.getConstants().verify();
		// A snapshot taken before get overwrites the same table with what the DMM holds; equal
		// arrays show the computed constants reached the DMM.
		String[][] computed = values(f.getConstants());
		f.getConstants().get(sfp);
		assertArrayEquals(computed, values(f.getConstants()), f.describe());
		return f.getConstants();
	}

	/**
	 * @return function, option, item, range and value of every constant
	 */
	private static String[][] values(CalConstantArray a) {
		// Each report row is cut to its first five columns, so later columns stay out of the
		// comparison; Arrays.copyOf pads a shorter row with nulls.
		return Arrays.stream(a.reportCells(false)).map(row -> Arrays.copyOf(row, 5)).toArray(String[][]::new);
	}

	/**
	 * Looks a constant up by function, option, item and numeric range, such as 10.0 for the 10 V
	 * range, and widens its float value for the assertions.
	 */
	private static float value(CalConstantArray a, VTEXDmmCalibrationFunctionEnum function,
			VTEXDmmCalibrationFunctionOptionEnum option, VTEXDmmCalibrationItemEnum item, double range) throws Exception {
		return a.find(function, option, item, range).value;
	}

	private static void assertAllPass(VerificationTestCase[] results) {
		// Guards against an empty result array, which would otherwise pass the loop without
		// checking anything.
		assertTrue(results.length > 0);
		for (VerificationTestCase c : results) {
			// Column 11 of a case's report holds PASS or FAIL; the whole row, joined, becomes the
			// failure message.
			assertEquals("PASS", c.report()[11], String.join(", ", c.report()));
		}
	}

	@Test
	void lowFrequencyAcFitsK1K2K4FromGeneratorAndExternalDmm() throws Exception {
		try {
			CalConstantArray k = calibrate(new CalLfac(sfp, log, calibrator, dmm, arb));
			// the simulated module's k1 1.25, k2 1.3, k4 0.45
			assertEquals(1.25, value(k, VTEXDmmCalibrationFunctionACFilter, VTEXDmmCalibrationFunctionOptionNone,
					VTEXDmmCalibrationItemK1, 1), 0.005);
			assertEquals(1.3, value(k, VTEXDmmCalibrationFunctionACFilter, VTEXDmmCalibrationFunctionOptionNone,
					VTEXDmmCalibrationItemK2, 2), 0.005);
			assertEquals(0.45, value(k, VTEXDmmCalibrationFunctionACFilter, VTEXDmmCalibrationFunctionOptionSlowFilter,
					VTEXDmmCalibrationItemK4, 4), 0.005);
		} finally {
			// Turns the generator's sine off even when the run or an assertion fails, so later
			// tests do not see its signal at the DMM input.
			arb.setSine(0, 0);
		}
	}

	@Test
	void dcVoltsGainIsExternalDmmStepOverDutStep() throws Exception {
		CalConstantArray c = calibrate(new CalDcv(sfp, log, calibrator, dmm));
		// Both tolerances are about 14 ppm of the expected value: 1e-4 of 6.95 and 1e-2 of 695.
		assertEquals(6.95, value(c, VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemPositiveGain, 10.0), 1e-4);
		assertEquals(695.0, value(c, VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemPositiveGain, 300.0), 1e-2);
	}

	@Test
	void dcCurrentZeroIsTakenInStandby() throws Exception {
		CalConstantArray c = calibrate(new CalDci(sfp, log, calibrator));
		// The offset must be zero within 1e-12, because the zero reading is taken with the
		// calibrator in standby.
		assertEquals(0.0, value(c, VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemOffset, 1e-3), 1e-12);
		// The same 0.00102 is the in-window value that constantOutsideItsWindowFailsTolerance sets
		// on this constant.
		assertEquals(0.00102, value(c, VTEXDmmCalibrationFunctionDCCurrent, VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemPositiveGain, 1e-3), 1e-7);
	}

	@Test
	void acVoltsDacCompensationKeepsTheFirstTrialWhenNoTrialDoesBetter() throws Exception {
		CalConstantArray c = calibrate(new CalAcvDac(sfp, log, calibrator));
		// Tolerance 0: the stored compensation must equal 0x2000 exactly, the first trial's value
		// that no later trial beat.
		assertEquals(0x2000, value(c, VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemDACCompensation, 300.0), 0);
		// Verified once more, after calibrate has read the table back from the DMM.
		c.verify();
	}

	@Test
	void acVoltsGainFromTwoPoints() throws Exception {
		CalConstantArray c = calibrate(new CalAcv(sfp, log, calibrator));
		assertEquals(35.75, value(c, VTEXDmmCalibrationFunctionACVolts, VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemGain, 10.0), 1e-3);
	}

	@Test
	void acCurrentGainFromTwoPoints() throws Exception {
		CalConstantArray c = calibrate(new CalAci(sfp, log, calibrator));
		assertEquals(0.895, value(c, VTEXDmmCalibrationFunctionACCurrent, VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemGain, 0.1), 1e-5);
	}

	@Test
	void resistanceGainFromZeroAndSnappedTestPoint() throws Exception {
		// CalOhm raises dialogs; with an empty deque no file chooser is answered, while the thread
		// clicks Yes or OK buttons.
		Thread answer = CalibrationPanelTest.answerDialogs(new ArrayDeque<File>());
		try {
			CalConstantArray c = calibrate(new CalOhm(sfp, log, calibrator));
			assertEquals(750, value(c, VTEXDmmCalibrationFunction2WireRes, VTEXDmmCalibrationFunctionOptionLowTestCurrent,
					VTEXDmmCalibrationItemGain, 1e4), 1e-2);
		} finally {
			// Interrupting ends the answering thread at its next sleep; it is a daemon thread
			// either way.
			answer.interrupt();
		}
	}

	@Test
	void verificationAgainstExternalDmmPassesDefaultPoints() throws Exception {
		// No calibration runs first, so the DMM's present constants must already give passing
		// readings at every default DC volts point.
		assertAllPass(new CalDcv(sfp, log, calibrator, dmm).runVerification());
	}

	@Test
	void simpleVerificationAgainstCalibratorPassesDefaultPoints() throws Exception {
		Thread answer = CalibrationPanelTest.answerDialogs(new ArrayDeque<File>());
		try {
			assertAllPass(new CalSimpleVerify(sfp, log, calibrator).runVerification());
		} finally {
			answer.interrupt();
		}
	}

	@Test
	void defaultTestPointsLoadAndExportedPointsImport() throws Exception {
		// Every verification type must come with a non-empty default list.
		for (String type : new String[] {"DCV", "DCI", "ACV", "ACI", "OHM", "OHMRevB", "Simple"}) {
			assertTrue(VerificationTestCase.loadDefaults(type).size() > 0, type);
		}
		List<VerificationTestCase> cases = VerificationTestCase.loadDefaults("ACV");
		File f = new File(dir, "acv.csv");
		// Round trip through a file in the shared temp directory; the fourth case is compared, so
		// the ACV defaults need at least four cases.
		VerificationTestCase.saveCSV(f, cases);
		List<VerificationTestCase> back = VerificationTestCase.loadCSV(f);
		assertEquals(cases.size(), back.size());
		assertEquals(cases.get(3).option, back.get(3).option);
		assertEquals(cases.get(3).magnitude, back.get(3).magnitude);
	}

	@Test
	void dumpedConstantsUploadWithTheirDates() throws Exception {
		// Initializes the tables again, then get reads every constant back from the DMM, so the
		// dump shows the DMM as earlier tests left it.
		CalConstantArray.init();
		CalConstantArray all = CalConstantArray.getAllConstants();
		all.get(sfp);
		File f = new File(dir, "dump.csv");
		// Arrays.asList gives a fixed-size list, but replaceAll only sets elements, so editing the
		// list in place is allowed.
		List<String> lines = Arrays.asList(all.report(false).split("\n"));
		// the operator edits the date row of the dump (CalibrationPanelTest uploads an edited value row)
		lines.replaceAll(l -> l.startsWith("Information, No Option, Date,") ? "Information, No Option, Date, 0, 2024-2-29, 0, 0, 0" : l);
		Files.write(f.toPath(), lines);

		// readFile parses the edited dump, and apply writes its rows, the date row included, to
		// the DMM.
		CalFileReader.readFile(f).apply(sfp);

		// A fresh constant with zero fields is filled only by get, so the check sees what the DMM
		// stored and not what the tables keep.
		CalConstant date = new CalConstant(VTEXDmmCalibrationFunctionInfo, VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemDate, 0, 0f, 0, 0);
		date.get(sfp, date.item);
		// The year, month and day fields, joined with hyphens, must equal the text written into
		// the edited row.
		assertEquals("2024-2-29", date.year + "-" + date.month + "-" + date.day);
	}

	@Test
	void constantsCsvRowsOfUnknownFunctionsAreSkippedUnknownItemsRejected() throws Exception {
		File f = new File(dir, "partial.csv");
		// The GMUX row names a function the reader does not know and is skipped; the AC current
		// row's "100mA" range becomes 0.1, the range read back below.
		Files.write(f.toPath(), List.of("Function, Option, Item, Range, Value", "GMUX, No Option, Gain, 1, 5.0",
				"AC Current, No Option, Offset, 100mA, 0.25"));
		CalFileReader.readFile(f).apply(sfp);
		assertEquals(0.25, DmmCore.getCalibrationData(client, SLOT, VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionNone, VTEXDmmCalibrationItemOffset, 0.1), 1e-7);

		Files.write(f.toPath(), List.of("Function, Option, Item, Range, Value", "AC Current, No Option, Slope, 100mA, 0.25"));
		// An unknown item fails while the file is read, before anything can be applied.
		assertThrows(UncheckedIOException.class, () -> CalFileReader.readFile(f));
	}

	@Test
	void constantOutsideItsWindowFailsTolerance() throws Exception {
		CalConstantArray dcv = CalConstantArray.dcvConstants;
		CalConstant gain = dcv.find(VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemPositiveGain, VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue());
		gain.set(7.5f);
		// The message starts with the item name, followed by the function and the range in
		// six-decimal form.
		CalConstant.CalToleranceException e = assertThrows(CalConstant.CalToleranceException.class, gain::verify);
		assertTrue(e.getMessage().startsWith("Positive Gain (function DC Voltage, range 10.000000"), e.getMessage());
		// 6.95, the gain the DC volts calibration finds at 10 V, lies inside the window and
		// verifies without throwing.
		gain.set(6.95f);
		gain.verify();
		CalConstant milliamps = CalConstantArray.dciConstants.find(VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionNone, VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA.doubleValue());
		// 0.005 is about five times the 0.00102 gain found on the 1 mA range and falls outside its
		// window.
		milliamps.set(0.005f);
		assertThrows(CalConstant.CalToleranceException.class, milliamps::verify);
		milliamps.set(0.00102f);
		milliamps.verify();
	}

	@Test
	void readingOutsideSpecFailsVerification() throws Exception {
		// Only the calibrator drives this tester; the external DMM argument is null.
		VerificationTester tester = new VerificationTester(sfp, calibrator, null, log, 0.8);
		VerificationTestCase c = new VerificationTestCase(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts,
				VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff, VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V, 5.0, 0);
		// the DMM's own math gain puts its reading 100 ppm high, the spec allows about 40
		DmmCore.setGain(client, SLOT, 1.0001);
		try {
			// Takes the reading; the gain and the calibrator are restored in finally even if the
			// reading throws.
			tester.test(c, false);
		} finally {
			DmmCore.setGain(client, SLOT, 1.0);
			calibrator.standby();
		}
		assertEquals("FAIL", c.report()[11]);
		// 5.0 V times the 1.0001 math gain gives 5.0005, the reading the case records.
		assertEquals(5.0005, c.reading, 1e-9);
	}

	@Test
	void twoWireLimitAddsTheLeadOffsetAtLowTestCurrent() throws Exception {
		VerificationTester tester = new VerificationTester(sfp, calibrator, null, log, 0.8);
		VerificationTestCase c = new VerificationTestCase(VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes,
				VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow, VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms, 100, 0);
		// The static spec flag is shared by all calibration classes, so it is saved and restored
		// around the check.
		boolean normal = CalFunction.isNormalSpecUsed;
		CalFunction.isNormalSpecUsed = true;
		try {
			// A 100.5 ohm reading against a 100 ohm nominal is 0.5 ohm, or 5000 ppm, high; it
			// passes only because the two-wire limit at low test current adds the lead offset.
			c.finish(tester.new VerificationReading(100.5, 0, 0, 0), 100);
		} finally {
			CalFunction.isNormalSpecUsed = normal;
		}
		assertEquals("PASS", c.report()[11]);
	}

	@Test
	void commonSetupGivesEachGmuxRangeItsNominalGain() throws Exception {
		CalDcv dcv = new CalDcv(sfp, log, calibrator, dmm);
		// hwrev is static DmmCore state, saved here and restored so that other tests keep the real
		// revision.
		Dmm.VTEXDmmHardwareRevisionEnum rev = DmmCore.hwrev;
		// revision B measures through gmux range 1 alone
		DmmCore.hwrev = Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionA;
		try {
			// commonCleanup runs in finally before hwrev is restored, so cleanup sees the same
			// revision as setup.
			dcv.commonSetup(1);
			assertEquals(10.0, dcv.getGmux(VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V));
		} finally {
			dcv.commonCleanup();
			DmmCore.hwrev = rev;
		}
	}

	@Test
	void calibratorFaultAbortsTheRunAndResetsIt() throws Exception {
		CalDcv dcv = new CalDcv(sfp, log, calibrator, dmm);
		dcv.setTests(List.of(new VerificationTestCase(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts,
				VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff, VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V, 1500, 0)));
		// runVerification must throw, and its message must carry the calibrator's fault code.
		Exception e = assertThrows(Exception.class, dcv::runVerification);
		assertTrue(e.getMessage().contains("fault 1300"), e.getMessage());
		// A NaN DC volts input from the reference instruments means the calibrator is no longer
		// operating after the abort.
		assertTrue(Double.isNaN(ReferenceInstruments.input("DCV")), "calibrator left operating");
	}
}
