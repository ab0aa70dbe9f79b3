/*
 * Builds the basic-settings group of a multimeter control panel. It holds nine function toggle
 * buttons that act as a radio group, plus range, option, input and digits (or temperature
 * resolution) choosers. A user choice reaches an item listener, which disables related controls
 * and starts progress on the shared sfpCalls. The listener then writes the setting through DmmCore
 * on a SwingWorker, re-enables the controls and reports any failure as a status warning. The
 * update methods push device state the other way, detaching each listener while they change a
 * control so nothing is written back. init must fill the digits choices before
 * update(BasicSettings) runs.
 */
package ex.dmm.control;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.BasicSettings;
import ex.dmm.DmmCore.DigitsEnumA;
import ex.dmm.DmmCore.DigitsEnumB;
import ex.dmm.DmmCore.DigitsEnumInterface;
import ex.dmm.DmmCore.TemperatureResolutionEnum;
import ex.dmm.DmmCore.TemperatureSettings;
import ex.platform.PlatformCore;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.swing.TitledBorder;
import ex.swing.UpdatableComboBox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

public class BasicSettingsPanel extends JPanel
{
	public static final long serialVersionUID = -1L;
	private static String DISPLAY_GROUP_NAME = "Basic Settings";
	/**
	 * Placeholder selected when a setting arrives as null; it matches no enum constant, so the
	 * listeners' instanceof checks ignore it, and it matches no function button at all.
	 */
	private static String NO_ITEM = "-";
	/**
	 * Shared size for the range and option combos; the input, digits and temperature combos use
	 * their own 80 by 20 size.
	 */
	private static Dimension COMBOBOX_PREFERRED_SIZE = new Dimension( 100, 20 );
	
	private ButtonSelectPanel functionButtons = null;
	private JComboBox rangeComboBox = null;
	private JComboBox resolutionComboBox = null;
	private JComboBox functionOptionBox = null;
	private JComboBox inputComboBox = null;
	private UpdatableComboBox<TemperatureResolutionEnum> temperatureResolutionComboBox = null;

	private ItemListener functionItemListener = null;
	private ItemListener rangeItemListener = null;
	private ItemListener functionOptionItemListener = null;
	private ItemListener resolutionItemListener = null;
	private ItemListener inputItemListener = null;
	/**
	 * Supplies the connected client and slot for every device write, and receives progress and
	 * status messages.
	 */
	private Sfp sfpCalls = null;
	private JLabel rangeLabel = null;
	private JLabel optionLabel = null;
	private JLabel resolutionLabel = null;

	/**
	 * Labels are lazy singletons so updateFunctionDependents can hide or relabel the same
	 * instances the constructor placed in the grid.
	 */
	private JLabel getRangeLabel()
	{
		if ( rangeLabel == null )
		{
			rangeLabel = new JLabel( "Range" );
		}
		return rangeLabel;
	}

	private JLabel getOptionLabel()
	{
		if ( optionLabel == null )
		{
			optionLabel = new JLabel( "Option" );
		}
		return optionLabel;
	}

	private JLabel getResolutionLabel()
	{
		if ( resolutionLabel == null )
		{
			resolutionLabel = new JLabel( "Digits" );
		}
		return resolutionLabel;
	}


	/**
	 * listeners that need to know when the function changes
	 */
	private Collection<FunctionChangeListener> functionChangeListeners = null;
	/**
	 * The list is created on first use; it keeps insertion order and allows duplicates, so a
	 * listener added twice is notified twice.
	 */
	private Collection<FunctionChangeListener> getFunctionChangeListeners()
	{
		if ( functionChangeListeners == null )
		{
			functionChangeListeners = new ArrayList<FunctionChangeListener>();
		}
		return functionChangeListeners;
	}

	public void addFunctionChangeListener( FunctionChangeListener l )
	{
		getFunctionChangeListeners().add( l );
	}

	/**
	 * Removes only the first matching registration, so a listener added twice stays registered
	 * once.
	 */
	public void removeFunctionChangeListener( FunctionChangeListener l )
	{
		getFunctionChangeListeners().remove( l );
	}

	/**
	 * Clear all of the function changed listeners
	 */
	public void clearFunctionChangeListeners()
	{
		getFunctionChangeListeners().clear();
	}

	/**
	 * Constructor
	 *
	 * @param sfpCalls
	 */
	public BasicSettingsPanel( Sfp sfpCalls )
	{
		this.sfpCalls = sfpCalls;
		// Creates the empty listener list up front; these listeners are notified only after a
		// function write from the buttons succeeds.
		clearFunctionChangeListeners();
		super.setLayout( new GridBagLayout() );
		super.setBorder( new TitledBorder( DISPLAY_GROUP_NAME ) );
		super.setName( "GradientPanel" );
		// Layout: row 0 holds the function buttons across both columns, and rows 1 to 4 pair a
		// label in column 0 with its chooser in column 1. Only column 1 gets horizontal weight, so
		// the choosers take the extra width.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets( 4, 4, 4, 4 );
		c.gridheight = 1;
		c.gridwidth = 2;
		c.weightx = 0.0;
		c.gridx = 0;
		c.gridy = 0;
		// getFunctionButtons runs first, so the range and option combos built below see no
		// selected function and start empty.
		super.add( getFunctionButtons(), c );

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		super.add( getRangeLabel(), c );
		c.gridy++;
		super.add( getOptionLabel(), c );
		c.gridy++;
		super.add( new JLabel( "Input" ), c );
		c.gridy++;
		super.add( getResolutionLabel(), c );

		c.gridy = 1;
		c.gridx = 1;
		c.weightx = 1.0;
		super.add( getRangeComboBox(), c );
		c.gridy++;
		super.add( getFunctionOptionBox(), c );
		c.gridy++;
		super.add( getInputComboBox(), c );
		c.gridy++;
		super.add( getResolutionComboBox(), c );
		// Both resolution choosers share the cell at row 4; updateFunctionDependents keeps exactly
		// one of them visible, and the temperature one starts hidden.
		super.add( getTemperatureResolutionComboBox(), c );
	}

	/**
	 * Enables or disables only the child controls, not the panel itself; every control is created
	 * disabled, so nothing is usable until this is called with true.
	 */
	public void setAllEnabled( boolean value )
	{
		this.getFunctionButtons().setEnabled( value );
		this.getFunctionOptionBox().setEnabled( value );
		this.getInputComboBox().setEnabled( value );
		this.getRangeComboBox().setEnabled( value );
		this.getResolutionComboBox().setEnabled( value );
		this.getTemperatureResolutionComboBox().setEnabled( value );
	}

	/**
	 * Update the display with new settings
	 *
	 * @param settings
	 */
	public void update( BasicSettings settings )
	{
		// Each control is skipped while it has focus so a refresh does not override a choice being
		// made, and the comparison is by reference, which is enough for enum constants. A null
		// function selects the placeholder, which matches no button, so the previous button stays
		// selected while dependents are rebuilt for null.
		if ( !this.getFunctionButtons().isFocusOwner() && this.getFunctionButtons().getSelectedItem() != settings.function )
		{
			// The listener is detached because setSelectedItem forwards events to listeners, which
			// would otherwise write the function straight back to the device.
			this.getFunctionButtons().removeItemListener( this.getFunctionItemListener() );
			this.getFunctionButtons().setSelectedItem( settings.function != null ? settings.function : NO_ITEM );
			// Rebuilds the range and option lists; their listeners ignore these changes in code
			// because no popup is open.
			updateFunctionDependents( settings.function );
			this.getFunctionButtons().addItemListener( this.getFunctionItemListener() );
		}
		if ( !this.getFunctionOptionBox().isFocusOwner() && this.getFunctionOptionBox().getSelectedItem() != settings.functionOption )
		{
			this.getFunctionOptionBox().removeItemListener( this.getFunctionOptionItemListener() );
			this.getFunctionOptionBox().setSelectedItem( settings.functionOption != null ? settings.functionOption : NO_ITEM );
			this.getFunctionOptionBox().addItemListener( this.getFunctionOptionItemListener() );
		}
		if ( !this.getInputComboBox().isFocusOwner() && this.getInputComboBox().getSelectedItem() != settings.input )
		{
			this.getInputComboBox().removeItemListener( this.getInputItemListener() );
			this.getInputComboBox().setSelectedItem( settings.input != null ? settings.input : NO_ITEM );
			this.getInputComboBox().addItemListener( this.getInputItemListener() );
		}
		if ( !this.getRangeComboBox().isFocusOwner() && this.getRangeComboBox().getSelectedItem() != settings.range )
		{
			this.getRangeComboBox().removeItemListener( this.getRangeItemListener() );
			this.getRangeComboBox().setSelectedItem( settings.range != null ? settings.range : NO_ITEM );
			this.getRangeComboBox().addItemListener( this.getRangeItemListener() );
		}
		// No equality guard: the digits entry is recalculated from aperture, power line and
		// function option on every refresh, with the first list entry used only to reach
		// calculate. getItemAt(0) is null until init has filled the list, and this line would then
		// throw a NullPointerException.
		if ( !this.getResolutionComboBox().isFocusOwner() )
		{
			this.getResolutionComboBox().removeItemListener( this.getResolutionItemListener() );
			this.getResolutionComboBox().setSelectedItem(
				((DigitsEnumInterface)this.getResolutionComboBox().getItemAt( 0 )).calculate(
					settings.aperture,
					settings.powerLine,
					settings.functionOption ) );
			this.getResolutionComboBox().addItemListener( this.getResolutionItemListener() );
		}
		// The temperature chooser is refreshed even while it is hidden, so it is current when the
		// function switches to temperature.
		this.getTemperatureResolutionComboBox().update( TemperatureResolutionEnum.valueOf( settings.resolution ) );
	}

	/**
	 * Update the display with new settings
	 *
	 * @param settings
	 */
	public void update( TemperatureSettings settings )
	{
		// Rebuilds the choices from the transducer type. Thermocouple types B, E, R and S and
		// every thermistor and RTD type get C_0_01 to C_10_0, and types J, K, N and T get C_0_001
		// to C_1_0. Any other type leaves the list empty, and a null transducer makes the switch
		// throw a NullPointerException.
		this.getTemperatureResolutionComboBox().removeAllItems();
		
		switch ( settings.transducer )
		{
			case VTEXDmmTransducerTypeThermocouple:
				switch ( settings.thermocouple )
				{
					case VTEXDmmThermocoupleTypeB:
					case VTEXDmmThermocoupleTypeE:
					case VTEXDmmThermocoupleTypeR:
					case VTEXDmmThermocoupleTypeS:
						this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_0_01 );
						this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_0_1 );
						this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_1_0 );
						this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_10_0 );
						break;

					case VTEXDmmThermocoupleTypeJ:
					case VTEXDmmThermocoupleTypeK:
					case VTEXDmmThermocoupleTypeN:
					case VTEXDmmThermocoupleTypeT:
						this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_0_001 );
						this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_0_01 );
						this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_0_1 );
						this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_1_0 );
						break;

					default:
				}
				break;
			case VTEXDmmTransducerTypeThermistor:
			case VTEXDmmTransducerType2WireRtd:
			case VTEXDmmTransducerType3WireRtd:
			case VTEXDmmTransducerType4WireRtd:
				this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_0_01 );
				this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_0_1 );
				this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_1_0 );
				this.getTemperatureResolutionComboBox().addItem( TemperatureResolutionEnum.C_10_0 );
				break;

			default:
		}
	}

	/**
	 * This method initializes inputComboBox
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getInputComboBox()
	{
		if ( inputComboBox == null )
		{
			inputComboBox = new JComboBox();
			inputComboBox.setPreferredSize( new Dimension( 80, 20 ) );
			inputComboBox.setMaximumSize( new Dimension( 80, 20 ) );
			// Input choices are fixed: every VTEXDmmInputSelectEnum constant in declaration order,
			// whatever the function.
			for ( VTEXDmmInputSelectEnum setting : VTEXDmmInputSelectEnum.values() )
			{
				inputComboBox.addItem( setting );
			}
			inputComboBox.addItemListener( this.getInputItemListener() );
			inputComboBox.setEnabled( false );
		}
		return inputComboBox;
	}

	/**
	 * This method initializes functionButtons
	 *
	 * @return ButtonSelectPanel
	 */
	private ButtonSelectPanel getFunctionButtons()
	{
		if ( functionButtons == null )
		{
			// Options and icons pair by index, and the last argument lays the nine buttons out
			// three per row.
			functionButtons = new ButtonSelectPanel(
				new Object[]{
					DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts,
					DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts,
					DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionFreq,
					DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent,
					DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent,
					DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod,
					DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes,
					DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes,
					DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature },
				new Icon[]{
					new ImageIcon( DefaultSfp.class.getResource( "images/dmm/dcv.png" ) ),
					new ImageIcon( DefaultSfp.class.getResource( "images/dmm/acv.png" ) ),
					new ImageIcon( DefaultSfp.class.getResource( "images/dmm/freq.png" ) ),
					new ImageIcon( DefaultSfp.class.getResource( "images/dmm/dci.png" ) ),
					new ImageIcon( DefaultSfp.class.getResource( "images/dmm/aci.png" ) ),
					new ImageIcon( DefaultSfp.class.getResource( "images/dmm/period.png" ) ),
					new ImageIcon( DefaultSfp.class.getResource( "images/dmm/2wohm.png" ) ),
					new ImageIcon( DefaultSfp.class.getResource( "images/dmm/4wohm.png" ) ),
					new ImageIcon( DefaultSfp.class.getResource( "images/dmm/temp.png" ) ) },
				3 );
			functionButtons.addItemListener( this.getFunctionItemListener() );
			functionButtons.setEnabled( false );
		}
		return functionButtons;
	}

	/**
	 * Called with a function the device has accepted or one received in update. A null list from
	 * DmmCore leaves that combo's existing entries in place rather than clearing them.
	 */
	private void updateFunctionDependents( VTEXDmmFunctionEnum setting )
	{
		Collection<VTEXDmmFunctionOptionEnum> functionOptions = DmmCore.optionsFor( setting );
		if ( functionOptions != null )
		{
			this.getFunctionOptionBox().removeAllItems();
			for ( VTEXDmmFunctionOptionEnum functionOption : functionOptions )
			{
				this.getFunctionOptionBox().addItem( functionOption );
			}
		}
		Collection<VTEXDmmRangeEnum> ranges = DmmCore.rangesFor( setting );
		if ( ranges != null )
		{
			this.getRangeComboBox().removeAllItems();
			for ( VTEXDmmRangeEnum range : ranges )
			{
				this.getRangeComboBox().addItem( range );
			}
		}
		// Temperature hides the range and option rows, swaps the digits combo for the temperature
		// resolution combo in the shared cell and relabels that row; any other function reverses
		// all of this.
		this.getRangeComboBox().setVisible( setting != DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature );
		this.getRangeLabel().setVisible( setting != DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature );
		this.getFunctionOptionBox().setVisible( setting != DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature );
		this.getOptionLabel().setVisible( setting != DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature );
		this.getResolutionComboBox().setVisible( setting != DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature );
		this.getTemperatureResolutionComboBox().setVisible( setting == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature );
		this.getResolutionLabel().setText( setting == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature ? "Resolution" : "Digits" );
	}

	/**
	 * Subscriber that is called when setFunction button is pressed
	 *
	 * @return
	 */
	private ItemListener getFunctionItemListener()
	{
		if ( functionItemListener == null )
		{
			// Unlike the combo listeners this one has no popup check, so it must be detached
			// whenever the selection is set in code, as update does.
			functionItemListener = new ItemListener()
			{
				@Override
				public void itemStateChanged( ItemEvent e )
				{
					// The event may be null or the user's own deselection, so the current
					// selection, not the event, decides what to send.
					Object item = BasicSettingsPanel.this.getFunctionButtons().getSelectedItem();
					if ( !(item instanceof VTEXDmmFunctionEnum) )
					{
						// user deselected, not set on device
						return;
					}

					final VTEXDmmFunctionEnum setting = (VTEXDmmFunctionEnum)item;
					// Locks the panel and the option, range and digits combos while the write
					// runs; the function buttons and input combo stay enabled.
					BasicSettingsPanel.this.setEnabled( false );
					BasicSettingsPanel.this.getFunctionOptionBox().setEnabled( false );
					BasicSettingsPanel.this.getRangeComboBox().setEnabled( false );
					BasicSettingsPanel.this.getResolutionComboBox().setEnabled( false );
					BasicSettingsPanel.this.sfpCalls.progressStart();
					new SwingWorker<Void, Void>()
					{
						@Override
						public Void doInBackground() throws IOException
						{
							// Client and slot are read on the worker thread when the write runs,
							// not when the button was pressed.
							final Client client = BasicSettingsPanel.this.sfpCalls.getConnectedClient();
							final int slot = BasicSettingsPanel.this.sfpCalls.getSlot();
							// Runs off the event thread; an IOException thrown here reaches done
							// wrapped in an ExecutionException.
							DmmCore.setFunction( client, slot, setting );
							return null;
						}

						@Override
						public void done()
						{
							// done runs on the event thread after the task has finished, so get
							// returns at once without blocking.
							BasicSettingsPanel.this.sfpCalls.progressFinish();
							try
							{
								get();
								// Dependents and FunctionChangeListeners change only after the
								// device accepted the function. On failure the new button stays
								// selected while the lists keep the previous function's entries.
								updateFunctionDependents( setting );
								for ( FunctionChangeListener l : BasicSettingsPanel.this.getFunctionChangeListeners() )
								{
									l.functionChanged( setting );
								}
							}
							catch ( InterruptedException e1 )
							{
								// should never get here
							}
							catch ( ExecutionException e1 )
							{
								BasicSettingsPanel.this.sfpCalls.statusWarning( "Failed to set function: " + PlatformCore.getMessage( e1 ) );
							}
							// Re-enabled on success and failure alike, after the listeners have
							// been notified.
							BasicSettingsPanel.this.setEnabled( true );
							BasicSettingsPanel.this.getFunctionOptionBox().setEnabled( true );
							BasicSettingsPanel.this.getRangeComboBox().setEnabled( true );
							BasicSettingsPanel.this.getResolutionComboBox().setEnabled( true );
						}
					}.execute();
				}
			};
			// Creating any of these listeners also disables the panel itself through
			// JPanel.setEnabled; the done handlers set it back to true.
			this.setEnabled( false );
		}
		return functionItemListener;
	}

	/**
	 * This method initializes rangeComboBox
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getRangeComboBox()
	{
		if ( rangeComboBox == null )
		{
			rangeComboBox = new JComboBox();
			rangeComboBox.setPreferredSize( COMBOBOX_PREFERRED_SIZE );
			rangeComboBox.setMaximumSize( COMBOBOX_PREFERRED_SIZE );
			// At construction no function is selected yet, so the list starts empty until
			// updateFunctionDependents fills it.
			Object item = this.getFunctionButtons().getSelectedItem();
			if ( item instanceof VTEXDmmFunctionEnum )
			{
				for ( VTEXDmmRangeEnum setting : DmmCore.rangesFor( (VTEXDmmFunctionEnum)item ) )
				{
					rangeComboBox.addItem( setting );
				}
			}
			rangeComboBox.addItemListener( this.getRangeItemListener() );
			rangeComboBox.setEnabled( false );
		}
		return rangeComboBox;
	}

	/**
	 * Subscriber that is called when the range changes
	 *
	 * @return
	 */
	private ItemListener getRangeItemListener()
	{
		if ( rangeItemListener == null )
		{
			rangeItemListener = new ItemListener()
			{
				@Override
				public void itemStateChanged( ItemEvent e )
				{
					// Acts only on the SELECTED event of a change made while the popup is open.
					// This filters out the DESELECTED event as well as selections made in code by
					// update or by rebuilding the list.
					if ( e.getStateChange() != ItemEvent.SELECTED || !rangeComboBox.isPopupVisible() )
					{
						return;
					}
					Object item = BasicSettingsPanel.this.getRangeComboBox().getSelectedItem();
					if ( !(item instanceof VTEXDmmRangeEnum) )
					{
						// user deselected, not set
						return;
					}
					final VTEXDmmRangeEnum setting = (VTEXDmmRangeEnum)item;
					// Locks the function buttons and the option and digits combos, but not this
					// combo or the input combo.
					BasicSettingsPanel.this.setEnabled( false );
					BasicSettingsPanel.this.getFunctionButtons().setEnabled( false );
					BasicSettingsPanel.this.getFunctionOptionBox().setEnabled( false );
					BasicSettingsPanel.this.getResolutionComboBox().setEnabled( false );
					BasicSettingsPanel.this.sfpCalls.progressStart();
					new SwingWorker<Void, Void>()
					{
						@Override
						public Void doInBackground() throws IOException
						{
							final Client client = BasicSettingsPanel.this.sfpCalls.getConnectedClient();
							final int slot = BasicSettingsPanel.this.sfpCalls.getSlot();
							DmmCore.setRange( client, slot, setting );
							return null;
						}

						@Override
						public void done()
						{
							BasicSettingsPanel.this.sfpCalls.progressFinish();
							// Controls are re-enabled before get, so they come back even when the
							// write failed. The combo then keeps showing the rejected range until
							// the next update.
							BasicSettingsPanel.this.setEnabled( true );
							BasicSettingsPanel.this.getFunctionButtons().setEnabled( true );
							BasicSettingsPanel.this.getFunctionOptionBox().setEnabled( true );
							BasicSettingsPanel.this.getResolutionComboBox().setEnabled( true );
							try
							{
								get();
							}
							catch ( InterruptedException e )
							{
								// should never get here
							}
							catch ( ExecutionException e )
							{
								BasicSettingsPanel.this.sfpCalls.statusWarning( "Failed to set range: " + PlatformCore.getMessage( e ) );
							}
						}
					}.execute();
				}
			};
			this.setEnabled( false );
		}
		return rangeItemListener;
	}

	/**
	 * This method initializes resolutionComboBox
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getResolutionComboBox()
	{
		if ( resolutionComboBox == null )
		{
			// Starts empty; init fills it with the digits choices for the hardware revision.
			resolutionComboBox = new JComboBox();
			resolutionComboBox.setPreferredSize( new Dimension( 80, 20 ) );
			resolutionComboBox.setMaximumSize( new Dimension( 80, 20 ) );
			resolutionComboBox.addItemListener( this.getResolutionItemListener() );
			resolutionComboBox.setEnabled( false );
		}
		return resolutionComboBox;
	}

	/**
	 * This method initializes temperatureResolutionComboBox
	 *
	 * @return ex.swing.UpdatableComboBox<ex.dmm.DmmCore.TemperatureResolutionEnum>
	 */
	private UpdatableComboBox<TemperatureResolutionEnum> getTemperatureResolutionComboBox()
	{
		if ( temperatureResolutionComboBox == null )
		{
			// The empty array means no choices until update(TemperatureSettings) fills them; the
			// setter given here writes a chosen entry through DmmCore.setResolution.
			temperatureResolutionComboBox = new UpdatableComboBox<TemperatureResolutionEnum>(
				this.sfpCalls,
				new TemperatureResolutionEnum[]{},
				"Resolution",
				new UpdatableComboBox.Setter<TemperatureResolutionEnum>()
				{
					@Override
					public void set( TemperatureResolutionEnum val ) throws Exception
					{
						// doubleValue turns the chosen entry into the numeric resolution sent to
						// the device.
						DmmCore.setResolution( BasicSettingsPanel.this.sfpCalls.getConnectedClient(), BasicSettingsPanel.this.sfpCalls.getSlot(), val.doubleValue() );
					}
				} );
			temperatureResolutionComboBox.setPreferredSize( new Dimension( 80, 20 ) );
			temperatureResolutionComboBox.setMaximumSize( new Dimension( 80, 20 ) );
			temperatureResolutionComboBox.setEnabled( false );
			// Hidden until updateFunctionDependents sees the temperature function.
			temperatureResolutionComboBox.setVisible( false );
		}
		return temperatureResolutionComboBox;
	}

	/**
	 * Fill the resolution choices according to the hardware revision
	 */
	public void init()
	{
		// Reads DmmCore.hwrev, so call this once the hardware revision is set and before
		// update(BasicSettings), which reads the first entry. Revision B gets DigitsEnumB and
		// every other revision gets DigitsEnumA.
		this.getResolutionComboBox().removeAllItems();
		if ( DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB )
		{
			for ( DigitsEnumB resolution : DigitsEnumB.values() )
			{
				this.getResolutionComboBox().addItem( resolution );
			}
		}
		else
		{
			for ( DigitsEnumA resolution : DigitsEnumA.values() )
			{
				this.getResolutionComboBox().addItem( resolution );
			}
		}
	}

	/**
	 * Subscriber that is called when the resolution changes
	 *
	 * @return
	 */
	private ItemListener getResolutionItemListener()
	{
		if ( resolutionItemListener == null )
		{

			resolutionItemListener = new ItemListener()
			{
				@Override
				public void itemStateChanged( ItemEvent e )
				{
					// Same SELECTED and open-popup filter as the range listener, so refreshes from
					// update never trigger a write.
					if ( e.getStateChange() != ItemEvent.SELECTED || !resolutionComboBox.isPopupVisible() )
					{
						return;
					}
					Object item = BasicSettingsPanel.this.getResolutionComboBox().getSelectedItem();
					if ( !(item instanceof DigitsEnumInterface) )
					{
						// user deselected, not set
						return;
					}
					final DigitsEnumInterface digits = (DigitsEnumInterface)item;
					// A range and a function must both be selected. The range is only checked,
					// while the function is sent along with the digits.
					item = BasicSettingsPanel.this.getRangeComboBox().getSelectedItem();
					if ( !(item instanceof VTEXDmmRangeEnum) )
					{
						// user deselected, not set
						return;
					}
					item = BasicSettingsPanel.this.getFunctionButtons().getSelectedItem();
					if ( !(item instanceof VTEXDmmFunctionEnum) )
					{
						// user deselected, not set
						return;
					}
					final VTEXDmmFunctionEnum func = (VTEXDmmFunctionEnum)item;
					// Locks the function buttons and the option and range combos during the write;
					// the digits and input combos stay enabled.
					BasicSettingsPanel.this.setEnabled( false );
					BasicSettingsPanel.this.getFunctionButtons().setEnabled( false );
					BasicSettingsPanel.this.getFunctionOptionBox().setEnabled( false );
					BasicSettingsPanel.this.getRangeComboBox().setEnabled( false );
					BasicSettingsPanel.this.sfpCalls.progressStart();
					new SwingWorker<Void, Void>()
					{
						@Override
						public Void doInBackground() throws Exception
						{
							DmmCore.setDigits(
								BasicSettingsPanel.this.sfpCalls.getConnectedClient(),
								BasicSettingsPanel.this.sfpCalls.getSlot(),
								digits,
								func );
							return null;
						}

						@Override
						public void done()
						{
							BasicSettingsPanel.this.sfpCalls.progressFinish();
							BasicSettingsPanel.this.setEnabled( true );
							BasicSettingsPanel.this.getFunctionButtons().setEnabled( true );
							BasicSettingsPanel.this.getFunctionOptionBox().setEnabled( true );
							BasicSettingsPanel.this.getRangeComboBox().setEnabled( true );
							try
							{
								get();
							}
							catch ( InterruptedException e )
							{
								// should never get here
							}
							catch ( ExecutionException e )
							{
								BasicSettingsPanel.this.sfpCalls.statusWarning( "Failed to set resolution: " + PlatformCore.getMessage( e ) );
							}
						}
					}.execute();
				}
			};
			this.setEnabled( false );
		}
		return resolutionItemListener;
	}

	/**
	 * This method initializes functionOptionBox
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getFunctionOptionBox()
	{
		if ( functionOptionBox == null )
		{
			functionOptionBox = new JComboBox();
			functionOptionBox.setPreferredSize( COMBOBOX_PREFERRED_SIZE );
			functionOptionBox.setMaximumSize( COMBOBOX_PREFERRED_SIZE );
			// With no function selected at construction, the list starts empty and the placeholder
			// is put into the combo's editor.
			Object item = this.getFunctionButtons().getSelectedItem();
			if ( item instanceof VTEXDmmFunctionEnum )
			{
				for ( VTEXDmmFunctionOptionEnum setting : DmmCore.optionsFor( (VTEXDmmFunctionEnum)item ) )
				{
					functionOptionBox.addItem( setting );
				}
			}
			else
			{
				functionOptionBox.getEditor().setItem( NO_ITEM );
			}
			functionOptionBox.addItemListener( this.getFunctionOptionItemListener() );
			functionOptionBox.setEnabled( false );
		}
		return functionOptionBox;
	}

	/**
	 * Subscriber that is called when function option changes
	 *
	 * @return
	 */
	private ItemListener getFunctionOptionItemListener()
	{
		if ( functionOptionItemListener == null )
		{
			functionOptionItemListener = new ItemListener()
			{
				@Override
				public void itemStateChanged( ItemEvent e )
				{
					// Same SELECTED and open-popup filter as the other combos, so only a choice
					// made from the open list is written.
					if ( e.getStateChange() != ItemEvent.SELECTED || !functionOptionBox.isPopupVisible() )
					{
						return;
					}
					Object item = BasicSettingsPanel.this.getFunctionOptionBox().getSelectedItem();
					if ( !(item instanceof VTEXDmmFunctionOptionEnum) )
					{
						// user deselected, not set
						return;
					}
					final VTEXDmmFunctionOptionEnum setting = (VTEXDmmFunctionOptionEnum)item;
					// Locks the function buttons and the range and digits combos during the write;
					// the input combo stays enabled.
					BasicSettingsPanel.this.setEnabled( false );
					BasicSettingsPanel.this.getFunctionButtons().setEnabled( false );
					BasicSettingsPanel.this.getRangeComboBox().setEnabled( false );
					BasicSettingsPanel.this.getResolutionComboBox().setEnabled( false );
					BasicSettingsPanel.this.sfpCalls.progressStart();
					new SwingWorker<Void, Void>()
					{
						@Override
						public Void doInBackground() throws IOException
						{
							final Client client = BasicSettingsPanel.this.sfpCalls.getConnectedClient();
							final int slot = BasicSettingsPanel.this.sfpCalls.getSlot();
							DmmCore.setFunctionOption( client, slot, setting );
							return null;
						}

						@Override
						public void done()
						{
							BasicSettingsPanel.this.sfpCalls.progressFinish();
							BasicSettingsPanel.this.setEnabled( true );
							BasicSettingsPanel.this.getFunctionButtons().setEnabled( true );
							BasicSettingsPanel.this.getRangeComboBox().setEnabled( true );
							BasicSettingsPanel.this.getResolutionComboBox().setEnabled( true );
							try
							{
								get();
							}
							catch ( InterruptedException e )
							{
								// should never get here
							}
							catch ( ExecutionException e )
							{
								BasicSettingsPanel.this.sfpCalls.statusWarning( "Failed to set function option: " + PlatformCore.getMessage( e ) );
							}
						}
					}.execute();
				}
			};
			this.setEnabled( false );
		}
		return functionOptionItemListener;
	}

	/**
	 * Subscriber that is called when the input select changes
	 *
	 * @return
	 */
	private ItemListener getInputItemListener()
	{
		if ( inputItemListener == null )
		{
			inputItemListener = new ItemListener()
			{
				@Override
				public void itemStateChanged( ItemEvent e )
				{
					if ( e.getStateChange() != ItemEvent.SELECTED || !inputComboBox.isPopupVisible() )
					{
						return;
					}
					Object item = BasicSettingsPanel.this.getInputComboBox().getSelectedItem();
					if ( !(item instanceof VTEXDmmInputSelectEnum) )
					{
						// user deselected, not set
						return;
					}
					final VTEXDmmInputSelectEnum setting = (VTEXDmmInputSelectEnum)item;
					// Only the panel itself is disabled here; every child control stays enabled
					// while the input write runs.
					BasicSettingsPanel.this.setEnabled( false );
					BasicSettingsPanel.this.sfpCalls.progressStart();
					new SwingWorker<Void, Void>()
					{
						@Override
						public Void doInBackground() throws IOException
						{
							final Client client = BasicSettingsPanel.this.sfpCalls.getConnectedClient();
							final int slot = BasicSettingsPanel.this.sfpCalls.getSlot();
							DmmCore.setInput( client, slot, setting );
							return null;
						}

						@Override
						public void done()
						{
							BasicSettingsPanel.this.sfpCalls.progressFinish();
							BasicSettingsPanel.this.setEnabled( true );
							try
							{
								get();
							}
							catch ( InterruptedException e )
							{
								// should never get here
							}
							catch ( ExecutionException e )
							{
								BasicSettingsPanel.this.sfpCalls.statusWarning( "Failed to set input select: " + PlatformCore.getMessage( e ) );
							}
						}
					}.execute();
				}
			};
			this.setEnabled( false );
		}
		return inputItemListener;
	}

	/**
	 * A set of toggle buttons that acts like a radio group which can also be emptied: selecting
	 * one clears the others, and clicking the selected one leaves none selected. It keeps its own
	 * listener list and forwards the buttons' item events to it.
	 */
	private class ButtonSelectPanel extends JPanel
	{
		private static final long serialVersionUID = -1L;
		private List<SelectButton> buttons = null;
		private Object[] options = null;
		private Icon[] icons = null;
		private Collection<ItemListener> itemListeners = new ArrayList<ItemListener>();

		public ButtonSelectPanel( Object[] options, Icon[] icons )
		{
			// Defaults to three columns.
			this( options, icons, 3 );
		}

		public ButtonSelectPanel( Object[] options, Icon[] icons, int cols )
		{
			super();
			this.options = options;
			this.icons = icons;
			super.setLayout( new GridBagLayout() );
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets( 2, 2, 2, 2 );
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1.0;
			c.weighty = 1.0;
			// Buttons fill each row left to right and wrap after cols columns. With nine buttons
			// and three columns the fifth button, index 4, lands at column 1, row 1.
			for ( SelectButton b : this.getButtons() )
			{
				super.add( b, c );
				c.gridx++;
				if ( c.gridx >= cols )
				{
					c.gridx = 0;
					c.gridy++;
				}
			}
		}

		/**
		 * A toggle button that carries the option object it stands for and listens to its own
		 * state changes.
		 */
		private class SelectButton extends JToggleButton implements ItemListener
		{
			private static final long serialVersionUID = -1L;
			private Object item;

			public SelectButton( Object o, Icon i )
			{
				super( i );
				super.setPreferredSize( new Dimension( i.getIconWidth() + 8, i.getIconHeight() + 8 ) );
				this.item = o;
				super.addItemListener( this );
			}

			public SelectButton( Object o )
			{
				super( o.toString() );
				this.item = o;
				super.addItemListener( this );
			}

			@Override
			public void itemStateChanged( ItemEvent e )
			{
				// Selecting this button clears every sibling, and each cleared sibling then runs
				// this method itself in the deselected state.
				if ( this.isSelected() )
				{
					for ( SelectButton b : getButtons() )
					{
						if ( b != this )
						{
							b.setSelected( false );
						}
					}
				}
				// A button cleared because a sibling was selected does not forward its DESELECTED
				// event, so listeners run once for one click.
				if ( !this.isSelected() && ButtonSelectPanel.this.getSelectedItem() != null )
				{
					return;
				}
				// When the user clears the only selected button, getSelectedItem is null and the
				// DESELECTED event is forwarded, so listeners must check the selection themselves.
				for ( ItemListener al : itemListeners )
				{
					al.itemStateChanged( e );
				}
			}

			public Object getItem()
			{
				return item;
			}
		}

		/**
		 * Built once from options and icons. An icon is used only when the array has a non-null
		 * entry at that index; otherwise the button shows the option's toString text.
		 */
		private List<SelectButton> getButtons()
		{
			SelectButton b = null;
			if ( this.buttons == null )
			{
				this.buttons = new ArrayList<SelectButton>();
				for ( int i = 0; i < this.options.length; i++ )
				{
					if ( this.icons != null && this.icons.length > i && this.icons[i] != null )
					{
						b = new SelectButton( this.options[i], this.icons[i] );
					}
					else
					{
						b = new SelectButton( this.options[i] );
					}
					b.setName( "BlackButton" );
					this.buttons.add( b );
				}
			}
			return this.buttons;
		}

		/**
		 * Returns the first selected button's item, or null when none is selected; the sibling
		 * clearing keeps at most one button selected.
		 */
		public Object getSelectedItem()
		{
			for ( SelectButton b : getButtons() )
			{
				if ( b.isSelected() )
				{
					return b.getItem();
				}
			}
			return null;
		}

		/**
		 * Matches each button's item by equals, so an object that matches no button, such as the
		 * placeholder or null, changes nothing. After selecting it calls itemStateChanged with a
		 * null event. Listeners must therefore accept a null event, and they may run twice when
		 * the state also changed.
		 */
		public void setSelectedItem( Object o )
		{
			for ( SelectButton b : getButtons() )
			{
				if ( b.getItem().equals( o ) )
				{
					b.setSelected( true );
					b.itemStateChanged( null );
					return;
				}
			}
		}

		/**
		 * These listeners belong to this panel rather than JPanel's event list and receive only
		 * the events the buttons forward.
		 */
		public void addItemListener( ItemListener al )
		{
			this.itemListeners.add( al );
		}

		public void removeItemListener( ItemListener al )
		{
			this.itemListeners.remove( al );
		}

		/**
		 * Toggles each button but does not call super, so the panel's own enabled flag never
		 * changes.
		 */
		@Override
		public void setEnabled( boolean b )
		{
			for ( SelectButton sb : getButtons() )
			{
				sb.setEnabled( b );
			}
		}
	}

	/**
	 * Listener interface that's called when the function changes due to user action (not by loaded settings)
	 */
	public interface FunctionChangeListener
	{
		/**
		 * Called when the function has been changed.
		 */
		void functionChanged( VTEXDmmFunctionEnum setting );
	}
}
