package ex.dmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ex.Client;
import ex.dmm.DmmCore.DigitsEnumA;
import ex.dmm.DmmCore.DigitsEnumB;
import ex.platform.PlatformCore;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import stubs.device.Device;

/**
 * The rules the DMM panel's display and digits rest on: reading format, limit text, and digits
 * to aperture (and back) for both hardware revisions.
 */
public class DmmCoreRulesTest {

	@Test
	public void readingsAreScaledAndPaddedToTheRangeAndDigits() {
		// fixed range: the range's own width, unit without prefix
		assertEquals(" 01.00000 V DC", DmmCore.preciseMeasurement(1.0, VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V, DigitsEnumA.Digits6_5));
		// The sign takes the place of the leading space, so positive and negative readings keep
		// the same width.
		assertEquals("-01.00000 V DC", DmmCore.preciseMeasurement(-1.0, VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V, DigitsEnumA.Digits6_5));
		// scaled range: kOhm, one digit less
		assertEquals(" 01.2345 k\u03A9 2W", DmmCore.preciseMeasurement(1234.5, VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms, DigitsEnumA.Digits5_5));
		// frequency: prefix and decimals from the reading itself
		assertEquals(" 12.34500 kHz", DmmCore.preciseMeasurement(12345.0, VTEXDmmRangeEnum.VTEXDmmFrequencyMax, DigitsEnumA.Digits6_5));
		// overflow and temperature
		assertEquals("OVERFLOW mA DC", DmmCore.preciseMeasurement(Double.POSITIVE_INFINITY, VTEXDmmRangeEnum.VTEXDmmDCCurrentRange10mA, DigitsEnumB.Digits7_5));
		// With a null range the reading is shown as a temperature: 23.46 is rounded to one
		// decimal, 23.5, with no padding and no digits applied.
		assertEquals("23.5\u00B0C", DmmCore.preciseMeasurement(23.46, null, DigitsEnumB.Digits7_5));
	}

	@Test
	public void limitBitsReadAsTheExceededLimits() {
		// Both the low and the high bit of the first pair give the combined text.
		assertEquals("Minimum and Maximum exceeded", DmmCore.decodeLimits(DmmCore.LIMIT_LO1 | DmmCore.LIMIT_HI1));
		assertEquals("Minimum exceeded", DmmCore.decodeLimits(DmmCore.LIMIT_LO1));
		// Only LO1 and HI1 show up in the text: HI1 with LO2 reads as just "Maximum exceeded", and
		// HI2 alone gives an empty string.
		assertEquals("Maximum exceeded", DmmCore.decodeLimits(DmmCore.LIMIT_HI1 | DmmCore.LIMIT_LO2));
		assertEquals("", DmmCore.decodeLimits(DmmCore.LIMIT_HI2));
	}

	/**
	 * Sends one dmmGetFunctionOption request and maps the integer in argument 1 of the reply to
	 * the function option enum through PlatformCore.valueOf.
	 */
	private static VTEXDmmFunctionOptionEnum option(Client client) throws IOException {
		Client.Operation resp = Client.opCreate(ex.spec.Dmm.Resp.dmmGetFunctionOption);
		client.opSendRecv(1, new Client.Operation[] {Client.opCreate(ex.spec.Dmm.Req.dmmGetFunctionOption)}, new Client.Operation[] {resp});
		return PlatformCore.valueOf(VTEXDmmFunctionOptionEnum.values(), (Integer) resp.getArg(1));
	}

	@Test
	public void digitsSetTheApertureInLineCyclesOrTheFrequencyOption() throws Exception {
		Device.start(7117);
		Client client = new Client();
		client.connect("127.0.0.1", "7117");
		try {
			// Kept so the device's own power-line frequency can be set back at the end.
			double powerLine = DmmCore.getPowerLineFrequency(client, 1);
			DmmCore.setPowerLine(client, 1, 50.0);
			// At 50 Hz, Rev A 6.5 digits are 10 line cycles, so the aperture is 10 / 50 = 0.2 s.
			DmmCore.setDigits(client, 1, DigitsEnumA.Digits6_5, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
			DmmCore.AdvancedSettings s = new DmmCore.AdvancedSettings();
			s.get(client, 1);
			// 10 cycles at 50 Hz
			assertEquals(0.2, s.aperture, 1e-12);
			// Rev B reads the same 10 cycles as 7.5 digits
			assertEquals(DigitsEnumB.Digits7_5, DigitsEnumB.Digits4_5.calculate(s.aperture, s.powerLine, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone));

			// For frequency the digits choose the FreqUser option and a 2.0 s aperture instead of
			// a count of line cycles.
			DmmCore.setDigits(client, 1, DigitsEnumB.Digits7_5, VTEXDmmFunctionEnum.VTEXDmmFunctionFreq);
			s.get(client, 1);
			assertEquals(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionFreqUser, option(client));
			assertEquals(2.0, s.aperture);
			assertEquals(DigitsEnumB.Digits7_5, DigitsEnumB.Digits4_5.calculate(s.aperture, s.powerLine, option(client)));
			// Period at 5.5 digits picks the FreqMedium option.
			DmmCore.setDigits(client, 1, DigitsEnumA.Digits5_5, VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod);
			assertEquals(VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionFreqMedium, option(client));

			// below the fast aperture Rev A falls to 3.5 digits, Rev B has none
			assertEquals(DigitsEnumA.Digits3_5, DigitsEnumA.Digits3_5.calculate(0.00014, 60.0, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionFreqUser));
			assertNull(DigitsEnumB.Digits4_5.calculate(0.00014, 60.0, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionFreqUser));
			// A null digits value is refused with an IOException whose message names the value.
			assertEquals("Unknown digits type: null", assertThrows(IOException.class,
					() -> DmmCore.setDigits(client, 1, null, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts)).getMessage());
			// Reached only when every check above has passed.
			DmmCore.setPowerLine(client, 1, powerLine);
		} finally {
			// Closed in finally so a failed assertion still releases the connection.
			client.close();
		}
	}
}
