/*
 * Serves the conflict's next train first, so the first train waits: the overlap time and the
 * pending node both ask the conflict with the flag false, and only the first train's attribute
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
 * First come last served: the next train goes first, the first one waits until the next releases.
 */
public class ActionWithFCLS extends Action {

	public ActionWithFCLS(OccupancyConflict conflict) {
		super(conflict);
	}

	@Override
	public int getActionType() {
		return FCLS;
	}

	@Override
	public Duration getOverlapTime() {
		// The next train's release minus the first train's grant; null when either time is
		// unknown.
		return conflict.getOverlapingTime(false);
	}

	@Override
	public List<TrainAttribute> getUnfavorableAttributes() {
		List<TrainAttribute> attributes = new ArrayList<TrainAttribute>();
		attributes.add(conflict.getAttributeFirst());
		return attributes;
	}

	@Override
	public PendingNode createPendingNode() {
		return PendingNode.createForOccupancyConflict(conflict, false);
	}
}
