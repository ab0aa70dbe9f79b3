/*
 * Runs calibration verification points one at a time. For each case it programs the device under
 * test through DmmCore using the client and slot from the Sfp, sets the calibrator output and
 * optionally reads an external reference DMM. It then averages the device's buffered readings and
 * passes them, with the reference, to the case's finish method. The settings last applied are
 * cached in fields so that repeated settings are not sent again, and initDmm runs once, on the
 * first call to test.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.BufferReadingsEx;
import ex.dmm.DmmCore.DigitsEnumA;
import ex.dmm.DmmCore.DigitsEnumB;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmDataTypeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerDelayEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.SlaveDMM;

import java.io.IOException;

public class VerificationTester {
	
	private Sfp sfpCalls = null;
	private Calibrator cal;
	private SlaveDMM dmm;
	private DebugLog debug;
	/**
	 * Passed unchanged to each case's finish; the four-argument constructor uses 1.0.
	 */
	private double specMult;
	
	public VerificationTester(Sfp sfp, Calibrator cal, SlaveDMM dmm, DebugLog debug, double specMultiplier) {
		this.sfpCalls = sfp;
		this.cal = cal;
		this.dmm = dmm;
		this.debug = debug;
		this.specMult = specMultiplier;
	}
	public VerificationTester(Sfp sfp, Calibrator cal, SlaveDMM dmm, DebugLog debug) {
		this(sfp,cal,dmm,debug, 1.0);
	}
	/**
	 * Carries the averaged measurement and the averaged raw reference, signal and zero counts from
	 * the device's debug buffer.
	 */
	public class VerificationReading {
		public final double value;
		public final int refCnt, sigCnt, zeroCnt;
		public VerificationReading(double value, int refCnt, int sigCnt, int zeroCnt) {
			this.value = value;
			this.refCnt = refCnt;
			this.sigCnt = sigCnt;
			this.zeroCnt = zeroCnt;
		}
		public double getValue() {
			return value;
		}
	}
	/**
	 * Requests discard+average buffer entries, skips the first discard and averages the rest. The
	 * value is averaged as a double, but the counts use integer division, so counts summing to 10
	 * over 4 readings give 2.
	 */
	private VerificationReading getAveragedReadings(int discard, int average) throws Exception {
		BufferReadingsEx readbuf = new BufferReadingsEx();
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		readbuf.get(client, slot, discard+average, CalFunction.readfifoTimeout);
		 
		// A short buffer throws. The count arrays, including senseLoCnts, must match the data
		// length even though senseLoCnts is not averaged.
		if (readbuf.data.length < discard + average)
			throw new Exception("Didn't get enough data");
		if ( ! ( readbuf.sigCnts.length == readbuf.data.length
				&& readbuf.refCnts.length == readbuf.data.length
				&& readbuf.zeroCnts.length ==  readbuf.data.length 
				&& readbuf.senseLoCnts.length ==  readbuf.data.length))
			throw new Exception("Data length mismatch");
		double val = 0.0;
		int ref =0, sig=0,zero=0;
		for (int i=discard; i<average+discard; i++ ) {
			val += readbuf.data[i];
			ref += readbuf.refCnts[i];
			sig += readbuf.sigCnts[i];
			zero += readbuf.zeroCnts[i];
		}
		val = val / average;
		ref = ref / average;
		sig = sig / average;
		zero = zero / average;
		
		return new VerificationReading(val, ref, sig,zero);
	}
	
	/**
	 * Aborts and clears the FIFO first so that no stale readings reach a later buffer read. It
	 * then sets immediate triggering, five samples per trigger, a 10 PLC aperture and the debug
	 * data type that supplies the count arrays.
	 */
	public void initDmm() throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		
		DmmCore.abort(client, slot);
		DmmCore.clearFifo(client, slot);
		
		DmmCore.setInput(client, slot, VTEXDmmInputSelectEnum.VTEXDmmInputSelectFrontPanel);
		DmmCore.setTriggerDelay(client, slot, VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn.intValue());
		DmmCore.setTriggerCount(client, slot, 1);
		DmmCore.setTriggerSource(client, slot, VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate);
		DmmCore.setSampleDelay(client, slot, 0.0);
		DmmCore.setSampleCount(client, slot, 5);
		DmmCore.setSampleTriggerSource(client, slot, VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerImmediate);
		DmmCore.setAperture(client, slot, CalFunction.apertureTime10PLC);
		DmmCore.setDataType(client, slot, VTEXDmmDataTypeEnum.VTEXDmmDataTypeDebug);
	}
	
	private boolean first = true;
	
	/**
	 * null and -1.0 ensure that the first comparison always differs, so every setting is applied
	 * on the first case.
	 */
	private VTEXDmmFunctionEnum lastFunction = null;
	private VTEXDmmFunctionOptionEnum lastOption = null;
	private VTEXDmmRangeEnum lastRange = null;
	private double lastVRange = -1.0;
	
	public void test(VerificationTestCase t, boolean verifyDmm) throws Exception {
		
		if (verifyDmm) {
			if (dmm == null) {
				throw new Exception("An external DMM must be specified");
			}
			dmm.reset();
			dmm.setFunction(t.function); 
			dmm.setNumReadings(200, 1);
			dmm.setRange(t.magnitude);
		}
		if (cal == null) {
			throw new Exception("A calibrator must be specified");
		} 
		
		
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		if (first) {
			debug.writeln("Initializing DUT");
			initDmm();
			first = false;
		}
		
		// A function change clears the cached option and range, which forces both to be sent again
		// for the new function.
		if (lastFunction!=t.function) {
			debug.writeln("Setting DUT Function: " + t.function.toString());
			DmmCore.setFunction(client,slot,t.function);
			lastFunction = t.function;
			lastOption = null;
			lastRange = null;
		}
		
		if (lastRange!=t.range) {
			debug.writeln("Setting DUT Range: " + t.range.toString());
			DmmCore.setRange(client, slot, t.range);
			// Digits are reapplied after each range or option change: 7.5 on hardware revision B,
			// otherwise 6.5.
			DmmCore.setDigits(client, slot, DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB ?
					DigitsEnumB.Digits7_5 : 
					DigitsEnumA.Digits6_5, t.function);
			lastRange = t.range;
		}
		
		if (lastOption!=t.option) {
			debug.writeln("Setting DUT Option: " + t.option.toString());
			DmmCore.setFunctionOption(client, slot, t.option);
			DmmCore.setDigits(client, slot, DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB ?
					DigitsEnumB.Digits7_5 : 
					DigitsEnumA.Digits6_5, t.function);
			lastOption = t.option;
		}
		// Only frequency and period cases send a voltage range, taken from the case magnitude.
		if ((t.function == VTEXDmmFunctionEnum.VTEXDmmFunctionFreq ||
				t.function == VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod) && 
				lastVRange!=t.magnitude) {
			debug.writeln("Setting DUT Voltage Range: " + Double.toString(t.magnitude));
			DmmCore.setVoltageRange(client, slot, t.magnitude);
			lastVRange = t.magnitude;
		}
		
		debug.writeln(String.format("Setting calibrator output: %f %s @ %s Hz", t.magnitude, DmmCore.getUnits(t.function), t.frequency));
		
		// resistance: set calibrator external sense and resistance compensation
		if (t.function == VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes || t.function==VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes) {
			// External sense is enabled for 4-wire cases and for 2-wire cases up to the 10 kOhm
			// range value; resistance compensation applies only to those 2-wire cases. A 2-wire
			// 100 kOhm case gets neither.
			cal.setR(0.0);
			cal.setExtSense(t.function==VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes ||
							(t.function == VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes && 
							t.magnitude <= VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue()));
			
			cal.setRComp(t.function==VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes &&  
						t.magnitude <= VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue() ); 
		}
		 
		// The calibrator's returned output is the reference unless verifyDmm is set, in which case
		// the external DMM reading replaces it. The 500 ms pause lets the output settle before the
		// device is triggered.
		double reference = cal.setOutput(t.function, t.magnitude, t.frequency);
		Thread.sleep(500);
		DmmCore.initiate(client, slot);
		if (verifyDmm) {
			reference = dmm.read();
			debug.writeln(String.format("DMM Reading: %.12e", reference));
		} else {
			debug.writeln(String.format("Calibrator output: %.12e", reference));
		}

		// Of the five samples set in initDmm, the first is discarded and the remaining four are
		// averaged.
		VerificationReading reading = getAveragedReadings(1,4);
		debug.writeln(String.format("DUT Reading: %.12e", reading.value));

		t.finish(reading, reference, specMult); 
		
		// The PASS/FAIL verdict here only goes to the log; it checks the case's reading against
		// its inclusive minimum and maximum after finish.
		debug.writeln(String.format("Min %f, Max %f, Err %f, Ratio %f, %s",t.minimum,t.maximum,t.error,t.errorRatio,
							(t.reading >= t.minimum && t.reading <= t.maximum) ? "PASS" : "FAIL"));
	}
}
