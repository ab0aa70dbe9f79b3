/*
 * Lets a user build a DMM sweep string in a modal dialog, where each channel with at least one
 * function becomes a table row holding an enabled flag, the channel, a chosen DMM config and a
 * break-before-make flag. Configs are grouped by function, or by transducer type for temperature,
 * and a filter combo plus a match-only check decide which rows are shown and which configs each
 * row may pick. setState parses an existing sweep string into the rows, getSweepString writes the
 * enabled rows back out, and showWizard joins them around a blocking setVisible call. The full row
 * list is built once and shared with the table model, so edits made in any filtered view persist.
 */
package ex.scanner.configuration;

import ex.scanner.configuration.Scanlist.DmmConfig;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.swing.CellEditTable;
import ex.swing.CellEditTable.CellEditorModel;
import ex.switchx.configuration.Multiwire;
import ex.util.Arrays;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

public class SweepWizard extends JDialog {
	
	private static final long serialVersionUID = -1L;
	
	/**
	 * Records which button closed the dialog; it stays null if the window is closed some other
	 * way, which showWizard treats like a cancel.
	 */
	public enum InputMode {
		OK				("OK"),
		CANCEL			("Cancel");
		
		private String string;

		private InputMode(String string) {this.string = string;}
		
		public String toString() {return string;}
	}
	
	private static final String[] columnNames 		= {"Enabled", "Channel", "DMM Config", "Break Before Make"};
	private static final String allChannels			= "All Channels";
	private static final String[] columnTips		= {
		"Enable this channel in the scanlist",
		"The channel name",
		"The DMM Configration to use when measuring the channel",
		"When checked, this channel will always be fully disconnected before " +
		"connecting the next channel. Unchecking increases speed but risks " +
		"momentarily connecting two channels to each other."
	};
	/**
	 * Functions left out of both the config map and the filter box; configs using the first two
	 * are dropped, and temperature configs are keyed by their transducer type instead.
	 */
	private static final Object[] exclude	= {
		VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCCurrent,
		VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCVolts,
		VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature
	};
	
	private JScrollPane						scrollPane				= null;
	private CellEditTable					table					= null;
	private DefaultTableModel				model					= null;
	private Collection<Multiwire>	channels				= null;
	/**
	 * Config lists keyed by either a VTEXDmmFunctionEnum or a VTEXDmmTransducerTypeEnum; the
	 * filter box offers these same key objects, so the identity test filter == key in
	 * configsForChannel can match.
	 */
	private Map<Object, List<DmmConfig>>	configs					= null;
	private InputMode						inputMode				= null;
	private JPopupMenu						menu					= null;
	private JMenu							configMenu				= null;
	private JMenuItem						enableItem				= null;
	private JMenuItem						disableItem				= null;
	private JMenuItem						enableBbmItem			= null;
	private JMenuItem						disableBbmItem			= null;
	private ActionListener					menuListener			= null;
	private Container						backPane				= null;
	private JPanel							filterPanel				= null;
	private JPanel							channelsPanel			= null;
	private JPanel							buttonPanel				= null;
	private AbstractButton					okButton				= null;
	private AbstractButton					cancelButton			= null;
	private JComboBox						filterBox				= null;
	private JCheckBox						matchingOnlyCheck		= null;
	/**
	 * Every channel row, built once; the model's data vector holds a filtered subset of these same
	 * Vector objects.
	 */
	private Vector<Vector<Object>>			allRows					= null;
	
	public SweepWizard(Frame owner,
			Collection<Multiwire> channels, DmmConfig[] configs) {
		super(owner, "Sweep Wizard", true);
		
		this.channels = new ArrayList<Multiwire>();
		// Channels with no functions are dropped, so they never get a row.
		for (Multiwire ch : channels)
			if (ch.functions.length > 0)
				this.channels.add(ch);
		
		this.configs = new HashMap<Object, List<DmmConfig>>();
		for (VTEXDmmFunctionEnum f : VTEXDmmFunctionEnum.values())
			if (!Arrays.contains(exclude, f))
				this.configs.put(f, new ArrayList<DmmConfig>());
		for (VTEXDmmTransducerTypeEnum t : VTEXDmmTransducerTypeEnum.values())
			if (!Arrays.contains(exclude, t))
				this.configs.put(t, new ArrayList<DmmConfig>());
		for (DmmConfig config : configs) {
			// Temperature is excluded as a key, so temperature configs go into the list for their
			// transducer type; configs whose function is one of the other excluded values fail
			// containsKey and are dropped.
			if (config.function == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature)
				this.configs.get(config.transducer).add(config);
			else if (this.configs.containsKey(config.function))
				this.configs.get(config.function)	 .add(config);
		}
		
		// The lazy getters build the whole component tree from this one call, and pack runs after
		// the content is set so the dialog fits the scroll pane's 500x300 preferred size.
		setContentPane(getBackPane());
		setResizable(true);
		pack();
		setLocationRelativeTo(owner);
	}
	
	public InputMode getInputMode() {
		return inputMode;
	}
	
	/**
	 * Lets a caller reuse a dialog so that a later close without a button press reads as null
	 * again.
	 */
	public void clearInputMode() {
		inputMode = null;
	}



	private Container getBackPane() {
		if (backPane == null) {
			backPane = Box.createVerticalBox();
			
			backPane.add(getFilterPanel());
			backPane.add(new JSeparator());
			backPane.add(getChannelsPanel());
			backPane.add(new JSeparator());
			backPane.add(getButtonPanel());
		}
		return backPane;
	}

	private JPanel getFilterPanel() {
		if (filterPanel == null) {
			filterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			filterPanel.setName("GradientOnlyPanel");
			
			filterPanel.add(new JLabel("Filter channels by available function: "));
			filterPanel.add(getFilterBox());
			filterPanel.add(getMatchingOnlyCheck());
		}
		return filterPanel;
	}
	
	/**
	 * Entries follow the config map's keys, preceded by the allChannels string; any change of
	 * selection rebuilds the table.
	 */
	private JComboBox getFilterBox() {
		if (filterBox == null) {
			filterBox = new JComboBox();
			
			filterBox.addItem(allChannels);
			for (VTEXDmmFunctionEnum	f : VTEXDmmFunctionEnum.values())
				if (!Arrays.contains(exclude, f))
					filterBox.addItem(f);
			for (VTEXDmmTransducerTypeEnum t : VTEXDmmTransducerTypeEnum.values())
				if (!Arrays.contains(exclude, t))
					filterBox.addItem(t);
			
			filterBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					updateTable();
				}});
		}
		return filterBox;
	}
	
	/**
	 * Toggling rebuilds the table because configsForChannel reads this check each time it builds a
	 * row's combo list.
	 */
	private JCheckBox getMatchingOnlyCheck() {
		if (matchingOnlyCheck == null) {
			matchingOnlyCheck = new JCheckBox("Only show configs using this function");
			
			matchingOnlyCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					updateTable();
				}});
		}
		return matchingOnlyCheck;
	}
	
	private JPanel getChannelsPanel() {
		if (channelsPanel == null) {
			channelsPanel = new JPanel();
			channelsPanel.setLayout(new GridBagLayout());
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill						= GridBagConstraints.BOTH;
			c.weightx					= 1.0f;
			c.weighty					= 1.0f;
			
			channelsPanel.add(getScrollPane(), c);
		}
		return channelsPanel;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.setName("GradientOnlyPanel");
			
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
		}
		return buttonPanel;
	}

	private AbstractButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton(InputMode.OK.toString());
			okButton.setName("GreenButton");
			okButton.setPreferredSize(new Dimension(100, 20));
			
			// inputMode is set before hiding because setVisible(true) in showWizard returns once
			// the modal dialog is hidden, and the result is read right after.
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					inputMode = InputMode.OK;
					setVisible(false);
				}});
		}
		return okButton;
	}

	private AbstractButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(InputMode.CANCEL.toString());
			cancelButton.setName("RedButton");
			cancelButton.setPreferredSize(new Dimension(100, 20));
			
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					inputMode = InputMode.CANCEL;
					setVisible(false);
				}});
		}
		return cancelButton;
	}

	public JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(getTable());
			scrollPane.setMinimumSize(new Dimension(500, 300));
			scrollPane.setPreferredSize(new Dimension(500, 300));
		}
		return scrollPane;
	}
	
	/**
	 * Editor that refuses every edit; it is installed on the channel column, which the model also
	 * reports as not editable.
	 */
	private class ReadOnlyEditor implements TableCellEditor {
		public Component	getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {return null;}
		public void			addCellEditorListener		(CellEditorListener l) {}
		public void			cancelCellEditing			() {}
		public Object		getCellEditorValue			() {return null;}
		public boolean		isCellEditable				(EventObject anEvent) {return false;}
		public void			removeCellEditorListener	(CellEditorListener l) {}
		public boolean		shouldSelectCell			(EventObject anEvent) {return false;}
		public boolean		stopCellEditing				() {return false;}
	}
	
	public CellEditTable getTable() {
		if (table == null) {
			table = new CellEditTable(getModel());
			table.setToolTips(columnTips);
			table.getColumnModel().getColumn(1).setCellEditor(new ReadOnlyEditor());
			
			// The popup trigger can come on press or on release depending on the platform, so both
			// are checked; the config submenu is rebuilt for the current selection before it is
			// shown.
			table.addMouseListener(new MouseAdapter() {								
				public void mousePressed (MouseEvent e) {maybeShow(e);}
				public void mouseReleased(MouseEvent e) {maybeShow(e);}
				
				private void maybeShow(MouseEvent e) {
					if (e.isPopupTrigger()) {
						populateConfigMenu();
						getMenu().show(e.getComponent(), e.getX(), e.getY());
					}
				}});
			
			// The first call builds allRows through getAllRows and fills the model.
			updateTable();
		}
		return table;
	}
	
	/**
	 * New rows start disabled with BBM on. Because configsForChannel returns a HashSet, the first
	 * config is whichever the set iterates first, not a defined order; it is null when the channel
	 * has no usable config.
	 */
	private Vector<Object> buildChannel(Multiwire ch) {
		Vector<Object> v = new Vector<Object>();
		
		// Row: enabled flag, channel, first available config, break-before-make
		v.add(new Boolean(false));
		v.add(ch);
		Collection<DmmConfig> configs = configsForChannel(ch);
		v.add(configs.size() > 0 ? configs.toArray()[0] : null);
		v.add(new Boolean(true));
		
		return v;
	}
	
	public DefaultTableModel getModel() {
		if (model == null) {
			model = new DefaultTableModel(columnNames, 0) {
				private static final long serialVersionUID = -1L;
				private final Class<?>[] classes = {
					Boolean.class,
					Multiwire.class,
					DmmConfig.class,
					Boolean.class
				};
				
				// JTable renders the Boolean columns as check boxes.
				public Class<?> getColumnClass(int c) {return classes[c];}
				
				// A row without any config is locked entirely, so it can never be enabled;
				// otherwise every column but the channel is editable.
				public boolean isCellEditable(int row, int col) {
					if (getValueAt(row, 2) == null)
						return false;
					
					return (col != 1);
				}
				
				// Reads from the shared row vectors and shows the channel and the config by name
				// rather than as objects; null cells pass through unchanged. If column 2 holds
				// something other than a DmmConfig, the raw value is returned after the trace is
				// printed.
				public Object getValueAt(int row, int col) {
					Object val = getRows().get(row).get(col);
					if (val == null)
						return val;
					
					switch (col) {
					case 1:		return ((Multiwire)		val).name;
					case 2:		try {return ((DmmConfig)			val).name;} catch (ClassCastException e) {e.printStackTrace(); break;}
					}
					
					return val;
				}
			};
		}
		return model;
	}
	
	/**
	 * Rebuilds the visible rows from allRows. The model's rows are emptied and the old per-row
	 * editors detached, then each row passing the filter is re-added with a combo editor keyed to
	 * its new index. Example: with a filter that two of five channels support, those two rows land
	 * at indices 0 and 1 with editors at the same indices.
	 */
	private void updateTable() {
		getRows().clear();
		getTable().setRowEditorModel(null);
		getModel().fireTableDataChanged();
		
		// Show the rows matching the filter, each with a combo box editor of its available configs
		Object tFilter = getFilterBox().getSelectedItem();
		CellEditorModel rm = new CellEditorModel();
		for (Vector<Object> row : getAllRows()) {
			Multiwire ch = (Multiwire) row.get(1);
			// The allChannels string shows every row; otherwise the filter is mapped through
			// DmmConfig.bplChanForFunc and the channel must list the result among its functions.
			if (tFilter.equals(allChannels) || Arrays.contains(ch.functions, DmmConfig.bplChanForFunc(tFilter))) {
				DmmConfig[] confs = configsForChannel(ch).toArray(new DmmConfig[0]);
				// The editor is registered at the current size before the add, which is exactly
				// the index the row is about to take.
				rm.addEditor(getRows().size(), 2, new DefaultCellEditor(new JComboBox(confs)));
				// The same Vector from allRows is added, so edits in the table carry back to it.
				getRows().add(row);
				// Fills in a missing config when the current set offers one; an existing choice is
				// kept even if it is no longer in confs.
				if (row.get(2) == null && confs.length > 0)
					row.set(2, confs[0]);
			}
		}
		
		// Hand the per-row editors to the table and finally fire a model change
		getTable().setRowEditorModel(rm);
		getModel().fireTableDataChanged();
	}
	
	/**
	 * Unions the lists of every key whose function the channel supports. With the match-only check
	 * off the filter doesn't matter; with it on, only the key equal to the selected filter
	 * contributes, unless the filter is allChannels. Example: check on and filter set to a
	 * function F that the channel supports gives only the configs under F.
	 */
	private Collection<DmmConfig> configsForChannel(Multiwire ch) {
		Set<DmmConfig> confs		= new HashSet<DmmConfig>();
		boolean			matchOnly	= getMatchingOnlyCheck().isSelected();
		Object			filter  	= getFilterBox().getSelectedItem();

		for (Object key : configs.keySet())
			if (Arrays.contains(ch.functions, DmmConfig.bplChanForFunc(key))
					&& (matchOnly &&
							(filter == key ||
							 filter.equals(allChannels)) || !matchOnly))
				confs.addAll(configs.get(key));
		
		return confs;
	}

	/**
	 * Built once from the constructor's channel list; the inner getAllRows call sees the field
	 * already set, so it doesn't recurse further.
	 */
	private Vector<Vector<Object>> getAllRows() {
		if (allRows == null) {
			allRows = new Vector<Vector<Object>>();
			for (Multiwire ch : channels)
				getAllRows().add(buildChannel(ch));
		}
		return allRows;
	}
	
	/**
	 * The model's own data vector, so clearing or adding here changes the table's rows directly;
	 * the unchecked cast treats each row as a Vector<Object>.
	 */
	private Vector<Vector<Object>> getRows() {
		return (Vector) getModel().getDataVector();
	}
	
	private JPopupMenu getMenu() {
		if (menu == null) {
			menu = new JPopupMenu();
			
			menu.add(getEnableItem   ());
			menu.add(getDisableItem  ());
			menu.add(getConfigMenu   ());
			menu.add(getEnableBbmItem ());
			menu.add(getDisableBbmItem());
		}
		return menu;
	}
	
	private JMenuItem getEnableItem() {
		if (enableItem == null) {
			enableItem = new JMenuItem("Enable selected");
			enableItem.addActionListener(getMenuListener());
			enableItem.setMnemonic('e');
		}
		return enableItem;
	}
	
	private JMenuItem getDisableItem() {
		if (disableItem == null) {
			disableItem = new JMenuItem("Disable selected");
			disableItem.addActionListener(getMenuListener());
			disableItem.setMnemonic('d');
		}
		return disableItem;
	}
	
	private JMenuItem getEnableBbmItem() {
		if (enableBbmItem == null) {
			enableBbmItem = new JMenuItem("Enable BBM");
			enableBbmItem.addActionListener(getMenuListener());
			enableBbmItem.setMnemonic('b');
		}
		return enableBbmItem;
	}
	
	private JMenuItem getDisableBbmItem() {
		if (disableBbmItem == null) {
			disableBbmItem = new JMenuItem("Disable BBM");
			disableBbmItem.addActionListener(getMenuListener());
			disableBbmItem.setMnemonic('m');
		}
		return disableBbmItem;
	}
	
	/**
	 * One listener shared by the four fixed items and every config item. The action command picks
	 * the branch, and anything that isn't one of the fixed items' commands is taken as a config
	 * name.
	 */
	private ActionListener getMenuListener() {
		if (menuListener == null)
			menuListener = new ActionListener() {public void actionPerformed(ActionEvent e) {
				// Enable skips rows the model locks for lack of a config, while disable and the
				// two BBM items set the cell regardless.
				if (e.getActionCommand() == getEnableItem().getActionCommand()) {
					// Enable the selected channels
					for (int r : getTable().getSelectedRows())
						if (getTable().isCellEditable(r, 0))
							getTable().setValueAt(true, r, 0);
				} else if (e.getActionCommand() == getDisableItem().getActionCommand()) {
					// Disable the selected channels
					for (int r : getTable().getSelectedRows())
						getTable().setValueAt(false, r, 0);
				} else if (e.getActionCommand() == getEnableBbmItem().getActionCommand()) {
					// Enable break-before-make on the selected channels
					for (int r : getTable().getSelectedRows())
						getTable().setValueAt(true, r, 3);
				} else if (e.getActionCommand() == getDisableBbmItem().getActionCommand()) {
					// Disable break-before-make on the selected channels
					for (int r : getTable().getSelectedRows())
						getTable().setValueAt(false, r, 3);
				} else {
					// Apply the chosen config to the selected channels
					for (int r : getTable().getSelectedRows())
						for (List<DmmConfig> l : configs.values())
							for (DmmConfig c : l)
								if (c.name.equals(e.getActionCommand()))
									getTable().setValueAt(c, r, 2);
				}
			}};
		return menuListener;
	}

	private JMenu getConfigMenu() {
		if (configMenu == null) {
			configMenu = new JMenu("Configure selected...");
			configMenu.setMnemonic('c');
		}
		return configMenu;
	}
	
	/**
	 * Offers only configs that every selected row could use: the first row's set is copied, then
	 * each later row's set is intersected through retainAll, which relies on DmmConfig equality.
	 * Example: rows allowing {a,b,c} and {b,c,d} leave b and c. With nothing selected the list
	 * stays empty and a disabled placeholder is shown.
	 */
	private void populateConfigMenu() {
		
		getConfigMenu().removeAll();
		
		// Build up set of common configurations among the selected channels
		Collection<DmmConfig> configs = new ArrayList<DmmConfig>();
		boolean first = true;
		for (int r : getTable().getSelectedRows()) {
			Collection<DmmConfig> c = configsForChannel((Multiwire) getRows().get(r).get(1));
			if (c != null) {
				if (first) {
					configs.addAll(c);
					first = false;
				} else
					configs.retainAll(c);
			}
		}
		
		if (configs.size() == 0) {
			JMenuItem i = new JMenuItem("No configs are available all selected channels");
			i.setEnabled(false);
			i.addActionListener(getMenuListener());
			getConfigMenu().add(i);
		} else
			for (DmmConfig dc : configs) {
				JMenuItem i = new JMenuItem(dc.name);
				i.addActionListener(getMenuListener());
				getConfigMenu().add(i);
			}
	}
	
	/**
	 * Linear search over all groups; the first config whose name matches wins.
	 */
	private DmmConfig configByName(String c) {
		// Find the configuration given the config name
		for (List<DmmConfig> l : configs.values())
			for (DmmConfig conf : l)
				if (conf.name.equals(c))
					return conf;
		
		return null;
	}
	
	/**
	 * Matches exact names among the kept channels only, so setState reports a channel with no
	 * functions as invalid.
	 */
	private Multiwire channelByName(String c) {
		// Find the channel given the channel name
		for (Multiwire ch : channels)
			if (ch.name.equals(c))
				return ch;
		
		return null;
	}
	
	/**
	 * Parses a sweep string of ';'-separated substeps, each a ','-separated list of channel=config
	 * pairs, into the rows. Enabled flags are cleared first on every row, including rows the
	 * filter hides; configs and BBM flags change only for named channels. Example:
	 * "A=c1,B=c2;C=c3" enables A with BBM off and B and C with BBM on.
	 */
	public void setState(String sweep) throws Exception {
		// Default all channels to not-selected
		for (Vector<Object> row : getAllRows())
			row.set(0, new Boolean(false));
		
		// An empty string leaves every channel disabled.
		if (sweep.length() < 1)
			return;
		
		// Parse the sweep string and look for channels,
		// configs, and BBM settings
		String[] substeps = sweep.split(";");
		for (String substep : substeps) {
			String[] subsubs = substep.split(",");
			for (int j = 0; j < subsubs.length; ++j) {
				// Doubled separators produce empty pieces: "A=c1;;B=c2" gives a middle "" that
				// split(",") returns as one empty piece, which is rejected here.
				if (subsubs[j].length() < 1)
					throw new Exception("Empty sweep substep");
				String[] chans = subsubs[j].split("=");
				// A missing '=' and an extra '=' both give a count other than 2.
				if (chans.length != 2)
					throw new Exception("Invalid sweep substep");
				Multiwire ch 	= channelByName(chans[0]);
				DmmConfig config = configByName(chans[1]);
				// Only the last channel of a ';'-separated substep breaks before make
				Boolean bbm = j == subsubs.length - 1;
				if (ch   == null) throw new Exception("Channel " + chans[0] + " is invalid");
				if (config == null) throw new Exception("Config "  + chans[1] + " is invalid");
				// Now we have the potentially valid result from the string,
				// so match it to all the channel rows
				for (Vector<Object> row : getAllRows()) {
					if (row.size() != 4)				throw new Exception("Invalid row size");
					if (row.get(1).equals(ch)) {
						// The flag was cleared at the start, so finding it set means an earlier
						// pair already named this channel; pairs applied before a throw stay
						// applied.
						if ((Boolean) row.get(0))		throw new Exception("Channel " + chans[0] + " is listed twice");
						row.set(0, new Boolean(true));
						row.set(2, config);
						row.set(3, bbm);
					}
				}
			}
		}
	}
	
	/**
	 * Walks allRows, so channels hidden by the current filter still count. Each enabled row adds
	 * name=config followed by ';' if BBM is on or ',' if not, and the final separator is cut.
	 * Example: A with BBM off and B and C with BBM on give "A=c1,B=c2;C=c3;", trimmed to
	 * "A=c1,B=c2;C=c3". Because the last separator is dropped, setState reads the final entry back
	 * with BBM on.
	 */
	public String getSweepString() {
		// Enabled rows are expected to have a config selected
		String sweep = "";
		for (Vector<Object> row : getAllRows())
			if (!row.equals(allChannels) && (Boolean) row.get(0))
				sweep += ((Multiwire) row.get(1)).name + "=" +
						 ((DmmConfig) row.get(2)).name +
						 ((Boolean) row.get(3) ? ";" : ",");
		
		// This is -1 when no row is enabled, so the empty string is returned as is.
		int last = Math.max(sweep.lastIndexOf(";"), sweep.lastIndexOf(","));
		if (last >= 0)
			return sweep.substring(0, last);
		else
			return sweep;
	}

	/**
	 * Opens with no prior sweep, so all channels start disabled.
	 */
	public static String showWizard(Component parent,
	Collection<Multiwire>	 channels, DmmConfig[] configs) {
		return showWizard(parent, channels, configs, "");
	}
	
	/**
	 * Returns the new sweep string on OK, and null on Cancel, on closing the window, on null input
	 * or when the user declines after a parse error.
	 */
	public static String showWizard(Component parent,
	Collection<Multiwire> channels, DmmConfig[] configs, String current) {
		if (channels == null || configs == null)
			return null;
	
		// JDialog needs a Frame owner here, so a parent that isn't a frame is replaced by the
		// frame that contains it.
		Frame f = null;
		if (parent instanceof Frame)
			     f = (Frame) parent;
		else f = JOptionPane.getFrameForComponent(parent);
		
		SweepWizard wiz = new SweepWizard(f, channels, configs);
		try {
			wiz.setState(current);
		} catch (Exception e) {
			e.printStackTrace();
			// On a parse error the user may continue; setState("") then clears every enabled flag,
			// though configs and BBM flags set by pairs parsed before the error remain.
			if (JOptionPane.showConfirmDialog(parent, "The selected sweep step cannot be parsed: " + e.getMessage() +
			"\nContinue anyway?", "Invalid Sweep Step",
			JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return null;
			else
				try {wiz.setState("");} catch (Exception e1) {}
		}
		// Blocks until OK or Cancel hides the modal dialog.
		wiz.setVisible(true);

		InputMode im = wiz.getInputMode();
		if (im != null && im == InputMode.OK)
			return wiz.getSweepString();
		else
			return null;
	}
}
