package cymenia.dispatching.conflict;

import java.util.Objects;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * A train together with one of its resources, as one side of a conflict. Equal by train and resource.
 */
public class TrainAttribute {

	/** The train with a resource it requests or is predicted to use; the times are the resource's */
	public static TrainAttribute getInstance(AbstractTrainSimulator train, IInfrastructureResource resource) {
		// Only the source of the grant time differs from the occupied form.
		return new TrainAttribute(train, resource, false);
	}

	/** The train with a resource it occupies; the grant time is the one the train recorded */
	public static TrainAttribute getInstanceOccupied(AbstractTrainSimulator train, IInfrastructureResource resource) {
		return new TrainAttribute(train, resource, true);
	}

	private TrainAttribute(AbstractTrainSimulator train, IInfrastructureResource resource, boolean isOccupied) {
		this.train = train;
		this.resource = resource;
		this.isOccupied = isOccupied;
	}

	public AbstractTrainSimulator getTrainSimulator() {
		return train;
	}

	public IInfrastructureResource getResource() {
		return resource;
	}

	/** Returns the time the resource is (or was) granted to the train, null when unknown */
	public Time getResourceGrantTime() {
		// An occupied resource takes its grant time from the train's record. Otherwise the
		// resource's own time is used.
		if (isOccupied)
			return train.getGrantTime(resource);
		return resource.getGrantTime();
	}

	/** Returns the time the train releases the resource, null when unknown */
	public Time getResourceReleaseTime() {
		// Always read from the resource, whether occupied or not.
		return resource.getReleaseTime();
	}

	@Override
	public int hashCode() {
		// isOccupied is left out of hash and equality, so the requested and occupied forms of one
		// train and resource are equal.
		return Objects.hash(train, resource);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TrainAttribute other = (TrainAttribute) obj;
		return Objects.equals(train, other.train) && Objects.equals(resource, other.resource);
	}

	@Override
	public String toString() {
		// Needs a train with a number.
		return train.getTrain().getNumber() + " " + resource;
	}

	private final AbstractTrainSimulator train;
	private final IInfrastructureResource resource;
	private final boolean isOccupied;
}
