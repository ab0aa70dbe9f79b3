/*
 * Runs ex.Client against a scripted peer thread on a loopback socket. exchange accepts one
 * connection and records the request's slot, two header words and argument. It answers with two
 * frames whose slot, opcode offset and return code the caller picks, doubling the argument. It
 * returns the recorded fields with either the reply's argument 1 or the IOException the client
 * threw, and the tests check those results.
 */
package ex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import ex.spec.Switch;

/**
 * ex.Client's framing against a scripted peer on a local socket.
 */
class ClientTest {
	/** What the peer does with one request: reply slot, reply opcode (relative to ~request) and return code. */
	private static Object[] exchange(int replySlot, int opcodeDelta, int retval, boolean failedRequestFirst) throws Exception {
		// Port 0 lets the system pick a free port, and the backlog of 1 fits the single client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The peer thread fills these, and the caller reads them only after peer.join in the
			// finally block.
			int[] seen = new int[4];
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					assertEquals(0xB6, in.readUnsignedByte());
					seen[0] = in.readUnsignedByte();
					assertEquals(8, in.readUnsignedShort());
					seen[1] = in.readShort() & 0xFFFF;
					in.readShort();
					seen[2] = in.readInt();
					in.readUnsignedByte(); in.readUnsignedByte();
					assertEquals(4, in.readUnsignedShort());
					seen[3] = in.readInt();
					out.writeByte(0xB6); out.writeByte(replySlot); out.writeShort(8);
					// The reply's opcode is the complement of the request's third header word plus
					// the delta, so a delta of 1 gives a mismatch.
					out.writeShort(0x95C5); out.writeShort(1); out.writeInt(~seen[2] + opcodeDelta);
					out.writeByte(0xB6); out.writeByte(replySlot); out.writeShort(8);
					out.writeInt(retval); out.writeInt(seen[3] * 2);
					out.flush();
					// Waits until the client closes or sends more before the socket closes.
					in.read();
				} catch (IOException e) { }
			});
			peer.start();
			Client client = new Client();
			client.connect("127.0.0.1", String.valueOf(server.getLocalPort()));
			Client.Operation req = Client.opCreate(Switch.Req.switchGetPIOInput, 21);
			Client.Operation resp = Client.opCreate(Switch.Resp.switchGetPIOInput);
			try {
				// A request whose argument was never set fails to build and must leave nothing queued.
				if (failedRequestFirst)
					assertThrows(IOException.class, () -> client.opSendRecv(5,
							new Client.Operation[] {Client.opCreate(Switch.Req.switchGetPIOInput)}, new Client.Operation[0]));
				client.opSendRecv(5, new Client.Operation[] {req}, new Client.Operation[] {resp});
				return new Object[] {seen, resp.getArg(1)};
			} catch (IOException e) {
				return new Object[] {seen, e};
			} finally {
				client.close();
				// The wait is bounded so a stuck peer cannot hang the test.
				peer.join(2000);
			}
		}
	}

	@Test
	void requestAndReply() throws Exception {
		Object[] r = exchange(5, 0, 0, false);
		int[] seen = (int[]) r[0];
		assertEquals(5, seen[0]);
		assertEquals(0x95C5, seen[1]);
		assertEquals(0x0001_0019, seen[2]);
		assertEquals(21, seen[3]);
		// The peer doubled the argument 21.
		assertEquals(42, r[1]);
	}

	@Test
	void aRequestThatFailsToBuildLeavesTheStreamInStep() throws Exception {
		assertEquals(42, exchange(5, 0, 0, true)[1]);
	}

	@Test
	void replyOnWrongSlotOrOpcodeOrRetvalFails() throws Exception {
		Object slot = exchange(6, 0, 0, false)[1];
		assertTrue(slot instanceof IOException && ((IOException) slot).getMessage().contains("slot mismatch"));
		// Opcode delta 1 must be rejected even though slot and return code are right.
		Object opcode = exchange(5, 1, 0, false)[1];
		assertTrue(opcode instanceof IOException && ((IOException) opcode).getMessage().contains("does not match"));
		Object retval = exchange(5, 0, 0xBAADF00D, false)[1];
		assertTrue(retval instanceof Client.RetvalException);
		assertEquals(0xBAADF00D, ((Client.RetvalException) retval).getRetval());
	}
}
