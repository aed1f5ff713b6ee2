package cymenia.infrastructure.element.dto;

import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * Length, speed limit and (optional) start/end coordinates of a link.
 */
public class Geometry {

	/**
	 * @param length not negative
	 * @param maxVelocity positive
	 * @param startCoordinate coordinate at the start port, may be null
	 * @param endCoordinate coordinate at the end port, may be null
	 * @throws IllegalArgumentException on a negative length or a speed limit that is not positive
	 */
	public static Geometry create(Length length, Velocity maxVelocity, Coordinate startCoordinate, Coordinate endCoordinate) {
		// A zero length is accepted.
		if (length.getMeter() < 0)
			throw new IllegalArgumentException("negative length " + length);
		// Zero is rejected as well as negative speeds.
		if (maxVelocity.getMeterPerSecond() <= 0)
			throw new IllegalArgumentException("speed limit not positive: " + maxVelocity);
		return new Geometry(length, maxVelocity, startCoordinate, endCoordinate);
	}

	private Geometry(Length length, Velocity maxVelocity, Coordinate startCoordinate, Coordinate endCoordinate) {
		this.length = length;
		this.maxVelocity = maxVelocity;
		this.startCoordinate = startCoordinate;
		this.endCoordinate = endCoordinate;
	}

	/**
	 * the same geometry seen from the other end
	 */
	Geometry reverse() {
		// Only the coordinates swap. Length and speed limit are shared, and no checks run again
		// because the values were checked when first created.
		return new Geometry(length, maxVelocity, endCoordinate, startCoordinate);
	}

	public Length getLength() {
		return length;
	}

	public Velocity getMaxVelocity() {
		return maxVelocity;
	}

	public Coordinate getStartCoordinate() {
		return startCoordinate;
	}

	public Coordinate getEndCoordinate() {
		return endCoordinate;
	}

	private final Length length;
	private final Velocity maxVelocity;
	private final Coordinate startCoordinate;
	private final Coordinate endCoordinate;
}
