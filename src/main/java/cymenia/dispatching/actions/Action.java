package cymenia.dispatching.actions;

import java.util.List;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.units.Duration;

/**
 * A dispatching decision on an occupancy conflict: which of the two trains goes first.
 */
public abstract class Action {

	/** Type of the action that serves the first train first */
	public static final int FCFS = 0;
	/** Type of the action that serves the first train last */
	public static final int FCLS = 1;

	/**
	 * The conflict is given once. Subclasses read both trains' attributes and times from it on
	 * each call.
	 */
	protected Action(OccupancyConflict conflict) {
		this.conflict = conflict;
	}

	/** Returns {@link #FCFS} or {@link #FCLS} */
	public abstract int getActionType();

	/** Returns how long the train that gives way waits */
	public abstract Duration getOverlapTime();

	/** Returns the attributes of the trains that give way */
	public abstract List<TrainAttribute> getUnfavorableAttributes();

	/** Returns the pending this action causes, as the root of a pending chain */
	public abstract PendingNode createPendingNode();

	public OccupancyConflict getConflict() {
		return conflict;
	}

	/**
	 * Shared with subclasses, which decide which side of it gives way.
	 */
	protected final OccupancyConflict conflict;
}
