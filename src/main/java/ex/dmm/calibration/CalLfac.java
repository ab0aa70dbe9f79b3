/*
 * Runs a low-frequency AC calibration of the DUT voltmeter against an external DMM while a
 * function generator supplies sine waves. calibrate drives the sequence: setup configures both
 * meters and writes starting K1, K2 and K4 values into the constant array, getValues measures each
 * entry of params in index order, calculate grid-searches K2 and then K1 with K4 to fit the
 * readings, and the array is applied to the DUT before cleanup. Readings live in params and in the
 * gain and offset fields, and later steps read them by fixed index, so the point table and the
 * call order must stay in step.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.FunctionGenerator;
import ex.util.vxi11Instruments.SlaveDMM;

import java.util.ArrayList;
import java.util.List;

public class CalLfac extends CalFunction {  
	@Override
    public String getSetupStr() { return setupStr; }
    @Override
    public String getSetupImage() { return setupImage; }
    @Override
    public String getVerifySetupStr() { return setupStr; }
    @Override
    public String getVerifySetupImage() { return setupImage; }

	/**
	 * One DUT sample is averaged per point and none are discarded; both values go to
	 * getAveragedReadingsCalculated in getValues.
	 */
	static final int averagedSamples = 1;
	static final int discardedSamples = 0;
	public static String setupStr =
		"Connect the output of the function generator to the input of the DUT and the input of the external DMM.\n" +
		"Place any connected calibrator not being controlled by this application into standby mode.";
	public static String setupImage = "images/dmm/all-devices.png";

	/**
	 * The same object as the static CalConstantArray.lfacConstants, so values written here are
	 * seen by anything else holding that field.
	 */
	private CalConstantArray constants = CalConstantArray.lfacConstants;

	
	private Calibrator calibrator = null;
	private FunctionGenerator arb = null;
	private SlaveDMM dmm = null;
	
	/**
	 * Current fit coefficients; calculate also uses these fields as its loop variables and then
	 * leaves the best values in them, and setup writes the starting 1000000 values before any fit.
	 */
	double k1 = 1000000, k2 = 1000000, k4 = 1000000;
	
	/**
	 * One calibration point: the sine magnitude and frequency to generate, the flag passed to
	 * setLowFreqACCalBypassK2, the external DMM reading in actual, and the DUT reading after gain
	 * and offset correction in measured.
	 */
	private class LfacParams {
		public double magnitude;
		public double frequency;
		public boolean lfcal_enable;
		public double measured;
		public double actual;

		public LfacParams(double mag, double freq, boolean en) {
			this.magnitude = mag;
			this.frequency = freq;
			this.lfcal_enable = en;
			this.measured = 0.0; this.actual = 0.0;
		}
	} LfacParams[] params = null;


	public static final String description = "Low Frequency AC";
	@Override
	public String describe() {
		return description;
	}
	
	public CalLfac(Sfp sfpCalls, DebugLog log, Calibrator calibrator, SlaveDMM dmm, FunctionGenerator arb) {
		super(sfpCalls, log);
		
		this.calibrator = calibrator;
		this.dmm = dmm;
		this.arb = arb;
		
		
		// Index layout the rest of the class relies on: 1 and 2 (flag off, 1.414 and 0.1414 at
		// 1100 Hz) and 3 and 4 (flag on) feed the gain fits in getValues, while 5 to 11 (flag on)
		// and 12 to 18 (flag off) hold the same seven frequencies from 100 down to 3 Hz, so
		// calculate pairs entry i with i+7.
		params = new LfacParams[] { 
                new LfacParams(1.414, 1100, false), new LfacParams(1.414, 1100, false), new LfacParams(0.1414, 1100, false), // ACV LF Cal disabled
                new LfacParams(1.414, 1100, true), new LfacParams(0.1414, 1100, true),  // ACV LF Cal enabled
        		new LfacParams(1.414, 100, true), new LfacParams(1.414, 50, true), new LfacParams(1.414, 20, true),          
        		new LfacParams(1.414, 10, true), new LfacParams(1.414, 8, true), new LfacParams(1.414, 5, true), new LfacParams(1.414, 3, true),
        		new LfacParams(1.414, 100, false), new LfacParams(1.414, 50, false), new LfacParams(1.414, 20, false),
        		new LfacParams(1.414, 10, false), new LfacParams(1.414, 8, false), new LfacParams(1.414, 5, false), new LfacParams(1.414, 3, false), };
	}

	
	public void setup() throws Exception {
		// The function generator and external DMM are required; the calibrator is optional and is
		// only put into standby.
		if(dmm == null) { throw new Exception("An external DMM must be specified"); }
		if(arb == null) { throw new Exception("A function generator must be specified"); }

		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		// With 19 points this is 40 steps: getValues adds two per point (38) and calculate adds
		// the last two.
		setLength((params.length + 1) * 2); // two steps per point plus two for the calculation
		
		dmm.reset();
		dmm.setFunction(SlaveDMM.DMMFunction.DmmFunctionAcv);
		dmm.setLevelFiltering(true);
		dmm.setNumReadings(200, 1);
		
		if(calibrator != null) {
			calibrator.standby();
		}
		
		commonSetup(averagedSamples);
		
		// Every point is measured with the DUT in AC volts on the 1 V range, with a 10 PLC
		// aperture and the low AC filter option.
		DmmCore.setFunction(client, slot, DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
        DmmCore.setRange(client, slot, Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V);
        DmmCore.setAperture(client, slot, apertureTime10PLC);
        DmmCore.setFunctionOption(client, slot, DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow);
        
        try {
            // Any failure while writing the initial coefficients is rethrown with its text
            // prefixed.
            setCalValues();
            return;
        } catch(Exception e) {
            throw new Exception("Error setting initial cal values: "+e.toString());
        }
		
	}
	
	/**
	 * Copies k1 and k2 into the AC filter constants with no option and k4 into each of the slow,
	 * medium and fast filter options, narrowed to float; only the array changes here, and
	 * calibrate sends it to the DUT with apply.
	 */
	private void setCalValues() throws Exception {
        // Store the current k1, k2, k4 values in the constants
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK1, 1, (float) k1);
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK2, 2, (float) k2);
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionSlowFilter, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4, 4, (float) k4);
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionMediumFilter, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4, 4, (float) k4);
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionFastFilter, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4, 4, (float) k4);
	}
	
	/**
	 * Linear corrections for DUT readings, one pair for each state of the bypass flag; they stay
	 * at 1 and 0 until point 4 is measured, so points 0 to 4 are stored uncorrected and only
	 * points 5 onward are corrected.
	 */
	private double gain = 1.0, offset = 0.0, lf_gain = 1.0, lf_offset = 0.0;
	
	private void getValues(int i) throws Exception {
		debug.writeln(String.format("Measuring at %fV, %fHz, low freq cal bypass k2 %s", params[i].magnitude, params[i].frequency, Boolean.toString(params[i].lfcal_enable)));
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		
		// Set before the sine is generated and the DUT is triggered, so the reading is taken in
		// the state this point asks for.
		DmmCore.setLowFreqACCalBypassK2(client, slot, params[i].lfcal_enable);

		arb.setSine(params[i].magnitude, params[i].frequency);
		increaseProgress();
		DmmCore.initiate(client, slot);
		// The external DMM gives the reference value, and the DUT value comes from
		// getAveragedReadingsCalculated.
		params[i].actual = dmm.read();
		debug.writeln(String.format("DMM reading: %.12e", params[i].actual));
		params[i].measured = getAveragedReadingsCalculated(discardedSamples, averagedSamples).getValue();
		debug.writeln(String.format("DUT reading: %.12e", params[i].measured));
		
		if(params[i].lfcal_enable) {
			params[i].measured *= lf_gain;
			params[i].measured += lf_offset;
		} else {
			params[i].measured *= gain;
			params[i].measured += offset;
		}
		debug.writeln(String.format("Adjusted DUT reading: %.12e", params[i].measured));
		
		// Each fit is a line through two points at the same frequency: gain is the reference
		// difference over the DUT difference, and offset makes the second point exact; references
		// 1.0 and 0.1 with DUT readings 1.01 and 0.11 give gain 0.9 / 0.9 = 1 and offset 0.1 -
		// 0.11 = -0.01.
		if(i == 4) {
			// At the 5th calibration point we can compute some initial gain and offset values
			gain = (params[1].actual - params[2].actual) / (params[1].measured - params[2].measured);
			offset = (params[2].actual) - (gain * params[2].measured);
			lf_gain = (params[3].actual - params[4].actual) / (params[3].measured - params[4].measured);
			lf_offset = (params[3].actual) - (lf_gain * params[3].measured);
			debug.writeln(String.format("Calculated gain %.12e, offset %.12e, lf_gain %.12e, lf_offset %.12e", gain, offset, lf_gain, lf_offset));
		}
		
		increaseProgress();
	}
	/**
	 * Squared error for one frequency, made of two terms that calculate uses one at a time by
	 * zeroing the other term's inputs: the first compares actual_k2 with measured_k2 scaled by c =
	 * sqrt(k2²f²+1)/(k2·f), and the second compares actual_k1 with measured_k1 scaled by c1·c·c2,
	 * divided by the tolerance deltaX; for k2 = 1 at 3 Hz, c = sqrt(10)/3 ≈ 1.054.
	 */
	private double lf_error_sq(double actual_k2, double measured_k2, double freq, double actual_k1, double measured_k1, double k1, double k2, double k4) {
		double k3 = 16;
		double deltaX = 1.0, c1;
		// deltaX is 1 when actual_k1 is zero; otherwise it is a share of actual_k1 that shrinks as
		// frequency rises: 1% below 5 Hz, 0.35% below 10 Hz and 0.06% below 20000 Hz, and outside
		// 3 to 20000 Hz it stays 1; at 3 Hz with actual_k1 = 1.0, a 0.001 miss adds (0.001/0.01)²
		// = 0.01.
		if (actual_k1 == 0) {
			deltaX = 1.0;
		}
		else {
			if ((freq >= 3) && (freq < 5)) {
				deltaX = actual_k1 * 0.01;
			}
			else if ((freq >= 5) && (freq < 10)) {
				deltaX = actual_k1 * 0.0035;
			}
			else if ((freq >= 10) && (freq < 20000)) {
				deltaX = actual_k1 * 0.0006;
			}
		}
		c1 = Math.sqrt(k1*k1*freq*freq + 1) / (k1*freq); 
		double c = Math.sqrt(k2*k2*freq*freq + 1) / (k2*freq); 
		// Uses the fixed k3 of 16; at 3 Hz with k4 = 0.5, c2 is 20.5 / 19.5 ≈ 1.051.
		double c2 = (k3+k4*freq*freq) / (k3+k4*freq*freq-1);
		return Math.pow(actual_k2 - measured_k2*c, 2) + Math.pow((actual_k1 - measured_k1*c1*c*c2)/deltaX,2);
	}
	
    /**
     * Both searches compare flag-on points 5 to 11 with their flag-off partners 12 to 18 at the
     * same frequency; if no sum falls below the 10e9 start, the matching best value stays 0.0.
     */
    private void calculate() throws Exception {
        // Calculate k1, k2, k4
        double minErrorSq = 10e9;
        double bestK1 = 0.0, bestK2 = 0.0, bestK4 = 0.0;
        
        // Best K2
        for (k2 = 0.8; k2 <= 1.6; k2 = k2 + 0.0001) {
           double errorSq = 0.0;
           for (int i = 5; i <= 11; i++) {
               errorSq += lf_error_sq(params[i].measured, params[i+7].measured, params[i].frequency, 0, 0, k1, k2, k4);
           }
           if (errorSq < minErrorSq) { 
               minErrorSq = errorSq;
               bestK2 = k2;
           }
        }
        k2 = bestK2;
        debug.writeln(String.format("Best K2: %.12e", k2));
        increaseProgress();
        
        // Best K1, K4
        minErrorSq = 10e9;
        // Second pass with K2 fixed: the first term is zeroed, and each flag-off DUT reading is
        // fitted to its external DMM reading, weighted by deltaX, over about 6000 K1 by 300 K4
        // values.
        for (k1 = 0.8; k1 <= 2.0; k1 = k1 + 0.0002) {
           for (k4 = 0.334; k4 <= 0.634; k4 = k4 + 0.001) {
              double errorSq = 0.0;
              for (int i = 5; i <= 11; i++) {
                 errorSq += lf_error_sq(0, 0, params[i].frequency, params[i+7].actual, params[i+7].measured, k1, k2, k4);
              }
              if (errorSq < minErrorSq) { 
               minErrorSq = errorSq;
               bestK1 = k1;
               bestK4 = k4;
              }
           }
        }
        k1 = bestK1;
        k4 = bestK4;
        debug.writeln(String.format("Best K1: %.12e", k1));
        debug.writeln(String.format("Best K4: %.12e", k4));
        setCalValues();
		increaseProgress();
	}
	
	@Override
	public void calibrate() throws Exception {
		// Points must be measured in index order, because point 4 sets the corrections for later
		// points and calculate reads fixed indices.
		setup();
		for(int i = 0; i < params.length; ++i) {
			getValues(i);
		}
		calculate();
		constants.apply(sfpCalls);
		cleanup();
	}
	
	@Override
	public void cleanup() throws Exception {
		if(dmm != null) {
			dmm.reset();
		}
		commonCleanup();
	}
	
	/**
	 * This function runs no verification cases, and getDefaultTests offers none either.
	 */
	@Override
	public VerificationTestCase[] verify() throws Exception {
		return new VerificationTestCase[0];
	}

	@Override
	public List<VerificationTestCase> getDefaultTests() {
		return new ArrayList<VerificationTestCase>();
	}
	
	@Override
	public String[][] report() { return constants.reportCells(true); }
	@Override
	public CalConstantArray getConstants() { return constants; }
}
