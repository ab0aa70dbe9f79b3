/*
 * Reads a file from device flash through a Client. The constructor opens the file for reading,
 * each read sends a flashRead request for a byte count and copies back the array returned, and
 * close sends flashClose. Every read on an instance reuses the same request and response
 * operation.
 */
package ex.platform;

import ex.Client;
import ex.spec.Platform;

import java.io.IOException;
import java.io.InputStream;

public class FlashInputStream extends InputStream {
	/**
	 * Every flash request goes to the platform slot; the constructor's slot is only an argument of
	 * the open request.
	 */
	private static int platformSlot = PlatformCore.PLATFORM_SLOT;
	private Client clientHandle;
	private Client.Operation[] readReqs = { Client.opCreate(Platform.Req.flashRead) },
			readResps = { Client.opCreate(Platform.Resp.flashRead) };
		
	public FlashInputStream(Client client, int slot, String filename) throws IOException {
		clientHandle = client;
		clientHandle.opSendRecv(
			platformSlot,
			new Client.Operation[] { Client.opCreate(Platform.Req.flashOpen,
					Integer.valueOf(slot), filename, "r") },
			new Client.Operation[] { Client.opCreate(Platform.Resp.flashOpen) });
	}
	
	public void close() throws IOException {
		clientHandle.opSendRecv(
				platformSlot,
				new Client.Operation[] { Client.opCreate(Platform.Req.flashClose) },
				new Client.Operation[] { Client.opCreate(Platform.Resp.flashClose) });
	}

	/**
	 * Static and shared by all instances; it is the response placeholder for one-byte reads.
	 */
	static byte[] singleReadArray = new byte[1];
	
	public int read() throws IOException {
		readReqs[0].setArgs(1);
		readResps[0].setArg(1, singleReadArray);
		clientHandle.opSendRecv(platformSlot, readReqs, readResps);
		byte[] data = (byte[]) readResps[0].getArg(1);
		// An empty reply means end of file, and the mask maps a byte such as -1 to 255.
		return (data.length > 0) ? (data[0] & 0xFF) : -1;
	}

	public int read(byte[] b) throws IOException {
		readReqs[0].setArgs(b.length);
		readResps[0].setArg(1, b);
		clientHandle.opSendRecv(platformSlot, readReqs, readResps);
		byte[] data = (byte[]) readResps[0].getArg(1);
		int len = data.length;
		// A reply in b itself needs no copy; the response is then pointed back at the shared array
		// instead of keeping the caller's buffer.
		if (data != b) {
			System.arraycopy(data, 0, b, 0, len);
		} else {
			readResps[0].setArg(1, singleReadArray);
		}
		return (len > 0) ? len : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {

		if ((off == 0) && (len == b.length)) {
			return read(b);
		}

		readReqs[0].setArgs(len);
		clientHandle.opSendRecv(platformSlot, readReqs, readResps);
		byte[] data = (byte[]) readResps[0].getArg(1);
		len = data.length;
		System.arraycopy(data, 0, b, off, len);
		return (len > 0) ? len : -1;
	}
}
