// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Reply of device_write: error code and the number of bytes taken.
 */
public class TypeWriteResp implements XdrAble {

	private int error;
	private int size;

	/**
	 * Empty reply, to be filled by xdrDecode.
	 */
	public TypeWriteResp() {
	}

	public TypeWriteResp(int error, int size) {
		this.error = error;
		this.size = size;
	}

	public int getError() {
		return error;
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(error);
		xdr.xdrEncodeInt(size);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		error = xdr.xdrDecodeInt();
		size = xdr.xdrDecodeInt();
	}
}
