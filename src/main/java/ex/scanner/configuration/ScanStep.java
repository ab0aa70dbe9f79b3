package ex.scanner.configuration;

import ex.Slot;
import ex.spec.DmmConstants;
import ex.util.IntegerBitSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One step of a scan list: one substep per slot, keyed by slot index, all belonging to the same
 * step. Each substep goes to its slot as the data of one Common scanAdd, encoded in words:
 * <ul>
 * <li>word 0, the header: bits 31-24 magic (from MagicMap), bits 23-16 the substep type (0 none,
 * 1 switch, 2 DMM config, 3 DMM measure), bits 15-8 the flags (bit 0 wait for trigger, bit 1 last
 * step), bits 7-0 offset_repeat;</li>
 * <li>switch: the relay drive words from word offset_repeat on, as far as they differ from the
 * previous switch substep of that slot (all words when there is none);</li>
 * <li>DMM config: the config index;</li>
 * <li>none and DMM measure: nothing more.</li>
 * </ul>
 * For a substep of type none without flags, offset_repeat counts the further steps it stands for.
 */
public class ScanStep {
	private static final int
		TYPE_NONE        = 0,
		TYPE_SWITCH      = 1,
		TYPE_DMM_CONFIG  = 2,
		TYPE_DMM_MEASURE = 3;
	private static final int
		FLAG_TRIG_WAIT = 0x01,
		FLAG_DONE      = 0x02;
	
	/**
	 * Thrown by dataIs when the step holds no switch data for the slot asked about.
	 */
	public static class NoDataException extends Exception {
		public static final long serialVersionUID = -1L;
	}
	
	/**
	 * The header word of a substep.
	 */
	public static class Header {
		public int magic = 0;
		public int type = TYPE_NONE;
		public int flags = 0;
		public int offset_repeat = 0;
		
		/**
		 * A substep that does nothing and waits for nothing; runs of these on a slot are folded
		 * into one through offset_repeat.
		 */
		public boolean skippable() {
			return type == TYPE_NONE && flags == 0;
		}
		
		public int encode() {
			return (magic & 0xFF) << 24 | (type & 0xFF) << 16 | (flags & 0xFF) << 8 | (offset_repeat & 0xFF);
		}
	}
	
	/**
	 * A substep that does nothing on its slot.
	 */
	public static class SubStep {
		public final Header header = new Header();
		
		public int[] encode() {
			return new int[] { header.encode() };
		}
	}
	
	/**
	 * Sets the relay drive bits of a switch slot. The bit set is copied on the way in and on the
	 * way out, so callers may change theirs afterwards.
	 */
	public static class SwitchSubStep extends SubStep {
		private int[] words = null;
		private int first = 0;
		private int last = -1;
		
		public SwitchSubStep(IntegerBitSet bitSet) {
			header.type = TYPE_SWITCH;
			setBitSet(bitSet);
		}
		
		public IntegerBitSet getBitSet() {
			IntegerBitSet ret = new IntegerBitSet();
			ret.set(words);
			return ret;
		}
		
		/**
		 * Until offsetBitSet is called, every word is sent.
		 */
		public void setBitSet(IntegerBitSet bitSet) {
			words = bitSet.toArray();
			first = 0;
			last = words.length - 1;
			header.offset_repeat = 0;
		}
		
		/**
		 * Sends only the words from the first to the last that differ from prev, the bit set the
		 * slot holds before this substep; with prev null, all words. The first word sent goes into
		 * offset_repeat, so an offset above 0xFF starts at 0xFF.
		 */
		public void offsetBitSet(IntegerBitSet prev) {
			if (prev == null) {
				first = 0;
				last = words.length - 1;
			} else {
				int[] old = prev.toArray();
				int n = Math.max(words.length, old.length);
				first = 0;
				last = -1;
				for (int i = n - 1; i >= 0 && last < 0; i--)
					if (word(words, i) != word(old, i))
						last = i;
				for (int i = 0; i <= last; i++)
					if (word(words, i) != word(old, i)) {
						first = Math.min(i, 0xFF);
						break;
					}
			}
			header.offset_repeat = first;
		}
		
		/**
		 * Compares the bit set with the words given; missing words count as 0.
		 */
		public boolean dataIs(int[] other) {
			for (int i = 0; i < Math.max(words.length, other.length); i++)
				if (word(words, i) != word(other, i))
					return false;
			return true;
		}
		
		@Override
		public int[] encode() {
			int n = Math.max(0, last - first + 1);
			int[] ret = new int[1 + n];
			ret[0] = header.encode();
			for (int i = 0; i < n; i++)
				ret[1 + i] = word(words, first + i);
			return ret;
		}
		
		private static int word(int[] words, int i) {
			return i < words.length ? words[i] : 0;
		}
	}
	
	/**
	 * Loads a saved DMM configuration, by its index in the device's list.
	 */
	public static class DmmConfigSubStep extends SubStep {
		private int configIndex;
		
		public DmmConfigSubStep(int configIndex) {
			header.type = TYPE_DMM_CONFIG;
			this.configIndex = configIndex;
		}
		
		@Override
		public int[] encode() {
			return new int[] { header.encode(), configIndex };
		}
	}
	
	/**
	 * Takes a DMM measurement with the configuration loaded last.
	 */
	public static class DmmMeasureSubStep extends SubStep {
		public DmmMeasureSubStep() {
			header.type = TYPE_DMM_MEASURE;
		}
	}
	
	/**
	 * Hands out the magic of each substep: per slot, a count of the substeps sent to it, modulo
	 * 256.
	 */
	public static class MagicMap {
		private Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		
		public int next(int slot) {
			Integer ret = counts.get(slot);
			if (ret == null)
				ret = 0;
			counts.put(slot, (ret + 1) & 0xFF);
			return ret;
		}
	}
	
	private String description;
	private String measuredChannel = null;
	private DmmConstants.VTEXDmmFunctionEnum function = null;
	private Map<Integer, SubStep> steps = new HashMap<Integer, SubStep>();
	
	/**
	 * Starts with a substep that does nothing for each slot.
	 */
	public ScanStep(String description, Collection<Slot> slots) {
		this.description = description;
		for (Slot s : slots)
			steps.put(s.getIndex(), new SubStep());
	}
	
	public Map<Integer, SubStep> getSteps() {
		return steps;
	}
	
	/**
	 * True when the slot's substep is a switch substep with exactly these words.
	 */
	public boolean dataIs(int slot, int[] words) throws NoDataException {
		SubStep s = steps.get(slot);
		if (!(s instanceof SwitchSubStep))
			throw new NoDataException();
		return ((SwitchSubStep) s).dataIs(words);
	}
	
	public void setMeasuredChannel(String channel) {
		measuredChannel = channel;
	}
	
	public String getMeasuredChannel() {
		return measuredChannel;
	}
	
	public void setFunction(DmmConstants.VTEXDmmFunctionEnum function) {
		this.function = function;
	}
	
	/**
	 * Marks every substep present to wait for the scan trigger.
	 */
	public void setTrigWait() {
		for (SubStep s : steps.values())
			s.header.flags |= FLAG_TRIG_WAIT;
	}
	
	/**
	 * Marks every substep present as the last of the scan list.
	 */
	public void setDone() {
		for (SubStep s : steps.values())
			s.header.flags |= FLAG_DONE;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * True when no substep does anything.
	 */
	public boolean skippable() {
		for (SubStep s : steps.values())
			if (!s.header.skippable())
				return false;
		return true;
	}
}
