/*
 * Runs a modal dialog that edits a list of verification test cases in a five-column table of
 * function, option, range, magnitude and frequency. The table model reads and writes that list
 * directly through getCases, so each button handler changes the list, fires fireTableDataChanged
 * and then reselects a row to keep the view in step. init loads default cases for the function
 * given at construction, import appends cases from a CSV file, export writes the whole list in its
 * current order, and Done only hides the dialog so the edited list stays available through
 * getCases. The option and range editors rebuild their choices for each row from that row's
 * function. A separate launch button, hidden at first, reopens the dialog.
 */
package ex.dmm.calibration;

import ex.dmm.DmmCore;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.util.Arrays;
import ex.util.MyFileFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class TestPointEditor extends JDialog {
	private static final long serialVersionUID = -1L;
	
	/**
	 * Stays null until init loads defaults or getCases creates an empty list on first use.
	 */
	private List<VerificationTestCase> cases = null;
	
	private Container backPane = null;
	private JPanel tablePanel = null;
	private JPanel buttonPanel = null;
	private AbstractButton addButton = null;
	private AbstractButton removeButton = null;
	private AbstractButton upButton = null;
	private AbstractButton downButton = null;
	private AbstractButton importButton = null;
	private AbstractButton exportButton = null;
	private AbstractButton doneButton = null;
	private AbstractButton launchButton = null;
	
	private JScrollPane scrollPane = null;
	private JTable table = null;
	private AbstractTableModel model = null;
	
	/**
	 * Set only by the constructors that take a function; init calls function.equals, so it needs
	 * one of those constructors.
	 */
	private String function = null;
	
	public TestPointEditor(Component parent) {
		this(JOptionPane.getFrameForComponent(parent));
	}
	
	public TestPointEditor(Component parent, String function) {
		this(JOptionPane.getFrameForComponent(parent), function);
	}
	
	/**
	 * The content is built and packed here, before any cases exist, so the first size comes from
	 * the scroll pane's 500x300 preferred size.
	 */
	public TestPointEditor(Frame frame) {
		super(frame, "Test Point Editor", true);
		
		this.setContentPane(getBackPane());
		this.setResizable(true);
		this.pack();
		this.setLocationRelativeTo(frame);
	}
	
	public TestPointEditor(Frame frame, String function) {
		this(frame);
		this.function = function;
	}
	
	/**
	 * Picks the defaults resource: "OHM" on revision B hardware loads "OHMRevB", and any other
	 * function loads under its own name. An IOException is only printed, which leaves cases as it
	 * was. No table event is fired here.
	 */
	public void init() {
		try {
			if (function.equals("OHM") && DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB)
				cases = VerificationTestCase.loadDefaults("OHMRevB");
			else
				cases = VerificationTestCase.loadDefaults(function);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stacks the table, a separator and the button grid vertically.
	 */
	private Container getBackPane() {
		if (this.backPane == null) {
			this.backPane = Box.createVerticalBox();
			this.backPane.add(this.getTablePanel());
			this.backPane.add(new JSeparator());
			this.backPane.add(this.getButtonPanel());
		}
		return this.backPane;
	}
	
	private JPanel getTablePanel() {
		if (this.tablePanel == null) {
			this.tablePanel = new JPanel();
			this.tablePanel.setLayout(new GridBagLayout());
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			c.weighty = 1.0;
			
			this.tablePanel.add(this.getScrollPane(), c);
		}
		return this.tablePanel;
	}
	
	private AbstractButton getAddButton() {
		if (this.addButton == null) {
			this.addButton = new JButton("Add Test");
			this.addButton.setPreferredSize(new Dimension(100, 20));
			this.addButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					addCase();
				}
			});
		}
		return this.addButton;
	}
	
	private AbstractButton getRemoveButton() {
		if (this.removeButton == null) {
			this.removeButton = new JButton("Remove Test");
			this.removeButton.setPreferredSize(new Dimension(100, 20));
			this.removeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					int selected = getTable().getSelectedRow();
					// Returns when no row is selected or the list is empty. The list is changed
					// before the model is notified so the model's row count matches what the table
					// reads back.
					if (selected < 0 || getCases().size() < 1)
						return;
					
					getCases().remove(selected);
					getModel().fireTableDataChanged();
					
					// The selection keeps the removed index unless that index is past the
					// new last row, in which case it moves up one. With 5 rows, removing row 4
					// selects row 3. Removing the only row leaves -1, so nothing is selected.
					if (selected >= getCases().size())
						selected--;
					
					if (selected >= 0)
						getTable().getSelectionModel().setSelectionInterval(selected, selected);
				}
			});
		}
		return this.removeButton;
	}
	
	private AbstractButton getUpButton() {
		if (this.upButton == null) {
			this.upButton = new JButton("Move Test Up");
			this.upButton.setPreferredSize(new Dimension(100, 20));
			this.upButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					int selected = getTable().getSelectedRow();
					// Row 0 cannot move up. With row 3 selected, its case is moved to index 2 and
					// the selection follows it there.
					if (selected < 1 || getCases().size() < 2)
						return;
					
					VerificationTestCase c = getCases().get(selected);
					getCases().remove(selected);
					getCases().add(selected -1, c);
					getModel().fireTableDataChanged();
					getTable().getSelectionModel().setSelectionInterval(selected-1, selected-1);
				}
			});
		}
		return this.upButton;
	}
	
	private AbstractButton getDownButton() {
		if (this.downButton == null) {
			this.downButton = new JButton("Move Test Down");
			this.downButton.setPreferredSize(new Dimension(100, 20));
			this.downButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					int selected = getTable().getSelectedRow();
					// The last row cannot move down. With 4 rows, selecting row 3 returns at once,
					// and selecting row 1 moves the case to index 2.
					if (selected < 0 || getCases().size() < 2 || selected == getCases().size() -1)
						return;
					
					VerificationTestCase c = getCases().get(selected);
					getCases().remove(selected);
					getCases().add(selected + 1, c);
					getModel().fireTableDataChanged();
					getTable().getSelectionModel().setSelectionInterval(selected+1, selected+1);
				}
			});
		}
		return this.downButton;
	}
	
	/**
	 * Each chooser is created once and reused, so it reopens in the directory used last time.
	 */
	private JFileChooser loadFileChooser = null;
	private JFileChooser saveFileChooser = null;
	private JFileChooser getLoadFileChooser() {
		if (this.loadFileChooser == null) {
			this.loadFileChooser = new JFileChooser();
			this.loadFileChooser.addChoosableFileFilter(new MyFileFilter(
				"csv",
				"CSV files"
			));
		}
		return this.loadFileChooser;
	}
	private JFileChooser getSaveFileChooser() {
		if (this.saveFileChooser == null) {
			this.saveFileChooser = new JFileChooser();
			this.saveFileChooser.addChoosableFileFilter(new MyFileFilter(
				"csv",
				"CSV files"
			));
		}
		return this.saveFileChooser;
	}
	private AbstractButton getImportButton() {
		if (this.importButton == null) {
			this.importButton = new JButton("Import Tests");
			this.importButton.setPreferredSize(new Dimension(100, 20));
			this.importButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					try {
						// Cancelling, choosing nothing or picking an unreadable file leaves the
						// list unchanged; only the unreadable case gets a message.
						if (getLoadFileChooser().showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
							return;
						File f = getLoadFileChooser().getSelectedFile();
						if (f == null)
							return;
						if (!f.exists() || !f.canRead()) {
							JOptionPane.showMessageDialog(
								TestPointEditor.this, 
								"Unable to read from file: " + f.getAbsolutePath()
							);
							return;
						}
						
						// Imported cases are appended after the existing ones, with no merging or
						// duplicate check.
						getCases().addAll(VerificationTestCase.loadCSV(f));
						getModel().fireTableDataChanged();
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(
							TestPointEditor.this,
							"Unable to import tests: " + e.getMessage()
						);
					}
				}
			});
		}
		return this.importButton;
	}
	private AbstractButton getExportButton() {
		if (this.exportButton == null) {
			this.exportButton = new JButton("Export Tests");
			this.exportButton.setPreferredSize(new Dimension(100, 20));
			this.exportButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					try {
						// A null file is treated as a cancelled save. The whole list is written in
						// its current table order.
						File f = MyFileFilter.getFile(getSaveFileChooser(), "", "csv");
						if (f == null)
							return;
						VerificationTestCase.saveCSV(f, getCases());
						getModel().fireTableDataChanged();
					} catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(
							TestPointEditor.this,
							"Unable to export tests: " + e.getMessage()
						);
					}
				}
			});
		}
		return this.exportButton;
	}
	
	/**
	 * Lays out a three-column grid: Add, Up and Import on the first row; Remove, Down and Export
	 * on the second; and Done across all three columns on the third.
	 */
	private JPanel getButtonPanel() {
		if (this.buttonPanel == null) {
			this.buttonPanel = new JPanel(new GridBagLayout());
			this.buttonPanel.setName("GradientOnlyPanel");
			
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4, 4, 4, 4);
			c.fill = GridBagConstraints.BOTH;
			
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx = 1.0;
			c.weighty = 1.0;
			this.buttonPanel.add(this.getAddButton(), c);
			
			c.gridx += 1;
			this.buttonPanel.add(this.getUpButton(), c);
			
			c.gridx += 1;
			this.buttonPanel.add(this.getImportButton(), c);
			
			c.gridx = 0;
			c.gridy += 1;
			this.buttonPanel.add(this.getRemoveButton(), c);
			
			c.gridx += 1;
			this.buttonPanel.add(this.getDownButton(), c);
			
			c.gridx += 1;
			this.buttonPanel.add(this.getExportButton(), c);
			
			c.gridx = 0;
			c.gridy += 1;
			c.gridwidth = 3;
			this.buttonPanel.add(this.getDoneButton(), c);
		}
		return this.buttonPanel;
	}
	
	private AbstractButton getDoneButton() {
		if (this.doneButton == null) {
			this.doneButton = new JButton("Done");
			this.doneButton.setName("GreenButton");
			this.doneButton.setPreferredSize(new Dimension(100, 20));
			this.doneButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Hiding the dialog keeps the dialog and its list intact. Because the dialog
					// is modal, the setVisible(true) call from the launch button blocks until this
					// runs or the window is closed.
					setVisible(false);
				}
			});
		}
		return this.doneButton;
	}
	
	/**
	 * The button is never added to this dialog's panels and starts hidden, so the caller must
	 * place it and make it visible.
	 */
	public AbstractButton getLaunchButton() {
		if (this.launchButton == null) {
			this.launchButton = new JButton("Edit");
			this.launchButton.setPreferredSize(new Dimension(50, 20));
			this.launchButton.setVisible(false);
			
			this.launchButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					setVisible(true);
				}
			});
		}
		return this.launchButton;
	}
	
	public JScrollPane getScrollPane() {
		if (this.scrollPane == null) {
			this.scrollPane = new JScrollPane(getTable());
			this.scrollPane.setMinimumSize(new Dimension(500, 300));
			this.scrollPane.setPreferredSize(new Dimension(500, 300));
		}
		return this.scrollPane;
	}
	
	// Auto-range settings are never offered as test point ranges
	private static final VTEXDmmRangeEnum[] badRanges = {
		VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn,
		VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOnce,
		VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOff
	};
	public JTable getTable() {
		if (this.table == null) {
			this.table = new JTable(this.getModel());
			
			// Create JComboBoxes to use as editors for the columns with enum types
			JComboBox optionBox = new JComboBox<VTEXDmmFunctionOptionEnum>();
			JComboBox rangeBox = new JComboBox<VTEXDmmRangeEnum>();
			
			this.table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(
				new JComboBox<VTEXDmmFunctionEnum>(VTEXDmmFunctionEnum.values())
			));
			// One combo box is shared by every row. Each time editing starts, it is cleared and
			// refilled with DmmCore.optionsFor the row's current function, then set to the cell's
			// value, so the choices follow whatever function that row has at that moment.
			this.table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(optionBox) {
				private static final long serialVersionUID = -1L;
				@Override
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
					optionBox.removeAllItems();
					for (VTEXDmmFunctionOptionEnum opt : DmmCore.optionsFor(getCases().get(row).function))
						optionBox.addItem(opt);
					optionBox.setSelectedItem(value);
					return optionBox;
				}
			});
			// Built the same way as the option editor from DmmCore.rangesFor, except that ranges
			// that Arrays.indexOf finds in badRanges are left out of the list.
			this.table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(rangeBox) {
				private static final long serialVersionUID = -1L;
				@Override
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
					rangeBox.removeAllItems();
					for (VTEXDmmRangeEnum r : DmmCore.rangesFor(getCases().get(row).function))
						if (Arrays.indexOf(badRanges, r) < 0)
							rangeBox.addItem(r);
					rangeBox.setSelectedItem(value);
					return rangeBox;
				}
			});
		}
		return this.table;
	}
	
	public AbstractTableModel getModel() {
		if (this.model == null) {
			this.model = new AbstractTableModel() {
				private static final long serialVersionUID = -1L;
				// The column order here must match the case numbers in getColumnClass, getValueAt
				// and setValueAt.
				private final String[] columnNames = {
					"Function",
					"Option",
					"Range",
					"Magnitude",
					"Frequency"
				};
				
				@Override
				public String getColumnName(int col) {
					return this.columnNames[col];
				}
				
				@Override
				public Class<?> getColumnClass(int col) {
					// Reporting Double for columns 3 and 4 makes JTable use its number editor, so
					// setValueAt receives a Double there and the casts in the switch below hold.
					switch (col) {
					case 0: return VTEXDmmFunctionEnum.class;
					case 1: return VTEXDmmFunctionOptionEnum.class;
					case 2: return VTEXDmmRangeEnum.class;
					case 3: return Double.class;
					case 4: return Double.class;
					default: return getValueAt(0, col).getClass();
					}
				}
				
				@Override
				public int getColumnCount() {
					return this.columnNames.length;
				}

				@Override
				public int getRowCount() {
					// The row count is read live from the list, so every list change must be
					// followed by a table event, or the view goes stale.
					return getCases().size();
				}

				@Override
				public Object getValueAt(int row, int col) {
					switch (col) {
					case 0: return getCases().get(row).function;
					case 1: return getCases().get(row).option;
					case 2: return getCases().get(row).range;
					case 3: return getCases().get(row).magnitude;
					case 4: return getCases().get(row).frequency;
					default: return null;
					}
				}
				
				@Override
				public void setValueAt(Object val, int row, int col) {
					// Ignores rows that are no longer in the list, for example an edit that is
					// committed after its row has been removed.
					if (row >= getCases().size() || row < 0)
						return;
					
					switch (col) {
					case 0: getCases().get(row).function = (VTEXDmmFunctionEnum) val; break;
					case 1: getCases().get(row).option = (VTEXDmmFunctionOptionEnum) val; break;
					case 2: getCases().get(row).range = (VTEXDmmRangeEnum) val; break;
					case 3: getCases().get(row).magnitude = (Double) val; break;
					case 4: getCases().get(row).frequency = (Double) val; break;
					}
				}
				
				@Override
				public boolean isCellEditable(int row, int col) {
					return true;
				}
			};
		}
		return this.model;
	}
	
	public List<VerificationTestCase> getCases() {
		if (this.cases == null)
			this.cases = new ArrayList<VerificationTestCase>();
		return this.cases;
	}
	
	/**
	 * Copies the function, option and range from the selected row, or from row 0 if none is
	 * selected, and inserts a new case just below it with magnitude and frequency set to 0.0. For
	 * example, with 3 rows and row 1 selected, the copy goes in at index 2 and becomes the
	 * selection. An empty table gets a DC volts, 100 mV case at index 0.
	 */
	public void addCase() {
		VTEXDmmFunctionEnum f = VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts;
		VTEXDmmFunctionOptionEnum o = VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff;
		VTEXDmmRangeEnum r = VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV;
		
		int selected = 0;
		if (getTable().getRowCount() > 0) {
			selected = getTable().getSelectedRow();
			if (selected < 0)
				selected = 0;
			
			Object obj = getTable().getValueAt(selected, 0);
			if (obj instanceof VTEXDmmFunctionEnum)
				f = (VTEXDmmFunctionEnum) obj;
			
			obj = getTable().getValueAt(selected, 1);
			if (obj instanceof VTEXDmmFunctionOptionEnum)
				o = (VTEXDmmFunctionOptionEnum) obj;
			
			obj = getTable().getValueAt(selected, 2);
			if (obj instanceof VTEXDmmRangeEnum)
				r = (VTEXDmmRangeEnum) obj;
			
			selected++;
		}
		
		getCases().add(selected, new VerificationTestCase(f, o, r, 0.0 , 0.0));
		
		getModel().fireTableDataChanged();
		// The selection is set after the table event because fireTableDataChanged clears the
		// existing selection.
		getTable().getSelectionModel().setSelectionInterval(selected, selected);
	}
}
