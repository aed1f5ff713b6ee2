/*
 * Builds velocity-over-distance profiles of a train in fixed 5 km/h velocity steps. Each step is
 * treated as uniformly accelerated motion, with one acceleration evaluated at a velocity inside
 * the step. The braking and coasting curves are built backwards from the end velocity up to the
 * start velocity, inserting at the front of the list, while the acceleration curve is built
 * forward by appending, so each returned list runs from start to end velocity. Two further methods
 * walk the same steps only to find the velocity that fits a given distance, solving the kinematic
 * relation inside the last partial step. All methods share the static step size and mass factor
 * and take forces from ForceCalculator, so they keep no state between calls.
 */
package cymenia.simulation.runingdynamics.sections;

import java.util.ArrayList;
import java.util.List;

import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.runingdynamics.ForceCalculator;
import cymenia.units.Acceleration;
import cymenia.units.Duration;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class CharacteristicSectionCalculator {

	/*
	 * mechanic power P = F * v
	 * 
	 * a:     m / ss
	 * deltaV:  km/h
	*/
	
	static Velocity deltaV = Velocity.fromKilometerPerHour(5);
	static Velocity minV = Velocity.fromKilometerPerHour(1);
	/**
	 * Both branches of calculateAcceleration divide by this, so the effective mass there is the
	 * total mass times 1.1; the coasting curve does not apply it.
	 */
	static double massFactor = 1.1; 

	
	// ----------------------------------------- public methods ---------------------------------------------------------------------

	public static List<DiscretePoint> calculateBrakingCurve(Velocity startVelocity, Velocity endVelocity, TrainDefinition trainDef) {
		// Each entry after the first carries the distance and time of the step ending at its
		// velocity; entries go in at index 0 because steps are computed from the end velocity
		// upward. For a start of 12 km/h and an end of 0, the steps are 5 to 0, 10 to 5 and 12 to
		// 10, giving points at 12 (zero), 10, 5 and 0.
		List<DiscretePoint> discretePoints = new ArrayList<DiscretePoint>();
		Velocity v2 = Velocity.copy(endVelocity);
		Velocity v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
		double deltaS;
		Duration deltaT;
		Acceleration a;
		
		// If a single step already reaches the start velocity, the curve is one step from start to
		// end, e.g. 3 km/h down to 0.
		if (v1.getKilometerPerHour() >= startVelocity.getKilometerPerHour()) {
			v1 = Velocity.copy(startVelocity);		
			// The acceleration is sampled at the arithmetic mean of the step's two velocities.
			a = calculateAcceleration(trainDef, true, Velocity.fromMeterPerSecond((v1.getMeterPerSecond() + v2.getMeterPerSecond()) / 2));
			deltaS = calculateDistance(v2, v1, a).getMeter();
			// Rounding residue below a micrometre or microsecond is snapped to zero, so a start
			// velocity equal to or barely above the end velocity yields an exact zero step.
			if (Math.abs(deltaS) < 1e-6) deltaS = 0;
			double deltaSecond = (v2.getMeterPerSecond() - v1.getMeterPerSecond()) / a.getMeterPerSquareSecond();
			if (Math.abs(deltaSecond) < 1e-6) deltaSecond = 0;
			deltaT = Duration.fromTotalSecond(deltaSecond);
			discretePoints.add(new DiscretePoint(Length.fromMeter(deltaS), v2, deltaT));

		} else {
		
			// The guard above showed that the first step stays below the start velocity, so the
			// body must run at least once.
			do {
				a = calculateAcceleration(trainDef, true, 
						Velocity.fromMeterPerSecond((v1.getMeterPerSecond() +  v2.getMeterPerSecond()) / 2));
				deltaS = calculateDistance(v2, v1, a).getMeter();
				// Step time is the velocity change divided by the acceleration, matching the
				// uniform-acceleration model used for the distance.
				deltaT = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / a.getMeterPerSquareSecond());
				discretePoints.add(0, new DiscretePoint(Length.fromMeter(deltaS), v2, deltaT));
				v2 = Velocity.copy(v1);
				v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
				
				// When the next step would reach or pass the start velocity, it is shortened to
				// end exactly there, and the loop condition then stops the walk.
				if (v1.getKilometerPerHour() >= startVelocity.getKilometerPerHour()) {
					v1 = Velocity.copy(startVelocity);		
					a = calculateAcceleration(trainDef, true, 
							Velocity.fromMeterPerSecond(((v1.getMeterPerSecond() + v2.getMeterPerSecond())) / 2));
					deltaS = calculateDistance(v2, v1, a).getMeter();
					deltaT = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / a.getMeterPerSquareSecond());
					discretePoints.add(0, new DiscretePoint(Length.fromMeter(deltaS), v2, deltaT));
				}
						
			} while (v1.getKilometerPerHour() < startVelocity.getKilometerPerHour()); 
	
		}
		
		// This leading point marks the start velocity with zero distance and zero time; on both
		// branches v1 equals the start velocity here.
		discretePoints.add(0, new DiscretePoint(Length.fromMeter(0), Velocity.copy(v1), Duration.fromTotalSecond(0)));
		return discretePoints;
	}
	
	/**
	 * Forward counterpart of the braking curve: it steps upward from the start velocity and
	 * appends. If the train can no longer gain speed, it stops early and returns the points built
	 * so far. Example: 0 to 12 km/h gives points at 0, 5, 10 and 12.
	 */
	public static List<DiscretePoint> calculateAccelerationCurve(Velocity startVelocity, Velocity endVelocity, TrainDefinition trainDef) {
		List<DiscretePoint> discretePoints = new ArrayList<DiscretePoint>();
		Velocity v1 = Velocity.copy( startVelocity);
		Velocity v2 = Velocity.fromKilometerPerHour(v1.getKilometerPerHour() + deltaV.getKilometerPerHour());
		double deltaS;
		Duration deltaT;
		Acceleration a;
		// The start point is added first, so the list is never empty even when the first step is
		// rejected.
		discretePoints.add (new DiscretePoint(Length.fromMeter(0), v1, Duration.fromTotalSecond(0)));
		
		if (v2.getKilometerPerHour() >= endVelocity.getKilometerPerHour()) {
			v2 = Velocity.copy(endVelocity);		
			// Unlike the braking curve, the acceleration is sampled at v1 plus half a full step
			// even when the last step is shortened.
			a = calculateAcceleration(trainDef, false, Velocity.fromMeterPerSecond(v1.getMeterPerSecond() + deltaV.getMeterPerSecond() / 2));

			// A negative net acceleration means resistance exceeds traction at this speed, so the
			// curve ends at the highest velocity reached.
			if (a.getMeterPerSquareSecond() < 0) return discretePoints;

			deltaS = calculateDistance(v2, v1, a).getMeter();
			deltaT = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / a.getMeterPerSquareSecond());
			discretePoints.add(new DiscretePoint(Length.fromMeter(deltaS), v2, deltaT));

		} else {
		
			while (v2.getKilometerPerHour() < endVelocity.getKilometerPerHour()) {
				a = calculateAcceleration(trainDef, false, Velocity.fromMeterPerSecond(v1.getMeterPerSecond() + deltaV.getMeterPerSecond() / 2));

				if (a.getMeterPerSquareSecond() < 0) return discretePoints;
				
				deltaS = calculateDistance(v2, v1, a).getMeter();
				deltaT = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / a.getMeterPerSquareSecond());
				discretePoints.add(new DiscretePoint(Length.fromMeter(deltaS), v2, deltaT));
				v1 = Velocity.copy(v2);
				v2 = Velocity.fromKilometerPerHour(v1.getKilometerPerHour() + deltaV.getKilometerPerHour());
				
				if (v2.getKilometerPerHour() >= endVelocity.getKilometerPerHour()) {
					v2 = Velocity.copy(endVelocity);		
					a = calculateAcceleration(trainDef, false, 
							Velocity.fromMeterPerSecond(v1.getMeterPerSecond() + deltaV.getMeterPerSecond() / 2));
					if (a.getMeterPerSquareSecond() < 0) return discretePoints;

					deltaS = calculateDistance(v2, v1, a).getMeter();
					deltaT = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / a.getMeterPerSquareSecond());
					discretePoints.add(new DiscretePoint(Length.fromMeter(deltaS), v2, deltaT));
				}
						
			} 
	
		}
			
		return discretePoints;
	}

	/**
	 * Same backward build as the braking curve, but the deceleration comes only from resistance
	 * over total mass, with no brake term and no mass factor.
	 */
	public static List<DiscretePoint> calculateCoastingCurve(Velocity startVelocity, Velocity endVelocity, TrainDefinition trainDef) {
		List<DiscretePoint> discretePoints = new ArrayList<DiscretePoint>();
		double deltaS;
		Duration deltaT;
		Velocity v2 = Velocity.copy(endVelocity);
		Velocity v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
		Acceleration a;
		Force resistance;
		
		if (v1.getKilometerPerHour() >= startVelocity.getKilometerPerHour()) {
			v1 = Velocity.copy(startVelocity);		
			resistance = ForceCalculator.calculateResistance(trainDef, Velocity.fromMeterPerSecond((v1.getMeterPerSecond() + v2.getMeterPerSecond()) / 2));
			// Resistance acts against motion, so its force per kilogram enters with a negative
			// sign.
			a = Acceleration.fromMeterPerSquareSecond(-1 * resistance.getNewton() / trainDef.getTotalMass().getKilogram());
			deltaS = calculateDistance(v2, v1, a).getMeter();
			deltaT = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / a.getMeterPerSquareSecond());
			discretePoints.add(new DiscretePoint(Length.fromMeter(deltaS), v2, deltaT));

		} else {		
			do {
				resistance = ForceCalculator.calculateResistance(trainDef,
						Velocity.fromMeterPerSecond((v1.getMeterPerSecond() +  v2.getMeterPerSecond()) / 2));
				a = Acceleration.fromMeterPerSquareSecond(-1 * resistance.getNewton() / trainDef.getTotalMass().getKilogram());
				deltaS = calculateDistance(v2, v1, a).getMeter();
				deltaT = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / a.getMeterPerSquareSecond());
				discretePoints.add(0, new DiscretePoint(Length.fromMeter(deltaS), v2, deltaT));
				v2 = Velocity.copy(v1);
				v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
				
				if (v1.getKilometerPerHour() >= startVelocity.getKilometerPerHour()) {
					v1 = Velocity.copy(startVelocity);		
					resistance = ForceCalculator.calculateResistance(trainDef,
							Velocity.fromMeterPerSecond((v1.getMeterPerSecond() + v2.getMeterPerSecond()) / 2));
					a = Acceleration.fromMeterPerSquareSecond(-1 * resistance.getNewton()  / trainDef.getTotalMass().getKilogram());
					deltaS = calculateDistance(v2, v1, a).getMeter();
					deltaT = Duration.fromTotalSecond((v2.getMeterPerSecond() - v1.getMeterPerSecond()) / a.getMeterPerSquareSecond());
					discretePoints.add(0, new DiscretePoint(Length.fromMeter(deltaS), v2, deltaT));
				}
						
			} while (v1.getKilometerPerHour() < startVelocity.getKilometerPerHour()); 
	
		}
		discretePoints.add(0, new DiscretePoint(Length.fromMeter(0), Velocity.copy(v1), Duration.fromTotalSecond(0)));
		return discretePoints;
	}
		
	/**
	 * Sums braking-step distances upward from the end velocity to find the highest velocity from
	 * which braking reaches the end velocity within the distance. A zero distance returns the end
	 * velocity unchanged.
	 */
	public static Velocity calculateMaxAllowedStartVelocity(Velocity endVelocity, Length distance, TrainDefinition trainDef) {
		Velocity v2 = Velocity.copy(endVelocity);
		Velocity v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
		double deltaS = 0, distanceSum = 0;
		Acceleration a;
		
		while (distanceSum < distance.getMeter()) {
			a = calculateAcceleration(trainDef, true, 
					Velocity.fromMeterPerSecond((v2.getMeterPerSecond() + deltaV.getMeterPerSecond() / 2 )));
			deltaS = calculateDistance(v2, v1, a).getMeter();				
			// If the full next step would overrun, a partial step covers the remaining distance.
			// From v2² = v² + 2·a·s, the velocity is sqrt(v2² − 2·a·remaining).
			if (distanceSum + deltaS > distance.getMeter()) {
				v2 = Velocity.fromMeterPerSecond(Math.sqrt((v2.getMeterPerSecond() *  v2.getMeterPerSecond()) - 2 * a.getMeterPerSquareSecond() * (distance.getMeter() - distanceSum)));
				break;
			}
			v2 = Velocity.copy(v1);				
			v1 = Velocity.fromKilometerPerHour(v2.getKilometerPerHour() + deltaV.getKilometerPerHour());
			distanceSum += deltaS;
		}
		if (Math.abs(v2.getMeterPerSecond()) < 1e-6) v2 = Velocity.fromMeterPerSecond(0);
		return v2 ;
	}
	
	/**
	 * Walks forward from the start velocity over a fixed distance, braking or accelerating in 5
	 * km/h steps whose velocities are clamped to zero and to the train's maximum velocity. It
	 * returns the velocity reached at that distance.
	 */
	public static Velocity calculateEndVelocity(Velocity startVelocity, Length distance, TrainDefinition trainDef, boolean isBraking) {
		Velocity v1 = Velocity.copy( startVelocity);
		double initialV2KmH = v1.getKilometerPerHour() + (isBraking ? -1 : 1) * deltaV.getKilometerPerHour();
		if (initialV2KmH < 0) initialV2KmH = 0;
		if (initialV2KmH > trainDef.getMaxVelocity().getKilometerPerHour()) initialV2KmH = trainDef.getMaxVelocity().getKilometerPerHour();
		Velocity v2 = Velocity.fromKilometerPerHour(initialV2KmH);
		double deltaS = 0, distanceSum = 0;
		Acceleration a;
		double midVelocityMpS;
		
		while (distanceSum < distance.getMeter()) {
			// The sampling velocity is half a step away from v1 in the direction of travel,
			// floored at zero.
			midVelocityMpS = v1.getMeterPerSecond() + (isBraking ? -1 : 1) * deltaV.getMeterPerSecond() / 2 ;
			if (midVelocityMpS < 0 ) midVelocityMpS = 0;
			a = calculateAcceleration(trainDef, isBraking, Velocity.fromMeterPerSecond(midVelocityMpS));
			
			// Under traction, a negative acceleration means no further speed gain, so the current
			// velocity is returned whatever distance remains.
			if (!isBraking && a.getMeterPerSquareSecond() < 0) {
				return Velocity.copy(v1);
			}
			
			deltaS = calculateDistance(v2, v1, a).getMeter();				
			
			if (distanceSum + deltaS > distance.getMeter()) {
				// Partial last step: v² = v1² + 2·a·remaining. A non-positive value while braking
				// means the train stops before the distance ends, so zero is returned instead of
				// taking a square root.
				if (isBraking && v1.getMeterPerSecond() *  v1.getMeterPerSecond() + 2 * a.getMeterPerSquareSecond() * (distance.getMeter() - distanceSum) <= 0) {
					return Velocity.fromKilometerPerHour(0);
				} else {
					double endVelocityMpS = Math.sqrt( v1.getMeterPerSecond() *  v1.getMeterPerSecond() + 2 * a.getMeterPerSquareSecond() * (distance.getMeter() - distanceSum));
					if (endVelocityMpS > trainDef.getMaxVelocity().getMeterPerSecond()) endVelocityMpS = trainDef.getMaxVelocity().getMeterPerSecond();
					if (Math.abs(endVelocityMpS) < 1e-6) endVelocityMpS = 0;
					return Velocity.fromMeterPerSecond(endVelocityMpS);
				}

			}
			// A full braking step that reached zero means the train stopped inside the distance.
			if (v2.getKilometerPerHour() <= 0) return Velocity.fromKilometerPerHour(0);
			// velocity can no longer change (held at max velocity), so no distance is covered per step
			if (v2.getKilometerPerHour() == v1.getKilometerPerHour()) return Velocity.copy(v2);
			
			v1 = Velocity.copy(v2);
			
			double v2KmH = v1.getKilometerPerHour() + (isBraking ? -1 : 1) * deltaV.getKilometerPerHour();
			if (v2KmH < 0) v2KmH = 0;
			if (v2KmH > trainDef.getMaxVelocity().getKilometerPerHour()) v2KmH = trainDef.getMaxVelocity().getKilometerPerHour();
			
			v2 = Velocity.fromKilometerPerHour(v2KmH);			
			// Distance is added only after a step is accepted, so distanceSum always sits on a
			// step boundary.
			distanceSum += deltaS;
		}
		
		if (Math.abs(v1.getMeterPerSecond()) < 1e-6) v1 = Velocity.fromMeterPerSecond(0); 
		return v1;
	}
	
	/**
	 * Braking takes the maximum deceleration minus resistance per kilogram, divided by the mass
	 * factor. Traction takes tractive force minus resistance over mass times mass factor, then
	 * clamps the result between the maximum deceleration and the maximum acceleration. Example:
	 * 200 kN traction, 20 kN resistance and 100 t give 180000 / 110000 ≈ 1.64 m/s² before the
	 * clamp.
	 */
	static Acceleration calculateAcceleration(TrainDefinition trainDef, boolean isBrakingCurve, Velocity velocity) {
		if (isBrakingCurve) {
			Force resistance = ForceCalculator.calculateResistance(trainDef, velocity);
			return Acceleration.fromMeterPerSquareSecond(
					(trainDef.getMaxDeacceleration().getMeterPerSquareSecond() - resistance.getNewton() / trainDef.getTotalMass().getKilogram()) / massFactor);
			
		} else {
			Force tractiveForce = ForceCalculator.calculateTractiveForce(trainDef, velocity);
			Force resistance = ForceCalculator.calculateResistance(trainDef, velocity);
			Acceleration acceleration = Acceleration.fromMeterPerSquareSecond(
					(tractiveForce.getNewton() - resistance.getNewton()) / (trainDef.getTotalMass().getKilogram() * massFactor));
			
			if (acceleration.getMeterPerSquareSecond() > trainDef.getMaxAcceleration().getMeterPerSquareSecond()) {
				return Acceleration.fromMeterPerSquareSecond(trainDef.getMaxAcceleration().getMeterPerSquareSecond());
			} else if (acceleration.getMeterPerSquareSecond() < trainDef.getMaxDeacceleration().getMeterPerSquareSecond()) {
				return Acceleration.fromMeterPerSquareSecond(trainDef.getMaxDeacceleration().getMeterPerSquareSecond());
			}
			return acceleration;
		}		
	}

		
	// ----------------------------------------- private methods ---------------------------------------------------------------------
	private static Length calculateDistance(Velocity v2, Velocity v1, Acceleration a) {
		// Uniform-acceleration distance (v2² − v1²) / (2a), written as a difference times a sum.
		// For example, v1 = 10 m/s, v2 = 0 and a = −1 m/s² give 50 m.
		return Length.fromMeter((v2.getMeterPerSecond() - v1.getMeterPerSecond()) * 
				(v2.getMeterPerSecond() + v1.getMeterPerSecond()) * 0.5 / a.getMeterPerSquareSecond());
	}


}
