package ex.util.vxi11Instruments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.spec.DmmConstants.VTEXDmmFunctionEnum;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.vxi11.CoreChannelServer;

/**
 * Reference instruments reached over VXI-11 through the jGpibEnet replacement, against the
 * in-process stand-in (gpib0,1 calibrator, gpib0,2 external DMM, gpib0,3 function generator,
 * gpib0,4 DC source).
 */
class Vxi11InstrumentsTest {

	private static final String HOST = "127.0.0.1";

	@BeforeAll
	static void startStandIn() throws Exception {
		CoreChannelServer.start(CoreChannelServer.defaultPort());
	}

	@Test
	void externalDmmReadsWhatTheCalibratorIsSetTo() throws Exception {
		Calibrator cal = Calibrator.connect(HOST, "gpib0,1");
		SlaveDMM dmm = SlaveDMM.connect(HOST, "gpib0,2");
		assertTrue(cal instanceof F5700A && dmm instanceof HP3458A);

		dmm.reset();
		// the resistance is snapped down to one the calibrator has, and OUT? gives it back
		dmm.setFunction(VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes);
		assertEquals(100.0, cal.setOutput(VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, 150, 0), 1e-9);
		assertEquals(100.0, dmm.read(), 1e-9);
		cal.standby();
		cal.closeDevice();
		dmm.closeDevice();
	}

	/** The links open at the gateway stand-in. */
	private static int openLinks() throws Exception {
		Field running = CoreChannelServer.class.getDeclaredField("running");
		Field links = CoreChannelServer.class.getDeclaredField("links");
		running.setAccessible(true);
		links.setAccessible(true);
		return ((Map<?, ?>) links.get(running.get(null))).size();
	}

	@Test
	void connectLeavesOnlyTheInstrumentsOwnLinkOpen() throws Exception {
		int before = openLinks();
		Calibrator cal = Calibrator.connect(HOST, "gpib0,1");
		SlaveDMM dmm = SlaveDMM.connect(HOST, "gpib0,2");
		FunctionGenerator arb = FunctionGenerator.connect(HOST, "gpib0,3");
		assertThrows(Exception.class, () -> Calibrator.connect(HOST, "gpib0,3"));
		assertEquals(before + 3, openLinks());
		cal.closeDevice();
		dmm.closeDevice();
		arb.closeDevice();
		assertEquals(before, openLinks());
	}

	@Test
	void calibratorFaultAbortsTheSet() throws Exception {
		Calibrator cal = Calibrator.connect(HOST, "gpib0,1");
		cal.setDCV(2.0);
		Exception e = assertThrows(Exception.class, () -> cal.setDCV(5000));
		assertTrue(e.getMessage().contains("fault 1300"), e.getMessage());
		// the next set runs: the fault was read off by the failed one
		cal.setDCV(1.0);
		cal.standby();
		cal.closeDevice();
	}

	@Test
	void starIdnReplyPicksKh522AndItsSettingsDriveTheInput() throws Exception {
		Calibrator cal = Calibrator.connect(HOST, "gpib0,4");
		assertTrue(cal instanceof KH522);
		SlaveDMM dmm = SlaveDMM.connect(HOST, "gpib0,2");
		dmm.reset();
		cal.setDCV(-10.5);
		assertEquals(-10.5, dmm.read(), 1e-9);
		cal.standby();
		assertEquals(0.0, dmm.read(), 1e-9);
		cal.closeDevice();
		dmm.closeDevice();
	}
}
