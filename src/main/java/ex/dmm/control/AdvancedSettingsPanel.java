/*
 * Shows a device's advanced measurement settings (gain, offset, range delay, auto zero, power-line
 * frequency, aperture time) in three titled sub-panels and sends user edits back to the device.
 * update copies a settings snapshot into the controls but skips any control that holds keyboard
 * focus, so a refresh cannot overwrite what the user is typing. Edits go out when a text field
 * loses focus, a combo box changes, or the auto range delay checkbox fires its action. Each send
 * parses the input on the event thread, runs the matching DmmCore call in a SwingWorker, and
 * reports failures through sfpCalls. Controls are built lazily by their getters, which attach the
 * listeners on first creation.
 */
package ex.dmm.control;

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
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class AdvancedSettingsPanel extends JPanel {

	public static final long serialVersionUID = -1L;
	static private String DISPLAY_GROUP_NAME = "Advanced Settings";
	/**
	 * Placeholder given to the auto zero combo box when the snapshot's autoZero is null.
	 */
	static private String NO_ITEM = "-";
	/**
	 * Boxed as Double so setPowerLineFrequency can take the selected item directly, without
	 * parsing text.
	 */
	private static final Double[] PLFChoices = {50.0, 60.0};
	/**
	 * One Dimension instance is shared as both the preferred and the maximum size of every text
	 * field and of the power-line combo box.
	 */
	private static Dimension TEXTFIELD_PREFERRED_SIZE = new Dimension(60, 20);
	private static Dimension COMBOBOX_PREFERRED_SIZE = new Dimension(60, 20);

	private JPanel otherSettingPanel = null;
	private JPanel rangeDelaySettingPanel = null;
	private JPanel mathSettingPanel = null;
	private JComboBox autoZeroComboBox = null;
	private JComboBox powerLineFrequencyComboBox = null;
	private JTextField apertureTimeTextField = null;
  private JTextField gainTextField = null;
  private JTextField offsetTextField = null;
	private JTextField rangeDelayTextField = null;
	private JCheckBox autoRangeDelayCheckBox = null;
	
	private Action autoRangeDelayCheckAction = null;
	
	private FocusListener apertureTimeFocusListener = null;
	private FocusListener rangeDelayFocusListener = null;
	private FocusListener gainFocusListener = null;
	private FocusListener offsetFocusListener = null;

	
	private ItemListener powerLineFrequencyItemListener = null;
	private ItemListener autoZeroItemListener = null;

	
	/**
	 * Supplies the connected client and slot for every device call, and receives the progress
	 * start/finish and status warning calls.
	 */
	private Sfp sfpCalls = null;
  
  /**
   * Places the math, range delay and other sub-panels left to right in one row; only gridx changes
   * between the add calls.
   */
  public AdvancedSettingsPanel(Sfp sfpCalls) {
  	super();
  	
  	this.sfpCalls = sfpCalls;
    setBorder(new ex.swing.TitledBorder(DISPLAY_GROUP_NAME));
    setLayout(new GridBagLayout());
    setName("GradientPanel");
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHEAST;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(4, 4, 4, 4);
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridheight = 1;
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy = 0;

    add(getMathSettingPanel(), c);
    c.gridx = c.gridx + 1;
    add(getRangeDelaySettingPanel(), c);
    c.gridx = c.gridx + 1;
    add(getOtherSettingPanel(), c);
  	
  }
  
  /**
   * Turns every editable control on or off together, which is how the gain, offset, range delay
   * and auto zero controls become usable after starting disabled.
   */
  public void setAllEnabled(boolean value){
  	getApertureTimeTextField().setEnabled(value);
		getGainTextField().setEnabled(value);
		getOffsetTextField().setEnabled(value);
		getPowerLineFrequencyComboBox().setEnabled(value);
		getAutoZeroComboBox().setEnabled(value);
		// While the auto checkbox is ticked the delay field stays off even when value is true,
		// because the device picks the delay itself in that mode.
		getRangeDelayTextField().setEnabled(value && !getAutoRangeDelayCheckBox().isSelected());
		// Goes through the action rather than the checkbox, since the checkbox takes its enabled
		// state from its action.
		getAutoRangeDelayCheckAction().setEnabled(value);
	
  }

  /**
   * Refreshes each control from the two snapshots. Listeners are detached around programmatic
   * combo selections so the refresh is not sent back to the device as a new setting.
   */
  public void update(DmmCore.AdvancedSettings advancedSettings, DmmCore.BasicSettings basicSettings) {
  	
  	// A focused field holds the user's unfinished edit, so it is left untouched until it loses
  	// focus.
  	if (!getApertureTimeTextField().isFocusOwner()) {
  		// Locale.ROOT keeps '.' as the decimal separator, so the text can be read back by
  		// Double.parseDouble in setAperture; for example 0.0166667 is shown as "0.01667".
  		DecimalFormat format = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.ROOT));
			double setting = advancedSettings.aperture;
  		String string	= format.format(setting);
  		// For the low and medium AC filter options the aperture is shown as "n/a". If the field
  		// later loses focus still holding that text, parseDouble fails and setAperture only posts
  		// a warning, so nothing is sent.
  		if( (basicSettings.functionOption == DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterLow) ||
  					basicSettings.functionOption == DmmConstants.VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterMedium) {
  			string = "n/a";
  		}
  		getApertureTimeTextField().setText(string);
		}
    
    if (!getAutoZeroComboBox().isFocusOwner()) {
    	// Enum constants are single instances, so comparing references is enough to tell whether
    	// the selection already matches.
    	if ( getAutoZeroComboBox().getSelectedItem() != advancedSettings.autoZero ) {
	      // Detach the listener so the programmatic selection is not sent back to the device
	      getAutoZeroComboBox().removeItemListener(getAutoZeroItemListener());
	      getAutoZeroComboBox().setSelectedItem(advancedSettings.autoZero != null ? advancedSettings.autoZero : NO_ITEM);
	      getAutoZeroComboBox().addItemListener(getAutoZeroItemListener());
    	}
    }

    // The checkbox and the delay field describe one setting, so both are skipped if the user is
    // working in either of them.
    if (!getAutoRangeDelayCheckBox().isFocusOwner() && !getRangeDelayTextField().isFocusOwner()) {
      // The device reports auto mode as a rangeDelay equal to the auto-on constant's int value;
      // any other value is treated as a delay in seconds.
      if (advancedSettings.rangeDelay == DmmConstants.VTEXDmmRangeDelayEnum.VTEXDmmRangeAutoDelayOn.intValue()) {
				if (!getAutoRangeDelayCheckBox().isSelected()) {
	  			getAutoRangeDelayCheckBox().setSelected(true);
	  			getRangeDelayTextField().setEnabled(false);
				}
      } else {
				if (getAutoRangeDelayCheckBox().isSelected()) {
					getAutoRangeDelayCheckBox().setSelected(false);
					getRangeDelayTextField().setEnabled(true);
				}

				if (!getRangeDelayTextField().isFocusOwner()) {
					// Double.toString gives plain text such as "0.5" for 0.5, but scientific text
					// such as "1.0E-4" for 0.0001; parseDouble reads either form back.
					getRangeDelayTextField().setText(Double.toString(advancedSettings.rangeDelay));
				}
      }
		}
    
    if (!getGainTextField().isFocusOwner()) {
    	// Four fixed decimals with '.' as the separator, so a gain of 1.5 is shown as "1.5000".
    	DecimalFormat format = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.ROOT));
			double setting = advancedSettings.gain;
    	getGainTextField().setText(format.format(setting));
		}
    
    if (!getOffsetTextField().isFocusOwner()) {
    	DecimalFormat format = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.ROOT));
			double setting = advancedSettings.offset;
      getOffsetTextField().setText(format.format(setting));
    }
    
    if (!getPowerLineFrequencyComboBox().isFocusOwner()) {
			// Without detaching first, setSelectedItem would fire the listener and send the value
			// it had just received straight back to the device.
			getPowerLineFrequencyComboBox().removeItemListener(getPowerLineFrequencyItemListener());
			getPowerLineFrequencyComboBox().setSelectedItem(advancedSettings.powerLine);
			getPowerLineFrequencyComboBox().addItemListener(getPowerLineFrequencyItemListener());
    } 
  }

	/**
	 * Lazy getters create a control once and attach its listener then, so each listener is
	 * registered a single time; this field is the only one of them that starts enabled.
	 */
	private JTextField getApertureTimeTextField() {
        if (apertureTimeTextField == null) {
            apertureTimeTextField = new JTextField("0");
            apertureTimeTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
            apertureTimeTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
            apertureTimeTextField.setEnabled(true);
						apertureTimeTextField.addFocusListener(getApertureTimeFocusListener());
        }
        return apertureTimeTextField;
    }

	private JTextField getGainTextField() {
		if (gainTextField == null) {
			gainTextField = new JTextField("0");
			// Starts disabled until setAllEnabled(true) is called.
			gainTextField.setEnabled(false);
			gainTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
			gainTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
			gainTextField.addFocusListener(getGainFocusListener());
		}
		return gainTextField;
	}

	private JTextField getOffsetTextField() {
		if (offsetTextField == null) {
			offsetTextField = new JTextField("0");
			offsetTextField.setEnabled(false);
			offsetTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
			offsetTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
			offsetTextField.addFocusListener(getOffsetFocusListener());
		}
		return offsetTextField;
	}

	private JTextField getRangeDelayTextField() {
		if (rangeDelayTextField == null) {
			rangeDelayTextField = new JTextField("0");
			rangeDelayTextField.setEnabled(false);
			rangeDelayTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
			rangeDelayTextField.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
			rangeDelayTextField.addFocusListener(getRangeDelayFocusListener());
		}
		return rangeDelayTextField;
	}

	private JCheckBox getAutoRangeDelayCheckBox() {
		if (autoRangeDelayCheckBox == null) {
			autoRangeDelayCheckBox = new JCheckBox();
			// The checkbox takes its clicks and enabled state from the action; the action's empty
			// name leaves the box without a text label.
			autoRangeDelayCheckBox.setAction(getAutoRangeDelayCheckAction());
		}
		return autoRangeDelayCheckBox;
	}

	private JComboBox getAutoZeroComboBox() {
		if (autoZeroComboBox == null) {
			// The model holds every auto zero enum value; the box starts disabled until
			// setAllEnabled(true).
			autoZeroComboBox = new JComboBox<DmmConstants.VTEXDmmAutoZeroEnum>(DmmConstants.VTEXDmmAutoZeroEnum.values());
			autoZeroComboBox.setEnabled(false);
			autoZeroComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
			autoZeroComboBox.setMaximumSize(COMBOBOX_PREFERRED_SIZE);
			autoZeroComboBox.addItemListener(getAutoZeroItemListener());
			autoZeroComboBox.setEnabled(false);
		}
		return autoZeroComboBox;
	}

	private JComboBox getPowerLineFrequencyComboBox() {
		if (powerLineFrequencyComboBox == null) {
			powerLineFrequencyComboBox = new JComboBox<Double>(PLFChoices);
			powerLineFrequencyComboBox.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
			powerLineFrequencyComboBox.setMaximumSize(TEXTFIELD_PREFERRED_SIZE);
			powerLineFrequencyComboBox.addItemListener(getPowerLineFrequencyItemListener());
		}
		return powerLineFrequencyComboBox;
	}
  
	/**
	 * Two rows in a 2x2 grid: a label in column 0 and the gain or offset field beside it in column
	 * 1.
	 */
	private JPanel getMathSettingPanel() {
		if (mathSettingPanel == null) {
			mathSettingPanel = new JPanel();
			mathSettingPanel.setLayout(new GridBagLayout());
			mathSettingPanel.setBorder(new TitledBorder("Math", TitledBorder.Type.Secondary));
			
			GridBagConstraints c = new GridBagConstraints();
			int x = 0;
			int y = 0;
			c.insets = new Insets(4, 4, 4, 4);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = x;
			c.gridy = y;
			mathSettingPanel.add(new JLabel("Gain"), c);
			x++;
			c.gridx = x;
			c.gridy = y;	
			mathSettingPanel.add( getGainTextField() , c);
			y++;
			x = 0;
			c.ipadx = 0;
			c.gridx = x;
			c.gridy = y;
			mathSettingPanel.add(new JLabel("Offset"), c);
			x++;
			c.gridx = x;
			c.gridy = y;	
			mathSettingPanel.add( getOffsetTextField() , c);
		}
		return mathSettingPanel;
	}
  
  /**
   * Row 0 pairs the "Auto" label with the checkbox, row 1 pairs the delay label with the delay
   * field.
   */
  private JPanel getRangeDelaySettingPanel() {
  	if (rangeDelaySettingPanel == null) {
  		rangeDelaySettingPanel = new JPanel();
  		rangeDelaySettingPanel.setLayout(new GridBagLayout());
    	rangeDelaySettingPanel.setBorder(new ex.swing.TitledBorder("Range Delay", ex.swing.TitledBorder.Type.Secondary));

    	GridBagConstraints c = new GridBagConstraints();
    	int x = 0;
      int y = 0;
      c.insets = new Insets(4, 4, 4, 4);
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridx = x;
      c.gridy = y;
      c.gridwidth = 1;
      c.gridheight = 1;
      rangeDelaySettingPanel.add(new JLabel("Auto"), c);
      x++;
      c.gridx = x;
      c.gridy = y;
    	rangeDelaySettingPanel.add(getAutoRangeDelayCheckBox(), c);
    	x = 0;
			y++;
			c.gridx = x;
			c.gridy = y;
			rangeDelaySettingPanel.add(new JLabel("Delay(Sec)"), c);
			x++;
			c.gridx = x;
			c.gridy = y;
			rangeDelaySettingPanel.add(getRangeDelayTextField(), c);
  	}
  	return rangeDelaySettingPanel;
  }
  
  /**
   * Three label/control rows: auto zero, power line and aperture time. The border title is a
   * single space, so the frame appears without a visible caption.
   */
  private JPanel getOtherSettingPanel() {
  	if (otherSettingPanel == null) {
    	
  		otherSettingPanel = new JPanel();
    	otherSettingPanel.setLayout(new GridBagLayout());
    	otherSettingPanel.setBorder(new ex.swing.TitledBorder(" ", ex.swing.TitledBorder.Type.Secondary));
    	GridBagConstraints c = new GridBagConstraints();
			int x = 0;
			int y = 0;
			c.insets = new Insets(4, 4, 4, 4);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = x;
			c.gridy = y;
			c.gridwidth = 1;
			c.gridheight = 1;
			otherSettingPanel.add(new JLabel("Auto Zero"), c);
			x++;
			c.gridx = x;
			c.gridy = y;
			otherSettingPanel.add(getAutoZeroComboBox(), c);
			x = 0;
			y++;
			c.gridx = x;
			c.gridy = y;
			c.ipadx = 0;
			otherSettingPanel.add(new JLabel("Power Line"), c);
			x++;
			c.gridx = x;
			c.gridy = y;
			otherSettingPanel.add(getPowerLineFrequencyComboBox(), c);
			x = 0;
			y++;
			c.gridx = x;
			c.gridy = y;
			c.ipadx = 0;
			otherSettingPanel.add(new JLabel("Aperture Time"), c);
			x++;
			c.gridx = x;
			c.gridy = y;
			otherSettingPanel.add(getApertureTimeTextField(), c);
  	}
  	return otherSettingPanel;
  }
  
  /**
   * Sends the aperture on every focus loss, whether or not the text was changed.
   */
  private FocusListener getApertureTimeFocusListener() {
		if (apertureTimeFocusListener == null) {
			apertureTimeFocusListener = new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) { }

				@Override
				public void focusLost(FocusEvent e) {
					setAperture();
				}
				};
		}
		return apertureTimeFocusListener;
	}
  
	/**
	 * Parses the field text and sends it to the device; on a parse failure it warns and returns
	 * before anything is disabled or sent.
	 */
	private void setAperture() {

    String item = getApertureTimeTextField().getText();
    double setting;
    try {
			setting = Double.parseDouble(item);
    }
    catch ( NumberFormatException ex )    {
			sfpCalls.statusWarning("Failed to set Aperture Time: " + ex.getMessage());
      return;
    }

    // Marks the panel disabled while the request runs; done() restores it on the event thread.
    setEnabled(false);
    sfpCalls.progressStart();
    // The device call runs off the event thread; done() runs back on it, so touching Swing there
    // is allowed.
    new SwingWorker<Void, Void>(){
    	@Override
			public Void doInBackground() throws IOException {
    		Client client = sfpCalls.getConnectedClient();
				int slot = sfpCalls.getSlot();
  			DmmCore.setAperture(client, slot, setting);
        
  			return null;
    	}
			@Override
			public void done() {
				setEnabled(true);
		    sfpCalls.progressFinish();
				// get() rethrows any failure from doInBackground wrapped in ExecutionException,
				// which becomes a status warning; an interrupt is ignored.
				try {
					get();
				} catch (InterruptedException ignore) {
		    } catch (ExecutionException ex) {
		    	sfpCalls.statusWarning("Fail to set Aperture Time " + PlatformCore.getMessage(ex));
		    }
			}
		}.execute();
  }

	/**
	 * Reacts only to the SELECTED half of a selection change and sends the chosen auto zero mode
	 * to the device.
	 */
	private ItemListener getAutoZeroItemListener() {
		if (autoZeroItemListener == null) {
			autoZeroItemListener = new ItemListener() {

				public static final long serialVersionUID = -1L;

				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// Only selections made while the popup is open, which means by the user,
						// are sent; programmatic selections made with the popup closed are
						// ignored.
						if (AdvancedSettingsPanel.this.autoZeroComboBox.isPopupVisible()) {
							Object item = getAutoZeroComboBox().getSelectedItem();
							// Skips any selection that is not an auto zero enum value.
							if (!(item instanceof DmmConstants.VTEXDmmAutoZeroEnum))
								return;
					
							final DmmConstants.VTEXDmmAutoZeroEnum setting = (DmmConstants.VTEXDmmAutoZeroEnum)item;
							
							// Unqualified setEnabled here resolves to the panel, since the
							// anonymous ItemListener declares no such method.
							setEnabled(false);
							sfpCalls.progressStart();
							new SwingWorker<Void, Void>(){
								@Override
								public Void doInBackground() throws IOException {
									Client client = sfpCalls.getConnectedClient();
									int slot = sfpCalls.getSlot();
									DmmCore.setAutoZero(client, slot, setting);
				
									return null;
								}
	 
								@Override
								public void done() {
									setEnabled(true);
									sfpCalls.progressFinish();
									try {
										get();
									} catch (InterruptedException ignore) {
									} catch (ExecutionException ex) {
										sfpCalls.statusWarning("Failed to set Auto Zero Mode: " + PlatformCore.getMessage(ex));
									}
								}
							}.execute();
						}
					}

				}
			};
			setEnabled(false);
		}
		return autoZeroItemListener;
	}

	private FocusListener getRangeDelayFocusListener() {
		if (rangeDelayFocusListener == null) {
			rangeDelayFocusListener = new FocusListener() {
				
				public static final long serialVersionUID = -1L;

				@Override
				public void focusGained(FocusEvent e) { }

				@Override
				public void focusLost(FocusEvent e) {
					setRangeDelay();
				}
				};
		}
		return rangeDelayFocusListener;
	}

	/**
	 * Sends the typed delay in seconds; a parse failure only warns and returns.
	 */
	private void setRangeDelay() {
    String item = getRangeDelayTextField().getText();
    double setting;
    try {
			setting = Double.parseDouble(item);
    }
    catch ( NumberFormatException ex ){
			sfpCalls.statusWarning("Failed to set Range Delay: " + ex.getMessage());
      return;
    }
    
    // A typed number equal to the auto-on code is sent as 0.0, so auto mode can be switched on
    // only through the checkbox.
    if (setting == DmmConstants.VTEXDmmRangeDelayEnum.VTEXDmmRangeAutoDelayOn.intValue()) {
    	setting = 0.0;
		}

		// A final copy is needed because the anonymous worker cannot capture setting, which is
		// reassigned above.
		final double toSet = setting;
		
		// Only the delay field is disabled during the request; done() re-enables it.
		getRangeDelayTextField().setEnabled(false);
    sfpCalls.progressStart();

    new SwingWorker<Void, Void>(){

    	@Override
			public Void doInBackground() throws IOException {
    		Client client = sfpCalls.getConnectedClient();
    		int slot = sfpCalls.getSlot();
        DmmCore.setRangeDelay(client, slot, toSet);
        return null;
    	}
			@Override
			public void done() {
				getRangeDelayTextField().setEnabled(true);
				sfpCalls.progressFinish();
				try {
					get();
				} catch (InterruptedException ignore) {
				} catch (ExecutionException ex) {
					sfpCalls.statusWarning( "Failed to set Range Delay: " + PlatformCore.getMessage(ex));
				}
			}
		}.execute();
  }
	
	private FocusListener getGainFocusListener() {
		if (gainFocusListener == null) {
			gainFocusListener = new FocusListener() {
				
				public static final long serialVersionUID = -1L;

				@Override
				public void focusGained(FocusEvent e) {	}

				@Override
				public void focusLost(FocusEvent e) {
					setGain();
				}
				};
		}
		return gainFocusListener;
	}
	
	/**
	 * Sends the gain text as a number; a parse failure warns and returns without contacting the
	 * device.
	 */
	private void setGain() {
    String item = getGainTextField().getText();
    double setting;
    try {
			setting = Double.parseDouble(item);
    }
    catch ( NumberFormatException ex ) {
			sfpCalls.statusWarning("Failed to set Gain: " + ex.getMessage());
      return;
    }
    
    
		// The gain field stays disabled until the worker's done() runs, so it cannot be edited
		// mid-request.
		getGainTextField().setEnabled(false);
    sfpCalls.progressStart();

    new SwingWorker<Void, Void>(){

    	@Override
			public Void doInBackground() throws IOException {
    		Client client = sfpCalls.getConnectedClient();
    		int slot = sfpCalls.getSlot();
        DmmCore.setGain(client, slot, setting);
        return null;
    	}
			@Override
			public void done() {
				getGainTextField().setEnabled(true);
				sfpCalls.progressFinish();
				try {
					get();
				} catch (InterruptedException ignore) {
				} catch (ExecutionException ex) {
					sfpCalls.statusWarning("Failed to set Gain: " + PlatformCore.getMessage(ex));
				}
			}
		}.execute();
  }
	
	private FocusListener getOffsetFocusListener() {
		if (offsetFocusListener == null) {
			offsetFocusListener = new FocusListener() {
				
				public static final long serialVersionUID = -1L;

				@Override
				public void focusGained(FocusEvent e) { }

				@Override
				public void focusLost(FocusEvent e) {
					setOffset();
				}
				};
		}
		return offsetFocusListener;
	}
	
	/**
	 * Sends the offset; same parse, disable, background call, re-enable sequence as setGain.
	 */
	private void setOffset() {
    String item = getOffsetTextField().getText();
    double setting;
    try {
			setting = Double.parseDouble(item);
    }
    catch ( NumberFormatException ex ) {
      sfpCalls.statusWarning("Failed to set Offset: " + ex.getMessage());
      return;
    }
    
    getOffsetTextField().setEnabled(false);
    sfpCalls.progressStart();

    new SwingWorker<Void, Void>(){

    	@Override
			public Void doInBackground() throws IOException {
    		Client client = sfpCalls.getConnectedClient();
    		int slot = sfpCalls.getSlot();
        DmmCore.setOffset(client, slot, setting);
        return null;
    	}
			@Override
			public void done() {
				getOffsetTextField().setEnabled(true);
				sfpCalls.progressFinish();
				try {
					get();
				} catch (InterruptedException ignore) {
				} catch (ExecutionException ex) {
					sfpCalls.statusWarning("Failed to set Offset: " + PlatformCore.getMessage(ex));
				}
			}
		}.execute();
  }

	/**
	 * Every item event this combo box fires calls setPowerLineFrequency, which sends whatever is
	 * selected at that moment.
	 */
	private ItemListener getPowerLineFrequencyItemListener() {
		if (powerLineFrequencyItemListener == null) {
			powerLineFrequencyItemListener = new ItemListener() {
				
				public static final long serialVersionUID = -1L;

				@Override
				public void itemStateChanged(ItemEvent e) {
					setPowerLineFrequency();
				}
			};
		}

		return powerLineFrequencyItemListener;
	}

	/**
	 * Reads the selected power-line frequency and sends it to the device in a background worker.
	 */
	private void setPowerLineFrequency() {
    Object item = getPowerLineFrequencyComboBox().getSelectedItem();
    double setting;
    try	{
			// The built-in choices are Double; any other item is read as text and parsed.
			if (item instanceof Double) {
				setting = (Double)item;
			} else {
				setting = Double.parseDouble((String)item);
			}
    } catch ( NumberFormatException ex ) {
      sfpCalls.statusWarning("Failed to set Power Line Frequency: " + ex.getMessage());
      return;
    }
    
    // No control is disabled here, so only the progress indicator shows the request is running.
    sfpCalls.progressStart();

    new SwingWorker<Void, Void>(){

    	@Override
			public Void doInBackground() throws IOException {
    		Client client = sfpCalls.getConnectedClient();
    		int slot = sfpCalls.getSlot();
        DmmCore.setPowerLine(client, slot, setting);
        return null;
    	}
 
    	@Override
    	public void done() {
    		sfpCalls.progressFinish();
				try {
					get();
				} catch (InterruptedException ignore) {
				} catch (ExecutionException ex) {
					sfpCalls.statusWarning("Failed to set Power Line Frequency: " + PlatformCore.getMessage(ex));
				}
			}
		}.execute();
  }

	/**
	 * Handles checkbox clicks: ticking sends the auto-on code, unticking sends the number in the
	 * delay field through setRangeDelay.
	 */
	private Action getAutoRangeDelayCheckAction( ) {
		if (autoRangeDelayCheckAction == null) {
			autoRangeDelayCheckAction = new AbstractAction("") {
				
				public static final long serialVersionUID = -1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// The checkbox has already toggled when its action runs, so isSelected is the
					// new state.
					boolean autoRangeDelay = getAutoRangeDelayCheckBox().isSelected();
					if (autoRangeDelay) {
						final DmmConstants.VTEXDmmRangeDelayEnum setting = DmmConstants.VTEXDmmRangeDelayEnum.VTEXDmmRangeAutoDelayOn;
						getRangeDelayTextField().setEnabled(false);
						// Unqualified setEnabled inside this anonymous AbstractAction resolves to
						// the action itself, which greys out the checkbox until done() re-enables
						// it.
						setEnabled(false);
						sfpCalls.progressStart();
				    new SwingWorker<Void, Void>(){
				    	@Override
							public Void doInBackground() throws IOException {
				    		Client client = sfpCalls.getConnectedClient();
				    		int slot = sfpCalls.getSlot();
				      	// The auto-on code is sent as a delay value, the same encoding update
				      	// checks for when reading rangeDelay.
				      	DmmCore.setRangeDelay(client, slot, setting.intValue());
				        
				        return null;
				    	}
							@Override
							public void done() {
								setEnabled(true);
	      				sfpCalls.progressFinish();
								try {
									get();
								} catch (InterruptedException ignore) {
						    } catch (ExecutionException ex) {
						    	sfpCalls.statusWarning("Failed to set Auto Range Delay " + PlatformCore.getMessage(ex));
						    }
							}
						}.execute();
						
					} else {
						// Unticking sends the delay field's current text; setRangeDelay re-enables
						// the field when its request finishes.
						setRangeDelay();
					}
				}
			};
			// Starts disabled, so the checkbox is greyed out until setAllEnabled(true) enables the
			// action.
			autoRangeDelayCheckAction.setEnabled(false);
		}
		return autoRangeDelayCheckAction;
	}

} // AdvancedSettingsPanel
