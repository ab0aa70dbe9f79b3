package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Calibrates the AC volts DAC compensation for each range in ranges, then uploads all found values
 * together in calibrate().
 */
public class CalAcvDac extends CalFunction {
	
	static final double lowFreq = 1250.0;
	static final double hiFreq = 35250.0;

	static final int averagedSamples = 10;
	static final int discardedSamples = 16;        

	static Map<Dmm.VTEXDmmRangeEnum, Double> ranges = null;    	//AC DAC compensation ranges available for this function.

	public static String setupStr = "Connect the output of the calibrator to the input of the DUT.\nDisconnect all other test equipment.";
	public static String setupImage = "images/dmm/only-calibrator.png";
	
	@Override
	public String getSetupStr(){ return setupStr;}
	@Override
	public String getSetupImage(){ return setupImage;}
	@Override
	public String getVerifySetupStr(){ return setupStr;}
	@Override
	public String getVerifySetupImage(){ return setupImage;}
	
	
	private CalConstantArray constants = CalConstantArray.acvDacConstants;
	private Calibrator calibrator = null;
	
	/**ACV DAC function constructor. Requires access to debug log, sfp calls, and a calibrator.
	 */
	public CalAcvDac(Sfp sfpCalls, DebugLog log, Calibrator calibrator) {
		super(sfpCalls, log);
		
		this.calibrator = calibrator;
		// Each constructor call replaces this shared static map. EnumMap iterates in enum
		// declaration order, which fixes the order in which ranges are calibrated.
		ranges = new EnumMap<Dmm.VTEXDmmRangeEnum, Double>(Dmm.VTEXDmmRangeEnum.class);
		
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV, 0.1);
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V, 1.0);
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V, 10.0);
		// The 100V and 300V ranges both use a 60 V reference.
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V, 60.0);
		ranges.put(Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V, 60.0);
	}
	
	public static final String description = "AC Voltage DAC";
	
	@Override
	public String describe() {
		return description;
	}
	/**Do basic setup stuff for ACV function calibration.
	 */
	public void setup() throws Exception{

		if(calibrator == null)
			throw new Exception("A calibrator must be specified");

		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		
		// Progress steps per range: 14 bits are tested. The 6 bits in mask 0x2954 take 4 steps
		// each and the other 8 take 1, so 6*4 + 8*1 = 32.
		this.setLength(ranges.size() * 32);

		calibrator.requireBoost();
		
		//Set up the DAC compensation task
		commonSetup(26);

		//set function and function options
		DmmCore.setFunction(client, slot,DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
		DmmCore.setFunctionOption(client, slot, DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow);
	}
	

	/** Set the AC calibration DAC compensation value for a range, then reselect the range so that the change takes effect.
	 * @param value value of the DAC compensation value
	 * @param range the range the compensation value applies to
	 * @throws Exception if communication fails or the range has no DAC compensation.
	 */
	public void applyDacComp(int value, Dmm.VTEXDmmRangeEnum range) throws Exception{
		
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		
		//Set the compensation value for this range.
		DmmCore.setCalibrationData(client, slot, DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts, DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation, range.doubleValue(), value);

		//Then we need to reselect the range so that it takes effect: switch to a neighbouring range, then back again.

		Dmm.VTEXDmmRangeEnum tempRange;
		
		// Each range reselects through a different one. The 300V range wraps round to 100mV.
		switch(range){
		case VTEXDmmACVoltsRange100mV:
			tempRange = Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V;
			break;
		case VTEXDmmACVoltsRange1V:
			tempRange = Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V;
			break;
		case VTEXDmmACVoltsRange10V:
			tempRange = Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V;
			break;
		case VTEXDmmACVoltsRange100V:
			tempRange = Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V;
			break;
		case VTEXDmmACVoltsRange300V:
			tempRange = Dmm.VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV;
			break;
		default:
			throw new Exception("Invalid range for DAC Compensation: " + range.toString());
		}
		
		//switch away and back, so that we reset the internal conversion values on the DUT that might relate to comp..
		

		DmmCore.setRange(client, slot, tempRange);
		DmmCore.setRange(client, slot, range);
		
		// Reselecting the range is followed by setting the aperture again each time.
		DmmCore.setAperture(client, slot, apertureTime10PLC);
	}

	/** Find the appropriate DAC compensation value for a range by a successive approximation over the DAC bits,
	 * comparing low and high frequency readings.
	 * @param dmmRange the DMM Range being calibrated
	 * @param reference the reference value in volts
	 * @return the calculated value.
	 * @throws Exception if communication failure
	 */
	public int findCalValue(Dmm.VTEXDmmRangeEnum dmmRange, double reference) throws Exception{
		
		int dacBit = 0x2000;        /* mask of bit being tested */ //Note: 0x4000 would exceed max value.
		int dacValue = 0x2000;		/* current trial value */
		int finalDacValue = 0;

		double lowVal = 0.0;
		double hiVal = 0.0;

		CalReading lowReading = new CalReading();
		CalReading hiReading = new CalReading();
		
		
		double minVariance = 1000000; // arbitrary huge value to start with
		double variance;
		
	    /* For each bit -- start with most significant bit */
		debug.writeln(String.format("Range %s",dmmRange.toString()));

		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		
		//Set the range being calibrated
		
		DmmCore.setRange(client, slot,dmmRange);

		/* Note.. we also need to use this range to do the measurements - otherwise readings can get odd. */
		DmmCore.setAperture(client, slot,  apertureTime10PLC);		

		// 14 passes, from 0x2000 down to 1. Each bit is set, tested, and kept or cleared, so
		// dacValue stays within 0x3FFF.
		while (dacBit != 0) {

			//Apply the current trial value
			
			dacValue |= dacBit;
			applyDacComp(dacValue, dmmRange);


			debug.writeln(String.format("Testing bit %06x: trying dacValue %06x", dacBit, dacValue));
			// A fresh low frequency reading is taken only for bits in mask 0x2954. Other bits
			// reuse lowVal, and the calibrator stays at hiFreq. 0x2000 is in the mask, so lowVal
			// is measured before the first division.
			
			/*Get a low freq reading for the selected bits; the others reuse the previous one.*/

				if((dacBit & 0x2954) != 0){
				
				calibrator.setACV(reference, lowFreq);
				increaseProgress();
				
				DmmCore.abort(client, slot);
				DmmCore.clearFifo(client, slot);
				
				DmmCore.initiate(client,slot);
				
				lowReading = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
				
				lowVal = lowReading.value;
				debug.writeln(String.format("Low Freq DUT Reading: %.12e", lowVal));
				
				increaseProgress();
				
				/*Get a high frequency reading. */
				calibrator.setACV(reference, hiFreq);

				increaseProgress();
			}
			
			// Without a fresh low reading, abort and clearFifo are not done before this initiate.
			DmmCore.initiate(client,slot);
			
			hiReading = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
			hiVal = hiReading.value;
			debug.writeln(String.format("High Freq DUT Reading: %.12e", hiVal));
			increaseProgress();

			/*Determine the variance */
			variance = Math.abs(100.0 * (1.0 - hiVal / lowVal));
			// The percentage difference between the two readings, e.g. lowVal 1.000 and hiVal
			// 1.002 give 0.2. The best trial is kept, which need not be the value the
			// approximation ends on. A NaN variance is never saved, and if no trial beats 1000000,
			// finalDacValue stays 0.
			debug.writeln(String.format("Variance: %.12e", variance));

			/* If the current variance is lower than the previous minimum,
			 * then save the current DAC result.
			 */
			if (minVariance > variance) {
				debug.writeln(String.format(
							"Variance is smaller than previous minimum. Saving dacValue: %06x", dacValue));
				minVariance = variance;

				finalDacValue = dacValue;
			}

			// A high reading above the low one clears the bit under test. Equal readings keep it.
			if (hiVal > lowVal) {
				debug.writeln(String.format("Too high; masking dacBit %06x back off", dacBit));
				dacValue &= ~dacBit;
				dacValue = dacValue & 0x3FFF;
				
			} else {
				debug.writeln(String.format("Keeping dacBit %06x", dacBit));
			}

			dacBit >>= 1;
		}
		
		debug.writeln(String.format("Best DAC Value was %06x", finalDacValue));
		
		// The counts come from the last high frequency reading (bit 1), not necessarily from the
		// trial saved as finalDacValue.
		constants.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts, 
				DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				 DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation,
				 dmmRange.doubleValue(), 
				 finalDacValue,
				 hiReading.refCnt,
				 hiReading.sigCnt,
				 hiReading.zeroCnt
				 );
				
		return finalDacValue;
	}
	
	/**Perform the calibration
	 * @throws Exception */
	@Override
	public void calibrate() throws Exception{
		setup();
	
		// The constants are uploaded only after every range has been found.
		for(Dmm.VTEXDmmRangeEnum range : ranges.keySet()){
			findCalValue(range, ranges.get(range));
		}

		//Now we need to upload constants.
	
		constants.apply(sfpCalls);
		
		cleanup();
	}
	
	/**reset the calibrator and clean up
	 * @throws Exception 
	 */
	@Override
	public void cleanup() throws Exception{

		if (calibrator != null) {
			calibrator.reset();
		}
	
		
		commonCleanup();
	}

	/**Verify the calibration. There are no verification test cases for this function.
	 * @throws Exception */
	@Override
	public VerificationTestCase[] verify() throws Exception{
		
		// Always an empty array.
		return new VerificationTestCase[0];
	}
	
	
	@Override
	public List<VerificationTestCase> getDefaultTests(){return new ArrayList<VerificationTestCase>(); }

	/**Generate report.
	 * @return String representation of the report items.*/
	@Override
	public String[][] report(){
		return constants.reportCells(true);

	}


	@Override
	public CalConstantArray getConstants() {
		return constants;
	}	
	
	
}
