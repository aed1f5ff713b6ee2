package cymenia.dispatching;

import java.util.List;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Dispatching strategy: it orders the trains in occupancy conflicts and reports which conflicts
 * make a train wait.
 */
public interface IDispatching {

	/**
	 * Decides, at the given time, which train of each conflict goes first.
	 */
	public abstract void dispatch(List<OccupancyConflict> conflicts, Time time);

	public abstract List<DeadlockTestResult> filterAndSortPassedResults(List<DeadlockTestResult> passedResults, Time time);

	/**
	 * @param highPriorityTrain
	 * train that has the high priority
	 * @param releasedResource
	 * released resource that is in conflict for the high-priority train
	 */
	public abstract void removeDispatchingDecisionForReleasedResource(
			AbstractTrainSimulator highPriorityTrain, IInfrastructureResource releasedResource);

	/**
	 * Remove all waiting conditions of current and high-priority state
	 * for the terminated train. 
	 */
	public abstract void removeTerminatedTrainFromWaitMap(AbstractTrainSimulator train);

	/**
	 * Returns those conflicts of the train whose requested resources it must leave to a
	 * higher-priority train.
	 */
	public abstract List<OccupancyConflict> getConflictsForDispatchingWait(AbstractTrainSimulator train,
			List<IInfrastructureResource> requestedResources);

	/**
	 * Determine whether this task needs to be updated.
	 * @param train 
	 * train that request resources
	 * @param grantedResources
	 * Returns requested resources that are permitted to train
	 * @param time
	 * current time
	 */
	public abstract boolean isUpdateRequired(
			AbstractTrainSimulator train, List<IInfrastructureResource> grantedResources, Time time);

}
