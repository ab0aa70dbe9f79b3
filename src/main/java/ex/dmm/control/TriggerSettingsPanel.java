/*
 * Shows a DMM's trigger-input, sample-trigger and trigger-output settings in one Swing panel, and
 * sends each user change to the instrument. update copies a DmmCore.TriggerSettings snapshot into
 * the combos, text fields and auto-delay checkbox. It skips whichever control has focus and
 * detaches a combo's item listener while it writes that combo. Changes flow the other way through
 * combo item listeners, text-field focus listeners and the auto-delay action. Each reads its
 * control, starts progress on sfpCalls and calls the matching DmmCore setter in a SwingWorker,
 * whose done() ends the progress and reports a failure through statusWarning. Every control,
 * listener, route button and group panel is built lazily by its getter and cached in a field.
 */
package ex.dmm.control;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.lxisync.LxisyncRouteButton;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants.VTEXDmmMeasCompleteDestEnum;
import ex.spec.DmmConstants.VTEXDmmSampleLimitDestEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerDelayEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;
import ex.swing.TitledBorder;
import ex.util.Arrays;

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
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * The six combos disable themselves when built, and the auto-delay action starts disabled, which
 * also disables its checkbox. The seven text fields are never disabled at creation and start out
 * enabled, showing "0". Only setAllEnabled sets all of them to one state, and update later changes
 * only the delay field's enabled state on its own. The static softwareTriggerSelected flag is the
 * only state shared across instances.
 */
public class TriggerSettingsPanel extends JPanel
{

    public static final long serialVersionUID = -1L;

    /**
     * Title of the outer border. The three inner group panels each set their own smaller titles.
     */
    private static String                                                                             DISPLAY_GROUP_NAME        = "Trigger Settings";
    /**
     * Used by all six combos as both preferred and maximum size. GridBagLayout does not read
     * maximum sizes, and the HORIZONTAL fill in the group panels can widen a combo to its column,
     * so in practice only the preferred 80 by 20 takes effect.
     */
    private static Dimension                                                                          COMBOBOX_PREFERRED_SIZE   = new Dimension(80, 20);
    /**
     * Preferred and maximum size for the seven text fields. The fields are built with text "0" and
     * no column count, so this 80 by 20 value is what sets their preferred size in the layout.
     */
    private static Dimension                                                                          TEXTFIELD_PREFERRED_SIZE  = new Dimension(80, 20);
    /**
     * Constants of four different enum types share one array. Each combo getter checks its own
     * enum's constants against it, and constants of the other types never match them.
     */
    private static final Object[]                                                                     excludeTriggers           = {
            VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestExternal,
            VTEXDmmSampleLimitDestEnum.VTEXDmmSampleLimitDestExternal,
            VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerExternal,
            VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceExternal };

    /**
     * Group panels that go into columns 0 to 2 of this panel. Each is built once by its getter,
     * which also creates and places the controls inside it.
     */
    private JPanel                                                                                    samplePanel               = null;
    private JPanel                                                                                    triggerInputPanel         = null;
    private JPanel                                                                                    triggerOutputPanel        = null;
    /**
     * The combos hold the enum constants themselves, not strings. getSelectedItem therefore
     * returns a constant that update compares by identity and that the listeners cast after an
     * instanceof check. Its toString gives both the text shown and the "BPL" test for the route
     * buttons.
     */
    private JComboBox                                                                                 sampleTriggerSourceComboBox    = null;
    private JComboBox                                                                                 sampleTriggerSlopeComboBox     = null;
    private JComboBox                                                                                 triggerSourceComboBox          = null;
    private JComboBox                                                                                 triggerSlopeComboBox           = null;
    private JComboBox                                                                                 measCompleteDestComboBox       = null;
    private JComboBox                                                                                 limitExceededDestComboBox      = null;
    /**
     * Numeric fields. Their text is parsed only when focus leaves them, and update overwrites a
     * field only while that field lacks focus, so typing is never disturbed mid-edit.
     */
    private JTextField                                                                                sampleCountTextField      = null;
    private JTextField                                                                                sampleDelayTextField      = null;
    private JTextField                                                                                sampleIntervalTextField   = null;
    private JTextField                                                                                triggerCountTextField     = null;
    private JTextField                                                                                triggerDelayTextField     = null;
    private JTextField                                                                                triggerHighLimitTextField = null;
    private JTextField                                                                                triggerLowLimitTextField  = null;
    /**
     * Shows whether auto-delay is on. Its toggles run autoDelayAction, and update sets it from the
     * trigger delay value rather than from a separate setting.
     */
    private JCheckBox                                                                                 autoDelayCheckBox         = null;
    /**
     * Kept in fields so that the combo getters, which attach these listeners, and update, which
     * detaches and re-attaches them, all work on the same objects.
     */
    private ItemListener                                                                              sampleTriggerSourceItemListener = null;
    private ItemListener                                                                              sampleTriggerSlopeItemListener = null;
    private ItemListener                                                                              triggerSourceItemListener      = null;
    private ItemListener                                                                              triggerSlopeItemListener       = null;
    private ItemListener                                                                              measCompleteDestItemListener   = null;
    private ItemListener                                                                              limitExceededDestItemListener  = null;
    /**
     * Action behind the auto-delay checkbox. It sends either the auto-delay marker or a real
     * delay, and its enabled flag also drives the checkbox.
     */
    private Action                                                                                    autoDelayAction           = null;
    /**
     * One focus listener per text field. Each parses its own field on focus loss, sends the value
     * through one DmmCore setter, and returns without sending if the text does not parse.
     */
    private FocusListener                                                                             triggerCountFocusListener     = null;
    private FocusListener                                                                             triggerDelayFocusListener     = null;
    private FocusListener                                                                             triggerHighLimitFocusListener = null;
    private FocusListener                                                                             triggerLowLimitFocusListener  = null;
    private FocusListener                                                                             sampleCountFocusListener      = null;
    private FocusListener                                                                             sampleDelayFocusListener      = null;
    private FocusListener                                                                             sampleIntervalFocusListener   = null;

    /**
     * Route buttons beside the two source combos and the two destination combos. Each is an
     * LxisyncRouteButton tied to one combo and starts hidden. update and the item listeners show
     * it only while the selected constant's name begins with "BPL".
     */
    private JButton                                                                                   routeTrigButton                = null;
    private JButton                                                                                   routeSampButton                = null;
    private JButton                                                                                   routeCompleteButton            = null;
    private JButton                                                                                   routeLimitButton               = null;

    /**
     * Static, so every instance shares it and it holds the result of whichever panel ran update
     * last. isTriggerSettingSoftware can read it without a panel instance.
     */
    private static boolean                                                                            softwareTriggerSelected       = false;

    /**
     * Object that manages calls to the instrument
     */
    private Sfp                                                                                sfpCalls                  = null;

    /**
     * Constructor for objects of type {@code TriggerSettingsPanel}
     * 
     * @param sfpCalls
     *            {@link Sfp} object that manages calls through the
     *            interface
     */
    public TriggerSettingsPanel(final Sfp sfpCalls)
    {

        // Must be set before the child panels are built, because the route buttons created there
        // receive sfpCalls in their constructor.
        this.sfpCalls = sfpCalls;

        // The outer border uses the one-argument TitledBorder constructor, while the group panels
        // pass TitledBorder.Type.Secondary to tell them apart.
        this.setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
        this.setLayout(new GridBagLayout());
        // Component name. Nothing in this class reads it.
        this.setName("GradientPanel");

        GridBagConstraints c = new GridBagConstraints();

        // With fill BOTH, a shorter group panel is stretched to the height of the tallest one in
        // the row, so the three borders line up. The anchor matters only if a panel is smaller
        // than its cell, and with no weights set the whole row stays at its preferred size,
        // centred in any extra space.
        c.anchor = GridBagConstraints.NORTHEAST;
        c.fill = GridBagConstraints.BOTH;
        // Four pixels of space around each group panel.
        c.insets = new Insets(4, 4, 4, 4);
        // The three group panels sit side by side in one row: trigger input in column 0, sample
        // trigger in column 1, trigger output in column 2.
        c.gridx = 0;
        c.gridy = 0;
        // This first call also creates the trigger source and slope combos, their item listeners,
        // routeTrigButton, the count and delay fields and the auto-delay checkbox, all through
        // their lazy getters.
        this.add(this.getTriggerInputPanel(), c);
        c.gridx++;
        this.add(this.getSamplePanel(), c);
        c.gridx++;
        this.add(this.getTriggerOutputPanel(), c);

    }

    /**
     * Sets all graphical components on this panel to be enabled/disabled
     * 
     * @param value
     *            Control value (true = enabled, false = disabled)
     */
    public void setAllEnabled(final boolean value)
    {
        // Covers the combos, text fields and auto-delay checkbox. The route buttons are driven
        // only by the selected values.
        this.getTriggerSourceComboBox().setEnabled(value);
        this.getTriggerSlopeComboBox().setEnabled(value);
        this.getSampleTriggerSourceComboBox().setEnabled(value);
        this.getSampleTriggerSlopeComboBox().setEnabled(value);
        this.getLimitExceededDestComboBox().setEnabled(value);
        this.getMeasCompleteDestComboBox().setEnabled(value);
        this.getTriggerCountTextField().setEnabled(value);
        // The delay field stays disabled while auto-delay is checked. Example: setAllEnabled(true)
        // with the box checked enables everything else but leaves the delay field off, the same
        // state update and the auto-delay action produce.
        this.getTriggerDelayTextField().setEnabled(value && !this.getAutoDelayCheckBox().isSelected());
        this.getTriggerHighLimitTextField().setEnabled(value);
        this.getTriggerLowLimitTextField().setEnabled(value);
        this.getSampleCountTextField().setEnabled(value);
        this.getSampleDelayTextField().setEnabled(value);
        this.getSampleIntervalTextField().setEnabled(value);
        // This sets the checkbox itself. The enabled flag of autoDelayAction is left as it is and
        // is changed only by the action's own code.
        this.getAutoDelayCheckBox().setEnabled(value);
    }

    /**
     * Update this panel with new {@link DmmCore.TriggerSettings} values
     * 
     * @param settings
     *            New {@link DmmCore.TriggerSettings} values
     */
    public void update(final DmmCore.TriggerSettings settings)
    {

        // First, set whether software triggering is selected for either the trigger source or the sample trigger
        TriggerSettingsPanel.softwareTriggerSelected = ((settings.triggerSource == VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceSwTrigFunc) || (settings.sampleTriggerSource == VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerSwTrigFunc));

        // A control the user is working in is skipped so a refresh does not overwrite a half-made
        // choice or half-typed value. Its route button visibility is skipped with it.
        if (!this.getTriggerSourceComboBox().isFocusOwner())
        {
            // Enum constants are compared by identity. If the reported value is not among the
            // listed items, such as a constant in excludeTriggers, setSelectedItem on an
            // uneditable JComboBox keeps the old selection, so the combo can differ from the
            // instrument.
            if (this.getTriggerSourceComboBox().getSelectedItem() != settings.triggerSource)
            {
                // The listener is detached around the programmatic selection so that copying the
                // instrument's value into the combo does not fire itemStateChanged and send the
                // same setting straight back to the instrument. This relies on
                // getTriggerSourceItemListener always returning the one instance that was
                // attached.
                this.getTriggerSourceComboBox().removeItemListener(this.getTriggerSourceItemListener());
                this.getTriggerSourceComboBox().setSelectedItem(settings.triggerSource);
                // Re-attached right away, so the next choice the user makes in this combo is sent
                // to the instrument again.
                this.getTriggerSourceComboBox().addItemListener(this.getTriggerSourceItemListener());
            }

            // settings.triggerSource must be non-null because toString is called on it. The route
            // button shows only for values whose name starts with "BPL".
            this.getRouteTrigButton().setVisible(settings.triggerSource.toString().startsWith("BPL"));
        }

        // The slope combos have no route button, so the focus test and the identity test are
        // joined in one condition. A focused slope combo keeps whatever the user has just picked.
        if ((!this.getTriggerSlopeComboBox().isFocusOwner()) && (this.getTriggerSlopeComboBox().getSelectedItem() != settings.triggerSlope))
        {
            this.getTriggerSlopeComboBox().removeItemListener(this.getTriggerSlopeItemListener());
            this.getTriggerSlopeComboBox().setSelectedItem(settings.triggerSlope);
            this.getTriggerSlopeComboBox().addItemListener(this.getTriggerSlopeItemListener());
        }

        // Example: a triggerCount of 10 is written as "10". While the field is focused it keeps
        // the user's text, and its focus listener sends that text once focus leaves.
        if (!this.getTriggerCountTextField().isFocusOwner())
        {
            this.getTriggerCountTextField().setText(Integer.toString(settings.triggerCount));
        }

        // The checkbox and the delay field show one instrument value, so both are skipped if
        // either has focus.
        if ((!this.getAutoDelayCheckBox().isFocusOwner()) && (!this.getTriggerDelayTextField().isFocusOwner()))
        {
            // Auto-delay arrives inside triggerDelay itself. A delay equal to the
            // VTEXDmmTriggerDelayAutoDelayOn value means auto-delay is on, and any other value is
            // a real delay. When auto is on, the delay text keeps its previous value and is only
            // greyed out.
            if (settings.triggerDelay == VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn.intValue())
            {
                // Auto-delay is on, so the box is checked and the delay field is greyed out. This
                // is the same state the auto-delay action sets when the user checks the box.
                this.getAutoDelayCheckBox().setSelected(true);
                this.getTriggerDelayTextField().setEnabled(false);
            }
            else
            {
                this.getAutoDelayCheckBox().setSelected(false);
                this.getTriggerDelayTextField().setEnabled(true);
                if (!this.getTriggerDelayTextField().isFocusOwner())
                {
                    // Example: a delay of 0.0001 shows as "1.0E-4", which Double.parseDouble reads
                    // back unchanged.
                    this.getTriggerDelayTextField().setText(Double.toString(settings.triggerDelay));
                }
            }
        }

        // Same handling as the trigger source above, for the sample trigger combo and
        // routeSampButton. The sample trigger value also fed the softwareTriggerSelected test at
        // the start of this method.
        if (!this.getSampleTriggerSourceComboBox().isFocusOwner())
        {
            if (this.getSampleTriggerSourceComboBox().getSelectedItem() != settings.sampleTriggerSource)
            {
                this.getSampleTriggerSourceComboBox().removeItemListener(this.getSampleTriggerSourceItemListener());
                this.getSampleTriggerSourceComboBox().setSelectedItem(settings.sampleTriggerSource);
                this.getSampleTriggerSourceComboBox().addItemListener(this.getSampleTriggerSourceItemListener());
            }

            // Visibility is recomputed on every refresh, even when the selection already matched,
            // so the button follows the reported value. settings.sampleTriggerSource must be
            // non-null for the toString call.
            this.getRouteSampButton().setVisible(settings.sampleTriggerSource.toString().startsWith("BPL"));
        }

        // Written only when the reported slope differs from the one shown, which also avoids
        // detaching and re-attaching the listener for nothing.
        if ((!this.getSampleTriggerSlopeComboBox().isFocusOwner()) && (this.getSampleTriggerSlopeComboBox().getSelectedItem() != settings.sampleTriggerSlope))
        {
            this.getSampleTriggerSlopeComboBox().removeItemListener(this.getSampleTriggerSlopeItemListener());
            this.getSampleTriggerSlopeComboBox().setSelectedItem(settings.sampleTriggerSlope);
            this.getSampleTriggerSlopeComboBox().addItemListener(this.getSampleTriggerSlopeItemListener());
        }

        // Integer.toString gives plain digits. For example, 3 becomes "3", which Integer.parseInt
        // in the sample count focus listener reads back unchanged.
        if (!this.getSampleCountTextField().isFocusOwner())
        {
            this.getSampleCountTextField().setText(Integer.toString(settings.sampleCount));
        }

        // Example: a sample delay of 0.5 becomes "0.5" and 2 becomes "2.0". Both strings parse
        // back to the same double when focus leaves the field.
        if (!this.getSampleDelayTextField().isFocusOwner())
        {
            this.getSampleDelayTextField().setText(Double.toString(settings.sampleDelay));
        }

        // Same rule as the sample delay: the text comes from Double.toString and is skipped while
        // the user is editing the field.
        if (!this.getSampleIntervalTextField().isFocusOwner())
        {
            this.getSampleIntervalTextField().setText(Double.toString(settings.sampleInterval));
        }

        // The destination combo is handled like the sources, with routeCompleteButton following
        // the reported value. measCompleteDest must be non-null for its toString call.
        if (!this.getMeasCompleteDestComboBox().isFocusOwner())
        {
            if (this.getMeasCompleteDestComboBox().getSelectedItem() != settings.measCompleteDest)
            {
                this.getMeasCompleteDestComboBox().removeItemListener(this.getMeasCompleteDestItemListener());
                this.getMeasCompleteDestComboBox().setSelectedItem(settings.measCompleteDest);
                this.getMeasCompleteDestComboBox().addItemListener(this.getMeasCompleteDestItemListener());
            }

            this.getRouteCompleteButton().setVisible(settings.measCompleteDest.toString().startsWith("BPL"));
        }

        // Same handling for the limit-exceeded destination and routeLimitButton. limitExceededDest
        // must be non-null for its toString call.
        if (!this.getLimitExceededDestComboBox().isFocusOwner())
        {
            if (this.getLimitExceededDestComboBox().getSelectedItem() != settings.limitExceededDest)
            {
                this.getLimitExceededDestComboBox().removeItemListener(this.getLimitExceededDestItemListener());
                this.getLimitExceededDestComboBox().setSelectedItem(settings.limitExceededDest);
                this.getLimitExceededDestComboBox().addItemListener(this.getLimitExceededDestItemListener());
            }

            this.getRouteLimitButton().setVisible(settings.limitExceededDest.toString().startsWith("BPL"));
        }

        // Limits are shown with Double.toString. For example, ten million appears as "1.0E7", a
        // form the limit focus listeners parse back to the same value.
        if (!this.getTriggerHighLimitTextField().isFocusOwner())
        {
            this.getTriggerHighLimitTextField().setText(Double.toString(settings.highLimit));
        }

        // The low limit follows the same rule as the high limit above.
        if (!this.getTriggerLowLimitTextField().isFocusOwner())
        {
            this.getTriggerLowLimitTextField().setText(Double.toString(settings.lowLimit));
        }
    }

    /**
     * True if software triggering is selected for either trigger input source or sample trigger. False otherwise.
     * 
     * @return true or false
     */
    public static boolean isTriggerSettingSoftware()
    {
        // False until update has run at least once on any instance.
        return TriggerSettingsPanel.softwareTriggerSelected;
    }

    /**
     * This method initializes sampleTriggerSourceComboBox
     * 
     * @return {@link JComboBox} object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private JComboBox getSampleTriggerSourceComboBox()
    {

        // Built once on first call and reused afterwards. The layout code, the listeners and
        // update all go through these getters, so each control exists only once.
        if (this.sampleTriggerSourceComboBox == null)
        {

            // Built empty. The items added below are the only values a user can pick and the only
            // values update can show in this combo.
            this.sampleTriggerSourceComboBox = new JComboBox();

            this.sampleTriggerSourceComboBox.setPreferredSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);
            this.sampleTriggerSourceComboBox.setMaximumSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);

            // Walks the constants in declaration order, which is also the order of the drop-down
            // list.
            for (final VTEXDmmSampleTriggerEnum setting : VTEXDmmSampleTriggerEnum.values())
            {
                // Constants found in excludeTriggers are left out of the choices offered.
                if (Arrays.indexOf(TriggerSettingsPanel.excludeTriggers, setting) < 0)
                {
                    this.sampleTriggerSourceComboBox.addItem(setting);
                }
            }

            // The listener is attached only after the items are added. Adding the first item to an
            // empty JComboBox selects it, and with the listener already present that would send a
            // setting during construction.
            this.sampleTriggerSourceComboBox.addItemListener(this.getSampleTriggerSourceItemListener());

            // Starts disabled. setAllEnabled(true) is what enables it.
            this.sampleTriggerSourceComboBox.setEnabled(false);
        }

        return this.sampleTriggerSourceComboBox;
    }

    /**
     * This method initializes sampleTriggerSlopeComboBox
     * 
     * @return {@link JComboBox} object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private JComboBox getSampleTriggerSlopeComboBox()
    {

        if (this.sampleTriggerSlopeComboBox == null)
        {

            // Holds every sample slope constant. The first one added becomes the initial selection
            // until update writes the reported slope.
            this.sampleTriggerSlopeComboBox = new JComboBox();

            this.sampleTriggerSlopeComboBox.setPreferredSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);
            this.sampleTriggerSlopeComboBox.setMaximumSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);

            // Slopes are not filtered, so every constant is offered.
            for (final VTEXDmmSampleTriggerSlopeEnum setting : VTEXDmmSampleTriggerSlopeEnum.values())
            {
                this.sampleTriggerSlopeComboBox.addItem(setting);
            }

            // Attached after the list is filled, for the same reason as on the sample source
            // combo.
            this.sampleTriggerSlopeComboBox.addItemListener(this.getSampleTriggerSlopeItemListener());

            this.sampleTriggerSlopeComboBox.setEnabled(false);
        }

        return this.sampleTriggerSlopeComboBox;
    }

    /**
     * This method initializes sampleCountTextField
     * 
     * @return {@link JTextField} object
     */
    private JTextField getSampleCountTextField()
    {

        if (this.sampleCountTextField == null)
        {

            // Shows "0" until the first update writes the instrument's sample count.
            this.sampleCountTextField = new JTextField("0");
            this.sampleCountTextField.setEditable(true);

            this.sampleCountTextField.setPreferredSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);
            this.sampleCountTextField.setMaximumSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);

            // Focus loss on this field parses the text as an int and sends it through
            // DmmCore.setSampleCount.
            this.sampleCountTextField.addFocusListener(this.getSampleCountFocusListener());

        }
        return this.sampleCountTextField;
    }

    /**
     * This method initializes sampleDelayTextField
     * 
     * @return {@link JTextField} object
     */
    private JTextField getSampleDelayTextField()
    {

        if (this.sampleDelayTextField == null)
        {

            // Starts at "0" like the other fields. Its value is parsed as a double.
            this.sampleDelayTextField = new JTextField("0");
            this.sampleDelayTextField.setEditable(true);

            this.sampleDelayTextField.setPreferredSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);
            this.sampleDelayTextField.setMaximumSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);

            // Focus loss sends the parsed text through DmmCore.setSampleDelay.
            this.sampleDelayTextField.addFocusListener(this.getSampleDelayFocusListener());

        }
        return this.sampleDelayTextField;
    }

    /**
     * This method initializes sampleIntervalTextField
     * 
     * @return {@link JTextField} object
     */
    private JTextField getSampleIntervalTextField()
    {

        if (this.sampleIntervalTextField == null)
        {

            // Starts at "0". The interval is parsed as a double, like the sample delay.
            this.sampleIntervalTextField = new JTextField("0");
            this.sampleIntervalTextField.setEditable(true);

            this.sampleIntervalTextField.setPreferredSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);
            this.sampleIntervalTextField.setMaximumSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);

            // Focus loss sends the parsed text through DmmCore.setSampleInterval.
            this.sampleIntervalTextField.addFocusListener(this.getSampleIntervalFocusListener());

        }
        return this.sampleIntervalTextField;
    }

    /**
     * This method initializes triggerSourceComboBox
     * 
     * @return {@link JComboBox} object
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private JComboBox getTriggerSourceComboBox()
    {

        if (this.triggerSourceComboBox == null)
        {

            this.triggerSourceComboBox = new JComboBox();

            this.triggerSourceComboBox.setPreferredSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);
            this.triggerSourceComboBox.setMaximumSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);

            // VTEXDmmTriggerSourceExternal is listed in excludeTriggers, so it is not offered
            // here, and update cannot select it if the instrument reports it.
            for (final VTEXDmmTriggerSourceEnum setting : VTEXDmmTriggerSourceEnum.values())
            {
                if (Arrays.indexOf(TriggerSettingsPanel.excludeTriggers, setting) < 0)
                {
                    this.triggerSourceComboBox.addItem(setting);
                }
            }

            // As with the sample combos, the listener is attached only after the list is filled,
            // so the automatic first selection sends nothing.
            this.triggerSourceComboBox.addItemListener(this.getTriggerSourceItemListener());

            this.triggerSourceComboBox.setEnabled(false);
        }

        return this.triggerSourceComboBox;
    }

    /**
     * This method initializes triggerSlopeComboBox
     * 
     * @return {@link JComboBox} object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private JComboBox getTriggerSlopeComboBox()
    {

        if (this.triggerSlopeComboBox == null)
        {

            this.triggerSlopeComboBox = new JComboBox();

            this.triggerSlopeComboBox.setPreferredSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);
            this.triggerSlopeComboBox.setMaximumSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);

            // Unlike the trigger source list, this list has no exclusions, so every trigger slope
            // constant is offered.
            for (final VTEXDmmTriggerSlopeEnum setting : VTEXDmmTriggerSlopeEnum.values())
            {
                this.triggerSlopeComboBox.addItem(setting);
            }

            // Attached after filling, so the initial selection of the first slope does not reach
            // the instrument.
            this.triggerSlopeComboBox.addItemListener(this.getTriggerSlopeItemListener());

            this.triggerSlopeComboBox.setEnabled(false);
        }

        return this.triggerSlopeComboBox;
    }

    /**
     * This method initializes measCompleteDestComboBox
     * 
     * @return {@link JComboBox} object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private JComboBox getMeasCompleteDestComboBox()
    {

        if (this.measCompleteDestComboBox == null)
        {

            this.measCompleteDestComboBox = new JComboBox();

            this.measCompleteDestComboBox.setPreferredSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);
            this.measCompleteDestComboBox.setMaximumSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);

            // VTEXDmmMeasCompleteDestExternal is the only constant of this type in
            // excludeTriggers, so every other destination is offered.
            for (final VTEXDmmMeasCompleteDestEnum setting : VTEXDmmMeasCompleteDestEnum.values())
            {
                if (Arrays.indexOf(TriggerSettingsPanel.excludeTriggers, setting) < 0)
                {
                    this.measCompleteDestComboBox.addItem(setting);
                }
            }

            // The listener sends the new destination and shows or hides routeCompleteButton.
            this.measCompleteDestComboBox.addItemListener(this.getMeasCompleteDestItemListener());

            this.measCompleteDestComboBox.setEnabled(false);
        }

        return this.measCompleteDestComboBox;
    }

    /**
     * This method initializes limitExceededDestComboBox
     * 
     * @return {@link JComboBox} object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private JComboBox getLimitExceededDestComboBox()
    {

        if (this.limitExceededDestComboBox == null)
        {

            this.limitExceededDestComboBox = new JComboBox();

            this.limitExceededDestComboBox.setPreferredSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);
            this.limitExceededDestComboBox.setMaximumSize(TriggerSettingsPanel.COMBOBOX_PREFERRED_SIZE);

            // Offers every limit destination except VTEXDmmSampleLimitDestExternal, which is in
            // excludeTriggers.
            for (final VTEXDmmSampleLimitDestEnum setting : VTEXDmmSampleLimitDestEnum
                                                                                       .values())
            {
                if (Arrays.indexOf(TriggerSettingsPanel.excludeTriggers, setting) < 0)
                {
                    this.limitExceededDestComboBox.addItem(setting);
                }
            }

            // Attached only after filling, like the other combos.
            this.limitExceededDestComboBox.addItemListener(this.getLimitExceededDestItemListener());

            this.limitExceededDestComboBox.setEnabled(false);
        }

        return this.limitExceededDestComboBox;
    }

    /**
     * This method initializes triggerCountTextField
     * 
     * @return {@link JTextField} object
     */
    private JTextField getTriggerCountTextField()
    {

        if (this.triggerCountTextField == null)
        {

            // Starts at "0". Trigger count is the only trigger-input field parsed as an int. The
            // delay and both limits are doubles.
            this.triggerCountTextField = new JTextField("0");
            this.triggerCountTextField.setEditable(true);

            this.triggerCountTextField.setPreferredSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);
            this.triggerCountTextField.setMaximumSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);

            // Focus loss sends the parsed count through DmmCore.setTriggerCount.
            this.triggerCountTextField.addFocusListener(this.getTriggerCountFocusListener());

        }
        return this.triggerCountTextField;
    }

    /**
     * This method initializes triggerDelayTextField
     * 
     * @return {@link JTextField} object
     */
    private JTextField getTriggerDelayTextField()
    {

        if (this.triggerDelayTextField == null)
        {

            // The auto-delay action also reads this field and sends its number when the box is
            // cleared, so its text matters even while the field is greyed out.
            this.triggerDelayTextField = new JTextField("0");
            this.triggerDelayTextField.setEditable(true);

            this.triggerDelayTextField.setPreferredSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);
            this.triggerDelayTextField.setMaximumSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);

            // Focus loss sends the typed delay through DmmCore.setTriggerDelay. A typed marker
            // value is replaced by 0.
            this.triggerDelayTextField.addFocusListener(this.getTriggerDelayFocusListener());

        }
        return this.triggerDelayTextField;
    }

    /**
     * This method initializes autoDelayCheckBox
     * 
     * @return {@link JCheckBox} object
     */
    private JCheckBox getAutoDelayCheckBox()
    {
        if (this.autoDelayCheckBox == null)
        {
            // The "Auto-Delay" JLabel beside it in the trigger input panel serves as its caption.
            this.autoDelayCheckBox = new JCheckBox();
            // setAction registers the action as the checkbox's action listener and ties the
            // checkbox's enabled state to the action's enabled flag from then on.
            this.autoDelayCheckBox.setAction(this.getAutoDelayAction());
        }
        return this.autoDelayCheckBox;
    }

    /**
     * This method initializes triggerHighLimitTextField
     * 
     * @return {@link JTextField} object
     */
    private JTextField getTriggerHighLimitTextField()
    {

        if (this.triggerHighLimitTextField == null)
        {

            // Starts at "0" and is parsed as a double.
            this.triggerHighLimitTextField = new JTextField("0");
            this.triggerHighLimitTextField.setEditable(true);

            this.triggerHighLimitTextField.setPreferredSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);
            this.triggerHighLimitTextField.setMaximumSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);

            // Focus loss sends the parsed text through DmmCore.setHighLimit.
            this.triggerHighLimitTextField.addFocusListener(this.getTriggerHighLimitFocusListener());

        }
        return this.triggerHighLimitTextField;
    }

    /**
     * This method initializes triggerLowLimitTextField
     * 
     * @return {@link JTextField} object
     */
    private JTextField getTriggerLowLimitTextField()
    {

        if (this.triggerLowLimitTextField == null)
        {

            // Starts at "0" and is parsed as a double, like the high limit.
            this.triggerLowLimitTextField = new JTextField("0");
            this.triggerLowLimitTextField.setEditable(true);

            this.triggerLowLimitTextField.setPreferredSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);
            this.triggerLowLimitTextField.setMaximumSize(TriggerSettingsPanel.TEXTFIELD_PREFERRED_SIZE);

            // Focus loss sends the parsed text through DmmCore.setLowLimit.
            this.triggerLowLimitTextField.addFocusListener(this.getTriggerLowLimitFocusListener());

        }
        return this.triggerLowLimitTextField;
    }

    /**
     * This method initializes samplePanel
     * 
     * @return {@link JPanel} object
     */
    private JPanel getSamplePanel()
    {

        if (this.samplePanel == null)
        {
            this.samplePanel = new JPanel();
            this.samplePanel.setLayout(new GridBagLayout());
            this.samplePanel.setBorder(new TitledBorder("Sample Trigger", TitledBorder.Type.Secondary));

            GridBagConstraints c = new GridBagConstraints();
            // Four-pixel gaps around each cell. With HORIZONTAL fill, each label and control is
            // widened to its column.
            c.insets = new Insets(4, 4, 4, 4);
            c.fill = GridBagConstraints.HORIZONTAL;
            // Labels fill column 0, rows 0 to 4, in the same order as the controls placed beside
            // them below.
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 1;

            this.samplePanel.add(new JLabel("Source"), c);
            c.gridy++;
            this.samplePanel.add(new JLabel("Slope"), c);
            c.gridy++;
            this.samplePanel.add(new JLabel("Count"), c);
            c.gridy++;
            this.samplePanel.add(new JLabel("Delay"), c);
            c.gridy++;
            this.samplePanel.add(new JLabel("Interval"), c);
            // Controls go in column 1, rows 0 to 4, beside their labels. The source combo is one
            // column wide with its route button in column 2. The remaining controls use gridwidth
            // 2 so they span columns 1 and 2.
            c.gridy = 0;
            c.gridx++;
            this.samplePanel.add(this.getSampleTriggerSourceComboBox(), c);
            c.gridx++;
            // routeSampButton starts hidden. GridBagLayout skips components that are not visible,
            // so until a "BPL" source is chosen, column 2 of row 0 takes no space.
            this.samplePanel.add(this.getRouteSampButton(), c);
            c.gridx--;
            // From here on, each control spans two columns, so its right edge lines up with the
            // route button's column above.
            c.gridwidth = 2;
            c.gridy++;
            this.samplePanel.add(this.getSampleTriggerSlopeComboBox(), c);
            c.gridy++;
            this.samplePanel.add(this.getSampleCountTextField(), c);
            c.gridy++;
            this.samplePanel.add(this.getSampleDelayTextField(), c);
            c.gridy++;
            this.samplePanel.add(this.getSampleIntervalTextField(), c);
        }

        return this.samplePanel;
    }

    /**
     * This method initializes triggerInputPanel
     * 
     * @return {@link JPanel} object
     */
    private JPanel getTriggerInputPanel()
    {

        if (this.triggerInputPanel == null)
        {
            this.triggerInputPanel = new JPanel();
            this.triggerInputPanel.setLayout(new GridBagLayout());
            this.triggerInputPanel.setBorder(new TitledBorder("Trigger Input", TitledBorder.Type.Secondary));

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(4, 4, 4, 4);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 1;

            this.triggerInputPanel.add(new JLabel("Source"), c);
            c.gridy++;
            this.triggerInputPanel.add(new JLabel("Slope"), c);
            c.gridy++;
            this.triggerInputPanel.add(new JLabel("Count"), c);
            c.gridy++;
            // The Auto-Delay label is in row 3, above Delay, matching the checkbox and delay field
            // placed in rows 3 and 4.
            this.triggerInputPanel.add(new JLabel("Auto-Delay"), c);
            c.gridy++;
            this.triggerInputPanel.add(new JLabel("Delay"), c);
            // Same grid as the sample panel: the source combo at column 1, row 0, with the route
            // button at column 2, and the other controls spanning columns 1 and 2 in rows 1 to 4.
            c.gridy = 0;
            c.gridx++;
            c.gridwidth = 1;
            this.triggerInputPanel.add(this.getTriggerSourceComboBox(), c);
            c.gridx++;
            // routeTrigButton sits in column 2 of row 0 and stays hidden until a "BPL" trigger
            // source is selected or reported.
            this.triggerInputPanel.add(this.getRouteTrigButton(), c);
            c.gridx--;
            c.gridy++;
            c.gridwidth = 2;
            this.triggerInputPanel.add(this.getTriggerSlopeComboBox(), c);
            c.gridy++;
            this.triggerInputPanel.add(this.getTriggerCountTextField(), c);
            c.gridy++;
            // The checkbox spans two columns like the fields around it. It holds only the box,
            // since its caption is the label in column 0.
            this.triggerInputPanel.add(this.getAutoDelayCheckBox(), c);
            c.gridy++;
            this.triggerInputPanel.add(this.getTriggerDelayTextField(), c);
        }

        return this.triggerInputPanel;
    }

    /**
     * This method initializes triggerOutputPanel
     * 
     * @return {@link JPanel} object
     */
    private JPanel getTriggerOutputPanel()
    {

        if (this.triggerOutputPanel == null)
        {
            this.triggerOutputPanel = new JPanel();
            this.triggerOutputPanel.setLayout(new GridBagLayout());
            // Third group, in column 2 of the outer panel. It holds the two destination combos and
            // the limit fields.
            this.triggerOutputPanel.setBorder(new TitledBorder("Trigger Output",
                                                                                TitledBorder.Type.Secondary));

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(4, 4, 4, 4);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = 0;
            // "Measurement Complete" spans columns 0 to 2 in row 0, with its combo below it in row
            // 1. "Over Limit", "High Limit" and "Low Limit" take column 0 of rows 2 to 4.
            c.gridwidth = 3;

            this.triggerOutputPanel.add(new JLabel("Measurement Complete"), c);
            // Jumps from row 0 to row 2, leaving row 1 for the measurement-complete combo placed
            // below.
            c.gridy += 2;
            c.gridwidth = 1;
            this.triggerOutputPanel.add(new JLabel("Over Limit"), c);
            c.gridy++;
            this.triggerOutputPanel.add(new JLabel("High Limit"), c);
            c.gridy++;
            this.triggerOutputPanel.add(new JLabel("Low Limit"), c);
            c.gridy++;
            // Row 1 holds the measurement-complete combo across columns 0 and 1, with its route
            // button in column 2.
            c.gridy = 1;
            c.gridwidth = 2;
            // Still in column 0, because gridx was never moved while the labels were added, so
            // this combo spans columns 0 and 1 under its heading.
            this.triggerOutputPanel.add(this.getMeasCompleteDestComboBox(), c);
            c.gridx += 2;
            c.gridwidth = 1;
            // Column 2 of row 1. The button is hidden until a "BPL" destination is selected or
            // reported.
            this.triggerOutputPanel.add(this.getRouteCompleteButton(), c);
            c.gridx--;
            c.gridy++;
            c.gridwidth = 1;
            // The limit combo sits in column 1 of row 2, one column wide, with its route button in
            // column 2. The limit fields below it span columns 1 and 2.
            this.triggerOutputPanel.add(this.getLimitExceededDestComboBox(), c);
            c.gridx++;
            c.gridwidth = 1;
            this.triggerOutputPanel.add(this.getRouteLimitButton(), c);
            c.gridx--;
            c.gridwidth = 2;
            c.gridy++;
            // The high and low limit fields take rows 3 and 4, spanning columns 1 and 2 beside
            // their labels.
            this.triggerOutputPanel.add(this.getTriggerHighLimitTextField(), c);
            c.gridy++;
            this.triggerOutputPanel.add(this.getTriggerLowLimitTextField(), c);
            c.gridy++;
        }

        return this.triggerOutputPanel;
    }

    /**
     * This method initializes sampleTriggerSourceItemListener
     * 
     * @return {@link ItemListener} object
     */
    private ItemListener getSampleTriggerSourceItemListener()
    {

        if (this.sampleTriggerSourceItemListener == null)
        {

            // Built once. itemStateChanged runs on the event thread for each selection change made
            // while the listener is attached, whether the user or code made it.
            this.sampleTriggerSourceItemListener = new ItemListener()
            {

                public static final long serialVersionUID = -1L;

                @Override
                public void itemStateChanged(final ItemEvent e)
                {

                    // Reads the combo's current selection rather than the event's item. Anything
                    // not of the expected enum type, such as null when nothing is selected, is
                    // ignored.
                    Object item = TriggerSettingsPanel.this.getSampleTriggerSourceComboBox().getSelectedItem();

                    if (!(item instanceof VTEXDmmSampleTriggerEnum))
                    {
                        return;
                    }

                    final VTEXDmmSampleTriggerEnum setting = (VTEXDmmSampleTriggerEnum) item;

                    // If the trigger is lxi bpl enabled, display the route button
                    TriggerSettingsPanel.this.getRouteSampButton().setVisible(setting.toString().startsWith("BPL"));

                    // The panel is marked disabled while the call runs. done() sets it enabled
                    // again whether the call succeeded or failed.
                    TriggerSettingsPanel.this.setEnabled(false);
                    // Paired with progressFinish in done(). done() runs on the event thread after
                    // doInBackground ends, even when doInBackground threw.
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        // Returns null because Void carries no result. The only thing done() later
                        // learns from get() is whether this method threw.
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            // Runs off the event thread. Client and slot are read when the call
                            // runs, not when the selection was made.
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            // The chosen constant was captured in setting when the event ran, so a
                            // later selection change does not alter what this worker sends.
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            DmmCore.setSampleTriggerSource(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            // Placed before get(), so a failure reported below still leaves the
                            // panel marked enabled and the progress ended.
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                // get() rethrows a failure from doInBackground wrapped in
                                // ExecutionException, which is reported as a status warning.
                                // Nothing here restores the previous selection after a failure.
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // The warning joins a fixed prefix with the text
                                // PlatformCore.getMessage gives for the ExecutionException.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Sample Trigger: "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };

            // Here this is the panel, not the listener, so building the listener marks the panel
            // disabled. JPanel.setEnabled changes only the panel's own flag and leaves the child
            // controls as they are.
            this.setEnabled(false);
        }

        return this.sampleTriggerSourceItemListener;
    }

    /**
     * This method initializes sampleTriggerSlopeItemListener
     * 
     * @return {@link ItemListener} object
     */
    private ItemListener getSampleTriggerSlopeItemListener()
    {

        if (this.sampleTriggerSlopeItemListener == null)
        {

            this.sampleTriggerSlopeItemListener = new ItemListener()
            {

                public static final long serialVersionUID = -1L;

                @Override
                public void itemStateChanged(final ItemEvent e)
                {

                    // Reads the slope combo's current selection and ignores the event's item.
                    Object item = TriggerSettingsPanel.this.getSampleTriggerSlopeComboBox().getSelectedItem();

                    if (!(item instanceof VTEXDmmSampleTriggerSlopeEnum))
                    {
                        return;
                    }

                    final VTEXDmmSampleTriggerSlopeEnum setting = (VTEXDmmSampleTriggerSlopeEnum) item;
                    
                    // String.valueOf turns an empty source selection into "null", which fails the
                    // "BPL" test, so the button is hidden rather than a null toString throwing.
                    TriggerSettingsPanel.this.getRouteSampButton().setVisible(String.valueOf(TriggerSettingsPanel.this.getSampleTriggerSourceComboBox().getSelectedItem()).startsWith("BPL"));

                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the new sample slope with DmmCore.setSampleTriggerSlope.
                            DmmCore.setSampleTriggerSlope(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // The prefix names the sample trigger slope so the failed setting
                                // can be told apart in the status line.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Sample Trigger Slope: "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };

            // As in the other item listener getters, building the listener marks only the panel
            // itself disabled.
            this.setEnabled(false);
        }

        return this.sampleTriggerSlopeItemListener;
    }

    /**
     * This method initializes triggerSourceItemListener
     * 
     * @return {@link ItemListener} object
     */
    private ItemListener getTriggerSourceItemListener()
    {

        if (this.triggerSourceItemListener == null)
        {

            this.triggerSourceItemListener = new ItemListener()
            {

                public static final long serialVersionUID = -1L;

                @Override
                public void itemStateChanged(final ItemEvent e)
                {

                    // Choosing the entry that is already shown fires no item event, so no call is
                    // sent for it.
                    Object item = TriggerSettingsPanel.this.getTriggerSourceComboBox().getSelectedItem();

                    if (!(item instanceof VTEXDmmTriggerSourceEnum))
                    {
                        return;
                    }

                    final VTEXDmmTriggerSourceEnum setting = (VTEXDmmTriggerSourceEnum) item;

                    // If the trigger is lxi bpl enabled, display the route button
                    TriggerSettingsPanel.this.getRouteTrigButton().setVisible(setting.toString().startsWith("BPL"));

                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the chosen trigger source. Whether it is the software trigger
                            // is recorded only when update next runs.
                            DmmCore.setTriggerSource(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // On failure the combo keeps the user's choice. A later update,
                                // run while the combo lacks focus, sets it back to whatever the
                                // instrument reports.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Trigger Source: "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };

            // Marks only the panel's own enabled flag false, as in the other listener getters.
            this.setEnabled(false);
        }

        return this.triggerSourceItemListener;
    }

    /**
     * This method initializes triggerSlopeItemListener
     * 
     * @return {@link ItemListener} object
     */
    private ItemListener getTriggerSlopeItemListener()
    {

        if (this.triggerSlopeItemListener == null)
        {

            this.triggerSlopeItemListener = new ItemListener()
            {

                public static final long serialVersionUID = -1L;

                @Override
                public void itemStateChanged(final ItemEvent e)
                {

                    Object item = TriggerSettingsPanel.this.getTriggerSlopeComboBox().getSelectedItem();

                    if (!(item instanceof VTEXDmmTriggerSlopeEnum))
                    {
                        return;
                    }

                    final VTEXDmmTriggerSlopeEnum setting = (VTEXDmmTriggerSlopeEnum) item;

                    // Trigger slope has no route button, so this listener goes straight to the
                    // call.
                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the new input trigger slope with DmmCore.setTriggerSlope.
                            DmmCore.setTriggerSlope(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // The prefix names the trigger slope so this failure can be told
                                // apart from the sample slope one.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Trigger Slope: "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };

            this.setEnabled(false);
        }

        return this.triggerSlopeItemListener;
    }

    /**
     * This method initializes triggerCountFocusListener
     * 
     * @return {@link FocusListener} object
     */
    private FocusListener getTriggerCountFocusListener()
    {

        if (this.triggerCountFocusListener == null)
        {

            this.triggerCountFocusListener = new FocusListener()
            {
                // Only focus loss matters. Gaining focus matters only to update, which skips this
                // field while it owns focus.
                @Override
                public void focusGained(final FocusEvent e)
                {
                    /* (not used) */
                }

                // Also runs for temporary focus loss, such as switching to another window, because
                // e is not checked. Each loss starts a new worker and call.
                @Override
                public void focusLost(final FocusEvent e)
                {

                    // Every focus loss sends the parsed value, even when the text was not edited.
                    String item = TriggerSettingsPanel.this.getTriggerCountTextField().getText();
                    final int setting;
                    try
                    {
                        // Integer.parseInt rejects empty text, decimals such as "2.5" and values
                        // above 2147483647. Any of these returns without sending anything.
                        setting = Integer.parseInt(item);
                    }
                    catch (@SuppressWarnings("unused") Exception error)
                    {
                        // Example: "12a" ends here. Nothing reaches the instrument and no warning
                        // is shown.
                        return;
                    }

                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the parsed count with DmmCore.setTriggerCount. The field keeps
                            // the typed text whether the call succeeds or fails.
                            DmmCore.setTriggerCount(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // The prefix names the trigger count so this failure can be told
                                // apart from the sample count one.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Trigger Count: "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };
        }
        return this.triggerCountFocusListener;
    }

    /**
     * This method initializes triggerDelayFocusListener
     * 
     * @return {@link FocusListener} object
     */
    private FocusListener getTriggerDelayFocusListener()
    {

        if (this.triggerDelayFocusListener == null)
        {

            // While auto-delay is on, this field is disabled and cannot take focus. This listener
            // then stays idle and cannot overwrite the auto setting.
            this.triggerDelayFocusListener = new FocusListener()
            {
                @Override
                public void focusGained(final FocusEvent e)
                {
                    /* (not used) */
                }

                @Override
                public void focusLost(final FocusEvent e)
                {

                    // Read on each focus loss, so it holds what the user typed or, if nothing was
                    // typed, the last text update wrote.
                    String item = TriggerSettingsPanel.this.getTriggerDelayTextField().getText();
                    // Not final, unlike the other listeners, because the marker check below may
                    // replace it.
                    double setting;
                    try
                    {
                        // Double.parseDouble also accepts "NaN", "Infinity" and surrounding
                        // blanks, and those are sent as they are. Empty or non-numeric text
                        // returns without sending, and the field keeps that text until a later
                        // update rewrites it after focus has moved away.
                        setting = Double.parseDouble(item);
                    }
                    catch (@SuppressWarnings("unused") Exception error)
                    {
                        return;
                    }
                    
                    // A typed value equal to the auto-delay marker is sent as 0. Auto-delay can
                    // therefore be switched on only through the checkbox, never by typing the
                    // marker number.
                    if (setting == VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn
                                                                                                    .doubleValue())
                    {
                        setting = 0;
                    }
                    // This copy is required because setting is reassigned above, and the anonymous
                    // SwingWorker can capture only an effectively final variable.
                    final double toSet = setting;

                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends toSet, which is the typed number or 0 in place of the marker.
                            DmmCore.setTriggerDelay(client, slot, toSet);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // The prefix names the trigger delay. Auto-delay failures from the
                                // checkbox use their own prefix.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Trigger Delay: "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };
        }
        return this.triggerDelayFocusListener;
    }

    /**
     * This method initializes triggerHighLimitFocusListener
     * 
     * @return {@link FocusListener} object
     */
    private FocusListener getTriggerHighLimitFocusListener()
    {

        if (this.triggerHighLimitFocusListener == null)
        {

            this.triggerHighLimitFocusListener = new FocusListener()
            {
                @Override
                public void focusGained(final FocusEvent e)
                {
                    /* (not used) */
                }

                @Override
                public void focusLost(final FocusEvent e)
                {

                    // Double.parseDouble trims surrounding blanks and takes forms such as "-1.5"
                    // and "2e-3".
                    String item = TriggerSettingsPanel.this.getTriggerHighLimitTextField().getText();
                    
                    final double setting;
                    try
                    {
                        setting = Double.parseDouble(item);
                    }
                    catch (@SuppressWarnings("unused") Exception error)
                    {
                        return;
                    }

                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the parsed high limit with DmmCore.setHighLimit.
                            DmmCore.setHighLimit(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // The prefix names the high limit.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set High Limit: "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };
        }
        return this.triggerHighLimitFocusListener;
    }

    /**
     * This method initializes triggerLowLimitFocusListener
     * 
     * @return {@link FocusListener} object
     */
    private FocusListener getTriggerLowLimitFocusListener()
    {

        if (this.triggerLowLimitFocusListener == null)
        {

            this.triggerLowLimitFocusListener = new FocusListener()
            {
                @Override
                public void focusGained(final FocusEvent e)
                {
                    /* (not used) */
                }

                @Override
                public void focusLost(final FocusEvent e)
                {

                    // Parsed the same way as the high limit, so "-0.25" and "1.0E7" are both
                    // accepted.
                    String item = TriggerSettingsPanel.this.getTriggerLowLimitTextField().getText();
                    final double setting;
                    try
                    {
                        setting = Double.parseDouble(item);
                    }
                    catch (@SuppressWarnings("unused") Exception error)
                    {
                        return;
                    }

                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the parsed low limit with DmmCore.setLowLimit.
                            DmmCore.setLowLimit(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // The prefix names the low limit.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Low Limit: "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };
        }
        return this.triggerLowLimitFocusListener;
    }

    /**
     * This method initializes sampleCountFocusListener
     * 
     * @return {@link FocusListener} object
     */
    private FocusListener getSampleCountFocusListener()
    {

        if (this.sampleCountFocusListener == null)
        {

            this.sampleCountFocusListener = new FocusListener()
            {
                @Override
                public void focusGained(final FocusEvent e)
                {
                    /* (not used) */
                }

                @Override
                public void focusLost(final FocusEvent e)
                {

                    // Integer.parseInt accepts a sign, as in "-3" or "+5", but rejects blanks, so
                    // " 5" sends nothing.
                    String item = TriggerSettingsPanel.this.getSampleCountTextField().getText();
                    final int setting;
                    try
                    {
                        // Same rule as the trigger count: text that is not a plain int is ignored
                        // and nothing is sent.
                        setting = Integer.parseInt(item);
                    }
                    catch (@SuppressWarnings("unused") Exception error)
                    {
                        return;
                    }

                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the parsed count with DmmCore.setSampleCount.
                            DmmCore.setSampleCount(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Sample Count "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };
        }
        return this.sampleCountFocusListener;
    }

    /**
     * This method initializes sampleDelayFocusListener
     * 
     * @return {@link FocusListener} object
     */
    private FocusListener getSampleDelayFocusListener()
    {

        if (this.sampleDelayFocusListener == null)
        {

            this.sampleDelayFocusListener = new FocusListener()
            {
                @Override
                public void focusGained(final FocusEvent e)
                {
                    /* (not used) */
                }

                @Override
                public void focusLost(final FocusEvent e)
                {

                    // Read as typed. The same text was earlier written by update with
                    // Double.toString.
                    String item = TriggerSettingsPanel.this.getSampleDelayTextField().getText();
                    
                    final double setting;
                    try
                    {
                        setting = Double.parseDouble(item);
                    }
                    catch (@SuppressWarnings("unused") Exception error)
                    {
                        return;
                    }

                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the parsed delay with DmmCore.setSampleDelay. Unlike the
                            // trigger delay, this delay is never compared with the auto-delay
                            // marker.
                            DmmCore.setSampleDelay(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Sample Delay "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };
        }
        return this.sampleDelayFocusListener;
    }

    /**
     * This method initializes sampleIntervalFocusListener
     * 
     * @return {@link FocusListener} object
     */
    private FocusListener getSampleIntervalFocusListener()
    {

        if (this.sampleIntervalFocusListener == null)
        {

            this.sampleIntervalFocusListener = new FocusListener()
            {
                @Override
                public void focusGained(final FocusEvent e)
                {
                    /* (not used) */
                }

                @Override
                public void focusLost(final FocusEvent e)
                {

                    // Read as typed and parsed as a double, like the sample delay.
                    String item = TriggerSettingsPanel.this.getSampleIntervalTextField().getText();
                    final double setting;
                    try
                    {
                        setting = Double.parseDouble(item);
                    }
                    catch (@SuppressWarnings("unused") Exception error)
                    {
                        return;
                    }

                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the parsed interval with DmmCore.setSampleInterval.
                            DmmCore.setSampleInterval(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Sample Interval "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };
        }
        return this.sampleIntervalFocusListener;
    }

    /**
     * This method initializes measCompleteDestItemListener
     * 
     * @return {@link ItemListener} object
     */
    private ItemListener getMeasCompleteDestItemListener()
    {

        if (this.measCompleteDestItemListener == null)
        {

            this.measCompleteDestItemListener = new ItemListener()
            {

                public static final long serialVersionUID = -1L;

                @Override
                public void itemStateChanged(final ItemEvent e)
                {

                    // Reads the destination combo's current selection. Anything that is not a
                    // VTEXDmmMeasCompleteDestEnum, including null, stops the method.
                    Object item = TriggerSettingsPanel.this.getMeasCompleteDestComboBox().getSelectedItem();
                    if (!(item instanceof VTEXDmmMeasCompleteDestEnum))
                    {
                        return;
                    }

                    final VTEXDmmMeasCompleteDestEnum setting = (VTEXDmmMeasCompleteDestEnum) item;
                    
                    // Shows routeCompleteButton only for a "BPL" destination, and does so before
                    // the call is sent.
                    TriggerSettingsPanel.this.getRouteCompleteButton().setVisible(setting.toString().startsWith("BPL"));

                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the chosen destination with
                            // DmmCore.setMeasurementCompleteDestination.
                            DmmCore.setMeasurementCompleteDestination(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // On failure, the combo and the button visibility keep the user's
                                // choice until update writes the instrument's value.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Measurement Complete Destination: "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };

            // Building this listener also marks only the panel's own flag disabled.
            this.setEnabled(false);
        }

        return this.measCompleteDestItemListener;
    }

    /**
     * This method initializes routeTrigButton
     * 
     * @return {@link JButton} object
     */
    private JButton getRouteTrigButton()
    {
        // The first call also builds the trigger source combo, because the button is constructed
        // with it.
        if (this.routeTrigButton == null)
        {
            // The button is given the combo it serves. It stays hidden until a setting whose name
            // starts with "BPL" is chosen or reported.
            this.routeTrigButton = new LxisyncRouteButton(this.sfpCalls, this.getTriggerSourceComboBox(), LxisyncRouteButton.Direction.IN);
            // Hidden at creation. update and the trigger source listener are the only code that
            // shows it again.
            this.routeTrigButton.setVisible(false);
        }
        return this.routeTrigButton;
    }

    /**
     * This method initializes routeSampButton
     * 
     * @return {@link JButton} object
     */
    private JButton getRouteSampButton()
    {
        if (this.routeSampButton == null)
        {
            // Same pairing as routeTrigButton, but for the sample trigger source combo, also with
            // Direction.IN.
            this.routeSampButton = new LxisyncRouteButton(this.sfpCalls, this.getSampleTriggerSourceComboBox(), LxisyncRouteButton.Direction.IN);
            this.routeSampButton.setVisible(false);
        }
        return this.routeSampButton;
    }

    /**
     * This method initializes routeCompleteButton
     * 
     * @return {@link JButton} object
     */
    private JButton getRouteCompleteButton()
    {
        if (this.routeCompleteButton == null)
        {
            // Output side: tied to the measurement-complete combo with Direction.OUT.
            this.routeCompleteButton = new LxisyncRouteButton(this.sfpCalls, this.getMeasCompleteDestComboBox(), LxisyncRouteButton.Direction.OUT);
            this.routeCompleteButton.setVisible(false);
        }
        return this.routeCompleteButton;
    }

    /**
     * This method initializes routeLimitButton
     * 
     * @return {@link JButton} object
     */
    private JButton getRouteLimitButton()
    {
        if (this.routeLimitButton == null)
        {
            // Tied to the limit-exceeded combo with Direction.OUT, and hidden until a "BPL"
            // destination appears.
            this.routeLimitButton = new LxisyncRouteButton(this.sfpCalls, this.getLimitExceededDestComboBox(), LxisyncRouteButton.Direction.OUT);
            this.routeLimitButton.setVisible(false);
        }
        return this.routeLimitButton;
    }

    /**
     * This method initializes limitExceededDestItemListener
     * 
     * @return {@link ItemListener} object
     */
    private ItemListener getLimitExceededDestItemListener()
    {

        if (this.limitExceededDestItemListener == null)
        {

            this.limitExceededDestItemListener = new ItemListener()
            {

                public static final long serialVersionUID = -1L;

                @Override
                public void itemStateChanged(final ItemEvent e)
                {

                    // Reads the limit combo's current selection and stops on anything that is not
                    // a VTEXDmmSampleLimitDestEnum.
                    Object item = TriggerSettingsPanel.this.getLimitExceededDestComboBox().getSelectedItem();
                    if (!(item instanceof VTEXDmmSampleLimitDestEnum))
                    {
                        return;
                    }

                    final VTEXDmmSampleLimitDestEnum setting = (VTEXDmmSampleLimitDestEnum) item;
                    
                    // Shows routeLimitButton only when the chosen destination's name begins with
                    // "BPL".
                    TriggerSettingsPanel.this.getRouteLimitButton().setVisible(setting.toString().startsWith("BPL"));
                    
                    TriggerSettingsPanel.this.setEnabled(false);
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Sends the chosen destination with
                            // DmmCore.setLimitExceededDestination.
                            DmmCore.setLimitExceededDestination(client, slot, setting);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            TriggerSettingsPanel.this.setEnabled(true);
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // The prefix names the limit-exceeded destination.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Limit Exceeded Destination: "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };

            // As with the other item listener getters, only the panel's own enabled flag is
            // cleared.
            this.setEnabled(false);
        }

        return this.limitExceededDestItemListener;
    }

    /**
     * This method initializes autoDelayAction
     * 
     * @return {@link Action} object
     */
    private Action getAutoDelayAction()
    {

        if (this.autoDelayAction == null)
        {

            // Bound to the checkbox by setAction, so each toggle of the box runs this
            // actionPerformed.
            this.autoDelayAction = new AbstractAction("")
            {

                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(final ActionEvent e)
                {

                    // isSelected already holds the new state, because the checkbox toggles itself
                    // before it notifies its action.
                    final boolean setting = TriggerSettingsPanel.this.getAutoDelayCheckBox().isSelected();

                    // Stays 0 when the delay text is not a number. It is also reset to 0 when the
                    // text equals the auto-delay marker, so unchecking never sends the marker.
                    double current = 0;
                    try
                    {
                        // Double.valueOf parses like Double.parseDouble, and its result is unboxed
                        // into current. Text it rejects throws NumberFormatException, which is
                        // caught below.
                        current = Double.valueOf(TriggerSettingsPanel.this.getTriggerDelayTextField().getText());
                        // Compared with doubleValue(), while update compares with intValue(). Both
                        // read the same VTEXDmmTriggerDelayAutoDelayOn constant.
                        if (current == VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn
                                                                                                        .doubleValue())
                        {
                            current = 0;
                        }
                    }
                    catch (NumberFormatException e1)
                    {
                        /* the triggerDelay field does not contain a number */
                    }
                    // Example: checking the box sends the marker value. Unchecking it with "0.5"
                    // in the field sends 0.5, and unchecking it with "abc" sends 0.
                    final double toSet = setting ? VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn
                                                                                                          .doubleValue()
                            : current;

                    // Sets the same field state that update shows for auto-delay, without waiting
                    // for the instrument to confirm.
                    TriggerSettingsPanel.this.getTriggerDelayTextField().setEnabled(!setting);

                    // Here this is the action, not the panel. Disabling the action also disables
                    // the checkbox it is attached to, until done() re-enables the action, so the
                    // box cannot be toggled again while the call runs.
                    this.setEnabled(false);
                    // Progress starts after the action is disabled. done() ends it and re-enables
                    // the action.
                    TriggerSettingsPanel.this.sfpCalls.progressStart();
                    (new SwingWorker<Void, Void>()
                    {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = TriggerSettingsPanel.this.sfpCalls.getConnectedClient();
                            int slot = TriggerSettingsPanel.this.sfpCalls.getSlot();
                            // Both checking and clearing the box go through
                            // DmmCore.setTriggerDelay, because auto-delay is carried as the marker
                            // value in the delay itself.
                            DmmCore.setTriggerDelay(client, slot, toSet);
                            return null;
                        }

                        @SuppressWarnings("synthetic-access")
						@Override
                        public void done()
                        {
                            // re-enables the enclosing action
                            setEnabled(true);
                            // Ends the progress begun in actionPerformed. The panel's enabled flag
                            // is not touched here, because actionPerformed never cleared it.
                            TriggerSettingsPanel.this.sfpCalls.progressFinish();
                            try
                            {
                                this.get();
                            }
                            catch (InterruptedException e1)
                            {
                                /* thread was interrupted */
                            }
                            catch (ExecutionException e1)
                            {
                                // On failure, the checkbox and the delay field keep the state set
                                // in actionPerformed until update writes the instrument's value.
                                TriggerSettingsPanel.this.sfpCalls.statusWarning("Failed to set Trigger Auto-Delay "
                                        + PlatformCore.getMessage(e1));
                            }
                        }
                    }).execute();
                }
            };
            // The action starts disabled. setAction in getAutoDelayCheckBox copies this state onto
            // the checkbox.
            this.autoDelayAction.setEnabled(false);
        }

        // Returns the same instance on every call, so the checkbox's action and the enabled state
        // set above belong to one object.
        return this.autoDelayAction;
    }
}
