/*
 * Calibrates and verifies the DMM's AC voltage function over five ranges, using an external
 * calibrator at 1250 Hz. For each range, in array order from 100 mV to 300 V, calibrate() drives
 * two voltages scaled from the range value and averages the DUT readings at each. It turns each
 * pair into a gain and offset stored in the shared constant array. The array is applied to the
 * module and the calibrator reset only after the last range. verify() runs the selected test cases
 * through a VerificationTester with one progress step per case.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;

import java.io.IOException;
import java.util.List;

/**
 * <b>Title:</b> CalAcv
 *
 * <p><b>Description:</b>
 * AC Voltage calibration procedure
 * </p>
 *
 */
public class CalAcv extends CalFunction
{
	// Readings averaged per calibration point
	static final int averagedSamples = 10;
	static final int discardedSamples = 0;
	static final double freq = 1250;
	
	// Tuning anchor points.
	static final double lowFactor = 0.2;
	/**
	 * The upper anchor drops on the two highest ranges, to 0.7 for 100 V and 0.6 for 300 V, so the
	 * high point is a smaller fraction of the range value there.
	 */
	static final double highFactor = 0.9;
	static final double highFactor100V = 0.7;
	static final double highFactor300V = 0.6;

	// Includes 5 ranges
	static Dmm.VTEXDmmRangeEnum[] ranges = {Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV,
		Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V, Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V, 
		Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V, Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V};
	
	/* Setup instructions */
	@Override
	public String getSetupStr() {
		return setupStr;
	}
	public static String setupStr =
		"Connect the output of the calibrator to the input of the DUT.\n" +
		"Disconnect all other test equipment.";
	
	/* Setup image */
	@Override
	public String getSetupImage() {
		return setupImage;
	}
	public static String setupImage = "images/dmm/only-calibrator.png";
	
	/**
	 * Static initializers run in textual order, so setupStr and setupImage are already set when
	 * these copies are taken. The verify getters below call the setup getters rather than reading
	 * the copies.
	 */
	public static String verifySetupStr = CalAcv.setupStr;

	@Override
	public String getVerifySetupStr() {
		return getSetupStr();
	}

	public static String verifySetupImage = CalAcv.setupImage;

	@Override
	public String getVerifySetupImage() {
		return getSetupImage();
	}
	
	/**
	 * The constants this procedure fills, reports and returns come from a static of
	 * CalConstantArray, shared with any other holder.
	 */
	private CalConstantArray constants = CalConstantArray.acvConstants;
	private Calibrator calibrator = null;

	public static final String description= "AC Voltage";

	/**
	 * Creates the AC voltage calibration procedure.
	 * @param sfpCalls
	 * @param log
	 * @param calibrator
	 */
	public CalAcv(Sfp sfpCalls, DebugLog log, Calibrator calibrator) {
		super(sfpCalls, log);
		this.calibrator = calibrator;
	}

	@Override
	public String describe() {
		return description;
	}

	public void setup() throws Exception {
		if (calibrator == null) {
			throw new Exception("A calibrator must be specified");
		}

		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();

		/* Function specific initialization */
		setLength(ranges.length*4);
		commonSetup(averagedSamples);

		DmmCore.setFunction(client, slot,
				DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
		DmmCore.setFunctionOption(client,slot,
				DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow);	

	}

	public void findCalValues(Dmm.VTEXDmmRangeEnum dmmRange) throws Exception
	{
		debug.writeln(String.format("Range %s", dmmRange.toString()));

		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();

		DmmCore.setRange(client, slot,dmmRange);
		DmmCore.setAperture(client, slot, apertureTime10PLC);	
		
		
		double hiFactor = CalAcv.highFactor;
		
		// Compares enum constants by identity; every other range keeps the 0.9 factor.
		if(dmmRange == Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V)
			hiFactor = CalAcv.highFactor100V;
		else
		if(dmmRange == Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V)
			hiFactor = CalAcv.highFactor300V;

		// For a range whose doubleValue is 10, low is 2 and high is 9; for 300 the 0.6 factor
		// gives 60 and 180.
		double low = dmmRange.doubleValue()*CalAcv.lowFactor;
		double high = dmmRange.doubleValue()*hiFactor;

		calibrator.setACV(low, freq);
		increaseProgress();
		DmmCore.initiate(client, slot);
		CalReading myLow = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		
		debug.writeln(String.format("DUT reading: %.12e", myLow.value));
		increaseProgress();

		calibrator.setACV(high, freq);
		increaseProgress();
		DmmCore.initiate(client, slot);
		CalReading myHigh = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", myHigh.value));
		increaseProgress();

		// Line through the (reading, applied) pairs. With low 2, high 9 and readings 2.01 and
		// 9.03, gain is 7/7.02 ≈ 0.99715 and offset is 2 − 0.99715·2.01 ≈ −0.00427.
		double gain = (high-low)/(myHigh.value-myLow.value);
		double offset = low-(gain*myLow.value);

		debug.writeln(String.format("gain %.12e, offset %.12e", gain, offset));
			
		// Update the constant array
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				dmmRange.doubleValue(), (float)gain, myHigh.refCnt, myHigh.sigCnt, myHigh.zeroCnt);
		// Both entries take the counts of the high reading, and gain and offset are stored as
		// float.
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				dmmRange.doubleValue(), (float)offset, myHigh.refCnt, myHigh.sigCnt, myHigh.zeroCnt);
		
	}
	@Override
	public void calibrate() throws Exception {
		setup();
		
		for(Dmm.VTEXDmmRangeEnum range:ranges)
			findCalValues(range);
		
		// A failure on any range throws before this point, leaving nothing applied and the
		// calibrator not reset by this method.
		constants.apply(sfpCalls);
		cleanup();
	}

	@Override
	public void cleanup() throws Exception {
		if (calibrator != null) {
			calibrator.reset();
		}
		commonCleanup();
	};

	@Override
	public List<VerificationTestCase> getDefaultTests() {
		try {
			return VerificationTestCase.loadDefaults("ACV");
		} catch (IOException e) {
			sfpCalls.statusWarning(e.getMessage());
			// Posts the warning and returns null instead of a list.
			return null;
		}
	}
	
	@Override
	public VerificationTestCase[] verify() throws Exception {
		if (calibrator == null) {
			throw new Exception("A calibrator must be specified");
		}
		
		VerificationTester tester = new VerificationTester(sfpCalls,
				calibrator, null, debug, 0.8); 
		List<VerificationTestCase> cases = getTests();

		setLength(cases.size());
		for (VerificationTestCase c: cases) {
			tester.test(c, false);
			increaseProgress();
		}

		cleanup();

		return cases.toArray(new VerificationTestCase[cases.size()]);
	}

	// Build the calibration report.
	@Override
	public String[][] report() {
		return constants.reportCells(true);
	}

	@Override
	public CalConstantArray getConstants() {
		return constants;
	}
}
