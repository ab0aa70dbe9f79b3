// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet.dataTypes;

import org.acplt.oncrpc.XdrAble;

/**
 * Arguments of a VXI-11 core channel call made on an open link.
 */
public interface ParamsIfc extends XdrAble {

	int getLinkId();

	void setLinkId(int lid);
}
