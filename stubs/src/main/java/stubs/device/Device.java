// Stand-in for the EX instrument: a mainframe (platform in slot 0, module cards in other slots) that
// ex.Client reaches over its binary TCP protocol and ex.util.EXP2Restful over HTTP. It decodes every
// request with the project's own ex.spec Req template and answers with the matching Resp template's types.
package stubs.device;

import ex.Client;
import ex.spec.Common;
import ex.spec.Dmm;
import ex.spec.Lxisync;
import ex.spec.Platform;
import ex.spec.Switch;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The mainframe. Each accepted connection gets its own thread; its first byte tells the binary
 * protocol (0xB6) from HTTP. Every card keeps its state for as long as the server runs.
 *
 * Usage: Device [-p port] [-r restPort] [-s slots] [-i input]
 *   port      binary (and HTTP) port, default 7117
 *   restPort  second port answering HTTP (and binary), default none
 *   slots     card per slot from slot 0, comma separated: platform, dmm, switch, lxisync or empty;
 *             default platform,dmm,switch,lxisync
 *   input     simulated DMM input in the unit of the chosen function (V, A, Ohm, Hz, s, deg C), default 1.0
 */
public class Device {

	public static final int DEFAULT_PORT = 7117;

	public static final String DEFAULT_SLOTS = "platform,dmm,switch,lxisync";

	static final int PROTOCOL_MAGIC = 0xB6;
	static final int MAGIC = 0x95C5;
	static final int ARGS_FOLLOW = 0x01;

	/**
	 * Return code of an operation or slot that is not held.
	 */
	static final int NOT_SUPPORTED = 0xBAADF00D;

	/**
	 * Simulated input of every DMM card; see setInput.
	 */
	private static volatile double input = 1.0;

	private static final Map<Integer, Device> running = new HashMap<Integer, Device>();

	private static Map<Integer, Op> ops = null;

	/**
	 * An operation as the ex.spec templates define it.
	 */
	static class Op {
		final String family;
		final String name;
		final Class<?>[] req;
		final Class<?>[] resp;

		Op(String family, String name, Class<?>[] req, Class<?>[] resp) {
			this.family = family;
			this.name = name;
			this.req = req;
			this.resp = resp;
		}
	}

	/**
	 * What the device keeps per connection.
	 */
	static class Conn {
		/** Open flash file: slot, name and read position. */
		int flashSlot = -1;
		String flashName = null;
		int flashPosition = 0;
		ByteArrayOutputStream flashWrite = null;
		/** Reading counts already reported by eventWait, per slot. */
		final Map<Integer, Long> seen = new HashMap<Integer, Long>();
	}

	final Card[] cards = new Card[256];
	final long bootMillis = System.currentTimeMillis() - 3600 * 1000L;

	private Device(String slots) {
		String[] kinds = slots.split(",");
		for (int slot = 0; slot < kinds.length && slot < cards.length; ++slot) {
			String kind = kinds[slot].trim().toLowerCase();
			if (kind.equals("platform")) {
				cards[slot] = new PlatformCard(this, slot);
			} else if (kind.equals("dmm")) {
				cards[slot] = new DmmCard(this, slot);
			} else if (kind.equals("switch")) {
				cards[slot] = new SwitchCard(this, slot);
			} else if (kind.equals("lxisync")) {
				cards[slot] = new LxiSyncCard(this, slot);
			} else if (!kind.isEmpty() && !kind.equals("empty")) {
				throw new IllegalArgumentException("unknown card '" + kind + "' for slot " + slot);
			}
		}
	}

	/**
	 * Starts the stand-in with the default slots and input, binary protocol only (and HTTP on the
	 * same port). A server already running on that port is returned as it is.
	 */
	public static Device start(int port) throws IOException {
		return start(port, 0, DEFAULT_SLOTS, input);
	}

	/**
	 * Starts the stand-in on 127.0.0.1, or returns the one already running on that port.
	 *
	 * @param port the port of both protocols
	 * @param restPort a second port of both protocols, 0 for none
	 * @param slots the card of each slot from slot 0, see the class comment
	 * @param simulatedInput the DMM input value
	 */
	public static synchronized Device start(int port, int restPort, String slots,
			double simulatedInput) throws IOException {
		Device device = running.get(port);
		if (device != null) {
			return device;
		}
		device = new Device(slots);
		input = simulatedInput;
		device.listen(port);
		if (restPort > 0) {
			device.listen(restPort);
		}
		running.put(port, device);
		return device;
	}

	public static void main(String[] args) throws Exception {
		int port = DEFAULT_PORT;
		int restPort = 0;
		String slots = DEFAULT_SLOTS;
		double value = input;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-p")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("-r")) {
				restPort = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("-s")) {
				slots = args[i + 1];
			} else if (args[i].equals("-i")) {
				value = Double.parseDouble(args[i + 1]);
			} else {
				throw new IllegalArgumentException("usage: Device [-p port] [-r restPort] [-s slots] [-i input]");
			}
		}
		start(port, restPort, slots, value);
		System.out.println("Device stand-in on 127.0.0.1:" + port
				+ (restPort > 0 ? " and " + restPort : "") + ", slots " + slots + ", input " + value);
		Thread.currentThread().join();
	}

	/**
	 * Sets the simulated input that every DMM card measures, e.g. from the reference instruments'
	 * stand-in when its calibrator changes its output. Each DMM counts this as a new reading.
	 */
	public static void setInput(double value) {
		input = value;
		synchronized (Device.class) {
			for (Device device : running.values()) {
				for (Card card : device.cards) {
					if (card instanceof DmmCard) {
						((DmmCard) card).inputChanged();
					}
				}
			}
		}
	}

	public static double getInput() {
		return input;
	}

	/**
	 * Every Req/Resp pair of the ex.spec classes, by request opcode.
	 */
	static synchronized Map<Integer, Op> ops() {
		if (ops == null) {
			ops = new HashMap<Integer, Op>();
			for (Class<?>[] pair : new Class<?>[][] {{Common.Req.class, Common.Resp.class}, {Platform.Req.class, Platform.Resp.class},
					{Switch.Req.class, Switch.Resp.class}, {Dmm.Req.class, Dmm.Resp.class}, {Lxisync.Req.class, Lxisync.Resp.class}}) {
				String family = pair[0].getEnclosingClass().getSimpleName();
				Map<String, Client.OperationTemplate> resps = new HashMap<String, Client.OperationTemplate>();
				for (Object o : pair[1].getEnumConstants()) {
					resps.put(((Enum<?>) o).name(), (Client.OperationTemplate) o);
				}
				for (Object o : pair[0].getEnumConstants()) {
					Client.OperationTemplate r = resps.get(((Enum<?>) o).name());
					if (r != null) {
						Client.OperationTemplate t = (Client.OperationTemplate) o;
						ops.put(t.getOpcode(), new Op(family, ((Enum<?>) o).name(), t.getArgs(), r.getArgs()));
					}
				}
			}
		}
		return ops;
	}

	/**
	 * @return the operation of a family with that name, or null
	 */
	static Op op(String family, String name) {
		for (Op op : ops().values()) {
			if (op.family.equals(family) && op.name.equals(name)) {
				return op;
			}
		}
		return null;
	}

	private void listen(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread("device stand-in " + port) {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						Thread connection = new Thread("device stand-in connection") {
							public void run() {
								serve(socket);
							}
						};
						connection.setDaemon(true);
						connection.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket) {
		Conn conn = new Conn();
		try {
			PushbackInputStream in = new PushbackInputStream(socket.getInputStream(), 1);
			int first = in.read();
			if (first < 0) {
				return;
			}
			in.unread(first);
			if (first == PROTOCOL_MAGIC) {
				serveBinary(conn, new DataInputStream(in), socket.getOutputStream());
			} else {
				new Rest(this, conn).serve(in, socket.getOutputStream());
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			for (Card card : cards) {
				if (card != null) {
					card.release(conn);
				}
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Two frames in (header, arguments), two frames out on the same slot. The reply header carries
	 * MAGIC ^ the number of frames sent before it on this connection, the flag ARGS_FOLLOW and the
	 * complement of the request opcode.
	 */
	private void serveBinary(Conn conn, DataInputStream in, OutputStream rawOut) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(rawOut));
		int sent = 0;
		while (true) {
			int slot;
			byte[] header;
			byte[] args;
			try {
				slot = readFrameSlot(in);
			} catch (EOFException e) {
				return;
			}
			header = readFramePayload(in);
			if (readFrameSlot(in) != slot) {
				throw new IOException("argument frame on another slot");
			}
			args = readFramePayload(in);
			DataInputStream h = new DataInputStream(new ByteArrayInputStream(header));
			h.readShort();
			h.readShort();
			int opcode = h.readInt();

			Object[] reply = answer(conn, slot, opcode, args);

			writeFrame(out, slot, new Object[] {(short) (MAGIC ^ sent), (short) ARGS_FOLLOW, ~opcode});
			++sent;
			writeFrame(out, slot, reply);
			++sent;
			out.flush();
		}
	}

	/**
	 * Runs one operation on a slot.
	 *
	 * @return the values of the reply, the Integer return code first; exactly the Resp template's
	 *         types on success, the return code alone on failure
	 */
	Object[] answer(Conn conn, int slot, int opcode, byte[] args) throws IOException {
		Op op = ops().get(opcode);
		Card card = (slot >= 0 && slot < cards.length) ? cards[slot] : null;
		if (op == null || card == null || !card.holds(op.family)) {
			return new Object[] {NOT_SUPPORTED};
		}
		return call(conn, card, op, decode(args, op.req));
	}

	/**
	 * Runs an operation with decoded arguments; shared with the HTTP side.
	 */
	Object[] call(Conn conn, Card card, Op op, Object[] values) {
		try {
			Object[] payload = card.handle(conn, op, values);
			Object[] reply = new Object[op.resp.length];
			reply[0] = Integer.valueOf(0);
			for (int i = 1; i < reply.length; ++i) {
				reply[i] = Card.coerce((payload != null && i - 1 < payload.length) ? payload[i - 1] : null, op.resp[i]);
			}
			return reply;
		} catch (Card.Fail f) {
			return new Object[] {f.code};
		}
	}

	private static int readFrameSlot(DataInputStream in) throws IOException {
		int magic = in.read();
		if (magic < 0) {
			throw new EOFException();
		}
		if (magic != PROTOCOL_MAGIC) {
			throw new IOException("bad frame");
		}
		return in.readUnsignedByte();
	}

	private static byte[] readFramePayload(DataInputStream in) throws IOException {
		byte[] payload = new byte[in.readUnsignedShort()];
		in.readFully(payload);
		return payload;
	}

	/**
	 * Reads the values of an argument frame by the template's types, as Client.add writes them. A
	 * frame shorter than the template leaves the rest null.
	 */
	static Object[] decode(byte[] payload, Class<?>[] types) throws IOException {
		if (types == null) {
			return new Object[0];
		}
		Object[] values = new Object[types.length];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		for (int i = 0; i < types.length && in.available() > 0; ++i) {
			Class<?> t = types[i];
			if (t == String.class) {
				int n = in.readInt();
				byte[] b = new byte[Math.max(n - 1, 0)];
				in.readFully(b);
				if (n > 0) {
					in.readByte();
				}
				values[i] = new String(b, StandardCharsets.ISO_8859_1);
			} else if (t == Byte.class) {
				values[i] = in.readByte();
			} else if (t == Short.class) {
				values[i] = in.readShort();
			} else if (t == Integer.class) {
				values[i] = in.readInt();
			} else if (t == Long.class) {
				values[i] = in.readLong();
			} else if (t == Float.class) {
				values[i] = in.readFloat();
			} else if (t == Double.class) {
				values[i] = in.readDouble();
			} else if (t == Boolean.class) {
				values[i] = in.readByte() != 0;
			} else if (t == byte[].class) {
				byte[] a = new byte[in.readInt()];
				in.readFully(a);
				values[i] = a;
			} else if (t == short[].class) {
				short[] a = new short[in.readInt()];
				for (int j = 0; j < a.length; ++j) a[j] = in.readShort();
				values[i] = a;
			} else if (t == int[].class) {
				int[] a = new int[in.readInt()];
				for (int j = 0; j < a.length; ++j) a[j] = in.readInt();
				values[i] = a;
			} else if (t == long[].class) {
				long[] a = new long[in.readInt()];
				for (int j = 0; j < a.length; ++j) a[j] = in.readLong();
				values[i] = a;
			} else if (t == float[].class) {
				float[] a = new float[in.readInt()];
				for (int j = 0; j < a.length; ++j) a[j] = in.readFloat();
				values[i] = a;
			} else if (t == double[].class) {
				double[] a = new double[in.readInt()];
				for (int j = 0; j < a.length; ++j) a[j] = in.readDouble();
				values[i] = a;
			} else {
				throw new IOException(t.getName() + " data type is not supported");
			}
		}
		return values;
	}

	/**
	 * Writes one frame: magic, slot, length, then the values as Client.add writes them.
	 */
	private static void writeFrame(DataOutputStream out, int slot, Object[] values) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buffer);
		for (Object o : values) {
			if (o instanceof String) {
				byte[] b = ((String) o).getBytes(StandardCharsets.ISO_8859_1);
				d.writeInt(b.length + 1);
				d.write(b);
				d.writeByte(0);
			} else if (o instanceof Byte) {
				d.writeByte((Byte) o);
			} else if (o instanceof Short) {
				d.writeShort((Short) o);
			} else if (o instanceof Integer) {
				d.writeInt((Integer) o);
			} else if (o instanceof Long) {
				d.writeLong((Long) o);
			} else if (o instanceof Float) {
				d.writeFloat((Float) o);
			} else if (o instanceof Double) {
				d.writeDouble((Double) o);
			} else if (o instanceof Boolean) {
				d.writeByte(((Boolean) o) ? 0xFF : 0x00);
			} else if (o instanceof byte[]) {
				d.writeInt(((byte[]) o).length);
				d.write((byte[]) o);
			} else if (o instanceof short[]) {
				d.writeInt(((short[]) o).length);
				for (short v : (short[]) o) d.writeShort(v);
			} else if (o instanceof int[]) {
				d.writeInt(((int[]) o).length);
				for (int v : (int[]) o) d.writeInt(v);
			} else if (o instanceof long[]) {
				d.writeInt(((long[]) o).length);
				for (long v : (long[]) o) d.writeLong(v);
			} else if (o instanceof float[]) {
				d.writeInt(((float[]) o).length);
				for (float v : (float[]) o) d.writeFloat(v);
			} else if (o instanceof double[]) {
				d.writeInt(((double[]) o).length);
				for (double v : (double[]) o) d.writeDouble(v);
			} else {
				throw new IOException("cannot send " + o);
			}
		}
		out.writeByte(PROTOCOL_MAGIC);
		out.writeByte(slot);
		out.writeShort(buffer.size());
		buffer.writeTo(out);
	}

	/**
	 * Reads the rest of a stream (used for HTTP bodies of known length).
	 */
	static byte[] readN(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return b;
	}
}
