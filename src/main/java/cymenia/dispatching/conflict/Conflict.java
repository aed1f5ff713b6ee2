package cymenia.dispatching.conflict;

import java.util.List;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * The reason why a requester train cannot get the resources it requested: another train (the occupier)
 * holds or will hold resources in its way.
 */
public abstract class Conflict {

	/**
	 * Set by each subclass constructor: OCCUPANCY or DEADLOCK in the shown subclasses.
	 */
	public ConflictType getConflictType() {
		return conflictType;
	}

	/** Returns the train whose request is held back */
	public abstract AbstractTrainSimulator getRequester();

	/** Returns the train that holds the requester back */
	public abstract AbstractTrainSimulator getOccupier();

	/** Returns the resources of the requester that are in conflict */
	public abstract List<IInfrastructureResource> getRequestResouces();

	/** Returns whether the order of the two trains is open to a dispatching decision */
	public abstract boolean isRequireDispatching();

	/**
	 * Subclass constructors assign this, since there is no constructor here.
	 */
	protected ConflictType conflictType;
}
