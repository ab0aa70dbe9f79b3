/*
 * Shows a column of three buttons, Lock, Reset and Self Test, each of which runs one device
 * command for the slot that the Sfp object reports. Each button's Action is built lazily and
 * starts disabled. setAllEnabled turns the buttons on or off as a group and records the setting in
 * allEnabled. A click disables the action and its button, starts the progress indicator and runs
 * the command on a SwingWorker. The worker's done() ends progress, reports any failure through
 * statusWarning and sets the button back to allEnabled. The Lock button switches between a lock
 * and an unlock action after each successful call.
 */
package ex.dmm.control;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class SystemButtonPanel extends JPanel {

	public static final long serialVersionUID = -1L;	// unique number used in serialization

	private JButton lockButton = null;
	private JButton resetButton = null;
	private JButton selfTestButton = null;
	
	private Action lockAction = null;
	private Action unLockAction = null;
	private Action resetAction = null;
	private Action selfTestAction = null;

	/**
	 * Panel-wide enable setting that each worker's done() restores its button to, so a command
	 * that finishes after setAllEnabled(false) leaves its button disabled.
	 */
	private boolean allEnabled = false;
	
	/**
	 * Timeout in milliseconds used only for the self test (180000 ms is three minutes).
	 */
	private static int SELFTEST_TIMEOUT_MS = 180000;

	
	// inter-panel communication
	private Sfp sfpCalls = null;

	private ControlPanel parent;	// parent panel for "stop all running tasks" functionality


	public SystemButtonPanel(Sfp sfpCalls, ControlPanel parent) {
		super();

		this.sfpCalls = sfpCalls;
		this.parent = parent;

		setLayout(new GridBagLayout());

    	// main panel gridbag constraints
    	GridBagConstraints c = new GridBagConstraints();
    	c.fill = GridBagConstraints.BOTH;
    	c.insets = new Insets(4, 4, 4, 4);
    	
    	// do the panel layout
    	c.gridx = 0; c.gridy = 0; c.gridx ++;
    	this.add(getLockButton(), c);
    	c.gridy ++;
    	this.add(getResetButton(), c);
    	c.gridy ++;
    	this.add(getSelfTestButton(), c);
 	}
	
	/**
	 * Enables or disables the buttons directly, not their actions, and keeps the value so that
	 * commands still running restore their button to it when they finish.
	 */
	public void setAllEnabled(boolean value){
		allEnabled = value;
		getLockButton().setEnabled(value);
		getResetButton().setEnabled(value);
		getSelfTestButton().setEnabled(value);
	}

	/**
	 * setAction copies the label and the enabled state from the lock action, so the button starts
	 * disabled until setAllEnabled(true) is called.
	 */
	private JButton getLockButton() {
		if (lockButton == null) {
			lockButton = new JButton("Lock");
			lockButton.setAction(getLockAction());
			lockButton.setName("OrangeButton");
			lockButton.setPreferredSize(new Dimension(80, 20));
		}
		return lockButton;
	}

	private Action getLockAction() {
		if (lockAction == null) {
			lockAction = new AbstractAction("Lock") {
				
				public static final long serialVersionUID = -1L;	// unique number used in serialization

				public void actionPerformed(ActionEvent event) {
					// Disabling the action and the button stops a second click from starting
					// another lock while the worker is still running.
					setEnabled(false);
					lockButton.setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();

							PlatformCore.lock(client, slot);
							return null;
						}
						
						@Override
						public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							// Re-enabling the action on the line above also enables the button
							// through the action, so the button is set back to the panel setting
							// here.
							lockButton.setEnabled(allEnabled);
							try {
								get();
								// The button takes on the enabled state of the new action, so the
								// button's state is restored explicitly on the next line.
								lockButton.setAction(getUnLockAction());
								lockButton.setEnabled(allEnabled);
							} catch (InterruptedException ie) {
							} catch (ExecutionException ee) {
								// A failed lock leaves the Lock action on the button, so the next
								// click tries the lock again.
								sfpCalls.statusWarning("Failed to lock DMM: " +
										PlatformCore.getMessage(ee));
							}
						}
					}.execute();
				}
			};
			lockAction.setEnabled(false);
		}
		return lockAction;
	}


	/**
	 * Mirror of the lock action: it calls PlatformCore.unlock and, once that succeeds, puts the
	 * lock action back, so the button alternates Lock, Unlock, Lock with each successful call.
	 */
	private Action getUnLockAction() {
		if (unLockAction == null) {
			unLockAction = new AbstractAction("Unlock") {
				
				public static final long serialVersionUID = -1L;	// unique number used in serialization

				public void actionPerformed(ActionEvent event) {
					setEnabled(false);
					lockButton.setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();

							PlatformCore.unlock(client, slot);
							return null;
						}
						@Override
						public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							lockButton.setEnabled(allEnabled);
							try {
								get();
								lockButton.setAction(getLockAction());
								lockButton.setEnabled(allEnabled);
							} catch (InterruptedException ie) {
							} catch (ExecutionException ee) {
								sfpCalls.statusWarning("Failed to unlock DMM: " +
										PlatformCore.getMessage(ee));
							}
						}
					}.execute();
				}
			};
			unLockAction.setEnabled(false);
		}
		return unLockAction;
	}

	private JButton getResetButton() {
		if (resetButton == null) {
			resetButton = new JButton("Reset");
			resetButton.setAction(getResetAction());
			resetButton.setName("OrangeButton");
			resetButton.setPreferredSize(new Dimension(80, 20));
		}
		return resetButton;
	}

	/**
	 * Passes both the slot and the chassis number to PlatformCore.reset; unlike lock, a successful
	 * reset leaves the button's action unchanged.
	 */
	private Action getResetAction() {
		if (resetAction == null) {
			resetAction = new AbstractAction("Reset") {
				
				public static final long serialVersionUID = -1L;	// unique number used in serialization

				public void actionPerformed(ActionEvent event) {
					setEnabled(false);
					resetButton.setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();
							int chassis = sfpCalls.getChassis();

							PlatformCore.reset(client, slot, chassis);
							return null;
						}
						@Override
						public void done() {
							sfpCalls.progressFinish();
							setEnabled(true);
							resetButton.setEnabled(allEnabled);
							try {
								get();
							} catch (InterruptedException ie) {
							} catch (ExecutionException ee) {
								sfpCalls.statusWarning("Failed to reset DMM: " +
										PlatformCore.getMessage(ee));
							}
						}
					}.execute();
				}
			};
			resetAction.setEnabled(false);
		}
		return resetAction;
	}

	private JButton getSelfTestButton() {
		if (selfTestButton == null) {
			selfTestButton = new JButton("Self Test");
			selfTestButton.setAction(getSelfTestAction());
			selfTestButton.setName("OrangeButton");
			selfTestButton.setPreferredSize(new Dimension(80, 20));
		}
		return selfTestButton;
	}

	/**
	 * The self test stops the parent's running tasks first and restarts them in done. The action
	 * and its button are disabled while the test runs.
	 */
	private Action getSelfTestAction() {
		if (selfTestAction == null) {
			selfTestAction = new AbstractAction("Self Test") {
				
				public static final long serialVersionUID = -1L;	// unique number used in serialization

				public void actionPerformed(ActionEvent event) {
					setEnabled(false);
					selfTestButton.setEnabled(false);
					sfpCalls.progressStart();
					parent.stop();
					
					new SwingWorker<PlatformCore.SelfTestResult, Void>() {
						@Override
						public PlatformCore.SelfTestResult doInBackground() throws IOException {
							Client client = sfpCalls.getConnectedClient();
							int slot = sfpCalls.getSlot();

							// The finally block restores the default timeout even when selfTest
							// throws, so later calls through this client do not keep the
							// three-minute wait.
							client.setTimeout(SELFTEST_TIMEOUT_MS);
							try {
								return PlatformCore.selfTest(client, slot);
							} finally {
								client.setDefaultTimeout();
							}
						}

						@Override
						public void done() {
							try {
								PlatformCore.SelfTestResult result = get();
								// A result code of 0 means the test passed; any other code shows
								// the result's message in an error dialog.
								if (result.code == 0) {
									JOptionPane.showMessageDialog(SystemButtonPanel.this,
											"Self Test Completed Successfully",
											"Self Test Completed",
											JOptionPane.INFORMATION_MESSAGE);
								} else {
									JOptionPane.showMessageDialog(SystemButtonPanel.this,
											"Self Test Failed: " + result.message,
											"Self Test Completed",
											JOptionPane.ERROR_MESSAGE);
								}
							} catch (InterruptedException ie) {
							} catch (ExecutionException ee) {
								sfpCalls.statusWarning("Failed to perform self test: " +
										PlatformCore.getMessage(ee));
							}
							// The dialogs are modal, so progress ends, the parent's tasks restart
							// and the button re-enables only after the user closes the dialog; a
							// failure skips the dialog and reaches these lines at once.
							sfpCalls.progressFinish();
							parent.start();
							setEnabled(true);
							selfTestButton.setEnabled(allEnabled);
						}
					}.execute();
				}
			};
			selfTestAction.setEnabled(false);
		}
		return selfTestAction;
	}

	/**
	 * In sub-panel mode only the Lock button is hidden; Reset and Self Test stay visible.
	 */
	public void setIsSubPanel(boolean isSubPanel) {
		this.getLockButton().setVisible(!isSubPanel);
	}
}
