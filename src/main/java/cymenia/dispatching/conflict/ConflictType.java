package cymenia.dispatching.conflict;

/**
 * Why a request waits: for nothing, for an occupied resource, or to avoid a deadlock.
 */
public enum ConflictType {
	/**
	 * The shown conflict classes set only OCCUPANCY or DEADLOCK.
	 */
	NONE, OCCUPANCY, DEADLOCK
}
