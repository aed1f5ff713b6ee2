/*
 * Tells a train simulator, at a scheduled time, that it leaves a given operational point; the
 * simulator is both listener and source. The point is read only when building the text.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class DepartureOperationalPointEvent extends AbstractEventToTrain{
	public static DepartureOperationalPointEvent create(Time scheduleTime,
			IOperationalPoint operationalPoint,
			AbstractTrainSimulator listener) {
		return new DepartureOperationalPointEvent(scheduleTime, operationalPoint,
				listener);
	}
	
	/**
	 * 构造一个离开操作点事件
	 * 
	 * @param scheduleTime
	 *            该事件被激发的仿真时刻
	 * @param operationalPoint
	 *            列车所要离开的操作点
	 * @param listener
	 *            此事件的监听者
	 */
	protected DepartureOperationalPointEvent(Time scheduleTime,
			IOperationalPoint operationalPoint, AbstractTrainSimulator listener) {
		super(scheduleTime, listener);
		this.operationalPoint = operationalPoint;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[DepartureOperationalPointEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getListener().getTrain().toString());
		sb.append(" Operational Point: ");
		// A null operational point makes this throw NullPointerException; the listener's train is
		// needed too.
		sb.append(this.operationalPoint.toString());
		return sb.toString();
	}
	
	@Override
	public String getEventString() {
		// A fixed label for the kind of event, apart from the detailed text that toString builds.
		return "Departure Operational Point";
	}

	private IOperationalPoint operationalPoint;
}
