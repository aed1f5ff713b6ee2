package cymenia.simulation.runingdynamics;

import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.units.Force;
import cymenia.units.Velocity;

/**
 * The forces on a train at a velocity.
 */
public class ForceCalculator {

	/**
	 * @return the tractive force min(Fmax, P / v); Fmax at standstill
	 */
	public static Force calculateTractiveForce(TrainDefinition trainDef, Velocity velocity) {
		// With Fmax 300000 N and P 6000000 W, 10 m/s gives min(300000, 600000) = 300000 N, and 30
		// m/s gives 200000 N.
		double maxNewton = trainDef.getMaxTractiveForce().getNewton();
		double mPs = velocity.getMeterPerSecond();
		// Zero or negative speed returns Fmax; P / v would otherwise be infinite or negative.
		if (mPs <= 0.0) {
			return Force.fromNewton(maxNewton);
		}
		return Force.fromNewton(Math.min(maxNewton, trainDef.getMaxPower() / mPs));
	}

	/**
	 * @return the running resistance a + b·v + c·v² (v in m/s)
	 */
	public static Force calculateResistance(TrainDefinition trainDef, Velocity velocity) {
		double mPs = velocity.getMeterPerSecond();
		return Force.fromNewton(trainDef.getResistanceA() + trainDef.getResistanceB() * mPs
				+ trainDef.getResistanceC() * mPs * mPs);
	}
}
