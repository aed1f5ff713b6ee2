package cymenia.dispatching.conflict;

/**
 * What a train's current request waits for: nothing, an occupied resource, a dispatching decision
 * (a train with a higher priority) or the deadlock avoidance.
 */
public enum PendingStatus {
	/**
	 * DISPATCHING has no ConflictType counterpart. The other three share names.
	 */
	NONE, OCCUPANCY, DISPATCHING, DEADLOCK
}
