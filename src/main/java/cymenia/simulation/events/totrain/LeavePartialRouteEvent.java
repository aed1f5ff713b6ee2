/*
 * Tells a train simulator at a scheduled time that it has left a partial route, and turns that
 * partial route into the infrastructure resource to release. The simulator is both listener and
 * source.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class LeavePartialRouteEvent extends AbstractEventToTrain {
	public static LeavePartialRouteEvent create(Time scheduleTime,
			PartialRoute partialRoute, AbstractTrainSimulator listener) {
		return new LeavePartialRouteEvent(scheduleTime, partialRoute, listener);
	}

	protected LeavePartialRouteEvent(Time scheduleTime,
			PartialRoute partialRoute, AbstractTrainSimulator listener) {
		super(scheduleTime, listener);
		this.partialRoute = partialRoute;
	}

	public IInfrastructureResource getReleasingResource() {
		// Wraps the stored partial route through PartialRouteResource.create on each call rather
		// than keeping a resource field.
		return PartialRouteResource.create(partialRoute);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[LeavePartialRouteEvent]:");
		sb.append(getScheduleTime().toString());
		sb.append(" :");
		sb.append(getListener().getTrain().toString());
		sb.append(" Released Partial Route: ");
		// A null partial route makes this throw NullPointerException.
		sb.append(partialRoute.toString());

		return sb.toString();

	}

	@Override
	public String getEventString() {
		return "Leave Partial Route";
	}

	private PartialRoute partialRoute;
}
