// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet.dataTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Arguments of device_write: link id, I/O timeout, lock timeout, flags, data. The data goes one
 * byte a character.
 */
public class TypeWriteParams implements ParamsIfc {

	private int linkId;
	private int ioTimeout;
	private int lockTimeout;
	private int flags;
	private byte[] data;

	/**
	 * Empty arguments, to be filled by xdrDecode.
	 */
	public TypeWriteParams() {
	}

	public TypeWriteParams(int linkId, int ioTimeout, int lockTimeout, int flags, String data) {
		this.linkId = linkId;
		this.ioTimeout = ioTimeout;
		this.lockTimeout = lockTimeout;
		this.flags = flags;
		this.data = data.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	public int getLinkId() {
		return linkId;
	}

	@Override
	public void setLinkId(int lid) {
		linkId = lid;
	}

	public String getData() {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(linkId);
		xdr.xdrEncodeInt(ioTimeout);
		xdr.xdrEncodeInt(lockTimeout);
		xdr.xdrEncodeInt(flags);
		xdr.xdrEncodeDynamicOpaque(data);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		linkId = xdr.xdrDecodeInt();
		ioTimeout = xdr.xdrDecodeInt();
		lockTimeout = xdr.xdrDecodeInt();
		flags = xdr.xdrDecodeInt();
		data = xdr.xdrDecodeDynamicOpaque();
	}
}
