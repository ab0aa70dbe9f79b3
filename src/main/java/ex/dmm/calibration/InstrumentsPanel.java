/*
 * Lays out three reference instruments (calibrator, DMM, function generator) as grid rows under a
 * header, with a Connect toggle beneath, and runs their discovery and connection off the event
 * thread. Each Instrument is created lazily from the parent's sfpCalls and shares one focus
 * listener on its host field. Leaving a host field fills the other empty host fields and starts
 * discovery in a SwingWorker, whose Runnables are applied in done(). The toggle drives connect and
 * disconnect. A successful connect copies each instrument's status text and calInfo into the
 * parent's ResultsPanel for the saved report.
 */
package ex.dmm.calibration;

import ex.swing.TitledBorder;
import ex.util.vxi11Instruments.Instrument;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

public class InstrumentsPanel extends JPanel {
    
    private static final long           serialVersionUID   = -1L;
    private static final String         DISPLAY_GROUP_NAME = "Reference Instruments";
    /**
     * Used as both the minimum and the maximum size, so the layout cannot stretch or shrink the
     * panel beyond 400 by 275.
     */
    private static final int            width              = 400;
    private static final int            height             = 275;
    
    private Instrument                  calibrator         = null;
    private Instrument                  dmm                = null;
    private Instrument                  arb                = null;
    private JToggleButton               connectButton;
    private JButton                     discoverButton;
    private CalibrationPanel            parent;
    /**
     * Created once by getHostPropListener, and the same instance is attached to all three host
     * fields.
     */
    private FocusListener               hostPropListener   = null;
    
    public void setUsed(boolean calibrator, boolean dmm, boolean arb) {
        getCalibrator().setUsed(calibrator);
        getDmm().setUsed(dmm);
        getArb().setUsed(arb);
    }
    
    public InstrumentsPanel(CalibrationPanel parent) {
        super();
        
        // This must be assigned before the instrument getters below run, because they build each
        // Instrument from parent.sfpCalls.
        this.parent = parent;
        
        setLayout(new GridBagLayout());
        setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
        setMinimumSize(new Dimension(width, height));
        setMaximumSize(new Dimension(width, height));
        setName("GradientPanel");
        
        GridBagConstraints c = new GridBagConstraints();
        
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(4, 4, 4, 4);
        c.gridwidth = 1;
        c.gridheight = 1;
        
        // top header line
        c.gridy = 0;
        c.gridx = 1;
        add(new JLabel("Hostname"), c);
        c.gridx = 2;
        add(new JLabel("Device"), c);
        
        // Row 0 holds the Hostname and Device headers, each instrument fills its own row 1 to 3,
        // and the connect button takes row 4 across four columns.
        getCalibrator().addInRow(this, 1);
        getDmm().addInRow(this, 2);
        getArb().addInRow(this, 3);
        
        getCalibrator().getHost().addFocusListener(getHostPropListener());
        getDmm().getHost().addFocusListener(getHostPropListener());
        getArb().getHost().addFocusListener(getHostPropListener());
        
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 4;
        add(getConnectButton(), c);
    }
    
    private FocusListener getHostPropListener() {
        if (hostPropListener == null) {
            hostPropListener = new FocusListener() {
                
                @Override
                public void focusGained(FocusEvent e) {}
                
                @Override
                public void focusLost(FocusEvent e) {
                    
                    Component c = e.getComponent();
                    // Only JTextField sources are handled. The text of the field that lost focus
                    // is copied into every host field that is still empty. For example, typing a
                    // host into the calibrator field and tabbing away fills blank DMM and
                    // generator fields with the same host. Discovery then runs on every such focus
                    // loss, even when no text changed.
                    if (c instanceof JTextField) {
                        if (getCalibrator().getHost().getText().length() == 0)
                            getCalibrator().getHost().setText(((JTextField) c).getText());
                        if (getDmm().getHost().getText().length() == 0) getDmm().getHost().setText(
                                ((JTextField) c).getText());
                        if (getArb().getHost().getText().length() == 0) getArb().getHost().setText(
                                ((JTextField) c).getText());
                        discover();
                    }
                }
            };
        }
        return hostPropListener;
    }
    
    public Instrument getCalibrator() {
        if (calibrator == null) {
            calibrator = new Instrument(parent.sfpCalls, Instrument.Type.InstrumentTypeCalibrator);
        }
        return calibrator;
    }
    
    public Instrument getDmm() {
        if (dmm == null) {
            dmm = new Instrument(parent.sfpCalls, Instrument.Type.InstrumentTypeDmm);
        }
        return dmm;
    }
    
    public Instrument getArb() {
        if (arb == null) {
            arb = new Instrument(parent.sfpCalls, Instrument.Type.InstrumentTypeFuncGen);
        }
        return arb;
    }
    
    /**
     * The toggle's selected state, already flipped when the action fires, decides whether the
     * click connects or disconnects.
     */
    public JToggleButton getConnectButton() {
        if (connectButton == null) {
            connectButton = new JToggleButton("Connect");
            connectButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (getConnectButton().isSelected()) {
                        connect();
                    } else {
                        disconnect();
                    }
                }
            });
        }
        return connectButton;
    }
    
    /**
     * Each instrument's discoverDevices runs on a background thread with the same map, and each
     * returns a Runnable or null. The non-null ones run in done() on the event thread. If get()
     * throws InterruptedException or ExecutionException, it is caught with no message and no
     * Runnable runs.
     */
    private void discover() {
        new SwingWorker<List<Runnable>, Void>() {
            @Override
            protected java.util.List<Runnable> doInBackground() throws Exception {
                java.util.List<Runnable> ret = new ArrayList<Runnable>();
                Map<String, Object[]> discovered = new HashMap<String, Object[]>();
                
                ret.add(getCalibrator().discoverDevices(discovered));
                ret.add(getDmm().discoverDevices(discovered));
                ret.add(getArb().discoverDevices(discovered));
                return ret;
            };
            
            protected void done() {
                try {
                    java.util.List<Runnable> updates = get();
                    for (Runnable r : updates) {
                        if (r != null) r.run();
                    }
                } catch (InterruptedException | ExecutionException ex) {}
            };
        }.execute();
    }
    
    /**
     * The button and all three rows are disabled before the worker starts, so a second click
     * cannot begin another connect. The progress indicator started here is finished either in
     * done() on success or by disconnect().
     */
    public void connect() {
        getConnectButton().setText("Connecting...");
        getConnectButton().setEnabled(false);
        getCalibrator().setEnabled(false);
        getDmm().setEnabled(false);
        getArb().setEnabled(false);
        
        parent.sfpCalls.progressStart();
        
        new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws Exception {
                // The instruments connect one after another, so an exception from one skips the
                // rest and reaches done() as an ExecutionException.
                getCalibrator().connect();
                getDmm().connect();
                getArb().connect();
                return null;
            }
            
            @Override
            public void done() {
                // get() rethrows any background failure. Only on success are the trimmed status
                // texts and calInfo values copied into the ResultsPanel fields that doSave writes
                // into the report.
                try {
                    get();
                    
                    // connect to all succeeded, update the display
                    
                    parent.getResultsPanel().calIDN = InstrumentsPanel.this.getCalibrator().getStatus().getText()
                            .trim();
                    parent.getResultsPanel().dmmIDN = InstrumentsPanel.this.getDmm().getStatus().getText().trim();
                    parent.getResultsPanel().arbIDN = InstrumentsPanel.this.getArb().getStatus().getText().trim();
                    parent.getResultsPanel().calCal = InstrumentsPanel.this.getCalibrator().calInfo;
                    parent.getResultsPanel().dmmCal = InstrumentsPanel.this.getDmm().calInfo;
                    parent.getResultsPanel().arbCal = InstrumentsPanel.this.getArb().calInfo;
                    
                    parent.sfpCalls.progressFinish();
                    
                    // If updating the button throws, the panel falls back to disconnect() and
                    // shows the exception text as a warning.
                    try {
                        getConnectButton().setText("Disconnect");
                        getConnectButton().setEnabled(true);
                    } catch (Exception e) {
                        disconnect();
                        parent.sfpCalls.statusWarning(e.toString());
                    }
                } catch (InterruptedException e) {
                    String message;
                    // The warning text prefers the cause's message and falls back to the
                    // exception's own message when there is no cause or the cause has no message.
                    Throwable cause = e.getCause();
                    if (cause != null && cause.getMessage() != null) message = cause.getMessage();
                    else message = e.getMessage();
                    parent.sfpCalls.statusWarning("Interrupted while connecting to helper instruments: " + message);
                    disconnect();
                } catch (ExecutionException e) {
                    String message;
                    Throwable cause = e.getCause();
                    if (cause != null && cause.getMessage() != null) message = cause.getMessage();
                    else message = e.getMessage();
                    parent.sfpCalls.statusWarning("Failed to connect to helper instruments: " + message);
                    disconnect();
                }
            };
        }.execute();
    }
    
    /**
     * This is called both by the user un-toggling the button and by the connect failure paths. It
     * resets the toggle to an unselected, enabled Connect button, disconnects all three
     * instruments and finishes the progress indicator.
     */
    public void disconnect() {
        getConnectButton().setText("Connect");
        getConnectButton().setSelected(false);
        getConnectButton().setEnabled(true);
        
        getCalibrator().disconnect();
        getDmm().disconnect();
        getArb().disconnect();
        
        parent.sfpCalls.progressFinish();
    }
    
    /**
     * The instrument rows follow the flag only while the toggle is unselected, so host and device
     * fields stay locked while connected. The connect button always follows the flag.
     */
    @Override
    public void setEnabled(boolean en) {
        getConnectButton().setEnabled(en);
        if (!getConnectButton().isSelected()) {
            getCalibrator().setEnabled(en);
            getDmm().setEnabled(en);
            getArb().setEnabled(en);
        }
    }
    
}
