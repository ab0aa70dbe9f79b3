// Starts both stand-ins for outside things in one process: the EX instrument (stubs.device.Device) and the GPIB-LAN
// gateway with the reference instruments behind it (stubs.vxi11.CoreChannelServer).
package stubs;

import stubs.device.Device;
import stubs.vxi11.CoreChannelServer;
import stubs.vxi11.ReferenceInstruments;

/**
 * Usage: Standins [Device options], e.g. Standins -r 7118. The VXI-11 core channel is served on
 * the port the jGpibEnet replacement gives (system property jGpibEnet.coreChanPort, 9111 when
 * unset); the instrument takes Device's options and runs until the process ends.
 */
public class Standins {

	public static void main(String[] args) throws Exception {
		int port = CoreChannelServer.defaultPort();
		CoreChannelServer.start(port);
		System.out.println("VXI-11 reference instruments on 127.0.0.1:" + port + " - " + ReferenceInstruments.ADDRESSES);
		Device.main(args);
	}
}
