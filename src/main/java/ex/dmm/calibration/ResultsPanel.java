/*
 * Collects calibration or verification result rows in a sortable table, along with technician and
 * reason fields, and writes them with a report header to a CSV file. addRows appends rows and
 * marks the results unsaved. save asks for any missing name or reason, proposes a file name from
 * the action, serial and calDate, loops the chooser until a file is accepted, then calls doSave.
 * doSave writes the device fields, the reference instrument fields set by InstrumentsPanel, the
 * table rows and, for Verification only, the cal constants report. ensureSaved guards clearing by
 * offering to save first, and setType swaps the column headers to match the action.
 */
package ex.dmm.calibration;

import ex.dmm.calibration.CalFunctionsPanel.ActionEnum;
import ex.util.MyFileFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

public class ResultsPanel extends JPanel {
    
    private static final long     serialVersionUID  = -1L;
    /**
     * These are the eleven column headers used for Calibration; setType restores them when the
     * action returns to Calibration.
     */
    private static final String[] calibrateColumns  = { "Function", "Option", "Item", "Range", "Minimum", "Maximum",
            "Value", "Pass/Fail", "refCnt", "sigCnt", "zeroCnt" };
    /**
     * These headers are taken from VerificationTestCase.reportHead and shared by all four
     * verification actions in setType.
     */
    private static final String[] verifyColumns     = VerificationTestCase.reportHead();
    
    private CalibrationPanel      parent;
    /**
     * This starts true, becomes false when addRows adds at least one row, and returns to true
     * after clear or after doSave closes the file.
     */
    private boolean               saved             = true;
    private JScrollPane           scrollPane        = null;
    private JTable                table             = null;
    private DefaultTableModel     model             = null;
    private JPanel                buttonPanel       = null;
    private JButton               saveButton        = null;
    private JButton               clearButton       = null;
    private JFileChooser          fileChooser       = null;
    private JTextField            techName          = null;
    private JTextField            reason            = null;
    
    /**
     * These package-visible values are written into the report header by doSave, and serial also
     * goes into the proposed file name.
     */
    String                        modelnum          = "";
    String                        serial            = "";
    String                        fwrev             = "";
    String                        dmmrev            = "";
    
    /**
     * InstrumentsPanel fills these after a successful connect; the IDN strings hold trimmed status
     * text and the Cal strings hold each instrument's calInfo.
     */
    String                        calIDN            = "";
    String                        dmmIDN            = "";
    String                        arbIDN            = "";
    String                        calCal            = "";
    String                        dmmCal            = "";
    String                        arbCal            = "";
    
    /**
     * The technician and reason rows sit in columns 0 and 1, the table spans both columns from row
     * 2 with the largest weights, and the button panel occupies column 2 across rows 0 to 3.
     */
    public ResultsPanel(CalibrationPanel parent) {
        this.parent = parent;
        
        setLayout(new GridBagLayout());
        setMinimumSize(new Dimension(100, 725));
        setName("BluePanel");
        
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(8, 8, 4, 8);
        c.gridwidth = 1;
        c.gridheight = 1;
        
        // first row, technician name
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 0;
        add(new WhiteLabel("Technician"), c);
        c.gridx = 1;
        c.weightx = 1;
        add(getTechName(), c);
        
        // 2nd row, reason
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0;
        // The same Insets object is mutated, so top 4 here and bottom 8 below carry into every
        // later add until it is replaced for the button panel.
        c.insets.top = 4;
        add(new WhiteLabel("Reason"), c);
        c.gridx = 1;
        c.weightx = 1;
        add(getReason(), c);
        
        
        // row three big scroll pane with the table inside
        c.gridheight = 2;
        c.gridwidth = 2;
        c.gridy = 2;
        c.gridx = 0;
        c.weightx = 10;
        c.weighty = 10;
        c.insets.bottom = 8;
        add(getScrollPane(), c);
        
        // the button panel on the far right
        c.gridheight = 4;
        c.gridwidth = 2;
        c.gridy = 0;
        c.gridx = 2;
        c.weightx = 0;
        c.insets = new Insets(0, 0, 0, 0);
        add(getButtonPanel(), c);
    }
    
    public JPanel getButtonPanel() {
        if (buttonPanel == null) {
            
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            buttonPanel.setName("BlackPanel");
            
            GridBagConstraints c = new GridBagConstraints();
            
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(8, 8, 8, 8);
            c.weightx = 1;
            c.weighty = 1;
            
            // top save button
            c.gridx = 0;
            c.gridy = 0;
            buttonPanel.add(getSaveButton(), c);
            
            // bottom clear button
            c.gridy = 1;
            buttonPanel.add(getClearButton(), c);
            
        }
        return buttonPanel;
    }
    
    public JTextField getTechName() {
        if (techName == null) {
            techName = new JTextField();
        }
        return techName;
    }
    
    public JTextField getReason() {
        if (reason == null) {
            reason = new JTextField();
        }
        return reason;
    }
    
    public JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane(getTable());
            scrollPane.setPreferredSize(new Dimension(675, 100));
            
            // The viewport background gets an alpha-0 colour.
            scrollPane.getViewport().setBackground(new Color(0, 0, 0, 0));
            
        }
        return scrollPane;
    }
    
    public JTable getTable() {
        if (table == null) {
            table = new JTable(getModel());
            // Clicking a header sorts only the view; doSave reads the model's data vector, so
            // saved rows keep their insertion order.
            table.setAutoCreateRowSorter(true);
            
        }
        return table;
    }
    
    public DefaultTableModel getModel() {
        if (model == null) {
            // The model starts with the calibrate headers and no rows until setType changes the
            // headers.
            model = new DefaultTableModel(calibrateColumns, 0);
        }
        return model;
    }
    
    public JButton getSaveButton() {
        if (saveButton == null) {
            saveButton = new JButton();
            saveButton.setText("Save");
            saveButton.setMaximumSize(new Dimension(50, 1000));
            saveButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    save();
                }
            });
            
        }
        return saveButton;
    }
    
    public JButton getClearButton() {
        if (clearButton == null) {
            clearButton = new JButton();
            clearButton.setText("Clear");
            clearButton.setMaximumSize(new Dimension(50, 1000));
            clearButton.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (ensureSaved()) clear();
                }
            });
            
        }
        return clearButton;
    }
    
    /**
     * This returns true only when the table was cleared. showConfirmDialog returns 0 for Yes, 1
     * for No and 2 for Cancel. Closing the dialog returns -1, which matches no case and falls
     * through to false. After Yes, the table is cleared only if saved became true, which happens
     * only when doSave completed. If the results were already saved, it just clears.
     */
    public boolean ensureSaved() {
        if (!saved) {
            switch (JOptionPane.showConfirmDialog(this,
                    "The current calibration results are unsaved. Would you like to save them now?",
                    "Calibration Setup",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE)) {
                case 1:
                    clear();
                    return true;
                case 2:
                    return false;
                case 0:
                    save();
                    if (saved) {
                        clear();
                        return true;
                    }
                    return false;
            }
        } else {
            clear();
            return true;
        }
        return false;
    }
    
    private void clear() {
        // Emptying the data vector directly bypasses the model's per-row events, so
        // fireTableDataChanged is needed for the table and its sorter to refresh.
        saved = true;
        getModel().getDataVector().clear();
        getModel().fireTableDataChanged();
    }
    
    /**
     * The dialog repeats while the field is empty, so submitting an empty string asks again.
     * Cancelling returns null, which ends the loop with false and leaves the field unchanged.
     */
    private boolean ensureField(JTextComponent c, String message) {
        while (c.getText().length() < 1) {
            String input = JOptionPane.showInputDialog(this, message, "Save Results", JOptionPane.QUESTION_MESSAGE);
            if (input == null) {
                return false;
            }
            c.setText(input);
        }
        return true;
    }
    
    private boolean ensureName() {
        return ensureField(getTechName(), "Enter a technician name");
    }
    
    private boolean ensureReason() {
        return ensureField(getReason(), "Enter a reason");
    }
    
    private void save() {
        
        // A missing name or reason stops the save before any status or progress call, so no
        // progressFinish is owed.
        if (!ensureName()) return;
        if (!ensureReason()) return;
        
        parent.sfpCalls.statusInfo("Saving calibration results..");
        parent.sfpCalls.progressStart();
        
        // The name reads action_serial_year_month_day__hour_minute_second.csv. The month is
        // increased by 1 because Calendar months count from 0, and minute and second are padded to
        // two digits. The serial comes from this panel, reached through the parent.
        String filename = String.format("%s_%s_%d_%d_%d__%d_%02d_%02d.csv", parent.getFuncPanel().getAction()
                .toString(), parent.getResultsPanel().serial, parent.getStatusPanel().calDate
                .get(Calendar.YEAR), parent.getStatusPanel().calDate.get(Calendar.MONTH) + 1,
                parent.getStatusPanel().calDate.get(Calendar.DATE), parent.getStatusPanel().calDate
                        .get(Calendar.HOUR_OF_DAY), parent.getStatusPanel().calDate.get(Calendar.MINUTE),
                parent.getStatusPanel().calDate.get(Calendar.SECOND));
        
        getFileChooser().setSelectedFile(new File(String.format(filename)));
        
        File f = null;
        // Repeats until a file is accepted. Answering No to overwrite reopens the chooser.
        // Cancelling the chooser, or cancelling or closing the overwrite prompt, ends the save and
        // finishes the progress indicator.
        do {
            if (getFileChooser().showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
                parent.sfpCalls.progressFinish();
                return;
            }
            
            f = getFileChooser().getSelectedFile();
            // When MyFileFilter.getExtension reports no extension (null), ".csv" is appended, so
            // choosing "results" saves as "results.csv". The existence check below then applies to
            // the extended name.
            if (MyFileFilter.getExtension(f) == null) {
                f = new File(f.getPath() + ".csv");
            }
            
            // Answering Yes matches no case, so f stays set and the loop ends with that file to be
            // overwritten.
            if (f.exists()) {
                switch (JOptionPane.showConfirmDialog(this, String.format("File '%s' exists. Overwrite it?", f
                        .getName()))) {
                    case JOptionPane.NO_OPTION:
                        f = null;
                        break;
                    case JOptionPane.CLOSED_OPTION:
                    case JOptionPane.CANCEL_OPTION:
                        parent.sfpCalls.progressFinish();
                        return;
                }
            }
        } while (f == null);
        
        // Any failure in doSave is reported as a warning rather than thrown, and the progress
        // indicator is finished on every path that reaches here.
        try {
            doSave(f);
            if (saved) {
                parent.sfpCalls.statusInfo("Calibration results saved.");
            } else {
                parent.sfpCalls.statusInfo("Save aborted.");
            }
        } catch (InterruptedException e) {
            parent.sfpCalls.statusWarning("Interrupted while saving results: " + e.getMessage());
        } catch (Exception e) {
            parent.sfpCalls.statusWarning("Error while saving results: " + e.getMessage());
        }
        parent.sfpCalls.progressFinish();
    }
    
    /**
     * doSave creates the file if it is missing and refuses anything that is not a regular writable
     * file. It writes ISO-8859-1 text and closes the writer in the finally block even when writing
     * fails. saved becomes true only after close returns normally.
     */
    private void doSave(File f) throws Exception {
        if (!f.exists()) f.createNewFile();
        if (!(f.isFile() && f.canWrite())) {
            throw new Exception("Cannot write to file");
        }
        
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-1"));
        try {
        out.write(String.format("Technician, %s\n", ResultsPanel.this.getTechName().getText()));
        out.write(String.format("Reason, %s\n", ResultsPanel.this.getReason().getText()));
        // Unlike the file name, the hour here is padded with a space (%2d), while minute and
        // second are zero-padded.
        out.write(String.format("Date, %d-%d-%d %2d:%02d:%02d\n\n", parent.getStatusPanel().calDate
                .get(Calendar.YEAR), parent.getStatusPanel().calDate.get(Calendar.MONTH) + 1, parent.getStatusPanel().calDate
                .get(Calendar.DATE), parent.getStatusPanel().calDate.get(Calendar.HOUR_OF_DAY), parent
                .getStatusPanel().calDate.get(Calendar.MINUTE), parent.getStatusPanel().calDate.get(Calendar.SECOND)));
        out.write(String.format("Application, %s\n", ResultsPanel.this.parent.sfpCalls.getTitle()));
        out.write(String.format("Application Version, %s\n\n", ResultsPanel.this.parent.sfpCalls.getVersion()));
        out.write(String.format("Model Number, %s\n", ResultsPanel.this.modelnum));
        out.write(String.format("Serial Number, %s\n", ResultsPanel.this.serial));
        out.write(String.format("Firmware Version, %s\n", ResultsPanel.this.fwrev));
        out.write(String.format("Device Hardware, %s\n\n", ResultsPanel.this.dmmrev));
        
        // instrument report
        out.write("Reference Instruments\n");
        out.write(", Manufacturer, Model, Serial, Revision, Calibration Information\n");
        out.write(String.format("Calibrator, %s, %s\n", calIDN, calCal));
        out.write(String.format("DMM, %s, %s\n", dmmIDN, dmmCal));
        out.write(String.format("Function Generator, %s, %s\n", arbIDN, arbCal));
        out.write("\n\n");
        
        // table header row
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            out.write(getModel().getColumnName(i) + ", ");
        }
        out.write("\n");
        
        // each table row
        Vector<Vector<Object>> data = (Vector) getModel().getDataVector();
        for (int i = 0; i < data.size(); i++) {
            for (int j = 0; j < data.get(i).size(); j++) {
                out.write(data.get(i).get(j).toString().trim() + ", ");
            }
            out.write("\n");
        }
        
        // the constants report in the case of verification
        if (parent.getFuncPanel().getAction() == ActionEnum.Verification) {
            CalConstantArray.init();
            CalConstantArray constants = CalConstantArray.getAllConstants();
            try {
                constants.get(parent.sfpCalls);
            } catch (Exception e) {
                parent.sfpCalls.statusWarning("Failed to get all cal constants: " + e.getMessage());
            }
            String report = constants.report(false);
            
            out.write("\n");
            out.write(report);
        }
        
        } finally {
            out.close();
        }
        saved = true;
    }
    
    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            fileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
        }
        return fileChooser;
    }
    
    /**
     * Rows are appended in the given order and the table scrolls to the last model row. An empty
     * array leaves saved unchanged.
     */
    public void addRows(String[][] rows) throws Exception {
        for (String[] row : rows) {
            getModel().addRow(row);
        }
        getTable().scrollRectToVisible(getTable().getCellRect(getModel().getRowCount() - 1, 0, true));
        if (rows.length > 0) saved = false;
        
    }
    
    /**
     * Calibration gets the calibrate headers, the four verification actions share the verify
     * headers, and any other action gets no columns.
     */
    public void setType(ActionEnum type) {
        switch (type) {
            case Calibration:
                getModel().setColumnIdentifiers(calibrateColumns);
                break;
            case Verification:
            case SimpleVerify:
            case Verify24:
            case VerifyYear:
                getModel().setColumnIdentifiers(verifyColumns);
                break;
            default:
                getModel().setColumnIdentifiers(new String[0]);
        }
    }
    
    /**
     * This forwards the flag to the table, both buttons and both text fields.
     */
    @Override
    public void setEnabled(boolean en) {
        getTable().setEnabled(en);
        getSaveButton().setEnabled(en);
        getClearButton().setEnabled(en);
        getTechName().setEnabled(en);
        getReason().setEnabled(en);
    }
    
    /**
     * Used for the Technician and Reason labels, each given the component name WhiteText.
     */
    private class WhiteLabel extends JLabel {
        private static final long serialVersionUID = -1L;
        
        public WhiteLabel(String s) {
            super(s);
            setName("WhiteText");
        }
    }
}
