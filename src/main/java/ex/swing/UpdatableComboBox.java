package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JComboBox;
import javax.swing.SwingWorker;

/**
 * A combo box for one setting of the device. A choice of the user is written
 * through the setter on a worker thread; update shows the device's value
 * without writing it back.
 */
public class UpdatableComboBox<T> extends JComboBox<T> {
	private static final long serialVersionUID = -1L;

	/**
	 * Writes a chosen value to the device. Called off the event thread.
	 */
	public static interface Setter<T> {
		public void set(T val) throws Exception;
	}

	private final Sfp sfp;
	private final String name;
	private final Setter<T> setter;

	/**
	 * Set while the box is changed by the program, so that the change is not
	 * written to the device.
	 */
	private boolean updating = false;

	/**
	 * @param sfp the SFP that shows progress and failures
	 * @param items the first choices
	 * @param name the setting's name, used in the failure message
	 * @param setter writes a choice to the device
	 */
	public UpdatableComboBox(Sfp sfp, T[] items, String name, Setter<T> setter) {
		super(items);
		this.sfp = sfp;
		this.name = name;
		this.setter = setter;
		addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED && !updating) {
					@SuppressWarnings("unchecked")
					T item = (T) e.getItem();
					doSet(item);
				}
			}
		});
	}

	/**
	 * Shows the device's value. Nothing is written to the device, and the box is
	 * left alone while the user has its list open.
	 */
	public void update(T value) {
		if (isPopupVisible()) {
			return;
		}
		updating = true;
		try {
			setSelectedItem(value);
		} finally {
			updating = false;
		}
	}

	/**
	 * Adding the first item selects it; that is not a choice of the user.
	 */
	@Override
	public void addItem(T item) {
		updating = true;
		try {
			super.addItem(item);
		} finally {
			updating = false;
		}
	}

	@Override
	public void removeAllItems() {
		updating = true;
		try {
			super.removeAllItems();
		} finally {
			updating = false;
		}
	}

	private void doSet(final T value) {
		sfp.progressStart();
		new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws Exception {
				setter.set(value);
				return null;
			}

			@Override
			public void done() {
				sfp.progressFinish();
				try {
					get();
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					sfp.statusWarning("Failed to set " + name + ": " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}
}
