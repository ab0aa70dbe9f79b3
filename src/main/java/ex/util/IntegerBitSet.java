package ex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A bit set kept in 32-bit words, as the switch modules take their drive lines. Bit i is bit
 * (i % INT_BITS) of word (i / INT_BITS). The length is the number of bits the set covers: it
 * grows to take in every bit that is set or cleared, so a cleared bit past the end still
 * lengthens the set.
 */
public class IntegerBitSet {
	public static int INT_BITS = 32;

	private int[] words = new int[0];
	private int length = 0;

	public IntegerBitSet() {
	}

	/**
	 * Reads a hexadecimal pattern, with or without a leading "0x", whose last digit holds bits 0
	 * to 3. The set then covers four bits per digit.
	 *
	 * @throws NumberFormatException if a character is not a hexadecimal digit
	 */
	public IntegerBitSet(String hexPattern) {
		String hex = hexPattern.trim();
		if(hex.startsWith("0x") || hex.startsWith("0X")) {
			hex = hex.substring(2);
		}
		if(hex.isEmpty()) {
			throw new NumberFormatException("empty pattern '" + hexPattern + "'");
		}
		for(int i=0; i<hex.length(); ++i) {
			int digit = Character.digit(hex.charAt(hex.length() - 1 - i),16);
			if(digit < 0) {
				throw new NumberFormatException("not a hexadecimal pattern '" + hexPattern + "'");
			}
			for(int b=0; b<4; ++b) {
				set(i * 4 + b,(digit & (1 << b)) != 0);
			}
		}
	}

	private void grow (int bits) {
		if(bits > length) {
			length = bits;
		}
		int count = (length + INT_BITS - 1) / INT_BITS;
		if(count > words.length) {
			int[] newWords = new int[count];
			System.arraycopy(words,0,newWords,0,words.length);
			words = newWords;
		}
	}

	/** Number of bits the set covers. */
	public int length () {
		return length;
	}

	public int cardinality () {
		int count = 0;
		for(int word : words) {
			count += Integer.bitCount(word);
		}
		return count;
	}

	public boolean get (int index) {
		int word = index / INT_BITS;
		return index >= 0 && word < words.length &&
				(words[word] & (1 << (index % INT_BITS))) != 0;
	}

	public void set (int index) {
		set(index,true);
	}

	public void set (int index,boolean value) {
		grow(index + 1);
		if(value) {
			words[index / INT_BITS] |= 1 << (index % INT_BITS);
		} else {
			words[index / INT_BITS] &= ~(1 << (index % INT_BITS));
		}
	}

	public void clear (int index) {
		set(index,false);
	}

	/** Replaces the whole set by the given words. */
	public void set (int[] newWords) {
		words = newWords.clone();
		length = words.length * INT_BITS;
	}

	/** Sets one word, lengthening the set to take it in. */
	public void setValue (int word,int value) {
		grow((word + 1) * INT_BITS);
		words[word] = value;
	}

	/** The words that hold the set's length, lowest first. */
	public int[] toArray () {
		int[] array = new int[(length + INT_BITS - 1) / INT_BITS];
		System.arraycopy(words,0,array,0,array.length);
		return array;
	}

	/** The same words as {@link #toArray()}, as a list. */
	public List<Integer> asList () {
		List<Integer> list = new ArrayList<Integer>();
		for(int word : toArray()) {
			list.add(word);
		}
		return list;
	}

	/** Clears every bit that is set in the other set. */
	public void andNot (IntegerBitSet other) {
		for(int i=0; i<words.length && i<other.words.length; ++i) {
			words[i] &= ~other.words[i];
		}
	}

	/**
	 * Combines this set with another bit by bit: where the mask bit is clear the result is the AND
	 * of the two, where it is set the OR. With the mask holding the lines whose released level is
	 * high, a bit stays at its driven level only when it is driven in both sets.
	 */
	public void andOr (IntegerBitSet other,IntegerBitSet mask) {
		grow(Math.max(other.length,mask.length));
		for(int i=0; i<words.length; ++i) {
			int o = i < other.words.length ? other.words[i] : 0;
			int m = i < mask.words.length ? mask.words[i] : 0;
			words[i] = (words[i] & o & ~m) | ((words[i] | o) & m);
		}
	}

	/** The words as a hexadecimal pattern, highest word first, as the pattern constructor reads it. */
	@Override
	public String toString () {
		StringBuilder builder = new StringBuilder("0x");
		int[] array = toArray();
		if(array.length == 0) {
			builder.append('0');
		}
		for(int i=array.length-1; i>=0; --i) {
			builder.append(String.format("%08x",array[i]));
		}
		return builder.toString();
	}
}
