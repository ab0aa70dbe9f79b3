package ex.spec;

import ex.Client;

/**
 * Operation templates for the commands that every module slot answers: lock, reset, self test,
 * module information and the scan list.
 */
public class Common {

    private Common() {
    }

    /**
     * Scanner states reported in argument 2 of the scanStatus reply. ScanStateNull is the state
     * of a slot with no scan started.
     */
    public static enum ScanState implements Client.IntValue {
        ScanStateNull(0),

        /** Initiated and waiting for the init trigger. */
        ScanStateArmed(1),

        ScanStateRunning(2),

        /** Waiting for the trigger of the next step. */
        ScanStateWaitingForTrigger(3),

        ScanStateComplete(4);

        private final int value;

        private ScanState(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

    /**
     * Response templates. Each opcode is the bitwise complement of the Req opcode with the same
     * name: ~0x7FFF_0004 is -2147418117 for moduleVersion. Keep this relation when adding a
     * command to both enums.
     */
    public static enum Resp implements Client.OperationTemplate {
        /**
         * Every entry is built with retIndex 0 and retVal Integer 0, and lists Integer.class
         * first, so the payload starts at index 1.
         */
        lock(-2147418114, 0, Integer.valueOf(0), Integer.class),

        unlock(-2147418115, 0, Integer.valueOf(0), Integer.class),

        pluginType(-2147418116, 0, Integer.valueOf(0), Integer.class, Integer.class),

        moduleVersion(-2147418117, 0, Integer.valueOf(0), Integer.class, String.class),

        /** Serial number at index 1, model at index 2. */
        moduleInfo(-2147418118, 0, Integer.valueOf(0), Integer.class, String.class, String.class),

        /** Result code at index 1, its message at index 2. */
        selfTest(-2147418119, 0, Integer.valueOf(0), Integer.class, Integer.class, String.class),

        reset(-2147418128, 0, Integer.valueOf(0), Integer.class),

        scanAdd(-2147418129, 0, Integer.valueOf(0), Integer.class),

        scanClear(-2147418130, 0, Integer.valueOf(0), Integer.class),

        scanInit(-2147418131, 0, Integer.valueOf(0), Integer.class),

        scanAbort(-2147418132, 0, Integer.valueOf(0), Integer.class),

        scanSendSoftTrigger(-2147418133, 0, Integer.valueOf(0), Integer.class),

        scanSetTrigger(-2147418134, 0, Integer.valueOf(0), Integer.class),

        scanGetTrigger(-2147418135, 0, Integer.valueOf(0), Integer.class, Integer.class),

        /**
         * active, state, step, iteration, error and errorState, at indices 1 to 6.
         */
        scanStatus(-2147418136, 0, Integer.valueOf(0), Integer.class, Boolean.class, Integer.class, Integer.class,
                Integer.class, Integer.class, Integer.class);

        /**
         * getArgs returns this array without a copy. It is shared by every use of the constant, so
         * callers must not write into it.
         */
        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        private Resp(int opcode) {
            this(opcode, (Class<?>[]) null);
        }

        private Resp(int opcode, Class<?>... args) {
            this(opcode, -1, null, args);
        }

        private Resp(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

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
     * Request templates, built with retIndex -1 and retVal null. Opcodes count up from
     * 0x7FFF_0000 with gaps. moduleVersion, moduleInfo and reset must keep 0x7FFF_0004,
     * 0x7FFF_0005 and 0x7FFF_000F, because EXP2Restful maps those numbers to REST paths.
     */
    public static enum Req implements Client.OperationTemplate {
        /**
         * Entries given only an opcode have a null args array, so they can be sent as created.
         */
        lock(0x7FFF_0001),

        unlock(0x7FFF_0002),

        pluginType(0x7FFF_0003),

        moduleVersion(0x7FFF_0004),

        moduleInfo(0x7FFF_0005),

        selfTest(0x7FFF_0006),

        reset(0x7FFF_000F),

        scanAdd(0x7FFF_0010, int[].class),

        scanClear(0x7FFF_0011),

        /** repeatCount, delaySec, delayNsec and triggerMask. */
        scanInit(0x7FFF_0012, Integer.class, Integer.class, Integer.class, Integer.class),

        scanAbort(0x7FFF_0013),

        scanSendSoftTrigger(0x7FFF_0014),

        /** which, value and the high level flag. */
        scanSetTrigger(0x7FFF_0015, Integer.class, Integer.class, Boolean.class),

        scanGetTrigger(0x7FFF_0016, Integer.class),

        scanStatus(0x7FFF_0017);

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        private Req(int opcode) {
            // The cast makes null the args array itself, not a single null element inside an
            // array.
            this(opcode, (Class<?>[]) null);
        }

        private Req(int opcode, Class<?>... args) {
            this(opcode, -1, null, args);
        }

        private Req(int opcode, int retIndex, Object retVal, Class<?>... args) {
            this.opcode = opcode;
            this.args = args;
            this.retIndex = retIndex;
            this.retVal = retVal;
        }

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

}
