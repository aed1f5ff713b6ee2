/*
 * Base for events delivered to a train simulator, which is kept as the listener apart from the
 * event source.
 */
package cymenia.simulation.events.totrain;

import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public abstract class AbstractEventToTrain extends ScheduledEvent{
	private AbstractTrainSimulator listener;
	
	protected AbstractEventToTrain(Time scheduleTime,
			AbstractTrainSimulator listener, Object source) {
		super(scheduleTime, source);
		this.listener = listener;
	}
	
	protected AbstractEventToTrain(Time scheduleTime,
			AbstractTrainSimulator source) {
		super(scheduleTime, source);
		// With this constructor one simulator is both source and listener.
		this.listener = source;
	}
	
	public AbstractTrainSimulator getListener() {
		return listener;
	}
	
	public abstract String getEventString();
}
