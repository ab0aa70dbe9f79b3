package ex.spec;

import ex.Client;

/**
 * Enums of the DMM commands in Dmm. Each intValue is the code on the wire.
 */
public class DmmConstants {

    private DmmConstants() {
    }

    /**
     * Units of the aperture time, as answered by dmmGetApertureTimeUnits.
     */
    public static enum VTEXDmmApertureTimeUnitsEnum implements Client.IntValue {
        VTEXDmmApertureTimeUnitsSeconds(0);

        private final int value;

        private VTEXDmmApertureTimeUnitsEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

    /**
     * Auto zero modes, as sent by dmmSetAutoZeroMode and read back by dmmGetAutoZeroMode.
     */
    public static enum VTEXDmmAutoZeroEnum implements Client.IntValue {
        VTEXDmmAutoZeroOff(0, "Off"),
        VTEXDmmAutoZeroOn(1, "On"),
        VTEXDmmAutoZeroOnce(2, "Once");

        private final int value;
        private final String text;

        private VTEXDmmAutoZeroEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Functions of the calibration constants, sent by dmmSetCalData and dmmGetCalData.
     */
    public static enum VTEXDmmCalibrationFunctionEnum implements Client.IntValue {
        VTEXDmmCalibrationFunctionGMUX(0),
        VTEXDmmCalibrationFunctionDCVolts(1),
        VTEXDmmCalibrationFunctionDCCurrent(2),
        VTEXDmmCalibrationFunction2WireRes(3),
        VTEXDmmCalibrationFunction4WireRes(4),
        VTEXDmmCalibrationFunctionACFilter(5),
        VTEXDmmCalibrationFunctionACVolts(6),
        VTEXDmmCalibrationFunctionACCurrent(7),
        VTEXDmmCalibrationFunctionInfo(8);

        private final int value;

        private VTEXDmmCalibrationFunctionEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

    /**
     * Options of the calibration constants, sent by dmmSetCalData and dmmGetCalData.
     */
    public static enum VTEXDmmCalibrationFunctionOptionEnum implements Client.IntValue {
        VTEXDmmCalibrationFunctionOptionNone(0),
        VTEXDmmCalibrationFunctionOptionNoProbe(1),
        VTEXDmmCalibrationFunctionOptionExternalProbe(2),
        VTEXDmmCalibrationFunctionOptionLowTestCurrent(3),
        VTEXDmmCalibrationFunctionOptionHighTestCurrent(4),
        VTEXDmmCalibrationFunctionOptionSlowFilter(5),
        VTEXDmmCalibrationFunctionOptionMediumFilter(6),
        VTEXDmmCalibrationFunctionOptionFastFilter(7);

        private final int value;

        private VTEXDmmCalibrationFunctionOptionEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

    /**
     * Items of the calibration constants, sent by dmmSetCalData and dmmGetCalData. Date and
     * DueDate are read and written by dmmGetCalDate, dmmSetCalDate and the due date operations.
     */
    public static enum VTEXDmmCalibrationItemEnum implements Client.IntValue {
        VTEXDmmCalibrationItemNoItem(0),
        VTEXDmmCalibrationItemGain(1),
        VTEXDmmCalibrationItemPositiveGain(2),
        VTEXDmmCalibrationItemNegativeGain(3),
        VTEXDmmCalibrationItemOffset(4),
        VTEXDmmCalibrationItemDACCompensation(5),
        VTEXDmmCalibrationItemR10M(6),
        VTEXDmmCalibrationItemISRC(7),
        VTEXDmmCalibrationItemK1(8),
        VTEXDmmCalibrationItemK2(9),
        VTEXDmmCalibrationItemK4(10),
        VTEXDmmCalibrationItemInternalTemp(11),
        VTEXDmmCalibrationItemExternalTemp(12),
        VTEXDmmCalibrationItemDate(13),
        VTEXDmmCalibrationItemDueDate(14);

        private final int value;

        private VTEXDmmCalibrationItemEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

    /**
     * Content of the readings FIFO, as sent by dmmSetDataType. Debug adds the counts that
     * dmmReadFifoEx returns.
     */
    public static enum VTEXDmmDataTypeEnum implements Client.IntValue {
        VTEXDmmDataTypeDataAndTimestamp(0),
        VTEXDmmDataTypeDebug(1);

        private final int value;

        private VTEXDmmDataTypeEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

    /**
     * Measurement functions, as sent by dmmSetFunction and read back by dmmGetFunction and with the
     * readings. toString is the text of configurations and test point files.
     */
    public static enum VTEXDmmFunctionEnum implements Client.IntValue {
        VTEXDmmFunctionDCVolts(0, "DC Volts"),
        VTEXDmmFunctionACVolts(1, "AC Volts"),
        VTEXDmmFunctionDCCurrent(2, "DC Current"),
        VTEXDmmFunctionACCurrent(3, "AC Current"),
        VTEXDmmFunction2WireRes(4, "2-Wire Resistance"),
        VTEXDmmFunction4WireRes(5, "4-Wire Resistance"),
        VTEXDmmFunctionFreq(6, "Frequency"),
        VTEXDmmFunctionPeriod(7, "Period"),
        VTEXDmmFunctionTemperature(8, "Temperature"),
        VTEXDmmFunctionACPlusDCVolts(9, "AC+DC Volts"),
        VTEXDmmFunctionACPlusDCCurrent(10, "AC+DC Current");

        private final int value;
        private final String text;

        private VTEXDmmFunctionEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Function options, as sent by dmmSetFunctionOption and read back by dmmGetFunctionOption and
     * with the readings. toString is the text of configurations and test point files.
     */
    public static enum VTEXDmmFunctionOptionEnum implements Client.IntValue {
        VTEXDmmFunctionOptionNone(0, "None"),
        VTEXDmmFunctionOptionDCExtProbeOff(1, "External Probe Off"),
        VTEXDmmFunctionOptionDCExtProbeOn(2, "External Probe On"),
        VTEXDmmFunctionOptionACFilterLow(3, "Low Filter"),
        VTEXDmmFunctionOptionACFilterMedium(4, "Medium Filter"),
        VTEXDmmFunctionOptionACFilterHigh(5, "High Filter"),
        VTEXDmmFunctionOptionResTestCurrentLow(6, "Low Test Current"),
        VTEXDmmFunctionOptionResTestCurrentHigh(7, "High Test Current"),
        VTEXDmmFunctionOptionFreqFast(8, "Fast"),
        VTEXDmmFunctionOptionFreqMedium(9, "Medium"),
        VTEXDmmFunctionOptionFreqSlow(10, "Slow"),
        VTEXDmmFunctionOptionFreqUser(11, "User");

        private final int value;
        private final String text;

        private VTEXDmmFunctionOptionEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Measurement inputs, as sent by dmmSetInput and read back by dmmGetInput.
     */
    public static enum VTEXDmmInputSelectEnum implements Client.IntValue {
        VTEXDmmInputSelectFrontPanel(0, "Front Panel"),
        VTEXDmmInputSelectBackplane(1, "Backplane");

        private final int value;
        private final String text;

        private VTEXDmmInputSelectEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Destinations of the measurement complete signal, as sent by dmmSetMeasComplete and read back
     * by dmmGetMeasComplete. A text starting with BPL is the name of that LXI sync backplane line.
     */
    public static enum VTEXDmmMeasCompleteDestEnum implements Client.IntValue {
        VTEXDmmMeasCompleteDestNone(0, "None"),
        VTEXDmmMeasCompleteDestExternal(1, "External"),
        VTEXDmmMeasCompleteDestBPL0(2, "BPL0"),
        VTEXDmmMeasCompleteDestBPL1(3, "BPL1"),
        VTEXDmmMeasCompleteDestBPL2(4, "BPL2"),
        VTEXDmmMeasCompleteDestBPL3(5, "BPL3"),
        VTEXDmmMeasCompleteDestBPL4(6, "BPL4"),
        VTEXDmmMeasCompleteDestBPL5(7, "BPL5"),
        VTEXDmmMeasCompleteDestBPL6(8, "BPL6"),
        VTEXDmmMeasCompleteDestBPL7(9, "BPL7");

        private final int value;
        private final String text;

        private VTEXDmmMeasCompleteDestEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Units of a measurement reference, as sent by dmmSetMeasUnits and dmmSetMeasReference.
     */
    public static enum VTEXDmmOptionalMeasurementUnitsEnum implements Client.IntValue {
        ;

        private final int value;

        private VTEXDmmOptionalMeasurementUnitsEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

    /**
     * Range delay code sent by dmmSetRangeDelay in place of a delay in seconds, and read back by
     * dmmGetRangeDelay.
     */
    public static enum VTEXDmmRangeDelayEnum implements Client.IntValue {
        VTEXDmmRangeAutoDelayOn(-1);

        private final int value;

        private VTEXDmmRangeDelayEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

    /**
     * Thermocouple reference junction types, as sent by dmmSetRefJunctionType and read back by
     * dmmGetRefJunctionType. External uses readings saved with dmmSetIsCJC.
     */
    public static enum VTEXDmmRefJunctionTypeEnum implements Client.IntValue {
        VTEXDmmRefJunctionTypeInternal(0, "Internal"),
        VTEXDmmRefJunctionTypeExternal(1, "External"),
        VTEXDmmRefJunctionTypeFixed(2, "Fixed");

        private final int value;
        private final String text;

        private VTEXDmmRefJunctionTypeEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * RTD types, as sent by dmmSetRTDType and read back by dmmGetRTDType. User takes the
     * resistance and coefficients set by the user.
     */
    public static enum VTEXDmmRtdTypeEnum implements Client.IntValue {
        VTEXDmmRtdTypePt385(0, "PT385"),
        VTEXDmmRtdTypePt3916(1, "PT3916"),
        VTEXDmmRtdTypeUser(2, "User");

        private final int value;
        private final String text;

        private VTEXDmmRtdTypeEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Destinations of the limit exceeded signal, as sent by dmmSetSampleLimitDest and read back by
     * dmmGetSampleLimitDest. A text starting with BPL is the name of that LXI sync backplane line.
     */
    public static enum VTEXDmmSampleLimitDestEnum implements Client.IntValue {
        VTEXDmmSampleLimitDestNone(0, "None"),
        VTEXDmmSampleLimitDestExternal(1, "External"),
        VTEXDmmSampleLimitDestBPL0(2, "BPL0"),
        VTEXDmmSampleLimitDestBPL1(3, "BPL1"),
        VTEXDmmSampleLimitDestBPL2(4, "BPL2"),
        VTEXDmmSampleLimitDestBPL3(5, "BPL3"),
        VTEXDmmSampleLimitDestBPL4(6, "BPL4"),
        VTEXDmmSampleLimitDestBPL5(7, "BPL5"),
        VTEXDmmSampleLimitDestBPL6(8, "BPL6"),
        VTEXDmmSampleLimitDestBPL7(9, "BPL7");

        private final int value;
        private final String text;

        private VTEXDmmSampleLimitDestEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Sample trigger sources, as sent by dmmSetSampleSource and read back by dmmGetSampleSource. A
     * text starting with BPL is the name of that LXI sync backplane line.
     */
    public static enum VTEXDmmSampleTriggerEnum implements Client.IntValue {
        VTEXDmmSampleTriggerImmediate(0, "Immediate"),
        VTEXDmmSampleTriggerExternal(1, "External"),
        VTEXDmmSampleTriggerSwTrigFunc(2, "Software"),
        VTEXDmmSampleTriggerBPL0(3, "BPL0"),
        VTEXDmmSampleTriggerBPL1(4, "BPL1"),
        VTEXDmmSampleTriggerBPL2(5, "BPL2"),
        VTEXDmmSampleTriggerBPL3(6, "BPL3"),
        VTEXDmmSampleTriggerBPL4(7, "BPL4"),
        VTEXDmmSampleTriggerBPL5(8, "BPL5"),
        VTEXDmmSampleTriggerBPL6(9, "BPL6"),
        VTEXDmmSampleTriggerBPL7(10, "BPL7");

        private final int value;
        private final String text;

        private VTEXDmmSampleTriggerEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Sample trigger slopes, as sent by dmmSetSampleSlope. dmmGetSampleSlope is read back with
     * VTEXDmmTriggerSlopeEnum, so the codes are the same.
     */
    public static enum VTEXDmmSampleTriggerSlopeEnum implements Client.IntValue {
        VTEXDmmSampleTriggerSlopePositive(0, "Positive"),
        VTEXDmmSampleTriggerSlopeNegative(1, "Negative");

        private final int value;
        private final String text;

        private VTEXDmmSampleTriggerSlopeEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Measurement states, as answered by dmmGetState.
     */
    public static enum VTEXDmmStateEnum implements Client.IntValue {
        VTEXDmmStateIdle(0, "Idle"),
        VTEXDmmStateWaitingForTrigger(1, "Waiting for Trigger"),
        VTEXDmmStateMeasuring(2, "Measuring");

        private final int value;
        private final String text;

        private VTEXDmmStateEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Thermocouple types, as sent by dmmSetThermocoupleType and read back by
     * dmmGetThermocoupleType.
     */
    public static enum VTEXDmmThermocoupleTypeEnum implements Client.IntValue {
        VTEXDmmThermocoupleTypeB(0, "B"),
        VTEXDmmThermocoupleTypeC(1, "C"),
        VTEXDmmThermocoupleTypeD(2, "D"),
        VTEXDmmThermocoupleTypeE(3, "E"),
        VTEXDmmThermocoupleTypeG(4, "G"),
        VTEXDmmThermocoupleTypeJ(5, "J"),
        VTEXDmmThermocoupleTypeK(6, "K"),
        VTEXDmmThermocoupleTypeN(7, "N"),
        VTEXDmmThermocoupleTypeR(8, "R"),
        VTEXDmmThermocoupleTypeS(9, "S"),
        VTEXDmmThermocoupleTypeT(10, "T"),
        VTEXDmmThermocoupleTypeU(11, "U"),
        VTEXDmmThermocoupleTypeV(12, "V");

        private final int value;
        private final String text;

        private VTEXDmmThermocoupleTypeEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Temperature transducer types, as sent by dmmSetTransducerType and read back by
     * dmmGetTransducerType.
     */
    public static enum VTEXDmmTransducerTypeEnum implements Client.IntValue {
        VTEXDmmTransducerTypeThermocouple(0, "Thermocouple"),
        VTEXDmmTransducerTypeThermistor(1, "Thermistor"),
        VTEXDmmTransducerType2WireRtd(2, "2-Wire RTD"),
        VTEXDmmTransducerType3WireRtd(3, "3-Wire RTD"),
        VTEXDmmTransducerType4WireRtd(4, "4-Wire RTD");

        private final int value;
        private final String text;

        private VTEXDmmTransducerTypeEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Trigger delay code sent by dmmSetTriggerDelay in place of a delay in seconds, and read back
     * by dmmGetTriggerDelay. intValue and doubleValue give the same number.
     */
    public static enum VTEXDmmTriggerDelayEnum implements Client.IntValue, Client.DoubleValue {
        VTEXDmmTriggerDelayAutoDelayOn(-1);

        private final int value;

        private VTEXDmmTriggerDelayEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public double doubleValue() {
            return value;
        }
    }

    /**
     * Trigger slopes, as sent by dmmSetTriggerSlope and read back by dmmGetTriggerSlope and
     * dmmGetSampleSlope.
     */
    public static enum VTEXDmmTriggerSlopeEnum implements Client.IntValue {
        VTEXDmmTriggerSlopePositive(0, "Positive"),
        VTEXDmmTriggerSlopeNegative(1, "Negative");

        private final int value;
        private final String text;

        private VTEXDmmTriggerSlopeEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Trigger sources, as sent by dmmSetTriggerSource and read back by dmmGetTriggerSource. A text
     * starting with BPL is the name of that LXI sync backplane line.
     */
    public static enum VTEXDmmTriggerSourceEnum implements Client.IntValue {
        VTEXDmmTriggerSourceImmediate(0, "Immediate"),
        VTEXDmmTriggerSourceExternal(1, "External"),
        VTEXDmmTriggerSourceSwTrigFunc(2, "Software"),
        VTEXDmmTriggerSourceBPL0(3, "BPL0"),
        VTEXDmmTriggerSourceBPL1(4, "BPL1"),
        VTEXDmmTriggerSourceBPL2(5, "BPL2"),
        VTEXDmmTriggerSourceBPL3(6, "BPL3"),
        VTEXDmmTriggerSourceBPL4(7, "BPL4"),
        VTEXDmmTriggerSourceBPL5(8, "BPL5"),
        VTEXDmmTriggerSourceBPL6(9, "BPL6"),
        VTEXDmmTriggerSourceBPL7(10, "BPL7");

        private final int value;
        private final String text;

        private VTEXDmmTriggerSourceEnum(int value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

}
