// Stand-in for a switch card of the EX instrument (see Device): relay coil states, saved relay states,
// odometers, PIO lines, FRAM, relay IDs, and its flash holding moduleDefinition.dcf and its display picture.
package stubs.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SwitchCard extends Card {

	/** switchGetRelayIDs past the last board. */
	static final int NO_MORE_BOARDS = 0x8001801C;
	/** switchGetSavedState/switchLoadState of an empty state. */
	static final int STATE_EMPTY = 0x8001801B;
	/** A state index or FRAM address out of range. */
	static final int BAD_INDEX = 0x80018001;

	private static final int SAVED_STATES = 128;
	private static final int RESET_STATE = 1;
	private static final int BOARDS = 1;
	private static final int FRAM_WORDS = 256;

	private int[] coils = new int[0];
	private int[] odometers = new int[0];
	private final Map<Integer, int[]> savedStates = new HashMap<Integer, int[]>();
	private final int[][] fram = new int[BOARDS][FRAM_WORDS];

	SwitchCard(Device device, int slot) {
		super(device, slot, "Switch");
		for (int[] board : fram) {
			board[0] = 0xBEADBEAD;
			board[3] = 20000;
		}
		// The display picture is kept under the flash name SwitchCore.getImage reads: "images/" + source.
		for (String name : new String[] {"moduleDefinition.dcf", "images/switch.png"}) {
			try (InputStream in = SwitchCard.class.getResourceAsStream(name)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				flash.put(name, out.toByteArray());
			} catch (IOException | NullPointerException e) {
				throw new IllegalStateException(name + " resource missing", e);
			}
		}
	}

	@Override
	String family() {
		return "Switch";
	}

	@Override
	Integer pluginType() {
		return 1;
	}

	/**
	 * A reset opens every relay, or loads the reset state when one is saved.
	 */
	@Override
	void reset() {
		super.reset();
		int[] state = savedStates.get(RESET_STATE);
		setCoils(0, state != null ? state : new int[coils.length]);
	}

	@Override
	Object[] own(Device.Conn conn, Device.Op op, Object[] args) throws Fail {
		String n = op.name;
		if (n.equals("switchSetCoilState")) {
			setCoils((Integer) args[1], (int[]) args[2]);
			return NONE;
		} else if (n.equals("switchGetCoilState")) {
			int[] state = words(coils, (Integer) args[1], (Integer) args[2]);
			int[] confidence = new int[Boolean.TRUE.equals(args[3]) ? state.length : 0];
			Arrays.fill(confidence, -1);
			return new Object[] {state, confidence};
		} else if (n.equals("switchWaitForDebounce") || n.equals("switchGetIsDebounced")) {
			return new Object[] {1};
		} else if (n.equals("switchSaveState")) {
			savedStates.put(index((Integer) args[0]), ((int[]) args[1]).clone());
			return NONE;
		} else if (n.equals("switchGetSavedState")) {
			return new Object[] {savedState((Integer) args[0]).clone()};
		} else if (n.equals("switchLoadState")) {
			setCoils(0, savedState((Integer) args[0]));
			return NONE;
		} else if (n.equals("switchEraseSavedState")) {
			savedStates.remove(index((Integer) args[0]));
			return NONE;
		} else if (n.equals("switchCheckSavedStates")) {
			byte[] exists = new byte[SAVED_STATES];
			for (int i : savedStates.keySet()) {
				exists[i] = 1;
			}
			return new Object[] {exists};
		} else if (n.equals("switchGetOdometer")) {
			return new Object[] {words(odometers, (Integer) args[0], (Integer) args[1])};
		} else if (n.equals("switchSetOdometer")) {
			int[] values = (int[]) args[1];
			int offset = (Integer) args[0];
			grow(offset + values.length);
			System.arraycopy(values, 0, odometers, offset, values.length);
			return NONE;
		} else if (n.equals("deprecatedSwitchGetOdometer")) {
			int[] relays = (int[]) args[1];
			int[] values = new int[relays.length];
			for (int i = 0; i < relays.length; ++i) {
				values[i] = (relays[i] >= 0 && relays[i] < odometers.length) ? odometers[relays[i]] : 0;
			}
			return new Object[] {relays, values};
		} else if (n.equals("deprecatedSwitchSetOdometer")) {
			int[] relays = (int[]) args[0];
			int[] values = (int[]) args[1];
			for (int i = 0; i < relays.length && i < values.length; ++i) {
				if (relays[i] >= 0) {
					grow(relays[i] + 1);
					odometers[relays[i]] = values[i];
				}
			}
			return NONE;
		} else if (n.equals("switchGetPIOInput")) {
			// The inputs read back what the board drives.
			return get(values, "PIOOutput", new Object[] {args[0]}, 1);
		} else if (n.equals("switchFRAMWrite")) {
			int[] board = board((Integer) args[0]);
			int offset = (Integer) args[1];
			int[] data = (int[]) args[2];
			if (offset < 0 || offset + data.length > board.length) {
				throw new Fail(BAD_INDEX);
			}
			System.arraycopy(data, 0, board, offset, data.length);
			return NONE;
		} else if (n.equals("switchFRAMRead")) {
			int[] board = board((Integer) args[0]);
			int offset = (Integer) args[1];
			int length = (Integer) args[2];
			if (offset < 0 || length < 0 || offset + length > board.length) {
				throw new Fail(BAD_INDEX);
			}
			return new Object[] {Arrays.copyOfRange(board, offset, offset + length)};
		} else if (n.equals("switchGetRelayIDs")) {
			// moduleDefinition.dcf lists every relay, so no board reports relay IDs.
			throw new Fail(NO_MORE_BOARDS);
		}
		return null;
	}

	/**
	 * @return the number of coil words set so far (for the REST card, which reads them all)
	 */
	synchronized int coilWords() {
		return coils.length;
	}

	/**
	 * @return the drive lines (bit offsets) of each relay of the module definition in flash
	 */
	synchronized List<int[]> relayLines() {
		List<int[]> relays = new ArrayList<int[]>();
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(flash.get("moduleDefinition.dcf"))).getElementsByTagName("relay");
			for (int i = 0; i < list.getLength(); ++i) {
				NodeList throwsOf = ((Element) list.item(i)).getElementsByTagName("throw");
				int[] lines = new int[throwsOf.getLength()];
				for (int j = 0; j < lines.length; ++j) {
					lines[j] = Integer.parseInt(((Element) throwsOf.item(j)).getAttribute("bitOffset"));
				}
				relays.add(lines);
			}
		} catch (Exception e) {
			// no readable module definition: no relays
		}
		return relays;
	}

	/**
	 * @return a relay's odometer: the most closures of its drive lines
	 */
	synchronized int odometer(int[] lines) {
		int count = 0;
		for (int line : lines) {
			count = Math.max(count, line < odometers.length ? odometers[line] : 0);
		}
		return count;
	}

	/**
	 * @return the number of odometers (one per drive line used so far)
	 */
	synchronized int odometerCount() {
		return odometers.length;
	}

	/**
	 * Sets coil words from a word offset; each line that turns on counts one closure on its
	 * odometer.
	 */
	private void setCoils(int offset, int[] state) {
		if (offset + state.length > coils.length) {
			coils = Arrays.copyOf(coils, offset + state.length);
		}
		grow(coils.length * 32);
		for (int i = 0; i < state.length; ++i) {
			int closed = state[i] & ~coils[offset + i];
			for (int bit = 0; bit < 32; ++bit) {
				if ((closed & (1 << bit)) != 0) {
					++odometers[(offset + i) * 32 + bit];
				}
			}
			coils[offset + i] = state[i];
		}
	}

	private void grow(int length) {
		if (length > odometers.length) {
			odometers = Arrays.copyOf(odometers, length);
		}
	}

	/**
	 * @return length words from offset, zeros past the end
	 */
	private static int[] words(int[] from, int offset, int length) {
		int[] words = new int[Math.max(length, 0)];
		for (int i = 0; i < words.length; ++i) {
			int j = offset + i;
			words[i] = (j >= 0 && j < from.length) ? from[j] : 0;
		}
		return words;
	}

	private static int index(int index) throws Fail {
		if (index < 0 || index >= SAVED_STATES) {
			throw new Fail(BAD_INDEX);
		}
		return index;
	}

	private int[] savedState(int index) throws Fail {
		int[] state = savedStates.get(index(index));
		if (state == null) {
			throw new Fail(STATE_EMPTY);
		}
		return state;
	}

	private int[] board(int board) throws Fail {
		if (board < 0 || board >= BOARDS) {
			throw new Fail(BAD_INDEX);
		}
		return fram[board];
	}
}
