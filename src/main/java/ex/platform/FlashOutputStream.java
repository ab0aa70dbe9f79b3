package ex.platform;

import ex.Client;
import ex.spec.Platform;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file in the flash of a module, the counterpart of FlashInputStream.
 * The file is opened for writing when the stream is made, and is complete
 * once the stream is closed.
 */
public class FlashOutputStream extends OutputStream {
	/**
	 * Flash requests always go to the platform slot. The slot given to the constructor travels
	 * only as an argument of the open request.
	 */
	private static int platformSlot = PlatformCore.PLATFORM_SLOT;

	/**
	 * The most bytes one write request carries, so that a request stays within one frame.
	 */
	private static final int MAX_WRITE_LENGTH = 16384;

	private Client clientHandle;
	private Client.Operation[] writeReqs = { Client.opCreate(Platform.Req.flashWrite) },
			writeResps = { Client.opCreate(Platform.Resp.flashWrite) };

	public FlashOutputStream(Client client, int slot, String filename) throws IOException {
		clientHandle = client;
		clientHandle.opSendRecv(
			platformSlot,
			new Client.Operation[] { Client.opCreate(Platform.Req.flashOpen,
					Integer.valueOf(slot), filename, "w") },
			new Client.Operation[] { Client.opCreate(Platform.Resp.flashOpen) });
	}

	public void close() throws IOException {
		clientHandle.opSendRecv(
				platformSlot,
				new Client.Operation[] { Client.opCreate(Platform.Req.flashClose) },
				new Client.Operation[] { Client.opCreate(Platform.Resp.flashClose) });
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = Math.min(len, MAX_WRITE_LENGTH);
			byte[] data = new byte[n];
			System.arraycopy(b, off, data, 0, n);
			writeReqs[0].setArgs(data);
			clientHandle.opSendRecv(platformSlot, writeReqs, writeResps);
			off += n;
			len -= n;
		}
	}
}
