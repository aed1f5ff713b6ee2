/*
 * A dispatching system that records no priorities when conflicts arrive, so only the base class
 * behaviour, such as pending-time ordering of granted requests, applies.
 */
package cymenia.dispatching;

import java.util.List;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.units.Time;

public class FCFSDispatchingSystem extends AbstractDispatchingSystem {
	/**
	 * Returns a new instance on every call.
	 */
	public static FCFSDispatchingSystem getInstance(TrainRunPredictor trainRunPredictor) {
		return new FCFSDispatchingSystem(trainRunPredictor);
	}
	
	protected FCFSDispatchingSystem(TrainRunPredictor trainRunPredictor) {
		super(trainRunPredictor);
	}

	@Override
	public void dispatch(List<OccupancyConflict> conflictStates, Time currentTime) {
		// DO_NOTHING
	}

}
