// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet;

import jGpibEnet.controllers.ControllerType;

/**
 * Base of a driver for one device behind a GPIB-LAN gateway. The subclass does the talking; this
 * keeps the gateway's type and address.
 */
public abstract class GpibEnetDriver {

	/**
	 * Timeout in milliseconds handed to the controller factory.
	 */
	private static final int commTimeoutParam = 5000;

	private final ControllerType controllerType;
	private final String ipAddress;

	/**
	 * @param ipAddress - the TCP/IP address of the gateway; the controller type is left unset
	 */
	public GpibEnetDriver(String ipAddress) {
		this(null, ipAddress);
	}

	/**
	 * @param type - the gateway's controller type
	 * @param ipAddress - the TCP/IP address of the gateway
	 */
	public GpibEnetDriver(ControllerType type, String ipAddress) {
		this.controllerType = type;
		this.ipAddress = ipAddress;
	}

	public ControllerType getControllerType() {
		return controllerType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getCommTimeoutParam() {
		return commTimeoutParam;
	}

	public abstract void openDevice(int gpibAddr, int timeOutms) throws GpibEnetException;

	public abstract void write(String data) throws GpibEnetException;

	public abstract String read(int size) throws GpibEnetException;

	public abstract void closeDevice();
}
