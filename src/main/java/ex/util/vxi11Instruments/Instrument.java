/*
 * Holds one VXI-11 instrument row in a Swing panel: a label, a host field, an editable GPIB
 * address combo and a status label, all created on first use by their getters. `discoverDevices`
 * fills the combo with addresses found on the host. `connect` then opens the driver chosen by the
 * enum type and asks the user for a missing serial number, calibration text and any self-cal
 * confirmation. `disconnect` closes it again. The `used` and `enabled` flags, plus whether a
 * driver is open, decide whether host and address can be edited.
 */
package ex.util.vxi11Instruments;

import ex.Sfp;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Instrument {
    public enum Type {
        InstrumentTypeCalibrator (0, "Calibrator"),
        InstrumentTypeDmm(1, "External DMM"),
        InstrumentTypeFuncGen(2, "Function Generator");
        
        private final int intValue;
        private final String stringValue;
        
        /**
         * Scans the arguments by runtime type: the last Integer becomes the number and the last
         * String the label. A type given neither keeps 0 and an empty label.
         */
        private Type(Object... objects) {
            Integer intVal = 0;
            String stringVal = new String();
            for (Object o : objects) {
                if (o instanceof Integer)
                    intVal = (Integer) o;
                else if (o instanceof String)
                    stringVal = (String) o;
            }
            intValue = intVal;
            stringValue = stringVal;
        }
        
        public int intValue() {
            return intValue;
        }
        @Override
        public String toString() {
            return stringValue;
        }
    };
    
    private JTextField host;
    private JComboBox gpib;
    private JLabel status;
    
    private Sfp sfpCalls;
    
    private Type type;
    private boolean used = true;
    private boolean enabled = true;
    
    public GenericVxi11Driver driver;
    public String calInfo;
    
    public Instrument(Sfp sfpCalls, Type type) {
        this.sfpCalls = sfpCalls;
        this.type = type;
    }
    
    public JTextField getHost() {
        if (host == null) {
            host = new JTextField(6);
        }
        return host;
    }
    
    public JComboBox getGpib() {
        if (gpib == null) {
            gpib = new JComboBox();
            gpib.setEditable(true);
            // Only the width is forced to 80; the height is taken from the combo's current size.
            Dimension d = gpib.getSize();        
            d.width = 80;
            gpib.setPreferredSize(d);
        }
        return gpib;
    }
    
    public JLabel getStatus() {
        if (status == null) {
            status = new JLabel("Disconnected");   
        }
        return status;
    }
    
    /**
     * Places four cells in columns 0 to 3 of the given row: type label, host, address and status.
     * The constraints assume the parent uses a GridBagLayout.
     */
    public void addInRow(JPanel parent, int row) {
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(4, 4, 4, 4);
        c.gridwidth = 1;
        c.gridheight = 1;
        c.gridy = row;
        c.gridx = 0;
        parent.add(new JLabel(type.toString()), c);
        c.gridx++;
        parent.add(getHost(), c);
        c.gridx++;
        parent.add(getGpib(), c);
        c.gridx++;
        parent.add(getStatus(), c);
    }
    
    public void connect() throws Exception {
        if (!used)
            return;
        
        // Inputs are locked before validation, so a missing host or address throws with them still
        // disabled.
        setEnabled(false);
        String hostname = getHost().getText();
        Object selected = getGpib().getSelectedItem();
        String device = selected == null ? "" : selected.toString();
        if (hostname.length() < 1)
            throw new Exception("You must specify a hostname to connect to the "+type.toString());
        if (device.length() < 1)
            throw new Exception("You must specify a device address to connect to the "+type.toString());
        
        String calPrompt = null;
        // Each branch casts to the concrete driver class to read its calibration text and self-cal
        // prompt.
        switch (type) {
        case InstrumentTypeCalibrator:
            driver = Calibrator.connect(hostname, device);
            calInfo = ((Calibrator) driver).getCalInfo();
            calPrompt = ((Calibrator) driver).getSelfCalPrompt();
            break;
        case InstrumentTypeDmm:
            driver = SlaveDMM.connect(hostname, device);
            calInfo = ((SlaveDMM) driver).getCalInfo();
            calPrompt = ((SlaveDMM) driver).getSelfCalPrompt();
            break;
        case InstrumentTypeFuncGen:
            driver = FunctionGenerator.connect(hostname, device);
            calInfo = ((FunctionGenerator) driver).getCalInfo();
            calPrompt = ((FunctionGenerator) driver).getSelfCalPrompt();
            break;
        default:
            throw new Exception("Invalid device type "+type.toString());
        }
        
        // Repeats the dialog until the serial is non-empty and not "0"; cancelling returns null,
        // which closes the driver and aborts.
        do {
            if (driver.serial == null || driver.serial.length() < 1 || driver.serial.equals("0")) {
                driver.serial = JOptionPane.showInputDialog(String.format(Locale.US, 
                        "The %s at TCP::%s::%s did not provide a serial number. Please enter it now.", 
                        driver.model, getHost().getText(), getGpib().getSelectedItem().toString()));
                if (driver.serial == null) {
                    disconnect();
                    throw new Exception("Cancelled");
                }
            } else
                break;
        } while (true);
        
        // The dialog is pre-filled with the driver's calibration text, and the user's edited text
        // replaces it.
        calInfo = JOptionPane.showInputDialog(String.format(Locale.US, 
                "The %s returned the following calibration information.\nCorrect it if necessary and click OK.", 
                driver.model), calInfo);
        if (calInfo == null) {
            disconnect();
            throw new Exception("Cancelled");
        }
        
        if (calPrompt != null && calPrompt.length() > 0) {
            // Result 2 is JOptionPane.CANCEL_OPTION; closing the window returns a different value
            // and lets the connection proceed.
            if (JOptionPane.showConfirmDialog(null, String.format(Locale.US, "%s: %s", driver.model, calPrompt),
                    String.format(Locale.US, "%s Setup", type.toString()), JOptionPane.OK_CANCEL_OPTION) == 2) {
                disconnect();
                throw new Exception("Cancelled");
            }
        }
        
        getStatus().setText(String.format(Locale.US, "%s,%s,%s,%s", 
                driver.manufacturer, driver.model, driver.serial, driver.version));
        // With a driver now set, host and address stay disabled until `disconnect`.
        updateEnables();
    }
    
    /**
     * Host and address are editable only when the row is used, enabled and not connected.
     */
    private void updateEnables() {
        getHost().setEnabled(used && enabled && driver == null);
        getGpib().setEnabled(used && enabled && driver == null);
    }
    
    public void setEnabled(boolean en) {
        enabled = en;
        updateEnables();
    }
    
    public void setUsed(boolean use) {
        used = use;
        updateEnables();
    }
    
    /**
     * Safe to call when not connected: it still re-enables the row, resets the status text and
     * clears the calibration text.
     */
    public void disconnect() {
        if (driver != null) {
            driver.closeDevice();
            driver = null;
        }
        setEnabled(true);
        getStatus().setText("Disconnected");
        calInfo = "";
    }
    
    @SuppressWarnings("unchecked")
    public Runnable discoverDevices(Map<String, Object []> existing) {
        final Object [] devs;
        String h = getHost().getText();
        // Returns null for a disabled or unused row or an empty host, so callers must check before
        // running the result.
        if (!enabled || !used || h.length() < 1)
            return null;
        // The map caches scan results per host name, so rows sharing a host scan it only once; a
        // null map disables caching.
        if (existing != null && existing.containsKey(h))
            devs = existing.get(h);
        else {
            devs = GenericVxi11Driver.discoverDevices(h, "gpib0,", 32).toArray();

            if (existing != null)
                existing.put(h, devs);
        }
        // The scan has already run in the calling thread; the Runnable only replaces the combo's
        // items, so the caller decides which thread updates the UI.
        return new Runnable() { 
            public void run() {
                getGpib().removeAllItems();
                for (Object o : devs)
                    getGpib().addItem(o);
            }
        };
    }
}
