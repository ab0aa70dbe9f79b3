/*
 * Loads a temperature settings object into combo boxes and text fields, lays them out as label and
 * field rows, and on OK parses every number before writing any of them back into that same object.
 * Because the dialog is modal, the caller's setVisible(true) returns only after OK or Cancel hides
 * it, and the caller then reads theSettings. OK writes into the object passed in rather than into
 * a copy, and Cancel hides the dialog without touching that object.
 */
package ex.scanner.configuration;

import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog editing the temperature settings of a DMM configuration: transducer,
 * thermocouple, reference junction, thermistor and RTD. After it is hidden, theSettings holds the
 * edited settings if OK was pressed, and null otherwise.
 */
public class TemperatureDialog extends JDialog {
	public static final long serialVersionUID = -1L;
	
	/**
	 * Assigned only in doOk, after all eight numbers have parsed. It refers to the same object
	 * given to the constructor.
	 */
	public DmmCore.TemperatureSettings theSettings = null;
	
	/**
	 * The caller's object. doOk edits it in place, so the caller sees the changes even through its
	 * own reference.
	 */
	private DmmCore.TemperatureSettings settings;
	
	private JComboBox<DmmConstants.VTEXDmmTransducerTypeEnum> transducerBox =
		new JComboBox<DmmConstants.VTEXDmmTransducerTypeEnum>(DmmConstants.VTEXDmmTransducerTypeEnum.values());
	private JComboBox<DmmConstants.VTEXDmmThermocoupleTypeEnum> thermocoupleBox =
		new JComboBox<DmmConstants.VTEXDmmThermocoupleTypeEnum>(DmmConstants.VTEXDmmThermocoupleTypeEnum.values());
	private JComboBox<DmmConstants.VTEXDmmRefJunctionTypeEnum> referenceJunctionBox =
		new JComboBox<DmmConstants.VTEXDmmRefJunctionTypeEnum>(DmmConstants.VTEXDmmRefJunctionTypeEnum.values());
	/**
	 * Numbers appear as Double.toString text, which parseDouble reads back unchanged: 0.00385
	 * shows as "0.00385" and 1e-7 shows as "1.0E-7".
	 */
	private JTextField fixedReferenceField = new JTextField(10);
	private JComboBox<Dmm.VTEXDmmThermistorResistanceEnum> thermistorResistanceBox =
		new JComboBox<Dmm.VTEXDmmThermistorResistanceEnum>(Dmm.VTEXDmmThermistorResistanceEnum.values());
	private JTextField thermistorAField = new JTextField(10);
	private JTextField thermistorBField = new JTextField(10);
	private JTextField thermistorCField = new JTextField(10);
	private JComboBox<DmmConstants.VTEXDmmRtdTypeEnum> rtdTypeBox =
		new JComboBox<DmmConstants.VTEXDmmRtdTypeEnum>(DmmConstants.VTEXDmmRtdTypeEnum.values());
	private JTextField rtdResistanceField = new JTextField(10);
	private JTextField rtdAlphaField = new JTextField(10);
	private JTextField rtdBetaField = new JTextField(10);
	private JTextField rtdDeltaField = new JTextField(10);
	private JCheckBox isCJCBox = new JCheckBox();
	
	public TemperatureDialog(Frame frame, DmmCore.TemperatureSettings settings) {
		// The true argument makes the dialog modal, and the dialog blocks on the owner frame.
		super(frame, "Temperature Settings", true);
		this.settings = settings;
		setContentPane(getBackPane());
		
		// A null enum leaves its box on the first choice.
		if (settings.transducer != null) transducerBox.setSelectedItem(settings.transducer);
		if (settings.thermocouple != null) thermocoupleBox.setSelectedItem(settings.thermocouple);
		if (settings.referenceJunction != null) referenceJunctionBox.setSelectedItem(settings.referenceJunction);
		fixedReferenceField.setText(Double.toString(settings.fixedReference));
		if (settings.thermistorResistance != null) thermistorResistanceBox.setSelectedItem(settings.thermistorResistance);
		thermistorAField.setText(Double.toString(settings.thermistorA));
		thermistorBField.setText(Double.toString(settings.thermistorB));
		thermistorCField.setText(Double.toString(settings.thermistorC));
		if (settings.rtdType != null) rtdTypeBox.setSelectedItem(settings.rtdType);
		rtdResistanceField.setText(Double.toString(settings.rtdResistance));
		rtdAlphaField.setText(Double.toString(settings.rtdAlpha));
		rtdBetaField.setText(Double.toString(settings.rtdBeta));
		rtdDeltaField.setText(Double.toString(settings.rtdDelta));
		isCJCBox.setSelected(settings.isCJC);
		
		setResizable(false);
		// pack sizes the dialog to its rows first, so that setLocationRelativeTo centres it using
		// the final size.
		pack();
		setLocationRelativeTo(frame);
	}
	
	private Container getBackPane() {
		JPanel fields = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.fill = GridBagConstraints.HORIZONTAL;
		// addRow advances gridy itself, so these fourteen calls fill rows 0 to 13 in the order
		// written.
		c.gridy = 0;
		addRow(fields, c, "Transducer Type", transducerBox);
		addRow(fields, c, "Thermocouple Type", thermocoupleBox);
		addRow(fields, c, "Reference Junction Type", referenceJunctionBox);
		addRow(fields, c, "Fixed Reference Junction", fixedReferenceField);
		addRow(fields, c, "Thermistor Resistance", thermistorResistanceBox);
		addRow(fields, c, "Thermistor A", thermistorAField);
		addRow(fields, c, "Thermistor B", thermistorBField);
		addRow(fields, c, "Thermistor C", thermistorCField);
		addRow(fields, c, "RTD Type", rtdTypeBox);
		addRow(fields, c, "RTD Resistance", rtdResistanceField);
		addRow(fields, c, "RTD Alpha", rtdAlphaField);
		addRow(fields, c, "RTD Beta", rtdBetaField);
		addRow(fields, c, "RTD Delta", rtdDeltaField);
		addRow(fields, c, "Is Reference Junction", isCJCBox);
		
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doOk();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog and writes nothing, so theSettings keeps whatever
				// value it had.
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(ok);
		buttons.add(cancel);
		
		// gridy is already 14 from the last addRow call, and a gridwidth of 2 lets the buttons
		// span both the label column and the field column.
		c.gridx = 0;
		c.gridwidth = 2;
		fields.add(buttons, c);
		return fields;
	}
	
	/**
	 * Mutates the constraints it shares with the caller: the label goes in column 0, the field in
	 * column 1, and gridy then moves to the next row.
	 */
	private static void addRow(JPanel panel, GridBagConstraints c, String label, JComponent field) {
		c.gridx = 0;
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		panel.add(field, c);
		c.gridy++;
	}
	
	/**
	 * Takes the fields into the settings and hides the dialog; a number that does not parse keeps
	 * the dialog open.
	 */
	private void doOk() {
		try {
			// All parsing comes before any assignment, so a bad entry leaves settings entirely
			// unchanged rather than half written. trim allows surrounding spaces, and parseDouble
			// also accepts "NaN" and "Infinity".
			double fixedReference = Double.parseDouble(fixedReferenceField.getText().trim());
			double thermistorA = Double.parseDouble(thermistorAField.getText().trim());
			double thermistorB = Double.parseDouble(thermistorBField.getText().trim());
			double thermistorC = Double.parseDouble(thermistorCField.getText().trim());
			double rtdResistance = Double.parseDouble(rtdResistanceField.getText().trim());
			double rtdAlpha = Double.parseDouble(rtdAlphaField.getText().trim());
			double rtdBeta = Double.parseDouble(rtdBetaField.getText().trim());
			double rtdDelta = Double.parseDouble(rtdDeltaField.getText().trim());
			
			// Each cast matches the enum type its box was built with.
			settings.transducer = (DmmConstants.VTEXDmmTransducerTypeEnum) transducerBox.getSelectedItem();
			settings.thermocouple = (DmmConstants.VTEXDmmThermocoupleTypeEnum) thermocoupleBox.getSelectedItem();
			settings.referenceJunction = (DmmConstants.VTEXDmmRefJunctionTypeEnum) referenceJunctionBox.getSelectedItem();
			settings.fixedReference = fixedReference;
			settings.thermistorResistance = (Dmm.VTEXDmmThermistorResistanceEnum) thermistorResistanceBox.getSelectedItem();
			settings.thermistorA = thermistorA;
			settings.thermistorB = thermistorB;
			settings.thermistorC = thermistorC;
			settings.rtdType = (DmmConstants.VTEXDmmRtdTypeEnum) rtdTypeBox.getSelectedItem();
			settings.rtdResistance = rtdResistance;
			settings.rtdAlpha = rtdAlpha;
			settings.rtdBeta = rtdBeta;
			settings.rtdDelta = rtdDelta;
			settings.isCJC = isCJCBox.isSelected();
		} catch (NumberFormatException e) {
			// The message from parseDouble names the bad input, for example 'For input string:
			// "abc"', or "empty String" when the field is blank.
			JOptionPane.showMessageDialog(this, "Invalid number: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Reached only when every field has been written.
		theSettings = settings;
		setVisible(false);
	}
}
