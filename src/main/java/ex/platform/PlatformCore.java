/*
 * Static helpers that talk to a device through a Client. Most send one request operation to a slot
 * and read arguments from the matching response. Several first ask EXP2Restful whether the card
 * uses the REST API; if so, they build and send a REST request from the same operation instead.
 * Other helpers turn errors into messages and look up enum-like values by text, integer or double
 * value. Device-wide queries go to platform slot 0.
 */
package ex.platform;

import ex.Client;
import ex.spec.Common;
import ex.spec.Platform;
import ex.util.EXP2Restful;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

public class PlatformCore {
    public static final int PLATFORM_SLOT = 0;

    private PlatformCore() {
    }

    /**
     * Unwraps the cause of a failed task. A RetvalException is decoded from its return value. An
     * IllegalArgumentException is given with its class name through toString. Any other unchecked
     * cause is rethrown rather than turned into text, and a checked cause gives its own message.
     * With no cause, the wrapper's message is used.
     */
    public static String getMessage(ExecutionException e) {
        Throwable t = e.getCause();
        if (t instanceof Client.RetvalException) {
            return getMessage((Client.RetvalException) t);
        } else if (t != null) {
            if (t instanceof IllegalArgumentException) {
                return t.toString();
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            return t.getMessage();
        }
        return e.getMessage();
    }

    public static String getMessage(IOException e) {
        if (e instanceof Client.RetvalException) {
            return getMessage((Client.RetvalException) e);
        }
        return e.getMessage();
    }

    /**
     * An Integer return value is looked up as an error code in Errors, and a String is used as the
     * text itself. Anything else, null included, falls back to the exception message.
     */
    public static String getMessage(Client.RetvalException e) {
        Object r = e.getRetval();
        if (r instanceof Integer) {
            return Errors.toString((Integer) r);
        } else if (r instanceof String) {
            return (String) r;
        }
        return e.getMessage();
    }

    /**
     * Linear search that returns the first element whose toString equals s, or null when none
     * match or the array is empty; elements must be non-null.
     */
    public static <E> E valueOf(E[] e, String s) {
        for (E i : e) {
            if (i.toString().equals(s)) {
                return i;
            }
        }
        return null;
    }

    public static <E> E valueOf(Iterable<E> e, String s) {
        for (E i : e) {
            if (i.toString().equals(s)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Matches on the exact int value; the first match wins, and null comes back if none match.
     */
    public static <E extends Client.IntValue> E valueOf(E[] e, int i) {
        for (E j : e) {
            if (j.intValue() == i) {
                return j;
            }
        }
        return null;
    }

    public static <E extends Client.IntValue> E valueOf(Iterable<E> e, int i) {
        for (E j : e) {
            if (j.intValue() == i) {
                return j;
            }
        }
        return null;
    }

    /**
     * Uses exact double equality, so a computed value that differs in the last bit finds nothing
     * and NaN never matches; the overloads with roundingLimit allow a tolerance.
     */
    public static <E extends Client.DoubleValue> E valueOf(E[] e, double d) {
        for (E j : e) {
            if (j.doubleValue() == d) {
                return j;
            }
        }
        return null;
    }

    public static <E extends Client.DoubleValue> E valueOf(Iterable<E> e, double d) {
        for (E j : e) {
            if (j.doubleValue() == d) {
                return j;
            }
        }
        return null;
    }

    public static <E extends Client.DoubleValue> E valueOf(E[] e, double d, double roundingLimit) {
        for (E j : e) {
            if (roughlyEquals(j.doubleValue(), d, roundingLimit)) {
                return j;
            }
        }
        return null;
    }

    public static <E extends Client.DoubleValue> E valueOf(Iterable<E> e, double d, double roundingLimit) {
        for (E j : e) {
            if (roughlyEquals(j.doubleValue(), d, roundingLimit)) {
                return j;
            }
        }
        return null;
    }

    /**
     * Inclusive tolerance test: 1.0 against 1.05 with a limit of 0.1 gives a difference of about
     * 0.05, which is within the limit, so it matches.
     */
    private static boolean roughlyEquals(double d1, double d2, double roundingLimit) {

        if (Math.abs(d1 - d2) <= roundingLimit)
            return (true);
        return (false);

    }

    /**
     * The chassis number is used only on the REST path, where EXP_2_Rest turns the reset operation
     * together with slot and chassis into a request; otherwise a reset is sent to the slot and its
     * response awaited.
     */
    public static void reset(Client c, int slot, int chassis) throws IOException {
	 if(EXP2Restful.Card_Use_RestAPI(c)){
	       
	       EXP2Restful.RestREQ request;
	    	 
	        Client.Operation Op=Client.opCreate(Common.Req.reset);
	        request = EXP2Restful.EXP_2_Rest(Op,slot,chassis);
	 
	        EXP2Restful.send_rest_req(c, request,Op);
	       
	    }
	    else {
		  
	        c.opSendRecv(slot,
	                 new Client.Operation[]{Client.opCreate(Common.Req.reset)},
	                 new Client.Operation[]{Client.opCreate(Common.Resp.reset)});
	    }
    }
	
	/**
	 * Only for the ex1200-smp model, compared without case, this reads the value at offset 0x44
	 * with a slotGet request; for other models nothing is sent.
	 */
	public static void GetCarrierCards(Client c,int slot,int chassis,String model) throws IOException{
    	int offSet=0,value=0,noOfCarrierCards=0,moduleTypeShift=24,moduleTypeMask= 0xFF<<moduleTypeShift;
		offSet=0x44; 
		Client.Operation[] slotGetReq = new Client.Operation[]{Client.opCreate(Platform.Req.slotGet)};
		Client.Operation[] slotGetResp = new Client.Operation[]{Client.opCreate(Platform.Resp.slotGet)};
		int[] lVal = new int[1];
		if(model.compareToIgnoreCase("ex1200-smp")==0)
			{
				try {
					//getting slot get for current chassis number
					slotGetReq[0].setArgs(slot,offSet);
					slotGetResp[0].setArg(1,value);
					c.opSendRecv(slot,slotGetReq,slotGetResp);
					value = ((Integer) slotGetResp[0].getArg(1)).intValue();
				} catch (IOException e) {
					String errMessage="";
					// A RetvalException whose Integer return value is anything other than the one
					// code checked here is reported as an incompatible device type. That code, or
					// any other failure, yields the generic message built by getMessage, with the
					// original exception kept as the cause.
					if (e instanceof Client.RetvalException&&((Client.RetvalException) e).getRetval() instanceof Integer&&((Integer) ((Client.RetvalException) e).getRetval()).intValue() != -1163005939) {
						errMessage="Connect failed: incompatible device type";
					} else {
						errMessage="Connect failed: "+ PlatformCore.getMessage(e);
					}
					throw new IOException(errMessage, e);
				}
			}
    }
    
	
	/**
     * Self test (test the reliability of modules/slots)
     */
    public static class SelfTestResult {
    	public int code;
    	public String message;
    	public SelfTestResult(int code, String message){this.code = code; this.message = message;}
    }
    
    public static SelfTestResult selfTest(Client c, int slot) throws IOException {
    	Client.Operation selfTestResp;
        c.opSendRecv(slot,
                new Client.Operation[]{Client.opCreate(Common.Req.selfTest)},
                new Client.Operation[]{selfTestResp = Client.opCreate(Common.Resp.selfTest)});
        // Argument 1 of the response is the result code and argument 2 its message.
        return new SelfTestResult((Integer)selfTestResp.getArg(1), (String)selfTestResp.getArg(2));
    }

    /**
     * Acquire exclusive access to a slot
     */
    public static void lock(Client c, int slot) throws IOException {
	 // On the REST path the slot is not passed on; EXP2Restful.lock is called without the client
	 // or slot.
	 if(EXP2Restful.Card_Use_RestAPI(c)){
	    EXP2Restful.lock();
	    }

	    else{
            c.opSendRecv(slot,
                new Client.Operation[]{Client.opCreate(Common.Req.lock)},
                new Client.Operation[]{Client.opCreate(Common.Resp.lock)});
	    }
    }

    /**
     * Resume general / shared access to a slot
     */
    public static void unlock(Client c, int slot) throws IOException {
        // Unlike lock, this always uses the binary request, even when the card uses the REST API.
        c.opSendRecv(slot,
                new Client.Operation[]{Client.opCreate(Common.Req.unlock)},
                new Client.Operation[]{Client.opCreate(Common.Resp.unlock)});
    }

    /**
     * Get device name
     */
    public static String getDeviceName(Client c) throws IOException {
        Client.Operation deviceNameResp;
        c.opSendRecv(PLATFORM_SLOT,
                new Client.Operation[]{Client.opCreate(Platform.Req.deviceName)},
                new Client.Operation[]{deviceNameResp = Client.opCreate(Platform.Resp.deviceName)});
        return (String) deviceNameResp.getArg(1);
    }

    /**
     * Get the firmware version from the platform slot; the slot argument is not used.
     */

    public static String getFirmwareVersion(Client c, int slot) throws IOException {
        Client.Operation firmwareResp;
        c.opSendRecv(PLATFORM_SLOT,
                new Client.Operation[]{Client.opCreate(Platform.Req.firmwareVersion)},
                new Client.Operation[]{firmwareResp = Client.opCreate(Platform.Resp.firmwareVersion)});
        return (String) firmwareResp.getArg(1);
    }

    /**
     * Get the module firmware version for the specified slot
     */
    public static String getModuleVersion(Client c, int slot, int chassis) throws IOException {
	// On the REST path, the string returned by send_rest_req is passed back as the version;
	// otherwise argument 1 of the response is.
	if(EXP2Restful.Card_Use_RestAPI(c)==true) {
    		EXP2Restful.RestREQ request;
           	Client.Operation Op=Client.opCreate(Common.Req.moduleVersion);
       		request = EXP2Restful.EXP_2_Rest(Op,slot,chassis);
		String moduleVersionResp = EXP2Restful.send_rest_req(c, request,Op);

		return moduleVersionResp;
	    }
	    else {
     		Client.Operation moduleVersionResp;
		    c.opSendRecv(slot,
 		               new Client.Operation[]{Client.opCreate(Common.Req.moduleVersion)},
	        	       new Client.Operation[]{moduleVersionResp = Client.opCreate(Common.Resp.moduleVersion)});
			return (String) moduleVersionResp.getArg(1);
		}
    }

    /**
     * Get the module model for the specified slot
     */
    public static String getModuleModel(Client c, int slot, int chassis) throws IOException {
	
       	// Both paths ask for module info. REST returns send_rest_req's string as is, while the
       	// binary path takes argument 2 of the response and gives null when it is not a String.
       	if(EXP2Restful.Card_Use_RestAPI(c)==true) {

   		 EXP2Restful.RestREQ request;
        	Client.Operation Op=Client.opCreate(Common.Req.moduleInfo);
       		request = EXP2Restful.EXP_2_Rest(Op,slot,chassis);
		String moduleInfoResp = EXP2Restful.send_rest_req(c, request,Op);

		return moduleInfoResp;
	}
	else {
		Client.Operation moduleInfoResp;
		c.opSendRecv(slot,
                  	new Client.Operation[]{Client.opCreate(Common.Req.moduleInfo)},
                    	new Client.Operation[]{moduleInfoResp = Client.opCreate(Common.Resp.moduleInfo)});
		  Object arg = moduleInfoResp.getArg(2);
		  if (arg instanceof String) {
        		return (String) arg;
    		  } else {
        		return null;
   		  }
	    }	
    }

    /**
     * Reads argument 1 of the same module info response that getModuleModel reads argument 2 from,
     * with null when it is not a String; there is no REST path here.
     */
    public static String getModuleSerial(Client c, int slot) throws IOException {
        Client.Operation moduleInfoResp;
        c.opSendRecv(slot,
                new Client.Operation[]{Client.opCreate(Common.Req.moduleInfo)},
                new Client.Operation[]{moduleInfoResp = Client.opCreate(Common.Resp.moduleInfo)});
        Object arg = moduleInfoResp.getArg(1);
        if (arg instanceof String) {
            return (String) arg;
        } else {
            return null;
        }
    }

    /**
     * Get serial number
     */
    public static String getSerialNumber(Client c) throws IOException {
        Client.Operation serialNumberResp;
        c.opSendRecv(PLATFORM_SLOT,
                new Client.Operation[]{Client.opCreate(Platform.Req.serialNumber)},
                new Client.Operation[]{serialNumberResp = Client.opCreate(Platform.Resp.serialNumber)});
        return (String) serialNumberResp.getArg(1);
    }

    /**
     * Get device uptime, since this time
     */
    public static Date uptime(Client c) throws IOException {
        Client.Operation uptimeResp;
        c.opSendRecv(PLATFORM_SLOT,
                new Client.Operation[]{Client.opCreate(Platform.Req.uptime)},
                new Client.Operation[]{uptimeResp = Client.opCreate(Platform.Resp.uptime)});
        // Treats argument 1 as whole seconds and argument 2 as nanoseconds, both since the epoch,
        // and sums them as milliseconds: 1000 s and 500000000 ns give 1000000 + 500 = 1000500 ms.
        // Going through Number accepts either Integer or Long replies.
        return new Date(((Number) uptimeResp.getArg(1)).longValue() * 1000 +
                ((Number) uptimeResp.getArg(2)).longValue() / 1000000);
    }
}
