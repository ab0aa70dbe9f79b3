/*
 * Drives a function generator whose manufacturer and model appear in the lists below, which
 * FunctionGenerator.connect matches against. The constructor opens a locked link through the
 * parent and fills the identity fields from the *IDN? reply. setSine programs a sine wave and then
 * polls *OPC? until the instrument reports completion.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class HP33120A extends FunctionGenerator {
    
    public static final String[] manufs = new String[] {"HEWLETT-PACKARD", "Agilent Technologies"};
    public static final String[] models = new String[] {"33120A", "33220A"};
    
    private static final int opCompleteRetries = 3;

    public HP33120A(String host, String gpib) throws Exception {
        super(host, gpib);
        
        String[] idn = ident().trim().split(",");
        
        if (idn.length != 4) {
            throw new Exception(String.format(Locale.US, "Unable to identify instrument at TCP::%s::%s", host, gpib));
        }
        manufacturer = idn[0];
        model = idn[1];
        serial = idn[2];
        version = idn[3];
    }
    
    private void waitForOpComplete() throws Exception {
        int count = 0;
        
        // The loop runs while count is at most opCompleteRetries, so up to four *OPC? queries are
        // made; a non-numeric reply throws NumberFormatException.
        do {
            String resp = query("*OPC?\n");
            
            if (Integer.valueOf(resp.trim()) == 1) {
                return;
            }
            count += 1;
        } while (count <= opCompleteRetries);
        
        throw new Exception(String.format(Locale.US, "HP33120A: Waited %d times for operation to complete.", opCompleteRetries));
        
    }
    
    @Override
    public void setSine(double v, double freq) throws Exception {
        // Arguments are frequency, amplitude and a zero offset in exponent form; e.g. freq 1000
        // gives 1.0000000e+03.
        write(String.format(Locale.US, "APPLY:SIN %12.7e, %12.7e, %12.7e;\n", freq, v, 0.0));
        waitForOpComplete();
    }

    @Override
    public String getCalInfo() throws Exception {
        return query("CAL:STR?\n").trim();
    }

    @Override
    public String getSelfCalPrompt() {
        return null;
    }
}
