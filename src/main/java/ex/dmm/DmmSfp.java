package ex.dmm;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.Slot;
import ex.dmm.calibration.CalibrationPanel;
import ex.dmm.control.ControlPanel;

import java.awt.Component;
import java.io.IOException;

/**
 * Provides a user interface for the VTI DMM functionality.
 */

public class DmmSfp extends DefaultSfp implements Sfp
{
	public static final long serialVersionUID = -1L;

	/**
	 * Entry point, starts application execution.
	 * @param args App configuration parameters.
	 */
	public static void main(String[] args) {
		// Hands a new panel and the command-line arguments to the shared standalone start-up in
		// DefaultSfp.
		DefaultSfp.initStandalone(new DmmSfp(), args);
	}


	/**
	 * Gets the Soft Front Panel version string.
	 * @return SFP version string.
	 */
	@Override
	public String getVersion() {
		return "3.13.11";
	}


	/**
	 * Gets the application title.
	 * @return Application title string.
	 */
	@Override
	public String getTitle() {
		return "VTI DMM Soft Front Panel";
	}


	/**
	 * Gets the slot type.
	 * @param client The (connected) VXI-11 client.
	 * @param slot The slot's logical address.
	 * @param chassis The chassis's logical address.
	 * @return The slot type.
	 */
	@Override
	protected Slot.Type query(Client client, int slot, int chassis)
		throws IOException
	{
		// The chassis address is not used here. The slot type is determined from the client and
		// slot alone.
		return DmmCore.query(client, slot);
	}


	/**
	 * The SFP tabbed panels.
	 */
	private Component infoPanel = null;
	private Component controlPanel = null;
	private Component calibrationPanel = null;

	@Override
	protected Component[] getTabs() {
		// Tab order is fixed: information, control, calibration. The getters cache their panels,
		// so repeated calls return the same components.
		return new Component[] {
				getInfoPanel(), getControlPanel(), getCalibrationPanel()};
	}


	@Override
	protected Component getDefaultTab() {
		// This is the same control panel instance that getTabs() returns, because
		// getControlPanel() creates it only once.
		return getControlPanel();
	}


	/**
	 * Get the information panel; create if necessary.
	 *
	 * @return The information panel component.
	 */
	private Component getInfoPanel() {
		// Created on first call and reused after that. No locking is done, so concurrent first
		// calls could each create a panel.
		if (infoPanel == null) {
			infoPanel = new InfoPanel(this);
			infoPanel.setName("Device Information");
		}
		return infoPanel;
	}


	/**
	 * Get the monitor/control panel; create if necessary.
	 *
	 * @return The monitor/control panel component.
	 */
	private Component getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new ControlPanel(this);
			controlPanel.setName("Monitor and Control");
		}
		return controlPanel;
	}


	/**
	 * Get the calibration panel; create if necessary.
	 *
	 * @return The calibration panel component.
	 */
	private Component getCalibrationPanel() {
		if (calibrationPanel == null) {
			calibrationPanel = new CalibrationPanel(this);
			calibrationPanel.setName("Calibration");
		}
		return calibrationPanel;
	}
}
