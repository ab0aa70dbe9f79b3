/*
 * Shows a modal dialog that edits one LXI sync alarm: its start time as seconds plus a fraction,
 * its repeat period and its repeat count. show stores the alarm name in the shared settings
 * object, starts a background read that fills the fields through AlarmPanel.update, then displays
 * the dialog. OK copies the field texts on the event thread and passes them to a worker that calls
 * set, which parses them and writes them through doSet. The device client and the status and
 * progress calls come from parent.parent.sfpCalls, and the slot comes from
 * parent.getLxiSyncSlot(). Every device exchange runs on a SwingWorker, and the dialog stays
 * disabled and progress stays shown until the worker's done step undoes both.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.lxisync.LxiSyncCore;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.spec.Lxisync;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class AlarmDialog extends JDialog {

    public static final long serialVersionUID = -1L;

    /**
     * Lays out three rows. The first row holds the time label, the time field and the Now button,
     * and the period and repeat fields below it span the two right-hand columns.
     */
    class AlarmPanel extends JPanel {

        private static final long serialVersionUID = -1L;

        public AlarmPanel() {
            setLayout(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(4, 4, 4, 4);
            c.fill = GridBagConstraints.BOTH;

            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.gridwidth = 1;
            c.gridheight = 1;
            add(new JLabel("Time"), c);

            c.gridx++;
            add(getTimeField(), c);

            c.gridx++;
            add(getNowButton(), c);

            c.gridy++;
            c.gridx = 0;
            add(new JLabel("Period"), c);

            c.gridx++;
            // The period field spans two columns so it lines up under the time field and the Now
            // button together.
            c.gridwidth = 2;
            add(getPeriodField(), c);

            c.gridy++;
            c.gridx = 0;
            // Width is set back to 1 before the label, because the previous row widened the
            // constraints.
            c.gridwidth = 1;
            add(new JLabel("Repeat"), c);

            c.gridx++;
            c.gridwidth = 2;
            add(getRepeatCountField(), c);

        }

        public void update(LxiSyncCore.AlarmSettings settings) {
            // Shows the time as whole seconds, a dot and the fraction as nine nanosecond digits.
            // For example, seconds 12 with fraction 0.25 gives "12.250000000", which set can parse
            // back.
            getTimeField().setText(String.format("%d.%09d",
            		(int) settings.seconds,
            		(int) (1E09 * settings.fraction)));
            // Double.toString always includes a decimal point, so a period of 1 shows as "1.0".
            getPeriodField().setText(Double.toString(settings.period));
            getRepeatCountField().setText(Integer.toString(settings.count));
        }

        private JTextField timeField = null;

        private JTextField getTimeField() {
            if (timeField == null) {
                timeField = new JTextField(10);
                timeField.setToolTipText("The IEEE1588 time at which the alarm will fire.");
            }
            return timeField;
        }

        private AbstractButton nowButton = null;

        private AbstractButton getNowButton() {
            if (nowButton == null) {
                nowButton = new JButton("Now");
                nowButton.setName("GreenButton");
                nowButton.setToolTipText("Gets the current IEEE1588 time of the device and places it in the Time field.");
                nowButton.setPreferredSize(new Dimension(50, 20));
                nowButton.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Reads the device's current system time on a worker thread, so the event
                        // thread does not wait on the device.
                        new SwingWorker<Void, Void>() {
                            
                            // The response operation is created before the worker runs, so done
                            // can read the arguments that doInBackground filled in.
                            private Client.Operation resp = Client.opCreate(Lxisync.Resp.getSystemTime);

                            @Override
                            protected Void doInBackground() throws Exception {
                                parent.parent.sfpCalls.getConnectedClient().opSendRecv(
                                        parent.getLxiSyncSlot(), 
                                        new Client.Operation[] { Client.opCreate(Lxisync.Req.getSystemTime) }, 
                                        new Client.Operation[] { resp });
                                return null;
                            }

                            @Override
                            public void done() {
                                // get() here is SwingWorker.get, which rethrows any failure from
                                // doInBackground as an ExecutionException, so the field changes
                                // only after a successful read.
                                try {
                                    get();

                                    getTimeField().requestFocus();
                                    // Argument 1 is whole seconds and argument 2 is the fraction,
                                    // scaled to nanoseconds; seconds 100 with fraction 0.5 gives
                                    // "100.500000000".
                                    getTimeField().setText(String.format("%d.%09d", 
                                            (int) resp.getArg(1),
                                            (int) (1E09 * (double) resp.getArg(2))));

                                } catch (InterruptedException ex) {
                                    parent.parent.sfpCalls.statusWarning(
                                            "Interrupted getting current system time: " + ex.getMessage());
                                } catch (ExecutionException ex) {
                                    parent.parent.sfpCalls.statusWarning(
                                            "Error getting current system time: " + PlatformCore.getMessage(ex));
                                }
                            }

                        }.execute();
                    }
                });
                
            }
            return nowButton;
        }

        private JTextField periodField = null;

        private JTextField getPeriodField() {
            if (periodField == null) {
                periodField = new JTextField();
                periodField.setToolTipText("The period, in seconds, at which the alarm will repeat.");
            }
            return periodField;
        }

        private JTextField repeatCountField = null;

        private JTextField getRepeatCountField() {
            if (repeatCountField == null) {
                repeatCountField = new JTextField();
                repeatCountField.setToolTipText("The number of times that the alarm will fire. 0 indicates infinite.");
            }
            return repeatCountField;
        }

        @Override
        public void setEnabled(boolean b) {
            getTimeField().setEnabled(b);
            getNowButton().setEnabled(b);
            getPeriodField().setEnabled(b);
            getRepeatCountField().setEnabled(b);
        }

    }

    private AlarmPanel alarmPanel = null;

    private AlarmPanel getAlarmPanel() {
        if (alarmPanel == null) {
            alarmPanel = new AlarmPanel();
        }
        return alarmPanel;
    }

    private JPanel buttonPanel = null;

    private JPanel getButtonPanel() {
        if (buttonPanel == null) {
            buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(getOkButton());
            buttonPanel.add(getCancelButton());
        }
        return buttonPanel;
    }

    private Container backPane = null;

    private Container getBackPane() {
        if (backPane == null) {
            // Stacks the alarm fields above a centred row of OK and Cancel.
            backPane = Box.createVerticalBox();
            backPane.add(getAlarmPanel());
            backPane.add(getButtonPanel());
        }
        return backPane;
    }

    private AbstractButton okButton = null;

    private AbstractButton getOkButton() {
        if (okButton == null) {
            okButton = new JButton("OK");
            okButton.setName("GreenButton");
            okButton.setPreferredSize(new Dimension(100, 20));
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                	// The name and field texts are captured on the event thread before the worker
                	// starts, so the background code handles only these strings and never touches
                	// the Swing components.
                	final String name = getSettings().name;
                	final String time = getAlarmPanel().getTimeField().getText();
                	final String period = getAlarmPanel().getPeriodField().getText();
                	final String count = getAlarmPanel().getRepeatCountField().getText();
                	// The whole dialog is disabled while the write runs, so the fields and buttons
                	// cannot be used until done re-enables them.
                	setEnabled(false);
                	parent.parent.sfpCalls.statusInfo("Setting " + name + " configuration...");
                	parent.parent.sfpCalls.progressStart();
                	
                	new SwingWorker<Boolean, Void>() {

                		@Override
                		protected Boolean doInBackground() throws Exception {
                		    return AlarmDialog.this.set(name, time, period, count);
                		}

                		@Override
                		public void done() {
                			try {
                				// The dialog hides only when set returns true. On false, set has
                				// already posted a parse warning and the dialog stays open for
                				// correction.
                				if (get()) {
                					parent.parent.sfpCalls.statusInfo("Saved " + name + " configuration.");
                					setVisible(false);
                				}
                			} catch (InterruptedException ex) {
                				parent.parent.sfpCalls.statusWarning(
                						"Interrupted setting " + name + " parameters: " + ex.getMessage());
                			} catch (ExecutionException ex) {
                				// An IOException thrown by doSet inside set reaches this handler
                				// wrapped in an ExecutionException.
                				parent.parent.sfpCalls.statusWarning(
                						"Error setting " + name + " parameters: " + PlatformCore.getMessage(ex));
                			}
                			// Runs on success and on failure, matching setEnabled(false) and
                			// progressStart() above.
                			setEnabled(true);
                			parent.parent.sfpCalls.progressFinish();
                		}

                	}.execute();
                }
            });
        }
        return okButton;
    }

    private AbstractButton cancelButton = null;

    private AbstractButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton("Cancel");
            cancelButton.setName("RedButton");
            cancelButton.setPreferredSize(new Dimension(100, 20));
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Hides the dialog without writing anything to the device.
                    setVisible(false);
                }
            });
        }
        return cancelButton;
    }

    /**
     * Covers the field panel and both buttons, and is used to lock the dialog while a worker is
     * running.
     */
    public void setEnabled(boolean b) {
        getAlarmPanel().setEnabled(b);
        getOkButton().setEnabled(b);
        getCancelButton().setEnabled(b);
    }

    /**
     * Supplies the LXI sync slot and, through parent.parent.sfpCalls, the client and the status
     * and progress calls.
     */
    private TriggerPanel parent = null;

    public AlarmDialog(Frame frame, TriggerPanel parent) {
        // Modal, so setVisible(true) in show blocks its caller until OK succeeds or Cancel hides
        // the dialog.
        super(frame, "Configure Alarm", true);
        this.parent = parent;
        setContentPane(getBackPane());
        setResizable(false);
        pack();
        getOkButton().requestFocus();
        // Centres the dialog over the trigger panel that opened it.
        setLocationRelativeTo(parent);
    }

    private LxiSyncCore.AlarmSettings settings = null;
    
    /**
     * Created once with an empty name. show replaces the name before each read, and the OK handler
     * reads that same name.
     */
    public LxiSyncCore.AlarmSettings getSettings() {
        if (settings == null) {
            settings = new LxiSyncCore.AlarmSettings("");
        }
        return settings;
    }

    public void get() {
        // Disables the dialog and starts progress before the read begins; done re-enables the
        // dialog and finishes progress on every path.
        setEnabled(false);
        parent.parent.sfpCalls.statusInfo("Getting " + getSettings().name + " configuration...");
        parent.parent.sfpCalls.progressStart();
        
        new SwingWorker<Void, Void>() {
        	
        	@Override
        	protected Void doInBackground() throws Exception {
        	    // Fills the shared settings object from the device, for the alarm whose name show
        	    // stored.
        	    getSettings().get(parent.parent.sfpCalls.getConnectedClient(), parent.getLxiSyncSlot());
        	    return null;
        	}
        	
        	@Override
        	public void done() {
        		// Inside the worker, get() is SwingWorker.get rather than this dialog's get; it
        		// rethrows any read failure, so update only runs after a successful read.
        		try {
                    get();

                    getAlarmPanel().update(getSettings());
        			parent.parent.sfpCalls.statusInfo("Got " + getSettings().name + " configuration.");
        		} catch (InterruptedException ex) {
        			parent.parent.sfpCalls.statusWarning("Interrupted while updating " + getSettings().name 
        					+ " parameters: " + ex.getMessage());
        			setVisible(false);
        		} catch (ExecutionException ex) {
        			// When the cause is a device RetvalException, its return code is turned into
        			// text through Errors instead of using the exception message.
        			String msg = ex.getMessage();
                    if (ex.getCause() != null && ex.getCause() instanceof Client.RetvalException)
                        msg = Errors.toString((int) ((Client.RetvalException) ex.getCause()).getRetval());
        			parent.parent.sfpCalls.statusWarning("Error while updating " + getSettings().name
        					+ " parameters: " + msg);
        			ex.printStackTrace();
        			// The dialog is hidden after a failed read, so values that were never loaded
        			// cannot be edited and written back.
        			setVisible(false);
        		}
        		setEnabled(true);
        		parent.parent.sfpCalls.progressFinish();
        	}
        	
        }.execute();
    }
    
    public void show(String alarm) {
        // The name must be set before get() so that the background read targets this alarm.
        // Because the read is started before the modal setVisible blocks, the fields fill in while
        // the dialog is already on screen.
        getSettings().setName(alarm);
        get();

        setTitle("Configure " + alarm);
        setVisible(true);
    }

    /**
     * Parses the alarm time, period and repeat count and writes them to the device.
     *
     * @return false, with a warning, when an input is invalid and nothing was written
     */
    public boolean set(String name, String time, String period, String count) throws IOException {
        double Seconds, Fraction;
        double Period;
        int Count;
        try {
            // Splits the time at a literal dot. "12.5" gives seconds 12 and fraction 0.5, "12"
            // gives fraction 0, and "1.2.3" has three parts and is rejected. The fraction keeps
            // leading zeros, so "7.000000500" gives 0.0000005.
            String t[] = time.split("\\.");
            if (t.length == 1) {
                Seconds = Double.valueOf(t[0]);
                Fraction = 0.0;
            } else if (t.length == 2) {
                Seconds = Double.valueOf(t[0]);
                Fraction = Double.valueOf("0." + t[1]);
            } else {
            	throw new NumberFormatException(String.format("Invalid time: %d, '%s'", t.length, t));
            }
            Period = Double.valueOf(period);
            // Integer.valueOf rejects decimals, so a count of "1.5" fails here.
            Count = Integer.valueOf(count);
        } catch (NumberFormatException ex) {
        	// Any parse failure posts a warning and returns false before the device is contacted,
        	// so a bad field never leads to a partial write.
        	parent.parent.sfpCalls.statusWarning(
        	        "Invalid repeat count, time, or period input: " + ex.getMessage());
        	return false;
        }
        
        doSet(name, Period, Seconds, Fraction, Count);
        return true;
    }
    
    /**
     * Synchronized, so two writes through this dialog cannot interleave their sequence of calls.
     */
    public synchronized void doSet(String name, double period, double seconds, double fraction, int count)
            throws IOException {
        Client client = parent.parent.sfpCalls.getConnectedClient();
        int slot = parent.getLxiSyncSlot();

        // The alarm is disabled while its parameters are written, then re-enabled.
        LxiSyncCore.setRouteAlarmEnabled(client, slot, name, false);
        // If any of these writes throws, the final enable is never reached and the IOException
        // leaves the alarm disabled.
        LxiSyncCore.setRouteAlarmRepeatCount(client, slot, name, count);
        LxiSyncCore.setRouteAlarmPeriod(client, slot, name, period);
        LxiSyncCore.setRouteAlarmTimeSeconds(client, slot, name, seconds);
        LxiSyncCore.setRouteAlarmTimeFraction(client, slot, name, fraction);
        LxiSyncCore.setRouteAlarmEnabled(client, slot, name, true);
    }
}
