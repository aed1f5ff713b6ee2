package cymenia.dispatching.conflict;

import java.util.List;

import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * A request refused by the deadlock avoidance: granting it could lock the requester and the failed trains.
 * Equal by the deadlock test result.
 */
public class DeadlockConflict extends Conflict {

	public static DeadlockConflict getInstance(DeadlockTestResult result) {
		return new DeadlockConflict(result);
	}

	private DeadlockConflict(DeadlockTestResult result) {
		this.conflictType = ConflictType.DEADLOCK;
		this.result = result;
		// Read once at construction. The requester and resources are read from the result on every
		// call.
		this.occupier = result.getOccupierOfRequester();
	}

	@Override
	public AbstractTrainSimulator getRequester() {
		return result.getRequestEvent().getSource();
	}

	/** Returns the train whose resources stopped the requester in the deadlock test */
	@Override
	public AbstractTrainSimulator getOccupier() {
		return occupier;
	}

	@Override
	public List<IInfrastructureResource> getRequestResouces() {
		return result.getRequestEvent().getRequestedResources();
	}

	/** The order is decided by the deadlock avoidance, not by dispatching */
	@Override
	public boolean isRequireDispatching() {
		// Deadlock conflicts never become roots of further pending chains.
		return false;
	}

	@Override
	public int hashCode() {
		// Hash and equality rest only on the result, so conflicts built from equal results are the
		// same conflict.
		return result.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return result.equals(((DeadlockConflict) obj).result);
	}

	@Override
	public String toString() {
		// Needs a requester with a train.
		return "[" + conflictType + " " + getRequester().getTrain().getNumber() + " " + result + "]";
	}

	private final DeadlockTestResult result;
	private final AbstractTrainSimulator occupier;
}
