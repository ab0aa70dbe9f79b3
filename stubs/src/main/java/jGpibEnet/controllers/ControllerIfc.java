// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet.controllers;

/**
 * What a driver needs to know of its gateway.
 */
public interface ControllerIfc {

	/**
	 * @return the TCP port of the gateway's VXI-11 core channel
	 */
	int getCoreChanPortNum();

	/**
	 * @return the GPIB interface name, the first part of a device string such as "gpib0,5"
	 */
	String getInterfaceName();
}
