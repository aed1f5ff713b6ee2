package cymenia.dispatching.conflict;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * Two trains whose resources overlap: the first one (the occupier) uses its resource before the next one
 * (the requester). Equal by overlap type and both train attributes.
 */
public class OccupancyConflict extends Conflict {

	public static OccupancyConflict createOccupancyConflictState(OverlapType overlapType,
			TrainAttribute attributeFirst, TrainAttribute attributeNext) {
		return new OccupancyConflict(overlapType, attributeFirst, attributeNext);
	}

	/**
	 * Protected so that getReverse can build the turned-round conflict. The type is always
	 * OCCUPANCY.
	 */
	protected OccupancyConflict(OverlapType overlapType, TrainAttribute attributeFirst, TrainAttribute attributeNext) {
		this.conflictType = ConflictType.OCCUPANCY;
		this.overlapType = overlapType;
		this.attributeFirst = attributeFirst;
		this.attributeNext = attributeNext;
	}

	public OverlapType getOverlapType() {
		return overlapType;
	}

	/** Returns the attribute of the train that uses the overlapping resource first */
	public TrainAttribute getAttributeFirst() {
		return attributeFirst;
	}

	/** Returns the attribute of the train that uses the overlapping resource next */
	public TrainAttribute getAttributeNext() {
		return attributeNext;
	}

	/** Returns the attribute of the given train, null when the train is not part of the conflict */
	public TrainAttribute getAttribute(AbstractTrainSimulator train) {
		// Either side may be null here. When one train is on both sides, the first side wins.
		if (attributeFirst != null && attributeFirst.getTrainSimulator().equals(train))
			return attributeFirst;
		if (attributeNext != null && attributeNext.getTrainSimulator().equals(train))
			return attributeNext;
		return null;
	}

	/** Returns the attribute of the other train than the given one, null when the train is not part of the conflict */
	public TrainAttribute getOtherAttribute(AbstractTrainSimulator train) {
		// When one train is on both sides, the next side is returned.
		if (attributeFirst != null && attributeFirst.getTrainSimulator().equals(train))
			return attributeNext;
		if (attributeNext != null && attributeNext.getTrainSimulator().equals(train))
			return attributeFirst;
		return null;
	}

	/**
	 * Unlike getAttribute, this assumes the side is not null.
	 */
	public AbstractTrainSimulator getFirstTrain() {
		return attributeFirst.getTrainSimulator();
	}

	public AbstractTrainSimulator getNextTrain() {
		return attributeNext.getTrainSimulator();
	}

	@Override
	public AbstractTrainSimulator getRequester() {
		return getNextTrain();
	}

	@Override
	public AbstractTrainSimulator getOccupier() {
		return getFirstTrain();
	}

	@Override
	public List<IInfrastructureResource> getRequestResouces() {
		List<IInfrastructureResource> resources = new ArrayList<IInfrastructureResource>();
		// A fresh one-element list on each call, holding only the requester's resource.
		resources.add(attributeNext.getResource());
		return resources;
	}

	/** Merging, crossing and opposing trains may pass in either order; following ones may not */
	@Override
	public boolean isRequireDispatching() {
		// Every other overlap type, and a null one, gives false, so the order stays as it is.
		return overlapType == OverlapType.MERGING || overlapType == OverlapType.CROSSING
				|| overlapType == OverlapType.OPPOSING;
	}

	/**
	 * Returns how long one train has to wait for the other, from the resource times: with true, the first
	 * train's release minus the next train's grant (the next waits); with false, the next train's release
	 * minus the first train's grant (the order turned round). Null when a time is unknown.
	 */
	public Duration getOverlapingTime(boolean isFirstServedFirst) {
		// The side that is served first releases, and the other side waits for it.
		TrainAttribute releasing = isFirstServedFirst ? attributeFirst : attributeNext;
		TrainAttribute waiting = isFirstServedFirst ? attributeNext : attributeFirst;
		Time releaseTime = releasing.getResourceReleaseTime();
		Time grantTime = waiting.getResourceGrantTime();
		if (releaseTime == null || grantTime == null)
			return null;
		// For example, a release at 600 s and a grant at 510 s give a 90 s wait.
		return releaseTime.getDifference(grantTime);
	}

	/** Returns the same conflict with the order of the two trains turned round */
	public OccupancyConflict getReverse() {
		// Requester and occupier swap. The reverse is not equal to this conflict, because equality
		// depends on the order of the attributes.
		return new OccupancyConflict(overlapType, attributeNext, attributeFirst);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals. The order of the attributes matters.
		return Objects.hash(conflictType, overlapType, attributeFirst, attributeNext);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		OccupancyConflict other = (OccupancyConflict) obj;
		return conflictType == other.conflictType && overlapType == other.overlapType
				&& Objects.equals(attributeFirst, other.attributeFirst)
				&& Objects.equals(attributeNext, other.attributeNext);
	}

	@Override
	public String toString() {
		return "[" + conflictType + " " + overlapType + ": " + attributeFirst + " -> " + attributeNext + "]";
	}

	private final OverlapType overlapType;
	private final TrainAttribute attributeFirst;
	private final TrainAttribute attributeNext;
}
