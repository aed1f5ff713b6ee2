package cymenia.rollingstock.dto;

import cymenia.units.Acceleration;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Velocity;

/**
 * A train type: its class and the figures the running-time calculation needs.
 * Running resistance in N is a + b·v + c·v² with v in m/s.
 */
public class TrainDefinition {

	/**
	 * @param maxDeacceleration the service braking deceleration (negative)
	 * @param maxPower the traction power in W
	 */
	public static TrainDefinition create(String trainClass, Length length, Mass totalMass, Velocity maxVelocity,
			Acceleration maxAcceleration, Acceleration maxDeacceleration, Force maxTractiveForce, double maxPower,
			double resistanceA, double resistanceB, double resistanceC) {
		// No figures are checked here. ScenarioReader checks them and turns t into kg, kN into N
		// and kW into W.
		return new TrainDefinition(trainClass, length, totalMass, maxVelocity, maxAcceleration, maxDeacceleration,
				maxTractiveForce, maxPower, resistanceA, resistanceB, resistanceC);
	}

	private TrainDefinition(String trainClass, Length length, Mass totalMass, Velocity maxVelocity,
			Acceleration maxAcceleration, Acceleration maxDeacceleration, Force maxTractiveForce, double maxPower,
			double resistanceA, double resistanceB, double resistanceC) {
		this.trainClass = trainClass;
		this.length = length;
		this.totalMass = totalMass;
		this.maxVelocity = maxVelocity;
		this.maxAcceleration = maxAcceleration;
		this.maxDeacceleration = maxDeacceleration;
		this.maxTractiveForce = maxTractiveForce;
		this.maxPower = maxPower;
		// For example, a = 2000, b = 30 and c = 5 at v = 20 m/s give 2000 + 600 + 2000 = 4600 N of
		// resistance.
		this.resistanceA = resistanceA;
		this.resistanceB = resistanceB;
		this.resistanceC = resistanceC;
	}

	public String getTrainClass() {
		return this.trainClass;
	}

	public Length getLength() {
		return this.length;
	}

	public Mass getTotalMass() {
		return this.totalMass;
	}

	public Velocity getMaxVelocity() {
		return this.maxVelocity;
	}

	public Acceleration getMaxAcceleration() {
		return this.maxAcceleration;
	}

	/**
	 * @return the braking deceleration, a negative value
	 */
	public Acceleration getMaxDeacceleration() {
		// ScenarioReader rejects zero or positive decelerations, so definitions read from a
		// scenario always hold a negative value.
		return this.maxDeacceleration;
	}

	public Force getMaxTractiveForce() {
		return this.maxTractiveForce;
	}

	/**
	 * @return the traction power in W
	 */
	public double getMaxPower() {
		// This is a plain double in W, unlike the other figures, which carry their units.
		return this.maxPower;
	}

	/** @return the constant resistance term a in N */
	public double getResistanceA() {
		return this.resistanceA;
	}

	/** @return the linear resistance term b in N/(m/s) */
	public double getResistanceB() {
		return this.resistanceB;
	}

	/** @return the quadratic resistance term c in N/(m/s)² */
	public double getResistanceC() {
		return this.resistanceC;
	}

	@Override
	public String toString() {
		return this.trainClass;
	}

	private final String trainClass;
	private final Length length;
	private final Mass totalMass;
	private final Velocity maxVelocity;
	private final Acceleration maxAcceleration;
	private final Acceleration maxDeacceleration;
	private final Force maxTractiveForce;
	private final double maxPower;
	private final double resistanceA;
	private final double resistanceB;
	private final double resistanceC;
}
