/*
 * Holds one item shown on a switch display: a relay, an attenuator with its definition, or a PIO,
 * each tied to its display. Entries sort by display ID, then by the item's name, so the items of
 * one display stay together.
 */
package ex.switchx;

import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One item shown on a switch display: a relay (or the relays of one group), an attenuator or a
 * PIO. Entries sort by display, then by name.
 */
public class DisplayEntry implements Comparable<DisplayEntry> {
	public Display display = null;
	/**
	 * Only the relay constructor adds to this list, so it is empty for attenuator and PIO entries.
	 */
	public Collection<Relay> relays = new ArrayList<Relay>();
	public Attenuator attenuator = null;
	public AttenuatorDefinition attenuatorDefinition = null;
	public Pio pio = null;

	public DisplayEntry(Display display,Relay relay) {
		this.display = display;
		relays.add(relay);
	}

	public DisplayEntry(Display display,Attenuator attenuator,
			AttenuatorDefinition attenuatorDefinition) {
		this.display = display;
		this.attenuator = attenuator;
		this.attenuatorDefinition = attenuatorDefinition;
	}

	public DisplayEntry(Display display,Pio pio) {
		this.display = display;
		this.pio = pio;
	}

	/**
	 * Uses the first relay's name when there is a relay, otherwise the attenuator's name,
	 * otherwise the PIO's.
	 */
	private String getName() {
		if(!relays.isEmpty()) {
			return relays.iterator().next().name;
		}
		if(attenuator != null) {
			return attenuator.name;
		}
		return pio.name;
	}

	@Override
	public int compareTo(DisplayEntry other) {
		// The IDs compare as text, so numeric IDs sort by character: "10" comes before "9".
		int result = String.valueOf(display.id).compareTo(String.valueOf(other.display.id));
		if(result == 0) {
			// Names go through String.valueOf too, so a null name compares as the text "null".
			result = String.valueOf(getName()).compareTo(String.valueOf(other.getName()));
		}
		return result;
	}
}
