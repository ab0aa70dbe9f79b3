// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Reply of create_link: error code, link id, abort channel port, largest write the device takes.
 */
public class TypeLinkResp implements XdrAble {

	private int error;
	private int linkId;
	private int abortPort;
	private int maxRecvSize;

	/**
	 * Empty reply, to be filled by xdrDecode.
	 */
	public TypeLinkResp() {
	}

	public TypeLinkResp(int error, int linkId, int abortPort, int maxRecvSize) {
		this.error = error;
		this.linkId = linkId;
		this.abortPort = abortPort;
		this.maxRecvSize = maxRecvSize;
	}

	public int getError() {
		return error;
	}

	public int getLinkId() {
		return linkId;
	}

	public int getAbortPort() {
		return abortPort;
	}

	public int getMaxRecvSize() {
		return maxRecvSize;
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(error);
		xdr.xdrEncodeInt(linkId);
		xdr.xdrEncodeInt(abortPort);
		xdr.xdrEncodeInt(maxRecvSize);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		error = xdr.xdrDecodeInt();
		linkId = xdr.xdrDecodeInt();
		abortPort = xdr.xdrDecodeInt();
		maxRecvSize = xdr.xdrDecodeInt();
	}
}
