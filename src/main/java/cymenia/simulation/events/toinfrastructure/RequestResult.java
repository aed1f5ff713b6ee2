/*
 * Pairs the time a request was processed with the conflict that blocked it, where a null conflict
 * marks approval; there are no setters. hasSameConflict compares only conflicts and ignores times,
 * which lets RequestResourceEvent skip repeated outcomes.
 */
package cymenia.simulation.events.toinfrastructure;

import cymenia.dispatching.conflict.Conflict;
import cymenia.units.Time;

public class RequestResult {
	public static RequestResult create(Time time,
			Conflict conflict) {
		return new RequestResult(time, conflict);
	}

	private RequestResult(Time time, Conflict conflict) {
		this.time = time;
		this.conflict = conflict;
	}

	public Time getTime() {
		return time;
	}

	public Conflict getConflict() {
		return conflict;
	}

	public boolean hasSameConflict(RequestResult other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		// Two null conflicts count as the same, so repeated approvals match.
		if (conflict == null) {
			if (other.conflict != null)
				return false;
		} else if (!conflict.equals(other.conflict))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder("RequestResult [conflict=")
				.append(conflict).append("]").toString();
	}

	private Conflict conflict;
	private Time time;
}
