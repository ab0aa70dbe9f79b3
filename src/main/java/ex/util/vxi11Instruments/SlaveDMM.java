/*
 * Base class for DMM drivers reached over VXI-11 through the AglientE5810A controller type. The
 * static connect method opens a short-lived generic driver, identifies the instrument, closes that
 * driver, and only then builds the concrete HP3458A driver, whose constructor reopens the same
 * GPIB address. Spec-level function values are mapped onto the local DMMFunction enum and handed
 * to the abstract setFunction, which each concrete driver supplies along with setup, range,
 * reading and calibration hooks.
 */
package ex.util.vxi11Instruments;

import ex.spec.DmmConstants;

import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerType;

public abstract class SlaveDMM extends GenericVxi11Driver {

    /**
     * 120 s timeout, used both for the probe and for the real driver connection.
     */
    static final int timeoutms = 120000;

    /**
     * Opens the device straight away with the shared timeout; connect reaches this only after its
     * probe driver is closed, so the two drivers never hold the address at once.
     */
    public SlaveDMM(String host, String gpib) throws GpibEnetException {
        super(ControllerType.AglientE5810A, host);
        openDevice(gpib, timeoutms, true);
    }

    /**
     * Probes with a plain driver first. An answer to "ID?;" is taken as `HP3458A.manufs[0]`;
     * otherwise `ident()` must return exactly four comma-separated fields. The result is matched
     * case-insensitively against the `HP3458A` tables, and any other instrument throws.
     */
    public static SlaveDMM connect(String host, String gpib) throws Exception {
        GenericVxi11Driver d = null;
        try {
            d = new GenericVxi11Driver(ControllerType.AglientE5810A, host); 
            d.openDevice(gpib, timeoutms);
        } catch (GpibEnetException ge) {
            throw new Exception("Unable to connect to device at TCPIP::" + host + "::"+gpib);
        }
        String model, manuf;
        try {
            // Any exception from this query, not just a timeout, moves control to the ident
            // fallback; a reply here fixes manuf to the first HP3458A entry, so only the model
            // still has to match.
            model = d.query("ID?;\n").trim();
            manuf = HP3458A.manufs[0];
        } catch (Exception e) {
            try {
                String resp = d.ident();
                String [] ident = resp.split(",");
                // Because split drops trailing empty strings, a reply such as "a,b,c," gives three
                // fields and is rejected.
                if (ident.length != 4)
                    throw new Exception("Invalid ident response: '" + resp + "'");
                manuf = ident[0];
                model = ident[1];
            } catch (Exception x) {
                // The probe is closed before rethrowing so a failed identification does not leave
                // the connection open.
                d.closeDevice();
                throw new Exception("Unable to identify device TCPIP::" + host + "::" + gpib + ": " + x.getMessage());
            }
        }
        // Closing here must come before the subclass is built, because its constructor opens the
        // same address again.
        d.closeDevice();
        d = null;
        // Every manuf and model pair is tried, and a match always yields an HP3458A, the only
        // driver this method can return.
        for (String man : HP3458A.manufs)
            for (String mod : HP3458A.models)
                if (manuf.equalsIgnoreCase(man) && model.equalsIgnoreCase(mod))
                    return new HP3458A(host, gpib);
        throw new Exception("Unsupported DMM " + manuf + " " + model);
    }

    /**
     * No constant passes a string, so `toString()` is "" for all of them; use `name()` in
     * messages.
     */
    public enum DMMFunction {
        DmmFunctionAcv(0),
        DmmFunctionDcv(1),
        DmmFunctionAci(2),
        DmmFunctionDci(3),
        DmmFunction2WRes(4),
        DmmFunction4WRes(5),
        DmmFunctionFreq(6),
        DmmFunctionPeriod(7);

        private final int intValue;
        private final String stringValue;

        /**
         * Each constant passes only an Integer, so stringVal stays empty; if several values of one
         * type were passed, the last would win. As declared, every intValue equals the constant's
         * ordinal.
         */
        private DMMFunction(Object... objects) {
            Integer intVal = 0;
            String stringVal = new String();
            for (Object o : objects) {
                if (o instanceof Integer)
                    intVal = (Integer) o;
                else if (o instanceof String)
                    stringVal = (String) o;
            }
            intValue = intVal;
            stringValue = stringVal;
        }

        public int intValue() {
            return intValue;
        }
        @Override
        public String toString() {
            return stringValue;
        }
    };

    /**
     * Maps the spec-level function onto this driver's `DMMFunction`. Values without a mapping
     * throw.
     */
    public void setFunction(DmmConstants.VTEXDmmFunctionEnum func) throws Exception {
        // A null func makes this switch throw NullPointerException before any case runs.
        switch (func) {
        case VTEXDmmFunctionDCVolts:
            setFunction(DMMFunction.DmmFunctionDcv);
            break;
        case VTEXDmmFunctionACVolts:
            setFunction(DMMFunction.DmmFunctionAcv);
            break;
        case VTEXDmmFunctionDCCurrent:
            setFunction(DMMFunction.DmmFunctionDci);
            break;
        case VTEXDmmFunctionACCurrent:
            setFunction(DMMFunction.DmmFunctionAci);
            break;
        case VTEXDmmFunction2WireRes:
            setFunction(DMMFunction.DmmFunction2WRes);
            break;
        case VTEXDmmFunction4WireRes:
            setFunction(DMMFunction.DmmFunction4WRes);
            break;
        case VTEXDmmFunctionFreq:
            setFunction(DMMFunction.DmmFunctionFreq);
            break;
        case VTEXDmmFunctionPeriod:
            setFunction(DMMFunction.DmmFunctionPeriod);
            break;
        default:
            throw new Exception("Invalid function for slaveDMM: " + func.toString());
        }

    }

    /* functions drivers must implement */

    public abstract void setup(DMMFunction func, int ranges, int tintcycles) throws Exception;
    /**
     * Target of every successful branch of the spec-level overload above.
     */
    public abstract void setFunction(DMMFunction func) throws Exception;
    public abstract void setLevelFiltering(boolean useFilters) throws Exception;
    public abstract double read() throws Exception;
    public abstract void setNumReadings(int readings, int high) throws Exception;
    public abstract void reset() throws Exception;
    public abstract void setRange(double r) throws Exception;
    public abstract String getCalInfo() throws Exception;
    public abstract String getSelfCalPrompt();
}
