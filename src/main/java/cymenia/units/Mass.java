/*
 * An immutable wrapper of one double in kilograms, built only through the factory.
 */
package cymenia.units;

/**
 * A mass in kilograms.
 */
public class Mass {

	public static Mass fromKilogram(double kilogram) {
		return new Mass(kilogram);
	}

	private Mass(double kilogram) {
		this.kilogram = kilogram;
	}

	public double getKilogram() {
		return this.kilogram;
	}

	private final double kilogram;
}
