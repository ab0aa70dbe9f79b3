/*
 * Shows four buttons that act on the configuration held by the ConfigPanel parent. Lock/Unlock and
 * Reset run device calls over every slot from parent.sfpCalls, while Load and Save move the
 * parent's state to or from a file picked in one shared chooser. Each slow call runs in a
 * SwingWorker whose done method, on the event thread, reports failure through statusWarning. Lock,
 * Unlock and Reset disable the buttons and start progress before the worker, then finish progress
 * and re-enable in done. After each success the Lock button swaps between a lock action and an
 * unlock action.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.Slot;
import ex.platform.PlatformCore;
import ex.switchx.configuration.ConfigurationException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class SystemButtonPanel extends JPanel {
	public static final long serialVersionUID = -1L;
	
	/**
	 * The preferred size shared by all four buttons.
	 */
	private static final Dimension buttonSize = new Dimension(60, 20);
	
	private JButton lockButton = null;
	private JButton resetButton = null;
	private JButton saveButton = null;
	private JButton loadButton = null;
	
	/**
	 * Built lazily and reused. The Lock button holds either lockAction or unLockAction, and
	 * setAction also replaces its text with the action's name.
	 */
	private Action lockAction = null;
	private Action unLockAction = null;
	private Action resetAction = null;
	private ConfigPanel parent = null;
	
	public SystemButtonPanel(ConfigPanel parent) {
		this.parent = parent;
		this.setLayout( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(4, 4, 4, 4);
		c.gridx = 0;
		c.gridy = 0;
		// Columns start at 1, leaving column 0 empty; Lock sits above Reset, and Load above Save.
		c.gridx++;
		this.add( this.getLockButton(), c );
		c.gridy++;
		this.add( this.getResetButton(), c );
		c.gridy = 0;
		c.gridx++;
		this.add( this.getLoadButton(), c );
		c.gridy++;
		this.add( this.getSaveButton(), c );
	}
	
	@Override
	public void setEnabled(boolean value) {
		// Enables or disables only the four buttons. super is not called, so the panel's own
		// enabled flag stays as it was.
		this.getLockButton().setEnabled(value);
		this.getResetButton().setEnabled(value);
		this.getLoadButton().setEnabled(value);
		this.getSaveButton().setEnabled(value);
	}
	
	private JButton getLockButton() {
		if (this.lockButton == null) {
			this.lockButton = new JButton("Lock");
			// The action's name replaces the "Lock" text given to the constructor.
			this.lockButton.setAction( getLockAction() );
			this.lockButton.setName("OrangeButton");
			this.lockButton.setPreferredSize(SystemButtonPanel.buttonSize);
		}
		return this.lockButton;
	}
	
	private Action getLockAction() {
		if (this.lockAction == null) {
			this.lockAction = new AbstractAction("Lock") {
				public static final long serialVersionUID = -1L;
				@Override
				public void actionPerformed(ActionEvent event) {
					// Disabled before the worker starts, so a second click cannot start another
					// run; done re-enables the buttons.
					SystemButtonPanel.this.setEnabled(false);
					SystemButtonPanel.this.parent.sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws IOException {
							Client client = 
								SystemButtonPanel.this.parent.sfpCalls.getConnectedClient();
							// Slots locked by this run, in order, so that a failure can undo them.
							List<Slot> locked = new ArrayList<Slot>();
							for (Slot s: SystemButtonPanel.this.parent.sfpCalls.getSlots()) {
								try {
									PlatformCore.lock(client, s.getIndex());
									locked.add(s);
								} catch(Client.RetvalException e) {
									// The return value, unboxed from Integer, picks the response.
									switch( (Integer) e.getRetval() ) {
									case -1163067352:
										// This error is ignored; go on with the next slot
										continue;
									case -1163067351:
									// Every other code first unlocks each slot locked earlier in
									// this run, then leaves the switch and rethrows, so done sees
									// the failure.
									default:
										// Undo the locks taken so far, ignoring
										// any error from the unlock.
										for(Slot sl: locked) {
											try { PlatformCore.unlock(client, sl.getIndex()); } catch(Client.RetvalException e1) {}
										}
										break;
									}
									throw e;
								}
							}
							return null;
						}
						@Override
						public void done() {
							try {
								// get rethrows a failure from doInBackground wrapped in
								// ExecutionException; it does not block, because the worker has
								// already finished.
								this.get();
								// Runs only after a full success: the subpanels are told they are
								// locked, and the button switches to Unlock.
								SystemButtonPanel.this.parent.sfpCalls.notifySubPanelsLocked(true);
								SystemButtonPanel.this.getLockButton().setAction( 
										SystemButtonPanel.this.getUnLockAction() );
							} catch (InterruptedException e) {
								// An interrupt is not reported.
								;
							} catch (ExecutionException e) {
								SystemButtonPanel.this.parent.sfpCalls.statusWarning(
										"Failed to lock DMM: " + 
												PlatformCore.getMessage(e));
							}
							// Runs after both success and failure.
							SystemButtonPanel.this.parent.sfpCalls.progressFinish();
							SystemButtonPanel.this.setEnabled(true);
						}
					}.execute();
				}
			};
		}
		return this.lockAction;
	}
	
	private Action getUnLockAction() {
		if (this.unLockAction == null) {
			this.unLockAction = new AbstractAction("Unlock") {
				public static final long serialVersionUID = -1L;
				@Override
				public void actionPerformed(ActionEvent event) {
					SystemButtonPanel.this.setEnabled(false);
					SystemButtonPanel.this.parent.sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws IOException {
							Client client = 
								SystemButtonPanel.this.parent.sfpCalls.getConnectedClient();
							for (Slot s: SystemButtonPanel.this.parent.sfpCalls.getSlots()) {
								// Stops at the first slot that fails: the exception propagates and
								// later slots are not tried. The button keeps the Unlock action in
								// that case.
								PlatformCore.unlock(client, s.getIndex());
							}
							return null;
						}
						@Override
						public void done() {
							try {
								this.get();
								SystemButtonPanel.this.parent.sfpCalls.notifySubPanelsLocked(false);
								SystemButtonPanel.this.getLockButton().setAction(
										SystemButtonPanel.this.getLockAction());
							} catch (InterruptedException e) {
								;
							} catch (ExecutionException e) {
								SystemButtonPanel.this.parent.sfpCalls.statusWarning(
										"Failed to unlock DMM: " + 
												PlatformCore.getMessage(e));
							}
							SystemButtonPanel.this.parent.sfpCalls.progressFinish();
							SystemButtonPanel.this.setEnabled(true);
						}
					}.execute();
				}
			};
		}
		return this.unLockAction;
	}
	
	private JButton getResetButton() {
		if (this.resetButton == null) {
			this.resetButton = new JButton("Reset");
			this.resetButton.setAction( getResetAction() );
			this.resetButton.setName("OrangeButton");
			this.resetButton.setPreferredSize(SystemButtonPanel.buttonSize);
		}
		return this.resetButton;
	}
	
	private Action getResetAction() {
		if (this.resetAction == null) {
			this.resetAction = new AbstractAction("Reset") {
				public static final long serialVersionUID = -1L;
				@Override
				public void actionPerformed(ActionEvent event) {
					SystemButtonPanel.this.setEnabled(false);
					// Reset also disables the whole parent panel, not just these buttons, until
					// done.
					SystemButtonPanel.this.parent.setEnabled(false);
					SystemButtonPanel.this.parent.sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws IOException, ConfigurationException {
							Client client = 
								SystemButtonPanel.this.parent.sfpCalls.getConnectedClient();
							for (Slot s: SystemButtonPanel.this.parent.sfpCalls.getSlots()) {
								// Each slot is reset with the chassis from sfpCalls; a failure
								// skips the remaining slots and parent.doReset.
								PlatformCore.reset(client, s.getIndex(), SystemButtonPanel.this.parent.sfpCalls.getChassis());
							}
							// Runs on the worker thread, after every slot reset has succeeded.
							SystemButtonPanel.this.parent.doReset();
							return null;
						}
						@Override
						public void done() {
							try {
								this.get();
							} catch (InterruptedException e) {
								;
							} catch (ExecutionException e) {
								SystemButtonPanel.this.parent.sfpCalls.statusWarning(
									"Failed to reset: " + 
									PlatformCore.getMessage(e));
							}
							SystemButtonPanel.this.parent.sfpCalls.progressFinish();
							SystemButtonPanel.this.setEnabled(true);
							// The parent is re-enabled after either outcome.
							SystemButtonPanel.this.parent.setEnabled(true);
						}
					}.execute();
				}
			};
		}
		return this.resetAction;
	}
	
	/**
	 * One chooser serves both Load and Save, so each dialog opens in the directory where the last
	 * one left off.
	 */
	private JFileChooser chooser = null;
	public JFileChooser getChooser() {
		if ( chooser == null ) {
			chooser = new JFileChooser();
		}
		return chooser;
	}

	private JButton getLoadButton() {
		if (this.loadButton == null) {
			this.loadButton = new JButton("Load");
			this.loadButton.setName("OrangeButton");
			this.loadButton.setPreferredSize(SystemButtonPanel.buttonSize);
			this.loadButton.addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						// Closing or cancelling the dialog returns without starting a worker.
						if (getChooser().showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
							return;
						}
						new SwingWorker<Void, Void>() {
							@Override
							protected Void doInBackground() throws Exception {
								// The selected file is read from the chooser on the worker thread
								// after the dialog has closed. These workers neither disable the
								// buttons nor show progress.
								parent.getState().load( getChooser().getSelectedFile() );
								return null;
							}
							@Override
							protected void done() {
								try {
									get();
								} catch (InterruptedException e) {
									// Failures are reported in the status line and also printed as
									// a stack trace.
									SystemButtonPanel.this.parent.sfpCalls.statusWarning("Interrupted loading state: " + e.getMessage());
									e.printStackTrace();
								} catch (ExecutionException e) {
									SystemButtonPanel.this.parent.sfpCalls.statusWarning("Error loading state: " + PlatformCore.getMessage(e));
									e.printStackTrace();
								}
							}
						}.execute();
					}
				});
		}
		return this.loadButton;
	}
	
	private JButton getSaveButton() {
		if (this.saveButton == null) {
			this.saveButton = new JButton("Save");
			this.saveButton.setName("OrangeButton");
			this.saveButton.setPreferredSize(SystemButtonPanel.buttonSize);
			this.saveButton.addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						if (getChooser().showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
							return;
						}
						new SwingWorker<Void, Void>() {
							@Override
							protected Void doInBackground() throws Exception {
								// Writes the parent's state to the chosen file on the worker
								// thread.
								parent.getState().write( getChooser().getSelectedFile() );
								return null;
							}
							@Override
							protected void done() {
								try {
									get();
								} catch (InterruptedException e) {
									SystemButtonPanel.this.parent.sfpCalls.statusWarning("Interrupted saving state: " + e.getMessage());
									e.printStackTrace();
								} catch (ExecutionException e) {
									SystemButtonPanel.this.parent.sfpCalls.statusWarning("Error saving state: " + PlatformCore.getMessage(e));
									e.printStackTrace();
								}
							}
						}.execute();
					}
				});
		}
		return this.saveButton;
	}
}
