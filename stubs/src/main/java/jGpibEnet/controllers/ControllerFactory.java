// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet.controllers;

/**
 * Builds the controller of a gateway. Both gateway types name their GPIB interface "gpib0". The
 * core channel port is not asked of a port mapper: it is the system property
 * "jGpibEnet.coreChanPort", 9111 when unset (the port the reference instruments stand-in serves by
 * default).
 */
public class ControllerFactory {

	/**
	 * @param type - the gateway's controller type
	 * @param ipAddress - the gateway's address (the driver connects to it itself)
	 * @param commTimeout - communication timeout in milliseconds (no call is made here)
	 */
	public ControllerIfc getController(ControllerType type, String ipAddress, int commTimeout) {
		final int port = Integer.getInteger("jGpibEnet.coreChanPort", 9111);
		return new ControllerIfc() {
			@Override
			public int getCoreChanPortNum() {
				return port;
			}

			@Override
			public String getInterfaceName() {
				return "gpib0";
			}
		};
	}
}
