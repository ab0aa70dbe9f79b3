/*
 * Describes the DMM command set as paired request and reply templates, plus the enums whose values
 * travel in their arguments. Req holds what is sent: an opcode and the argument types, with no
 * return slot. Resp holds the reply of the same name: the complemented opcode, a leading Integer
 * status at index 0, and the payload types after it. Both expose these through the four
 * Client.OperationTemplate getters, so a caller passes a constant to Client.opCreate, as
 * TriggerPanel does with its own templates. The value enums turn settings such as ranges and
 * thermistor types into the int or double sent on the wire.
 */
package ex.spec;

import ex.Client;

/**
 * Operation templates and enums for the DMM commands.
 */
public class Dmm {

    /**
     * The private constructor keeps Dmm from being created; it only groups the nested enums.
     */
    private Dmm() {
    }

    /**
     * Response templates. Each opcode is the bitwise complement of the Req opcode with the same
     * name: ~0x0002_0000 is -131073 for dmmNull. Keep this relation when adding a command to both
     * enums.
     */
    public static enum Resp implements Client.OperationTemplate {
        /**
         * Every entry is built with retIndex 0 and retVal Integer 0, and lists Integer.class
         * first. So slot 0 is always the Integer marked as the return slot, and the payload
         * starts at 1.
         */
        dmmNull(-131073, 0, Integer.valueOf(0), Integer.class),

        /**
         * Worked pairing: Req.dmmGetHardwareRev is 0x0002_0001, which is 131073, and ~131073 is
         * -131074. The reply carries one Integer payload at index 1.
         */
        dmmGetHardwareRev(-131074, 0, Integer.valueOf(0), Integer.class, Integer.class),

        /**
         * The temperature comes back as a Double at index 1, after the status Integer.
         */
        dmmGetTemperature(-131075, 0, Integer.valueOf(0), Integer.class, Double.class),

        /**
         * Set commands, from here to dmmSetSampleLowLimit, reply with the status Integer alone and
         * no payload.
         */
        dmmSetFunction(-131076, 0, Integer.valueOf(0), Integer.class),

        dmmSetFunctionOption(-131077, 0, Integer.valueOf(0), Integer.class),

        dmmSetRange(-131078, 0, Integer.valueOf(0), Integer.class),

        dmmSetResolution(-131079, 0, Integer.valueOf(0), Integer.class),

        dmmSetInput(-131080, 0, Integer.valueOf(0), Integer.class),

        dmmSetApertureTime(-131081, 0, Integer.valueOf(0), Integer.class),

        dmmSetRangeDelay(-131082, 0, Integer.valueOf(0), Integer.class),

        dmmSetAutoZeroMode(-131083, 0, Integer.valueOf(0), Integer.class),

        dmmSetPowerLineFrequency(-131084, 0, Integer.valueOf(0), Integer.class),

        dmmSetMeasUnits(-131085, 0, Integer.valueOf(0), Integer.class),

        dmmSetMeasReference(-131086, 0, Integer.valueOf(0), Integer.class),

        dmmSetGain(-131087, 0, Integer.valueOf(0), Integer.class),

        dmmSetOffset(-131088, 0, Integer.valueOf(0), Integer.class),

        dmmSetVoltageRange(-131089, 0, Integer.valueOf(0), Integer.class),

        dmmSetFrequencyMin(-131090, 0, Integer.valueOf(0), Integer.class),

        dmmSetFrequencyMax(-131091, 0, Integer.valueOf(0), Integer.class),

        dmmSetTransducerType(-131092, 0, Integer.valueOf(0), Integer.class),

        dmmSetThermocoupleType(-131093, 0, Integer.valueOf(0), Integer.class),

        dmmSetRefJunctionType(-131094, 0, Integer.valueOf(0), Integer.class),

        dmmSetFixedRefJunction(-131095, 0, Integer.valueOf(0), Integer.class),

        dmmSetThermistorResistance(-131096, 0, Integer.valueOf(0), Integer.class),

        dmmSetThermistorA(-131097, 0, Integer.valueOf(0), Integer.class),

        dmmSetThermistorB(-131098, 0, Integer.valueOf(0), Integer.class),

        dmmSetThermistorC(-131099, 0, Integer.valueOf(0), Integer.class),

        dmmSetRTDType(-131100, 0, Integer.valueOf(0), Integer.class),

        dmmSetRTDResistance(-131101, 0, Integer.valueOf(0), Integer.class),

        dmmSetRTDAlpha(-131102, 0, Integer.valueOf(0), Integer.class),

        dmmSetRTDBeta(-131103, 0, Integer.valueOf(0), Integer.class),

        dmmSetRTDDelta(-131104, 0, Integer.valueOf(0), Integer.class),

        dmmSetIsCJC(-131105, 0, Integer.valueOf(0), Integer.class),

        dmmSetTriggerSource(-131106, 0, Integer.valueOf(0), Integer.class),

        dmmSetTriggerSlope(-131107, 0, Integer.valueOf(0), Integer.class),

        dmmSetTriggerCount(-131108, 0, Integer.valueOf(0), Integer.class),

        dmmSetTriggerDelay(-131109, 0, Integer.valueOf(0), Integer.class),

        dmmSetTriggerBuffered(-131110, 0, Integer.valueOf(0), Integer.class),

        dmmSetSampleSource(-131111, 0, Integer.valueOf(0), Integer.class),

        dmmSetSampleSlope(-131112, 0, Integer.valueOf(0), Integer.class),

        dmmSetSampleCount(-131113, 0, Integer.valueOf(0), Integer.class),

        dmmSetSampleDelay(-131114, 0, Integer.valueOf(0), Integer.class),

        dmmSetSampleInterval(-131115, 0, Integer.valueOf(0), Integer.class),

        dmmSetMeasComplete(-131116, 0, Integer.valueOf(0), Integer.class),

        dmmSetSampleLimitDest(-131117, 0, Integer.valueOf(0), Integer.class),

        dmmSetSampleHighLimit(-131118, 0, Integer.valueOf(0), Integer.class),

        dmmSetSampleLowLimit(-131119, 0, Integer.valueOf(0), Integer.class),

        /**
         * Control commands such as abort, initiate, software trigger and clear FIFO also reply
         * with the status alone.
         */
        dmmAbort(-131120, 0, Integer.valueOf(0), Integer.class),

        dmmInitiate(-131121, 0, Integer.valueOf(0), Integer.class),

        dmmSendSoftwareTrig(-131122, 0, Integer.valueOf(0), Integer.class),

        dmmClearFifo(-131123, 0, Integer.valueOf(0), Integer.class),

        dmmSaveConfiguration(-131124, 0, Integer.valueOf(0), Integer.class),

        dmmLoadConfiguration(-131125, 0, Integer.valueOf(0), Integer.class),

        dmmDeleteConfiguration(-131126, 0, Integer.valueOf(0), Integer.class),

        dmmDeleteAllConfigurations(-131127, 0, Integer.valueOf(0), Integer.class),

        /**
         * The reply has three payload values: an Integer at index 1, a String at index 2 and an
         * int[] at index 3.
         */
        dmmGetListOfConfigurations(-131128, 0, Integer.valueOf(0), Integer.class, Integer.class,
                String.class, int[].class),

        dmmGetJsonConfiguration(-131129, 0, Integer.valueOf(0), Integer.class, String.class),

        dmmSetCalDate(-131130, 0, Integer.valueOf(0), Integer.class),

        dmmSetCalDueDate(-131131, 0, Integer.valueOf(0), Integer.class),

        /**
         * Three Integer payload values, at indices 1 to 3. dmmGetCalDueDate has the same shape.
         */
        dmmGetCalDate(-131132, 0, Integer.valueOf(0), Integer.class, Integer.class, Integer.class,
                Integer.class),

        dmmGetCalDueDate(-131133, 0, Integer.valueOf(0), Integer.class, Integer.class,
                Integer.class, Integer.class),

        dmmSetCalData(-131134, 0, Integer.valueOf(0), Integer.class),

        /**
         * The reading is a Float at index 1. The matching request, dmmGetCalData, sends four
         * arguments but no Float.
         */
        dmmGetCalData(-131135, 0, Integer.valueOf(0), Integer.class, Float.class),

        dmmSetLowFreqACCalBypassK2(-131136, 0, Integer.valueOf(0), Integer.class),

        dmmSetDataType(-131137, 0, Integer.valueOf(0), Integer.class),

        dmmLoadCalData(-131138, 0, Integer.valueOf(0), Integer.class),

        dmmSaveCalData(-131139, 0, Integer.valueOf(0), Integer.class),

        dmmEnterCalMode(-131140, 0, Integer.valueOf(0), Integer.class),

        dmmExitCalMode(-131141, 0, Integer.valueOf(0), Integer.class),

        /**
         * Each getter from here on replies with a single payload at index 1. Its type matches the
         * argument of the setter with the same name, for example Double for dmmGetRange and
         * dmmSetRange.
         */
        dmmGetApertureTimeUnits(-131142, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetApertureTime(-131143, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetRangeDelay(-131144, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetAutoZeroMode(-131145, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetPowerLineFrequency(-131146, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetGain(-131147, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetOffset(-131148, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetTransducerType(-131149, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetThermocoupleType(-131150, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetRefJunctionType(-131151, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetFixedRefJunction(-131152, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetThermistorResistance(-131153, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetThermistorA(-131154, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetThermistorB(-131155, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetThermistorC(-131156, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetRTDType(-131157, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetRTDResistance(-131158, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetRTDAlpha(-131159, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetRTDBeta(-131160, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetRTDDelta(-131161, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetIsCJC(-131162, 0, Integer.valueOf(0), Integer.class, Boolean.class),

        dmmGetFunction(-131163, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetFunctionOption(-131164, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetRange(-131165, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetResolution(-131166, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetActualRange(-131167, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetInput(-131168, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetState(-131169, 0, Integer.valueOf(0), Integer.class, Integer.class),

        /**
         * Eight entries: status at 0, a Double at 1, four Integers at 2 to 5, a Byte at 6 and a
         * Double at 7.
         */
        dmmGetRecentReadingEx(-131170, 0, Integer.valueOf(0), Integer.class, Double.class,
                Integer.class, Integer.class, Integer.class, Integer.class, Byte.class,
                Double.class),

        dmmGetFifoCount(-131171, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetTriggerSource(-131172, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetTriggerSlope(-131173, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetTriggerCount(-131174, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetTriggerDelay(-131175, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetTriggerBuffered(-131176, 0, Integer.valueOf(0), Integer.class, Boolean.class),

        /**
         * Float, like the Float that dmmSetSampleHighLimit and dmmSetSampleLowLimit send, while
         * most numeric getters here use Double.
         */
        dmmGetSampleHighLimit(-131177, 0, Integer.valueOf(0), Integer.class, Float.class),

        dmmGetSampleLowLimit(-131178, 0, Integer.valueOf(0), Integer.class, Float.class),

        dmmGetSampleSource(-131179, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetSampleSlope(-131180, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetSampleCount(-131181, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetSampleDelay(-131182, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetSampleInterval(-131183, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetMeasComplete(-131184, 0, Integer.valueOf(0), Integer.class, Integer.class),

        dmmGetSampleLimitDest(-131185, 0, Integer.valueOf(0), Integer.class, Integer.class),

        /**
         * Five entries: status at 0, an Integer at 1, a double[] at 2 and int[] arrays at 3 and 4.
         */
        dmmReadFifo(-131186, 0, Integer.valueOf(0), Integer.class, Integer.class, double[].class,
                int[].class, int[].class),

        /**
         * Thirteen entries, so the payload runs from index 1 to 12. An Integer is at 1, double[]
         * arrays at 2 and 3, an int[] at 4, the byte[] at 5, and int[] arrays at 6 to 12.
         */
        dmmReadFifoEx(-131187, 0, Integer.valueOf(0), Integer.class, Integer.class, double[].class,
                double[].class, int[].class, byte[].class, int[].class, int[].class, int[].class,
                int[].class, int[].class, int[].class, int[].class),

        dmmGetVoltageRange(-131188, 0, Integer.valueOf(0), Integer.class, Double.class),

        dmmGetFrequencyMin(-131189, 0, Integer.valueOf(0), Integer.class, Double.class),

        /**
         * The semicolon ends the constant list, so a new reply goes before it with a comma. Its
         * opcode must be the complement of the new Req opcode.
         */
        dmmGetFrequencyMax(-131190, 0, Integer.valueOf(0), Integer.class, Double.class);

        private final int opcode;
        /**
         * Stored as passed, so every entry in the list above owns the array its varargs call
         * created.
         */
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        /**
         * Chains to the varargs constructor with a null array. That gives retIndex -1 and null
         * retVal, unlike any listed entry, which all pass 0 and Integer 0 explicitly.
         */
        private Resp(int opcode) {
            // Without the cast, a lone null would be taken as one null element, giving an array of
            // length 1.
            this(opcode, (Class<?>[]) null);
        }

        /**
         * Marks no return slot: retIndex -1 and retVal null.
         */
        private Resp(int opcode, Class<?>... args) {
            this(opcode, -1, null, args);
        }

        /**
         * The only constructor that sets fields. The other two reach it through this(...).
         */
        private Resp(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        /**
         * The getters are final and return the stored fields as they are. This keeps every
         * template fixed once the enum is loaded.
         */
        @Override
        public final int getOpcode() {
            return opcode;
        }

        @Override
        public final Class<?>[] getArgs() {
            return args;
        }

        @Override
        public final int getRetIndex() {
            return retIndex;
        }

        @Override
        public final Object getRetVal() {
            return retVal;
        }

    }

    /**
     * Request templates, built with retIndex -1 and retVal null because no slot is marked as a
     * return. Opcodes count up from 0x0002_0000.
     */
    public static enum Req implements Client.OperationTemplate {
        /**
         * Entries given only an opcode have a null args array rather than an empty one. dmmReadFifo
         * and dmmReadFifoEx list their arguments although DmmCore creates them without, because
         * setArgs checks the count and timeout against these types.
         */
        dmmNull(0x0002_0000),

        /**
         * Getters send no arguments, so Req keeps only the opcode and the reply shape lives in
         * Resp.
         */
        dmmGetHardwareRev(0x0002_0001),

        dmmGetTemperature(0x0002_0002),

        /**
         * 0x0002_0003 is 131075, and ~131075 is -131076, the value at Resp.dmmSetFunction.
         */
        dmmSetFunction(0x0002_0003, Integer.class),

        dmmSetFunctionOption(0x0002_0004, Integer.class),

        /**
         * Receives VTEXDmmRangeEnum.doubleValue(). Besides full scales, this one Double also
         * carries the auto codes -1.0, -2.0 and -3.0.
         */
        dmmSetRange(0x0002_0005, Double.class),

        dmmSetResolution(0x0002_0006, Double.class),

        dmmSetInput(0x0002_0007, Integer.class),

        dmmSetApertureTime(0x0002_0008, Double.class),

        dmmSetRangeDelay(0x0002_0009, Double.class),

        dmmSetAutoZeroMode(0x0002_000A, Integer.class),

        dmmSetPowerLineFrequency(0x0002_000B, Double.class),

        dmmSetMeasUnits(0x0002_000C, Integer.class),

        /**
         * The only setter before the calibration commands to take two arguments: an Integer, then
         * a Double.
         */
        dmmSetMeasReference(0x0002_000D, Integer.class, Double.class),

        dmmSetGain(0x0002_000E, Double.class),

        dmmSetOffset(0x0002_000F, Double.class),

        /**
         * Receives VTEXDmmInternalFrequencyVoltageRangeEnum.doubleValue(), for example 10.0 for
         * "10 V".
         */
        dmmSetVoltageRange(0x0002_0010, Double.class),

        dmmSetFrequencyMin(0x0002_0011, Double.class),

        dmmSetFrequencyMax(0x0002_0012, Double.class),

        dmmSetTransducerType(0x0002_0013, Integer.class),

        dmmSetThermocoupleType(0x0002_0014, Integer.class),

        dmmSetRefJunctionType(0x0002_0015, Integer.class),

        dmmSetFixedRefJunction(0x0002_0016, Double.class),

        /**
         * Receives VTEXDmmThermistorResistanceEnum.doubleValue(), so the User entry sends 0.0.
         */
        dmmSetThermistorResistance(0x0002_0017, Double.class),

        dmmSetThermistorA(0x0002_0018, Double.class),

        dmmSetThermistorB(0x0002_0019, Double.class),

        dmmSetThermistorC(0x0002_001A, Double.class),

        dmmSetRTDType(0x0002_001B, Integer.class),

        dmmSetRTDResistance(0x0002_001C, Double.class),

        dmmSetRTDAlpha(0x0002_001D, Double.class),

        dmmSetRTDBeta(0x0002_001E, Double.class),

        dmmSetRTDDelta(0x0002_001F, Double.class),

        /**
         * A Boolean argument. dmmSetTriggerBuffered and dmmSetLowFreqACCalBypassK2 also take one.
         */
        dmmSetIsCJC(0x0002_0020, Boolean.class),

        dmmSetTriggerSource(0x0002_0021, Integer.class),

        dmmSetTriggerSlope(0x0002_0022, Integer.class),

        dmmSetTriggerCount(0x0002_0023, Integer.class),

        dmmSetTriggerDelay(0x0002_0024, Double.class),

        dmmSetTriggerBuffered(0x0002_0025, Boolean.class),

        dmmSetSampleSource(0x0002_0026, Integer.class),

        dmmSetSampleSlope(0x0002_0027, Integer.class),

        dmmSetSampleCount(0x0002_0028, Integer.class),

        dmmSetSampleDelay(0x0002_0029, Double.class),

        dmmSetSampleInterval(0x0002_002A, Double.class),

        dmmSetMeasComplete(0x0002_002B, Integer.class),

        dmmSetSampleLimitDest(0x0002_002C, Integer.class),

        /**
         * Float, not Double. Sending a Double here would not match the declared type.
         */
        dmmSetSampleHighLimit(0x0002_002D, Float.class),

        dmmSetSampleLowLimit(0x0002_002E, Float.class),

        dmmAbort(0x0002_002F),

        dmmInitiate(0x0002_0030),

        dmmSendSoftwareTrig(0x0002_0031),

        dmmClearFifo(0x0002_0032),

        /**
         * Save, load and delete each take a single String. dmmDeleteAllConfigurations takes none.
         */
        dmmSaveConfiguration(0x0002_0033, String.class),

        dmmLoadConfiguration(0x0002_0034, String.class),

        dmmDeleteConfiguration(0x0002_0035, String.class),

        dmmDeleteAllConfigurations(0x0002_0036),

        dmmGetListOfConfigurations(0x0002_0037),

        dmmGetJsonConfiguration(0x0002_0038, String.class),

        /**
         * Three Integers, the same shape that dmmGetCalDate returns.
         */
        dmmSetCalDate(0x0002_0039, Integer.class, Integer.class, Integer.class),

        dmmSetCalDueDate(0x0002_003A, Integer.class, Integer.class, Integer.class),

        dmmGetCalDate(0x0002_003B),

        dmmGetCalDueDate(0x0002_003C),

        /**
         * Five arguments. The first four have the same types as those of dmmGetCalData, and this
         * request adds the Float. The Float is also the type of the value dmmGetCalData returns.
         */
        dmmSetCalData(0x0002_003D, Integer.class, Integer.class, Integer.class, Double.class,
                Float.class),

        dmmGetCalData(0x0002_003E, Integer.class, Integer.class, Integer.class, Double.class),

        dmmSetLowFreqACCalBypassK2(0x0002_003F, Boolean.class),

        dmmSetDataType(0x0002_0040, Integer.class),

        dmmLoadCalData(0x0002_0041, Integer.class),

        dmmSaveCalData(0x0002_0042, Integer.class),

        dmmEnterCalMode(0x0002_0043),

        dmmExitCalMode(0x0002_0044),

        /**
         * From here to dmmGetSampleLimitDest every request is opcode-only. The matching Resp
         * entries list the single value each returns.
         */
        dmmGetApertureTimeUnits(0x0002_0045),

        dmmGetApertureTime(0x0002_0046),

        dmmGetRangeDelay(0x0002_0047),

        dmmGetAutoZeroMode(0x0002_0048),

        dmmGetPowerLineFrequency(0x0002_0049),

        dmmGetGain(0x0002_004A),

        dmmGetOffset(0x0002_004B),

        dmmGetTransducerType(0x0002_004C),

        dmmGetThermocoupleType(0x0002_004D),

        dmmGetRefJunctionType(0x0002_004E),

        dmmGetFixedRefJunction(0x0002_004F),

        dmmGetThermistorResistance(0x0002_0050),

        dmmGetThermistorA(0x0002_0051),

        dmmGetThermistorB(0x0002_0052),

        dmmGetThermistorC(0x0002_0053),

        dmmGetRTDType(0x0002_0054),

        dmmGetRTDResistance(0x0002_0055),

        dmmGetRTDAlpha(0x0002_0056),

        dmmGetRTDBeta(0x0002_0057),

        dmmGetRTDDelta(0x0002_0058),

        dmmGetIsCJC(0x0002_0059),

        dmmGetFunction(0x0002_005A),

        dmmGetFunctionOption(0x0002_005B),

        dmmGetRange(0x0002_005C),

        dmmGetResolution(0x0002_005D),

        dmmGetActualRange(0x0002_005E),

        dmmGetInput(0x0002_005F),

        dmmGetState(0x0002_0060),

        dmmGetRecentReadingEx(0x0002_0061),

        dmmGetFifoCount(0x0002_0062),

        dmmGetTriggerSource(0x0002_0063),

        dmmGetTriggerSlope(0x0002_0064),

        dmmGetTriggerCount(0x0002_0065),

        dmmGetTriggerDelay(0x0002_0066),

        dmmGetTriggerBuffered(0x0002_0067),

        dmmGetSampleHighLimit(0x0002_0068),

        dmmGetSampleLowLimit(0x0002_0069),

        dmmGetSampleSource(0x0002_006A),

        dmmGetSampleSlope(0x0002_006B),

        dmmGetSampleCount(0x0002_006C),

        dmmGetSampleDelay(0x0002_006D),

        dmmGetSampleInterval(0x0002_006E),

        dmmGetMeasComplete(0x0002_006F),

        dmmGetSampleLimitDest(0x0002_0070),

        /**
         * The argument order is fixed as Integer, then Double. dmmReadFifoEx uses the same pair.
         */
        dmmReadFifo(0x0002_0071, Integer.class, Double.class),

        dmmReadFifoEx(0x0002_0072, Integer.class, Double.class),

        dmmGetVoltageRange(0x0002_0073),

        dmmGetFrequencyMin(0x0002_0074),

        /**
         * The last request. A new command takes the next opcode, 0x0002_0076, and its reply takes
         * ~0x0002_0076, which is -131191.
         */
        dmmGetFrequencyMax(0x0002_0075);

        private final int opcode;
        /**
         * Null for opcode-only entries, so code reading getArgs() must handle both null and a
         * filled array.
         */
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        /**
         * Used by every opcode-only entry. The cast below passes null as the whole array.
         */
        private Req(int opcode) {
            this(opcode, (Class<?>[]) null);
        }

        private Req(int opcode, Class<?>... args) {
            this(opcode, -1, null, args);
        }

        /**
         * Assigns fields only. No check ties the opcode to the Resp of the same name.
         */
        private Req(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

        /**
         * Same getters as Resp. The two enums stay separate so that a request and a reply template
         * can't be confused.
         */
        @Override
        public final int getOpcode() {
            return opcode;
        }

        @Override
        public final Class<?>[] getArgs() {
            return args;
        }

        @Override
        public final int getRetIndex() {
            return retIndex;
        }

        @Override
        public final Object getRetVal() {
            return retVal;
        }

    }

    /**
     * Measurement ranges, sent by dmmSetRange and read back by dmmGetRange, dmmGetActualRange
     * and dmmGetRecentReadingEx. doubleValue is the full scale in V, A or Ohm, so the 10 V range
     * is 10.0. The three auto entries are codes, not full scales, and frequency and period have
     * one range each. toString is the text of configurations and test point files. Calibration
     * files drop its spaces and case and write ohm ranges as, for example, "10kOhm".
     */
    public static enum VTEXDmmRangeEnum implements Client.DoubleValue {
        /**
         * Values repeat across functions: 0.1 belongs to DC 100 mV, AC 100 mV and DC 100 mA. A
         * double alone does not pick out one constant, so a reverse lookup must also know the
         * function.
         */
        VTEXDmmDCVoltsRange100mV(0.1, "100 mV"),
        VTEXDmmDCVoltsRange1V(1.0, "1 V"),
        VTEXDmmDCVoltsRange10V(10.0, "10 V"),
        VTEXDmmDCVoltsRange100V(100.0, "100 V"),
        VTEXDmmDCVoltsRange300V(300.0, "300 V"),
        VTEXDmmACVoltsRange100mV(0.1, "100 mV"),
        VTEXDmmACVoltsRange1V(1.0, "1 V"),
        VTEXDmmACVoltsRange10V(10.0, "10 V"),
        VTEXDmmACVoltsRange100V(100.0, "100 V"),
        VTEXDmmACVoltsRange300V(300.0, "300 V"),
        /**
         * Current ranges are in A, so 1 mA is 0.001 and 3 A is 3.0.
         */
        VTEXDmmDCCurrentRange1mA(0.001, "1 mA"),
        VTEXDmmDCCurrentRange10mA(0.01, "10 mA"),
        VTEXDmmDCCurrentRange100mA(0.1, "100 mA"),
        VTEXDmmDCCurrentRange1A(1.0, "1 A"),
        VTEXDmmDCCurrentRange3A(3.0, "3 A"),
        VTEXDmmACCurrentRange10mA(0.01, "10 mA"),
        VTEXDmmACCurrentRange100mA(0.1, "100 mA"),
        VTEXDmmACCurrentRange1A(1.0, "1 A"),
        VTEXDmmACCurrentRange3A(3.0, "3 A"),
        /**
         * 10.0 is also the value of the DC and AC 10 V ranges and the 4-wire 10 Ohms range. Only
         * the constant, not the number, tells them apart.
         */
        VTEXDmm2WOhmsRange10Ohms(10.0, "10 Ohms"),
        VTEXDmm2WOhmsRange100Ohms(100.0, "100 Ohms"),
        /**
         * 1.0e3 is 1000.0 Ohm. The text uses "k", so "1 kOhms".
         */
        VTEXDmm2WOhmsRange1KOhms(1.0e3, "1 kOhms"),
        VTEXDmm2WOhmsRange10KOhms(10.0e3, "10 kOhms"),
        VTEXDmm2WOhmsRange100KOhms(100.0e3, "100 kOhms"),
        VTEXDmm2WOhmsRange1MOhms(1.0e6, "1 MOhms"),
        VTEXDmm2WOhmsRange10MOhms(10.0e6, "10 MOhms"),
        /**
         * 100.0e6 is 100000000.0 Ohm, the largest full scale here.
         */
        VTEXDmm2WOhmsRange100MOhms(100.0e6, "100 MOhms"),
        /**
         * The 4-wire ranges repeat the 2-wire values and texts exactly. Only the constant name
         * differs.
         */
        VTEXDmm4WOhmsRange10Ohms(10.0, "10 Ohms"),
        VTEXDmm4WOhmsRange100Ohms(100.0, "100 Ohms"),
        VTEXDmm4WOhmsRange1KOhms(1.0e3, "1 kOhms"),
        VTEXDmm4WOhmsRange10KOhms(10.0e3, "10 kOhms"),
        VTEXDmm4WOhmsRange100KOhms(100.0e3, "100 kOhms"),
        VTEXDmm4WOhmsRange1MOhms(1.0e6, "1 MOhms"),
        VTEXDmm4WOhmsRange10MOhms(10.0e6, "10 MOhms"),
        VTEXDmm4WOhmsRange100MOhms(100.0e6, "100 MOhms"),
        /**
         * Negative values can't be full scales, which keeps the three auto codes apart from every
         * real range.
         */
        VTEXDmmInternalAutoRangeOn(-1.0, "Auto"),
        VTEXDmmInternalAutoRangeOnce(-2.0, "Auto Once"),
        VTEXDmmInternalAutoRangeOff(-3.0, "Auto Off"),
        /**
         * 300.0e3 is 300000.0, the only range value for frequency.
         */
        VTEXDmmFrequencyMax(300.0e3, "Max Frequency"),
        /**
         * 1.0 matches the DC 1 V and DC 1 A values, so here too the function decides the meaning.
         */
        VTEXDmmPeriodMax(1.0, "Max Period");

        private final double value;
        private final String text;

        /**
         * Both fields are final and set once per constant.
         */
        private VTEXDmmRangeEnum(double value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public double doubleValue() {
            return value;
        }

        /**
         * toString returns the display text, not the constant name. Enum.valueOf still expects the
         * name, so text read back from a file needs a search over values() to find its constant.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Hardware revisions, as answered by dmmGetHardwareRev.
     */
    public static enum VTEXDmmHardwareRevisionEnum implements Client.IntValue {
        /**
         * Sent and received as 0 and 1 through intValue.
         */
        VTEXDmmHardwareRevisionA(0),
        VTEXDmmHardwareRevisionB(1);

        private final int value;

        private VTEXDmmHardwareRevisionEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

    /**
     * Input voltage ranges for frequency and period measurements, in V, as sent by
     * dmmSetVoltageRange and read back by dmmGetVoltageRange.
     */
    public static enum VTEXDmmInternalFrequencyVoltageRangeEnum implements Client.DoubleValue {
        /**
         * The same five values and texts as the DC voltage ranges, but a separate type. So a
         * VTEXDmmRangeEnum can't be passed where this enum is expected.
         */
        VTEXDmmInternalFrequencyVoltageRange100mV(0.1, "100 mV"),
        VTEXDmmInternalFrequencyVoltageRange1V(1.0, "1 V"),
        VTEXDmmInternalFrequencyVoltageRange10V(10.0, "10 V"),
        VTEXDmmInternalFrequencyVoltageRange100V(100.0, "100 V"),
        VTEXDmmInternalFrequencyVoltageRange300V(300.0, "300 V");

        private final double value;
        private final String text;

        private VTEXDmmInternalFrequencyVoltageRangeEnum(double value, String text) {
            this.value = value;
            this.text = text;
        }

        @Override
        public double doubleValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Thermistor resistances in Ohm, as sent by dmmSetThermistorResistance and read back by
     * dmmGetThermistorResistance. User takes the coefficients A, B and C set by the user.
     */
    public static enum VTEXDmmThermistorResistanceEnum implements Client.DoubleValue {
        /**
         * 2252.0 Ohm, shown without a k prefix, unlike the 3000, 5000 and 10000 entries.
         */
        VTEXDmmThermistor2252(2252.0, "2252 Ohms"),
        VTEXDmmThermistor3000(3000.0, "3 kOhms"),
        VTEXDmmThermistor5000(5000.0, "5 kOhms"),
        VTEXDmmThermistor10000(10000.0, "10 kOhms"),
        /**
         * 0.0 is not one of the listed resistances. It selects the coefficients from
         * dmmSetThermistorA, B and C instead of a fixed thermistor.
         */
        VTEXDmmThermistorUser(0.0, "User");

        private final double value;
        private final String text;

        private VTEXDmmThermistorResistanceEnum(double value, String text) {
            this.value = value;
            this.text = text;
        }

        /**
         * Returns the Ohm value that dmmSetThermistorResistance sends.
         */
        @Override
        public double doubleValue() {
            return value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

}
