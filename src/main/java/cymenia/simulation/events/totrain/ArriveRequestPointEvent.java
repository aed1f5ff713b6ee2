/*
 * Tells a train simulator that it has reached the position where it asks for its next route, and
 * carries both that position and the route. The simulator given is both listener and source, and
 * creation goes through the factory or the protected constructor.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class ArriveRequestPointEvent extends AbstractEventToTrain {
	public static ArriveRequestPointEvent create(Time scheduleTime,
			RelativePosition requestPosition,
			Route nextRoute, AbstractTrainSimulator listener) {
		return new ArriveRequestPointEvent(scheduleTime, requestPosition,
				nextRoute, listener);
	}

	/**
	 * 构造函数
	 * 
	 * @param scheduleTime
	 *            时间戳
	 * @param requestPosition
	 *            到达的请求位置
	 * @param nextRoute
	 *            请求的占用区间
	 * @param listener
	 *            事件监听器
	 */
	protected ArriveRequestPointEvent(Time scheduleTime,
			RelativePosition requestPosition, Route nextRoute,
			AbstractTrainSimulator listener) {
		super(scheduleTime, listener);
		this.nextRoute = nextRoute;
		this.requestPosition = requestPosition;
	}

	/**
	 * 请求的占用区间
	 * 
	 * @return
	 */
	public Route getNextRoute() {
		return nextRoute;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[ArriveRequestPointEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getListener().getTrain().toString());
		sb.append(" Next Route: ");
		// Appended through StringBuffer.append(Object), so a null route or a null position prints
		// "null" instead of throwing.
		sb.append(nextRoute);
		sb.append("Request Position");
		sb.append(requestPosition);
		return sb.toString();
	}
	
	@Override
	public String getEventString() {
		// A fixed label for the kind of event, apart from the detailed text that toString builds.
		return "Arrive Request Point";
	}

	private RelativePosition requestPosition;

	private Route nextRoute;
}
