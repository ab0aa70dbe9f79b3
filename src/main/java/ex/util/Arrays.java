package ex.util;

/**
 * Searches in arrays of objects. Elements are compared with equals, and a
 * null element matches a null object.
 */
public class Arrays {

	private Arrays() {
	}

	/**
	 * Gives the index of the first element equal to o, or -1 when there is none.
	 */
	public static int indexOf(Object[] a, Object o) {
		for (int i = 0; i < a.length; i++) {
			if ((o == null) ? (a[i] == null) : o.equals(a[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tells whether an element of a is equal to o.
	 */
	public static boolean contains(Object[] a, Object o) {
		return indexOf(a, o) >= 0;
	}
}
