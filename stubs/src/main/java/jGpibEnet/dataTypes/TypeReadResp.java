// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet.dataTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Reply of device_read: error code, reason bits (1 request count reached, 2 termination character
 * read, 4 END), data one byte a character.
 */
public class TypeReadResp implements XdrAble {

	private int error;
	private int reason;
	private byte[] data = new byte[0];

	/**
	 * Empty reply, to be filled by xdrDecode.
	 */
	public TypeReadResp() {
	}

	public TypeReadResp(int error, int reason, String data) {
		this.error = error;
		this.reason = reason;
		this.data = data.getBytes(StandardCharsets.ISO_8859_1);
	}

	public int getError() {
		return error;
	}

	public int getReason() {
		return reason;
	}

	public String getData() {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	public int getNumByteRec() {
		return data.length;
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(error);
		xdr.xdrEncodeInt(reason);
		xdr.xdrEncodeDynamicOpaque(data);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		error = xdr.xdrDecodeInt();
		reason = xdr.xdrDecodeInt();
		data = xdr.xdrDecodeDynamicOpaque();
	}
}
