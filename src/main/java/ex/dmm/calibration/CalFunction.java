/*
 * Runs the shared steps of a DMM calibration or verification procedure on the unit reached through
 * the connected client and slot that sfpCalls supplies, while subclasses supply the actual steps.
 * runCalibration and runVerification wrap calibrate and verify: they keep the running flag up to
 * date and call cleanup when a step throws. commonSetup puts the unit into a fixed measurement
 * setup, writes nominal gmux gains and enters calibration mode, and commonCleanup leaves that
 * mode. The reading helpers fetch buffered samples, skip the first few and average the rest.
 * Progress is counted through setLength and increaseProgress, which also acts on an abort request
 * made with abort.
 */
package ex.dmm.calibration;

import static ex.spec.Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionGMUX;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain;
import static ex.spec.DmmConstants.VTEXDmmDataTypeEnum.VTEXDmmDataTypeDebug;
import static ex.spec.DmmConstants.VTEXDmmInputSelectEnum.VTEXDmmInputSelectFrontPanel;
import static ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerImmediate;
import static ex.spec.DmmConstants.VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn;
import static ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;

import java.io.IOException;
import java.util.List;

/**
 * Abstract class for a calibration/verification procedure
 *
 */
public abstract class CalFunction {
	/**
	 * Ten power line cycles at 60 Hz, 10/60 ≈ 0.1667, is used as the aperture in commonSetup.
	 */
	static final double apertureTime10PLC = 10/60.0;
	/**
	 * Timeout passed to every buffered FIFO read in the reading helpers.
	 */
	static final double readfifoTimeout = 60.0;
	public static boolean isNormalSpecUsed;

	Sfp sfpCalls;
	DebugLog debug;

	/**
	 * True only while runCalibration or runVerification is executing; it is cleared on return, on
	 * an exception, or by an abort in increaseProgress.
	 */
	private boolean running;
	
	/**
	 * While this is null, getTests falls back to the subclass's default tests.
	 */
	private List<VerificationTestCase> customTests;
	
	/**
	 * Volatile so that a flag set by abort on another thread is seen by the procedure thread in
	 * increaseProgress.
	 */
	protected volatile boolean doAbort;
	/**
	 * Total step count set by setLength; progress counts the steps finished against it.
	 */
	private int length;
	private int progress;

	public CalFunction(Sfp sfpCalls, DebugLog debug) {
		running = false;
		customTests = null;
		doAbort = false;
		length = 0;
		progress = 0;
		this.sfpCalls = sfpCalls;
		this.debug = debug;
	}

	// Various helper functions for derived classes

	/**
	 * Perform common cal/verify setup like:
	 * - abort any current measurement;
	 * - clear READFIFO's;
	 * - set calibration mode;
	 * 
	 * @param samples
	 *            measurement samples to use
	 * @throws IOException
	 *             if the dmm unit cannot be accessed
	 */
	public void commonSetup(int samples) throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();

		// Stops any running measurement and empties the FIFO before reconfiguring, so samples from
		// an earlier setup are not read by later averages.
		DmmCore.abort(client, slot);
		DmmCore.clearFifo(client, slot);

		// Put the unit into a known measurement setup.
		DmmCore.setInput(client, slot, VTEXDmmInputSelectFrontPanel);
		DmmCore.setTriggerDelay(client, slot, VTEXDmmTriggerDelayAutoDelayOn.intValue());
		DmmCore.setTriggerCount(client, slot, 1);
		DmmCore.setTriggerSource(client, slot, VTEXDmmTriggerSourceImmediate);
		DmmCore.setSampleDelay(client, slot, 0.0);
		// Each single immediate trigger takes samples readings, which the reading helpers later
		// split into discarded and averaged samples.
		DmmCore.setSampleCount(client, slot, samples);
		DmmCore.setSampleTriggerSource(client, slot, VTEXDmmSampleTriggerImmediate);
		DmmCore.setAperture(client, slot, apertureTime10PLC);
		DmmCore.setDataType(client, slot, VTEXDmmDataTypeDebug);
		// After setup, getGmux returns these stored gains (1.0, 10.0, 100.0) instead of earlier
		// calibration values.
		setGmux(1, 1.0f);
		setGmux(10, 10.0f);
		setGmux(100, 100.0f);

		// Calibration mode is entered only after every setting and gain has been written, and
		// commonCleanup leaves it.
		DmmCore.enterCalMode(client, slot);
	}

	/**
	 * Perform common cal/verify cleanup like:
	 * - exit calibration mode;
	 * 
	 * @throws IOException
	 *             if the dmm unit cannot be accessed
	 */
	public void commonCleanup() throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();

		DmmCore.exitCalMode(client, slot);
	}

	
	
	/**
	 * Reads discard+average samples with raw counts and converts each kept sample to (sig − zero)
	 * / (ref·gmux − zero), applies gain and offset, then averages; integer count averages
	 * truncate, e.g. sig counts 1001 and 1002 average to 1001.
	 */
	public CalReading getAveragedReadingsCalculated(int discard, int average) throws Exception {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		DmmCore.BufferReadingsEx readbuf = new DmmCore.BufferReadingsEx();
		DmmCore.BasicSettings settings = new DmmCore.BasicSettings();
		
		readbuf.get(client, slot, discard + average, readfifoTimeout);
		settings.get(client, slot);

		// A short read is an error, because the loop below indexes up to discard+average−1.
		if (readbuf.data.length < discard + average) {
			throw new Exception("Didn't get enough data");
		}

		// The count arrays are indexed in parallel with data, so every array must have the same
		// length.
		if ((readbuf.sigCnts.length != readbuf.data.length) || (readbuf.refCnts.length != readbuf.data.length)
				|| (readbuf.zeroCnts.length != readbuf.data.length) || (readbuf.senseLoCnts.length != readbuf.data.length)) {
			throw new Exception("Data length mismatch");
		}

		// Uses the stored gmux gain for the range and function option the unit is currently set
		// to.
		double gmux = getGmux(settings.range, settings.functionOption);

		// Gain 1 and offset 0 leave the ratio unchanged, except on the 10M and 100M 2-wire ranges
		// handled below.
		double gain = 1;
		double offset = 0;
		// on hardware other than rev B, apply the DC volts gain and offset to the 10M and 100M 2-wire ranges
		if (DmmCore.hwrev != VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB
				&& (settings.range == VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms || settings.range == VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100MOhms)) {
			gain = DmmCore.getCalibrationData(client, slot, VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe, VTEXDmmCalibrationItemPositiveGain, 10.0);
			offset = DmmCore.getCalibrationData(client, slot, VTEXDmmCalibrationFunctionDCVolts, VTEXDmmCalibrationFunctionOptionNoProbe, VTEXDmmCalibrationItemOffset, 10.0);
		}

		double val = 0.0;
		int ref = 0;
		int sig = 0;
		int zero = 0;
		for (int i = discard; i < average+discard; ++i) {
			int sigCnt = readbuf.sigCnts[i];
			int refCnt = readbuf.refCnts[i];
			int zeroCnt = readbuf.zeroCnts[i];
			int senseLoCnt = readbuf.senseLoCnts[i];

			debug.writeln(String.format("sigCnt %d, refCnt %d, zeroCnt %d, senseLoCnt %d, gmux %f, gain %f, offset %f", sigCnt, refCnt,
					zeroCnt, senseLoCnt, gmux, gain, offset));
			// special case for 4-wire resistance measurements (sense lo is needed for this type of measurement)
			if (settings.function == VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes) {
				// A 4-wire reading returns the first kept sample right away without averaging,
				// e.g. sig 5000, senseLo 1000, ref 2000, gmux 10, zero 0 gives 4000/20000 = 0.2.
				double value = (double)(sigCnt - senseLoCnt) / (double)(refCnt * gmux - zeroCnt);
				return new CalReading(value, refCnt, sigCnt, zeroCnt);
			}
			// (readSig - readZero) / ((readRef * gmux) - readZero)
			val += (double) (sigCnt - zeroCnt) / (double) (refCnt * gmux - zeroCnt) * gain + offset;
			ref += refCnt;
			sig += sigCnt;
			zero += zeroCnt;
		}
		// With average 0 the sum becomes NaN, and the integer division on the next line throws
		// ArithmeticException.
		val /= average;
		ref /= average;
		sig /= average;
		zero /= average;
		
		return new CalReading(val, ref, sig, zero);
	}
	
	/**
	 * Averages the unit's own converted data values instead of raw counts, e.g. discard 2 and
	 * average 3 reads 5 samples and averages indices 2, 3 and 4; average 0 gives NaN.
	 */
	public double getAveragedReadings(int discard, int average) throws Exception {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		DmmCore.BufferReadings readbuf = new DmmCore.BufferReadings();

		readbuf.get(client, slot, discard + average, readfifoTimeout);

		if (readbuf.data.length < discard + average) {
			throw new Exception("Didn't get enough data");
		}

		double val = 0.0;
		for (int i = discard; i < average+discard; ++i)
			val += readbuf.data[i];
		val /= average;

		return val;
	}

	// Helper functions that map range settings to the gmux range (1, 10 or 100)
	public static double getGmuxRange(VTEXDmmRangeEnum range) throws Exception {
		return getGmuxRange(range, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone);
	}

	/**
	 * Maps a range to the gmux setting 1, 10 or 100 used as the calibration-data key, e.g. the 1K
	 * ohm ranges give 10 on hardware other than rev B.
	 */
	public static double getGmuxRange(VTEXDmmRangeEnum range, VTEXDmmFunctionOptionEnum option) throws Exception {
		// rev B of the DMM card always uses gmux range 1
		if (DmmCore.hwrev == VTEXDmmHardwareRevisionB) {
			return 1;
		} else {
			switch (range) {
				case VTEXDmmDCVoltsRange100mV:
				case VTEXDmmDCCurrentRange1mA:
				case VTEXDmmDCCurrentRange10mA:
				case VTEXDmmDCCurrentRange1A:
				case VTEXDmm2WOhmsRange100Ohms:
				case VTEXDmm4WOhmsRange100Ohms:
					return 100.0;
				case VTEXDmmDCVoltsRange1V:
				case VTEXDmmDCVoltsRange100V:
				case VTEXDmmDCCurrentRange100mA:
				case VTEXDmmDCCurrentRange3A:
				case VTEXDmm2WOhmsRange1KOhms:
				case VTEXDmm4WOhmsRange1KOhms:
					return 10.0;
				case VTEXDmmDCVoltsRange10V:
				case VTEXDmmDCVoltsRange300V:
				case VTEXDmmACVoltsRange100mV:
				case VTEXDmmACVoltsRange1V:
				case VTEXDmmACVoltsRange10V:
				case VTEXDmmACVoltsRange100V:
				case VTEXDmmACVoltsRange300V:
				case VTEXDmmACCurrentRange10mA:
				case VTEXDmmACCurrentRange100mA:
				case VTEXDmmACCurrentRange1A:
				case VTEXDmmACCurrentRange3A:
				case VTEXDmm2WOhmsRange1MOhms:
				case VTEXDmm2WOhmsRange10MOhms:
				case VTEXDmm2WOhmsRange100MOhms:
					return 1.0;
				case VTEXDmm2WOhmsRange10KOhms:
				case VTEXDmm2WOhmsRange100KOhms:
				case VTEXDmm4WOhmsRange10KOhms:
				case VTEXDmm4WOhmsRange100KOhms:
					// On the 10K and 100K ohm ranges the test current decides: low current gives
					// 10 and high current gives 1, and any other option throws.
					switch (option) {
						case VTEXDmmFunctionOptionResTestCurrentLow:
							return 10.0;
						case VTEXDmmFunctionOptionResTestCurrentHigh:
							return 1.0;
						default:
							throw new Exception("getGmuxRange(): Invalid option");
					}
				default:
					throw new Exception("getGmuxRange(): Invalid range");
			}
		}
	}

	/**
	 * Returns the gain stored for the gmux setting that the range maps to, under option None.
	 */
	public double getGmux(VTEXDmmRangeEnum range) throws Exception {
		return getGmux(range, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone);
	}

	public double getGmux(VTEXDmmRangeEnum range, VTEXDmmFunctionOptionEnum option) throws Exception {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();

		// The last argument is the gmux setting from getGmuxRange, which chooses which stored gain
		// entry is read.
		return DmmCore.getCalibrationData(client, slot, VTEXDmmCalibrationFunctionGMUX, VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemGain, getGmuxRange(range, option));
	}

	/**
	 * Writes the gain stored for one gmux setting; only 1, 10 and 100 are accepted, the same
	 * values getGmuxRange returns.
	 */
	public void setGmux(int gmux, float value) throws IOException {
		if (!(gmux == 1 || gmux == 10 || gmux == 100))
			throw new IllegalArgumentException(String.format("Gmux value %d not allowed", gmux));

		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();

		DmmCore.setCalibrationData(client, slot, VTEXDmmCalibrationFunctionGMUX, VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemGain, gmux, value);
	}

	// Interface functions
	public abstract String getSetupStr();

	public abstract String getSetupImage();

	public abstract String getVerifySetupStr();

	public abstract String getVerifySetupImage();

	public abstract String describe();

	public boolean isRunning() {
		return running;
	}

	/**
	 * cleanup runs only when calibrate throws, and the exception is then rethrown; if cleanup
	 * itself throws, its exception replaces the first one.
	 */
	public void runCalibration() throws Exception {
		try {
			running = true;
			calibrate();
			running = false;
		} catch (Exception e) {
			running = false;
			cleanup();
			throw e;
		}
	}

	/**
	 * Same wrapping as runCalibration and returns whatever verify returned.
	 */
	public VerificationTestCase[] runVerification() throws Exception {
		VerificationTestCase[] ret = null;
		try {
			running = true;
			ret = verify();
			running = false;
		} catch (Exception e) {
			running = false;
			cleanup();
			throw e;
		}
		return ret;
	}

	public abstract void calibrate() throws Exception;

	public abstract VerificationTestCase[] verify() throws Exception;

	public abstract String[][] report() throws Exception;

	public abstract CalConstantArray getConstants();

	/**
	 * A list given to setTests is returned as it is, in place of the defaults.
	 */
	public List<VerificationTestCase> getTests() {
		if(customTests != null) {
			return customTests;
		}
		return getDefaultTests();
	}
	
	/**
	 * Passing null brings back getDefaultTests.
	 */
	public void setTests(List<VerificationTestCase> tests) {
		this.customTests = tests;
	}
	
	public abstract List<VerificationTestCase> getDefaultTests();

	public abstract void cleanup() throws Exception;


	/**
	 * Only sets the flag; the procedure stops at its next increaseProgress call.
	 */
	public void abort() {
		this.doAbort = true;
	}
	
	public int getLength() {
		return length;
	}

	public int getProgress() {
		return progress;
	}
	
	
	/**
	 * Resets progress so a new run counts from 0 of l.
	 */
	protected void setLength(int l) {
		length = l;
		progress = 0;
	}
	
	/**
	 * Progress is counted before the abort check, and the flag is cleared so the next run does not
	 * abort at once.
	 */
	protected void increaseProgress() throws OperationAbortedException {
		progress += 1;
		if(doAbort) {
			running = false;
			doAbort = false;
			throw new OperationAbortedException("Operation aborted by user");
		}
	}
	
	/**
	 * Extends IOException so it passes through methods that declare IOException, and the Exception
	 * handlers in the run methods still catch it and call cleanup.
	 */
	public static class OperationAbortedException extends IOException {
		private static final long serialVersionUID = -1;

		public OperationAbortedException(String message) {
			super(message);
		}

		public OperationAbortedException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	/**
	 * Holds the result of getAveragedReadingsCalculated: the computed value with averaged counts,
	 * or the raw counts of a single 4-wire sample; it is an inner class, so each instance belongs
	 * to a CalFunction.
	 */
	public class CalReading {
		public final double value;
		public final int refCnt;
		public final int sigCnt;
		public final int zeroCnt;
		
		/**
		 * All fields zero.
		 */
		public CalReading() {
			value = 0.0;
			refCnt = 0;
			sigCnt = 0;
			zeroCnt = 0;
		}
		
		public CalReading(double value, int refCnt, int sigCnt, int zeroCnt) {
			this.value = value;
			this.refCnt = refCnt;
			this.sigCnt = sigCnt;
			this.zeroCnt = zeroCnt;
		}
		
		public double getValue() {
			return value;
		}
	}
	
}
