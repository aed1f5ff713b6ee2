/*
 * A value pair of a simulated train and an infrastructure resource. Equality and hashing use both
 * fields, so two entries built from equal train and resource objects are interchangeable as map
 * keys or set members. Either field may be null.
 */
package cymenia.simulation.prediction;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

public class RequestEntry {

	private AbstractTrainSimulator train;
	private IInfrastructureResource resource;

	/**
	 * Package-private, so only classes in this package create entries; the fields are never
	 * reassigned after construction.
	 */
	RequestEntry(AbstractTrainSimulator train, IInfrastructureResource resource) {
		this.train = train;
		this.resource = resource;
	}

	public final AbstractTrainSimulator getTrain() {
		return train;
	}

	public final IInfrastructureResource getResource() {
		return resource;
	}

	/**
	 * Null fields hash as 0, which matches equals treating two null fields as equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((resource == null) ? 0 : resource.hashCode());
		result = prime * result + ((train == null) ? 0 : train.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing runtime classes rather than using instanceof means a subclass instance is
		// never equal to a plain entry.
		if (getClass() != obj.getClass())
			return false;
		RequestEntry other = (RequestEntry) obj;
		if (resource == null) {
			if (other.resource != null)
				return false;
		} else if (!resource.equals(other.resource))
			return false;
		if (train == null) {
			if (other.train != null)
				return false;
		} else if (!train.equals(other.train))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RequestEntry [train=" + train + ", resource=" + resource + "]";
	}

}
