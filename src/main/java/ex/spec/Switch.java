/*
 * Holds the switch limits and the wire templates for its commands. Each Req entry gives an opcode
 * and the classes of the request arguments, and the Resp entry of the same name gives the reply's
 * opcode and argument classes. Every Resp opcode equals minus the Req opcode minus one; for
 * example Req switchGetIsDebounced 0x0001_0003 (65539) pairs with Resp -65540. Both enums
 * implement Client.OperationTemplate through four getters over final fields. The nested int
 * constants name positions within one entry's getArgs() array, so callers index arguments by name
 * instead of by bare numbers.
 */
package ex.spec;

import ex.Client;

/**
 * Constants and operation templates for the Switch commands.
 */
public class Switch {

    public static final String SWITCH_CONFIG_FILENAME = "moduleDefinition.dcf";
    
    /**
     * Together with MIN_NUM_RELAY_PER_INPUT_CARD this bounds the relay count of one input card
     * between 0 and 4096.
     */
    public static final int MAX_NUM_RELAY_PER_INPUT_CARD = 4096;
    
    public static final int MIN_NUM_RELAY_PER_INPUT_CARD = 0;
    
    public static final int SWITCH_VAL_IMMEDIATE = 1;
    
    public static final int SWITCH_VAL_SOFTWARE_TRIG = 2;
    
    public static final int SWITCH_MAX_SCANLIST_SIZE_WORDS = 65536;
    
    public static final int ODOMETER_SRC_FPGA = 0;
    
    public static final int ODOMETER_SRC_FLASH = 1;
    
    public static final int DEBOUNCE_TIMEOUT = 1100;
    
    public static final int MAX_SAVED_STATE_SUPPORTED = 128;
    
    public static final int POWER_ON_SAVED_RELAY_STATE = 0;
    
    public static final int RESET_SAVED_RELAY_STATE = 1;
    
    /**
     * Private so the class serves only as a holder of constants and nested enums; nothing in it
     * creates an instance.
     */
    private Switch() {
    }

    /**
     * Reply templates. Every entry uses the four-argument constructor with retIndex 0 and retVal
     * Integer 0, and its argument classes always start with Integer.class. Position 0 of a reply
     * is therefore that Integer, and the named payload positions below start at 1.
     */
    public static enum Resp implements Client.OperationTemplate {
        switchNull(-65537, 0, Integer.valueOf(0), Integer.class),

        switchGetIsDebounced(-65540, 0, Integer.valueOf(0), Integer.class, Integer.class),

        switchWaitForDebounce(-65541, 0, Integer.valueOf(0), Integer.class, Integer.class),

        /**
         * Two parallel int arrays follow the leading Integer, at positions 1 and 2 as named by the
         * deprecatedSwitchGetOdometer_ constants.
         */
        deprecatedSwitchGetOdometer(-65560, 0, Integer.valueOf(0), Integer.class, int[].class, int[].class),

        deprecatedSwitchSetOdometer(-65561, 0, Integer.valueOf(0), Integer.class),

        switchGetPIOInput(-65562, 0, Integer.valueOf(0), Integer.class, Integer.class),

        switchSetPIOOutput(-65563, 0, Integer.valueOf(0), Integer.class),

        switchGetPIOOutputMask(-65564, 0, Integer.valueOf(0), Integer.class, Integer.class),

        switchSetPIOOutputMask(-65565, 0, Integer.valueOf(0), Integer.class),

        switchFRAMWrite(-65566, 0, Integer.valueOf(0), Integer.class),

        switchFRAMRead(-65567, 0, Integer.valueOf(0), Integer.class, int[].class),

        switchLoadState(-65568, 0, Integer.valueOf(0), Integer.class),

        switchGetSavedState(-65570, 0, Integer.valueOf(0), Integer.class, int[].class),

        switchEraseSavedState(-65571, 0, Integer.valueOf(0), Integer.class),

        switchGetPIOOutput(-65572, 0, Integer.valueOf(0), Integer.class, Integer.class),

        switchGetRelayIDs(-65576, 0, Integer.valueOf(0), Integer.class, int[].class),

        switchSetCoilState(-65579, 0, Integer.valueOf(0), Integer.class),

        /**
         * As in the deprecated odometer reply, two int arrays follow the Integer: state at 1 and
         * confState at 2.
         */
        switchGetCoilState(-65580, 0, Integer.valueOf(0), Integer.class, int[].class, int[].class),

        switchSaveState(-65581, 0, Integer.valueOf(0), Integer.class),

        switchCheckSavedStates(-65582, 0, Integer.valueOf(0), Integer.class, byte[].class),

        switchGetOdometer(-65583, 0, Integer.valueOf(0), Integer.class, int[].class),

        switchSetOdometer(-65584, 0, Integer.valueOf(0), Integer.class),

        /**
         * The only reply whose payload is a String rather than an Integer, int[] or byte[].
         */
        switchReadSelfTestLog(-65585, 0, Integer.valueOf(0), Integer.class, String.class);

        /**
         * Positions in getArgs() of the entry named before the underscore; none is 0 because
         * position 0 of every reply is the leading Integer.
         */
        public static final int switchGetIsDebounced_isDebouncedFlag = 1;
        public static final int switchWaitForDebounce_debouncedFlag = 1;
        public static final int deprecatedSwitchGetOdometer_relayIndexArray = 1;
        public static final int deprecatedSwitchGetOdometer_odometerValArray = 2;
        public static final int switchGetPIOInput_inputData = 1;
        public static final int switchGetPIOOutputMask_outputMask = 1;
        public static final int switchFRAMRead_data = 1;
        public static final int switchGetSavedState_driverStateArray = 1;
        public static final int switchGetPIOOutput_outputData = 1;
        public static final int switchGetRelayIDs_relayIDArray = 1;
        public static final int switchGetCoilState_state = 1;
        public static final int switchGetCoilState_confState = 2;
        public static final int switchCheckSavedStates_stateExists = 1;
        public static final int switchGetOdometer_values = 1;
        public static final int switchReadSelfTestLog_log_data = 1;

        private final int opcode;
        /**
         * getArgs hands out this same array, so a caller writing into it changes the template for
         * every later use of the entry.
         */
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
     * Request templates. Entries pass only an opcode and argument classes, so the two-argument
     * constructor fills retIndex with -1 and retVal with null, unlike Resp where they are 0 and
     * Integer 0.
     */
    public static enum Req implements Client.OperationTemplate {
        /**
         * An entry without argument classes goes through the one-argument constructor, so getArgs
         * returns null rather than an empty array; the same holds for switchGetIsDebounced,
         * switchCheckSavedStates and switchReadSelfTestLog.
         */
        switchNull(0x0001_0000),

        switchGetIsDebounced(0x0001_0003),

        switchWaitForDebounce(0x0001_0004, Integer.class),

        deprecatedSwitchGetOdometer(0x0001_0017, Integer.class, int[].class),

        deprecatedSwitchSetOdometer(0x0001_0018, int[].class, int[].class),

        switchGetPIOInput(0x0001_0019, Integer.class),

        switchSetPIOOutput(0x0001_001A, Integer.class, Integer.class),

        switchGetPIOOutputMask(0x0001_001B, Integer.class),

        switchSetPIOOutputMask(0x0001_001C, Integer.class, Integer.class),

        switchFRAMWrite(0x0001_001D, Integer.class, Integer.class, int[].class),

        switchFRAMRead(0x0001_001E, Integer.class, Integer.class, Integer.class),

        switchLoadState(0x0001_001F, Integer.class),

        switchGetSavedState(0x0001_0021, Integer.class),

        switchEraseSavedState(0x0001_0022, Integer.class),

        switchGetPIOOutput(0x0001_0023, Integer.class),

        switchGetRelayIDs(0x0001_0027, Integer.class),

        switchSetCoilState(0x0001_002A, Boolean.class, Integer.class, int[].class),

        /**
         * Four arguments, a Boolean, two Integers and a Boolean, matching the switchGetCoilState_
         * positions 0 to 3 below.
         */
        switchGetCoilState(0x0001_002B, Boolean.class, Integer.class, Integer.class, Boolean.class),

        switchSaveState(0x0001_002C, Integer.class, int[].class),

        switchCheckSavedStates(0x0001_002D),

        switchGetOdometer(0x0001_002E, Integer.class, Integer.class),

        switchSetOdometer(0x0001_002F, Integer.class, int[].class),

        switchReadSelfTestLog(0x0001_0030);

        /**
         * Positions in getArgs() of the entry named before the underscore, counted from 0 since
         * requests have no leading return slot; for example switchSetCoilState_state = 2 picks
         * int[].class out of (Boolean, Integer, int[]).
         */
        public static final int switchWaitForDebounce_msec = 0;
        public static final int deprecatedSwitchGetOdometer_source = 0;
        public static final int deprecatedSwitchGetOdometer_relayIndexArray = 1;
        public static final int deprecatedSwitchSetOdometer_relayIndexArray = 0;
        public static final int deprecatedSwitchSetOdometer_odometerValArray = 1;
        public static final int switchGetPIOInput_boardIndex = 0;
        public static final int switchSetPIOOutput_boardIndex = 0;
        public static final int switchSetPIOOutput_outputData = 1;
        public static final int switchGetPIOOutputMask_boardIndex = 0;
        public static final int switchSetPIOOutputMask_boardIndex = 0;
        public static final int switchSetPIOOutputMask_outputMask = 1;
        public static final int switchFRAMWrite_boardIndex = 0;
        public static final int switchFRAMWrite_startOffest = 1;
        public static final int switchFRAMWrite_data = 2;
        public static final int switchFRAMRead_boardIndex = 0;
        public static final int switchFRAMRead_startOffest = 1;
        public static final int switchFRAMRead_dataLen = 2;
        public static final int switchLoadState_stateIndex = 0;
        public static final int switchGetSavedState_stateIndex = 0;
        public static final int switchEraseSavedState_stateIndex = 0;
        public static final int switchGetPIOOutput_boardIndex = 0;
        public static final int switchGetRelayIDs_boardIndex = 0;
        public static final int switchSetCoilState_sync = 0;
        public static final int switchSetCoilState_offset = 1;
        public static final int switchSetCoilState_state = 2;
        public static final int switchGetCoilState_sync = 0;
        public static final int switchGetCoilState_offset = 1;
        public static final int switchGetCoilState_length = 2;
        public static final int switchGetCoilState_conf = 3;
        public static final int switchSaveState_savedStateIndex = 0;
        public static final int switchSaveState_state = 1;
        public static final int switchGetOdometer_offset = 0;
        public static final int switchGetOdometer_length = 1;
        public static final int switchSetOdometer_offset = 0;
        public static final int switchSetOdometer_values = 1;

        private final int opcode;
        private final Class<?>[] args;
        private final int retIndex;
        private final Object retVal;

        private Req(int opcode) {
            // The cast makes the varargs constructor receive a null array itself, not a
            // one-element array holding null, so getArgs yields null for argument-less entries.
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
