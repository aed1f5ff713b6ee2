/*
 * Event sent to a train simulator saying the train releases an infrastructure resource at the
 * scheduled time. The factory wraps the released partial route in a fresh PartialRouteResource,
 * while the protected constructor accepts any resource. Both text methods render the time, the
 * train and the released resource.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class LeaveResourceEvent extends AbstractEventToTrain{
	
	
	/**
	 * 
	 * @param scheduleTime
	 * @param partialRoute release partial route
	 * @param listener
	 */
	public static LeaveResourceEvent create(Time scheduleTime,  PartialRoute partialRoute, AbstractTrainSimulator listener) {
		return new LeaveResourceEvent(scheduleTime,  PartialRouteResource.create(partialRoute), listener);
	}
	
	
	protected LeaveResourceEvent(Time scheduleTime, IInfrastructureResource resource, AbstractTrainSimulator listener) {
		super(scheduleTime, listener);
		this.resource = resource;
	}
	
	/**
	 * @return the resource for leaving
	 */
	public IInfrastructureResource getReleasingResource() {
		return resource;
	}
	

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[LeavePartialRouteEvent]:");
		sb.append(this.getScheduleTime().toString());
		sb.append(" :");
		// Needs getListener() and its train to be non-null, or building the text fails with a
		// NullPointerException.
		sb.append(this.getListener().getTrain().toString());
		sb.append(" Released resource: ");
		sb.append(resource.toString());
		
		return sb.toString();
	}
	
	@Override
	public String getEventString() {
		// Same text as toString but without the bracketed label prefix, so it starts directly with
		// the time.
		StringBuffer sb = new StringBuffer(this.getScheduleTime().toString());
		sb.append(" :");
		sb.append(this.getListener().getTrain().toString());
		sb.append(" Released resource: ");
		sb.append(resource.toString());
		
		return sb.toString();
	}

	private IInfrastructureResource resource; 
	
}
