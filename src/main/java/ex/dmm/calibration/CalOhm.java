/*
 * Calibrates and checks the resistance functions of a DMM slot against an external calibrator. The
 * constructor picks one of two tables of range, function and test-current points by hardware
 * revision. calibrate() runs setup(), then findCalValues() once per table entry, then applies the
 * collected constants to the instrument and calls cleanup(). Each point reads the DMM with the
 * calibrator at zero ohms and at the test point and stores gain and offset in the shared ohm
 * constant array; the 2-wire 10 MΩ point on non-revision-B hardware instead takes a third 100 MΩ
 * reading. verify() runs the verification cases through a VerificationTester, showing a wiring
 * dialog only when the message changes.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.TriggerSettings;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.util.vxi11Instruments.Calibrator;

import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class CalOhm extends CalFunction
{
	/**
	 * Number of readings averaged for each measured point; passed to commonSetup and to every
	 * getAveragedReadingsCalculated call.
	 */
	@SuppressWarnings("hiding")
	static final int averagedSamples = 10;
	/**
	 * No leading readings are dropped before averaging.
	 */
	static final int discardedSamples = 0;
	
	/**
	 * One calibration point: the range, function and test-current option to set on the DMM, and
	 * the resistance to ask of the calibrator.
	 */
	class OhmSettings
	{
		public VTEXDmmRangeEnum range;
		public VTEXDmmFunctionEnum function;
		public VTEXDmmFunctionOptionEnum option;
		public double testPoint;
		/**
		 * Uses the range's own doubleValue() as the test point, so full scale of the range is
		 * sourced unless the four-argument form overrides it.
		 */
		public OhmSettings(VTEXDmmRangeEnum r, VTEXDmmFunctionEnum f, VTEXDmmFunctionOptionEnum o)
		{
			this(r, f, o, r.doubleValue());
		}
		
		public OhmSettings(VTEXDmmRangeEnum r, VTEXDmmFunctionEnum f, VTEXDmmFunctionOptionEnum o, double t)
		{
			range = r;
			function = f;
			option = o;
			testPoint = t;
		}
	}
	
	/**
	 * Points to settingsRevA or settingsRevB once the constructor runs; setup() and calibrate()
	 * rely on it being set.
	 */
	OhmSettings [] settings = null;
	
	/**
	 * Fourteen points: six 4-wire and eight 2-wire. The 2-wire 10 MΩ point is the only one that
	 * takes the extra 100 MΩ step in findCalValues.
	 */
	OhmSettings [] settingsRevA =
	{
			// 4W
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
			// 2W
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
	};
	
	/**
	 * Twenty-four points, twelve 4-wire and twelve 2-wire. Two points override the test point:
	 * 4-wire 100 MΩ at 19e6 and 2-wire 10 kΩ high current at 1.9e3.
	 */
	OhmSettings [] settingsRevB =
	{
			// 4W
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow, 19e6),
			// 2W
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh, 1.9e3),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentHigh),
		new OhmSettings(VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100MOhms, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow),
	};

	/**
	 * Shared by getSetupStr and getVerifySetupStr, so calibration and verification show the same
	 * initial wiring text.
	 */
	public static String setupStr = "Connect the output of the calibrator to the input of the DUT.\nDisconnect all other test equipment.";
	@Override
	public String getSetupStr()
	{
		return setupStr;
	}
	public static String setupImage = "images/dmm/only-calibrator.png";
	/**
	 * Per-function wiring prompts passed to setupMessage by findCalValues and verify, paired with
	 * the two images below.
	 */
	private static final String setup4w = "Connect the calibrator's sense outputs to the DUT's sense inputs.";
	private static final String setup2w = "Connect the calibrator's sense outputs to the DUT's main inputs.";
	private static final String setupImage4w = "images/dmm/sense-sense.png";
	private static final String setupImage2w = "images/dmm/sense-main.png";
	@Override
	public String getSetupImage()
	{
		return setupImage;
	}
	@Override
	public String getVerifySetupStr()
	{
		return setupStr;
	}
	@Override
	public String getVerifySetupImage()
	{
		return setupImage;
	}
	
	/**
	 * The static ohmConstants array shared by every instance: findCalValues writes into it,
	 * calibrate applies it to the DMM, report and getConstants expose it.
	 */
	private CalConstantArray constants = CalConstantArray.ohmConstants;
	private Calibrator calibrator = null;
	
	/**
	 * The table is chosen from DmmCore.hwrev at construction time; every revision other than B
	 * gets the revision A table.
	 */
	public CalOhm(Sfp sfpCalls, DebugLog log, Calibrator calibrator)
	{
		super(sfpCalls, log);
		this.calibrator = calibrator;
		if ( DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB )
		{
			settings = settingsRevB;
		}
		else
		{
			settings = settingsRevA;
		}
	}

	public static final String description = "Resistance";
	@Override
	public String describe()
	{
		return description;
	}

	/**
	 * Progress length is four steps per point, plus two for the extra 100 MΩ step on non-B
	 * hardware: revision A gives 2 + 14*4 = 58, revision B gives 24*4 = 96.
	 */
	public void setup() throws Exception
	{
		if ( calibrator == null )
			throw new Exception("A calibrator must be specified");
		setLength( (DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB ? 0 : 2) + settings.length*4 );
		commonSetup(averagedSamples);
	}

	/**
	 * Last wiring message shown; it is kept across calibrate and verify, so the same wiring is not
	 * prompted twice in a row.
	 */
	private String lastSetupStr = "";
	private void setupMessage(String message, String image)
	{
		// Compared by reference, not by content, so a dialog appears only when a different String
		// object is passed; the callers alternate between the two wiring constants.
		if ( message != lastSetupStr )
		{
			// The image path is resolved as a class resource relative to DefaultSfp.
			java.net.URL imgURL = DefaultSfp.class.getResource(image);
			JOptionPane.showMessageDialog(null, message,
		    "Calibration Setup", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(imgURL,
		    "Setup Illustration"));
		}
		lastSetupStr = message;
	}
	
	/**
	 * Measures one point in four progress steps: configure the DMM, read at zero ohms, read at
	 * testPoint, then derive and store constants keyed by calibration function, option and range
	 * value.
	 */
	public void findCalValues(VTEXDmmFunctionEnum function,
			                  VTEXDmmFunctionOptionEnum option,
			                  VTEXDmmRangeEnum dmmRange,
			                  double testPoint) throws Exception
	{
		// Log the current range/function
		debug.writeln(String.format( "Function %s, Option %s, Range %s",
				function.toString(),
				option.toString(),
				dmmRange.toString() ) );
		// Any function other than 4-wire maps to 2-wire calibration, and any option other than low
		// current maps to high test current.
		VTEXDmmCalibrationFunctionEnum calFunction = function == VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes ? VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes :
			VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes;
		VTEXDmmCalibrationFunctionOptionEnum calOption = option == VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionResTestCurrentLow ?
			VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent :
			VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent;
		
		if ( function == VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes )
			setupMessage(setup2w, setupImage2w);
		else
			setupMessage(setup4w, setupImage4w);
		
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		
		DmmCore.setFunction(client, slot, function);
		DmmCore.setRange(client, slot, dmmRange);
		DmmCore.setAperture(client, slot, apertureTime10PLC);
		DmmCore.setFunctionOption(client, slot, option);
		// Zero ohms is sourced before and again after the sense and compensation changes, so the
		// zero reading uses the final calibrator setup.
		calibrator.setR( 0.0 );
		calibrator.setExtSense(true);
		// Compensation is on only for 2-wire during the zero reading.
		calibrator.setRComp(function == VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes);
		calibrator.setR( 0.0 );
		// The zero reference is taken as exactly 0 rather than a value returned by the calibrator.
		double extZero = 0.0;
		debug.writeln(String.format("Reference value: %.12e", extZero));
		increaseProgress();
		DmmCore.initiate(client, slot);
		CalReading myZero = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", myZero.value));
		increaseProgress();
		
		// For the test point, 2-wire keeps external sense and compensation only on ranges up to 10
		// kΩ. For 4-wire, external sense stays on and compensation stays off as set above.
		if ( function == VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes )
		{
			boolean b = dmmRange.doubleValue() <= VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue();
			calibrator.setExtSense(b);
			calibrator.setRComp(b);
		} else
			calibrator.setExtSense(true);
		
		// setR returns the resistance actually applied, which becomes the reference extPos used in
		// the math below.
		double extPos = calibrator.setR( testPoint );
		debug.writeln(String.format("Reference value: %.12e", extPos));
		increaseProgress();
		DmmCore.initiate(client, slot);
		CalReading myPos = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
		debug.writeln(String.format("DUT reading: %.12e", myPos.value));
		increaseProgress();
		
		// On non-B hardware the 2-wire 10 MΩ range takes a third reading on the 100 MΩ range, with
		// compensation off, to solve for an internal resistance and the source current.
		if ( dmmRange == VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms &&
		     DmmCore.hwrev != VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB )
		{
			DmmCore.setRange(client, slot, VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100MOhms);
			DmmCore.setAperture(client, slot, apertureTime10PLC);
			calibrator.setRComp(false);
			double extHigh = calibrator.setR( VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100MOhms.doubleValue() );
			debug.writeln(String.format("Reference value: %.12e", extHigh));
			increaseProgress();
			// Current trigger settings are saved so the 0.09 sample delay used for this reading
			// can be put back afterwards.
			TriggerSettings ts = new TriggerSettings();
			ts.get(client, slot);
			DmmCore.setSampleDelay(client, slot, 0.09);
			DmmCore.initiate(client, slot);
			CalReading myHigh = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
			debug.writeln(String.format("DUT reading: %.12e", myHigh.value));
			DmmCore.setSampleDelay(client, slot, ts.sampleDelay);
			
			increaseProgress();

			// Solve the zero, test point and high readings for the 10M resistance and the source current
			double R10M = (extPos*(myHigh.value-myPos.value))/((myPos.value-myZero.value)-(extPos/extHigh)*(myHigh.value-myZero.value));
			double Isrc = (myHigh.value-myZero.value) * (R10M+extHigh) / (R10M * extHigh);
			
			debug.writeln(String.format("R10M %.12e, ISRC %.12e", R10M, Isrc));
			constants.set(calFunction, calOption, VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemR10M, dmmRange.doubleValue(), (float)R10M);
			constants.set(calFunction, calOption, VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemISRC, dmmRange.doubleValue(), (float)Isrc);
		}
		else
		{
			// Two-point line through (myZero, 0) and (myPos, extPos). Example: myZero 0.002, myPos
			// 1000.5, extPos 1000 gives gain 0.9995022 and offset about -0.0020, mapping both
			// readings back to their references. Values are stored as float with the test-point
			// reading's counts.
			double gain = (extPos-extZero)/(myPos.value-myZero.value);
			double offset = extPos-gain*myPos.value;
			debug.writeln(String.format("gain %.12e, offset %.12e", gain, offset));
			constants.set(calFunction, calOption, VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain, dmmRange.doubleValue(), (float)gain, myPos.refCnt, myPos.sigCnt, myPos.zeroCnt);
			constants.set(calFunction, calOption, VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset, dmmRange.doubleValue(), (float)offset, myPos.refCnt, myPos.sigCnt, myPos.zeroCnt);
		}
	}

	@Override
	public void calibrate() throws Exception
	{
		setup();
		// Each point writes its own function, option and range key, so constants are applied only
		// after the whole table has been measured.
		for(OhmSettings set : settings)
			findCalValues(set.function, set.option, set.range,set.testPoint);
		constants.apply(sfpCalls);
		cleanup();
	}
	
	@Override
	public void cleanup() throws Exception
	{
		// Used at the end of both calibrate and verify; skips the calibrator reset when none was
		// given.
		if ( calibrator != null )
			calibrator.reset();
		commonCleanup();
	}

	/**
	 * Picks the default case set by hardware revision; if it cannot be loaded, posts a status
	 * warning and returns null.
	 */
	@Override
	public List<VerificationTestCase> getDefaultTests()
	{
		try
		{
			if ( DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB )
				return VerificationTestCase.loadDefaults("OHMRevB");
			else
				return VerificationTestCase.loadDefaults("OHM");
		} catch (IOException e)
		{
			sfpCalls.statusWarning(e.getMessage());
			return null;
		}
	}
	
	@Override
	public VerificationTestCase[] verify() throws Exception
	{
		if ( calibrator == null )
			throw new Exception("A calibrator must be specified");
		
		VerificationTester tester = new VerificationTester(sfpCalls, calibrator, null, debug, 0.8);
		List<VerificationTestCase> cases = getTests();
		// One progress step per verification case.
		setLength(cases.size());
		for(VerificationTestCase c : cases)
		{
			// The wiring prompt follows each case's function, so mixed 2-wire and 4-wire lists
			// prompt again at each switch.
			if ( c.function == VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes )
				setupMessage(setup2w, setupImage2w);
			else
				setupMessage(setup4w, setupImage4w);
			tester.test(c, false);
			increaseProgress();
		}
		cleanup();
		// Returns the same case objects that were passed to the tester, as an array.
		return cases.toArray( new VerificationTestCase[cases.size()] );
	}
	
	@Override
	public String[][] report()
	{
		return constants.reportCells(true);
	}
	
	@Override
	public CalConstantArray getConstants()
	{
		return constants;
	}
}
