// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet;

/**
 * Failure while talking to a device through a GPIB-LAN gateway.
 */
public class GpibEnetException extends Exception {

	public GpibEnetException(String message) {
		super(message);
	}
}
