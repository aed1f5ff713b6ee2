/*
 * Null-object conflict meaning no conflict: its overlap and conflict types are both NONE, and its
 * request resources and both trains are null, so callers reading them must check for null first.
 */
package cymenia.dispatching.conflict;

import java.util.List;

import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

public class NoneConflict extends OccupancyConflict{
	
	public static NoneConflict create() {
		return new NoneConflict();
	}

	private NoneConflict() {
		super(OverlapType.NONE, null, null);
		this.conflictType = ConflictType.NONE;
	}
	
	@Override
	public List<IInfrastructureResource> getRequestResouces() {
		return null;
	}
	

	@Override
	public AbstractTrainSimulator getFirstTrain() {
		return null;
	}

	@Override
	public AbstractTrainSimulator getNextTrain() {
		return null;
	}
	


}
