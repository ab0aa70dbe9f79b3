package ex.switchx.configure;

import ex.switchx.configuration.Relay;

import javax.swing.JComboBox;

/**
 * A pin of a device being configured, with the combo box that chooses the channel it is wired
 * to. The box takes only the channels put into it.
 */
public class Pin {
	private String pinName;
	private JComboBox<String> channelsComboBox = new JComboBox<String>();

	public Pin(String pinName) {
		this.pinName = pinName;
		channelsComboBox.setToolTipText(pinName);
	}

	/** A throw pin; its type is shown with its name. */
	public Pin(String pinName,Relay.Throw.Type type) {
		this(pinName);
		if(type != null) {
			channelsComboBox.setToolTipText(pinName + " (" + type + ")");
		}
	}

	public JComboBox<String> getChannelsComboBox() {
		return channelsComboBox;
	}

	public String getPinName() {
		return pinName;
	}
}
