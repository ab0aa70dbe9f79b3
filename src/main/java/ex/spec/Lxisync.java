package ex.spec;

import ex.Client;

/**
 * Operation templates for the LxiSync commands: system time, the route source, destination and
 * alarm lists, and the settings of each route destination and alarm, addressed by name.
 */
public class Lxisync {

    private Lxisync() {
    }

    /**
     * Response templates. Each opcode is the bitwise complement of the Req opcode with the same
     * name: ~0x0003_0000 is -196609 for lxisyncNull. Keep this relation when adding a command to
     * both enums.
     */
    public static enum Resp implements Client.OperationTemplate {
        /**
         * Every entry is built with retIndex 0 and retVal Integer 0, and lists Integer.class
         * first, so the payload starts at index 1.
         */
        lxisyncNull(-196609, 0, Integer.valueOf(0), Integer.class),

        /** Seconds at index 1, fraction of a second at index 2. */
        getSystemTime(-196610, 0, Integer.valueOf(0), Integer.class, Integer.class, Double.class),

        /** The lists are comma-separated names. */
        getRouteSourceList(-196611, 0, Integer.valueOf(0), Integer.class, String.class),

        getRouteDestinationList(-196612, 0, Integer.valueOf(0), Integer.class, String.class),

        getRouteAlarmList(-196613, 0, Integer.valueOf(0), Integer.class, String.class),

        setRouteDestinationSourcesList(-196614, 0, Integer.valueOf(0), Integer.class),

        getRouteDestinationSourcesList(-196615, 0, Integer.valueOf(0), Integer.class, String.class),

        setRouteDestinationInvertedSourcesList(-196616, 0, Integer.valueOf(0), Integer.class),

        getRouteDestinationInvertedSourcesList(-196617, 0, Integer.valueOf(0), Integer.class, String.class),

        setRouteDestinationDriveMode(-196618, 0, Integer.valueOf(0), Integer.class),

        getRouteDestinationDriveMode(-196619, 0, Integer.valueOf(0), Integer.class, Integer.class),

        setRouteAlarmEnabled(-196620, 0, Integer.valueOf(0), Integer.class),

        setRouteAlarmRepeatCount(-196621, 0, Integer.valueOf(0), Integer.class),

        getRouteAlarmRepeatCount(-196622, 0, Integer.valueOf(0), Integer.class, Integer.class),

        setRouteAlarmPeriod(-196623, 0, Integer.valueOf(0), Integer.class),

        getRouteAlarmPeriod(-196624, 0, Integer.valueOf(0), Integer.class, Double.class),

        setRouteAlarmTimeSeconds(-196625, 0, Integer.valueOf(0), Integer.class),

        getRouteAlarmTimeSeconds(-196626, 0, Integer.valueOf(0), Integer.class, Double.class),

        setRouteAlarmTimeFraction(-196627, 0, Integer.valueOf(0), Integer.class),

        getRouteAlarmTimeFraction(-196628, 0, Integer.valueOf(0), Integer.class, Double.class);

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
     * 0x0003_0000. The route destination and alarm commands take the destination or alarm name
     * first.
     */
    public static enum Req implements Client.OperationTemplate {
        /**
         * Entries given only an opcode have a null args array, so they can be sent as created.
         */
        lxisyncNull(0x0003_0000),

        getSystemTime(0x0003_0001),

        getRouteSourceList(0x0003_0002),

        getRouteDestinationList(0x0003_0003),

        getRouteAlarmList(0x0003_0004),

        setRouteDestinationSourcesList(0x0003_0005, String.class, String.class),

        getRouteDestinationSourcesList(0x0003_0006, String.class),

        setRouteDestinationInvertedSourcesList(0x0003_0007, String.class, String.class),

        getRouteDestinationInvertedSourcesList(0x0003_0008, String.class),

        setRouteDestinationDriveMode(0x0003_0009, String.class, Integer.class),

        getRouteDestinationDriveMode(0x0003_000A, String.class),

        setRouteAlarmEnabled(0x0003_000B, String.class, Boolean.class),

        setRouteAlarmRepeatCount(0x0003_000C, String.class, Integer.class),

        getRouteAlarmRepeatCount(0x0003_000D, String.class),

        setRouteAlarmPeriod(0x0003_000E, String.class, Double.class),

        getRouteAlarmPeriod(0x0003_000F, String.class),

        setRouteAlarmTimeSeconds(0x0003_0010, String.class, Double.class),

        getRouteAlarmTimeSeconds(0x0003_0011, String.class),

        setRouteAlarmTimeFraction(0x0003_0012, String.class, Double.class),

        getRouteAlarmTimeFraction(0x0003_0013, String.class);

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
