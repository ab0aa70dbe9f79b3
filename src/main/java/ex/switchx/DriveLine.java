package ex.switchx;

import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Relay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.w3c.dom.Document;

/**
 * Drive-line numbering of a switch module. Each relay driver board (RDB) takes BOARD_WIDTH
 * lines, four 32-bit words: words 0 to 2 are its three banks, each of four ports of PORT_WIDTH
 * drive lines (twelve ports per board); word 3 holds the banks' reset lines (bits 0 to 2) and
 * then extra lines. A negative line is a don't-care (no line). The drive-line index counts the
 * port lines only, over all boards.
 */
public class DriveLine {
	/** Delimiter between the parts of generated relay and channel names. */
	public static final String WORD_DELIMITER = "_";

	public static final int BOARD_WIDTH = 128;

	private static final int PORT_WIDTH = 8;
	private static final int PORTS_PER_BANK = 4;
	private static final int BANKS = 3;
	private static final int BANK_WIDTH = PORT_WIDTH * PORTS_PER_BANK;
	private static final int PORT_LINES = BANK_WIDTH * BANKS;

	/** First drive line of a port on a board, or -1 when the board has no such port. */
	public static int firstBit (int board,int port) {
		if(board < 0 || port < 0 || port >= PORTS_PER_BANK * BANKS) {
			return -1;
		}
		return board * BOARD_WIDTH + port * PORT_WIDTH;
	}

	/** The drive lines of a port, none when the board has no such port. */
	public static Collection<Integer> toTrimmedBits (int board,int port) {
		Collection<Integer> bits = new ArrayList<Integer>();
		int first = firstBit(board,port);
		if(first >= 0) {
			for(int i=0; i<PORT_WIDTH; ++i) {
				bits.add(first + i);
			}
		}
		return bits;
	}

	public static int board (int line) {
		return line / BOARD_WIDTH;
	}

	/** The bank of a port line, or the bank that a reset line resets. */
	public static int bank (int line) {
		int offset = line % BOARD_WIDTH;
		if(offset < PORT_LINES) {
			return offset / BANK_WIDTH;
		}
		return offset - PORT_LINES;
	}

	public static boolean isDontCare (int line) {
		return line < 0;
	}

	private static boolean isReset (int line) {
		int offset = line % BOARD_WIDTH;
		return line >= 0 && offset >= PORT_LINES && offset < PORT_LINES + BANKS;
	}

	public static boolean isExtra (int line) {
		return line >= 0 && line % BOARD_WIDTH >= PORT_LINES + BANKS;
	}

	/**
	 * Position of a port line among all port lines (boards 0, 1, … in turn), or -1 for a reset,
	 * extra or don't-care line.
	 */
	public static int getDriveLineIndex (int line) {
		if(line < 0 || line % BOARD_WIDTH >= PORT_LINES) {
			return -1;
		}
		return board(line) * PORT_LINES + line % BOARD_WIDTH;
	}

	/** A name for the line: "B1_P3_5" for board 1, port 3, line 5 of the port, "B1_R2", "B1_X4". */
	public static String toString (int line) {
		if(isDontCare(line)) {
			return "X";
		}
		String name = "B" + (board(line) + 1) + WORD_DELIMITER;
		int offset = line % BOARD_WIDTH;
		if(offset < PORT_LINES) {
			return name + "P" + (offset / PORT_WIDTH + 1) + WORD_DELIMITER + (offset % PORT_WIDTH + 1);
		}
		if(isReset(line)) {
			return name + "R" + (bank(line) + 1);
		}
		return name + "X" + (offset - PORT_LINES - BANKS + 1);
	}

	/** With map set, the display map ID of the line ("DL" and the line number); otherwise as toString(int). */
	public static String toString (int line,boolean map) {
		return map ? "DL" + line : toString(line);
	}

	/** The reset lines among the given lines. */
	public static Collection<Integer> resetLines (Collection<Integer> lines) {
		Collection<Integer> resets = new TreeSet<Integer>();
		for(int line : lines) {
			if(isReset(line)) {
				resets.add(line);
			}
		}
		return resets;
	}

	/**
	 * The first run of size port lines among the available ones that lie next to each other and
	 * within one bank, lowest first.
	 *
	 * @throws ConfigurationException when there is no such run
	 */
	public static Collection<Integer> getBlock (Collection<Integer> available,int size)
			throws ConfigurationException {
		List<Integer> block = new ArrayList<Integer>();
		for(int line : new TreeSet<Integer>(available)) {
			if(getDriveLineIndex(line) < 0) {
				continue;
			}
			if(!block.isEmpty()) {
				int last = block.get(block.size() - 1);
				if(line != last + 1 || board(line) != board(last) || bank(line) != bank(last)) {
					block.clear();
				}
			}
			block.add(line);
			if(block.size() >= size) {
				return block;
			}
		}
		throw new ConfigurationException("no block of " + size + " free drive lines");
	}

	/**
	 * As getBlock(Collection, int), for a relay being added to the document (whose lines in use
	 * are already left out of the available ones). A relay with a reset line gets its block in
	 * the bank that the reset line resets.
	 */
	public static Collection<Integer> getBlock (Document document,Relay relay,
			Collection<Integer> available,int size) throws ConfigurationException {
		if(relay.reset == null || relay.reset.index < 0) {
			return getBlock(available,size);
		}
		int board = board(relay.reset.index);
		int bank = bank(relay.reset.index);
		Collection<Integer> inBank = new ArrayList<Integer>();
		for(int line : available) {
			if(getDriveLineIndex(line) >= 0 && board(line) == board && bank(line) == bank) {
				inBank.add(line);
			}
		}
		return getBlock(inBank,size);
	}
}
