// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * Arguments of create_link: client id, lock request, lock timeout, device string.
 */
public class TypeLinkParams implements XdrAble {

	private int clientId;
	private boolean lockDevice;
	private int lockTimeout;
	private String device;

	/**
	 * Empty arguments, to be filled by xdrDecode.
	 */
	public TypeLinkParams() {
	}

	public TypeLinkParams(int clientId, boolean lockDevice, int lockTimeout, String device) {
		this.clientId = clientId;
		this.lockDevice = lockDevice;
		this.lockTimeout = lockTimeout;
		this.device = device;
	}

	public String getDevice() {
		return device;
	}

	@Override
	public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
		xdr.xdrEncodeInt(clientId);
		xdr.xdrEncodeBoolean(lockDevice);
		xdr.xdrEncodeInt(lockTimeout);
		xdr.xdrEncodeString(device);
	}

	@Override
	public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
		clientId = xdr.xdrDecodeInt();
		lockDevice = xdr.xdrDecodeBoolean();
		lockTimeout = xdr.xdrDecodeInt();
		device = xdr.xdrDecodeString();
	}
}
