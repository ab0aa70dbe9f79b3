/*
 * Stores and reads string values under one fixed Windows registry path by running the reg command
 * line tool. It uses those values to check a 16 character registration key and to count down a 30
 * day period from a stored date. Each registry access starts a process, drains its standard output
 * on a StreamReader thread, and waits first for the process and then for the reader, so the whole
 * output is captured before it is parsed. Failures are swallowed and become null, false or 0
 * rather than exceptions.
 */
package ex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Registry {
	
    private static final int REGISTRATION_DAY_COUNT = 30;
    
    private static final String REGISTRY_PATH = "HKLM\\SOFTWARE\\VXITechnology\\EX7000SystemConfigurator\\";
  	private static final String REGISTRY_QUERY_CMD = "reg query " + REGISTRY_PATH;
  	private static final String REGSTR_TOKEN = "REG_SZ";
    private static final String SERIAL_KEY = "SerialNumber";
    private static final String DATE_KEY = "InstallKey"; 
    
    /**
     * Copies a stream into a string on its own thread, one character at a time; a read error ends
     * the copy and keeps what was read so far.
     */
    static class StreamReader extends Thread {
        private InputStream is;
        private StringWriter sw;
  
        StreamReader(InputStream is) {
            this.is = is;
            sw = new StringWriter();
        }
  
        public void run() {
            try {
            	int c;
                while ((c = is.read()) != -1)
                    sw.write(c);
            } catch (IOException e) {}
            return;
        }
  
        String getResult() {
            return sw.toString();
        }
    }  
    
    public static String getSerialKey() {
    	return SERIAL_KEY;
    }
    
    public static boolean isValidRegistrationKey() {
    	return isValidRegistrationKey(getRegistryKey(SERIAL_KEY));
    }
    
    /**
     * The key is reordered by demangleKey and then split into characters 0-3, 4-7 and 8-15. It is
     * valid when the first two fields parse as positive ints and the last eight equal their
     * product: 0012, 0034 and 00000408 pass because 12 * 34 = 408. Any exception gives false. This
     * covers a null key, and a key that is not 16 characters once dashes are removed, because
     * demangleKey then returns an empty string and substring throws.
     */
    public static boolean isValidRegistrationKey(String key) {
    	try {
        	String demangledKey = demangleKey(key);
        	String first = demangledKey.substring(0, 4);
        	String second = demangledKey.substring(4, 8);
        	String thirdAndFourth = demangledKey.substring(8, 16);
        	
        	if ( !(verifyFirstField(first) & verifySecondField(second) & verifyThirdAndFourthFields(first, second, thirdAndFourth)) )
        		return false;
        	else
        		return true;
    	}
    	catch (Exception e) {
    		return false;
    	}
    }
    
	/**
	 * The command output is read and discarded, and any failure is silently ignored.
	 */
	public static void setRegistryKey(String key, String value) {
		try {
		      // arguments are passed separately so that key and value cannot add options to the command
		      Process process = Runtime.getRuntime().exec(new String[] {"reg", "add", REGISTRY_PATH, "/v", String.valueOf(key),
		    		  "/t", REGSTR_TOKEN, "/d", String.valueOf(value), "/f"});
		      StreamReader reader = new StreamReader(process.getInputStream());
		      reader.start();
	    	  process.waitFor();
	    	  reader.join();
	    	  reader.getResult();
		 } catch (Exception e) {}
	}
    
    /**
     * Returns the trimmed text after the first REG_SZ in the reg query output, or null when the
     * token is missing or the command fails.
     */
    private static String getRegistryKey(String key) {  
    	try {
	    	  Process process = Runtime.getRuntime().exec(REGISTRY_QUERY_CMD + " /v " + key);
	    	  StreamReader reader = new StreamReader(process.getInputStream());
	    	  reader.start();
	    	  process.waitFor();
	    	  reader.join();
	    	  String result = reader.getResult();
	    	  int index = result.indexOf(REGSTR_TOKEN);
	    	  if (index == -1)
	    		 return null;
	    	  else
	    		 return result.substring(index + REGSTR_TOKEN.length()).trim();
	    } catch (Exception e) {
		      return null;
		}
    }
    
    /**
     * Subtracts whole elapsed days since the stored MM/dd/yyyy date from 30. A date 10.5 days back
     * gives 30 - 10 = 20, and the result goes negative once more than 30 days have passed. A
     * missing or unparsable date returns 0.
     */
    public static int daysRemaining() {
    	  Date now = new Date();
    	  Date registeredDate = null;
    	  
    	  try {
	    	  DateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");    	  
	    	  String dateString = getRegistryKey(DATE_KEY);
	    	  registeredDate = fmt.parse(dateString);
    	  } catch (Exception e) {
              return 0;
    	  }
    	 
    	  // 1000*60*60*24 = 86,400,000 fits in an int, so the int multiplication does not overflow
    	  // before it is widened to long.
    	  final long msPerDay = 1000 * 60 * 60 * 24;
    	  long nowMilliseconds = now.getTime();
    	  long registeredDateMilliseconds = registeredDate.getTime();
    	  int elapsedDays = (int) ((nowMilliseconds - registeredDateMilliseconds) / msPerDay);
     	  return REGISTRATION_DAY_COUNT - elapsedDays;
    }

    /**
     * Only a 16 character key, with dashes removed, is reordered; any other length yields an empty
     * string. Output position i takes the key character at index j whose order[j] equals i + 1, so
     * each entry of order is the 1-based target position of that input character.
     */
    private static String demangleKey(String key) {
    	key = key.replaceAll("-", "");
    	String deMangledKey = "";
    	byte[] order = {1, 16, 2, 5, 12, 15, 3, 6, 9, 8, 11, 14, 4, 7, 10, 13};
    	if (key.length() == 16) {
	    	for (int i = 0; i <= 15; i++) {	    		
	        	for (int j = 0; j <= 15; j++) {	        		        	
	            	boolean cond1 = (i == order[j] - 1) ? true : false;
	        		boolean cond2 = (j < key.length()) ? true : false;
	        		if (cond1 & cond2)
	        			deMangledKey += key.charAt(j);
	        	}
	    	}
    	}
    	    	
    	return deMangledKey;
    }

	private static boolean verifyFirstField(String input) {    	
    	if (isNumeric(input) && Integer.parseInt(input) > 0)
    		return true;
    	else
    		return false;
    }

    private static boolean verifySecondField(String input) {
    	if (isNumeric(input) && Integer.parseInt(input) > 0)
    		return true;
    	else
    		return false;
    }

    private static boolean verifyThirdAndFourthFields(String first, String second, String thirdAndFourth) {
    	if ((isNumeric(first) & isNumeric(second) & isNumeric(thirdAndFourth)) &&
    		(Integer.parseInt(thirdAndFourth) == Integer.parseInt(first) * Integer.parseInt(second)))
    		return true;
    	else
    		return false;
    }
    
    /**
     * True when the whole string parses as an int; parseInt also accepts a leading plus sign.
     */
    private static boolean isNumeric(String str) {
    	try {  
    		Integer.parseInt(str);  
    	} catch(NumberFormatException e) {  
    		return false;  
    	}
    	return true;
    }
}
