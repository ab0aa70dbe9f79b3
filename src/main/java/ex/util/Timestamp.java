package ex.util;

/**
 * A time stamp of the instrument, in seconds and nanoseconds.
 */
public class Timestamp {
	private final int secs;
	private final int nsecs;

	public Timestamp(int secs, int nsecs) {
		this.secs = secs;
		this.nsecs = nsecs;
	}

	/**
	 * Seconds, a point and nine digits of nanoseconds, for example 12.000500000.
	 */
	public String toString() {
		return String.format("%d.%09d", secs, nsecs);
	}
}
