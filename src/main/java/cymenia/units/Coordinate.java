/*
 * An immutable point with x and y doubles, created only through the factory; equality is by
 * identity because equals is not overridden.
 */
package cymenia.units;

/**
 * A point of the network's plane.
 */
public class Coordinate {

	public static Coordinate create(double x, double y) {
		return new Coordinate(x, y);
	}

	private Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	@Override
	public String toString() {
		// The text is rounded to one decimal in the default locale, so (3.14, 2.0) prints as (3.1,
		// 2.0).
		return String.format("(%.1f, %.1f)", this.x, this.y);
	}

	private final double x;
	private final double y;
}
