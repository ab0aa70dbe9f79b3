// Stand-in for the GPIB-LAN gateway (an E5810A as the calibration code expects) with the reference instruments behind it:
// the VXI-11 core channel on 127.0.0.1, built on Remote Tea's server classes. The instruments are in ReferenceInstruments.
package stubs.vxi11;

import jGpibEnet.controllers.ControllerFactory;
import jGpibEnet.controllers.ControllerType;
import jGpibEnet.dataTypes.TypeLinkParams;
import jGpibEnet.dataTypes.TypeLinkResp;
import jGpibEnet.dataTypes.TypeReadParams;
import jGpibEnet.dataTypes.TypeReadResp;
import jGpibEnet.dataTypes.TypeWriteParams;
import jGpibEnet.dataTypes.TypeWriteResp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.acplt.oncrpc.XdrInt;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;

/**
 * Serves create_link (10), device_write (11), device_read (12), device_readstb (13) and destroy_link
 * (23) of program 0x0607AF version 1. A link is made to a device string "gpib0,N" naming one of the
 * addresses of {@link ReferenceInstruments}; any other device string gets error 3 (device not
 * accessible). Locks are not kept: a lock request is granted at once.
 */
public class CoreChannelServer implements OncRpcDispatchable {

	private static final int PROGRAM = 0x0607AF;
	/**
	 * Largest write taken, also the largest read handed out at once.
	 */
	private static final int MAX_RECV_SIZE = 1024;
	private static final Pattern GPIB_DEVICE = Pattern.compile("gpib0,(\\d+)", Pattern.CASE_INSENSITIVE);

	private static CoreChannelServer running;

	private final Map<Integer, ReferenceInstruments.Device> links = new ConcurrentHashMap<>();
	private final AtomicInteger nextLinkId = new AtomicInteger(1);

	private CoreChannelServer(int port) throws OncRpcException, IOException {
		OncRpcTcpServerTransport transport = new OncRpcTcpServerTransport(this, InetAddress.getByName("127.0.0.1"), port,
				new OncRpcServerTransportRegistrationInfo[] { new OncRpcServerTransportRegistrationInfo(PROGRAM, 1) }, MAX_RECV_SIZE * 2);
		transport.listen();
	}

	/**
	 * Starts serving on 127.0.0.1 at the given port, in daemon threads; does nothing when already
	 * started in this JVM.
	 */
	public static synchronized void start(int port) throws OncRpcException, IOException {
		if (running == null) {
			running = new CoreChannelServer(port);
		}
	}

	/**
	 * The port the jGpibEnet replacement's controller gives (its default unless the system property
	 * jGpibEnet.coreChanPort is set).
	 */
	public static int defaultPort() {
		return new ControllerFactory().getController(ControllerType.AglientE5810A, "127.0.0.1", 0).getCoreChanPortNum();
	}

	/**
	 * @param args optional port, else {@link #defaultPort()}
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : defaultPort();
		start(port);
		System.out.println("VXI-11 reference instruments on 127.0.0.1:" + port + " - " + ReferenceInstruments.ADDRESSES);
		Thread.currentThread().join();
	}

	@Override
	public void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure) throws OncRpcException, IOException {
		if (program != PROGRAM) {
			call.failProgramUnavailable();
			return;
		}
		if (version != 1) {
			call.failProgramMismatch(1, 1);
			return;
		}
		switch (procedure) {
		case 10: {
			TypeLinkParams params = new TypeLinkParams();
			call.retrieveCall(params);
			Matcher m = GPIB_DEVICE.matcher(params.getDevice().trim());
			ReferenceInstruments.Device device = m.matches() ? ReferenceInstruments.device(Integer.parseInt(m.group(1))) : null;
			if (device == null) {
				call.reply(new TypeLinkResp(3, 0, 0, 0));
				return;
			}
			int lid = nextLinkId.getAndIncrement();
			links.put(lid, device);
			call.reply(new TypeLinkResp(0, lid, 0, MAX_RECV_SIZE));
			return;
		}
		case 11: {
			TypeWriteParams params = new TypeWriteParams();
			call.retrieveCall(params);
			ReferenceInstruments.Device device = links.get(params.getLinkId());
			String data = params.getData();
			if (device == null) {
				call.reply(new TypeWriteResp(4, 0));
				return;
			}
			device.write(data);
			call.reply(new TypeWriteResp(0, data.length()));
			return;
		}
		case 12: {
			TypeReadParams params = new TypeReadParams();
			call.retrieveCall(params);
			ReferenceInstruments.Device device = links.get(params.getLinkId());
			if (device == null) {
				call.reply(new TypeReadResp(4, 0, ""));
				return;
			}
			String data = device.read(Math.min(params.getRequestSize(), MAX_RECV_SIZE));
			if (data == null) {
				// nothing to read: I/O timeout, answered at once
				call.reply(new TypeReadResp(15, 0, ""));
				return;
			}
			// END (4) with the last byte, else the request count (1) was reached
			call.reply(new TypeReadResp(0, device.hasOutput() ? 1 : 4, data));
			return;
		}
		case 13: {
			Ints params = new Ints(4); // link id, flags, lock timeout, I/O timeout
			call.retrieveCall(params);
			ReferenceInstruments.Device device = links.get(params.values[0]);
			if (device == null) {
				call.reply(new Ints(4, 0));
				return;
			}
			// status byte: message available (0x10) while a reply waits to be read
			call.reply(new Ints(0, device.hasOutput() ? 0x10 : 0));
			return;
		}
		case 23: {
			XdrInt lid = new XdrInt();
			call.retrieveCall(lid);
			call.reply(new XdrInt(links.remove(lid.intValue()) == null ? 4 : 0));
			return;
		}
		default:
			call.failProcedureUnavailable();
		}
	}

	/**
	 * A run of XDR ints, for device_readstb (its status byte goes as an int too).
	 */
	private static class Ints implements XdrAble {
		final int[] values;

		Ints(int count) {
			values = new int[count];
		}

		Ints(int first, int second) {
			values = new int[] { first, second };
		}

		@Override
		public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
			for (int v : values) {
				xdr.xdrEncodeInt(v);
			}
		}

		@Override
		public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
			for (int i = 0; i < values.length; i++) {
				values[i] = xdr.xdrDecodeInt();
			}
		}
	}
}
