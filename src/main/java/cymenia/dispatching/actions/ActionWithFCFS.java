/*
 * Serves the conflict's first train first, so the next train waits: the overlap time and the
 * pending node both ask the conflict with the flag true, and only the next train's attribute
 * counts as unfavorable.
 */
package cymenia.dispatching.actions;

import java.util.ArrayList;
import java.util.List;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.units.Duration;

/**
 * First come first served: the first train goes first, the next one waits until the first releases.
 */
public class ActionWithFCFS extends Action {

	public ActionWithFCFS(OccupancyConflict conflict) {
		super(conflict);
	}

	@Override
	public int getActionType() {
		return FCFS;
	}

	@Override
	public Duration getOverlapTime() {
		// The first train's release minus the next train's grant; null when either time is
		// unknown.
		return conflict.getOverlapingTime(true);
	}

	@Override
	public List<TrainAttribute> getUnfavorableAttributes() {
		List<TrainAttribute> attributes = new ArrayList<TrainAttribute>();
		attributes.add(conflict.getAttributeNext());
		return attributes;
	}

	@Override
	public PendingNode createPendingNode() {
		return PendingNode.createForOccupancyConflict(conflict, true);
	}
}
