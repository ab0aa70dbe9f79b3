package ex.scanner.configuration;

import ex.Client;
import ex.Slot;
import ex.lxisync.LxiSyncCore;
import ex.platform.PlatformCore;
import ex.scanner.ScanCore;
import ex.spec.CommonConstants;
import ex.spec.Lxisync;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * The scan triggers of the selected slots: one row per trigger, whose Set button sends the
 * chosen value and level to every slot and then reads all triggers back, and the Alarm button
 * that configures an alarm of the LXI sync module.
 */
public class TriggerPanel extends JPanel {
	public static final long serialVersionUID = -1L;
	
	/**
	 * The triggers in the order of the rows.
	 */
	private static final CommonConstants.ScanWhichEnum[] which = {
		CommonConstants.ScanWhichEnum.ScanWhichInitIn,
		CommonConstants.ScanWhichEnum.ScanWhichCompleteOut,
		CommonConstants.ScanWhichEnum.ScanWhichPrimaryIn,
		CommonConstants.ScanWhichEnum.ScanWhichPrimaryOut,
		CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn,
		CommonConstants.ScanWhichEnum.ScanWhichSecondaryOut
	};
	private static final String[] names = {
		"Init In", "Complete Out", "Primary In", "Primary Out", "Secondary In", "Secondary Out"
	};
	
	ConfigPanel parent = null;
	
	private JComboBox<?>[] valueBoxes = new JComboBox<?>[which.length];
	private JCheckBox[] highBoxes = new JCheckBox[which.length];
	private JButton[] setButtons = new JButton[which.length];
	private JButton alarmButton = null;
	
	/**
	 * -1 until the LXI sync slot has been found.
	 */
	private int lxiSyncSlot = -1;
	
	public TriggerPanel(ConfigPanel parent) {
		this.parent = parent;
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder("Scan Triggers"));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		for (int i = 0; i < which.length; i++) {
			final int row = i;
			valueBoxes[i] = new JComboBox<CommonConstants.ScanTriggerEnum>(CommonConstants.ScanTriggerEnum.values());
			valueBoxes[i].setSelectedItem(null);
			highBoxes[i] = new JCheckBox("High");
			setButtons[i] = new JButton("Set");
			setButtons[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setTrigger(row);
				}
			});
			c.gridy = i;
			c.gridx = 0;
			add(new JLabel(names[i]), c);
			c.gridx++;
			add(valueBoxes[i], c);
			c.gridx++;
			add(highBoxes[i], c);
			c.gridx++;
			add(setButtons[i], c);
		}
		c.gridy = which.length;
		c.gridx = 0;
		add(getAlarmButton(), c);
	}
	
	/**
	 * Probes the slots in order and keeps the first that answers as an LXI sync module.
	 */
	public int getLxiSyncSlot() throws IOException {
		if (lxiSyncSlot < 0) {
			Client client = parent.sfpCalls.getConnectedClient();
			for (int i = 0; i < Slot.MAX; i++) {
				try {
					LxiSyncCore.query(client, i);
					lxiSyncSlot = i;
					return i;
				} catch (IOException e) {
					// not this slot
				}
			}
			throw new IOException("No LxiSync slot found.");
		}
		return lxiSyncSlot;
	}
	
	@Override
	public void setEnabled(boolean b) {
		for (int i = 0; i < which.length; i++) {
			valueBoxes[i].setEnabled(b);
			highBoxes[i].setEnabled(b);
			setButtons[i].setEnabled(b);
		}
		getAlarmButton().setEnabled(b);
	}
	
	/**
	 * Reads the triggers of all selected slots into the rows. The LXI sync slot is looked for
	 * again when next needed.
	 */
	public void update() {
		lxiSyncSlot = -1;
		setAndRead(null, null, false);
	}
	
	/**
	 * Sends the row's trigger to every selected slot, then reads the triggers back.
	 */
	private void setTrigger(int row) {
		CommonConstants.ScanTriggerEnum value = (CommonConstants.ScanTriggerEnum) valueBoxes[row].getSelectedItem();
		if (value != null)
			setAndRead(which[row], value, highBoxes[row].isSelected());
	}
	
	/**
	 * With w given, first sets that trigger on every selected slot; then reads the triggers of
	 * every selected slot. A value read that is not known leaves its row empty; a value the slots
	 * do not agree on fails the whole read with a warning, and every row is left empty.
	 */
	private void setAndRead(final CommonConstants.ScanWhichEnum w, final CommonConstants.ScanTriggerEnum value, final boolean high) {
		setEnabled(false);
		parent.sfpCalls.progressStart();
		new SwingWorker<ScanCore.Triggers, Void>() {
			@Override
			protected ScanCore.Triggers doInBackground() throws IOException {
				Client client = parent.sfpCalls.getConnectedClient();
				if (w != null)
					for (Slot s : parent.sfpCalls.getSlots())
						ScanCore.scanSetTrigger(client, s.getIndex(), w, value, high);
				ScanCore.Triggers t = new ScanCore.Triggers();
				t.get(client, parent.sfpCalls.getSlots());
				return t;
			}
			
			@Override
			protected void done() {
				parent.sfpCalls.progressFinish();
				setEnabled(true);
				ScanCore.Triggers t = null;
				try {
					t = get();
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					parent.sfpCalls.statusWarning("Scan triggers: " + PlatformCore.getMessage(e));
				}
				if (t == null)
					t = new ScanCore.Triggers();
				CommonConstants.ScanTriggerEnum[] values = {
					t.initIn, t.completeOut, t.primaryIn, t.primaryOut, t.secondaryIn, t.secondaryOut
				};
				for (int i = 0; i < which.length; i++)
					valueBoxes[i].setSelectedItem(values[i]);
			}
		}.execute();
	}
	
	private JButton getAlarmButton() {
		if (alarmButton == null) {
			alarmButton = new JButton("Alarm...");
			alarmButton.setToolTipText("Configures an alarm of the LXI sync module");
			alarmButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showAlarm();
				}
			});
		}
		return alarmButton;
	}
	
	/**
	 * Asks the LXI sync module for its alarms, lets the user pick one and opens its dialog.
	 */
	private void showAlarm() {
		new SwingWorker<String[], Void>() {
			@Override
			protected String[] doInBackground() throws IOException {
				Client.Operation resp = Client.opCreate(Lxisync.Resp.getRouteAlarmList);
				parent.sfpCalls.getConnectedClient().opSendRecv(getLxiSyncSlot(),
					new Client.Operation[] { Client.opCreate(Lxisync.Req.getRouteAlarmList) },
					new Client.Operation[] { resp });
				return ((String) resp.getArg(1)).split(",");
			}
			
			@Override
			protected void done() {
				String[] alarms;
				try {
					alarms = get();
				} catch (InterruptedException e) {
					return;
				} catch (ExecutionException e) {
					parent.sfpCalls.statusWarning("Failed to get the list of alarms: " + PlatformCore.getMessage(e));
					return;
				}
				Object alarm = JOptionPane.showInputDialog(TriggerPanel.this, "Choose an alarm to configure",
					"Configure Alarm", JOptionPane.QUESTION_MESSAGE, null, alarms, alarms[0]);
				if (alarm == null)
					return;
				new AlarmDialog(JOptionPane.getFrameForComponent(TriggerPanel.this), TriggerPanel.this).show(alarm.toString());
			}
		}.execute();
	}
}
