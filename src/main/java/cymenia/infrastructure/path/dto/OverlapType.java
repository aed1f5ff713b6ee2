package cymenia.infrastructure.path.dto;

/**
 * How two edges or paths share infrastructure, weakest first.
 */
public enum OverlapType {
	/**
	 * Callers compare with compareTo, so the order here is the order of strength.
	 */
	NONE, FOLLOWING, MERGING, CROSSING, OPPOSING
}
