/*
 * Drives a calibrator whose ident matches one of the manufacturer and model pairs listed here,
 * sending text commands over the inherited VXI-11 connection. Each output setter checks the fault
 * register, sends an OUT command with OPER or STBY, waits for completion and settling, then checks
 * faults again. Any failure is rewrapped in one message that names the requested values. DC values
 * go through the AC setters with frequency 0, and a negative frequency or resistance puts the
 * output in standby.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class F5700A extends Calibrator {

    public static final String[] manufs = new String[]{"FLUKE"};
    public static final String[] models = new String[]{"5700A", "5720A"};

    private static final int opCompleteRetries = 3;		// number of retries while waiting for operation complete or settling
    private static final String boostStr="5725 Attached";
    
	/**
	 * Identifies the instrument again over the newly opened connection and requires exactly four
	 * comma separated fields, stored as manufacturer, model, serial and version.
	 */
	public F5700A(String IP, String port) throws Exception {
		super(IP, port);
		
		String[] idn = ident().trim().split(",");
		if(idn.length != 4)
			throw new Exception(String.format(Locale.US, "Unable to identify instrument at TCP::%s::%s", IP, port));
		manufacturer = idn[0];
		model = idn[1];
		serial = idn[2];
		version = idn[3];
	}
            
	/**
	 * Each *OPT? entry is trimmed and loses at most one leading and one trailing double quote, so
	 * a quoted entry equal to boostStr matches regardless of case.
	 */
	public boolean hasBoost() throws Exception {
		for(String opt: query("*OPT?\n", 512).split(",")) {
			opt = opt.trim();
			if (opt.startsWith("\""))
				opt = opt.substring(1);
			if (opt.endsWith("\""))
				opt = opt.substring(0, opt.length() - 1);
			opt = opt.trim();
			if (opt.equalsIgnoreCase(boostStr))
				return true;
		}
		return false;
	}
	
	public void requireBoost() throws Exception {
		if(!hasBoost())
			throw new Exception("Fluke calibrator: A boost amplifier must be connected.");
	}

	private int getFault() throws Exception {
		return Integer.valueOf(query("FAULT?\n").trim());
	}

	/**
	 * A nonzero FAULT? reply is looked up with EXPLAIN?, and both the code and the text go into
	 * the thrown exception.
	 */
	public void assertNoFault() throws Exception {
		final int fault = getFault();
		if(fault != 0) {
			final String str = query("EXPLAIN? " + fault + "\n");
			throw new Exception("Fluke calibrator fault " + fault + ": " + str);
		}
		return;
	}

	/**
	 * FAULT? is read again on each pass with no delay: a listed code throws with its EXPLAIN?
	 * text, 0 returns, and an unlisted nonzero code leads to another read.
	 */
	public void assertNoFault(int[] faults) throws Exception {
		int fault, faultIndex, faultCount;
		boolean noListedFault = true;

		// poll until there is no fault; a listed fault is reported
		while(noListedFault) {
			fault = getFault();
			// noListedFault is always true at this point, so the scan starts at index 0.
			faultIndex = noListedFault ? 0:1;
			faultCount = faults.length;

			while(faultIndex <= faultCount-1) {
				if(fault == faults[faultIndex])
					noListedFault = false;
				faultIndex++;
			}
			if(noListedFault == false) {
				final String str = query(String.format(Locale.US, "EXPLAIN? %d\n", fault));
				throw new Exception(String.format(Locale.US, "Fluke calibrator fault %d: %s", fault, str));
			}
			else if(fault == 0)
				return;
		}
	}

    public void setACV(double v, double freq) throws Exception{
        try{
        	// Rejects a volt-hertz product above 15e6 before any command is sent; 1000 V at 20 kHz
        	// gives 2e7 and throws.
        	if(v * freq > 15e6)
        		throw new Exception(String.format(Locale.US, "acv (%f) * freq (%f) is too high", v, freq));
        	assertNoFault(new int[]{1300, 1301, 1302});
        	// A negative frequency switches to standby at 0 V; frequency 0, passed by setDCV, is
        	// sent as 0.0 Hz in the OUT command.
        	if (freq < 0)
        		write("STBY; OUT 0V;\n");
        	else 
        		write(String.format(Locale.US, "OUT %9.6f V, %9.1f Hz; OPER;\n", v, freq));
        	waitForOpComplete();
        	assertNoFault();
        } catch (Exception e){
            throw new Exception(String.format(Locale.US, "Error setting 5700A voltage (%fV, %fHz): %s", v, freq, e.toString()));
        }
    }    

    public void setDCV(double v) throws Exception{
        setACV(v, 0);
    }

    public void setDCI(double i) throws Exception{
        setACI(i, 0);
    }
    
    /**
     * Polls *OPC? until it returns 1, then polls ISR? until bit 0x1000 is set. Each loop throws
     * once its counter exceeds opCompleteRetries, so the fourth failing reply in a row ends the
     * wait.
     */
    private void waitForOpComplete() throws Exception{
    	// wait for end of operation
    	int counter = 0;
    	while((Integer.valueOf(query("*OPC?\n").trim()) != 1)) {
    		counter++;
    		if(counter > opCompleteRetries)
    			throw new Exception(String.format(Locale.US, "Fluke calibrator: Waited %d times for operation to complete.", opCompleteRetries));
    	}
    	// wait for end of settling
    	counter = 0;
    	while((Integer.valueOf(query("ISR?\n").trim()) & 0x1000) == 0) {
    		counter++;
    		if(counter > opCompleteRetries)
    			throw new Exception(String.format(Locale.US, "Fluke calibrator: Waited %d times for instrument to settle.", opCompleteRetries));
    	}
    }

    public void setACI(double i, double freq) throws Exception{
        try{
            // current is output from the aux terminal
        	write("CUR_POST AUX;\n");

        	// A negative frequency puts the output in standby and returns without a fault check.
        	// Above 1000 Hz is rejected, and a zero current goes to standby but still passes
        	// through both fault checks.
        	if (freq < 0) {
        		write("OUT 0A; STBY;\n");
        		waitForOpComplete();
        		return;
        	}
        	if (freq > 1000.0)
        		throw new Exception("freq (" + freq + ") is too high");

        	assertNoFault(new int[]{1300, 1301, 1302, 1819});
        	if (i == 0)
        		write("OUT 0A; STBY;\n");
        	else 
        		write(String.format(Locale.US, "OUT %9.6fA, %9.1fHz; OPER;\n", i, freq));
            waitForOpComplete();
            assertNoFault();
        }	catch (Exception x) {
            throw new Exception(String.format(Locale.US, "Error setting 5700A current to %f A @ %f Hz: %s", i, freq, x.getMessage()));
        }
    }
    
    /**
     * 150 snaps to 100, 5e8 snaps to 100e6, and anything below 1 gives 0.
     */
    private double snapResistance(double r) {
        // round down to the nearest resistance supported by the 5700a
        final double[] FLUKE5700_R_LIST = new double[]{ 0, 1, 1.9, 10, 19, 100, 190, 1e3, 1.9e3, 
            10e3, 19e3, 100e3, 190e3, 1e6, 1.9e6, 10e6, 19e6, 100e6 };
        
        double snapped  = 0;
        // find the largest listed resistance not greater than r
        for (double res : FLUKE5700_R_LIST) {
            if (res <= r && res > snapped)
                snapped = res;
        }
        return snapped;
    }
 
    /**
     * Set the output resistance
     * @param r desired output resistance
     * @return the output resistance echoed by the instrument
     */
    public double setR(double r) throws Exception {
        try{
        	// A negative r is handled before any fault check: the output goes to standby and 1e12
        	// is returned without reading the instrument.
        	if (r < 0) {
        		query("STBY; *OPC?\n");
        		return 1e12;
        	}
        	assertNoFault(new int[]{1300, 1301, 1302, 1819});
            // The snapped value is sent in exponent form, so 150 becomes OUT 1.000000e+02 OHM; the
            // first comma separated field of the OUT? reply is parsed as the return value.
            write(String.format(Locale.US, "OUT %.6e OHM; OPER;\n", snapResistance(r)));
            waitForOpComplete();
            assertNoFault();
            return Double.valueOf(query("OUT?\n").split(",")[0]);
        }
        catch(Exception x) {
            throw new Exception(String.format(Locale.US, "Error setting 5700A resistance to %f: %s", r, x.getMessage()));
        }
    }
    
    /**
     * setRComp(true), for example, sends RCOMP ON; and then waits for completion and settling.
     */
    private void setBool(String param, boolean b) throws Exception {
        write(String.format(Locale.US, "%s %s;\n", param,  b ? "ON" : "OFF"));
        waitForOpComplete();
    }

    public void setRComp(boolean enabled) throws Exception{
        setBool("RCOMP", enabled);
    }

    public void setExtSense(boolean enabled) throws Exception{
        setBool("EXTSENSE", enabled);
    }
    
    public void setBoost(boolean enabled) throws Exception{
        setBool("BOOST", enabled);
    }
 
    public void standby() throws Exception{
        write("STBY;\n");
        waitForOpComplete();
    }
 
    /**
     * Queries five calibration dates and the interval with separate commands and joins the trimmed
     * replies into one line.
     */
    public String getCalInfo() throws Exception {
        String caldate = query("CAL_DATE? CAL\n").trim();
        String zerodate = query("CAL_DATE? ZERO\n").trim();
        String b5725date = query("CAL_DATE? B5725\n").trim();
        String wbflatdate = query("CAL_DATE? WBFLAT\n").trim();
        String wbgaindate = query("CAL_DATE? WBGAIN\n").trim();
        String interval = query("CAL_INTV?\n").trim();
        
        String message = "The Fluke Calibrator returned the following calibration information.\n";
        message += ("Correct it if necessary and click OK.");

        String info = String.format(Locale.US, "CAL date: %s, ZERO date: %s, B5725 date: %s, WBFLAT date: %s, WBGAIN date: %s, interval: %s days",
                caldate, zerodate, b5725date, wbflatdate, wbgaindate, interval);
        if (info == null)
            throw new Exception("Aborted");
        return info;
    }
 
    public String getSelfCalPrompt(){
        return "Please ensure that zero cal has been run.";
    }
    
    /**
     * Sends *RST and waits for completion and settling before returning.
     */
    public void reset() throws Exception{
        write("*RST;\n");
        waitForOpComplete();
    }  

}
