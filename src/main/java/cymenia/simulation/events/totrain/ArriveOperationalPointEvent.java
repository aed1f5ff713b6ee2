/*
 * Tells a train simulator, at a scheduled time, that it reaches a given operational point; the
 * simulator is both listener and source. The factory passes straight to the protected constructor,
 * which subclasses can also call.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class ArriveOperationalPointEvent extends AbstractEventToTrain{
	public static ArriveOperationalPointEvent create(Time scheduleTime,
			IOperationalPoint operationalPoint,
			AbstractTrainSimulator listener) {
		return new ArriveOperationalPointEvent(scheduleTime, operationalPoint,
				listener);
	}
	
	/**
	 * 构造一个到达操作点事件
	 * 
	 * @param scheduleTime
	 *            该事件被激发的仿真时刻
	 * @param operationalPoint
	 *            列车所要到达的操作点
	 * @param listener
	 *            此事件的监听者
	 */
	protected ArriveOperationalPointEvent(Time scheduleTime,
			IOperationalPoint operationalPoint, AbstractTrainSimulator listener) {
		super(scheduleTime, listener);
		this.operationalPoint = operationalPoint;
	}

	public IOperationalPoint getOperationalPoint() {
		return operationalPoint;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[ArriveOperationalPointEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		// Needs the listener's train for the text.
		sb.append(getListener().getTrain().toString());
		sb.append(" Operational Point: ");
		// A null operational point makes this throw NullPointerException.
		sb.append(this.operationalPoint.toString());
		return sb.toString();

	}
	
	@Override
	public String getEventString() {
		// A fixed label for the kind of event, apart from the detailed text that toString builds
		// with time, train and point.
		return "Arrive Operational Point";
	}

	private IOperationalPoint operationalPoint;
}
