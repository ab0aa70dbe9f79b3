// Stand-in replacement for the jGpibEnet library (not served by any registry): only what ex.util.vxi11Instruments uses.
package jGpibEnet.controllers;

/**
 * GPIB-LAN gateway models.
 */
public enum ControllerType {
	ICS8065,
	AglientE5810A
}
