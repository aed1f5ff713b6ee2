/*
 * An immutable time of day held as a long of milliseconds from midnight; durations shift it with
 * rounding to whole milliseconds, differences of two times give a Duration, and ordering and
 * equality use the millisecond count.
 */
package cymenia.units;

/**
 * A time of day in whole milliseconds from midnight.
 */
public class Time implements Comparable<Time> {

	public static Time getInstance(int hour, int minute, int second) {
		// Long arithmetic keeps the product from overflowing int: 8, 2, 0 gives (482 · 60) · 1000
		// = 28,920,000 ms.
		return new Time(((hour * 60L + minute) * 60L + second) * 1000L);
	}

	public static Time getInstance(Time time) {
		return new Time(time.milliSecond);
	}

	private Time(long milliSecond) {
		this.milliSecond = milliSecond;
	}

	/**
	 * @return this time shifted by the duration, rounded to the millisecond
	 */
	public Time add(Duration duration) {
		// The fractional duration is rounded to whole milliseconds, so adding 1499.6 ms adds 1500.
		return new Time(this.milliSecond + Math.round(duration.getTotalMilliSecond()));
	}

	/**
	 * @return this - other
	 */
	public Duration getDifference(Time other) {
		// The result is negative when other is later than this time.
		return Duration.fromTotalMilliSecond(this.milliSecond - other.milliSecond);
	}

	public long getTotalMilliSecond() {
		return this.milliSecond;
	}

	@Override
	public int compareTo(Time o) {
		return Long.compare(this.milliSecond, o.milliSecond);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Time && ((Time) obj).milliSecond == this.milliSecond;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.milliSecond);
	}

	@Override
	public String toString() {
		// floorDiv drops the milliseconds; hours are not wrapped at 24, so 90,000,000 ms prints as
		// 25:00:00 and 28,920,000 as 08:02:00.
		long seconds = Math.floorDiv(this.milliSecond, 1000L);
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	private final long milliSecond;
}
