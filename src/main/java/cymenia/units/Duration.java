/*
 * An immutable time span held as a double of milliseconds, so fractions of a millisecond survive;
 * it can be added, compared, tested for zero and read in seconds, and equality and ordering use
 * the raw millisecond value.
 */
package cymenia.units;

/**
 * A time span in milliseconds.
 */
public class Duration implements Comparable<Duration> {

	public static Duration fromTotalMilliSecond(double milliSecond) {
		return new Duration(milliSecond);
	}

	public static Duration fromTotalSecond(double second) {
		// Seconds are scaled to milliseconds here, so fromTotalSecond(1.5) holds 1500.0.
		return new Duration(second * 1000.0);
	}

	private Duration(double milliSecond) {
		this.milliSecond = milliSecond;
	}

	public Duration add(Duration other) {
		return new Duration(this.milliSecond + other.milliSecond);
	}

	public double getTotalMilliSecond() {
		return this.milliSecond;
	}

	public double getTotalSecond() {
		return this.milliSecond / 1000.0;
	}

	/**
	 * An alias of getTotalSecond, as is getSecond below; all three give the same value.
	 */
	public double getTotalSeconds() {
		return getTotalSecond();
	}

	/**
	 * @return the whole span in seconds, the same as {@link #getTotalSecond()}
	 */
	public double getSecond() {
		return getTotalSecond();
	}

	public boolean isZero() {
		// An exact comparison: a span of 0.0001 ms is not zero.
		return this.milliSecond == 0.0;
	}

	@Override
	public int compareTo(Duration o) {
		return Double.compare(this.milliSecond, o.milliSecond);
	}

	@Override
	public boolean equals(Object obj) {
		// Doubles are compared exactly, so spans that differ only by rounding are unequal.
		return obj instanceof Duration && ((Duration) obj).milliSecond == this.milliSecond;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(this.milliSecond);
	}

	@Override
	public String toString() {
		// Shown in seconds with one decimal, so 1500 ms prints as 1.5s.
		return String.format("%.1fs", getTotalSecond());
	}

	private final double milliSecond;
}
