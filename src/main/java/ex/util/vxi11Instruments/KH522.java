/*
 * Drives a calibrator that supports DC voltage only, turning each voltage into a sign, six digits
 * and a range digit ending in a newline. Every other output function throws "Not supported", and
 * standby and reset both set 0 V. Identity fields are fixed and the serial is left empty, so
 * `Instrument.connect` asks the user for it.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class KH522 extends Calibrator {
    public static final String [] manufs = { "Electronic Development Company" };
    public static final String [] models = { "Model 522" };
    private static final int opCompleteRetries = 3;
    public static final String idnResp = "*IDN";

    public KH522(String host, String gpib) throws Exception {
        super(host, gpib);
        manufacturer = manufs[0];
        model = models[0];
        serial = "";
        version = "";
    }

    /**
     * Splits v into six digits from 10^startpow downward, subtracting each digit's share. Example:
     * v=5.0 with startpow 0 gives 5, then five zeros, so "500000". A count of 10 or 11 is written
     * as "J" and only 10 is subtracted, passing the excess to the next digit. The 1e-10 offset
     * keeps values like 0.3 from truncating to a digit one too small.
     */
    public static String subset(double v, int startpow) {
        v += 1e-10;
        String [] digs = new String [] { "", "", "", "", "", "" };

        for (int i = 0; i < digs.length; i++) {
            double div = Math.pow(10.0, startpow - i);
            int d = (int) (v / div);
            if (d != 11 && d != 10)
                digs[i] = String.format(Locale.US, "%d", d);
            else {
                digs[i] = "J";
                d = 10;
            }
            v -= d * div;
        }

        return String.format(Locale.US, "%s%s%s%s%s%s", digs[0], digs[1], digs[2], digs[3], digs[4], digs[5]);
    }

    /**
     * Chooses the range by magnitude: up to 0.111111 uses code 0 and 10^-2 as the first digit, up
     * to 11.1111 uses code 1 and 10^0, and up to 111.111 uses code 2 and 10^1. Example: -5.0 gives
     * "-5000001\n". Zero is sent as eight zeros with no sign, and anything above 111.111 throws.
     */
    public static String setting(double v) throws Exception {
        String digits = "0000000";
        String sign = "+";
        if (v < 0) {
            sign = "-";
            v *= -1;
        }
        if (v == 0.0) {
            return "00000000\n";
        } else if (v <= 0.111111) {
            digits = subset(v, -2) + "0";
        } else if (v <= 11.1111) {
            digits = subset(v, 0) + "1";
        } else if (v <= 111.111) {
            digits = subset(v, 1) + "2";
        } else {
            throw new Exception(String.format(Locale.US, "Tried to set invalid voltage for KH522: %s%f", sign, v));
        }
        String ret = sign + digits;
        return ret + "\n";
    }

    @Override
    public void setDCV(double v) throws Exception {
        write(setting(v));
        // Pauses 100 ms after each setting before returning.
        Thread.sleep(100);
    }

    @Override
    public String getCalInfo() throws Exception {
        // An empty string makes the connect dialog start blank.
        return "";
    }

    @Override
    public String getSelfCalPrompt() {
        // Null makes `Instrument.connect` skip the self-cal confirmation.
        return null;
    }

    @Override
    public void requireBoost() throws Exception {
        throw new Exception("Not supported");
    }

    @Override
    public void setACI(double i, double freq) throws Exception {
        throw new Exception("Not supported");
    }

    @Override
    public void setACV(double v, double freq) throws Exception {
        throw new Exception("Not supported");
    }

    @Override
    public void setBoost(boolean enabled) throws Exception {
        throw new Exception("Not supported");
    }

    @Override
    public void setDCI(double i) throws Exception {
        throw new Exception("Not supported");
    }

    @Override
    public void setExtSense(boolean enabled) throws Exception {
        throw new Exception("Not supported");
    }

    @Override
    public double setR(double r) throws Exception {
        throw new Exception("Not supported");
    }

    @Override
    public void setRComp(boolean enabled) throws Exception {
        throw new Exception("Not supported");
    }

    @Override
    public void standby() throws Exception {
        setDCV(0);
    }

    @Override
    public void reset() throws Exception {
        standby();
    }

}
