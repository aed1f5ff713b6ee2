package cymenia.simulation.infrastructure;

import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * One blocking relation: occupier holds part of the resource that requester asked for. Fields are
 * set once and have no setters.
 */
public class ResourceHinderance {
	private IInfrastructureResource resource;
	private AbstractTrainSimulator occupier;
	private AbstractTrainSimulator requester;
	
	/**
	 * Creates ResourceHinderance and initializes instance variables.
	 * 
	 * @param resource - resource that is in the request
	 * @param occupier - train that is the occupier of that resource
	 * @param requester - train that is requesting the resource (and is being hindered)
	 */
	public static ResourceHinderance create(IInfrastructureResource resource, AbstractTrainSimulator occupier, AbstractTrainSimulator requester) {
		// Instances are built only here, since the constructor is private.
		return new ResourceHinderance(resource, occupier, requester);
	}
	
	private ResourceHinderance(IInfrastructureResource resource, AbstractTrainSimulator occupier, AbstractTrainSimulator requester) {
		this.resource = resource;
		this.occupier = occupier;
		this.requester = requester;
	}
	
	public IInfrastructureResource getResource() {
		return resource;
	}
	
	public AbstractTrainSimulator getOccupier() {
		return occupier;
	}
	
	public AbstractTrainSimulator getRequester() {
		return requester;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("ResourceHinderance [resource=").append(resource).append(", occupier=")
				.append(occupier).append(", requester=").append(requester).append("]").toString();
	}
}
