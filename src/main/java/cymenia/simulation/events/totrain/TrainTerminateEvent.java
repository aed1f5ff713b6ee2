/*
 * Marks that a train simulator ends at a given time. It extends ScheduledEvent directly, so it has
 * no separate listener and no getEventString; the ended simulator is read back from the source.
 */
package cymenia.simulation.events.totrain;

import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class TrainTerminateEvent extends ScheduledEvent {
	public static TrainTerminateEvent create(Time time, AbstractTrainSimulator source) {
		return new TrainTerminateEvent(time, source);
	}

	private TrainTerminateEvent(Time scheduleTime, AbstractTrainSimulator source
			) {
		super(scheduleTime, source);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[TrainTerminateEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getTerminatedTrain().getTrain().toString());

		return sb.toString();
	}

	public AbstractTrainSimulator getTerminatedTrain() {
		// The cast holds because the only constructor takes an AbstractTrainSimulator as the
		// source.
		return (AbstractTrainSimulator)this.source;
	}
}
