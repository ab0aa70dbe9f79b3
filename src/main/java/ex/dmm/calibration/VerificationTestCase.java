/*
 * Holds one multimeter verification point: the requested function, option, range, magnitude and
 * frequency, and, once a reading has been taken, the reading, reference, pass window and error.
 * The five-argument constructor fills only the setup fields, and finish then copies a
 * VerificationReading, picks a tolerance through findSpec and derives minimum, maximum, error and
 * errorRatio from it. The tolerance depends on the global DmmCore.hwrev and the
 * CalFunction.isNormalSpecUsed flag, so those must be set before finish runs. Test points are read
 * from and written to five-column CSV, and report and reportHead give matching rows for a results
 * table.
 */
package ex.dmm.calibration;

import ex.DefaultSfp;
import ex.dmm.DmmCore;
import ex.dmm.calibration.VerificationTester.VerificationReading;
import ex.spec.Dmm;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Every field is public and mutable, and no method checks them. The result fields are only
 * meaningful after one of the finish overloads has run.
 */
public class VerificationTestCase {
    /**
     * These five setup fields are the only values written to and read from CSV. findSpec switches
     * on range and option and reads function and frequency.
     */
    public VTEXDmmFunctionEnum function;
    public VTEXDmmFunctionOptionEnum option;
    public VTEXDmmRangeEnum range;
    public double magnitude;
    public double frequency;

    /**
     * Zero until finish assigns them, except reading and reference, which the constructor also
     * zeroes explicitly.
     */
    public double reading;
    public double reference;
    public double minimum;
    public double maximum;
    /**
     * error is reading minus reference. errorRatio is that error as a percentage of the spec
     * half-width, so -100 and +100 fall exactly on minimum and maximum.
     */
    public double error;
    public double errorRatio;
    /**
     * Copied from the VerificationReading in finish. They feed no calculation here and only appear
     * in report.
     */
    public int refCnt;
    public int sigCnt;
    public int zeroCnt;
    
    public VerificationTestCase(VTEXDmmFunctionEnum function,
                          VTEXDmmFunctionOptionEnum option,
                          VTEXDmmRangeEnum range,
                          double     magnitude,
                          double     frequency,
                          VerificationReading reading,
                          double     reference) {
        // Setup fields are assigned first because finish calls findSpec, which reads range,
        // option, function and frequency.
        this(function, option, range, magnitude, frequency);
        this.finish(reading, reference);
    }

    public VerificationTestCase(VTEXDmmFunctionEnum function,
                                VTEXDmmFunctionOptionEnum option,
                                VTEXDmmRangeEnum range,
                                double     magnitude,
                                double     frequency) {
        this.function = function;
        this.option = option;
        this.range = range;
        this.magnitude = magnitude;
        this.frequency = frequency;

        this.reading = 0;
        this.reference = 0;
    }

    /**
     * Uses a spec multiplier of 1, so the pass window is exactly the table tolerance.
     */
    public void finish(VerificationReading reading,
            double     reference) {
        this.finish(reading, reference, 1);
    }

    public void finish(VerificationReading reading,
            double     reference,
            double specMultiplier) {
        // reference is stored before findSpec is called because totalError scales with
        // this.reference. Computing spec first would use the previous reference, or 0 on a fresh
        // case.
        this.reading = reading.value;
        this.reference = reference;
        this.refCnt = reading.refCnt;
        this.sigCnt = reading.sigCnt;
        this.zeroCnt = reading.zeroCnt;

        // Example: reference 10, a range whose doubleValue is 10, and the rev A 10 V row (0.0035,
        // 0.0007) give 10*0.000035 + 10*0.000007 = 0.00042. minimum is then 9.99958 and maximum
        // 10.00042, and a reading of 10.00021 gives error 0.00021 and errorRatio 50. If no table
        // row matches, spec is 0 and the division yields an infinite or NaN ratio rather than an
        // exception.
        double spec = findSpec()*specMultiplier;
        this.minimum = reference-spec;
        this.maximum = reference+spec;
        this.error = this.reading - reference;
        this.errorRatio = this.error/spec * 100.;
    }

    /**
     * Hardware revision B with the normal-spec flag set uses the rev B table, and revision B with
     * the flag clear uses the +24C table. Any other revision uses the rev A table.
     */
    public double findSpec() {
        if (DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
            if (CalFunction.isNormalSpecUsed) {
                return findSpecRevB();
            } else {
                return findSpecRevB_24spec();
            }
        } else {
            return findSpecRevA();
        }
    }

    /**
     * The first argument of each totalErrorPercent row is percent of reference and the second is
     * percent of range. A range with no case here, or an unmatched option in the frequency branch,
     * returns 0.
     */
    private double findSpecRevA() {
        double f = this.frequency;
        double spec = 0;
        switch (this.range) {
        case VTEXDmmDCVoltsRange100mV:   spec = totalErrorPercent(0.0150, 0.0060); break;
        case VTEXDmmDCVoltsRange1V:      spec = totalErrorPercent(0.0060, 0.0010); break;
        case VTEXDmmDCVoltsRange10V:     spec = totalErrorPercent(0.0035, 0.0007); break;
        case VTEXDmmDCVoltsRange100V:    spec = totalErrorPercent(0.0050, 0.0009); break;
        case VTEXDmmDCVoltsRange300V:    spec = totalErrorPercent(0.0055, 0.0035); break;
        // One row per ACVFreqs band: seven rows for eight edges. ACError picks the row from
        // this.frequency.
        case VTEXDmmACVoltsRange100mV:   spec = this.ACError(ACVFreqs, new double[][] { {1.00, 0.04}, {0.35, 0.04}, {0.10, 0.05}, {0.10, 0.05}, {0.60, 0.08}, {0.60, 0.08}, {5.00, 0.50} }); break;
        case VTEXDmmACVoltsRange1V:      // fall through
        case VTEXDmmACVoltsRange10V:     // fall through
        case VTEXDmmACVoltsRange100V:    spec = this.ACError(ACVFreqs, new double[][] { {1.00, 0.03}, {0.35, 0.03}, {0.06, 0.03}, {0.06, 0.03}, {0.12, 0.05}, {0.60, 0.08}, {5.00, 0.50} }); break;
        case VTEXDmmACVoltsRange300V:    spec = this.ACError(ACVFreqs, new double[][] { {1.00, 0.09}, {0.35, 0.09}, {0.06, 0.09}, {0.06, 0.09}, {0.12, 0.15}, {0.60, 0.24}, {5.00, 1.50} }); break;
        case VTEXDmmDCCurrentRange1mA:   spec = totalErrorPercent(0.0500, 0.0100); break;
        case VTEXDmmDCCurrentRange10mA:  spec = totalErrorPercent(0.0500, 0.0060); break;
        case VTEXDmmDCCurrentRange100mA: spec = totalErrorPercent(0.0500, 0.0060); break;
        case VTEXDmmDCCurrentRange1A:    spec = totalErrorPercent(0.0700, 0.0070); break;
        // The two conditions split the 3 A range at 2 A of reference magnitude, and the higher
        // band uses a larger reading term. A NaN reference matches neither branch and leaves spec
        // at 0.
        case VTEXDmmDCCurrentRange3A:    if (Math.abs(this.reference) <= 2) { spec = totalErrorPercent(0.1000, 0.0060); }
        else    if (Math.abs(this.reference) > 2) { spec = totalErrorPercent(0.2500, 0.0060); }
        break;
        // Two rows, for the 20–45 Hz and 45 Hz–20 kHz bands of ACIFreqs.
        case VTEXDmmACCurrentRange10mA:  spec = this.ACError(ACIFreqs, new double[][] {{0.60, 0.035}, {0.50, 0.03}}); break;
        case VTEXDmmACCurrentRange100mA: spec = this.ACError(ACIFreqs, new double[][] {{0.32, 0.035}, {0.25, 0.03}}); break;
        case VTEXDmmACCurrentRange1A:    spec = this.ACError(ACIFreqs, new double[][] {{0.30, 0.03},  {0.25, 0.03}}); break;
        case VTEXDmmACCurrentRange3A:    spec = this.ACError(ACIFreqs, new double[][] {{0.40, 0.03},  {0.30, 0.03}}); break;
        case VTEXDmm2WOhmsRange100Ohms:  spec = totalErrorPercent(0.1000, 0.0600); break;
        case VTEXDmm2WOhmsRange1KOhms:   spec = totalErrorPercent(0.0500, 0.0100); break;
        case VTEXDmm2WOhmsRange10KOhms:  spec = totalErrorPercent(0.0100, 0.0090); break;
        case VTEXDmm2WOhmsRange100KOhms: spec = totalErrorPercent(0.0100, 0.0009); break;
        case VTEXDmm2WOhmsRange1MOhms:   spec = totalErrorPercent(0.0250, 0.0008); break;
        case VTEXDmm2WOhmsRange10MOhms:  spec = totalErrorPercent(0.0550, 0.0010); break;
        case VTEXDmm2WOhmsRange100MOhms: spec = totalErrorPercent(0.1200, 0.0050); break;
        case VTEXDmm4WOhmsRange100Ohms:  spec = totalErrorPercent(0.0140, 0.0070); break;
        case VTEXDmm4WOhmsRange1KOhms:   spec = totalErrorPercent(0.0100, 0.0010); break;
        case VTEXDmm4WOhmsRange10KOhms:  spec = totalErrorPercent(0.0100, 0.0010); break;
        case VTEXDmm4WOhmsRange100KOhms: spec = totalErrorPercent(0.0100, 0.0009); break;
        case VTEXDmmPeriodMax:           f = 1./f; // fall through
        // Period and frequency share one ppm table keyed by gate-speed option. totalErrorPPMFreq
        // itself chooses frequency or its reciprocal from this.function.
        case VTEXDmmFrequencyMax:
            switch (this.option) {
            // Example: at 1000 Hz with the Freq function, this gives 1000*(60e-6 + 0.3e-6) =
            // 0.0603 Hz.
            case VTEXDmmFunctionOptionFreqSlow:   spec = totalErrorPPMFreq(60., 0.3); break;
            case VTEXDmmFunctionOptionFreqMedium: spec = totalErrorPPMFreq(60., 3.0); break;
            case VTEXDmmFunctionOptionFreqFast:   spec = totalErrorPPMFreq(60., 30.); break;
            }
            break;
        }
        return spec;
    }

    /**
     * Structured like the rev A table, but two-wire and four-wire resistance ranges share rows and
     * gain 10 Ω ranges. Several resistance rows also depend on the test-current option, and
     * default covers every other option.
     */
    private double findSpecRevB() {
        // Two-wire resistance adds a fixed 1 to each resistance limit below; four-wire adds
        // nothing.
        double offset = this.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes ? 1 : 0;
        double f = this.frequency;
        double spec = 0;
        switch (this.range) {
        case VTEXDmmDCVoltsRange100mV:   spec = totalErrorPercent(0.0065, 0.0026); break;
        case VTEXDmmDCVoltsRange1V:      spec = totalErrorPercent(0.0048, 0.0003); break;
        case VTEXDmmDCVoltsRange10V:     spec = totalErrorPercent(0.0043, 0.0003); break;
        case VTEXDmmDCVoltsRange100V:    spec = totalErrorPercent(0.0052, 0.0005); break;
        case VTEXDmmDCVoltsRange300V:    spec = totalErrorPercent(0.0084, 0.0009); break;
        case VTEXDmmACVoltsRange100mV:   spec = this.ACError(ACVFreqs, new double[][] { {1.00, 0.04}, {0.35, 0.04}, {0.10, 0.05}, {0.10, 0.05}, {0.60, 0.08}, {0.60, 0.08}, {5.00, 0.50} }); break;
        case VTEXDmmACVoltsRange1V:      // fall through
        case VTEXDmmACVoltsRange10V:     // fall through
        case VTEXDmmACVoltsRange100V:    spec = this.ACError(ACVFreqs, new double[][] { {1.00, 0.03}, {0.35, 0.03}, {0.06, 0.03}, {0.06, 0.03}, {0.12, 0.05}, {0.60, 0.08}, {5.00, 0.50} }); break;
        case VTEXDmmACVoltsRange300V:    spec = this.ACError(ACVFreqs, new double[][] { {1.00, 0.09}, {0.35, 0.09}, {0.06, 0.09}, {0.06, 0.09}, {0.12, 0.15}, {0.60, 0.24}, {5.00, 1.50} }); break;
        case VTEXDmmDCCurrentRange1mA:   spec = totalErrorPercent(0.0087, 0.0009); break;
        case VTEXDmmDCCurrentRange10mA:  spec = totalErrorPercent(0.0101, 0.0009); break;
        case VTEXDmmDCCurrentRange100mA: spec = totalErrorPercent(0.0108, 0.0006); break;
        case VTEXDmmDCCurrentRange1A:    spec = totalErrorPercent(0.0098, 0.0005); break;
        case VTEXDmmDCCurrentRange3A:    if (Math.abs(this.reference) <= 2) { spec = totalErrorPercent(0.0099, 0.0010); }
        else    if (Math.abs(this.reference) > 2) { spec = totalErrorPercent(0.1599, 0.0010); }
        break;
        case VTEXDmmACCurrentRange10mA:  spec = this.ACError(ACIFreqs, new double[][] {{0.60, 0.035}, {0.50, 0.03}}); break;
        case VTEXDmmACCurrentRange100mA: spec = this.ACError(ACIFreqs, new double[][] {{0.32, 0.035}, {0.25, 0.03}}); break;
        case VTEXDmmACCurrentRange1A:    spec = this.ACError(ACIFreqs, new double[][] {{0.30, 0.03},  {0.25, 0.03}}); break;
        case VTEXDmmACCurrentRange3A:    spec = this.ACError(ACIFreqs, new double[][] {{0.40, 0.03},  {0.30, 0.03}}); break;
        case VTEXDmm2WOhmsRange10Ohms:
        // Example: for a 2-wire point with reference 10 on a range whose doubleValue is 10, the
        // spec is 10*0.000288 + 10*0.000036 + 1 = 1.00324, so the fixed offset dominates. The same
        // point measured 4-wire gets only 0.00324.
        case VTEXDmm4WOhmsRange10Ohms:   spec = totalErrorPercent(0.0288, 0.0036)+offset; break;
        case VTEXDmm2WOhmsRange100Ohms:
        case VTEXDmm4WOhmsRange100Ohms:
            // Low and high test current have their own rows. Any other option, including an unset
            // one, falls to default, so resistance ranges here never return 0.
            switch (this.option) {
            case VTEXDmmFunctionOptionResTestCurrentLow: spec = totalErrorPercent(0.0066, 0.0036)+offset; break;
            case VTEXDmmFunctionOptionResTestCurrentHigh: spec = totalErrorPercent(0.0062, 0.0004)+offset; break;
            default: spec = totalErrorPercent(0.0056, 0.0004)+offset; break;
            }
            break;
        case VTEXDmm2WOhmsRange1KOhms:
        case VTEXDmm4WOhmsRange1KOhms:   spec = totalErrorPercent(0.0056, 0.0004)+offset; break;
        case VTEXDmm2WOhmsRange10KOhms:
        case VTEXDmm4WOhmsRange10KOhms:
            switch (this.option) {
            case VTEXDmmFunctionOptionResTestCurrentLow:  spec = totalErrorPercent(0.0074, 0.0004)+offset; break;
            case VTEXDmmFunctionOptionResTestCurrentHigh: spec = totalErrorPercent(0.0056, 0.0005)+offset; break;
            default:                                      spec = totalErrorPercent(0.0072, 0.0004)+offset; break;
            }
            break;
        case VTEXDmm2WOhmsRange100KOhms:
        case VTEXDmm4WOhmsRange100KOhms:  spec = totalErrorPercent(0.0072, 0.0004)+offset; break;
        case VTEXDmm2WOhmsRange1MOhms:
        case VTEXDmm4WOhmsRange1MOhms:
            switch (this.option) {
            case VTEXDmmFunctionOptionResTestCurrentLow:  spec = totalErrorPercent(0.0082, 0.0005)+offset; break;
            case VTEXDmmFunctionOptionResTestCurrentHigh: spec = totalErrorPercent(0.0096, 0.0004)+offset; break;
            default:                                      spec = totalErrorPercent(0.0459, 0.0005)+offset; break;
            }
            break;
        case VTEXDmm2WOhmsRange10MOhms:
        // Same option split as the 1 MΩ case. The default row is shared with the 1 MΩ default and
        // the 100 MΩ range.
        case VTEXDmm4WOhmsRange10MOhms:   switch (this.option) {
    case VTEXDmmFunctionOptionResTestCurrentLow:  spec = totalErrorPercent(0.0350, 0.0004)+offset; break;
    case VTEXDmmFunctionOptionResTestCurrentHigh: spec = totalErrorPercent(0.0227, 0.0005)+offset; break;
    default:                                      spec = totalErrorPercent(0.0459, 0.0005)+offset; break;
    }
    break;
        case VTEXDmm2WOhmsRange100MOhms:
        case VTEXDmm4WOhmsRange100MOhms:  spec = totalErrorPercent(0.0459, 0.0005)+offset; break;
        case VTEXDmmPeriodMax:           f = 1./f; // fall through
        case VTEXDmmFrequencyMax:
            switch (this.option) {
            case VTEXDmmFunctionOptionFreqSlow:   spec = totalErrorPPMFreq(60., 0.3); break;
            case VTEXDmmFunctionOptionFreqMedium: spec = totalErrorPPMFreq(60., 3.0); break;
            case VTEXDmmFunctionOptionFreqFast:   spec = totalErrorPPMFreq(60., 30.); break;
            }
            break;
        }
        return spec;
    }

    /**
     * Same structure and option handling as findSpecRevB, with smaller reading terms on the DC and
     * resistance rows. The AC and frequency rows match the rev B table.
     */
    private double findSpecRevB_24spec() {
        // Error book
        // Standard Error at +24C:
        double offset = this.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes ? 1 : 0;
        // The DC and resistance rows in this table do not read f.
        double f = this.frequency;
        double spec = 0;
        switch (this.range) {
        case VTEXDmmDCVoltsRange100mV:   spec = totalErrorPercent(0.0035, 0.0026); break;
        case VTEXDmmDCVoltsRange1V:      spec = totalErrorPercent(0.0012, 0.0003); break;
        case VTEXDmmDCVoltsRange10V:     spec = totalErrorPercent(0.0007, 0.0003); break;
        case VTEXDmmDCVoltsRange100V:    spec = totalErrorPercent(0.0018, 0.0005); break;
        case VTEXDmmDCVoltsRange300V:    spec = totalErrorPercent(0.0050, 0.0009); break;
        case VTEXDmmACVoltsRange100mV:   spec = this.ACError(ACVFreqs, new double[][] { {1.00, 0.04}, {0.35, 0.04}, {0.10, 0.05}, {0.10, 0.05}, {0.60, 0.08}, {0.60, 0.08}, {5.00, 0.50} }); break;
        case VTEXDmmACVoltsRange1V:      // fall through
        case VTEXDmmACVoltsRange10V:     // fall through
        case VTEXDmmACVoltsRange100V:    spec = this.ACError(ACVFreqs, new double[][] { {1.00, 0.03}, {0.35, 0.03}, {0.06, 0.03}, {0.06, 0.03}, {0.12, 0.05}, {0.60, 0.08}, {5.00, 0.50} }); break;
        case VTEXDmmACVoltsRange300V:    spec = this.ACError(ACVFreqs, new double[][] { {1.00, 0.09}, {0.35, 0.09}, {0.06, 0.09}, {0.06, 0.09}, {0.12, 0.15}, {0.60, 0.24}, {5.00, 1.50} }); break;
        case VTEXDmmDCCurrentRange1mA:   spec = totalErrorPercent(0.0076, 0.0009); break;
        case VTEXDmmDCCurrentRange10mA:  spec = totalErrorPercent(0.0091, 0.0009); break;
        case VTEXDmmDCCurrentRange100mA: spec = totalErrorPercent(0.0090, 0.0006); break;
        case VTEXDmmDCCurrentRange1A:    spec = totalErrorPercent(0.0097, 0.0005); break;
        // Same 2 A split as the other tables; above 2 A the reading term rises from 0.0095 % to
        // 0.1595 %.
        case VTEXDmmDCCurrentRange3A:    if (Math.abs(this.reference) <= 2) { spec = totalErrorPercent(0.0095, 0.0010); }
        else    if (Math.abs(this.reference) > 2) { spec = totalErrorPercent(0.1595, 0.0010); }
        break;
        case VTEXDmmACCurrentRange10mA:  spec = this.ACError(ACIFreqs, new double[][] {{0.60, 0.035}, {0.50, 0.03}}); break;
        case VTEXDmmACCurrentRange100mA: spec = this.ACError(ACIFreqs, new double[][] {{0.32, 0.035}, {0.25, 0.03}}); break;
        case VTEXDmmACCurrentRange1A:    spec = this.ACError(ACIFreqs, new double[][] {{0.30, 0.03},  {0.25, 0.03}}); break;
        case VTEXDmmACCurrentRange3A:    spec = this.ACError(ACIFreqs, new double[][] {{0.40, 0.03},  {0.30, 0.03}}); break;
        case VTEXDmm2WOhmsRange10Ohms:
        case VTEXDmm4WOhmsRange10Ohms:   spec = totalErrorPercent(0.0240, 0.0036)+offset; break;
        case VTEXDmm2WOhmsRange100Ohms:
        case VTEXDmm4WOhmsRange100Ohms:
            switch (this.option) {
            case VTEXDmmFunctionOptionResTestCurrentLow: spec = totalErrorPercent(0.0040, 0.0036)+offset; break;
            case VTEXDmmFunctionOptionResTestCurrentHigh: spec = totalErrorPercent(0.0037, 0.0004)+offset; break;
            default: spec = totalErrorPercent(0.0029, 0.0004)+offset; break;
            }
            break;
        case VTEXDmm2WOhmsRange1KOhms:
        case VTEXDmm4WOhmsRange1KOhms:   spec = totalErrorPercent(0.0029, 0.0004)+offset; break;
        case VTEXDmm2WOhmsRange10KOhms:
        case VTEXDmm4WOhmsRange10KOhms:
            switch (this.option) {
            case VTEXDmmFunctionOptionResTestCurrentLow:   spec = totalErrorPercent(0.0029, 0.0004)+offset; break;
            case VTEXDmmFunctionOptionResTestCurrentHigh:  spec = totalErrorPercent(0.0030, 0.0005)+offset; break;
            default:                                       spec = totalErrorPercent(0.0035, 0.0004)+offset; break;
            }
            break;
        case VTEXDmm2WOhmsRange100KOhms:
        case VTEXDmm4WOhmsRange100KOhms:   spec = totalErrorPercent(0.0035, 0.0004)+offset; break;
        case VTEXDmm2WOhmsRange1MOhms:
        case VTEXDmm4WOhmsRange1MOhms:
            switch (this.option) {
            case VTEXDmmFunctionOptionResTestCurrentLow:   spec = totalErrorPercent(0.0052, 0.0005)+offset; break;
            case VTEXDmmFunctionOptionResTestCurrentHigh:  spec = totalErrorPercent(0.0052, 0.0004)+offset; break;
            default:                                       spec = totalErrorPercent(0.0285, 0.0005)+offset; break;
            }
            break;
        case VTEXDmm2WOhmsRange10MOhms:
        // Low and high test current get dedicated rows. Any other option uses the 0.0285 % row,
        // which this table also uses for the 1 MΩ default and for 100 MΩ.
        case VTEXDmm4WOhmsRange10MOhms:  switch (this.option) {
    case VTEXDmmFunctionOptionResTestCurrentLow:   spec = totalErrorPercent(0.0143, 0.0004)+offset; break;
    case VTEXDmmFunctionOptionResTestCurrentHigh:  spec = totalErrorPercent(0.0120, 0.0005)+offset; break;
    default:                                       spec = totalErrorPercent(0.0285, 0.0005)+offset; break;
    }
    break;
        case VTEXDmm2WOhmsRange100MOhms:
        case VTEXDmm4WOhmsRange100MOhms:   spec = totalErrorPercent(0.0285, 0.0005)+offset; break;
        case VTEXDmmPeriodMax:           f = 1./f; // fall through
        case VTEXDmmFrequencyMax:
            switch (this.option) {
            case VTEXDmmFunctionOptionFreqSlow:   spec = totalErrorPPMFreq(60., 0.3); break;
            case VTEXDmmFunctionOptionFreqMedium: spec = totalErrorPPMFreq(60., 3.0); break;
            case VTEXDmmFunctionOptionFreqFast:   spec = totalErrorPPMFreq(60., 30.); break;
            }
            break;
        }
        return spec;
    }

    /**
     * Band edges in hertz, ascending. A table passed with this array needs one row per adjacent
     * pair of edges, seven in all.
     */
    private static final double ACVFreqs[] = { 3, 5, 20, 45, 2.0e4, 5.0e4, 1.0e5, 3.0e5 };
    /**
     * Three edges give two bands, matching the two-row AC current tables.
     */
    private static final double ACIFreqs[] = { 20, 45, 2.0e4 };
    /**
     * Finds the band containing this.frequency. Bands are half-open [lo, hi) except the last,
     * which is closed, and an exact interior edge takes the smaller spec of its two bands. Trace
     * with ACVFreqs: 1000 Hz matches at index 3 (45 ≤ 1000 < 20000) and uses values[3]. 20 Hz hits
     * freqs[2] == 20 and returns the smaller of values[1] and values[2]. 3 Hz uses values[0], and
     * 300 kHz reaches the closed last band and uses values[6]. Below the first edge or above the
     * last, the method returns 0.
     */
    private double ACError(double[] freqs, double[][] values) {
        for (int f = 0; f < freqs.length-1; ++f) {
            // The f > 0 guard stops the lowest edge from reading values[-1], so 3 Hz falls through
            // to the interval test instead.
            if (f > 0 && freqs[f] == this.frequency) {
                return Math.min(totalErrorPercent(values[f-1][0], values[f-1][1]),
                        totalErrorPercent(values[f][0], values[f][1]));
            } else if (
                    (freqs[f] <= this.frequency && this.frequency < freqs[f+1]) ||
                    (f == freqs.length-2 && this.frequency <= freqs[f+1])) {
                return totalErrorPercent(values[f][0], values[f][1]);
            }
        }
        return 0;
    }

    /**
     * Converts the ppm terms to fractions and scales them by the signal frequency, or by its
     * reciprocal when the function is not Freq. Example: a non-Freq function at 1000 Hz with 60
     * and 0.3 ppm gives 0.001*60.3e-6 = 6.03e-8. A frequency of 0 makes the reciprocal infinite.
     */
    private double totalErrorPPMFreq(double readingPPM, double offsetPPM) {
        double reading = readingPPM * 1e-6;
        double offset = offsetPPM * 1e-6;
        double f = this.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionFreq
                ? this.frequency : 1./this.frequency;
        return f * (reading + offset);
    }

    /**
     * Both table values are in percent, so 0.0035 becomes 0.000035 before totalError uses it.
     */
    private double totalErrorPercent(double readingPercent, double rangePercent) {
        return totalError(readingPercent / 100., rangePercent / 100.);
    }

    /**
     * Spec is the reference times the reading fraction plus the range's doubleValue times the
     * range fraction. DC volts and DC current use the absolute reference, so a negative DC point
     * still gets a positive window. Other functions use the signed reference.
     */
    private double totalError(double readingError, double rangeError) {
        boolean dc = this.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts
                || this.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent;
        return (dc ? Math.abs(this.reference) : this.reference) * readingError +
                (this.range.doubleValue() * rangeError);
    }

    /**
     * Sixteen column names, in the same order as the values from report. A change to either method
     * must be mirrored in the other.
     */
    public static String[] reportHead() {
        return new String[] {
                "Function",
                "Option",
                "Range",
                "Magnitude",
                "Frequency",

                "Reading",
                "Reference",
                "Minimum",
                "Maximum",
                "Error",
                "Error Ratio",
                "Pass/Fail",
                "refCnt",
                "sigCnt",
                "zeroCnt",
        };
    }
    /**
     * Setup values print with %f, and measured values with twelve-digit scientific notation so
     * small errors stay visible. The PASS test includes both bounds. function, option and range
     * must be non-null, or toString throws.
     */
    public String[] report() {
        return new String[] {
                this.function.toString(),
                this.option.toString(),
                this.range.toString(),
                String.format("%f", this.magnitude),
                String.format("%f", this.frequency),

                String.format("%.12e", this.reading),
                String.format("%.12e", this.reference),
                String.format("%.12e", this.minimum),
                String.format("%.12e", this.maximum),
                String.format("%.12e", this.error),
                String.format("%6.4f%%", this.errorRatio),
                this.reading >= this.minimum && this.reading <= this.maximum ? "PASS" : "FAIL",
                        String.format("%d", this.refCnt),
                        String.format("%d", this.sigCnt),
                        String.format("%d", this.zeroCnt),
        };
    }

    /** Parse a VerificationTestCase from a line of CSV */
    public static VerificationTestCase fromStrings(String[] strings) throws IOException {
        VTEXDmmFunctionEnum function = null;
        VTEXDmmFunctionOptionEnum option = null;
        VTEXDmmRangeEnum range = null;
        double magnitude;
        double frequency;

        // Requires exactly five fields, the layout saveCSV writes. A blank line, extra columns or
        // a comma inside a value all fail here.
        if (strings.length != 5) {
            throw new IOException(String.format("Wrong number of values: Expected 5, got %d", strings.length));
        }
        // Names are matched against the enum's toString after trimming. If two constants printed
        // the same text, the last one would win.
        for (VTEXDmmFunctionEnum f : VTEXDmmFunctionEnum.values()) {
            if (f.toString().equals(strings[0].trim())) {
                function = f;
            }
        }
        if (function == null) {
            throw new IOException(String.format("Unknown function: %s", strings[0]));
        }
        // Only options that DmmCore.optionsFor returns for the parsed function are accepted, so a
        // valid option name paired with the wrong function is rejected as unknown.
        for (VTEXDmmFunctionOptionEnum o : DmmCore.optionsFor(function)) {
            if (o.toString().equals(strings[1].trim())) {
                option = o;
            }
        }
        if (option == null) {
            throw new IOException(String.format("Unknown option: %s", strings[1]));
        }
        // Ranges are likewise limited to those DmmCore.rangesFor returns for the function.
        for (VTEXDmmRangeEnum r : DmmCore.rangesFor(function)) {
            if (r.toString().equals(strings[2].trim())) {
                range = r;
            }
        }
        if (range == null) {
            throw new IOException(String.format("Unknown range: %s", strings[2]));
        }
        // Parse failures are rethrown as IOException, so callers handle one exception type for
        // every malformed line.
        try {
            magnitude = Double.valueOf(strings[3].trim());
        } catch (NumberFormatException e) {
            throw new IOException(String.format("Unable to parse magnitude value: %s", strings[3]));
        }
        try {
            frequency = Double.valueOf(strings[4].trim());
        } catch (NumberFormatException e) {
            throw new IOException(String.format("Unable to parse frequency value: %s", strings[4]));
        }

        // The result fields stay zero. The case must still be measured and passed to finish.
        return new VerificationTestCase(function, option, range,
                magnitude, frequency);
    }

    /**
     * Each line becomes one case, with no header skipping. The first bad line aborts the whole
     * load with that line's IOException. The reader is not closed here, so the caller owns it.
     */
    public static List<VerificationTestCase> loadCSV(BufferedReader file) throws IOException {
        ArrayList<VerificationTestCase> cases = new ArrayList<VerificationTestCase>();
        String line = file.readLine();
        while (line != null) {
            cases.add(VerificationTestCase.fromStrings(line.split(",")));
            line = file.readLine();
        }
        return cases;
    }

    public static List<VerificationTestCase> loadCSV(File file) throws IOException {
        // try-with-resources closes the stream even when parsing throws. Decoding uses the
        // platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            return loadCSV(reader);
        }
    }

    /**
     * The resource is looked up relative to DefaultSfp's package, as
     * dmm/calibration/<type>Tests.csv. If it is missing, getResourceAsStream returns null and the
     * InputStreamReader constructor throws NullPointerException, which the catch below turns into
     * an IOException.
     */
    public static List<VerificationTestCase> loadDefaults(String type) throws IOException {
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            DefaultSfp.class
                            .getResourceAsStream("dmm/calibration/" + type + "Tests.csv")))) {
                return loadCSV(reader);
            }
        } catch (Exception e) {
            // Any failure, including parse errors from loadCSV, is printed and then rethrown as
            // one IOException that names the type and keeps the cause.
            e.printStackTrace();
            throw new IOException("Unable to load default test cases for " + type + ": " + e.getMessage(), e);
        }
    }

    /**
     * Opens the file for overwrite with UTF-8 encoding. The overload it delegates to closes the
     * writer.
     */
    public static void saveCSV(File file, List<VerificationTestCase> cases) throws IOException {

        saveCSV(new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), "UTF8")), cases);
    }

    /**
     * Takes ownership of the writer: it is closed in the finally block even if a write fails, so
     * callers must not reuse it.
     */
    public static void saveCSV(BufferedWriter file, List<VerificationTestCase> cases) throws IOException {

        try {
        for (VerificationTestCase c : cases) {
            // The columns follow the order fromStrings expects, and Double.toString round-trips
            // exactly through Double.valueOf. Names must not contain commas, or they will split
            // into extra columns on load.
            file.write(String.format("%s,%s,%s,%s,%s\n",
                    c.function.toString(),
                    c.option.toString(),
                    c.range.toString(),
                    Double.toString(c.magnitude),
                    Double.toString(c.frequency)));
        }
        } finally {
            file.close();
        }
    }
}
