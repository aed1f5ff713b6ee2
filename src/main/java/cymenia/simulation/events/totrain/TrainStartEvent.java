/*
 * Starts a train simulator at a given time; beyond that time it carries only the simulator, which
 * serves as both listener and source.
 */
package cymenia.simulation.events.totrain;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class TrainStartEvent extends AbstractEventToTrain{
	public static TrainStartEvent create(Time time,
			AbstractTrainSimulator listener){
		return new TrainStartEvent(time, listener);
	}
	private TrainStartEvent(Time time, AbstractTrainSimulator listener) {
		super(time, listener);
	}
	
	

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[TrainStartEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getListener().getTrain().toString());

		return sb.toString();
	}
	
	@Override
	public String getEventString() {
		return "Train started";
	}

}
