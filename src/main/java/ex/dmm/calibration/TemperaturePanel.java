/*
 * Builds a two-row panel that shows a read-only internal temperature and takes a typed external
 * temperature, and stores both readings in the static CalConstantArray.temperatureConstants. While
 * the panel is enabled, a background worker waits four seconds, reads the internal temperature for
 * the connected client and slot, and stores it. When the worker finishes, it shows the reading to
 * three decimals and starts another worker if monitoring is still on. The external value is stored
 * only when recordExternalTemp is called. setEnabled switches both fields and the polling loop.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants;
import ex.swing.TitledBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class TemperaturePanel extends JPanel {
	private static final long serialVersionUID = -1L;
	private static final String DISPLAY_GROUP_NAME = "Temperature";
	
	/**
	 * The constructor copies parent.sfpCalls once, so the parent must have it set before this
	 * panel is built; sfpCalls supplies the client, the slot and status warnings.
	 */
	CalibrationPanel parent = null;
	Sfp sfpCalls = null;
	
	private JTextField internalTemp;
	private JTextField externalTemp;
	
	// Store calibration and due date
	Calendar calDate = null;
	Calendar dueDate = null;
	
	// Store temperature constants
	private CalConstantArray temperatures = CalConstantArray.temperatureConstants;

	public TemperaturePanel(CalibrationPanel parent) {
		this.parent = parent;
		this.sfpCalls = parent.sfpCalls;
		
		this.setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
		this.setLayout(new GridBagLayout());
		this.setName("GradientPanel");
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill =  GridBagConstraints.BOTH;
		c.insets = new Insets(4, 4, 4, 4);
		
		c.gridwidth = 1;
		c.gridheight = 1;
		
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		this.add(new JLabel("Internal"), c);
		
		c.gridx = 1;
		this.add(this.getInternalTemp(), c);
		
		c.gridx = 0;
		c.gridy = 1;
		this.add(new JLabel("External"), c);
		
		c.gridx = 1;
		this.add(this.getExternalTemp(), c);
	}
	
	/**
	 * monitoring is the requested state, and polling is true while a worker is outstanding, so at
	 * most one worker runs at a time. Turning monitoring off does not stop a running worker; that
	 * worker only declines to start the next one.
	 */
	private boolean monitoring = false;
	private boolean polling = false;
	private void setInternalTempMonitor(boolean en) {
		this.monitoring = en;
		if (en && !polling) {
			polling = true;
			new SwingWorker<Double, Void>() {
				@Override
				public Double doInBackground() throws Exception {
					// The sleep sets the poll period, so the first reading appears about four
					// seconds after enabling.
					Thread.sleep(4000);
					Client client = sfpCalls.getConnectedClient();
					int slot = sfpCalls.getSlot();
					
					double temperature = DmmCore.getTemperature(client, slot);
					temperatures.set(
							DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo, 
							DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, 
							DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemInternalTemp, 
							0.0, 
							(float)temperature);
					
					return temperature;
				}
				
				@Override
				public void done() {
					// polling is cleared before the re-arm call below, or setInternalTempMonitor
					// would see a worker still running and start nothing.
					polling = false;
					try {
						getInternalTemp().setText(String.format("%.03f", get()));
						// If the read fails, the code below only posts a warning and starts no new
						// worker, so polling resumes only on a later setEnabled(true).
						setInternalTempMonitor(monitoring);
					} catch (InterruptedException e) {
						sfpCalls.statusWarning("Interrupted while getting temperature: " + e.getMessage());
					} catch (ExecutionException e) {
						sfpCalls.statusWarning("Error while getting temperature: " + PlatformCore.getMessage(e));
					}
				}
			}.execute();
		}
	}
	
	public JTextField getInternalTemp() {
		if (this.internalTemp == null) {
			this.internalTemp = new JTextField(String.format("%.03f", 0.000));
			this.internalTemp.setEditable(false);
			this.internalTemp.setMaximumSize(new Dimension(50, 0));
			this.internalTemp.setMinimumSize(new Dimension(50, 0));
			this.internalTemp.setPreferredSize(new Dimension(50, 0));
		}
		return this.internalTemp;
	}
	
	public JTextField getExternalTemp() {
		if (this.externalTemp == null) {
			this.externalTemp = new JTextField("");
		}
		return this.externalTemp;
	}
	
	/**
	 * Float.valueOf trims surrounding whitespace, so " 23.5 " is stored as 23.5. An empty field
	 * gives the prompt message, "abc" gives "Invalid external temperature entry: 'abc'.", and any
	 * other failure from set is rewrapped with its message.
	 */
	public void recordExternalTemp() throws Exception {
		String temp = this.getExternalTemp().getText();
		try {
			this.temperatures.set(
					DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo, 
					DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone, 
					DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemExternalTemp, 
					0.0, 
					Float.valueOf(temp));
		} catch (NumberFormatException e) {
			throw new Exception(temp.length() > 0 ?
					("Invalid external temperature entry: '" + temp + "'.") : 
					"Please enter the current temperature of the test chamber.");
		} catch (Exception e) {
			throw new Exception("Failed to record external temperature: " + e.getMessage());
		}
	}

	@Override
	public void setEnabled(boolean en) {
		this.getInternalTemp().setEnabled(en);
		this.getExternalTemp().setEnabled(en);
		this.setInternalTempMonitor(en);
	}

}
