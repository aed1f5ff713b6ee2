/*
 * An immutable velocity held in metres per second, created from either m/s or km/h and readable in
 * both; ordering, equality and hash use the exact m/s value.
 */
package cymenia.units;

/**
 * A velocity, kept in meters per second.
 */
public class Velocity implements Comparable<Velocity> {

	public static Velocity fromMeterPerSecond(double meterPerSecond) {
		return new Velocity(meterPerSecond);
	}

	public static Velocity fromKilometerPerHour(double kilometerPerHour) {
		// km/h are divided by 3.6, so 72 km/h is stored as 20 m/s.
		return new Velocity(kilometerPerHour / 3.6);
	}

	/**
	 * Returns a new instance with the same value.
	 */
	public static Velocity copy(Velocity velocity) {
		return new Velocity(velocity.meterPerSecond);
	}

	private Velocity(double meterPerSecond) {
		this.meterPerSecond = meterPerSecond;
	}

	public double getMeterPerSecond() {
		return this.meterPerSecond;
	}

	public double getKilometerPerHour() {
		// The stored m/s value is multiplied back by 3.6, so 20 m/s reads as 72 km/h.
		return this.meterPerSecond * 3.6;
	}

	@Override
	public int compareTo(Velocity o) {
		return Double.compare(this.meterPerSecond, o.meterPerSecond);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Velocity && ((Velocity) obj).meterPerSecond == this.meterPerSecond;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(this.meterPerSecond);
	}

	@Override
	public String toString() {
		// Shown in km/h with one decimal, so 20 m/s prints as 72.0km/h.
		return String.format("%.1fkm/h", getKilometerPerHour());
	}

	private final double meterPerSecond;
}
