/*
 * Records the outcome of one deadlock test for a resource request. A result is built only through
 * the two package-level factories: asNoneDeadlock yields a no-deadlock result, optionally carrying
 * a last feasible resource, and createDeadlock yields a deadlock result carrying the trains that
 * could not pass. isDeadlock derives the outcome solely from whether failedTrains is set. After
 * creating a deadlock result, the tester attaches the requester's overlap with
 * setOverlapOfRequester, and callers read it back through getOccupierOfRequester.
 */
package cymenia.simulation.deadlock;

import java.util.Collection;

import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

public class DeadlockTestResult {
	
	static DeadlockTestResult asNoneDeadlock(RequestResourceEvent requestEvent, IInfrastructureResource lastFeasilbeResource){
		return new DeadlockTestResult(requestEvent, lastFeasilbeResource);
	}
	static DeadlockTestResult createDeadlock(RequestResourceEvent requestEvent,
			Collection<AbstractTrainSimulator> failedTrains){
		// A null or empty collection throws, so every deadlock result holds at least one failed
		// train.
		if(failedTrains == null || failedTrains.size()<1)
			throw new IllegalArgumentException("Involved Trains must more than one train.");
		return new DeadlockTestResult(requestEvent, failedTrains);
	}
	
	private DeadlockTestResult(
			RequestResourceEvent requestEvent,
			Collection<AbstractTrainSimulator> failedTrains){
		super();
		this.requestEvent = requestEvent;
		this.failedTrains = failedTrains;
		this.lastFeasibleResource = null;
	}
	private DeadlockTestResult(
			RequestResourceEvent requestEvent,
			IInfrastructureResource lastFeasilbeResource){
		super();
		this.requestEvent = requestEvent;
		this.failedTrains = null;
		this.lastFeasibleResource = lastFeasilbeResource;
	}
	
	/**
	 * The no-deadlock constructor leaves failedTrains null, so only results made by createDeadlock
	 * report true here.
	 */
	public boolean isDeadlock(){
		if(failedTrains!=null)
			return true;
		return false;
	}
	public RequestResourceEvent getRequestEvent() {
		return requestEvent;
	}

	public Collection<AbstractTrainSimulator> getFailedTrains() {
		return failedTrains;
	}
	
	public IInfrastructureResource getLastFeasibleResource() {
		return lastFeasibleResource;
	}
	
	/**
	 * Precondition: setOverlapOfRequester must first have stored a non-null overlap, otherwise
	 * this dereference throws NullPointerException.
	 */
	public AbstractTrainSimulator getOccupierOfRequester(){
		return overlapOfRequester.getOccupier(); 
	}
	void setOverlapOfRequester(OverlapInBanker overlap){
		overlapOfRequester = overlap;
	}
	
	public String toString(){
		if(isDeadlock()){
			// For failed trains A and B, this yields "[failedTrains=A, B, ]", since a separator
			// follows every train.
			StringBuffer sb=new StringBuffer("[failedTrains=");
			for(AbstractTrainSimulator train : failedTrains){
				sb.append(train.toString());
				sb.append(", ");
			}
			sb.append("]");
			return sb.toString();
		}else{
			return "No deadlock";
		}
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((requestEvent == null) ? 0 : requestEvent.hashCode());
		// Summing the train hashes makes the value independent of iteration order, which matches
		// equals comparing failedTrains without regard to order.
		if(failedTrains!= null){
			for(AbstractTrainSimulator train : failedTrains){
				result += train.hashCode();
			}
		}
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeadlockTestResult other = (DeadlockTestResult) obj;
		// Two sets of failed trains count as equal when they have the same size and each train is
		// contained in the other. lastFeasibleResource and overlapOfRequester are ignored.
		if (failedTrains != null) {
			if(other.failedTrains == null || failedTrains.size()!=other.failedTrains.size())
				return false;
			for(AbstractTrainSimulator train : failedTrains){
				if(!other.failedTrains.contains(train))
					return false;
			}
		} else if (other.failedTrains != null)
			return false;
		if (requestEvent == null) {
			if (other.requestEvent != null)
				return false;
		} else if (!requestEvent.equals(other.requestEvent))
			return false;
		return true;
	}
	private final RequestResourceEvent requestEvent;
	private final Collection<AbstractTrainSimulator> failedTrains;
	/**
	 * The only non-final field, null until setOverlapOfRequester is called.
	 */
	private OverlapInBanker overlapOfRequester;
	private final IInfrastructureResource lastFeasibleResource;
}
