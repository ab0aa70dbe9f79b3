package ex.util;

/**
 * An integer with a label to show in its place, for example in a combo box.
 */
public class NamedInteger {
	private final int value;
	private final String name;

	/**
	 * The label is the number itself.
	 */
	public NamedInteger(int value) {
		this(value, String.valueOf(value));
	}

	public NamedInteger(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int intValue() {
		return value;
	}

	public String toString() {
		return name;
	}
}
