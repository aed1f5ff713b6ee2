/*
 * An immutable wrapper of one double in metres per second squared, created only through the static
 * factory; it has no arithmetic or ordering, and equality is by identity.
 */
package cymenia.units;

/**
 * An acceleration in m/s²; braking values are negative.
 */
public class Acceleration {

	public static Acceleration fromMeterPerSquareSecond(double meterPerSquareSecond) {
		return new Acceleration(meterPerSquareSecond);
	}

	private Acceleration(double meterPerSquareSecond) {
		this.meterPerSquareSecond = meterPerSquareSecond;
	}

	public double getMeterPerSquareSecond() {
		return this.meterPerSquareSecond;
	}

	private final double meterPerSquareSecond;
}
