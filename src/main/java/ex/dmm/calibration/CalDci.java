/*
 * Calibrates the DMM's DC current function using an external calibrator, and runs its verification
 * tests. The constructor fills the static range map with five ranges and the current to source on
 * each. calibrate calls setup, then findCalValues once per range in the map's key order, then puts
 * the calibrator in standby, applies the collected constants to the device and cleans up.
 * findCalValues measures a zero, a positive and a negative current and stores two gains and an
 * offset per range in the dciConstants array. verify passes each test case to a VerificationTester
 * and then resets the calibrator.
 */
package ex.dmm.calibration;

import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.util.vxi11Instruments.Calibrator;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CalDci extends CalFunction {
   /**
    * Each of the zero, positive and negative points uses the average of this many readings, and no
    * readings are thrown away first.
    */
   static final int averagedSamples = 10;
   static final int discardedSamples = 0;

   // The ranges to calibrate, each with the reference current sourced on it.
   static Map<VTEXDmmRangeEnum, Double> ranges = null;

   public static String setupStr = "Connect the output of the calibrator to " +
         "the input of the DUT.\nDisconnect all other test equipment.";
   
   @Override
   public String getSetupStr() {
      return setupStr;
   }

   public static String setupImage = "images/dmm/only-calibrator.png";
   
   @Override
   public String getSetupImage() {
      return setupImage;
   }
   
   @Override
   public String getVerifySetupStr() {
      return setupStr;
   }

   @Override
   public String getVerifySetupImage() {
      return setupImage;
   }
   
   /** The calculated cal values. */
   private CalConstantArray constants = CalConstantArray.dciConstants;

   /** The thing that sources the currents necessary for the calibration. */
   private Calibrator calibrator = null;

   public static final String description = "DC Current";

   public CalDci(Sfp sfpCalls, DebugLog log, Calibrator calibrator) {
      super(sfpCalls, log);
      this.calibrator = calibrator;
      // The map is static, so each new instance replaces the one before. EnumMap returns its keys
      // in enum declaration order, and that sets the order in which calibrate visits the ranges.
      // The 3A range is sourced at 2.0 A.
      ranges = new EnumMap<VTEXDmmRangeEnum, Double>(VTEXDmmRangeEnum.class);
      ranges.put(VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA, 1e-3);
      ranges.put(VTEXDmmRangeEnum.VTEXDmmDCCurrentRange10mA, 10e-3);
      ranges.put(VTEXDmmRangeEnum.VTEXDmmDCCurrentRange100mA, 100e-3);
      ranges.put(VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1A, 1.0);
      ranges.put(VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A, 2.0);
   }

   @Override
   public String describe() {
      return "DC Current";
   }

   /**
    * Initializes the instrument for current calibration after checking that
    * a calibrator is given.
    * @throws exception if the instrument couldn't be initialize (properly)
    */
   public void setup() throws Exception {
      if (calibrator == null)
         throw new Exception("A calibrator must be specified");
      Client client = sfpCalls.getConnectedClient();
      int slot = sfpCalls.getSlot();
      // findCalValues calls increaseProgress six times per range, so the length matches it. With
      // five ranges the length is 30.
      setLength(6*ranges.size());
      commonSetup(averagedSamples);
      DmmCore.setFunction(client, slot, VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent);
   }

   /**
    * Determines calibration data for a single dc current range.
    * @param dmmRange the range to do a calibration step on
    * @param reference the reference value to source for signal step
    * @throws Exception if something goes wrong
    */
   public void findCalValues(VTEXDmmRangeEnum dmmRange, double reference)
         throws Exception {
      debug.writeln(String.format("Range %s", dmmRange.toString()));
      Client client = sfpCalls.getConnectedClient();
      int slot = sfpCalls.getSlot();
      double zero = 0;
      double pos = reference;
      double neg = -reference;

      DmmCore.setRange(client, slot, dmmRange);
      DmmCore.setAperture(client, slot, apertureTime10PLC);

      // The calibrator output is set before initiate so that the averaged readings are of that
      // current. Each of the three points advances progress twice, once after sourcing and once
      // after reading.
      calibrator.setDCI(zero);
      increaseProgress();
      DmmCore.initiate(client, slot);
      CalReading myZero = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
      debug.writeln(String.format("DUT reading: %.12e", myZero.value));
      increaseProgress();

      calibrator.setDCI(pos);
      increaseProgress();
      DmmCore.initiate(client, slot);
      CalReading myPos = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
      debug.writeln(String.format("DUT reading: %.12e", myPos.value));
      increaseProgress();
      calibrator.setDCI(neg);
      increaseProgress();
      DmmCore.initiate(client, slot);
      CalReading myNeg = getAveragedReadingsCalculated(discardedSamples, averagedSamples);
      debug.writeln(String.format("DUT reading: %.12e", myNeg.value));
      increaseProgress();
      
      // Gains relative to the zero reading
      double gainPos = (pos - zero)/(myPos.value - myZero.value);
      // gainNeg comes from the negative point alone, so the two polarities get separate
      // corrections. For example, with reference 1e-3, a zero reading of 2e-6 and a negative
      // reading of -0.998e-3, the difference is -1.000e-3, so gainNeg = -1e-3 / -1.000e-3 = 1.0.
      double gainNeg = (neg - zero)/(myNeg.value - myZero.value);
      // offset = ref - gain*meas at the zero point
      double offset = zero - gainPos*(myZero.value);
      debug.writeln( String.format(
            "gainPos %.12e, gainNeg %.12e, offset %.12e",
            gainPos, gainNeg, offset));
      // Each value is narrowed to float and stored with the count fields of the reading it came
      // from. The key is the function, the option, the item and the range's numeric value. The
      // offset uses the positive gain: with gainPos 1.001 and a zero reading of 2e-6, the offset
      // is about -2.002e-6.
      constants.set(VTEXDmmCalibrationFunctionDCCurrent,
            VTEXDmmCalibrationFunctionOptionNone,
            VTEXDmmCalibrationItemPositiveGain,
            dmmRange.doubleValue(), (float) gainPos,
            myPos.refCnt, myPos.sigCnt, myPos.zeroCnt);
      constants.set(VTEXDmmCalibrationFunctionDCCurrent,
            VTEXDmmCalibrationFunctionOptionNone,
            VTEXDmmCalibrationItemNegativeGain,
            dmmRange.doubleValue(), (float) gainNeg,
            myNeg.refCnt, myNeg.sigCnt, myNeg.zeroCnt);
      constants.set(VTEXDmmCalibrationFunctionDCCurrent,
            VTEXDmmCalibrationFunctionOptionNone,
            VTEXDmmCalibrationItemOffset,
            dmmRange.doubleValue(), (float) offset,
            myZero.refCnt, myZero.sigCnt, myZero.zeroCnt);
   }

   @Override
   public void calibrate() throws Exception {
      // setup throws before any output is sourced when no calibrator was given.
      setup();
      for (VTEXDmmRangeEnum range : ranges.keySet())
         findCalValues(range, ranges.get(range));
      // Standby and apply come only after the loop, so constants reach the device only once every
      // range has been measured.
      calibrator.standby();
      constants.apply(sfpCalls);
      cleanup();
   }

   /**
    * Resets the calibrator and does the common cleanup.
    * @throws Exception
    */
   @Override
   public void cleanup() throws Exception {
      if (calibrator != null) {
         calibrator.reset();
      }
      commonCleanup();
   }

   @Override
   public List<VerificationTestCase> getDefaultTests() {
      try {
         // If the defaults cannot be read, the error is posted as a status warning and the method
         // returns null.
         return VerificationTestCase.loadDefaults("DCI");
      } catch (IOException e) {
         sfpCalls.statusWarning(e.getMessage());
      }
      return null;
   }

   /**
    * Runs the verification test cases and records measured values against
    * their reference values.
    */
   @Override
   public VerificationTestCase[] verify() throws Exception {
    if (calibrator == null)
      throw new Exception("A calibrator must be specified");
    VerificationTester tester = 
        new VerificationTester(sfpCalls, calibrator, null, debug, 0.8);
    List<VerificationTestCase> cases = getTests();
    // Progress length equals the number of test cases, and each case advances it by one step.
    setLength(cases.size());
    for (VerificationTestCase c : cases) {
        tester.test(c, false);
        increaseProgress();
    }
    cleanup();
    // Returns the same case objects that tester.test worked on, as an array.
    return cases.toArray(new VerificationTestCase[cases.size()]);
  }

  @Override
  public String[][] report() {
    // The report rows are built from the same constants array that findCalValues fills and
    // calibrate applies.
    return constants.reportCells(true);
  }
  
  @Override
  public CalConstantArray getConstants() {
    return constants;
  }
}
