/*
 * Calibrates and verifies the DMM's AC current function against an external calibrator.
 * calibrate() runs setup(), then for each range entry drives the calibrator to two known currents
 * at 900 Hz. It fits a straight line from the averaged DUT readings to those currents and stores
 * the gain and offset in the shared constant array. Only after every range succeeds are the
 * constants applied to the module and the calibrator reset. verify() instead runs the selected
 * test cases through a VerificationTester, counting one progress step per case.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * AC Current
 *
 */
public class CalAci extends CalFunction
{
	// Readings averaged per calibration point
	static final int averagedSamples = 10;
	static final int discardedSamples = 0;
	// Calibration frequency, Hz
	static final double ACI_freq = 900;
	
	/**
	 * Static, yet rebuilt by every constructor call, so all instances see the map of the most
	 * recent one. Being an EnumMap, it iterates in the enum's declaration order rather than
	 * insertion order.
	 */
	static Map<Dmm.VTEXDmmRangeEnum, Double> ranges = null;
	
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
	
	@Override
	public String getVerifySetupStr() {
		return setupStr;
	}
	@Override
	public String getVerifySetupImage() {
		return setupImage;
	}
	
	/**
	 * Refers to a static of CalConstantArray, so values set here are visible to anything else
	 * holding that same array.
	 */
	private CalConstantArray constants = CalConstantArray.aciConstants;
	private Calibrator calibrator = null;

	public static final String description= "AC Current";

	/**
	 * Creates the AC current calibration procedure.
	 * @param sfpCalls
	 * @param log
	 * @param calibrator
	 */
	public CalAci(Sfp sfpCalls, DebugLog log, Calibrator calibrator) {
		super(sfpCalls, log);
		this.calibrator = calibrator;

		/* Initialize the common range levels for calibration */
		ranges = new EnumMap<Dmm.VTEXDmmRangeEnum, Double>(Dmm.VTEXDmmRangeEnum.class);
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACCurrentRange10mA, 0.010); 
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACCurrentRange100mA, 0.100); 
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACCurrentRange1A, 1.0); 
		// The 3 A range is driven at 2.0 A, not at a value matching its name.
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACCurrentRange3A, 2.0); 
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
		setLength(ranges.size()*3);
		commonSetup(averagedSamples);

		DmmCore.setFunction(client, slot,
				DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent);
		DmmCore.setFunctionOption(client,slot,
				DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow);	
	}

	public void findCalValues(Dmm.VTEXDmmRangeEnum dmmRange,
			double reference) throws Exception
	{
		debug.writeln(String.format("Range %s", dmmRange.toString()));

		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		increaseProgress();
		
		DmmCore.setRange(client, slot,dmmRange);
		DmmCore.setAperture(client, slot, apertureTime10PLC);	
		
		// Two points per range, the lower a tenth of the higher; for the 100 mA entry that is
		// 0.010 A and 0.100 A.
		double low = reference/10;
		double high = reference;
		
		calibrator.setACI(low, ACI_freq);
		DmmCore.initiate(client, slot);
		CalReading myLow = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		
		debug.writeln(String.format("DUT reading: %.12e", myLow.value));
		increaseProgress();

		calibrator.setACI(high, ACI_freq);
		DmmCore.initiate(client, slot);
		CalReading myHigh = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", myHigh.value));
		increaseProgress();

		// Two-point fit mapping a reading to the applied current. With low 0.010, high 0.100 and
		// readings 0.0102 and 0.1004, gain is 0.090/0.0902 ≈ 0.99778 and offset is 0.010 −
		// 0.99778·0.0102 ≈ −1.77e-4.
		double gain = (high-low)/(myHigh.value-myLow.value);
		double offset = low-(gain*myLow.value);

		debug.writeln(String.format("gain %.12e, offset %.12e", gain, offset));
			
		// Update the constant array
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				dmmRange.doubleValue(), (float)gain, myHigh.refCnt, myHigh.sigCnt, myHigh.zeroCnt);
		// Both entries carry the counts of the high-point reading, and gain and offset are
		// narrowed to float.
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				dmmRange.doubleValue(), (float)offset, myHigh.refCnt, myHigh.sigCnt, myHigh.zeroCnt);
		
	}
	@Override
	public void calibrate() throws Exception {
		setup();

		for(Dmm.VTEXDmmRangeEnum range:ranges.keySet()){
			findCalValues(range, ranges.get(range));
		}
		
		// If any range throws, this line and cleanup are skipped, so nothing is applied to the
		// module and the calibrator is not reset by this method.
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
			return VerificationTestCase.loadDefaults("ACI");
		} catch (IOException e) {
			sfpCalls.statusWarning(e.getMessage());
			// Posts the warning and returns null, so the caller gets no test list.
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

		// Progress is reset to one step per test case.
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
