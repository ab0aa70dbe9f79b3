package ex.spec;

import ex.Client;

/**
 * Enumerations for the Lxisync commands. Each constant goes on the wire as its intValue.
 */
public class LxisyncConstants {

    private LxisyncConstants() {
    }

    /**
     * How a route destination is driven from its sources lists.
     */
    public static enum VTEXSystemEventDriveModeEnum implements Client.IntValue {
        VTEXSystemEventDriveModeOff(0),

        VTEXSystemEventDriveModeDriven(1);

        private final int value;

        private VTEXSystemEventDriveModeEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

}
