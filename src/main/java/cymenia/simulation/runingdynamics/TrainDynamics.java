/*
 * Holds one moment of a train's state: time, head position and velocity, set once in the
 * constructor with no setters; buildCourse takes its start point and velocity from it.
 */
package cymenia.simulation.runingdynamics;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class TrainDynamics {
	private RelativePosition headPosition;
	private Velocity velocity;
	private Time time;
	

	public TrainDynamics(Time time, RelativePosition headPosition, Velocity velocity) {
		this.time = time;
		this.headPosition = headPosition;
		this.velocity = velocity;
	}

	public RelativePosition getHeadPosition() {
		return headPosition;
	}

	public Velocity getVelocity() {
		return velocity;
	}

	public Time getTime() {
		return time;
	}
}
