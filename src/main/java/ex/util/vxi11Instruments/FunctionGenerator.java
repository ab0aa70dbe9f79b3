/*
 * Opens a function generator over a VXI-11 link on an AglientE5810A controller and picks the
 * concrete driver from the instrument's identity. connect opens a temporary unlocked
 * GenericVxi11Driver, queries its identity and closes it, then builds an HP33120A when the
 * manufacturer and model match; that constructor opens its own locked link.
 */
package ex.util.vxi11Instruments;

import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerType;

public abstract class FunctionGenerator extends GenericVxi11Driver {
    
    /**
     * I/O timeout in milliseconds, used for both the probe link and the locked link.
     */
    static final int timeoutms = 15000;
    
    public FunctionGenerator(String host, String gpib) throws GpibEnetException {
        super(ControllerType.AglientE5810A, host);
        openDevice(gpib, timeoutms, true);
    }
    
    public static FunctionGenerator connect(String host, String gpib) throws Exception {
        GenericVxi11Driver d = null;

        try {
            d = new GenericVxi11Driver(ControllerType.AglientE5810A, host);
            d.openDevice(gpib, timeoutms);
        } catch (GpibEnetException x) {
            throw new Exception("Unable to connect to device at TCPIP::" + host + "::" + gpib);
        }

        String resp, manuf, model;
        String[] ident;
        
        try {
            resp = d.ident();
            ident = resp.split(",");
            // The reply must have exactly four comma-separated fields; this exception is caught
            // below, the probe link is closed and the message is rewrapped with the device
            // address.
            if (ident.length != 4) {
                throw new Exception("Invalid ident response: '" + resp + "'");
            }
            manuf = ident[0];
            model = ident[1];
        } catch (Exception x) {
            d.closeDevice();
            throw new Exception("Unable to identify device TCPIP::" + host + "::" + gpib + ": " + x.getMessage());
        }

        // The probe link is destroyed before the subclass constructor requests its own locked link
        // to the same address.
        d.closeDevice();
        d = null;

        for (String man : HP33120A.manufs) {

            for (String mod : HP33120A.models) {

                if (manuf.equalsIgnoreCase(man) && model.equalsIgnoreCase(mod)) {
                    return new HP33120A(host, gpib);
                }
            }
        }

        throw new Exception("Unsupported function generator " + manuf + " " + model);
    }
    
    public abstract void setSine(double v, double freq) throws Exception;
    
    public abstract String getCalInfo() throws Exception;
    
    public abstract String getSelfCalPrompt();
}
