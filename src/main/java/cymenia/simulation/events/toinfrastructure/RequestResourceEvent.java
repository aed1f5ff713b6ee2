/*
 * An event by which a train simulator asks for a list of infrastructure resources at a scheduled
 * time, and which then records how each processing attempt turned out. Route requests expand into
 * one partial-route resource per partial route. Results are keyed by their time in an
 * insertion-ordered map, and a result is stored only when its conflict differs from the latest
 * stored one, so the map traces changes of conflict. Approve time, pending time and per-conflict
 * waiting durations are all derived from that trace.
 */
package cymenia.simulation.events.toinfrastructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.ConflictType;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.TrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * 类{@code RequestResourceEvent}是请求基础设施资源的事件
 *
 */
public class RequestResourceEvent extends ScheduledEvent implements
		Comparable<RequestResourceEvent> {

	public static RequestResourceEvent createMovingBlockRequest(Time scheduleTime,
			LinkPath section, AbstractTrainSimulator source) {
		return null;
	}

	public static RequestResourceEvent createRouteRequest(Time scheduleTime,
			Route requestedRoute, AbstractTrainSimulator source) {
		// Wraps the single route in a list so the list overload does the expansion.
		List<Route> routes = new ArrayList<>();
		routes.add(requestedRoute);
		return createRouteRequest(scheduleTime, routes, source);
	}

	public static RequestResourceEvent createRouteRequest(Time scheduleTime,
			List<Route> requestedRoutes, AbstractTrainSimulator source) {
		List<IInfrastructureResource> resources = new ArrayList<>();
		// Flattens in order: routes A with partial routes p1, p2 and B with p3 yield resources
		// [p1, p2, p3]; repeats are kept.
		for (Route requestedRoute : requestedRoutes)
			for (PartialRoute partialRoute : requestedRoute.getPartialRoutes())
				resources.add(PartialRouteResource.create(partialRoute));
		return new RequestResourceEvent(scheduleTime, resources, source);
	}

	public static RequestResourceEvent create(Time scheduleTime,
			List<IInfrastructureResource> requestedResources,
			AbstractTrainSimulator source) {
		// Same result as createRequest; the list is stored as passed, not copied, so later changes
		// to it show in this event.
		return new RequestResourceEvent(scheduleTime, requestedResources,
				source);
	}

	public static RequestResourceEvent createRequest(Time scheduleTime,
			List<IInfrastructureResource> requestedResources,
			AbstractTrainSimulator source) {
		return new RequestResourceEvent(scheduleTime, requestedResources,
				source);
	}

	private RequestResourceEvent(Time scheduleTime,
			List<IInfrastructureResource> requestedResources,
			AbstractTrainSimulator source) {
		super(scheduleTime, source);
		this.requestedResources = requestedResources;
	}

	/**
	 * 该请求事件所对应的列车
	 * 
	 * @return
	 */
	@Override
	public AbstractTrainSimulator getSource() {
		return (AbstractTrainSimulator) source;
	}

	public List<IInfrastructureResource> getRequestedResources() {
		return requestedResources;
	}

	public void setProcessingResult(RequestResult result) {
		// The result must be non-null. A deadlock result updates the deadlock test time even when
		// the step below does not store it.
		if (result.getConflict() != null
				&& result.getConflict().getConflictType()
						.equals(ConflictType.DEADLOCK))
			lastDeadlockTestTime = result.getTime();
		RequestResult lastResult = getLastResult();
		// Only a change of conflict is recorded: results at t1 with conflict X, t2 with X, t3 with
		// none store t1 and t3. Putting a time that is already a key replaces its value but keeps
		// its original position.
		if (lastResult == null || !result.hasSameConflict(lastResult))
			resultMap.put(result.getTime(), result);
	}
    /**
     * 获取上一次死锁检测时间
     * @return 返回上一次死锁检测时间
     */
	public final Time getLastDeadlockTestTime() {
		return lastDeadlockTestTime;
	}

	public Time getApproveTime() {
		// The request counts as approved only if the latest stored result has no conflict; with no
		// results or a conflict pending this returns null.
		RequestResult lastResult = getLastResult();
		if (lastResult != null && lastResult.getConflict() == null)
			return lastResult.getTime();
		return null;
	}

	public Duration getPendingTime() {
		// Null until approved; otherwise the difference Time.getDifference gives between approve
		// time and schedule time.
		Time approveTime = getApproveTime();
		if (approveTime != null)
			return approveTime.getDifference(scheduleTime);
		else
			return null;
	}

	public Duration getCurrentPendingTime(Time time) {
		// Like getPendingTime, but while not approved it measures against the given current time
		// instead of returning null.
		Time approveTime = getApproveTime();
		if (approveTime != null)
			return approveTime.getDifference(scheduleTime);
		else
			return time.getDifference(scheduleTime);
	}

	public Map<Time, RequestResult> getResultMap() {
		// A read-only view, so it still reflects results stored after the call.
		return Collections.unmodifiableMap(resultMap);
	}

	public RequestResult getLastResult() {
		// Walks every value to reach the last inserted one, because LinkedHashMap offers no direct
		// tail access here; an empty map gives null.
		Iterator<RequestResult> it = resultMap.values().iterator();
		RequestResult result = it.hasNext() ? it.next() : null;
		while (it.hasNext()) {
			result = it.next();
		}
		return result;
	}

	public LinkedHashMap<Conflict, Duration> getPendingDetails() {
		LinkedHashMap<Conflict, Duration> pendingTimes = new LinkedHashMap<>();
		Time lastTime = null;
		Conflict lastConflict = null;
		// Each conflict gets the time until the next stored result: entries t1 with X, t2 with Y,
		// t3 with none give X the difference of t2 and t1, Y that of t3 and t2. The last entry
		// gets no duration, a conflict-free period is never recorded, and a conflict that recurs
		// later overwrites its earlier duration.
		for (Map.Entry<Time, RequestResult> result : resultMap.entrySet()) {
			if (lastTime != null && lastConflict != null) {
				Duration duration = result.getKey().getDifference(lastTime);
				pendingTimes.put(lastConflict, duration);
			}
			lastConflict = result.getValue().getConflict();
			lastTime = result.getKey();
		}
		return pendingTimes;
	}

	@Override
	public int compareTo(RequestResourceEvent o) {
		// Orders by schedule time alone, so two different requests at the same time compare as 0.
		return getScheduleTime().compareTo(o.getScheduleTime());
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[RequestResourceEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getSource().getTrain().toString());
		sb.append(" :");
		for (IInfrastructureResource resource : requestedResources) {
			sb.append(resource.toString());
			sb.append(",");
		}

		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the source's hash; for a TrainSimulator source it mixes in the partial-route
		// resources of its maximum required set, then those of the requested list. Other resource
		// kinds do not affect the hash, and the order of resources does, through the repeated
		// multiply by 31.
		int result = getSource().hashCode();
		if (getSource() instanceof TrainSimulator) {
			LinkedHashSet<IInfrastructureResource> mr = getSource()
					.getMaximumRequiredResources();
			for (IInfrastructureResource resource : mr)
				if (resource instanceof PartialRouteResource)
					result = prime
							* result
							+ resource.hashCode();
		}
		for (IInfrastructureResource resource : requestedResources)
			if (resource instanceof PartialRouteResource)
				result = prime
						* result
						+ resource.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Equality first defers to ScheduledEvent.equals, then needs the same runtime class and
		// equal requested lists, where element order matters.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		RequestResourceEvent other = (RequestResourceEvent) obj;
		if (requestedResources == null) {
			if (other.requestedResources != null)
				return false;
		} else if (!requestedResources.equals(other.requestedResources))
			return false;
		return true;
	}

	/**
	 * Insertion order is the order results were stored, which the last-result and pending-detail
	 * logic rely on.
	 */
	private LinkedHashMap<Time, RequestResult> resultMap = new LinkedHashMap<>();
	/**
	 * Stays null until a result with a deadlock conflict is set.
	 */
	private Time lastDeadlockTestTime = null;
	private List<IInfrastructureResource> requestedResources;
}
