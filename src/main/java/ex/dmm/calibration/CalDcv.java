/*
 * Calibrates and verifies a DMM's DC voltage function. For each function option and range, it
 * drives a calibrator to zero, then the positive reference, then the negative reference. At each
 * point it reads an external DMM and averaged DUT readings, then derives positive gain, negative
 * gain and offset constants. setup must run before findCalValues; calibrate calls it, stores every
 * result in the shared dcvConstants array, applies them through sfpCalls and resets the
 * instruments in cleanup. verify runs the loaded test cases through a VerificationTester. The
 * options and ranges maps are static and rebuilt by each constructor, so every instance uses the
 * maps built by the latest construction.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.SlaveDMM;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain;
import static ex.spec.DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts;
import static ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff;
import static ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOn;

public class CalDcv extends CalFunction {

	@Override public String getSetupStr() {
		return setupStr;
	}
	/**
	 * Verification uses the same connection text as calibration, since getVerifySetupStr also
	 * returns this string.
	 */
	public static String setupStr = "Connect the output of the "
			+ "calibrator to the input of the DUT and the input of the external "
			+ "DMM.\nDisconnect all other test equipment.";

	@Override public String getSetupImage() {
		return setupImage;
	}
	/**
	 * Shared by getSetupImage and getVerifySetupImage.
	 */
	public static String setupImage = "images/dmm/calibrator-dmm.png";

	@Override public String getVerifySetupStr() {
		return setupStr;
	}

	@Override public String getVerifySetupImage() {
		return setupImage;
	}

	/**
	 * averagedSamples goes to commonSetup and to every getAveragedReadingsCalculated call;
	 * discardedSamples is passed as that call's discard count.
	 */
	static final int averagedSamples = 10;
	static final int discardedSamples = 0;

	/**
	 * Static and null until a CalDcv is constructed, so setup and calibrate depend on the
	 * constructor having filled it.
	 */
	static Map<
			VTEXDmmFunctionOptionEnum,
			VTEXDmmCalibrationFunctionOptionEnum> options = null;

	static Map< 
			VTEXDmmRangeEnum, 
			Double> ranges = null;

	/**
	 * Points at the static dcvConstants array, so all instances write their results into the same
	 * object.
	 */
	private CalConstantArray constants = CalConstantArray.dcvConstants;
	private Calibrator calibrator = null;
	private SlaveDMM dmm = null;
	public static final String description = "DC Voltage";

	public CalDcv(Sfp sfpCalls, DebugLog log, Calibrator calibrator, SlaveDMM dmm) {
		super(sfpCalls, log);

		this.calibrator = calibrator;
		this.dmm = dmm;

		// Function options to calibrate, mapped to their calibration option
		options = new EnumMap<>(VTEXDmmFunctionOptionEnum.class); 
		options.put(VTEXDmmFunctionOptionDCExtProbeOn, 
				VTEXDmmCalibrationFunctionOptionExternalProbe);
		options.put(VTEXDmmFunctionOptionDCExtProbeOff, 
				VTEXDmmCalibrationFunctionOptionNoProbe);

		// Ranges to calibrate, mapped to the reference voltage applied
		ranges = new EnumMap<>(VTEXDmmRangeEnum.class);
		ranges.put(VTEXDmmDCVoltsRange100mV, 0.1);
		ranges.put(VTEXDmmDCVoltsRange1V, 1.0);
		ranges.put(VTEXDmmDCVoltsRange10V, 10.0);
		ranges.put(VTEXDmmDCVoltsRange100V, 100.0);
		// The 300V range is calibrated at 119 V rather than its full-scale value.
		ranges.put(VTEXDmmDCVoltsRange300V, 119.0);
	}

	@Override public String describe() { return description; }

	public void setup() throws Exception {
		if(calibrator == null) 
			throw new Exception("A calibrator must be specified");
		if(dmm == null) 
			throw new Exception("An external DMM must be specified");

		// findCalValues calls increaseProgress six times per option and range pair, so two options
		// and five ranges give 60 steps.
		setLength( 6 * ranges.size() * options.size());

		dmm.reset();
		dmm.setup(SlaveDMM.DMMFunction.DmmFunctionDcv, 200, 1);
		commonSetup(averagedSamples);
		
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		// The DUT function is set once here; findCalValues changes only option, range and
		// aperture.
		DmmCore.setFunction(client, slot, 
				VTEXDmmFunctionDCVolts);
	}

	public void findCalValues(
			VTEXDmmFunctionOptionEnum option, 
			VTEXDmmCalibrationFunctionOptionEnum calOption,
			VTEXDmmRangeEnum dmmRange,
			double reference
			) throws Exception {

		debug.writeln(String.format("Option %s, Range %s", 
				option.toString(),
				dmmRange.toString()));

		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();

		// Configure DMM
		DmmCore.setFunctionOption(client, slot, option);
		DmmCore.setRange(client, slot, dmmRange);
		// Every calibration point uses the 10-PLC aperture from the base class.
		DmmCore.setAperture(client, slot, apertureTime10PLC);

		// Get a zero reference
		calibrator.setDCV(0);
		increaseProgress();
		// The DUT is triggered before the external DMM is read and before its averaged readings
		// are fetched.
		DmmCore.initiate(client, slot);
		double dmmZero = dmm.read();
		debug.writeln(String.format("DMM reading: %.12e", dmmZero));

		CalReading myZero = getAveragedReadingsCalculated(
				discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", myZero.value));
		increaseProgress();

		calibrator.setDCV(reference);
		increaseProgress();
		DmmCore.initiate(client, slot);
		double dmmPos = dmm.read();
		debug.writeln(String.format("DMM reading: %.12e", dmmPos));

		CalReading myPos = getAveragedReadingsCalculated(
				discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", myPos.value));
		increaseProgress();

		calibrator.setDCV(-reference);
		increaseProgress();
		DmmCore.initiate(client, slot);
		double dmmNeg = dmm.read();
		debug.writeln(String.format("DMM reading: %.12e", dmmNeg));

		CalReading myNeg = getAveragedReadingsCalculated(
				discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", myNeg.value));
		increaseProgress();

		// Gains relative to the zero reading of both instruments
		double gainPos = (dmmPos - dmmZero) / (myPos.value - myZero.value);
		// The negative reference makes both differences negative, so a well-behaved DUT still
		// gives a positive gain.
		double gainNeg = (dmmNeg - dmmZero) / (myNeg.value - myZero.value);
		// The offset is chosen so that gainPos * myZero.value + offset equals 0; it uses only the
		// positive gain.
		double offset = -(gainPos * myZero.value);
		debug.writeln(String.format(
				"gainPos %.12e, gainNeg %.12e, offset %.12e", gainPos, gainNeg, offset));

		// Each constant is narrowed to float and keyed by function, calibration option, item and
		// the range's numeric value, together with the count fields of the reading it came from.
		constants.set(VTEXDmmCalibrationFunctionDCVolts,
				calOption, 
				VTEXDmmCalibrationItemPositiveGain, 
				dmmRange.doubleValue(), 
				(float)gainPos, myPos.refCnt, myPos.sigCnt, myPos.zeroCnt);

		constants.set(VTEXDmmCalibrationFunctionDCVolts,
				calOption, 
				VTEXDmmCalibrationItemNegativeGain, 
				dmmRange.doubleValue(), 
				(float)gainNeg, myNeg.refCnt, myNeg.sigCnt, myNeg.zeroCnt);

		constants.set(VTEXDmmCalibrationFunctionDCVolts,
				calOption, 
				VTEXDmmCalibrationItemOffset, 
				dmmRange.doubleValue(), 
				(float)offset, myZero.refCnt, myZero.sigCnt, myZero.zeroCnt);
	}

	@Override
	public void calibrate() throws Exception {
		setup();
		// EnumMap key sets iterate in enum declaration order, so points run in that fixed order.
		for(VTEXDmmFunctionOptionEnum opt : options.keySet()) {
			for(VTEXDmmRangeEnum range : ranges.keySet()) 
				findCalValues(opt, 
						options.get(opt), 
						range, 
						ranges.get(range));
		}
		// Constants are applied only after every pair succeeds; an exception in findCalValues
		// skips both apply and cleanup.
		constants.apply(sfpCalls);

		cleanup();
	}

	@Override
	public void cleanup() throws Exception {
		// Null checks let cleanup run on an instance whose instruments were never given.
		if(calibrator != null)
			calibrator.reset();
		if(dmm != null)
			dmm.reset();

		commonCleanup();
	}

	@Override
	public List<VerificationTestCase> getDefaultTests() {
		try {
			// On an IOException the message goes to sfpCalls as a warning and null is returned.
			return VerificationTestCase.loadDefaults("DCV");
		} catch (IOException e) {
			sfpCalls.statusWarning(e.getMessage());
		}
		return null;
	}

	@Override
	public VerificationTestCase[] verify() throws Exception {
		if(calibrator == null)
			throw new Exception("A calibrator must be specified");
		if(dmm == null)
			throw new Exception("An external dmm must be specified");

		VerificationTester tester = new VerificationTester(
				sfpCalls,
				calibrator, 
				dmm,
				debug,
				0.8);

		// Run tests
		List<VerificationTestCase> cases = getTests();
		// Progress counts one step per test case.
		setLength(cases.size());
		for(VerificationTestCase c : cases) {
			tester.test(c, true);
			increaseProgress();
		}
		cleanup();

		return cases.toArray(new VerificationTestCase[cases.size()]);
	}

	@Override
	public String[][] report() {
		return constants.reportCells(true);
	}

	@Override
	public CalConstantArray getConstants() {
		return constants;
	}
}
