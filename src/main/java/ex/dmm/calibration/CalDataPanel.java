package ex.dmm.calibration;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.swing.TitledBorder;
import ex.util.MyFileFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * A panel with controls for loading, saving and dumping calibration data.
 */
public class CalDataPanel extends JPanel {

  private static final long serialVersionUID = -1L;

  /** The calibration panel that created this panel. */
  CalibrationPanel parent = null;

  /** The sfpCalls control interface. */
  Sfp sfpCalls = null;
  
  /** The button to load calibration data from nonvolatile memory. */
  JButton loadButton = null;
  
  /** The button to save the current calibration data to nonvolatile memory. */
  JButton saveButton = null;

  /** The button to dump/download calibration data to a local file. */
  JButton dumpButton = null;
  /**
   * JComboBox to select the dataset to load cal data from or store cal data to.
   */
  JComboBox datasetBox = null;

  JFileChooser fileChooser = null;

  JCheckBox saveDoneCheck = null;

  /**
   * Writes the constants' report to a file on a worker thread, so file I/O stays off the event
   * dispatch thread.
   */
  class DumpWorker extends SwingWorker<Void, Void> {
    CalConstantArray constants = null;
    File f;
    
    public DumpWorker(File f, CalConstantArray constants) {
      super();
      this.f = f;
      this.constants = constants;
    }

    @Override
    public Void doInBackground() throws Exception {
      // A missing file is created first so the check below can test it; an existing file is
      // truncated when the stream opens.
      if (!f.exists())
        f.createNewFile();
      // Rejects directories and read-only targets before any bytes are written.
      if (!f.isFile() || !f.canWrite())
        throw new Exception("Cannot write to file");
      // The report is always written as UTF-8, whatever the platform default charset is.
      Writer out = new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream(f), "UTF8"));
      try {
        out.write(constants.report(false));
      } finally {
        out.close();
      }
      return null;
    }

    @Override
    public void done() {
      try {
        get();
      } catch (InterruptedException e) {
        sfpCalls.statusWarning("Interrupted when dumping cal data: "
            + e.getMessage());
      } catch (ExecutionException e) {
        sfpCalls.statusWarning("Failed to dump all cal constants: "
            + PlatformCore.getMessage(e));
      }
    }
    
  }
  
  class UploadWorker extends SwingWorker<Void, Void> {
    File f;
    
    public UploadWorker(File f) {
      super();
      this.f = f;
    }

    @Override
    protected Void doInBackground() throws Exception {
      return null;
    }
    
  }
  
  /**
   * Creates the calibration data panel.
   * 
   * @param parentIn
   *          the parent of this panel
   */
  public CalDataPanel(CalibrationPanel parentIn) {
    super();
    parent = parentIn;
    sfpCalls = parent.sfpCalls;
    // DISPLAY_GROUP_NAME is a compile-time constant, so it can be used here even though it is
    // declared at the end of the class.
    setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
    setLayout(new GridBagLayout());
    setName("GradientPanel");
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(4, 4, 4, 4);

    // Initialize the dataset box.
    c.gridheight = 1;
    c.gridwidth = 1;
    c.weighty = 0;
    c.weightx = 0;
    c.gridy = 0;
    c.gridx = 0;
    add(new JLabel("Dataset"), c);
    c.gridx = 1;
    add(getDatasetBox(), c);

    // Initialize the buttons.
    c.gridy = 1;
    c.gridx = 0;
    // Width 2 makes each button and the check box span both the label column and the dataset
    // column of row 0.
    c.gridwidth = 2;
    add(getLoadButton(), c);
    c.gridy = 2;
    add(getSaveButton(), c);
    c.gridy = 3;
    add(getDumpButton(), c);
    c.gridy = 4;
    add(getSaveDoneCheck(), c);
  }

  /**
   * Gets the lazily-instantiated fileChooser.
   * @return the fileChooser
   */
  public JFileChooser getFileChooser() {
    if (fileChooser == null) {
      fileChooser = new JFileChooser();
      fileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
    }
    return fileChooser;
  }

  /**
   * Getter for the lazily-instantiated datasetBox.
   * 
   * @return the datasetBox
   */
  public JComboBox getDatasetBox() {
    if (datasetBox == null) {
      // Offers datasets 0 to 7. The items are Integer, and every reader of the selection casts it
      // to Integer.
      datasetBox = new JComboBox(new Integer[] {0, 1, 2, 3, 4, 5, 6, 7});
    }
    return datasetBox;
  }

  /**
   * Getter for the lazily-instantiated loadButton field.
   * @return the loadButton
   */
  public JButton getLoadButton() {
    if (loadButton == null) {
      loadButton = new JButton("Load Data");
      loadButton
          .setToolTipText("Loads the calibration data from the nonvolatile "
              + "memory slot selected above into volatile memory for use.");
      loadButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            loadData();
        }
    });
    }
    return loadButton;
  }
  
  /**
   * Getter for the lazily-instantiated saveButton field.
   * @return the saveButton
   */
  public JButton getSaveButton() {
    if (saveButton == null) {
      saveButton = new JButton("Save Current");
      saveButton.setToolTipText("Saves the current volatile calibration data "
          + "to the nonvolatile memory slot selected above.");
      saveButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          saveData();
        }
      });
    }
    return saveButton;
  }
  
  /**
   * Getter for the lazily-instantiated dumpButton field.
   * @return the dumpButton
   */
  public JButton getDumpButton() {
    if (dumpButton == null) {
      dumpButton = new JButton("Dump Current Data");
      dumpButton.setToolTipText("Downloads the current calibration data from "
          + "the device and writes it to a file.");
      dumpButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // Ctrl-click uploads a file instead of dumping one.
          if ((e.getModifiers() & ActionEvent.CTRL_MASK) 
              == ActionEvent.CTRL_MASK)
            uploadData();
          else
            dumpData();
        }
      });
    }
    return dumpButton;
  }

  /**
   * Getter for the lazily-instantiated saveDoneCheck field.
   * @return the saveDoneCheck
   */
  public JCheckBox getSaveDoneCheck() {
    if (saveDoneCheck == null) {
      saveDoneCheck = new JCheckBox("Auto-Save");
      saveDoneCheck.setSelected(true);
      saveDoneCheck.setToolTipText("After a calibration completes, if no " + 
          "constants are out of tolerance, the data will be written to the " +
          "dataset selected above.");
    }
    return saveDoneCheck;
  }
  
  /**
   * Loads data from the dataset selected in the dataset box into volatile
   * memory on the DMM.
   */
  private void loadData() {
    if (confirm(String.format("overwrite all current cal data" +
        " with the data in dataset %d", (Integer)getDatasetBox()
        .getSelectedItem()))) {
      new SwingWorker<Void, Void>() {
        @Override
        public Void doInBackground() throws Exception {
          // Device calls run in doInBackground, off the event dispatch thread, so the UI stays
          // responsive while the DMM loads the dataset.
          Client client = sfpCalls.getConnectedClient();
          int slot = sfpCalls.getSlot();
          DmmCore.loadCalibrationData(client, slot, (Integer) getDatasetBox()
              .getSelectedItem());
          return null;
        }

        @Override
        public void done() {
          // get() rethrows any failure from doInBackground wrapped in an ExecutionException; it is
          // reported as a status warning, not a dialog.
          try {
            get();
          } catch (InterruptedException e) {
            sfpCalls.statusWarning("Interrupted when loading cal data: "
                + e.getMessage());
          } catch (ExecutionException e) {
            sfpCalls.statusWarning("Error when loading cal data: "
                + PlatformCore.getMessage(e));
          }
        }
      }.execute();
    }
  }
  
  /**
   * Writes volatile memory to nonvolatile memory on the device.
   * @throws IOException if anything goes wrong on the device.
   */
  public void doSave() throws IOException {
    // Blocks on device I/O and saves to whichever dataset is selected when it is called; saveData
    // calls it from a worker thread.
    DmmCore.saveCalibrationData(
        sfpCalls.getConnectedClient(),
        sfpCalls.getSlot(), (Integer) getDatasetBox().getSelectedItem());
  }
  
  /**
   * Stores the data in volatile memory on the DMM to the nonvolatile location
   * selected in the dataset box.
   */
  private void saveData() {
    if (confirm(String.format("overwrite all data in dataset %d" +
        " with the current cal data", (Integer)getDatasetBox()
        .getSelectedItem()))) {
      new SwingWorker<Void, Void>() {
        @Override
        public Void doInBackground() throws IOException {
          doSave();
          return null;
        }

        @Override
        public void done() {
          try {
            get();
            // Restores the default label that uploadData sets after a file has been applied.
            if (saveButton.getText().equals("Save Uploaded Data"))
              saveButton.setText("Save Current");
          } catch (InterruptedException e) {
            sfpCalls.statusWarning("Interrupted when loading cal data: "
                + e.getMessage());
          } catch (ExecutionException e) {
            sfpCalls.statusWarning("Error when loading cal data: "
                + PlatformCore.getMessage(e));
          }
        }
      }.execute();
    }
  }
  
  /**
   * Dumps the volatile calibration data to a file.
   */
  private void dumpData() {
    CalConstantArray.init();
    CalConstantArray constants = CalConstantArray.getAllConstants();
    // Reading the constants from the device may fail. That only produces a warning, and the dump
    // goes on with whatever values the array holds.
    try {
      constants.get(sfpCalls);
    } catch (Exception e) {
      sfpCalls.statusWarning("Failed to get all cal constants: " 
          + e.getMessage());
    }
    try {
      File f = null;
      // Shows the save dialog until the user picks a new file, confirms overwriting an existing
      // one, or cancels.
      do {
      if (getFileChooser().showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
        return;
      f = getFileChooser().getSelectedFile();
      // A name without an extension gets ".csv", and the overwrite check below then tests the
      // extended name.
      if (MyFileFilter.getExtension(f) == null)
        f = new File(f.getPath() + ".csv");
      if (f.exists()) {
        switch (JOptionPane.showConfirmDialog(parent,
          String.format("File '%s' exists. Overwrite it?", f.getName()))) {
        // A return of 1 (No) clears f so the dialog is shown again, and 2 (Cancel) or -1 (closed)
        // abandons the dump. 0 (Yes) keeps f and ends the loop.
        case 1: f = null; break;
        case 2: return;
        case JOptionPane.CLOSED_OPTION: return;
        }
      }
      } while (f == null);
      // The write runs on a worker thread, so exceptions thrown inside it are not caught by the
      // handler below.
      new DumpWorker(f, constants).execute();
    } catch (Exception e) {
      sfpCalls.statusWarning("Failed to dump all cal constants: " 
          + e.getMessage());
    }
  }
  
  /**
   * Uploads the chosen file into volatile memory.
   */
  private void uploadData() {
    try {
      File f = null;
      if (getFileChooser().showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
        return;
      f = getFileChooser().getSelectedFile();
      // Reading and applying the file run on the calling thread. The constants reach only the
      // device's volatile memory, and the save button keeps its "Save Uploaded Data" label until
      // the next successful save.
      CalConstantArray calData = CalFileReader.readFile(f);
      calData.apply(sfpCalls);
      getSaveButton().setText("Save Uploaded Data");
    } catch (Exception e) {
      sfpCalls.statusWarning("Failed to dump all cal constants: " 
          + e.getMessage());
    }
  }
  
  /**
   * Asks the operator to confirm an operation.
   * 
   * @param action
   *          and english-speaking description of the operation being confirmed.
   * @return whether the user pressed "Yes"
   */
  private boolean confirm(String action) {
    // Only YES_OPTION (0) counts as confirmation; No or closing the dialog returns false.
    if (JOptionPane.showConfirmDialog(this, String.format(
        "Are you sure you want to %s?", action), "Confirmation",
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0) {
      return true;
    }
    return false;
  }

  /**
   * Toggles only the child controls. super.setEnabled is not called, so the panel's own enabled
   * flag is unchanged.
   */
  @Override
  public void setEnabled(boolean b) {
    getDatasetBox().setEnabled(b);
    getLoadButton().setEnabled(b);
    getSaveButton().setEnabled(b);
    getDumpButton().setEnabled(b);
    getSaveDoneCheck().setEnabled(b);
  }

  private static final String DISPLAY_GROUP_NAME = "Calibration Data";
}
