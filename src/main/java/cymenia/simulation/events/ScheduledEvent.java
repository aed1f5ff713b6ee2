/*
 * Base for simulation events that carry the time they are scheduled for and their source object;
 * subclasses set both through the protected constructor.
 */
package cymenia.simulation.events;

import cymenia.units.Time;

/**
 * 类{@code ScheduledEvent}是所有计划事件的基类：事件在计划时间发生，并记录其来源
 */
public abstract class ScheduledEvent {

	protected ScheduledEvent(Time scheduleTime, Object source) {
		this.scheduleTime = scheduleTime;
		this.source = source;
	}

	public Time getScheduleTime() {
		return scheduleTime;
	}

	public Object getSource() {
		return source;
	}

	protected Time scheduleTime;
	protected Object source;
}
