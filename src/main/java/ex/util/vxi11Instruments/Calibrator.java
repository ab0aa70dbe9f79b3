/*
 * Base type for calibrators reached over VXI-11 through an E5810A-type controller, with a factory
 * that picks the concrete driver from the instrument's identification reply. connect opens a
 * temporary generic driver, reads the ident string and closes that driver. It then constructs
 * F5700A or KH522 for a matching manufacturer and model, and that subclass opens its own
 * connection through this constructor. setOutput maps a DMM measurement function onto the abstract
 * set methods and returns the value the DMM should then read.
 */
package ex.util.vxi11Instruments;

import ex.spec.DmmConstants;

import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerType;

	public abstract class Calibrator extends GenericVxi11Driver {
		static final int timeoutms = 15000;

		public Calibrator(String IP, String port)
				throws GpibEnetException {
			super((ControllerType.AglientE5810A), IP);
			openDevice(port, timeoutms, true);

		}
		
		/**
		 * Throws for an unreachable device, for an ident reply that neither starts with *IDN nor
		 * has four comma separated fields, and for a manufacturer and model found in neither list.
		 * Matching ignores case, and the F5700A lists are checked first.
		 */
		public static Calibrator connect(final String host, final String gpib) throws Exception {
			GenericVxi11Driver d = null;
			try {
				d = new GenericVxi11Driver(ControllerType.AglientE5810A, host);
				d.openDevice(gpib, Calibrator.timeoutms);
			}	catch(GpibEnetException x) {
				throw new Exception("Unable to connect to device at TCPIP::" + host + "::" + gpib);
			}

			String manuf = null, model= null;
			
			//try to get id
			try {
				String resp = d.ident();
				if(resp.startsWith("*IDN")) {
					// a bare "*IDN" response is treated as the KH522
					manuf = KH522.manufs[0];
					model = KH522.models[0];
				}	else {
					String [] ident = resp.split(",");
					if(ident.length != 4) {
						throw new Exception("Invalid ident response: '" +  resp + "'");
					}
					else {
						manuf = ident[0];
						model = ident[1];
					}
				}
			} catch (final Exception x) {
				d.closeDevice();
				throw new Exception("Unable to identify device TCPIP::" + host + "::" + gpib + ": " + x.getMessage());
			}

			d.closeDevice();
			d = null;
			// test for supported calibrators
			for (final String man : F5700A.manufs)
				for (final String mod : F5700A.models)
					if (manuf.equalsIgnoreCase(man) && model.equalsIgnoreCase(mod))
						return new F5700A(host, gpib);
			
			for (final String man : KH522.manufs)
				for (final String mod : KH522.models)
					if (manuf.equalsIgnoreCase(man) && model.equalsIgnoreCase(mod))
						return new KH522(host, gpib);

			throw new Exception("Unsupported calibrator " + manuf + " " + model);
		}
		
		/**
		 * Resistance returns what setR reports, and volts and current return the requested
		 * magnitude. Frequency drives an AC voltage and returns freq. Period does the same and
		 * returns 1 / freq, so 50 Hz gives 0.02.
		 */
		public double setOutput (DmmConstants.VTEXDmmFunctionEnum function, double magnitude, double freq) throws Exception{
			switch (function) {
	        
	        case VTEXDmmFunction2WireRes:
	        case VTEXDmmFunction4WireRes:
	        		return setR(magnitude);

	        case VTEXDmmFunctionDCVolts:
	        		setDCV(magnitude);
	        		return magnitude;

	        case VTEXDmmFunctionACVolts:
	        		setACV(magnitude, freq);
	        		return magnitude;

	        case VTEXDmmFunctionDCCurrent:
	        		setDCI(magnitude);
            	return magnitude;

	        case VTEXDmmFunctionACCurrent:
	        		setACI(magnitude, freq);
            	return magnitude;

	        case VTEXDmmFunctionFreq:
	        		setACV(magnitude, freq);
            	return freq;

	        case VTEXDmmFunctionPeriod:
	        		setACV(magnitude, freq);
            	return (1 / freq);
	        default:
        			throw new Exception("Invalid function for calibrator.setOutput: " + function.toString());
			}	
		}
		
		/**
		 * Subclasses supply these instrument operations; setOutput uses only the first five.
		 */
		public abstract void setDCI(double magnitude) throws Exception;
		public abstract void setACI(double magnitude, double freq) throws Exception;
		public abstract void setDCV(double magnitude) throws Exception;
		public abstract void setACV(double magnitude, double freq) throws Exception;
		public abstract double setR(double magnitude) throws Exception;

		public abstract void setRComp(boolean enabled) throws Exception;
		public abstract void setExtSense(boolean enabled) throws Exception;
		public abstract void setBoost(boolean enabled) throws Exception;
		public abstract void standby() throws Exception;
		public abstract void requireBoost() throws Exception;
		public abstract String getCalInfo() throws Exception;
		public abstract String getSelfCalPrompt();
		public abstract void reset() throws Exception;
}
