/*
 * An immutable wrapper of one double in joules, built only through the factory.
 */
package cymenia.units;

/**
 * An energy in joules.
 */
public class Energy {

	public static Energy fromJoules(double joules) {
		return new Energy(joules);
	}

	private Energy(double joules) {
		this.joules = joules;
	}

	public double getJoules() {
		return this.joules;
	}

	private final double joules;
}
