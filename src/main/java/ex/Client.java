package ex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Binary protocol client implementation.
 * 
 * Port is optional and defaults to 7117
 */
public class Client {
	/**
	 * Sizes in bytes on the wire. DataOutputStream writes them big-endian.
	 */
	private final int BYTE_SIZE = 1;
	private final int SHORT_SIZE = 2;
	private final int INTEGER_SIZE = 4;
	private final int LONG_SIZE = 8;
	private final int FLOAT_SIZE = 4;
	private final int DOUBLE_SIZE = 8;
	private final int BOOLEAN_SIZE = 1;
	
	private final int CONNECT_TIMEOUT = 5000; // 5 seconds
	private final int DEFAULT_TIMEOUT = 25000;// 25 seconds
	
	private final int DEFAULT_PORT = 7117;

	private final int PROTOCOL_MAGIC = 0xB6;
	private final int PROTOCOL_MAX_LEN = 32767;
	
	private final int MAGIC = 0x95C5;
	private final int ARGS_FOLLOW = 0x01;
	
	private Socket socket;
	private DataInputStream istream;
	private DataOutputStream ostream;
	
	private short txSeq;
	private short rxSeq;
	
	private int pending;

	/**
	 * Thrown when an operation's return value does not match the expected value.
	 */
	public static class RetvalException extends IOException {
		private static final long serialVersionUID = -1L;
		/**
		 * Holds the value the server actually returned, which may be the expected Class if no data
		 * arrived.
		 */
		private Object retval;
		public RetvalException(String message, Object retval) {
			super(message);
			this.retval = retval;
		}
		public Object getRetval() {
			return retval;
		}
	}
	
	/**
	 * Creates a basic client. Must call connect before using the instance.
	 */
	public Client() {
		socket = new Socket();
		istream = null;
		ostream = null;
	}
	
	/**
	 * Connects instance to the server with optional port.
	 * 
	 * @param hostname       the human-readable host name or IP address.
	 * @param port           the port to connect to (can be null or empty string)
	 *                       defaults to 7117.
	 * @throws IOException   if the host is unknown or connection cannot be opened.
	 * @throws IOException   if the port is not a number.
	 */
	public void connect(String hostname, String port) throws IOException {
		int portNumber;
		
		if (port == null || port.isEmpty()) {
			portNumber = DEFAULT_PORT;
		} else {
			try {
				// decode also accepts hex and octal forms such as "0x1BCD" or "#1BCD". A leading
				// zero means octal.
				portNumber = Integer.decode(port);
			} catch (NumberFormatException ex) {
				throw new IOException(ex);
			}
		}
		
		connect(InetAddress.getByName(hostname), portNumber);
	}
	
	/**
	 * Connects instance to the server with optional port.
	 * 
	 * @param address        the IP address to connect with.
	 * @param port           the port to connect to, defaults to 7117
	 *                       if 0 or negative.
	 * @throws IOException   if the host is unknown or connection cannot be opened.
	 */
	public synchronized void connect(InetAddress address, int port) throws IOException {
		if (port <= 0) {
			port = DEFAULT_PORT;
		}
		// A Socket can be connected only once, so this instance cannot connect again after close.
		socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
		istream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		ostream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		// Set after connecting. From then on, a read that waits longer than 25 seconds throws
		// SocketTimeoutException.
		socket.setSoTimeout(DEFAULT_TIMEOUT);
		
		txSeq = 0x00;
		rxSeq = (short) 0xFFFF;
		pending = 0;
	}

	/**
	 * Checks to see if the connection is open and connected.
	 * @return true if connected
	 */
	public synchronized boolean isConnected() {
		// isConnected stays true after the socket is closed, so isClosed is checked as well.
		if (socket.isConnected() && !socket.isClosed()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Closes the connection.
	 */
	public void close() {
		try {
			// Failures while closing are ignored.
			socket.close();
		} catch (IOException ex) { }
	}
	
	/**
	 * Returns the address of the connection.
	 * @return the host address
	 */
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}
	
	/**
	 * Returns the port of the connection.
	 * @return the host port
	 */
	public int getPort() {
		return socket.getPort();
	}

	/**
	 * Returns the connection timeout value.
	 * @return the timeout value in milliseconds or 0
	 * @throws SocketException
	 * @see #setTimeout(int)
	 */
	public int getTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	/**
	 * Sets the connection timeout value.
	 * @param msec the timeout value in milliseconds or 0 for no
	 *        timeout.
	 * @throws SocketException
	 * @see #getTimeout()
	 */
	public void setTimeout(int msec) throws SocketException {
		socket.setSoTimeout(msec);
	}

	/**
	 * Restores the default timeout.
	 * @throws SocketException
	 */
	public void setDefaultTimeout() throws SocketException {
		setTimeout(DEFAULT_TIMEOUT);
	}
	
	/**
	 * Flushes the output buffers and sends
	 * all pending requests to the server.
	 * @throws IOException
	 */
	public void send() throws IOException {
		ostream.flush();
	}
	
	private int lengthOf(Object[] objects) throws IOException {
		int length = 0;
		
		if (objects == null) {
			return 0;
		}
		
		for (Object obj : objects) {
			if (obj instanceof String) {
				// Must stay in step with add, which writes these exact sizes. A String costs a
				// 4-byte count, one byte per char and a trailing zero: "abc" needs 4 + 3 + 1 = 8
				// bytes.
				length += 4 + BYTE_SIZE * (((String) obj).length() + 1);
			} else if (obj instanceof Byte) {
				length += BYTE_SIZE;
			} else if (obj instanceof byte[]) {
				// Arrays are a 4-byte element count followed by the elements: int[3] takes 4 + 3 *
				// 4 = 16 bytes.
				length += 4 + BYTE_SIZE * ((byte[]) obj).length;
			} else if (obj instanceof Short) {
				length += SHORT_SIZE;
			} else if (obj instanceof short[]) {
				length += 4 + SHORT_SIZE * ((short[]) obj).length;
			} else if (obj instanceof Integer) {
				length += INTEGER_SIZE;
			} else if (obj instanceof int[]) {
				length += 4 + INTEGER_SIZE * ((int[]) obj).length;
			} else if (obj instanceof Long) {
				length += LONG_SIZE;
			} else if (obj instanceof long[]) {
				length += 4 + LONG_SIZE * ((long[]) obj).length;
			} else if (obj instanceof Float) {
				length += FLOAT_SIZE;
			} else if (obj instanceof float[]) {
				length += 4 + FLOAT_SIZE * ((float[]) obj).length;
			} else if (obj instanceof Double) {
				length += DOUBLE_SIZE;
			} else if (obj instanceof double[]) {
				length += 4 + DOUBLE_SIZE * ((double[]) obj).length;
			} else if (obj instanceof Boolean) {
				length += BOOLEAN_SIZE;
			} else if (obj == null) {
				throw new IOException("Null data is not supported");
			} else {
				throw new IOException(obj.getClass().getName() + " data type is not supported");
			}
		}
		
		return length;
	}
	
	private void addHeader(int slot, Object[] objects) throws IOException {
		// The length is computed before anything is written, so a null or unsupported element
		// aborts this frame with no bytes sent. opSend checks the argument elements before it
		// queues the header frame.
		int length = lengthOf(objects);
		
		if (slot < 0) {
			throw new IOException("'" + slot + "' is not a valid slot number");
		}
		
		// 32767 fits the 16-bit length field and is the largest payload one frame can carry.
		if (length > PROTOCOL_MAX_LEN) {
			throw new IOException("Data length exceeds maximum");
		}
		
		ostream.writeByte(PROTOCOL_MAGIC);
		ostream.writeByte((byte) slot);
		
		ostream.writeShort((short) (length));
		
		// Counts frames sent, not operations.
		txSeq++;
	}
	
	/**
	 * Adds data items for a host function.
	 * @param slot
	 * @param objects
	 * @throws IOException
	 */
	protected void add(int slot, Object[] objects) throws IOException {
		int argc = 0;
		
		addHeader(slot, objects);
		
		if (objects == null) {
			return;
		}
		
		for (Object obj : objects) {
			if (obj instanceof String) {
				ostream.writeInt((((String) obj).length() + 1));
				// writeBytes sends only the low eight bits of each char.
				ostream.writeBytes((String) obj);
				ostream.writeByte((byte) 0);
			} else if (obj instanceof Byte) {
				ostream.writeByte(((Byte) obj).byteValue());
			} else if (obj instanceof byte[]) {
				ostream.writeInt(((byte[]) obj).length);
				ostream.write((byte[]) obj);
			} else if (obj instanceof Short) {
				ostream.writeShort(((Short) obj).shortValue());
			} else if (obj instanceof short[]) {
				ostream.writeInt(((short[]) obj).length);
				for (short element : (short[]) obj) {
					ostream.writeShort(element);
				}
			} else if (obj instanceof Integer) {
				ostream.writeInt(((Integer) obj).intValue());
			} else if (obj instanceof int[]) {
				ostream.writeInt(((int[]) obj).length);
				for (int element : (int[]) obj) {
					ostream.writeInt(element);
				}
			} else if (obj instanceof Long) {
				ostream.writeLong(((Long) obj).longValue());
			} else if (obj instanceof long[]) {
				ostream.writeInt(((long[]) obj).length);
				for (long element : (long[]) obj) {
					ostream.writeLong(element);
				}
			} else if (obj instanceof Float) {
				ostream.writeFloat(((Float) obj).floatValue());
			} else if (obj instanceof float[]) {
				ostream.writeInt(((float[]) obj).length);
				for (float element : (float[]) obj) {
					ostream.writeFloat(element);
				}
			} else if (obj instanceof Double) {
				ostream.writeDouble(((Double) obj).doubleValue());
			} else if (obj instanceof double[]) {
				ostream.writeInt(((double[]) obj).length);
				for (double element : (double[]) obj) {
					ostream.writeDouble(element);
				}
			} else if (obj instanceof Boolean) {
				ostream.writeByte(((Boolean) obj).booleanValue() ? 0xFF : 0x00);
			} else if (obj == null) {
				throw new IOException("Null data is not supported");
			} else {
				throw new IOException(obj.getClass().getName() + " data type is not supported");
			}
			
			++argc;
		}
	}
	
	private void recvHeader(int slot) throws IOException {
		int ch;
		int recvSlot;
		
		if (pending > 0) {
			return;
		}
		
		ch = istream.readUnsignedByte();
		if (ch != PROTOCOL_MAGIC) {
			pending = 0;
			throw new IOException("Bad message header");
		}

		recvSlot = istream.readUnsignedByte();
		
		pending = istream.readUnsignedShort();

		if (recvSlot != slot) {
			// Discards the rest of the frame so the stream stays on a frame boundary. skipBytes
			// may skip fewer bytes than asked, and pending keeps whatever is left.
			pending -= istream.skipBytes(pending);
			throw new IOException("Message slot mismatch, got slot " + recvSlot +
					" when expecting " + slot);
		}
		
		// rxSeq starts at 0xFFFF, so the first frame received brings it to 0. It advances once per
		// frame, not once per operation.
		rxSeq++;
	}
	
	/**
	 * Retrieves the return values for a host function call.
	 * Always returns the values in the array of arguments.
	 * 
	 * The caller must provide an array of Class instances or values
	 * to specify the data types of the incoming values. Arguments for
	 * which the server sent no data are left as their Class.
	 * 
	 * @param slot
	 * @param objects
	 * @throws IOException on io error or malformed data.
	 */
	protected void recv(int slot, Object[] objects) throws IOException {
		int argc = 0;
		int length;
		int ret;
		byte[] buf = null;
		
		// Requests sit in the buffered stream until flushed. Flushing here, before blocking on the
		// read, means the server has actually received the request being answered.
		send();
		recvHeader(slot);

		for (Object obj : objects) {
			// The frame is used up. Remaining entries are left as, or turned into, their Class, so
			// callers can tell which values were not received.
			if (pending <= 0) {
				if (!(obj instanceof Class)) {
					objects[argc] = obj.getClass();
				}
				++argc;
				continue;
			}

			if ((obj == String.class) || (obj instanceof String)) {
				if (pending < 4) {
		 			throw new IOException("Short message");
		 		}
		 		
		 		length = istream.readInt();
		 		pending -= 4;
		 		
		 		if (pending < BYTE_SIZE * length) {
		 			throw new IOException("Short array in message");
		 		}

		 		// The wire length counts the terminating zero byte. A length of 4 yields three
		 		// characters plus the zero. A length of 0 yields "".
		 		if (length > 0) {
		 			buf = new byte[length - 1];
			 		for (int i = 0; i < buf.length; ++i) {
			 			buf[i] = istream.readByte();
			 			pending -= 1;
			 		}
			 		objects[argc] = new String(buf, StandardCharsets.ISO_8859_1);
			 		// skip the terminating zero byte
			 		istream.readByte();
			 		pending -= 1;
		 		} else {
		 			objects[argc] = "";
		 		}
			} else if ((obj == Byte.class) || (obj instanceof Byte)) {
		 		if (pending < 1) {
		 			throw new IOException("Short message");
		 		}
		 		objects[argc] = istream.readByte();
		 		--pending;
			} else if ((obj == byte[].class) || (obj instanceof byte[])) {
		 		if (pending < 4) {
		 			throw new IOException("Short message");
		 		}
		 		
		 		length = istream.readInt();
		 		pending -= 4;
		 		
		 		if (pending < BYTE_SIZE * length) {
		 			throw new IOException("Short array in message");
		 		}
		 		
		 		// An array passed in with exactly the received length is filled in place and stays
		 		// in objects. Any other length is replaced by a new array.
		 		byte[] array = new byte[0];
		 		if (obj instanceof byte[]) {
		 			array = (byte[]) obj;
		 		}
		 		if (array.length != length) {
		 			array = new byte[length];
		 			objects[argc] = array;
		 		}
		 		
		 		ret = 0;
		 		// read may return fewer bytes than requested, so the loop continues until the
		 		// array is full.
		 		for (int i = 0; i < length && ret >= 0; i += ret) {
		 			ret = istream.read(array, i, length - i);
		 			pending -= BYTE_SIZE * ret;
		 		}
			} else if ((obj == Short.class) || (obj instanceof Short)) {
		 		if (pending < 2) {
		 			throw new IOException("Short message");
		 		}
		 		objects[argc] = istream.readShort();
		 		pending -= 2;
			} else if ((obj == short[].class) || (obj instanceof short[])) {
		 		if (pending < 4) {
		 			throw new IOException("Short message");
		 		}
		 		
		 		length = istream.readInt();
		 		pending -= 4;
		 		
		 		if (pending < SHORT_SIZE * length) {
		 			throw new IOException("Short array in message");
		 		}

		 		short[] array = new short[0];
		 		if (obj instanceof short[]) {
		 			array = (short[]) obj;
		 		}
		 		if (array.length != length) {
		 			array = new short[length];
		 			objects[argc] = array;
		 		}
		 		
		 		for (int i = 0; i < length; ++i) {
		 			array[i] = istream.readShort();
		 			pending -= 2;
		 		}
			} else if ((obj == Integer.class) || (obj instanceof Integer)) {
		 		if (pending < 4) {
		 			throw new IOException("Short message");
		 		}
		 		objects[argc] = istream.readInt();
		 		pending -= 4;
			} else if ((obj == int[].class) || (obj instanceof int[])) {
		 		if (pending < 4) {
		 			throw new IOException("Short message");
		 		}
		 		
		 		length = istream.readInt();
		 		pending -= 4;
		 		
		 		if (pending < INTEGER_SIZE * length) {
		 			throw new IOException("Short array in message");
		 		}

		 		int[] array = new int[0];
		 		if (obj instanceof int[]) {
		 			array = (int[]) obj;
		 		}
		 		if (array.length != length) {
		 			array = new int[length];
		 			objects[argc] = array;
		 		}
		 		
		 		for (int i = 0; i < length; ++i) {
		 			array[i] = istream.readInt();
		 			pending -= 4;
		 		}
			} else if ((obj == Long.class) || (obj instanceof Long)) {
		 		if (pending < 8) {
		 			throw new IOException("Short message");
		 		}
		 		objects[argc] = istream.readLong();
		 		pending -= 8;
			} else if ((obj == long[].class) || (obj instanceof long[])) {
		 		if (pending < 4) {
		 			throw new IOException("Short message");
		 		}
		 		
		 		length = istream.readInt();
		 		pending -= 4;
		 		
		 		if (pending < LONG_SIZE * length) {
		 			throw new IOException("Short array in message");
		 		}

		 		long[] array = new long[0];
		 		if (obj instanceof long[]) {
		 			array = (long[]) obj;
		 		}
		 		if (array.length != length) {
		 			array = new long[length];
		 			objects[argc] = array;
		 		}
		 		
		 		for (int i = 0; i < length; ++i) {
		 			array[i] = istream.readLong();
		 			pending -= 8;
		 		}
			} else if ((obj == Float.class) || (obj instanceof Float)) {
		 		if (pending < 4) {
		 			throw new IOException("Short message");
		 		}
		 		objects[argc] = istream.readFloat();
		 		pending -= 4;
			} else if ((obj == float[].class) || (obj instanceof float[])) {
		 		if (pending < 4) {
		 			throw new IOException("Short message");
		 		}
		 		
		 		length = istream.readInt();
		 		pending -= 4;
		 		
		 		if (pending < FLOAT_SIZE * length) {
		 			throw new IOException("Short array in message");
		 		}

		 		float[] array = new float[0];
		 		if (obj instanceof float[]) {
		 			array = (float[]) obj;
		 		}
		 		if (array.length != length) {
		 			array = new float[length];
		 			objects[argc] = array;
		 		}
		 		
		 		for (int i = 0; i < length; ++i) {
		 			array[i] = istream.readFloat();
		 			pending -= 4;
		 		}
			} else if ((obj == Double.class) || (obj instanceof Double)) {
		 		if (pending < 8) {
		 			throw new IOException("Short message");
		 		}
		 		
		 		objects[argc] = istream.readDouble();
		 		pending -= 8;
			} else if ((obj == double[].class) || (obj instanceof double[])) {
		 		if (pending < 4) {
		 			throw new IOException("Short message");
		 		}
		 		
		 		length = istream.readInt();
		 		pending -= 4;
		 		
		 		if (pending < DOUBLE_SIZE * length) {
		 			throw new IOException("Short array in message");
		 		}

		 		double[] array = new double[0];
		 		if (obj instanceof double[]) {
		 			array = (double[]) obj;
		 		}
		 		if (array.length != length) {
		 			array = new double[length];
		 			objects[argc] = array;
		 		}
		 		
		 		for (int i = 0; i < length; ++i) {
		 			array[i] = istream.readDouble();
		 			pending -= 8;
		 		}
			} else if ((obj == Boolean.class) || (obj instanceof Boolean)) {
		 		if (pending < 1) {
		 			throw new IOException("Short message");
		 		}
		 		// Any nonzero byte is true. Booleans are sent as 0xFF.
		 		objects[argc] = (istream.readByte() != 0);
		 		pending -= 1;
			} else if (obj == null) {
				throw new IOException("Null data is not supported");
			} else {
				throw new IOException(obj.getClass().getName() +
						" data type is not supported");
			}
			
			++argc;
		}
	}

	/**
	 * Sends a request that represents an operation.
	 * The request must have its arguments set.
	 *
	 * @param slot the slot to use
	 * @param op the operation to request
	 * @throws IOException
	 */
	public void opSend(int slot, Operation op) throws IOException {
		op.pack();
		opSend(slot, op.getOpcode(), op.getArgs());
	}
	
	/**
	 * Sends a request that represents an operation.
	 * The request must have its arguments set.
	 *
	 * @param slot the slot to use
	 * @param opcode The request opcode
	 * @param objects the request data objects
	 * @throws IOException
	 */
	@SuppressWarnings("boxing")
	protected void opSend(int slot, int opcode, Object[] objects) throws IOException {
		Object[] header = new Object[3];

		// txSeq is read before the two add calls below each increment it. The first request
		// therefore carries MAGIC ^ 0, which matches the first rxSeq value in opRecv.
		header[0] = (short) (MAGIC ^ txSeq);
		header[1] = (short) (ARGS_FOLLOW);
		header[2] = opcode;
		
		lengthOf(objects);
		add(slot, header);
		// A null objects array still produces an empty frame with length 0, so the sequence
		// numbers on both ends stay in step.
		add(slot, objects);
	}
	
	/**
	 * Receives a response that represents an operation.
	 * The request must have its arguments set but may have
	 * its result not set.
	 *
	 * @param slot the slot to use
	 * @param op the operation response to receive
	 * @throws IOException
	 */
	public void opRecv(int slot, Operation op) throws IOException {
		opRecv(slot, op.getOpcode(), op.getArgs());
		op.unpack();
	}

	/**
	 * Receives a response that represents an operation.
	 * The request must have its arguments set but may have
	 * its result not set.
	 *
	 * @param slot the slot to use
	 * @param opcode the operation response to receive
	 * @param objects
	 * @throws IOException
	 */
	@SuppressWarnings("boxing")
	protected void opRecv(int slot, int opcode, Object[] objects) throws IOException {
		Object[] header = new Object[] {Short.class, Short.class, Integer.class};

		recv(slot, header);
		
		if (!((header[0] instanceof Short) &&
			(header[1] instanceof Short) &&
			(header[2] instanceof Integer))) {
			throw new IOException("Short header");
		}
		
		short headerSeq = ((Short) header[0]).shortValue();
		short headerFlags = ((Short) header[1]).shortValue();
		int headerOpcode = ((Integer) header[2]).intValue();

		// Each operation uses two frames (header and arguments), so both sequence counters advance
		// by 2 per operation. The first response must carry MAGIC ^ 0, and the next must carry
		// MAGIC ^ 2.
		if (headerSeq != (short) (MAGIC ^ (0xFFFF & rxSeq))) {
			pending -= istream.skipBytes(pending);
			throw new IOException("Bad header");
		}
		
		// On an opcode mismatch, the rest of this frame is skipped. The argument frame that
		// follows is also consumed: recv with an empty array reads only its header, and its
		// payload is then skipped. This keeps the next opRecv aligned with the next response.
		if (headerOpcode != opcode) {
			pending -= istream.skipBytes(pending);
			
			if ((headerFlags & ARGS_FOLLOW) == ARGS_FOLLOW) {
				Object[] emptyArgs = new Object[0];
				recv(slot, emptyArgs);
				
				pending -= istream.skipBytes(pending);
			}
			
			throw new IOException("Response does not match expected, got code " +
					Integer.toHexString(headerOpcode) + " when expecting " +
					Integer.toHexString(opcode));
		}
		
		// The header frame must hold exactly 8 bytes (short, short, int). Any extra bytes are
		// skipped before throwing.
		if (pending > 0) {
			pending -= istream.skipBytes(pending);
			throw new IOException("Long header");
		}
		
		if ((headerFlags & ARGS_FOLLOW) == ARGS_FOLLOW) {
			recv(slot, objects);
	 		if (pending > 0) {
	 			pending -= istream.skipBytes(pending);
				throw new IOException("Long message");
	 		}
		}
	}

	/**
	 * Send and receive an array of operations in a single batch.
	 * A RetvalException from a receive operation is thrown only
	 * after all receive operations have been processed.
	 * 
	 * @param slot the slot to use
	 * @param sendOps an array of send operations
	 * @param recvOps an array of receive operations
	 * @throws IOException
	 */
	public synchronized void opSendRecv(int slot, Operation[] sendOps, Operation[] recvOps) throws IOException {
		RetvalException retvalException = null;
		
		// All requests are queued first, and the receives then flush and read them in order.
		for (Operation operation : sendOps) {
			if (operation != null) {
				opSend(slot, operation);
			}
		}
		for (Operation operation : recvOps) {
			if (operation != null) {
				try {
					opRecv(slot, operation);
				} catch (RetvalException ex) {
					// Only the last RetvalException is kept and thrown after every response has
					// been read. Any other IOException ends the batch at once, and later responses
					// stay unread.
					retvalException = ex;
				}
			}
		}
		
		if (retvalException != null) {
			throw retvalException;
		}

		// With no receives, nothing has flushed the queued requests, so they are sent here.
		if (recvOps.length == 0) {
			send();
		}
	}
	
	/**
	 * Creates an Operation instance from an OperationTemplate instance.
	 * 
	 * The returning instance has its own copy of the arguments template.
	 * 
	 * @param template the instance providing the template and return value
	 * @return the instance created
	 */
	public static Operation opCreate(OperationTemplate template) {
		Object[] templateArgs = template.getArgs();
		Object[] args = null;
		
		if (templateArgs != null) {
			args = new Object[templateArgs.length];
			// A shallow copy of the template's Class entries, so filling this operation's
			// arguments leaves the template unchanged.
			System.arraycopy(templateArgs, 0, args, 0, templateArgs.length);
		}
		
		return new ConcreteOperation(template.getOpcode(), args,
				template.getRetIndex(), template.getRetVal());
	}

	/**
	 * Creates an Operation instance from an OperationTemplate instance.
	 * 
	 * This version checks the arguments against the template but does
	 * not make a copy of them.
	 * 
	 * @param template the instance providing the template and return value
	 * @param args the arguments of the operation
	 * @return the instance created
	 */
	public static Operation opCreate(OperationTemplate template, Object... args) {
		Object[] templateArgs = template.getArgs();

		// Throws ArrayIndexOutOfBoundsException on a length mismatch and ArrayStoreException on a
		// type mismatch. args itself is kept, so received values are written into the caller's
		// array.
		ConcreteOperation.checkAll(templateArgs, args);

		return new ConcreteOperation(template.getOpcode(), args,
				template.getRetIndex(), template.getRetVal());
	}
	
	/**
	 * Describes an operation that the client can be instructed to perform.
	 * The method getOpcode returns the opcode. The method getArgs returns
	 * a list of arguments to the operation.
	 * 
	 */
	public interface Operation {
		/**
		 * This method must be called before the operation is sent to the
		 * host.
		 * This method must pack any local data into the arguments before
		 * sending to the host. If it throws an exception, then the operation
		 * will not be sent.
		 */
		public void pack() throws IOException;

		/**
		 * This method must be called after the operation has completed
		 * and any return data has been stored in getArgs for retrieval.
		 * This method must unpack result data from the arguments and store
		 * it locally for later retrieval through methods.
		 */
		public void unpack() throws IOException;

		/**
		 * This method must return a handle to the arguments to be sent
		 * to the host. 
		 * @return the arguments of the operation
		 */
		public Object[] getArgs();

		/**
		 * Returns the argument at a given index.
		 * 
		 * @param index the index to return
		 * @return the argument at the index
		 */
		public Object getArg(int index);
		
		/**
		 * Sets up the operation with new arguments.
		 * @param args The argument sequence
		 */
		public void setArgs(Object... args) throws IOException;

		/**
		 * Sets up the operation with the argument at a specified index.
		 * 
		 * @param index The index of the argument
		 * @param arg The argument to set
		 */
		public void setArg(int index, Object arg) throws IOException;

		/**
		 * Returns the opcode assigned to this operation
		 * @return the assigned opcode
		 */
		public int getOpcode();
	}

	/**
	 * Describes a template for performing an operation that the client
	 * can be instructed to perform.
	 * The method getOpcode returns the opcode. The method getArgs returns
	 * a fully configured list of typed arguments to the operation.
	 * 
	 */
	public interface OperationTemplate {
		/**
		 * Returns the opcode assigned to this operation
		 * @return the assigned opcode
		 */
		public int getOpcode();

		/**
		 * Returns the template for arguments described in terms of instances
		 * of java.lang.Class. Responses to requests fill the same set of
		 * arguments with their new values.
		 * @return the arguments of the operation
		 */
		public Class<?>[] getArgs();

		/**
		 * Returns the index of the return argument. After the argument is
		 * restored from the server, its value must match the Object defined
		 * by the method getRetVal. A negative index disables the check.
		 * 
		 * @return The index of the return argument.
		 */
		public int getRetIndex();

		/**
		 * Defines the expected return value. The return argument must
		 * equal this value after it is restored from the server.
		 * 
		 * @return the expected return object.
		 */
		public Object getRetVal();
	}

	/**
	 * Indicates that the operation instance can return an integer value.
	 * This is usually the return value of the operation.
	 */
	public interface IntValue {
		/**
		 * The returned integer value.
		 * @return the returned integer value.
		 */
		public int intValue();
	}

	/**
	 * Indicates that the operation instance can return a double value.
	 * This is usually the return value of the operation.
	 */
	public interface DoubleValue {
		/**
		 * The returned double value.
		 * @return the returned double value.
		 */
		public double doubleValue();
	}

	private static class ConcreteOperation implements Operation {
		private int opcode;
		private Object[] args;
		
		private final int retIndex;
		private final Object retVal;
		
		/**
		 * Creates a concrete operation.
		 * @param opcode Defines the operation opcode.
		 */
		public ConcreteOperation(int opcode, Object[] args, int retIndex, Object retVal) {
			this.opcode = opcode;
			this.args = args;
			this.retIndex = retIndex;
			this.retVal = retVal;
		}

		@Override
		public void pack() throws IOException {
			/* Nothing to do */
		}

		/**
		 * Compares the server return value with the expected value.
		 */
		@Override
		public void unpack() throws IOException {
			int index = retIndex;
			Object val = retVal;
			Object[] args = this.args;
			
			// If the slot still holds its Class because no data arrived, equals fails and the
			// Class is reported as the returned value. retVal must be non-null whenever retIndex
			// >= 0.
			if (index >= 0) {
				Object argVal = args[index];
				if (!val.equals(argVal)) {
					throw new RetvalException("returned: " + argVal, argVal);
				}
			}
		}

		@Override
		public int getOpcode() {
			return opcode;
		}
		
		@Override
		public Object[] getArgs() {
			return args;
		}

		@Override
		public Object getArg(int index) {
			Object arg = args[index];
			// Slots not yet filled from the server read as null.
			return (arg instanceof Class<?>) ? null : arg;
		}
		
		@Override
		public void setArgs(Object... args) throws IOException {
			for (int i = 0; i < args.length; ++i) {
				// Each new argument is checked against the argument at the same index before the
				// whole array is replaced.
				check(this.args[i], args[i]);
			}
			this.args = args;
		}
		
		@Override
		public void setArg(int index, Object arg) throws IOException {
			check(args[index], arg);
			args[index] = arg;
		}

		private static void check(Object oldArg, Object newArg) {
			// A Class entry is the expected type itself. A value stands for its runtime class.
			// Types must match exactly, so subclasses are rejected, and a null newArg throws
			// NullPointerException.
			Class<?> oldClass = (oldArg instanceof Class<?>) ? (Class<?>) oldArg : oldArg.getClass();
			Class<?> newClass = newArg.getClass();
			
			if (newClass != oldClass) {
				throw new ArrayStoreException("Argument type " + newClass.getName() +
						" does not match expected type " + oldClass.getName());
			}
		}

		private static void checkAll(Object[] oldArgs, Object[] newArgs) {
			if (newArgs.length != oldArgs.length) {
				throw new ArrayIndexOutOfBoundsException("Arguments length " + newArgs.length +
						" does not match expected length " + oldArgs.length);
			}
			for (int i = 0; i < oldArgs.length; ++i) {
				check(oldArgs[i], newArgs[i]);
			}
		}

		@Override
		public String toString() {
			return "[opcode: " + Integer.toString(getOpcode()) + "," + Arrays.toString(args) + "]";
		}
	}

	/**
	 * Test latency of a single operation to a host with basic
	 * pipelining. Sends a request operation repeatedly to a
	 * host and waits for the result. This routine issues
	 * multiple unacknowledged requests while waiting for the
	 * results to come back.
	 * 
	 * @param slot the slot to use
	 * @param req the request operation
	 * @param resp the response operation
	 * @param count the total number of transactions
	 * @param per the number of requests sent per batch
	 * @param min the number of requests allowed to remain outstanding
	 * 
	 * @return the average number of seconds per transaction
	 *   for the whole batch.
	 * @throws IOException
	 */
	public double testLatency(int slot, Operation req, Operation resp,
			int count, int per, int min) throws IOException {
		long start, end;
		int i, j;
		int outstanding = 0;

		// One untimed round trip before the clock starts.
		opSend(slot, req);
		opRecv(slot, resp);
		
		start = System.currentTimeMillis();
		
		// Requests go out in whole batches of per. With count 10 and per 4, i ends at 12, so 12
		// requests are sent and the average is divided by 12.
		for (i = 0; i < count; i += per) {
			for (j = 0; j < per; ++j, ++outstanding) {
				opSend(slot, req);
			}
			// After each batch, responses are read until no more than min remain outstanding. Each
			// opRecv flushes the queued batch first.
			while (outstanding > min) {
				opRecv(slot, resp);
				--outstanding;
			}
		}
		while (outstanding > 0) {
			opRecv(slot, resp);
			--outstanding;
		}
		
		end = System.currentTimeMillis();
		
		return ((double) (end - start) / 1000) / i;
	}
}
