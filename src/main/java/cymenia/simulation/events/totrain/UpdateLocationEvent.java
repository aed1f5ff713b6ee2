/*
 * Moves a train simulator toward a target dynamics state, and is scheduled at the time that state
 * carries. The simulator is both listener and source.
 */
package cymenia.simulation.events.totrain;

import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.train.AbstractTrainSimulator;

public class UpdateLocationEvent extends AbstractEventToTrain {
	public static UpdateLocationEvent create(TrainDynamics targetDynamics,
			AbstractTrainSimulator listener) {
		return new UpdateLocationEvent(targetDynamics, listener);
	}

	private UpdateLocationEvent(TrainDynamics targetDynamics,
			AbstractTrainSimulator listener) {
		// The event's time is the dynamics' own time, so a null dynamics throws here.
		super(targetDynamics.getTime(), listener);
		this.targetDynamics = targetDynamics;
	}

	public TrainDynamics getTrainDynamics() {
		return targetDynamics;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[UpdateLocationEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getListener().getTrain().toString());
		sb.append(" HeadPosition: ");
		// Only the head position of the target state is shown in the text.
		sb.append(this.targetDynamics.getHeadPosition());
		return sb.toString();
	}
	
	@Override
	public String getEventString() {
		return "Update Location";
	}

	private TrainDynamics targetDynamics;
}
