// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Arguments of device_read: link id, largest number of bytes wanted, I/O timeout, lock timeout,
 * flags, termination character.
 */
public class TypeReadParams implements ParamsIfc {

	private int linkId;
	private int requestSize;
	private int ioTimeout;
	private int lockTimeout;
	private int flags;
	private byte termChar;

	/**
	 * Empty arguments, to be filled by xdrDecode.
	 */
	public TypeReadParams() {
	}

	public TypeReadParams(int linkId, int requestSize, int ioTimeout, int lockTimeout, int flags, byte termChar) {
		this.linkId = linkId;
		this.requestSize = requestSize;
		this.ioTimeout = ioTimeout;
		this.lockTimeout = lockTimeout;
		this.flags = flags;
		this.termChar = termChar;
	}

	@Override
	public int getLinkId() {
		return linkId;
	}

	@Override
	public void setLinkId(int lid) {
		linkId = lid;
	}

	public int getRequestSize() {
		return requestSize;
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(linkId);
		xdr.xdrEncodeInt(requestSize);
		xdr.xdrEncodeInt(ioTimeout);
		xdr.xdrEncodeInt(lockTimeout);
		xdr.xdrEncodeInt(flags);
		xdr.xdrEncodeByte(termChar);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		linkId = xdr.xdrDecodeInt();
		requestSize = xdr.xdrDecodeInt();
		ioTimeout = xdr.xdrDecodeInt();
		lockTimeout = xdr.xdrDecodeInt();
		flags = xdr.xdrDecodeInt();
		termChar = xdr.xdrDecodeByte();
	}
}
