/*
 * An immutable length held as a double of metres, with ordering, equality and hash all based on
 * that exact value, so lengths can be sorted and used as keys.
 */
package cymenia.units;

/**
 * A length in meters.
 */
public class Length implements Comparable<Length> {

	public static Length fromMeter(double meter) {
		return new Length(meter);
	}

	private Length(double meter) {
		this.meter = meter;
	}

	public double getMeter() {
		return this.meter;
	}

	@Override
	public int compareTo(Length o) {
		return Double.compare(this.meter, o.meter);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Length && ((Length) obj).meter == this.meter;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(this.meter);
	}

	@Override
	public String toString() {
		// One decimal in the default locale, so 12.345 m prints as 12.3m.
		return String.format("%.1fm", this.meter);
	}

	private final double meter;
}
