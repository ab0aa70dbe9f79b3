package ex.spec;

import ex.Client;

/**
 * Enumerations for the Common commands. Each constant goes on the wire as its intValue.
 */
public class CommonConstants {

    private CommonConstants() {
    }

    /**
     * The scan trigger that scanSetTrigger and scanGetTrigger address.
     */
    public static enum ScanWhichEnum implements Client.IntValue {
        ScanWhichInitIn(0),

        ScanWhichCompleteOut(1),

        ScanWhichPrimaryIn(2),

        ScanWhichPrimaryOut(3),

        ScanWhichSecondaryIn(4),

        ScanWhichSecondaryOut(5);

        private final int value;

        private ScanWhichEnum(int value) {
            this.value = value;
        }

        @Override
        public int intValue() {
            return value;
        }
    }

    /**
     * The setting of a scan trigger: disabled, or one of the backplane trigger lines. A line's
     * text is its LxiSync line name.
     */
    public static enum ScanTriggerEnum implements Client.IntValue {
        ScanTriggerDisabled(0, "Disabled"),

        ScanTriggerBPL0(1, "BPL0"),

        ScanTriggerBPL1(2, "BPL1"),

        ScanTriggerBPL2(3, "BPL2"),

        ScanTriggerBPL3(4, "BPL3"),

        ScanTriggerBPL4(5, "BPL4"),

        ScanTriggerBPL5(6, "BPL5"),

        ScanTriggerBPL6(7, "BPL6"),

        ScanTriggerBPL7(8, "BPL7");

        private final int value;
        private final String text;

        private ScanTriggerEnum(int value, String text) {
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
