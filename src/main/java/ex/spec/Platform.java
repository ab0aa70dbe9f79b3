package ex.spec;

import ex.Client;

/**
 * Operation templates for the platform commands, sent to slot 0: device identity, uptime, slot
 * registers, flash files and event wait.
 */
public class Platform {

    private Platform() {
    }

    /**
     * Response templates. Each opcode is the bitwise complement of the Req opcode with the same
     * name: ~0x0000_0001 is -2 for deviceName. Keep this relation when adding a command to both
     * enums.
     */
    public static enum Resp implements Client.OperationTemplate {
        /**
         * Every entry is built with retIndex 0 and retVal Integer 0, and lists Integer.class
         * first, so the payload starts at index 1.
         */
        deviceName(-2, 0, Integer.valueOf(0), Integer.class, String.class),

        serialNumber(-3, 0, Integer.valueOf(0), Integer.class, String.class),

        firmwareVersion(-4, 0, Integer.valueOf(0), Integer.class, String.class),

        /** Seconds at index 1, nanoseconds at index 2. */
        uptime(-5, 0, Integer.valueOf(0), Integer.class, Integer.class, Integer.class),

        slotGet(-6, 0, Integer.valueOf(0), Integer.class, Integer.class),

        eventWait(-7, 0, Integer.valueOf(0), Integer.class),

        flashOpen(-8, 0, Integer.valueOf(0), Integer.class),

        /** The bytes read; an empty array marks the end of the file. */
        flashRead(-9, 0, Integer.valueOf(0), Integer.class, byte[].class),

        flashWrite(-10, 0, Integer.valueOf(0), Integer.class),

        flashClose(-11, 0, Integer.valueOf(0), Integer.class);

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
     * 0x0000_0000.
     */
    public static enum Req implements Client.OperationTemplate {
        /**
         * Entries given only an opcode have a null args array, so they can be sent as created.
         */
        deviceName(0x0000_0001),

        serialNumber(0x0000_0002),

        firmwareVersion(0x0000_0003),

        uptime(0x0000_0004),

        /** The module slot and the register offset. */
        slotGet(0x0000_0005, Integer.class, Integer.class),

        /**
         * The module slot, the timeout in seconds and nanoseconds, a flag, the event mask and a
         * last Integer, in that order.
         */
        eventWait(0x0000_0006, Integer.class, Integer.class, Integer.class, Boolean.class, Integer.class, Integer.class),

        /** The module slot, the file name and the mode ("r" or "w"). */
        flashOpen(0x0000_0007, Integer.class, String.class, String.class),

        /**
         * The number of bytes wanted. It must stay the only entry, because setArgs with one value
         * drops any further entry from the wire.
         */
        flashRead(0x0000_0008, Integer.class),

        flashWrite(0x0000_0009, byte[].class),

        flashClose(0x0000_000A);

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
