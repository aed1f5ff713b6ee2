/*
 * Turns a selected Rule into a priority decision for one occupancy conflict. Each applied rule
 * compares figures from the trains' predicted blocking-time stairways, either release times,
 * grant-to-release spans or the whole stairway span, for the conflict's first and next attributes.
 * When the first attribute loses the comparison, setPriority on the owning dispatcher makes it
 * wait for the next one; ties or a win for first record nothing. The reverse priority, first over
 * next, is never set here.
 */
package cymenia.dispatching.aco;

import java.util.List;

import cymenia.dispatching.AbstractDispatchingSystem;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.units.Duration;
import cymenia.units.Time;

public class RuleDispatcher {

	private TrainRunPredictor trainRunPredictor;
	/**
	 * Dispatching system whose wait map receives the priorities.
	 */
	private AbstractDispatchingSystem dispatcher;

	public static RuleDispatcher getInstance(TrainRunPredictor trainRunPredictor,
			AbstractDispatchingSystem dispatcher) {
		return new RuleDispatcher(trainRunPredictor, dispatcher);

	}

	private RuleDispatcher(TrainRunPredictor trainRunPredictor, AbstractDispatchingSystem dispatcher) {
		this.trainRunPredictor = trainRunPredictor;
		this.dispatcher = dispatcher;
	}

	/**
	 * The checks are independent ifs, but an enum value equals at most one constant, so at most
	 * one rule method runs.
	 */
	public void doDispatch(OccupancyConflict conflict, Rule rule) {

		if (rule.equals(Rule.EST)) {
			doEST(conflict);
		}
		if (rule.equals(Rule.EFT)) {
			doEFT(conflict);
		}
		if (rule.equals(Rule.SPT)) {
			doSPT(conflict);
		}
		if (rule.equals(Rule.LPT)) {
			doLPT(conflict);
		}
		if (rule.equals(Rule.LWR)) {
			doLWR(conflict);
		}
		if (rule.equals(Rule.MWR)) {
			doMWR(conflict);
		}
	}

	private void doEST(OccupancyConflict conflict) {

	}

	private void doEFT(OccupancyConflict conflict) {
		// EFT: first waits when it releases later. Example: first releases at 10:05, next at
		// 10:03, so next gets priority.
		Time releasingTimeFirst = getReleasingTime(conflict.getAttributeFirst());
		Time releasingTimeNext = getReleasingTime(conflict.getAttributeNext());
		if (releasingTimeFirst.compareTo(releasingTimeNext) > 0) {
			dispatcher.setPriority(conflict.getAttributeNext(), conflict.getAttributeFirst());
		}
	}

	private void doSPT(OccupancyConflict conflict) {
		Time releasingTimeFirst = getReleasingTime(conflict.getAttributeFirst());
		Time releasingTimeNext = getReleasingTime(conflict.getAttributeNext());
		// Span from the attribute's grant time to the release time found in the stairway. Example:
		// first 120 s, next 90 s, so SPT gives next priority.
		Duration pFirst = releasingTimeFirst.getDifference(conflict.getAttributeFirst().getResourceGrantTime());
		Duration pNext = releasingTimeNext.getDifference(conflict.getAttributeNext().getResourceGrantTime());
		if (pFirst.getTotalSecond() > pNext.getTotalSecond()) {
			dispatcher.setPriority(conflict.getAttributeNext(), conflict.getAttributeFirst());
		}
	}

	private void doLPT(OccupancyConflict conflict) {
		Time releasingTimeFirst = getReleasingTime(conflict.getAttributeFirst());
		Time releasingTimeNext = getReleasingTime(conflict.getAttributeNext());
		Duration pFirst = releasingTimeFirst.getDifference(conflict.getAttributeFirst().getResourceGrantTime());
		Duration pNext = releasingTimeNext.getDifference(conflict.getAttributeNext().getResourceGrantTime());
		// Opposite of doSPT: the shorter span waits. Example: first 90 s, next 120 s, so next gets
		// priority.
		if (pFirst.getTotalSecond() < pNext.getTotalSecond()) {
			dispatcher.setPriority(conflict.getAttributeNext(), conflict.getAttributeFirst());
		}
	}

	private void doLWR(OccupancyConflict conflict) {
		// LWR: the train whose whole stairway spans longer waits for the other.
		Duration durationFirst = getRemainTime(conflict.getAttributeFirst());
		Duration durationNext = getRemainTime(conflict.getAttributeNext());
		if (durationFirst.getTotalSecond() > durationNext.getTotalSecond()) {
			dispatcher.setPriority(conflict.getAttributeNext(), conflict.getAttributeFirst());
		}
	}

	private void doMWR(OccupancyConflict conflict) {
		Duration durationFirst = getRemainTime(conflict.getAttributeFirst());
		Duration durationNext = getRemainTime(conflict.getAttributeNext());
		// MWR reverses doLWR: the train whose stairway spans shorter waits.
		if (durationFirst.getTotalSecond() < durationNext.getTotalSecond()) {
			dispatcher.setPriority(conflict.getAttributeNext(), conflict.getAttributeFirst());
		}
	}

	// release time of the last consecutive stairway entry on the same route as the attribute's resource
	private Time getReleasingTime(TrainAttribute trainAttribute) {
		List<PartialRouteResource> blockingTimeStariway = trainRunPredictor
				.getBlockingTimeStairway(trainAttribute.getTrainSimulator());
		// The attribute's own release time is the fallback when its route never appears in the
		// stairway.
		Time releasingTime = trainAttribute.getResourceReleaseTime();
		boolean isInSameRoute = false;
		// The resource must be a PartialRouteResource, otherwise the cast throws
		// ClassCastException.
		Route route = ((PartialRouteResource) trainAttribute.getResource()).getPartialRoute().getRoute();
		// Only the first run of consecutive entries on the route counts. Example: routes [X, Y, Y,
		// Z, Y] with the attribute on Y return the release time of the third entry.
		for (PartialRouteResource resource : blockingTimeStariway) {
			if (resource.getPartialRoute().getRoute().equals(route)) {
				isInSameRoute = true;
				releasingTime = resource.getReleaseTime();
			} else if (isInSameRoute) {
				return releasingTime;
			}
		}
		return releasingTime;
	}

	// duration from the first resource grant to the last resource release in the stairway
	private Duration getRemainTime(TrainAttribute trainAttribute) {
		List<PartialRouteResource> blockingTimeStairway = trainRunPredictor
				.getBlockingTimeStairway(trainAttribute.getTrainSimulator());
		// Precondition: the stairway is non-empty, since get(0) and get(size() - 1) throw
		// IndexOutOfBoundsException on an empty list.
		return blockingTimeStairway.get(blockingTimeStairway.size() - 1).getReleaseTime()
				.getDifference(blockingTimeStairway.get(0).getGrantTime());
	}
}
