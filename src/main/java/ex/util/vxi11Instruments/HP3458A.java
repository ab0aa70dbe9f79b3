/*
 * Drives an HP3458A multimeter over the link set up by its SlaveDMM parent, using the meter's own
 * commands rather than *IDN?. Several settings commands append identQuery and go through query, so
 * they return only after the meter answers, and that reply is discarded. Failures are rewrapped
 * with a message naming the operation.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class HP3458A extends SlaveDMM {
    
    public static final String[] manufs = new String[] {"HEWLETT-PACKARD"};
    public static final String[] models = new String[] {"HP3458A"};
    /**
     * Identification command, also appended to settings commands so that they produce a reply to
     * wait for.
     */
    public static final String identQuery = "ID?;\n";
    
    public HP3458A(String host, String gpib) throws Exception {
        super(host, gpib);
        
        manufacturer = manufs[0];
        model = models[0];
        serial = "";
        // The revision reply has its commas replaced by semicolons, so version holds no commas.
        version = query("REV?\n").trim().replace(",", ";");
    }

    @Override
    public void reset() throws Exception {
        try {
            // The reset string and the ID query go out as one message, so this returns only after
            // the meter has replied.
            query("RESET; INBUF ON; END ALWAYS; AZERO ON;" + identQuery);
        } catch (Exception e) {
            throw new Exception("Error resetting 3458a: " + e.toString());
        }
    }

    @Override
    public String ident() throws Exception {
        try {
            return query(identQuery);
        } catch (Exception e) {
            throw new Exception("Error identifying 3458a: " + e.toString());
        }
    }
    
    @Override
    public void setNumReadings(int nplc, int readings) throws Exception {
        try {
            // e.g. nplc 10 and readings 1 send "NPLC 10; NRDGS 1; ID?;" followed by a newline.
            query(String.format(Locale.US, "NPLC %d; NRDGS %d; " + identQuery, nplc, readings));
        } catch (Exception e) {
            throw new Exception("Error setting num readings on 3458a: " + e.toString());
        }
    }
    
    @Override
    public void setFunction(SlaveDMM.DMMFunction func) throws Exception {
        try {
            switch (func) {
                case DmmFunctionAcv:
                    write("ACV; SETACV SYNC;");
                    break;
                case DmmFunctionDcv:
                    write("DCV;");
                    break;
                case DmmFunctionAci:
                    write("ACI;");
                    break;
                case DmmFunctionDci:
                    write("DCI;");
                    break;
                case DmmFunction2WRes:
                    write("OHM;");
                    break;
                case DmmFunction4WRes:
                    write("OHMF;");
                    break;
                case DmmFunctionFreq:
                    write("FREQ;");
                    break;
                case DmmFunctionPeriod:
                    write("PER;");
                    break;
                // An unlisted function throws here and the catch below rewraps it, giving "Error
                // setting function on 3458a: java.lang.Exception: Invalid function".
                default:
                    throw new Exception("Invalid function");
            }
        } catch (Exception e) {
            throw new Exception("Error setting function on 3458a: " + e.toString());
        }
    }
    
    @Override
    public void setLevelFiltering(boolean enabled) throws Exception {
        try {
            write(String.format(Locale.US, "LFILTER %s;", enabled ? "ON" : "OFF"));
        } catch (Exception e) {
            throw new Exception("Error setting level filter on 3458a: " + e.toString());
        }
    }

    @Override
    public double read() throws Exception {
        try {
            // One reading is triggered and its reply parsed as a double; a non-numeric reply is
            // rewrapped as a read error.
            return Double.valueOf(query("TRIG AUTO;\n"));
        } catch (Exception e) {
            throw new Exception("Error reading from 3458a: " + e.toString());
        }
    }

    @Override
    public void setup(SlaveDMM.DMMFunction func, int nplc, int readings) throws Exception {
        // The function is set before the NPLC and reading count.
        setFunction(func);
        setNumReadings(nplc, readings);
    }

    
    @Override
    public void setRange(double maxInput) throws Exception {
        // With Locale.US, %f prints six decimals with a dot separator, e.g. 10 gives "RANGE
        // 10.000000;".
        write(String.format(Locale.US, "RANGE %f;", maxInput));
    }
    
    @Override
    public String getCalInfo() throws Exception {
        return query("CALSTR?\n").trim();
    }
    
    @Override
    public String getSelfCalPrompt() {
        return "Please ensure that autozero has been run.";
    }

}
