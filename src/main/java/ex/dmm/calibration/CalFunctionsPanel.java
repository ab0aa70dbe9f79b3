/*
 * Swing panel where the user picks an action (calibration or one of several verifications) and a
 * measurement function, and which turns that choice into an ordered list of CalFunction steps. One
 * shared item listener reacts to the action combo and every function radio button. It re-derives
 * which buttons are enabled, shows the test-point editor buttons only for the verification
 * actions, sets the static CalFunction.isNormalSpecUsed flag and tells the parent's instrument
 * panel which flags to use. init() hands DmmCore a callback that trims the action list by hardware
 * revision, and getFunctions() reads the final selection to build the run list.
 */
package ex.dmm.calibration;

import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.swing.TitledBorder;
import ex.util.vxi11Instruments.Calibrator;
import ex.util.vxi11Instruments.FunctionGenerator;
import ex.util.vxi11Instruments.SlaveDMM;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CalFunctionsPanel  extends JPanel{

	private static final long serialVersionUID = -1L;

	private final static String DISPLAY_GROUP_NAME = "Calibration Functions";
	/**
	 * Width and height are used as both minimum and maximum size, so the panel keeps this fixed
	 * footprint.
	 */
	final static private int width =  175;
	final static private int height =  275;

	public enum ActionEnum {
		Calibration		(0, "Calibration"),
		Verification	(1, "Verification"),
		SimpleVerify	(2, "Simple Verification"),
		Verify24		(3, "Verify 24-hour spec"),
		VerifyYear 		(4, "Verify 1-year spec");

		private final int intValue;
		private final String stringValue;

		/**
		 * Takes the last Integer and the last String among the arguments. A missing one leaves 0
		 * or an empty string. For example, Verify24 gets intValue 3 and the label "Verify 24-hour
		 * spec".
		 */
		ActionEnum(final Object... objects) {
			Integer		i = new Integer(0);
			String		s = new String();

			for ( Object object : objects ) {
				if ( object instanceof Integer )
					i = (Integer) object;
				else if ( object instanceof String )
					s = (String)object;
			}
			this.intValue	= i;
			this.stringValue= s;
		}
		public int intValue() {return intValue;}
		/**
		 * The combo box renders each item through toString, so this label is what the user sees.
		 */
		public String toString() {return stringValue;}
	}
	/**
	 * Holds all five actions in declaration order until init() removes the ones that do not fit
	 * the hardware revision.
	 */
	private JComboBox		action	= new JComboBox(ActionEnum.values());
	private JRadioButton 	all 	= new JRadioButton("All");
	private JRadioButton 	lfac 	= new JRadioButton("Low Frequency AC");
	private JRadioButton 	dcv 	= new JRadioButton("DC Voltage");
	private JRadioButton 	dci 	= new JRadioButton("DC Current");
	private JRadioButton 	acvdac 	= new JRadioButton("AC Voltage DAC");
	private JRadioButton 	acv 	= new JRadioButton("AC Voltage");
	private JRadioButton 	aci	 	= new JRadioButton("AC Current");
	private JRadioButton 	ohm		= new JRadioButton("Resistance");
	private TestPointEditor	dcvTestEditor = null;
	private TestPointEditor	dciTestEditor = null;
	private TestPointEditor	acvTestEditor = null;
	private TestPointEditor	aciTestEditor = null;
	private TestPointEditor	ohmTestEditor = null;

	private ButtonGroup functions = new ButtonGroup();

	/**
	 * Supplies sfpCalls, the instrument panel, the status panel debug log and the parent for each
	 * test-point editor.
	 */
	CalibrationPanel parent;

	/**
	 * Registered on the combo and all eight radios, so it runs for both the deselect and select
	 * events of a radio switch. It reads only current widget state, so each run recomputes the
	 * same result. Its own all.setSelected(true) calls can fire further events that re-enter it.
	 */
	class FuncListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Launch buttons appear only for Verification, Verify24 and VerifyYear, and stay
			// hidden for Calibration and SimpleVerify.
			boolean isSetEditorVisible = (action.getSelectedItem() == ActionEnum.Verification ||
										  action.getSelectedItem() == ActionEnum.Verify24 ||
										  action.getSelectedItem() == ActionEnum.VerifyYear);
			setEditorsVisible(isSetEditorVisible);
			switch ((ActionEnum)action.getSelectedItem()) {
			case Calibration:
				// Calling setEnabled(true) first re-derives enablement from the selected action,
				// undoing buttons that an earlier action disabled.
				setEnabled(true);
				// All sets the last two flags, Low Frequency AC does the same, DC Voltage sets the
				// first two, and any other function sets only the first.
				if ( all.isSelected() ) {
					parent.getInstPanel().setUsed(true, true, true);
				} else if ( lfac.isSelected() ) {
					parent.getInstPanel().setUsed(false, true, true);
				} else if ( dcv.isSelected() ) {
					parent.getInstPanel().setUsed(true, true, false);
				} else {
					parent.getInstPanel().setUsed(true, false, false);
				}
				break;
			case Verification:
			case Verify24:
			case VerifyYear:
				// The flag is static on CalFunction, so whichever action was chosen last decides
				// it: false for Verify24, true for Verification and VerifyYear.
				if ((ActionEnum)action.getSelectedItem() == ActionEnum.Verify24)
					CalFunction.isNormalSpecUsed = false;
				else
					CalFunction.isNormalSpecUsed = true;
				setEnabled(true);
				lfac.setEnabled(false);
				acvdac.setEnabled(false);
				// Low Frequency AC and AC Voltage DAC are calibration-only. A selection left on
				// either moves to All, otherwise getFunctions would still add that step because
				// its radio is selected.
				if ( lfac.isSelected() || acvdac.isSelected() ) {
					all.setSelected(true);
				}
				// The second flag is true only when the DC voltage step will run, that is with All
				// or DC Voltage.
				parent.getInstPanel().setUsed(true, all.isSelected() || dcv.isSelected(), false);
				break;
			case SimpleVerify:
				// Simple verification allows no per-function choice: All is forced on and
				// getFunctions returns only the CalSimpleVerify step.
				CalFunction.isNormalSpecUsed = true;
				setEnabled(true);
				lfac.setEnabled(false);
				dcv.setEnabled(false);
				dci.setEnabled(false);
				acvdac.setEnabled(false);
				acv.setEnabled(false);
				aci.setEnabled(false);
				ohm.setEnabled(false);
				all.setSelected(true);
				parent.getInstPanel().setUsed(true, false, false);
				break;
			default:
				break;
			}
		}
		
	}
	
	public CalFunctionsPanel(CalibrationPanel parent) {
		this.parent = parent;
		functions.add(all);
		functions.add(lfac);
		functions.add(dcv);
		functions.add(dci);
		functions.add(acvdac);
		functions.add(acv);
		functions.add(aci);
		functions.add(ohm);
		// All is selected before any listener is attached, so construction triggers no handler
		// run.
		all.setSelected(true);
		// Resets the shared static flag to match the default Calibration action.
		CalFunction.isNormalSpecUsed = true;
		FuncListener listener = new FuncListener();
		action.addItemListener(listener);
		all.addItemListener(listener);
		lfac.addItemListener(listener);
		dcv.addItemListener(listener);
		dci.addItemListener(listener);
		acvdac.addItemListener(listener);
		acv.addItemListener(listener);
		aci.addItemListener(listener);
		ohm.addItemListener(listener);
		
		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
		this.setMinimumSize(new Dimension(width, height));
		this.setMaximumSize(new Dimension(width, height));
		this.setName("GradientPanel");
		// Row 0 holds the combo across both columns. Each later row puts a radio in column 0 and,
		// for DCV, DCI, ACV, ACI and OHM, that editor's launch button in column 1. Each gridx++ is
		// paired with a gridx-- to return to column 0.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2,2,0,2);
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.gridy = 0;
		c.gridx = 0;
		this.add(action, c);
		c.gridwidth = 1;
		c.gridy++;
		this.add(all, c);
		c.gridy++;
		this.add(lfac, c);
		c.gridy++;
		this.add(dcv, c);
		c.gridx++;
		// The getter creates the editor on first use, so by the end of construction all five
		// editors exist.
		this.add(getDcvTestPointEditor().getLaunchButton(), c);
		c.gridx--;
		c.gridy++;
		this.add(dci, c);
		c.gridx++;
		this.add(getDciTestPointEditor().getLaunchButton(), c);
		c.gridx--;
		c.gridy++;
		this.add(acvdac, c);
		c.gridy++;
		this.add(acv, c);
		c.gridx++;
		this.add(getAcvTestPointEditor().getLaunchButton(), c);
		c.gridx--;
		c.gridy++;
		this.add(aci, c);
		c.gridx++;
		this.add(getAciTestPointEditor().getLaunchButton(), c);
		c.gridx--;
		c.gridy++;
		this.add(ohm, c);
		c.gridx++;
		this.add(getOhmTestPointEditor().getLaunchButton(), c);
		c.gridx--;
	}


	/**
	 * Creates the editor once with the parent and a function tag, then returns the same instance
	 * for layout, visibility, enablement and test-case lookup. The other four getters follow the
	 * same pattern.
	 */
	public TestPointEditor getDcvTestPointEditor() {
		if ( dcvTestEditor == null ) {
			 dcvTestEditor = new TestPointEditor(parent, "DCV");
		}
		return dcvTestEditor;
	}

	public TestPointEditor getDciTestPointEditor() {
		if ( dciTestEditor == null ) {
			 dciTestEditor = new TestPointEditor(parent, "DCI");
		}
		return dciTestEditor;
	}

	public TestPointEditor getAcvTestPointEditor() {
		if ( acvTestEditor == null ) {
			 acvTestEditor = new TestPointEditor(parent, "ACV");
		}
		return acvTestEditor;
	}

	public TestPointEditor getAciTestPointEditor() {
		if ( aciTestEditor == null ) {
			 aciTestEditor = new TestPointEditor(parent, "ACI");
		}
		return aciTestEditor;
	}

	public TestPointEditor getOhmTestPointEditor() {
		if ( ohmTestEditor == null ) {
			 ohmTestEditor = new TestPointEditor(parent, "OHM");
		}
		return ohmTestEditor;
	}

	/**
	 * The callback removes Verify24 and VerifyYear on Rev.A and Verification otherwise, so only
	 * one style of verification stays in the combo. Removing the selected item changes the combo
	 * selection, which can fire the listener.
	 */
	public void init() {
		//Check hardware rev, some actions are not available on Rev.A
		try {
			DmmCore.init(this.parent.sfpCalls, this.parent.sfpCalls.getConnectedClient(), this.parent.sfpCalls.getSlot(),
				new Runnable(){
					public void run() {
						if(DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionA) {
							//24-hour and 1-year verification need Rev.B or later
							CalFunctionsPanel.this.action.removeItem(ActionEnum.Verify24);
							CalFunctionsPanel.this.action.removeItem(ActionEnum.VerifyYear);
						} else
							CalFunctionsPanel.this.action.removeItem(ActionEnum.Verification);
				}}
			);
		} catch (IOException e) {
			// If the init call throws, the combo is trimmed as for Rev.A, keeping plain
			// Verification.
			e.printStackTrace();
			// don't worry, we want the panel in the shape it would be if dmm is
			// revision A
			action.removeItem(ActionEnum.Verify24);
			action.removeItem(ActionEnum.VerifyYear);
		}
		// Each editor's own init runs whether or not the hardware check succeeded.
		getDcvTestPointEditor().init();
		getDciTestPointEditor().init();
		getAcvTestPointEditor().init();
		getAciTestPointEditor().init();
		getOhmTestPointEditor().init();
	}

	/**
	 * Changes visibility only; enablement of the launch buttons is handled separately in
	 * setEnabled.
	 */
	private void setEditorsVisible( boolean visible ) {
		getDcvTestPointEditor().getLaunchButton().setVisible(visible);
		getDciTestPointEditor().getLaunchButton().setVisible(visible);
		getAcvTestPointEditor().getLaunchButton().setVisible(visible);
		getAciTestPointEditor().getLaunchButton().setVisible(visible);
		getOhmTestPointEditor().getLaunchButton().setVisible(visible);
	}

	/**
	 * Cascades to the child widgets. With false everything is disabled. With true, Low Frequency
	 * AC and AC Voltage DAC are enabled only under Calibration, while the other specific functions
	 * are enabled under every action except SimpleVerify. Launch buttons follow en alone.
	 */
	public void setEnabled(boolean en) {
		action.setEnabled(en);
		all.setEnabled(en);
		lfac.setEnabled(en && (ActionEnum)action.getSelectedItem() == ActionEnum.Calibration);
		dcv.setEnabled(en && ( (ActionEnum)action.getSelectedItem() != ActionEnum.SimpleVerify ));
		dci.setEnabled(en && ( (ActionEnum)action.getSelectedItem() != ActionEnum.SimpleVerify ));
		acvdac.setEnabled(en && (ActionEnum)action.getSelectedItem() == ActionEnum.Calibration);
		acv.setEnabled(en && ( (ActionEnum)action.getSelectedItem() != ActionEnum.SimpleVerify ));
		aci.setEnabled(en && ( (ActionEnum)action.getSelectedItem() != ActionEnum.SimpleVerify ));
		ohm.setEnabled(en && ( (ActionEnum)action.getSelectedItem() != ActionEnum.SimpleVerify ));
		getDcvTestPointEditor().getLaunchButton().setEnabled(en);
		getDciTestPointEditor().getLaunchButton().setEnabled(en);
		getAcvTestPointEditor().getLaunchButton().setEnabled(en);
		getAciTestPointEditor().getLaunchButton().setEnabled(en);
		getOhmTestPointEditor().getLaunchButton().setEnabled(en);
	}

	/**
	 * The combo holds only ActionEnum constants, so the cast matches what was inserted.
	 */
	public ActionEnum getAction() {
		return (ActionEnum)action.getSelectedItem();
	}

	public boolean allIsSelected() {
		return all.isSelected();
	}

	/**
	 * Steps are added in a fixed order: LFAC, DCV, DCI, ACV DAC, ACV, ACI, OHM. Each is included
	 * when its own radio or All is selected, but LFAC and ACV DAC are included under All only for
	 * Calibration. For example, Verify24 with All yields CalDcv, CalDci, CalAcv, CalAci and
	 * CalOhm, each carrying its editor's cases. Calibration with DC Current yields only CalDci.
	 */
	public List<CalFunction> getFunctions() throws IOException {
		List<CalFunction> funcs = new ArrayList<CalFunction>();
		// This returns right away, so no other step and no editor test cases apply.
		if (getAction() == ActionEnum.SimpleVerify) {
			CalFunction f = new CalSimpleVerify(	parent.sfpCalls,
					parent.getStatusPanel().getDebugLog(),
					(Calibrator)parent.getInstPanel().getCalibrator().driver);
			funcs.add(f);
			return funcs;
		}
		// The arb driver is passed only to this step, and the slave DMM driver only to this step
		// and the DCV step.
		if (( all.isSelected() && getAction() == ActionEnum.Calibration ) || lfac.isSelected() )
			funcs.add(new CalLfac(	parent.sfpCalls,
									parent.getStatusPanel().getDebugLog(),
									(Calibrator)parent.getInstPanel().getCalibrator().driver,
									(SlaveDMM)parent.getInstPanel().getDmm().driver,
									(FunctionGenerator)parent.getInstPanel().getArb().driver));
		if ( all.isSelected() || dcv.isSelected() ) {
			funcs.add(new CalDcv(	parent.sfpCalls,
									parent.getStatusPanel().getDebugLog(),
									(Calibrator)parent.getInstPanel().getCalibrator().driver,
									(SlaveDMM)parent.getInstPanel().getDmm().driver));
			// funcs.get(funcs.size()-1) is the step just added. Custom test points replace its
			// tests only for the three verification actions.
			if ( getAction() == ActionEnum.Verification || getAction() == ActionEnum.Verify24 || getAction() == ActionEnum.VerifyYear )
				funcs.get(funcs.size()-1).setTests(getDcvTestPointEditor().getCases());
		}
		if ( all.isSelected() || dci.isSelected() ) {
			funcs.add(new CalDci(	parent.sfpCalls,
									parent.getStatusPanel().getDebugLog(),
									(Calibrator)parent.getInstPanel().getCalibrator().driver));
			if ( getAction() == ActionEnum.Verification || getAction() == ActionEnum.Verify24 || getAction() == ActionEnum.VerifyYear )
				funcs.get(funcs.size()-1).setTests(getDciTestPointEditor().getCases());
		}
		if (( all.isSelected() && getAction() == ActionEnum.Calibration ) || acvdac.isSelected() )
			funcs.add(new CalAcvDac(parent.sfpCalls,
									parent.getStatusPanel().getDebugLog(),
									(Calibrator)parent.getInstPanel().getCalibrator().driver));
		if ( all.isSelected() || acv.isSelected() ) {
			funcs.add(new CalAcv(	parent.sfpCalls,
									parent.getStatusPanel().getDebugLog(),
									(Calibrator)parent.getInstPanel().getCalibrator().driver));
			if ( getAction() == ActionEnum.Verification || getAction() == ActionEnum.Verify24 || getAction() == ActionEnum.VerifyYear )
				funcs.get(funcs.size()-1).setTests(getAcvTestPointEditor().getCases());
		}
		if ( all.isSelected() || aci.isSelected() ) {
			funcs.add(new CalAci(	parent.sfpCalls,
									parent.getStatusPanel().getDebugLog(),
									(Calibrator)parent.getInstPanel().getCalibrator().driver));
			if ( getAction() == ActionEnum.Verification || getAction() == ActionEnum.Verify24 || getAction() == ActionEnum.VerifyYear )
				funcs.get(funcs.size()-1).setTests(getAciTestPointEditor().getCases());
		}
		if ( all.isSelected() || ohm.isSelected() ) {
			funcs.add(new CalOhm(	parent.sfpCalls,
									parent.getStatusPanel().getDebugLog(),
									(Calibrator)parent.getInstPanel().getCalibrator().driver));
			if ( getAction() == ActionEnum.Verification || getAction() == ActionEnum.Verify24 || getAction() == ActionEnum.VerifyYear )
				funcs.get(funcs.size()-1).setTests(getOhmTestPointEditor().getCases());
		}
		// The list is never empty: All, SimpleVerify or some function radio is always selected,
		// and each selection maps to at least one step under the actions it is enabled for.
		return funcs;
	}

}
