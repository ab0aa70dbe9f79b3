/*
 * The top-level calibration screen: a scroll pane holding a grid of sub-panels for functions,
 * instruments, calibration data, temperatures, status and results. start initialises the DUT
 * through DmmCore, and the panel is enabled only when it is both started and shown. A running flag
 * also disables the controls that must not change during a run, while status and results stay
 * usable. Each sub-panel is created lazily by its getter and receives this panel.
 */
package ex.dmm.calibration;

import ex.Sfp;
import ex.SfpPanel;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CalibrationPanel extends JScrollPane implements SfpPanel  {

	public static final long serialVersionUID = -1L;
	private boolean isStarted = false;
	private boolean isVisible = false;
	
	// Configuration
	public Sfp sfpCalls;
		
	// Sub-panels
	private InstrumentsPanel instPanel = null;
	private CalFunctionsPanel funcPanel = null;
	private ResultsPanel resultsPanel = null;
	private StatusPanel statusPanel = null;
	private CalDataPanel dataPanel = null;
	private TemperaturePanel tempPanel = null;
	
	private JPanel calPanel = null;
	
	public CalibrationPanel(Sfp sfp) {
		super();
		
		sfpCalls = sfp;
		// setEnabled is overridden, so this call already creates every sub-panel through its
		// getter and leaves them disabled until start and visible allow it.
		this.setEnabled(false);
		
		getCalPanel().setLayout(new GridBagLayout());
		// The one constraints object is reused, so each add inherits the fields set for earlier
		// ones; for example, the status panel keeps weightx 0 and weighty 0 left over from the
		// data and temperature panels.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(4,4,4,4);
		c.gridwidth = 1;
		c.gridheight = 1;
		
		// Functions fill the entire left column
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.gridheight = 2;
		getCalPanel().add(getFuncPanel(), c);
		
		// Instruments are just next to the Functions
		c.gridx = 1;
		c.weightx = 3;
		c.gridheight = 2;
		getCalPanel().add(getInstPanel(), c);
		
		// Data goes above temps in the third column
		c.gridx = 2;
		c.weightx = 0;
		c.gridheight = 1;
		c.weighty = 1;
		getCalPanel().add(getDataPanel(), c);

		// Temps goes under data in the third column
		c.gridy = 1;
		c.gridwidth = 1;
		c.weighty = 0;
		getCalPanel().add(getTempPanel(), c);
		
		// Status is under the instruments
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 3;
		getCalPanel().add(getStatusPanel(), c);
		
		// Results is big and main
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 10;
		c.weighty = 10;
		c.gridwidth = 4;
		getCalPanel().add(getResultsPanel(), c);
		
		this.getViewport().add(getCalPanel());
	}
	
	private boolean running = false;
	/**
	 * Re-applies the current enabled state so that the running flag takes effect at once.
	 */
	public void setRunning(boolean b) {
		running = b;
		setEnabled(isEnabled());
	}
	
	public JPanel getCalPanel() {
		if(calPanel == null) {
			calPanel = new JPanel();
		}
		return calPanel;
	}
	public InstrumentsPanel getInstPanel() {
		if(instPanel == null) {
			instPanel = new InstrumentsPanel(this);
		}
		return instPanel;
	}
	public CalFunctionsPanel getFuncPanel() {
		if(funcPanel == null) {
			funcPanel = new CalFunctionsPanel(this);
		}
		return funcPanel;
	}
	public ResultsPanel getResultsPanel() {
		if(resultsPanel == null) {
			resultsPanel = new ResultsPanel(this);
		}
		return resultsPanel;
	}
	public StatusPanel getStatusPanel() {
		if(statusPanel == null) {
			statusPanel = new StatusPanel(this);
		}
		return statusPanel;
	}
	public CalDataPanel getDataPanel() {
		if(dataPanel == null) {
			dataPanel = new CalDataPanel(this);
		}
		return dataPanel;
	}
	public TemperaturePanel getTempPanel() {
		if(tempPanel == null) {
			tempPanel = new TemperaturePanel(this);
		}
		return tempPanel;
	}
	
	private boolean enabled = false;
	@Override
	public void setEnabled(boolean en) {
		enabled = en;
		getFuncPanel().setEnabled(en && !running);
		getInstPanel().setEnabled(en && !running);
		getStatusPanel().setEnabled(en);
		getResultsPanel().setEnabled(en);
		getDataPanel().setEnabled(en && !running);
		getTempPanel().setEnabled(en && !running);
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
    @Override
    public void start() {
    	// Set before init, so a visible(true) call from then on enables the panel whether or not
    	// the callback has run.
    	isStarted = true;
    	try {
            // The callback runs after initialisation and enables the panel only if it is visible
            // by then. An IOException is printed and reported, and the panel is left not started
            // and disabled.
            DmmCore.init(sfpCalls, sfpCalls.getConnectedClient(), sfpCalls.getSlot(), new Runnable() {
                public void run() {
                    getFuncPanel().init();
                    if (isVisible) {
                        setEnabled(true);
                    }
                } } );
        } catch (IOException e) {
            e.printStackTrace();
            isStarted = false;
            sfpCalls.statusWarning("Failed to start calibration: " + PlatformCore.getMessage(e));
        }
    }
    @Override
    public boolean isStarted() {
    	return isStarted;
    }
    @Override
    public void stop() {
    	// Once stopped, the panel stays disabled, and visible will not enable it again until start
    	// runs.
    	isStarted = false;
		getInstPanel().disconnect();
    	this.setEnabled(false);
    }
    @Override
    public void close() {
        // Disconnects without changing the started state, then calls ensureSaved on the results
        // panel.
        getInstPanel().disconnect();
        getResultsPanel().ensureSaved();
    }
    @Override
    public void locked(boolean b) {
    }

	@Override
	public void visible(boolean value) {
		isVisible = value;
		setEnabled(value && isStarted);
	}

}
