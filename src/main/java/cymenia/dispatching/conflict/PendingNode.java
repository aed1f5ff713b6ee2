package cymenia.dispatching.conflict;

import java.util.Objects;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;

/**
 * One pending: a hindering train makes a hindered train wait for a duration because of a conflict.
 * Equal by conflict and the two trains.
 */
public class PendingNode {

	/** A pending that really happened: the requester waited for the occupier */
	public static PendingNode logPendingNode(Conflict conflict, Duration pendingTime) {
		// The occupier hinders and the requester waits. The duration is kept as given and may be
		// null.
		return new PendingNode(conflict, conflict.getOccupier(), conflict.getRequester(), pendingTime);
	}

	/**
	 * A predicted pending of an occupancy conflict: when the first train is served first, the next train
	 * waits for the overlap of {@code getOverlapingTime(true)}; otherwise the first one waits for
	 * {@code getOverlapingTime(false)}.
	 */
	public static PendingNode createForOccupancyConflict(OccupancyConflict conflict, boolean isFirstServedFirst) {
		// When the first train is served first, it hinders and the next one waits. Otherwise the
		// roles swap.
		TrainAttribute hindering = isFirstServedFirst ? conflict.getAttributeFirst() : conflict.getAttributeNext();
		TrainAttribute hindered = isFirstServedFirst ? conflict.getAttributeNext() : conflict.getAttributeFirst();
		// The duration is null when a resource time is unknown.
		return new PendingNode(conflict, hindering.getTrainSimulator(), hindered.getTrainSimulator(),
				conflict.getOverlapingTime(isFirstServedFirst));
	}

	private PendingNode(Conflict conflict, AbstractTrainSimulator hinderingTrain,
			AbstractTrainSimulator hinderedTrain, Duration duration) {
		this.conflict = conflict;
		this.hinderingTrain = hinderingTrain;
		this.hinderedTrain = hinderedTrain;
		this.duration = duration;
	}

	public Conflict getConflict() {
		return conflict;
	}

	public AbstractTrainSimulator getHinderingTrain() {
		return hinderingTrain;
	}

	public AbstractTrainSimulator getHinderedTrain() {
		return hinderedTrain;
	}

	/** Returns how long the hindered train waits */
	public Duration getDuration() {
		return duration;
	}

	@Override
	public int hashCode() {
		// The duration is left out, so the same pending with another duration is equal.
		// PendingChain relies on this to skip repeats.
		return Objects.hash(conflict, hinderingTrain, hinderedTrain);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PendingNode other = (PendingNode) obj;
		return Objects.equals(conflict, other.conflict) && Objects.equals(hinderingTrain, other.hinderingTrain)
				&& Objects.equals(hinderedTrain, other.hinderedTrain);
	}

	private final Conflict conflict;
	private final AbstractTrainSimulator hinderingTrain;
	private final AbstractTrainSimulator hinderedTrain;
	private final Duration duration;
}
