/*
 * Hosts the multimeter's sub-panels in one scrolling grid and drives them through the start, stop,
 * visible and close lifecycle. start() initialises the module through DmmCore.init, and its
 * callback starts monitoring if the panel is showing. Monitoring has two parts. A Timer task reads
 * the internal temperature every 4 s. A background thread keeps an event wait outstanding on one
 * duplicated connection, re-reads whichever settings groups are flagged as changed on a second
 * one, and pushes them to the sub-panels on the event thread. stopMonitor cancels the task, closes
 * both connections, then interrupts and joins the thread.
 */
package ex.dmm.control;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants;
import ex.spec.Platform;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This is the main panel of the digital multimeter.
 */
public class ControlPanel extends JScrollPane implements SfpPanel {
    public static final long serialVersionUID = -1;

	/**
	 * Timeout of the event-wait request, split into seconds and nanoseconds, here 3 s.
	 */
	private static int MONITOR_TIMEOUT_SEC = 3;
	private static int MONITOR_TIMEOUT_NSEC = 0;
	/**
	 * Both the first delay and the period of the temperature poll, in milliseconds.
	 */
	private static int MONITOR_TASK_PERIOD = 4*1000;
	/**
	 * Event mask passed in the event-wait request that the monitor thread sends.
	 */
	private static int NEW_MEASUREMENT_EVENT_MASK = 32;

	/**
	 * visible() starts the monitor only when both flags are true, while the init callback in
	 * start() checks isVisible alone.
	 */
	private boolean isStarted = false;
	private boolean isVisible = false;
	
	private Sfp sfpCalls = null;
	private Timer timer = null;
	/**
	 * Created anew each time the monitor thread starts, and filled by duplicating the connected
	 * client; stopMonitor closes both before interrupting the thread.
	 */
	private Client monitorClient = null;
	private Client queryClient = null;

	private Thread monitorThread = null;
	private TimerTask monitorTask = null;

	private MeasurementPanel measurePanel = null;
	private SystemButtonPanel systemButtonPanel = null;
	private ReadingPanel readingPanel = null;
    private BasicSettingsPanel basicSettingsPanel = null;
    private AdvancedSettingsPanel advancedSettingsPanel = null;
    private TriggerSettingsPanel triggerSettingsPanel = null;
    private ModalSettingsPanel modalSettingsPanel = null;
    private ButtonPanel buttonPanel = null;

    private JPanel controlPanel = null;


    public ControlPanel(Sfp s) {
		sfpCalls = s;

		getSubPanels();

		getViewport().add(getControlPanel());
	}

	/**
	 * Builds the display and settings panels up front; the two button panels are first created
	 * when getControlPanel lays out the grid.
	 */
	private void getSubPanels() {
		getMeasurementPanel();
		getBasicSettingsPanel();
		getAdvancedSettingsPanel();
		getTriggerSettingsPanel();
		getReadingPanel();
	}

	private MeasurementPanel getMeasurementPanel() {
		if (measurePanel == null)
			measurePanel = new MeasurementPanel(sfpCalls);
		return measurePanel;
	}
	
	private SystemButtonPanel getSystemButtonPanel() {
		if (systemButtonPanel == null)
			systemButtonPanel = new SystemButtonPanel(sfpCalls, this);
		return systemButtonPanel;
	}
	
	private ReadingPanel getReadingPanel() {
		if (readingPanel == null)
			readingPanel = new ReadingPanel(sfpCalls);
		return readingPanel;
	}

	private BasicSettingsPanel getBasicSettingsPanel() {
		if (basicSettingsPanel == null) {
			basicSettingsPanel = new BasicSettingsPanel(sfpCalls);
		    // Inside the null check, so the modal panel is registered as a function-change
		    // listener exactly once, and is created here if it did not exist yet.
		    basicSettingsPanel.addFunctionChangeListener(getModalSettingsPanel());
		}
		return basicSettingsPanel;
	}
	
	private AdvancedSettingsPanel getAdvancedSettingsPanel() {
		if (advancedSettingsPanel == null)
			advancedSettingsPanel = new AdvancedSettingsPanel(sfpCalls);
		return advancedSettingsPanel;
	}
	
	private TriggerSettingsPanel getTriggerSettingsPanel() {
		if (triggerSettingsPanel == null)
			triggerSettingsPanel = new TriggerSettingsPanel(sfpCalls);
		return triggerSettingsPanel;
	}
	
	private ModalSettingsPanel getModalSettingsPanel() {
		if (modalSettingsPanel == null)
			modalSettingsPanel = new ModalSettingsPanel(sfpCalls);
		return modalSettingsPanel;
	}
	
	private ButtonPanel getButtonPanel() {
		if (buttonPanel == null)
			buttonPanel = new ButtonPanel(sfpCalls, this);
		return buttonPanel;
	}
	
	private JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setLayout(new GridBagLayout());
			// Grid: row 0 holds the measurement display over columns 0-1 and system buttons in
			// column 2. Column 2 rows 1-3 hold the button panel. Column 0 holds basic (rows 1-2)
			// and modal (row 3), and column 1 holds trigger (row 1) and advanced (rows 2-3). Row 4
			// holds readings across all three columns.
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4, 0, 0, 0);
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1; c.weighty = 0;
			c.gridheight = 1; c.gridwidth = 2;
			c.gridx = 0; c.gridy = 0;
			controlPanel.add(getMeasurementPanel(), c);
			// The same constraints object is reused, so each add keeps every field not reset since
			// the previous add; gridwidth stays 1 and insets stay 4 on all sides until the
			// readings row.
			c.gridwidth = 1;
			c.gridx = 2;
			c.insets = new Insets(4, 4, 4, 4);
			controlPanel.add(getSystemButtonPanel(), c);
			c.gridy = 1; c.gridheight=3;
			controlPanel.add(getButtonPanel(), c);
			c.gridx = 0; c.gridheight = 2;
			controlPanel.add(getBasicSettingsPanel(), c);
			c.gridx = 1; c.gridheight = 1;
			controlPanel.add(getTriggerSettingsPanel(), c);
			c.gridy = 3; c.gridx = 0; c.gridheight = 1;
			controlPanel.add(getModalSettingsPanel(), c);
			c.gridy = 2; c.gridx = 1; c.gridheight = 2;
			controlPanel.add(getAdvancedSettingsPanel(), c);
			// Only the readings row has a nonzero weighty, so it takes all extra vertical space.
			c.gridy = 4; c.gridx = 0; c.weighty = 1; c.gridheight = 1; c.gridwidth = 3;
			c.insets = new Insets(4, 0, 0, 0);
			controlPanel.add(getReadingPanel(), c);
		}
		return controlPanel;
	}

	
	@Override
	public void start() {	
		isStarted = true;
		try {
			// The callback first initialises the basic settings panel, then starts the monitor
			// only if the panel is showing at that moment.
			DmmCore.init(sfpCalls, sfpCalls.getConnectedClient(), sfpCalls.getSlot(),
				new Runnable() {
					@Override
					public void run() {
						getBasicSettingsPanel().init();
						if (isVisible)
							startMonitor();
					}
				});
		} 
		catch (IOException e) {
			e.printStackTrace();
			sfpCalls.statusWarning("DMM panel failed to start: " + PlatformCore.getMessage(e));
			isStarted = false;
		}
		// Enables the controls only if init did not throw.
		setAllComponentsEnabled(isStarted);
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void stop() {
		// Cleared first, so a later visible(true) will not restart the monitor.
		isStarted = false;
		stopMonitor();
		setAllComponentsEnabled(false);
	}

	@Override
	public void close() {
		// A cancelled Timer cannot schedule again, so both references are dropped; the next
		// startMonitorTask creates a fresh task on a fresh Timer.
		if (timer != null) {
			timer.cancel();
			timer = null;
			monitorTask = null;
		}
	}

	@Override 
	public void visible(boolean value) {
		// Hiding always stops monitoring; showing starts it only after a successful start().
		isVisible = value;
		if (value && isStarted)
			startMonitor(); 
		else
			stopMonitor();
	}

	@Override 
	public void locked(boolean value) {
	}
	
	private Timer getTimer() {
		if (timer == null)
			timer = new Timer();
		return timer;
	}

	/**
	 * All flags start true, so the monitor thread's first pass reads and displays every settings
	 * group. The monitor thread sets them, and the update runnable clears them on the event thread
	 * while that thread waits in invokeAndWait.
	 */
	static class SettingsChangedFlags {
        public boolean status = true;						
        public boolean basic = true;						
        public boolean advanced = true;
        public boolean modal = true;
        public boolean trigger = true;
	}
	
	/**
	 * Both helpers do nothing while their task or thread reference is non-null, so repeated calls
	 * do not create duplicates.
	 */
	private void startMonitor() {
		startMonitorTask();
		startMonitorThread();
	}
	
	private void startMonitorTask() {
		if (monitorTask == null) {
			monitorTask = new TimerTask() {
				public void run() {
				    try {
				    	// Runs on the Timer thread; the value reaches the display through
				    	// invokeLater, and an IOException just skips that tick.
				    	Client client = sfpCalls.getConnectedClient();
			            int slot = sfpCalls.getSlot();
						final double temperature = DmmCore.getTemperature(client, slot);
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								getMeasurementPanel().updateTemperature(temperature);
							}});
					} catch (IOException e) {
					}
				}
			};
			getTimer().schedule(monitorTask, MONITOR_TASK_PERIOD, MONITOR_TASK_PERIOD);
		}
	}
	
	/**
	 * Covers only the settings panels and configuration buttons, and is called with true only
	 * while the module reports the idle state.
	 */
	public void setControlsEnabled(boolean v) {
        getBasicSettingsPanel().setAllEnabled(v);
        getAdvancedSettingsPanel().setAllEnabled(v);
        getTriggerSettingsPanel().setAllEnabled(v);
        getModalSettingsPanel().setAllEnabled(v);
        getButtonPanel().setConfigButtonsEnabled(v);
	}

	private void startMonitorThread() {
		if (monitorThread == null) {
			monitorClient = new Client();
			queryClient = new Client();
			
			monitorThread = new Thread(new Runnable() {
				public void run() {
					// One set of snapshot objects per thread, refilled in place on every pass and
					// read by the update runnable.
					final SettingsChangedFlags changedFlags = new SettingsChangedFlags();
					final DmmCore.Status status = new DmmCore.Status();
					final DmmCore.BasicSettings basicSettings = new DmmCore.BasicSettings();
					final DmmCore.AdvancedSettings advancedSettings = new DmmCore.AdvancedSettings();
					final DmmCore.ModalSettings modalSettings = new DmmCore.ModalSettings();
					final DmmCore.TemperatureSettings temperatureSettings = new DmmCore.TemperatureSettings();
					final DmmCore.TriggerSettings triggerSettings = new DmmCore.TriggerSettings();
					
					// A basic-settings change also refreshes the status displays and the modal
					// panel, because those views depend on the basic settings too. Flags are
					// cleared only after the panels are updated.
					Runnable update = new Runnable() {
						public void run() {
							if (changedFlags.status || changedFlags.basic)
								updateStatusComponents(status, basicSettings);
							if (changedFlags.basic)
								updateBasicComponents(basicSettings);
							if (changedFlags.advanced)
								updateAdvancedComponents(advancedSettings, basicSettings);
							if (changedFlags.basic || changedFlags.modal)
								updateModalComponents(basicSettings, modalSettings, temperatureSettings);
							if (changedFlags.trigger)
								updateTriggerComponents(triggerSettings);
							
							changedFlags.status = false;
							changedFlags.basic = false;							
			                changedFlags.advanced = false;
			                changedFlags.modal = false;
			                changedFlags.trigger = false;

							setControlsEnabled(status.state == DmmConstants.VTEXDmmStateEnum.VTEXDmmStateIdle);
						}
					};

					// Built once and resent on every pass of the loop.
					final Client.Operation req = Client.opCreate(Platform.Req.eventWait,
																 sfpCalls.getSlot(),
																 MONITOR_TIMEOUT_SEC,
																 MONITOR_TIMEOUT_NSEC,
																 false,
																 NEW_MEASUREMENT_EVENT_MASK,
																 0);
					final Client.Operation resp = Client.opCreate(Platform.Resp.eventWait);
						
					final int slot = sfpCalls.getSlot();
					Client client = null;
					Client eventClient = null;
					// Settings queries go over a different duplicated connection from the one that
					// carries the outstanding event wait.
					Client anotherClient = queryClient;
					try {
						client = sfpCalls.getConnectedClient();
						sfpCalls.dupConnectedClient(monitorClient);
						eventClient = monitorClient;
						sfpCalls.dupConnectedClient(anotherClient);
					} 
					catch (IOException e) {
						sfpCalls.statusWarning("Monitor failed to start: " + PlatformCore.getMessage(e));
						return;
					}
										
					// Loops until the connection is closed or an unexpected error occurs
					while (true) {
						try { 
							// The wait is sent before the settings are read and received only
							// after, so the wait's timeout runs while the settings are being read.
							eventClient.opSend(0, req);
							eventClient.send();
	
							// Query the settings that may have changed
							try {
								if (changedFlags.status)
									status.get(anotherClient, slot);
								if (changedFlags.basic)
									basicSettings.get(anotherClient, slot);
								if (changedFlags.advanced)
									advancedSettings.get(anotherClient, slot);
								if (changedFlags.modal) {
						            if (basicSettings.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature) {
										temperatureSettings.get(anotherClient, slot);
									} else {
										modalSettings.get(anotherClient, slot);
									}
								}
								if (changedFlags.trigger)
									triggerSettings.get(anotherClient, slot);
					        	try {
					        		// invokeAndWait blocks until the panels have been updated, so
					        		// the flags are cleared before the next pass reads them; an
					        		// interrupt here ends the thread.
					        		EventQueue.invokeAndWait(update);
					        	} catch (InterruptedException e) {
					        		return;
					        	} catch (InvocationTargetException e) {
					        		e.printStackTrace();
					        	}
							}
							catch (Client.RetvalException e) {
								// Any other return code is reported; either way the loop goes on
								// to receive the event response.
								if (((Integer)e.getRetval()).intValue() != -1163067351) {
									sfpCalls.statusWarning("Monitor error: "+PlatformCore.getMessage(e));
									e.printStackTrace();
								}
							} 
							
							try {
								eventClient.opRecv(0, resp);
								// A received event marks only the status for re-reading on the
								// next pass.
								changedFlags.status = true;
							}
							catch (Client.RetvalException e2) {
								// This return code flags every group for a full refresh; any other
								// ends the thread after a warning.
								if (((Integer)e2.getRetval()).intValue() != 0x80008004) {
									sfpCalls.statusWarning("Monitor failed: "+PlatformCore.getMessage(e2));
									return;
								}
								else {
									// Refresh all the settings
									changedFlags.status = true;
									changedFlags.basic = true;
									changedFlags.advanced = true;
									changedFlags.modal = true;
									changedFlags.trigger = true;
								}
							}
						} catch (SocketException e) {
							return;
						} catch (IOException e) {
							sfpCalls.statusWarning("Monitor failed: "+PlatformCore.getMessage(e));
							e.printStackTrace();
							return;
						}
					}
				}
			});
			monitorThread.start();
		}
	}
	
	private void stopMonitor() {
		// Order: cancel the poll, close both connections, then interrupt and join at most 5000 ms.
		// The thread reference is dropped even if the join times out, so the next start creates a
		// new thread.
		if (monitorTask != null) {
			monitorTask.cancel();
			monitorTask = null;
		}
		if (monitorClient != null)
			monitorClient.close();
		if (queryClient != null)
			queryClient.close();
		if (monitorThread != null) {
			// The monitor may be waiting in invokeAndWait for this (event) thread; the interrupt
			// ends that wait, so the join does not sit out its 5 s.
			monitorThread.interrupt();
			try {
				monitorThread.join(5000);
			} catch (InterruptedException e) {
			}
			monitorThread = null;
		}
	}

	/**
	 * Unlike setControlsEnabled, this also covers the display, readings and system buttons; it is
	 * used on start and stop.
	 */
	private void setAllComponentsEnabled(boolean value) {
		getReadingPanel().setAllEnabled(value);
		getMeasurementPanel().setAllEnabled(value);
		getSystemButtonPanel().setAllEnabled(value);
        getBasicSettingsPanel().setAllEnabled(value);
        getAdvancedSettingsPanel().setAllEnabled(value);
        getTriggerSettingsPanel().setAllEnabled(value);
        getModalSettingsPanel().setAllEnabled(value);
        getButtonPanel().setAllEnabled(value);
	}
	
	
	private void updateStatusComponents(DmmCore.Status status, DmmCore.BasicSettings basicSettings) {
		getMeasurementPanel().update(status, basicSettings);
		getReadingPanel().update(status.fifoCount);
		getButtonPanel().update(status);
	}
	
	private void updateBasicComponents(DmmCore.BasicSettings basicSettings) {
		getBasicSettingsPanel().update(basicSettings);
	}
	
	private void updateAdvancedComponents(DmmCore.AdvancedSettings advancedSettings, DmmCore.BasicSettings basicSettings) {
		getAdvancedSettingsPanel().update(advancedSettings, basicSettings);
	}
	
	private void updateModalComponents(DmmCore.BasicSettings basicSettings, DmmCore.ModalSettings modalSettings,
	    DmmCore.TemperatureSettings temperatureSettings) {
		getModalSettingsPanel().update(basicSettings, modalSettings, temperatureSettings);
        // For the temperature function, the basic panel receives the temperature settings and then
        // the basic settings again, in that order.
        if (basicSettings.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature) {
			getBasicSettingsPanel().update(temperatureSettings);
			getBasicSettingsPanel().update(basicSettings);
		}
	}
	
	private void updateTriggerComponents(DmmCore.TriggerSettings triggerSettings) {
		getTriggerSettingsPanel().update(triggerSettings);
	}
}
