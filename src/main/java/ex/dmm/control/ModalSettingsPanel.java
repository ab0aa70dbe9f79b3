/*
 * Shows the settings that apply only to the DMM's current measurement function, and sends the
 * user's edits to the instrument slot. The AC, frequency/period and temperature sections share one
 * grid cell, and setPanelVisible keeps at most one of them shown. Inside the temperature section,
 * thermocouple, thermistor and RTD sub-sections also overlap and are picked by transducer type.
 * update() copies device state into the controls and detaches item listeners while it selects
 * values, so a refresh sends no commands back. Item and focus listeners parse the user's choice
 * and then run a SwingWorker that calls DmmCore with the client and slot from sfpCalls;
 * progressStart and progressFinish bracket each call, and a failure becomes a status warning.
 */
package ex.dmm.control;

import static ex.platform.PlatformCore.getMessage;
import static ex.spec.DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature;
import static ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed;
import static ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeInternal;
import static ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeC;
import static ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeD;
import static ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeG;
import static ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeU;
import static ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeV;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum;
import ex.spec.DmmConstants.VTEXDmmRtdTypeEnum;
import ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.swing.TitledBorder;
import ex.util.Arrays;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Controls for settings that vary based on the current function. These panels are not visible if
 * the settings only apply to a specific function.
 */
public class ModalSettingsPanel extends JPanel implements
		BasicSettingsPanel.FunctionChangeListener {

	public static final long serialVersionUID = -1;
	
	private static String DISPLAY_GROUP_NAME = "Additional Settings";
	
	/**
	 * Preferred sizes for the two frequency text fields and for the voltage range combo box. No
	 * other control in this panel uses them, so the temperature controls keep their natural sizes.
	 */
	private static Dimension TEXTFIELD_PREFERRED_SIZE = new Dimension(80, 20);
	private static Dimension COMBOBOX_PREFERRED_SIZE  = new Dimension(110, 20);
	
	/**
	 * Passed to setSelectedItem when the device reports no voltage range. It is never added to the
	 * range list, and the combo box is not editable, so selecting it leaves the current selection
	 * unchanged rather than showing a dash.
	 */
	private static String NO_ITEM = "-";
	
	/**
	 * Values that should be excluded from the thermocouple type list.
	 */
	private static final Object[] exclude = { VTEXDmmThermocoupleTypeC, VTEXDmmThermocoupleTypeD,
		VTEXDmmThermocoupleTypeG, VTEXDmmThermocoupleTypeU, VTEXDmmThermocoupleTypeV};

	/**
	 * The section panels are built lazily by their getters and then cached. Code must reach them
	 * through the getter, because each field stays null until the first call.
	 */
	private JPanel temperaturePanel = null;
	private JPanel frequencyPanel = null;
	private JPanel acPanel = null;
	private JPanel thermocouplePanel = null;
	private JPanel thermistorPanel = null;
	private JPanel rtdPanel = null;

	/**
	 * Combo boxes follow the same lazy pattern. Each getter attaches its cached item listener when
	 * it creates the box.
	 */
	private JComboBox transducerTypeComboBox = null;
	private JComboBox thermocoupleTypeComboBox = null;
	private JComboBox refJunctionTypeComboBox = null;
	private JComboBox thermistorResistanceComboBox = null;
	private JComboBox rtdTypeComboBox = null;
	private JComboBox voltageRangeComboBox = null;
	
	private JTextField minFrequencyTextField = null;
	private JTextField maxFrequencyTextField = null;
	private JTextField thermistorATextField = null;
	private JTextField thermistorBTextField = null;
	private JTextField thermistorCTextField = null;
	private JTextField rtdResistanceTextField = null;
	private JTextField rtdAlphaTextField = null;
	private JTextField rtdBetaTextField = null;
	private JTextField rtdDeltaTextField = null;
	private JTextField fixedReferenceTextField = null;

	/**
	 * Each listener is created once and then cached. This lets update() remove and re-add the very
	 * same instance. A fresh instance would not be found by removeItemListener, and the original
	 * would keep firing during programmatic selections.
	 */
	private ItemListener transducerTypeItemListener = null;
	private ItemListener thermocoupleTypeItemListener = null;
	private ItemListener refJunctionTypeItemListener = null;
	private ItemListener thermistorResistanceItemListener = null;
	private ItemListener rtdTypeItemListener = null;
	private ItemListener voltageRangeItemListener = null;
	
	/**
	 * The thermistor and RTD focus listeners are each shared by several text fields. They tell the
	 * fields apart by the component carried in the focus event.
	 */
	private FocusListener minFrequencyFocusListener = null;
	private FocusListener maxFrequencyFocusListener = null;
	private FocusListener rtdParamsFocusListener = null;
	private FocusListener thermistorParamsFocusListener = null;
	private FocusListener fixedReferenceFocusListener = null;

	/**
	 * Both checkboxes show one device flag, isCJC. update() sets both of them from the same value,
	 * and a click on either one sends that flag through setIsRefJunction.
	 */
	private JCheckBox isThermistorRefJunCheckBox = null;
	private JCheckBox isRtdRefJunCheckBox = null;

	/**
	 * Supplies the connected client and the slot for every device call. It also receives the
	 * progress start/finish notices and the status warnings for this panel.
	 */
	private Sfp sfpCalls = null;

	private static final String TRANS_TYPE_TIP = "Type of temperature transducer";
	private static final String TC_TYPE_TIP = "Type of thermocouple";
	private static final String REF_TYPE_TIP = "Type of reference junction";
	private static final String FIXED_REF_TIP = "The fixed reference junction temperature, in degrees C";
	private static final String IS_REF_TIP = "Indicates whether readings should be saved as external reference junction values";
	private static final String THERM_RES_TIP = "Thermistor Resistance; Select User Resistance to customize the coefficients.";
	private static final String THERM_A_TIP ="Thermistor Coefficient A; Select User Resistance to customize";
	private static final String THERM_B_TIP = "Thermistor Coefficient B; Select User Resistance to customize";
	private static final String THERM_C_TIP = "Thermistor Coefficient C; Select User Resistance to customize";
	private static final String RTD_TYPE_TIP = "Type of RTD; Select User to customize resistance and coefficients";
	private static final String RTD_RES_TIP = "RTD Resistance; Select User RTD Type to customize";
	private static final String RTD_ALPHA_TIP = "RTD Coefficient Alpha; Select User RTD Type to customize";
	private static final String RTD_BETA_TIP = "RTD Coefficient Beta; Select User RTD Type to customize";
	private static final String RTD_DELTA_TIP = "RTD Coefficient Delta; Select User RTD Type to customize";
	
	/**
	 * Keeps sfpCalls for the listeners and builds all three sections at once. Building them here
	 * creates every child control and attaches its listener before update() or showControls first
	 * runs.
	 */
	public ModalSettingsPanel(Sfp sfpCalls) {

		this.sfpCalls = sfpCalls;

		setLayout(new GridBagLayout());

		setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
		setName("GradientPanel");		// Identify the panel as one of the gradient panels
		
		// One constraints object is reused for all three sections. Anchor and fill apply to
		// whichever of them is visible in the shared cell.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHEAST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(4,4,4,4);
		c.gridx = 0;
		c.gridy = 0;

		// Layout all the panels, even though they aren't necessarily the ones displayed.
		add(getFrequencyPanel(), c);
		// All three sections go into the same cell (0,0) and overlap there. setPanelVisible leaves
		// at most one visible, so the outer grid needs only one slot.
		add(getTemperaturePanel(), c);
		add(getACPanel(), c);
	}

	/**
	 * Enables or disables the listed selectors and fields together. The thermistor A/B/C and RTD
	 * alpha/beta/delta fields and the two checkboxes are not touched here. The RTD resistance
	 * field's state is overwritten again when the next update() calls setRtdCoeffsEnabled.
	 */
	public void setAllEnabled(boolean value) {
		
		getVoltageRangeComboBox().setEnabled(value);
		getMinFrequencyTextField().setEnabled(value);
		getMaxFrequencyTextField().setEnabled(value);
		getTransducerTypeComboBox().setEnabled(value);
		getThermocoupleTypeComboBox().setEnabled(value);
		getRefJunctionTypeComboBox().setEnabled(value);
		getThermistorResistanceComboBox().setEnabled(value);
		getRtdTypeComboBox().setEnabled(value);
		getFixedReferenceTextField().setEnabled(value);
		getRtdResistanceTextField().setEnabled(value);
	}
	
	/**
	 * Shows exactly the given section and hides the other two. Passing null hides all three
	 * sections and this outer panel too, so no empty titled border remains. A non-null panel that
	 * is none of the three keeps the outer panel shown with every section hidden.
	 */
	private void setPanelVisible(JPanel panel) {
		
		setVisible(panel != null);
		
		if (panel != getFrequencyPanel())
			getFrequencyPanel().setVisible(false);
		else
			getFrequencyPanel().setVisible(true);

		if (panel != getTemperaturePanel())
			getTemperaturePanel().setVisible(false);
		else
			getTemperaturePanel().setVisible(true);

		if (panel != getACPanel())
			getACPanel().setVisible(false);
		else
			getACPanel().setVisible(true);
	}

	/**
	 * Update the modal setting panel to match the current state of the <code>basic</code> and 
	 * <code>modal</code>. 
	 * 
	 * @param basicSettings The basic settings data.
	 * @param modalSettings The modal settings data.
	 * @param tempSettings The temperature settings data.
	 */
	public void update(	DmmCore.BasicSettings basicSettings, 
						DmmCore.ModalSettings modalSettings,
						DmmCore.TemperatureSettings tempSettings) {

		// Adjust the display to reflect the current state of the DMM
		if (!getMinFrequencyTextField().isFocusOwner())
			getMinFrequencyTextField().setText(Double.toString(modalSettings.minFrequency));
		
		if (!getMaxFrequencyTextField().isFocusOwner())
			getMaxFrequencyTextField().setText(Double.toString(modalSettings.maxFrequency));
		
		// The range is written whenever the box lacks focus, without first comparing it to the
		// current selection. The listener is detached so this write does not send setVoltageRange
		// back to the device. A null range maps to NO_ITEM, which cannot be selected, so the old
		// range stays shown.
		if (!getVoltageRangeComboBox().isFocusOwner()) {
			getVoltageRangeComboBox().removeItemListener(getVoltageRangeItemListener());
			getVoltageRangeComboBox().setSelectedItem((modalSettings.voltageRange != null) ? modalSettings.voltageRange : NO_ITEM);
			getVoltageRangeComboBox().addItemListener(getVoltageRangeItemListener());
		}
		
		// Update all the temperature settings. The listeners are removed during the update so no
		// commands are sent accidentally.
		if (!getTransducerTypeComboBox().isFocusOwner() && 
				getTransducerTypeComboBox().getSelectedItem() != tempSettings.transducer) {
			// The surrounding check reselects only when the selection differs from the device
			// value. The != comparison works by identity, which is enough because the items are
			// enum constants. The listener is removed around the change so a device refresh is not
			// echoed back as a setTransducer call.
			getTransducerTypeComboBox().removeItemListener(getTransducerTypeItemListener());
			getTransducerTypeComboBox().setSelectedItem(tempSettings.transducer);
			getTransducerTypeComboBox().addItemListener(getTransducerTypeItemListener());
		}

		if (!getThermocoupleTypeComboBox().isFocusOwner() && 
				getThermocoupleTypeComboBox().getSelectedItem() != tempSettings.thermocouple) {
			// If the device reports a type that was filtered out by exclude, it is not in the
			// list, and setSelectedItem leaves the previous thermocouple type selected.
			getThermocoupleTypeComboBox().removeItemListener(getThermocoupleTypeItemListener());
			getThermocoupleTypeComboBox().setSelectedItem(tempSettings.thermocouple);
			getThermocoupleTypeComboBox().addItemListener(getThermocoupleTypeItemListener());
		}
		
		if (!getRefJunctionTypeComboBox().isFocusOwner() && 
				getRefJunctionTypeComboBox().getSelectedItem() != tempSettings.referenceJunction) {
			// The fixed-reference field is enabled only when the reported type is Fixed, matching
			// what the item listener does on a user choice. This runs only when the reported type
			// differs from the selection. Internal is not in the list, so a reported Internal
			// disables the field but does not change the selection.
			getFixedReferenceTextField().setEnabled(tempSettings.referenceJunction == 
				VTEXDmmRefJunctionTypeFixed);
			getRefJunctionTypeComboBox().removeItemListener(getRefJunctionTypeItemListener());
			getRefJunctionTypeComboBox().setSelectedItem(tempSettings.referenceJunction);
			getRefJunctionTypeComboBox().addItemListener(getRefJunctionTypeItemListener());
		}

		// The fixed reference is rewritten on every refresh unless the user is typing in the
		// field. For example, 25 from the device becomes the text "25.0".
		if (!getFixedReferenceTextField().isFocusOwner())
			getFixedReferenceTextField().setText(Double.toString(tempSettings.fixedReference));
		
		// Update the isThermistorRefJunc checkbox
		if (getThermistorIsRefJunCheckBox().isSelected() != tempSettings.isCJC) {
			// setSelected does not fire ActionEvents, and the checkbox's action listener is the
			// one that sends setIsCJC. So this programmatic change sends nothing, and no listener
			// has to be removed first.
			getThermistorIsRefJunCheckBox().setSelected(tempSettings.isCJC);
		}
		
		// Update the isRTDRefJunc checkbox
		if (getRtdIsRefJunCheckBox().isSelected() != tempSettings.isCJC) {
			getRtdIsRefJunCheckBox().setSelected(tempSettings.isCJC);
		}

		// Update the RTD type combo box and enable the coefficient fields as needed
		if (!getRtdTypeComboBox().isFocusOwner() && 
				getRtdTypeComboBox().getSelectedItem() != tempSettings.rtdType) {
			getRtdTypeComboBox().removeItemListener(getRtdTypeItemListener());
			getRtdTypeComboBox().setSelectedItem(tempSettings.rtdType);
			getRtdTypeComboBox().addItemListener(getRtdTypeItemListener());
		}
		// Runs on every refresh, even while the combo box has focus, so the enabled state of the
		// coefficient fields always follows the device's RTD type. Only the User type enables
		// them.
		setRtdCoeffsEnabled(tempSettings.rtdType);
		
		// Update the RTD parameters if they have changed
		if (!getRtdResistanceTextField().isFocusOwner()) {
			// The field is parsed first and rewritten only when its number differs from the device
			// value. So "100" against 100.0 is left as the user typed it. Empty or unparsable text
			// leaves d as NaN, and NaN is unequal to everything, so "abc" is replaced by "100.0".
			// A NaN device value is rewritten on every call.
			double d = Double.NaN;
			try {
				d = Double.valueOf(getRtdResistanceTextField().getText());
			} catch(NumberFormatException e) {}
			if (d != tempSettings.rtdResistance)
				getRtdResistanceTextField().setText(Double.toString(tempSettings.rtdResistance));
		}

		// Alpha, beta and delta below use the same parse, compare and rewrite rule, each checked
		// against its own device value.
		if (!getRtdAlphaTextField().isFocusOwner()) {
			double d = Double.NaN;
			try {
				d = Double.valueOf(getRtdAlphaTextField().getText());
			} catch(NumberFormatException e) {}
			if (d != tempSettings.rtdAlpha)
				getRtdAlphaTextField().setText(Double.toString(tempSettings.rtdAlpha));
		}

		if (!getRtdBetaTextField().isFocusOwner()) {
			double d = Double.NaN;
			try {
				d = Double.valueOf(getRtdBetaTextField().getText());
			} catch(NumberFormatException e) {}
			if (d != tempSettings.rtdBeta)
				getRtdBetaTextField().setText(Double.toString(tempSettings.rtdBeta));
		}

		if (!getRtdDeltaTextField().isFocusOwner()) {
			double d = Double.NaN;
			try {
				d = Double.valueOf(getRtdDeltaTextField().getText());
			} catch(NumberFormatException e) {}
			if (d != tempSettings.rtdDelta)
				getRtdDeltaTextField().setText(Double.toString(tempSettings.rtdDelta));
		}

		// Update the thermistor resistance combo box and enable the coefficient fields as needed
		if (!getThermistorResistanceComboBox().isFocusOwner() && 
				getThermistorResistanceComboBox().getSelectedItem() != tempSettings.thermistorResistance) {
			// Reselected only when the selection differs from the device value, with the listener
			// detached. This keeps a refresh from sending setThermistorResistance back to the
			// device.
			getThermistorResistanceComboBox().removeItemListener(getThermistorResistanceItemListener());
			getThermistorResistanceComboBox().setSelectedItem(tempSettings.thermistorResistance);
			getThermistorResistanceComboBox().addItemListener(getThermistorResistanceItemListener());
		}
		// Like the RTD case, this runs on every refresh. Only the User resistance leaves
		// coefficients A, B and C editable.
		setThermistorCoeffsEnabled(tempSettings.thermistorResistance);
		
		// Update the thermistor parameters if they have changed
		if (!getThermistorATextField().isFocusOwner()) {
			// Coefficients A, B and C use the same compare-before-write rule as the RTD fields. A
			// parse failure gives NaN, which forces a rewrite.
			double d = Double.NaN;
			try {
				d = Double.valueOf(getThermistorATextField().getText());
			} catch(NumberFormatException e) {}
			if (d != tempSettings.thermistorA)
				getThermistorATextField().setText(Double.toString(tempSettings.thermistorA));
		}

		if (!getThermistorBTextField().isFocusOwner()) {
			double d = Double.NaN;
			try {
				d = Double.valueOf(getThermistorBTextField().getText());
			} catch(NumberFormatException e) {}
			if (d != tempSettings.thermistorB)
				getThermistorBTextField().setText(Double.toString(tempSettings.thermistorB));
		}

		if (!getThermistorCTextField().isFocusOwner()) {
			double d = Double.NaN;
			try {
				d = Double.valueOf(getThermistorCTextField().getText());
			} catch(NumberFormatException e) {}
			if (d != tempSettings.thermistorC)
				getThermistorCTextField().setText(Double.toString(tempSettings.thermistorC));
		}
		
		// Show all the controls for the new function. The subordinate temperature controls
		// are shown as needed in showTemperatureControls()
		showControls(basicSettings.function);
		// The temperature sub-section is chosen only when the function is temperature. For any
		// other function, the sub-sections keep their last visibility inside the now-hidden
		// temperature panel.
		if (basicSettings.function == VTEXDmmFunctionTemperature)
			showTemperatureControls(tempSettings.transducer);
	}
	
	/**
	 * Show the controls for the specified function; hide all other function specifiers.
	 */
	public void showControls(VTEXDmmFunctionEnum function) {
		
		// Maps the function to a section. AC volts and AC current show the min/max frequency
		// fields. Frequency and period show the voltage range. Temperature shows the transducer
		// settings. DC and any other constant hide the whole panel. A null function throws
		// NullPointerException at this switch.
		switch (function) {
		case VTEXDmmFunctionACVolts:
		case VTEXDmmFunctionACCurrent:
			setPanelVisible(getACPanel());
			break;
	
		case VTEXDmmFunctionFreq:
		case VTEXDmmFunctionPeriod:
			setPanelVisible(getFrequencyPanel());
			break;

		case VTEXDmmFunctionTemperature:
			setPanelVisible(getTemperaturePanel());
			break;

		case VTEXDmmFunctionDCVolts:
		case VTEXDmmFunctionDCCurrent:			
		default:
			setPanelVisible(null);
			break;
		}
	}

	public void showTemperatureControls(VTEXDmmTransducerTypeEnum transducer) {
		
		// Shows the section for the transducer and hides the other two; all three RTD wirings
		// share the RTD section. The reference junction combo box is shown only for thermocouples.
		// Any other transducer constant hides every section. A null transducer throws
		// NullPointerException here.
		switch(transducer) {
		case VTEXDmmTransducerTypeThermocouple:
			if (!getThermocouplePanel().isVisible())
				getThermocouplePanel().setVisible(true);
			if (!getRefJunctionTypeComboBox().isVisible())
				getRefJunctionTypeComboBox().setVisible(true);
			getThermistorPanel().setVisible(false);
			getRtdPanel().setVisible(false);
			break;
		case VTEXDmmTransducerTypeThermistor:
			if (!getThermistorPanel().isVisible())
				getThermistorPanel().setVisible(true);
			getThermocouplePanel().setVisible(false);
			getRefJunctionTypeComboBox().setVisible(false);
			getRtdPanel().setVisible(false);
			break;
		case VTEXDmmTransducerType2WireRtd:
		case VTEXDmmTransducerType3WireRtd:
		case VTEXDmmTransducerType4WireRtd:
			if (!getRtdPanel().isVisible())
				getRtdPanel().setVisible(true);
			getThermocouplePanel().setVisible(false);
			getRefJunctionTypeComboBox().setVisible(false);
			getThermistorPanel().setVisible(false);
			break;
		default:
			getThermocouplePanel().setVisible(false);
			getRefJunctionTypeComboBox().setVisible(false);
			getThermistorPanel().setVisible(false);
			getRtdPanel().setVisible(false);
			break;
		}
	}
	
	/**
	 * Settings for AC measurements: the maximum and minimum frequency.
	 */
	public JPanel getACPanel() {
		
		// Built hidden, so it appears only when setPanelVisible selects it. It is a two-by-two
		// grid of labels and fields, with the maximum row above the minimum row.
		if (acPanel == null) {
			acPanel = new JPanel();
			acPanel.setVisible(false);
			acPanel.setLayout(new GridBagLayout());

			acPanel.setBorder(new TitledBorder(
					"AC Frequencies", TitledBorder.Type.Secondary));

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4,4,4,4);
			c.gridx = 0;
			c.gridy = 0;

			acPanel.add(new JLabel("Maximum"), c);

			c.gridx++;
			acPanel.add(getMaxFrequencyTextField(), c);

			c.gridx = 0;
			c.gridy++;

			acPanel.add(new JLabel("Minimum"), c);

			c.gridx++;
			acPanel.add(getMinFrequencyTextField(), c);
		}

		return acPanel;
	}
	
	/**
	 * Set parameters associated with frequency/period measurements.
	 */
	public JPanel getFrequencyPanel() {
	
		// Built hidden. The label and the range combo box sit in one column, with the label above.
		if (frequencyPanel == null) {
			frequencyPanel = new JPanel();
			frequencyPanel.setVisible(false);
			frequencyPanel.setLayout(new GridBagLayout());

			frequencyPanel.setBorder(new TitledBorder(
					"Frequency/Period", TitledBorder.Type.Secondary));

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4,4,4,4);
			c.gridx = 0;
			c.gridy = 0;

			frequencyPanel.add(new JLabel("Voltage Range"), c);
			
			c.gridy++;
			frequencyPanel.add(getVoltageRangeComboBox(), c);
		}

		return frequencyPanel;
	}

	/**
	 * Set whether readings should be saved as external thermistor reference junction values.
	 * 
	 * @return The check box for the thermistor reference junction setting
	 */
	private JCheckBox getThermistorIsRefJunCheckBox() {
		
		// Action events fire on user clicks, not on the setSelected calls in update(). So a device
		// command is sent only when the user toggles the box.
		if (isThermistorRefJunCheckBox == null) {
			isThermistorRefJunCheckBox = new JCheckBox("Is Reference Junction");
			isThermistorRefJunCheckBox.addActionListener(new ActionListener() {

				@Override public void actionPerformed(ActionEvent e) {
					setIsRefJunction(isThermistorRefJunCheckBox.isSelected());
				}
			});
			isThermistorRefJunCheckBox.setToolTipText(IS_REF_TIP);
		}
		
		return isThermistorRefJunCheckBox;
	}
	
	/**
	 * Set whether readings should be saved as external RTD reference junction values.
	 * 
	 * @return The check box for the RTD reference junction setting
	 */
	private JCheckBox getRtdIsRefJunCheckBox() {
		
		// Behaves like the thermistor checkbox. Both send the same device flag through
		// setIsRefJunction.
		if (isRtdRefJunCheckBox == null) {
			isRtdRefJunCheckBox = new JCheckBox("Is Reference Junction");
			isRtdRefJunCheckBox.addActionListener(new ActionListener() {

				@Override public void actionPerformed(ActionEvent e) {
					setIsRefJunction(isRtdRefJunCheckBox.isSelected());
				}
			});
			isRtdRefJunCheckBox.setToolTipText(IS_REF_TIP);
		}
		
		return isRtdRefJunCheckBox;
	}
	
	/**
	 * Set whether readings should be saved as external temperature reference junction values.
	 */
	private void setIsRefJunction(final boolean isRefJunction) {

		// The panel is disabled and progress is started on the event thread. The device call then
		// runs in doInBackground, off that thread. done() runs back on the event thread whether
		// the call succeeded or failed, so progressFinish and re-enabling always happen.
		setEnabled(false);
		sfpCalls.progressStart();
		new SwingWorker<Void, Void>() {
			@Override public Void doInBackground() throws IOException {	
				Client client = sfpCalls.getConnectedClient();
				int slot = sfpCalls.getSlot();
				DmmCore.setIsCJC(client, slot, isRefJunction);
				return null;
			}
			@Override public void done() {
				setEnabled(true);
				sfpCalls.progressFinish();
				// get() rethrows any exception from doInBackground wrapped in ExecutionException.
				// That is how an IOException from DmmCore reaches the status warning; without this
				// call the failure would pass silently.
				try {
					get();
				} catch (InterruptedException e) {
					// Don't care
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Failed to set isReferenceJunction " +
							getMessage(e));
				}
			}
		}.execute();
	}
	
	private JPanel getThermocouplePanel() {
	
		// Built hidden; showTemperatureControls reveals it. The first row pairs the type label
		// with its combo box. After that, gridx returns to 0 and gridwidth becomes 2, so the
		// junction label, junction combo, fixed-reference label and fixed-reference field each
		// span both columns on rows of their own.
		if (thermocouplePanel == null) {
			thermocouplePanel = new JPanel();

			thermocouplePanel.setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4,4,4,4);
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;

			// First row
			thermocouplePanel.add(new JLabel("TC Type"), c);
			c.gridx++; 
			thermocouplePanel.add(getThermocoupleTypeComboBox(), c);
			
			// Second row
			c.gridx--;
			c.gridy++;
			c.gridwidth = 2;
			thermocouplePanel.add(new JLabel("Reference Junction"), c);
			
			// Third row
			c.gridy++;
			thermocouplePanel.add(getRefJunctionTypeComboBox(), c);

			// Fourth row
			c.gridy++;
			thermocouplePanel.add(new JLabel("Fixed Reference Junction"), c);
			
			// Fifth row
			c.gridy++;
			thermocouplePanel.add(getFixedReferenceTextField(), c);
			
			thermocouplePanel.setVisible(false);
		}
		
		return thermocouplePanel;
	}
	
	public void setThermistorCoeffsEnabled(Dmm.VTEXDmmThermistorResistanceEnum res) {
		// Only the User resistance enables A, B and C. Any other value, including null, disables
		// all three fields.
		getThermistorATextField().setEnabled(res == Dmm.VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser);
		getThermistorBTextField().setEnabled(res == Dmm.VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser);
		getThermistorCTextField().setEnabled(res == Dmm.VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser);
	}
	
	private JPanel getThermistorPanel() {
		
		// Built hidden. The R, A, B and C labels fill column 0 in rows 0 to 3, and the reference
		// checkbox spans row 4. gridy is then reset to 0 in column 1 for the resistance combo box
		// and the three coefficient fields.
		if (thermistorPanel == null) {
			thermistorPanel = new JPanel();

			thermistorPanel.setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4,4,4,4);
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			
			thermistorPanel.add(new JLabel("R"), c);

			c.gridy++;
			thermistorPanel.add(new JLabel("A"), c);
			
			c.gridy++;
			thermistorPanel.add(new JLabel("B"), c);
			
			c.gridy++;
			thermistorPanel.add(new JLabel("C"), c);

			c.gridy++;
			c.gridwidth = 2;
			thermistorPanel.add(getThermistorIsRefJunCheckBox(), c);
			
			c.gridy = 0;
			c.gridx ++;
			thermistorPanel.add(getThermistorResistanceComboBox(), c);

			c.gridy++;
			thermistorPanel.add(getThermistorATextField(), c);

			c.gridy++;
			thermistorPanel.add(getThermistorBTextField(), c);
			
			c.gridy++;
			thermistorPanel.add(getThermistorCTextField(), c);
			
			c.gridy++;
			
			thermistorPanel.setVisible(false);
		}
		
		return thermistorPanel;
	}
	
	public void setRtdCoeffsEnabled(DmmConstants.VTEXDmmRtdTypeEnum type) {
		// Only the User RTD type enables the resistance, alpha, beta and delta fields. Every other
		// type, including null, disables all four.
		getRtdResistanceTextField().setEnabled(type == DmmConstants.VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
		getRtdAlphaTextField().setEnabled(type == DmmConstants.VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
		getRtdBetaTextField().setEnabled(type == DmmConstants.VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
		getRtdDeltaTextField().setEnabled(type == DmmConstants.VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser);
	}
	
	private JPanel getRtdPanel() {
		
		// Built hidden. The Type, R, α, β and δ labels fill column 0 in rows 0 to 4, and their
		// controls sit beside them in column 1. gridx then returns to 0 so the reference checkbox
		// spans both columns in row 5.
		if (rtdPanel == null) {
			rtdPanel = new JPanel();

			rtdPanel.setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4,4,4,4);
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			
			rtdPanel.add(new JLabel("Type"), c);

			c.gridy++;
			rtdPanel.add(new JLabel("R"), c);
			
			c.gridy++;
			rtdPanel.add(new JLabel("\u03B1"), c);
			
			c.gridy++;
			rtdPanel.add(new JLabel("\u03B2"), c);
			
			c.gridy++;
			rtdPanel.add(new JLabel("\u03B4"), c);

			c.gridy = 0;
			c.gridx ++;
			rtdPanel.add(getRtdTypeComboBox(), c);

			c.gridy++;
			rtdPanel.add(getRtdResistanceTextField(), c);

			c.gridy++;
			rtdPanel.add(getRtdAlphaTextField(), c);
			
			c.gridy++;
			rtdPanel.add(getRtdBetaTextField(), c);

			c.gridy++;
			rtdPanel.add(getRtdDeltaTextField(), c);

			c.gridy++;
			c.gridwidth = 2;
			c.gridx = 0;
			rtdPanel.add(getRtdIsRefJunCheckBox(), c);
			
			rtdPanel.setVisible(false);
		}
		
		return rtdPanel;
	}
	
	/**
	 * The temperature settings panel contains temperature measurement-specific
	 * settings.
	 */
	public JPanel getTemperaturePanel() {
		
		// Built hidden. The transducer row comes first. The thermocouple, thermistor and RTD
		// sections then all go into the same cell below it, spanning both columns. They overlap,
		// and showTemperatureControls keeps at most one of them visible.
		if (temperaturePanel == null) {
			temperaturePanel = new JPanel();
			temperaturePanel.setVisible(false);

			temperaturePanel.setLayout(new GridBagLayout());

			temperaturePanel.setBorder(new TitledBorder(
					"Temperature", TitledBorder.Type.Secondary));

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(4,4,4,4);
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;

			// First row
			temperaturePanel.add(new JLabel("Transducer"), c);
			c.gridx++; 
			temperaturePanel.add(getTransducerTypeComboBox(), c);
			
			// Second row
			c.gridy++;
			c.gridx--;
			c.gridwidth = 2;
			temperaturePanel.add(getThermocouplePanel(), c);
			temperaturePanel.add(getThermistorPanel(), c);
			temperaturePanel.add(getRtdPanel(), c);
		}

		return temperaturePanel;
	}
	
	/**
	 * The range combo box lists the voltage ranges used for frequency/period measurements.
	 */
	private JComboBox getVoltageRangeComboBox() {
		
		if (voltageRangeComboBox == null) {
			// Lists every range constant and nothing else; NO_ITEM is never added. The box starts
			// disabled and stays that way until setAllEnabled(true) enables it.
			voltageRangeComboBox = new JComboBox<>(VTEXDmmInternalFrequencyVoltageRangeEnum.values());
			
			voltageRangeComboBox.setPreferredSize(COMBOBOX_PREFERRED_SIZE);
			voltageRangeComboBox.addItemListener(getVoltageRangeItemListener());
			voltageRangeComboBox.setEnabled(false);
		}
		
		return voltageRangeComboBox;
	}
	
	/**
	 * The minimum frequency text field.
	 */
	public JTextField getMinFrequencyTextField() {
		
		if (minFrequencyTextField == null) {
			// Shows "0" until update() writes the device value. Edits are sent only when the field
			// loses focus, through the min-frequency focus listener.
			minFrequencyTextField = new JTextField("0");
			minFrequencyTextField.setEditable(true);
			minFrequencyTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
			minFrequencyTextField.addFocusListener(getMinFrequencyFocusListener());
		}
		
		return minFrequencyTextField;
	}

	/**
	 * The maximum frequency text field.
	 */
	public JTextField getMaxFrequencyTextField() {
		
		if (maxFrequencyTextField == null) {
			// Same as the minimum field. Its value is sent by the max-frequency focus listener
			// when the field loses focus.
			maxFrequencyTextField = new JTextField("0");
			maxFrequencyTextField.setEditable(true);
			maxFrequencyTextField.setPreferredSize(TEXTFIELD_PREFERRED_SIZE);
			maxFrequencyTextField.addFocusListener(getMaxFrequencyFocusListener());
		}
		
		return maxFrequencyTextField;
	}
	
	/**
	 * The item listener for {@link #voltageRangeComboBox}.
	 */
	public ItemListener getVoltageRangeItemListener() {
		
		if (voltageRangeItemListener == null) {
			voltageRangeItemListener = new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {

					// Any selection that is not a range constant is ignored and sends nothing; a
					// null selection is one example. Otherwise the chosen range is sent for the
					// current slot in the background.
					Object item = getVoltageRangeComboBox().getSelectedItem();
					if (!(item instanceof VTEXDmmInternalFrequencyVoltageRangeEnum))
						return;
					final VTEXDmmInternalFrequencyVoltageRangeEnum setting =
							(VTEXDmmInternalFrequencyVoltageRangeEnum) item;
					
					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override public Void doInBackground() throws IOException {	
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							DmmCore.setVoltageRange(client, slot, setting);
							return null;
						}
						@Override public void done() {
							setEnabled(true);
							sfpCalls.progressFinish();
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set Voltage Range " + 
										getMessage(e));
							}
						}
					}.execute();
				}
			};
		}
		
		return voltageRangeItemListener;
	}
	
	/**
	 * The focus listener for {@link #minFrequencyTextField}.
	 */
	public FocusListener getMinFrequencyFocusListener() {
		
		if (minFrequencyFocusListener == null) {
			minFrequencyFocusListener = new FocusListener() {
				@Override public void focusGained(FocusEvent e) {}

				@Override
				public void focusLost(FocusEvent e) {
					
					// This runs on every focus loss, even when the text is unchanged, so leaving
					// the field always resends the value. Text such as "12k" fails parseDouble,
					// shows a warning and sends nothing. The next update() then restores the
					// device value, because the field no longer owns focus.
					String item = getMinFrequencyTextField().getText();
					final double setting;
					try {
						setting = Double.parseDouble(item);
					} catch (NumberFormatException error) {
						sfpCalls.statusWarning("Failed to set Min. frequency value: " +
								error.getMessage());
						return;
					}
					
					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override public Void doInBackground() throws IOException {	
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							DmmCore.setMinFrequency(client, slot, setting);
							return null;
						}
						@Override public void done() {
							setEnabled(true);
							sfpCalls.progressFinish();
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set Min. Frequency " + 
										getMessage(e));
							}
						}
					}.execute();
				}
			};
		}
		
		return minFrequencyFocusListener;
	}
	
	/**
	 * The focus listener for {@link #maxFrequencyTextField}.
	 */
	public FocusListener getMaxFrequencyFocusListener() {
		
		if (maxFrequencyFocusListener == null) {
			maxFrequencyFocusListener = new FocusListener() {
				@Override public void focusGained(FocusEvent e) {}

				@Override
				public void focusLost(FocusEvent e) {
			
					// Same flow as the minimum listener, but the parsed value goes to
					// setMaxFrequency.
					String item = getMaxFrequencyTextField().getText();
					final double setting;
					try {
						setting = Double.parseDouble(item);
					} catch (NumberFormatException error) {
						sfpCalls.statusWarning("Failed to set Max. frequency value: " +
								error.getMessage());
						return;
					}

					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override public Void doInBackground() throws IOException {	
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							DmmCore.setMaxFrequency(client, slot, setting);
							return null;
						}
						@Override public void done() {
							setEnabled(true);
							sfpCalls.progressFinish();
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set Max. Frequency " + 
										getMessage(e));
							}
						}
					}.execute();
				}
			};
		}
		
		return maxFrequencyFocusListener;
	}
	
	/**
	 * Get the temperature transducer type combo box.
	 */
	public JComboBox getTransducerTypeComboBox() {

		if (transducerTypeComboBox == null) {
			// Lists every transducer constant in declaration order. The item listener attached
			// here also switches the visible temperature sub-section.
			transducerTypeComboBox = new JComboBox<>(VTEXDmmTransducerTypeEnum.values());
			transducerTypeComboBox.addItemListener(getTransducerTypeItemListener());
			transducerTypeComboBox.setToolTipText(TRANS_TYPE_TIP);
		}

		return transducerTypeComboBox;
	}
	
	/**
	 * Get the thermocouple type combo box. Excluded thermocouple types are not listed.
	 */
	public JComboBox getThermocoupleTypeComboBox() {
		
		if (thermocoupleTypeComboBox == null) {
			thermocoupleTypeComboBox = new JComboBox<>();
			// Keeps the declaration order of values() and skips any type that Arrays.contains
			// finds in exclude. So only the remaining thermocouple types can be chosen.
			for (VTEXDmmThermocoupleTypeEnum e : VTEXDmmThermocoupleTypeEnum.values()) {
				if (!Arrays.contains(exclude, e))
					thermocoupleTypeComboBox.addItem(e);
			}
			thermocoupleTypeComboBox.addItemListener(getThermocoupleTypeItemListener());
			thermocoupleTypeComboBox.setToolTipText(TC_TYPE_TIP);
		}
		
		return thermocoupleTypeComboBox;
	}
	
	/**
	 * Get the type of reference junction used for thermocouples. The internal type is not listed.
	 */
	public JComboBox getRefJunctionTypeComboBox() {

		if (refJunctionTypeComboBox == null) {
			refJunctionTypeComboBox = new JComboBox<>(VTEXDmmRefJunctionTypeEnum.values());
			// The list starts with all junction types and then drops Internal, so users can pick
			// only the rest. update() may still report Internal, and setSelectedItem then leaves
			// the selection as it was.
			refJunctionTypeComboBox.removeItem(VTEXDmmRefJunctionTypeInternal);
			refJunctionTypeComboBox.addItemListener(getRefJunctionTypeItemListener());
			refJunctionTypeComboBox.setToolTipText(REF_TYPE_TIP);
		}

		return refJunctionTypeComboBox;
	}

	/**
	 * Get the thermistor resistance type. Select User to manually set the
	 * associated coefficients.
	 */
	public JComboBox getThermistorResistanceComboBox() {
		
		if (thermistorResistanceComboBox == null) {
			// Lists every thermistor resistance constant. Choosing one sends its numeric value and
			// also enables or disables the coefficient fields.
			thermistorResistanceComboBox = new JComboBox<> (VTEXDmmThermistorResistanceEnum.values());
			thermistorResistanceComboBox.addItemListener(getThermistorResistanceItemListener());
			thermistorResistanceComboBox.setToolTipText(THERM_RES_TIP);
		}
		
		return thermistorResistanceComboBox;
	}
	
	/**
	 * Set the thermistor coefficient A 
	 */
	public JTextField getThermistorATextField() {
		
		if (thermistorATextField == null) {
			// Coefficients A, B and C share one focus listener. It uses the component that lost
			// focus to decide which coefficient setter to call.
			thermistorATextField = new JTextField("0");
			thermistorATextField.addFocusListener(getThermistorParamsFocusListener());
			thermistorATextField.setToolTipText(THERM_A_TIP);
		}
		
		return thermistorATextField;
	}
	
	/**
	 * Set the thermistor coefficient B
	 */
	public JTextField getThermistorBTextField() {
		
		if (thermistorBTextField == null) {
			thermistorBTextField = new JTextField("0");
			thermistorBTextField.addFocusListener(getThermistorParamsFocusListener());
			thermistorBTextField.setToolTipText(THERM_B_TIP);
		}
		
		return thermistorBTextField;
	}
	
	/**
	 * Set the thermistor coefficient C
	 */
	public JTextField getThermistorCTextField() {
		
		if (thermistorCTextField == null) {
			thermistorCTextField = new JTextField("0");
			thermistorCTextField.addFocusListener(getThermistorParamsFocusListener());
			thermistorCTextField.setToolTipText(THERM_C_TIP);
		}
		
		return thermistorCTextField;
	}
	
	/**
	 * Get the RTD type
	 */
	public JComboBox getRtdTypeComboBox() {
		
		if (rtdTypeComboBox == null) {
			// Lists every RTD type. Choosing one sends setRtdType and enables the four parameter
			// fields only for the User type.
			rtdTypeComboBox = new JComboBox<> (VTEXDmmRtdTypeEnum.values());
			rtdTypeComboBox.addItemListener(getRtdTypeItemListener());
			rtdTypeComboBox.setToolTipText(RTD_TYPE_TIP);
		}
		
		return rtdTypeComboBox;
	}
	
	/**
	 * Set the RTD resistance
	 */
	public JTextField getRtdResistanceTextField() {
		
		if (rtdResistanceTextField == null) {
			// The resistance, alpha, beta and delta fields share one focus listener. It compares
			// the field that lost focus against each getter to choose the matching RTD setter.
			rtdResistanceTextField = new JTextField("0");
			rtdResistanceTextField.addFocusListener(getRtdParamsFocusListener());
			rtdResistanceTextField.setToolTipText(RTD_RES_TIP);
		}
		
		return rtdResistanceTextField;
	}
	
	/**
	 * Set the RTD coefficient alpha
	 */
	public JTextField getRtdAlphaTextField() {
		
		if (rtdAlphaTextField == null) {
			rtdAlphaTextField = new JTextField("0");
			rtdAlphaTextField.addFocusListener(getRtdParamsFocusListener());
			rtdAlphaTextField.setToolTipText(RTD_ALPHA_TIP);
		}
		
		return rtdAlphaTextField;
	}
	
	/**
	 * Set the RTD coefficient beta
	 */
	public JTextField getRtdBetaTextField() {
		
		if (rtdBetaTextField == null) {
			rtdBetaTextField = new JTextField("0");
			rtdBetaTextField.addFocusListener(getRtdParamsFocusListener());
			rtdBetaTextField.setToolTipText(RTD_BETA_TIP);
		}
		
		return rtdBetaTextField;
	}
	
	/**
	 * Set the RTD coefficient delta
	 */
	public JTextField getRtdDeltaTextField() {
		
		if (rtdDeltaTextField == null) {
			rtdDeltaTextField = new JTextField("0");
			rtdDeltaTextField.addFocusListener(getRtdParamsFocusListener());
			rtdDeltaTextField.setToolTipText(RTD_DELTA_TIP);
		}
		
		return rtdDeltaTextField;
	}
	
	/**
	 * Set the fixed reference junction value. The field is enabled when the fixed reference
	 * junction type is selected.
	 */
	public JTextField getFixedReferenceTextField() {
		
		if (fixedReferenceTextField == null) {
			// The field starts enabled. Its enabled state then follows the reference junction
			// type, through update() and the junction item listener.
			fixedReferenceTextField = new JTextField("0");
			fixedReferenceTextField.addFocusListener(getFixedReferenceFocusListener());
			fixedReferenceTextField.setToolTipText(FIXED_REF_TIP);
		}
		
		return fixedReferenceTextField;
	}
	
	/**
	 * The item listener for {@link #transducerTypeComboBox}. This listener sets the
	 * temperature transducer type whenever the temperature transducer type combo box changes.
	 */
	public ItemListener getTransducerTypeItemListener() {
		
		if (transducerTypeItemListener == null) {
			transducerTypeItemListener = new ItemListener() {
				
				public static final long serialVersionUID = -1;
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					
					// Determine which setting was picked
					Object item = getTransducerTypeComboBox().getSelectedItem();
					if (!(item instanceof VTEXDmmTransducerTypeEnum))
						return;
					final VTEXDmmTransducerTypeEnum setting = (VTEXDmmTransducerTypeEnum) item; 
	
					// Set the temperature controls
					showTemperatureControls(setting);
					
					// The sub-sections were switched before the device call. So the display
					// follows the user's choice at once, even if the call later fails and only a
					// warning is shown.
					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override public Void doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							DmmCore.setTransducer(client, slot, setting);
							return null;
						}
						@Override public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set transducer type: " + 
										getMessage(e));
							}
						}
					}.execute();
				}
			};
		}
		
		return transducerTypeItemListener;
	}

	public ItemListener getThermocoupleTypeItemListener() {
		
		if (thermocoupleTypeItemListener == null) {
			thermocoupleTypeItemListener = new ItemListener() {
	
				public static final long serialVersionUID = -1;
				
				@Override
				public void itemStateChanged(ItemEvent e) {
	
					// Determine which setting was picked
					Object item = getThermocoupleTypeComboBox().getSelectedItem();
					if (!(item instanceof VTEXDmmThermocoupleTypeEnum))
						return;
					// Ignores anything that is not a thermocouple constant, such as a null
					// selection. Otherwise the chosen type is sent for the current slot.
					final VTEXDmmThermocoupleTypeEnum setting = (VTEXDmmThermocoupleTypeEnum) item; 
					
					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override public Void doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							DmmCore.setThermocouple(client, slot, setting);
							return null;
						}
						@Override public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set thermocouple type: " + 
										getMessage(e));
							}
						}
					}.execute();
				}
			};
		}
		
		return thermocoupleTypeItemListener;
	}
	
	public ItemListener getRefJunctionTypeItemListener() {
		
		if (refJunctionTypeItemListener == null) {
			refJunctionTypeItemListener = new ItemListener() {
	
				public static final long serialVersionUID = -1;

				@Override
				public void itemStateChanged(ItemEvent e) {
	
					// Determine which setting was picked
					Object item = getRefJunctionTypeComboBox().getSelectedItem();
					if (!(item instanceof VTEXDmmRefJunctionTypeEnum))
						return;
					// The fixed-reference field is toggled locally before the send, by the same
					// rule that update() applies. It becomes editable only for the Fixed type.
					final VTEXDmmRefJunctionTypeEnum setting = (VTEXDmmRefJunctionTypeEnum) item; 
					
					// Enable or disable the fixed junction reference value text box
					getFixedReferenceTextField().setEnabled(setting == 
							VTEXDmmRefJunctionTypeFixed);

					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override public Void doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							DmmCore.setReferenceJunction(client, slot, setting);
							return null;
						}
						@Override public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set reference junction type: " + 
										getMessage(e));
							}
						}
					}.execute();
				}
			};
		}
		
		return refJunctionTypeItemListener;
	}
	
	public ItemListener getThermistorResistanceItemListener() {
		
		if (thermistorResistanceItemListener == null) {	
			thermistorResistanceItemListener = new ItemListener() {
				public static final long serialVersionUID = -1;

				@Override
				public void itemStateChanged(ItemEvent e) {
					Object item = getThermistorResistanceComboBox().getSelectedItem();
					if (!(item instanceof Dmm.VTEXDmmThermistorResistanceEnum))
						return;
					final Dmm.VTEXDmmThermistorResistanceEnum setting = (Dmm.VTEXDmmThermistorResistanceEnum) item;
					
					// Enable or disable the thermistor coeff. controls
					setThermistorCoeffsEnabled(setting);
					
					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						// The device receives the enum's doubleValue() rather than the constant
						// itself. This differs from the type setters elsewhere in this panel.
						@Override public Void doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();

							// Set the value
							DmmCore.setThermistorResistance(client, slot, setting.doubleValue());
							return null;
						}
						@Override public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set thermistor resistance: " +
										getMessage(e));
							}
						}
					}.execute();

				}
			};
		}
		
		return thermistorResistanceItemListener;
	}
	
	public ItemListener getRtdTypeItemListener() {
		
		if (rtdTypeItemListener == null) {	
			rtdTypeItemListener = new ItemListener() {
				public static final long serialVersionUID = -1;

				@Override
				public void itemStateChanged(ItemEvent e) {
					Object item = getRtdTypeComboBox().getSelectedItem();
					if (!(item instanceof VTEXDmmRtdTypeEnum))
						return;
					final VTEXDmmRtdTypeEnum setting  = (VTEXDmmRtdTypeEnum) item;
					
					// Enable or disable the RTD coeff. controls
					setRtdCoeffsEnabled(setting);
					
					// The coefficient fields were enabled or disabled just before this step, so
					// they follow the chosen RTD type even if the device call fails.
					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override public Void doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();

							// Set the value
							DmmCore.setRtdType(client, slot, setting);
							return null;
						}
						@Override public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set RTD type: " + 
										getMessage(e));
							}
						}
					}.execute();

				}
			};
		}
		
		return rtdTypeItemListener;
	}
	
	public FocusListener getThermistorParamsFocusListener() {
		
		if (thermistorParamsFocusListener == null) {	
			thermistorParamsFocusListener = new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {}

				@Override
				public void focusLost(FocusEvent e) {
					if (!(e.getComponent() instanceof JTextField))
						return;
					// The component that lost focus is kept as field. doInBackground compares it
					// by identity with the A, B and C fields and calls only the matching setter.
					// Unparsable text warns and sends nothing.
					final JTextField field = (JTextField) e.getComponent();
					
					// Get the thermistor value
					final double setting;
					try {
						setting = Double.parseDouble(field.getText());
					} catch (NumberFormatException error) {
						sfpCalls.statusWarning("Failed to parse Thermistor parameters: " +
								error.getMessage());
						return;
					}
					
					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override public Void doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
		
							// Set the value
							if (field == getThermistorATextField())
								DmmCore.setThermistorA(client, slot, setting);
							if (field == getThermistorBTextField())
								DmmCore.setThermistorB(client, slot, setting);
							if (field == getThermistorCTextField())
								DmmCore.setThermistorC(client, slot, setting);
							return null;
						}
						@Override public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set Thermistor parameters: " +
										getMessage(e));
							}
						}
					}.execute();
					
				}
			};
		}
		
		return thermistorParamsFocusListener;
	}
	
	public FocusListener getRtdParamsFocusListener() {
		
		if (rtdParamsFocusListener == null) {	
			rtdParamsFocusListener = new FocusListener() {

				@Override
				public void focusGained(FocusEvent e) {}

				@Override
				public void focusLost(FocusEvent e) {
					if (!(e.getComponent() instanceof JTextField))
						return;
					// Uses the same scheme as the thermistor listener, over the RTD resistance,
					// alpha, beta and delta fields. Each parsed value goes to its own DmmCore
					// setter.
					final JTextField field = (JTextField) e.getComponent();

					// Get the RTD value
					final double setting;
					try {
						setting = Double.parseDouble(field.getText());
					} catch (NumberFormatException error) {
						sfpCalls.statusWarning("Failed to parse RTD parameters: " +
								error.getMessage());
						return;
					}
					
					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override public Void doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
		
							// Set the value
							if (field == getRtdResistanceTextField())
								DmmCore.setRtdResistance(client, slot, setting);
							if (field == getRtdAlphaTextField())
								DmmCore.setRtdAlpha(client, slot, setting);
							if (field == getRtdBetaTextField())
								DmmCore.setRtdBeta(client, slot, setting);
							if (field == getRtdDeltaTextField()) 
								DmmCore.setRtdDelta(client, slot, setting);
							return null;
						}
						@Override public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set RTD parameters: " +
										getMessage(e));
							}
						}
					}.execute();

				}
			};
		}
		
		return rtdParamsFocusListener;
	}
	
	/**
	 * The focus listener for {@link #fixedReferenceTextField}. This listener sets
	 * the thermocouple fixed reference temperature value when the text field
	 * loses focus.
	 */
	public FocusListener getFixedReferenceFocusListener() {
		
		if (fixedReferenceFocusListener == null) {
			fixedReferenceFocusListener = new FocusListener() {
				@Override public void focusGained(FocusEvent e) {}

				@Override
				public void focusLost(FocusEvent e) {
					
					// Get the fixed reference value
					final double setting;
					try {
						// Parses the field text on every focus loss and sends it with
						// setFixedReference. A parse failure warns and returns before the panel is
						// disabled or progress starts.
						setting = Double.parseDouble(getFixedReferenceTextField().getText());
					} catch (NumberFormatException error) {
						sfpCalls.statusWarning("Failed to set fixed junction reference value: " +
								error.getMessage());
						return;
					}
					
					setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override public Void doInBackground() throws IOException {	
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							DmmCore.setFixedReference(client, slot, setting);
							return null;
						}
						@Override public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							try {
								get();
							} catch (InterruptedException e) {
								// Don't care
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to set fixed junction reference value: " + 
										getMessage(e));
							}
						}
					}.execute();
				}
			};
		}
		
		return fixedReferenceFocusListener;
	}

	/**
	 * Called when the basic settings switch function. It swaps only the top-level section. The
	 * temperature sub-section stays as showTemperatureControls last left it until update() or a
	 * transducer change runs.
	 */
	@Override
	public void functionChanged(VTEXDmmFunctionEnum function) {
		showControls(function);
	}
}
