/*
 * An immutable wrapper of one double in newton, built only through the factory.
 */
package cymenia.units;

/**
 * A force in newton.
 */
public class Force {

	public static Force fromNewton(double newton) {
		return new Force(newton);
	}

	private Force(double newton) {
		this.newton = newton;
	}

	public double getNewton() {
		return this.newton;
	}

	private final double newton;
}
