/*
 * Runs a DMM calibration or verification sequence from a Swing panel whose toggle button starts or
 * aborts the run and whose progress bar shows progress and status text. Starting goes through a
 * chain of background workers: initiate checks device uptime, doInitiate makes sure results are
 * saved and locks the slot, and calibrate checks temperature, records dates, reads device
 * identity, opens a debug log and applies temperature constants. calibrateNext then runs the
 * cached CalFunction list head-first, one CalWorker at a time, with a ProgressWorker polling
 * alongside. Each worker's done removes the head and calls calibrateNext again until the list is
 * empty, then date constants and the save are handled. finished resets the UI, closes the log and
 * releases the slot lock; the workers share funcs, toleranceErrors, fakeProgress, log and
 * shouldUnlock, and "Fake Run" skips the hardware calls.
 */
package ex.dmm.calibration;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.dmm.DmmSfp;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants;
import ex.swing.TitledBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class StatusPanel extends JPanel {
	private static final long serialVersionUID = -1;
	private static final String DISPLAY_GROUP_NAME = "Calibration Status";
	
	/**
	 * Runs one CalFunction off the event thread and returns its report as rows of cells for the
	 * results panel.
	 */
	private class CalWorker extends SwingWorker<String[][], Void> {
		CalFunction func;
		
		public CalWorker(CalFunction func) {
			this.func = func;
		}
		@Override
		public String[][] doInBackground() throws Exception {
			String[][] report = null;

			// Fake mode steps fakeProgress from 1 to 4 every 500 ms, which matches the maximum of
			// 4 that ProgressWorker sets.
			if (getFakeCheck().isSelected()) {
				// Reset so that a second fake run counts from 0 again instead of starting at the
				// previous 4.
				fakeProgress = 0;
				for (int i = 0; i < 4; i++) {
					fakeProgress++;
					Thread.sleep(500);
				}
			}

			// The action is read from the function panel at run time, so it applies to every
			// function in the current list.
			switch (parent.getFuncPanel().getAction()) {
			case Verification:
			case SimpleVerify:
			case Verify24:
			case VerifyYear:
				if (getFakeCheck().isSelected()) {
					// A fake verification returns no rows, so nothing is added to the results.
					report = new String[0][];
				} else {
					VerificationTestCase[] results = func.runVerification();
					report = new String[results.length][];
					for (int i = 0; i < results.length; i++) {
						report[i] = results[i].report();
					}
				}
				break;
			case Calibration:
				if (!getFakeCheck().isSelected()) {
					func.runCalibration();
				}
				// The report is built from the function even in fake mode; an out-of-tolerance
				// constant does not stop the sequence, it only sets toleranceErrors, which later
				// blocks the automatic save.
				report = func.report();
				try {
					func.getConstants().verify();
				} catch (CalConstant.CalToleranceException e) {
					toleranceErrors = true;
				}
				break;
			default:
				JOptionPane.showMessageDialog(
						StatusPanel.this,
						"Invalid Calibration Action",
						"Invalid Calibration Action",
						JOptionPane.ERROR_MESSAGE);
				report = new String[0][];
			}
			return report;
		}
		@Override
		public void done() {
			try {
				// get() rethrows any background failure. On success the head is removed before
				// calibrateNext, so the next call picks up the following function; on any failure
				// the sequence stops and finished resets the panel.
				parent.getResultsPanel().addRows(get());
				getFuncs().remove(0);
				calibrateNext();
			} catch (InterruptedException e) {
				tee("Interrupted while running "
						+ parent.getFuncPanel().getAction().toString()
						+ ": "
						+ e.getMessage(),
						true);
				finished();
			} catch (ExecutionException e) {
				tee("Error while running "
						+ parent.getFuncPanel().getAction().toString()
						+ ": "
						+ PlatformCore.getMessage(e),
						true);
				finished();
			} catch (Exception e) {
				tee("Error while running "
						+ parent.getFuncPanel().getAction().toString()
						+ ": "
						+ e.getMessage(),
						true);
				finished();
			}
		}
	}
	
	CalibrationPanel parent = null;
	/**
	 * Connection, slot and status calls for the device, taken from the calibration panel.
	 */
	Sfp sfpCalls = null;
	
	private JToggleButton calibrateButton = null;
	private JCheckBox fakeCheck = null;
	private JProgressBar calProgress = null;	
	private DebugLog log = null;
	/**
	 * True only when this panel acquired the slot lock itself, so finished releases only a lock it
	 * took.
	 */
	private boolean shouldUnlock = false;
	
	/**
	 * Gives the debug-log filename its timestamp; calibrate replaces it at the start of each run,
	 * before the log is opened.
	 */
	Calendar calDate = new GregorianCalendar();
	Calendar dueDate = null;
	
	/**
	 * The temperature and date constant sets are checked, filled and applied during a run.
	 */
	CalConstantArray temperatures = CalConstantArray.temperatureConstants;
	CalConstantArray dates = CalConstantArray.dateConstants;


	
	public StatusPanel(CalibrationPanel caller) {
		parent = caller;
		sfpCalls = caller.sfpCalls;
		
		setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
		setLayout(new GridBagLayout());
		setName("GradientPanel");
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(4, 4, 4, 4);
		c.gridwidth = 1;
		c.gridheight = 1;
		
		c.gridx = 0;
		c.gridy = 0;
		
		c.weightx = 0;
		c.weighty = 0;
		
		// Row 1 holds the progress bar, which takes all extra width (weightx 1), and beside it the
		// fixed-size button in column 1.
		c.gridy++;		
		/* Calibration progress bar */
		c.weightx = 1;
		add(getCalProgress(), c);

		c.gridx++;
		c.weightx = 0;
		add(getCalibrateButton(), c);
		
	}

	public JToggleButton getCalibrateButton() {
		if (calibrateButton == null) {
			calibrateButton = new JToggleButton("Initiate");
			calibrateButton.setName("CircleButton");
			calibrateButton.setPreferredSize(new Dimension(50, 50));
			calibrateButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The toggle state after the click decides the action: selected starts a run,
					// deselected aborts it.
					if (calibrateButton.isSelected()) {
						initiate();
					} else {
						abort();
					}
				}
			});
		}
		return calibrateButton;
	}
	
	/**
	 * Asks every function still in the list to abort; the button and lock are reset by finished
	 * once the worker path ends, not here.
	 */
	private void abort() {
		getCalProgress().setString("Aborting "+parent.getFuncPanel().getAction().toString()+"...");
		try {
			for (CalFunction f: getFuncs()) {
				f.abort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/* 30 minutes */
	private static final Date minUptime = new Date(0*60*60*1000 + 30*60*1000 + 0*1000);

	private void initiate() {
		calibrateButton.setText("Abort");
		/* Check system uptime before proceeding -- need to warm up for best results ... */
		new SwingWorker<Date, Void>() {
			@Override
			public Date doInBackground() throws IOException {
				return PlatformCore.uptime(sfpCalls.getConnectedClient());
			}
			@Override
			public void done() {
				try {
					Date uptime = get();
					// Zero-offset calendars break an epoch-based Date into hours, minutes and
					// seconds of elapsed time without local-zone shift; for example, an uptime of
					// 754,000 ms gives minute 12 and second 34, shown as 12:34, against a minimum
					// shown as 30:00.
					Calendar up = new GregorianCalendar(new SimpleTimeZone(0, ""));
					Calendar min = new GregorianCalendar(new SimpleTimeZone(0, ""));
					up.setTime(uptime);
					min.setTime(minUptime);
					if (uptime.before(minUptime)) {
						switch (JOptionPane.showConfirmDialog(
								StatusPanel.this,
								String.format("The ex1200 system has only been powered on for %d:%02d minutes.\n",
											up.get(Calendar.HOUR)*60+up.get(Calendar.MINUTE),
											up.get(Calendar.SECOND))
										+ String.format("It is recommended to allow at least %d:%02d minutes after power-on before calibrating.\n",
												min.get(Calendar.HOUR)*60+min.get(Calendar.MINUTE),
												min.get(Calendar.SECOND))
										+ "Continue anyway?",
								"Uptime too short",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.ERROR_MESSAGE)) {
						// Only OK continues; Cancel or closing the dialog falls to default and
						// ends the run.
						case JOptionPane.OK_OPTION:
							doInitiate();
							break;
						default:
							tee("Calibration aborted because uptime is too short.", true);
							finished();
							break;
						}
					} else {
						/* Uptime is at least 30 minutes: proceed without warning */
						doInitiate();
					}

				} catch (InterruptedException e) {
					// If uptime cannot be read, the run ends before any device state changes.
					e.printStackTrace();
					sfpCalls.statusWarning("Interrupted while getting system uptime: "+e.getMessage());
					finished();
				} catch (ExecutionException e) {
					e.printStackTrace();
					sfpCalls.statusWarning("Error while getting system uptime: "+PlatformCore.getMessage(e));
					finished();
				}
			}
		}.execute();
	}

	private void doInitiate() {
		/* Warning: about to change DMM state */
		new SwingWorker<Void, Void>() {
			// Written in the background and read in done after get(), which makes the background
			// write visible on the event thread.
			private boolean saved; 
			@Override
			public Void doInBackground() throws IOException {
				saved = parent.getResultsPanel().ensureSaved();

				Client client = sfpCalls.getConnectedClient();
				int slot = sfpCalls.getSlot();
				/* Try to lock the slot: if it fails because already locked, we will be able to proceed ... */
				try {
					PlatformCore.lock(client, slot);
					shouldUnlock = true;
				} catch (Client.RetvalException e) {
					int ret = (Integer)e.getRetval();
					// This one return code is treated as "slot already locked", so the run
					// proceeds without setting shouldUnlock; any other code fails the worker.
					if (ret == -1163067352) {
						/* OK: slot already locked */
					} else {
						throw e;
					}
				}
				return null;
			}
			@Override
			public void done() {
				try {
					get();
					// The lock may already be taken here; finished releases it because
					// shouldUnlock was set.
					if (!saved) {
						tee("Calibration aborted.", true);
						finished();
						return;
					} else {
						// The results panel is told the action type before any rows are added.
						parent.getResultsPanel().setType(parent.getFuncPanel().getAction());
						calibrate();
					}
				} catch (InterruptedException e) {
					tee("Interrupted: "+e.getMessage(), true);
					finished();
				} catch (ExecutionException e) {
					tee("Error: "+e.getMessage(), true);
					finished();
				}
				
			}
		}.execute();
	}

	public JProgressBar getCalProgress() {
		if (calProgress == null) {
			// This maximum is a placeholder until ProgressWorker sets the length of the running
			// function.
			calProgress = new JProgressBar(0, 10);
			calProgress.setStringPainted(true);
			calProgress.setIndeterminate(false);
			calProgress.setString("Idle");
		}
		return calProgress;
	}
	
	public JCheckBox getFakeCheck() {
		if (fakeCheck == null) {
			fakeCheck = new JCheckBox("Fake Run");
		}
		return fakeCheck;
	}
	
	
	/**
	 * Set by any function's tolerance failure during a run, reset in calibrate, and read at the
	 * end to decide on saving.
	 */
	private boolean toleranceErrors = false;
	/**
	 * Written by the CalWorker thread in fake mode and read by the ProgressWorker thread.
	 */
	private int fakeProgress = 0;

	/**
	 * A plain thread that polls the running function every 500 ms and posts bar updates to the
	 * event thread.
	 */
	private class ProgressWorker extends Thread {
		private CalFunction func;
		
		public ProgressWorker(CalFunction func) {
			this.func = func;
		}
		public void run() {
			/* Update progress while function runs */
			int val = 0;
			// Stops when a real function is no longer running or the value reaches the bar's
			// maximum. In fake mode the placeholder maximum of 10 becomes 4 after the first tick,
			// and the loop ends once fakeProgress reaches 4, about 2 s in.
			while ((getFakeCheck().isSelected() || func.isRunning()) && val < getCalProgress().getMaximum()) {
				try { Thread.sleep(500); } catch (InterruptedException e) { }
				if (getFakeCheck().isSelected()) {
					val = fakeProgress;
				} else {
					val = func.getProgress();
				}
				final int progress = val;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The maximum is reset on every tick because only the function knows its
						// length.
						getCalProgress().setMaximum(getFakeCheck().isSelected() ? 4 : func.getLength());
						getCalProgress().setValue(progress);
					}
				});
			}
		}
	}
	
	private String lastSetupStr = "";

	public void setupMessage(String message, String image) {
		if (message != lastSetupStr) {
			JOptionPane.showMessageDialog(
					this,
					message,
					"Calibration Setup",
					JOptionPane.INFORMATION_MESSAGE,
					new ImageIcon(
						DefaultSfp.class.getResource(image),
							"Setup Illustration"));
		}
		// Remembered even when no dialog was shown, and cleared in calibrate at the start of each
		// run.
		lastSetupStr = message;
	}
	/**
	 * Only the button is enabled or disabled; the panel's own enabled state is left unchanged.
	 */
	public void setEnabled(boolean en) {
		getCalibrateButton().setEnabled(en);
	}
	/**
	 * Ends every run, successful or not: it re-enables the DMM panel, stops progress, resets the
	 * button and bar, and closes the log.
	 */
	private void finished() {
		if (sfpCalls instanceof DmmSfp) {
			((DmmSfp)sfpCalls).setEnabled(true);
		}
		parent.setRunning(false);
		sfpCalls.progressFinish();
		getCalibrateButton().setText("Initiate");
		getCalibrateButton().setSelected(false);
		getCalProgress().setIndeterminate(false);
		getCalProgress().setValue(0);
		if (log != null) {
			try {
				log.close();
			} catch (IOException e1) {}
		}
		if (shouldUnlock) {
			// The flag is cleared before the background unlock, so a second finished call cannot
			// unlock twice.
			shouldUnlock = false;
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() throws IOException {
					PlatformCore.unlock(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Called from calibrate's done and from each CalWorker's done; the list's head is always the
	 * next function to run.
	 */
	public void calibrateNext() throws IOException {
		if (getFuncs().size() > 0) {
			CalFunction func = getFuncs().get(0);
			// Run next calibration
			tee("Running " + parent.getFuncPanel().getAction().toString()+": " + func.describe(), false);

			// Calibration and verification show different setup text and images for the same
			// function.
			if (parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Calibration) {
				setupMessage(func.getSetupStr(), func.getSetupImage());
			} else {
				setupMessage(func.getVerifySetupStr(), func.getVerifySetupImage());
			}
			
			(new CalWorker(func)).execute();
			(new ProgressWorker(func)).start();
			return;
		} else {
			/* All functions have finished; apply constant date information */
			new SwingWorker<Void, Void>() {
				@Override
				public Void doInBackground() throws IOException {
					// Date constants reach the device only after a real calibration of all
					// functions, so a partial calibration does not change the stored dates.
					if (parent.getFuncPanel().allIsSelected()
							&& parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Calibration
							&& !getFakeCheck().isSelected()) {
						dates.apply(sfpCalls);
					}
					/* Save if enabled */
					if (parent.getDataPanel().getSaveDoneCheck().isSelected()	
							&& !toleranceErrors
							&& !getFakeCheck().isSelected()) {
						parent.getDataPanel().doSave();
					}
					return null;
				}
				@Override
				public void done() {
					try {
						get();
						String saveNote = "";
						if (parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Calibration) {
							if (toleranceErrors) {
								saveNote = " Some values were out of tolerance. Constants not saved.";
							} else if (parent.getDataPanel().getSaveDoneCheck().isSelected() && !getFakeCheck().isSelected()) {
								saveNote = String.format(" Constants saved to slot %d.", (Integer)parent.getDataPanel().getDatasetBox().getSelectedItem());
							}
						}
						tee(parent.getFuncPanel().getAction().toString()+" completed." + saveNote, false);
					
					} catch (Exception e) {
						// Unwraps the ExecutionException from get() so the message shows the
						// underlying error.
						Throwable t = e.getCause();
						if (t == null) {
							t = e;
						}
						tee("Error setting calibration date parameters: "+t.getMessage(), true);
					}
					// Runs after both success and failure, ending the sequence.
					finished();
				}
			}.execute();
		}
	}
	
	/**
	 * Fetched once per run from the function panel and consumed head-first by CalWorker; calibrate
	 * sets it to null so each run starts from a fresh list.
	 */
	private List<CalFunction> funcs = null;
	private List<CalFunction> getFuncs() throws IOException {
		if (funcs == null) {
			funcs = parent.getFuncPanel().getFunctions();
		}
		return funcs;
	}
	
	public void tee(String s, boolean bad) {
		// A log failure is ignored so the progress-bar text still updates.
		try {
			getDebugLog().writeln(s);
		} catch (Exception e) {}
		getCalProgress().setString(s);
	}
	
	public DebugLog getDebugLog() throws IOException {
		// The filename joins action, serial and calDate; the month gets +1 because Calendar months
		// start at 0, and the minutes and seconds are zero-padded to two digits.
		if (log == null) {
			/* Open debug log */
			String filename = String.format(
					"%s_%s_%d_%d_%d__%d_%02d_%02d.log",
					parent.getFuncPanel().getAction().toString(),
					parent.getResultsPanel().serial,
					calDate.get(Calendar.YEAR),
					calDate.get(Calendar.MONTH)+1,
					calDate.get(Calendar.DAY_OF_MONTH),
					calDate.get(Calendar.HOUR_OF_DAY),
					calDate.get(Calendar.MINUTE),
					calDate.get(Calendar.SECOND));

			try {
				log = new DebugLog(filename);
			} catch (IOException e) {
				throw new IOException("Failed to open debug log file: "+e.getMessage());
			}
			// Each line written to the log is also sent to the status display.
			log.addListener(new DebugLog.DebugListener() {
				@Override
				public void debugUpdate(String s) {
					sfpCalls.statusInfo(s);
				}
			});
		}
		return log;
	}

	/**
	 * Runs on the event thread after the lock step, and does the quick checks before starting
	 * background work.
	 */
	public void calibrate() {
		sfpCalls.progressStart();

		parent.setRunning(true);

		CalConstantArray.init();

		// Reset per-run state so that leftovers from a previous run do not affect this one.
		funcs = null;
		lastSetupStr = "";
		toleranceErrors = false;

		try {
			// The external temperature is checked against its limits unless the run is fake or the
			// action is SimpleVerify.
			parent.getTempPanel().recordExternalTemp();
			if (!getFakeCheck().isSelected()
					&& parent.getFuncPanel().getAction() != CalFunctionsPanel.ActionEnum.SimpleVerify) {
				/* Check if external temperature is within range */
				temperatures.verify();
			}
		} catch (CalConstant.CalToleranceException e) {
			// Uses the constant's item name and one-decimal limits, e.g. limits 18.0 and 28.0 give
			// "... out of tolerance (18.0 - 28.0)".
			String msg = String.format("%s out of tolerance (%.01f - %.01f)",
					e.constant.getItemNames().get(e.constant.item),
					e.constant.min,
					e.constant.max);
			tee(msg, true);
			finished();
			return;
		} catch (Exception e) {
			tee(e.getMessage(), true);
			finished();
			return;
		}
		
		try {
			/* Set calibration date */
			calDate = new GregorianCalendar();

			dueDate = new GregorianCalendar();
			dueDate.add(Calendar.YEAR, 1);

			dates.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo,
					DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
					DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate,
					0,
					calDate);

			dates.set(DmmConstants.VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo,
					DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
					DmmConstants.VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDueDate,
					0,
					dueDate);

		} catch (Exception e) {
			tee("Failed to record cal date: "+e.getMessage(), true);
			finished();
			return;
		}
		
		/* Get DMM info, open a new debug log and apply temperature constants */
		new SwingWorker<Void, Void>() {			
			@Override
			public Void doInBackground() throws Exception {
				// Placeholders that remain in fake mode; a real run overwrites them with values
				// read from the device.
				parent.getResultsPanel().modelnum = "simulation";
				parent.getResultsPanel().serial   = "simulation";
				parent.getResultsPanel().fwrev    = "simulation";
				parent.getResultsPanel().dmmrev   = "simulation";
				
				Client client = sfpCalls.getConnectedClient();
				int slot = sfpCalls.getSlot();
				int chassis = sfpCalls.getChassis();

				if (!parent.getStatusPanel().getFakeCheck().isSelected()) {
					String getting = "";
					// Tracks which query was in progress, so the error message names the value
					// that failed.
					try {
						getting = "device model number";
						parent.getResultsPanel().modelnum = PlatformCore.getDeviceName(client);
						getting = "device serial number";
						parent.getResultsPanel().serial = PlatformCore.getSerialNumber(client);
						getting = "device firmware version";
						parent.getResultsPanel().fwrev = PlatformCore.getFirmwareVersion(client, slot);
						getting = "device hardware version";
						parent.getResultsPanel().dmmrev = PlatformCore.getModuleVersion(client, slot, chassis);

					} catch (Client.RetvalException e) {
						throw new Exception(
								String.format(
										"Error getting %s: %s",
										getting,
										Errors.toString((Integer)e.getRetval())));
					}
				}

				/* Open a new debug log */
				log = null;
				getDebugLog();

				// Temperature constants are written to the device only for Calibration.
				if (parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Calibration) {
					/* Set temperature constants */
					temperatures.apply(sfpCalls);
				}

				return null;
			}
			@Override
			public void done() {
				try {
					get();
					tee("Running " + parent.getFuncPanel().getAction().toString(), true);

					if (parent.getFuncPanel().getAction() == CalFunctionsPanel.ActionEnum.Calibration) {
						// Temperature rows are added before any function rows.
						parent.getResultsPanel().addRows(temperatures.reportCells(true));
					}
					
					// Any IOException from fetching the function list is caught below and ends the
					// run.
					calibrateNext();
				} catch (Exception e) {
					Throwable t = e.getCause();
					if (t == null) {
						t = e;
					}
					tee("Calibration failed: "+t.getMessage(), true);
					finished();
				}
			}
		}.execute();
	}
}
