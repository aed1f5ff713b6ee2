package cymenia.simulation.runingdynamics;

import cymenia.units.Duration;
import cymenia.units.Velocity;

/**
 * A running time and the velocity at the end of the run.
 */
public class RunningTimeCalculationResult {

	/**
	 * Both values are stored as given, without any checks.
	 */
	public RunningTimeCalculationResult(Duration runningTime, Velocity targetVelocity) {
		this.runningTime = runningTime;
		this.targetVelocity = targetVelocity;
	}

	public Duration getRunningTime() {
		return runningTime;
	}

	public Velocity getTargetVelocity() {
		return targetVelocity;
	}

	private Duration runningTime;
	private Velocity targetVelocity;
}
