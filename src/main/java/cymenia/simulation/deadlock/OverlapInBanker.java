package cymenia.simulation.deadlock;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

/***
 * Overlaps happen between trains in track/switch/crossing.
 * Occupier produces the overlap to the requester.
 *
 */
class OverlapInBanker {
	/**
	 * Creates an object that refers to the overlap,
	 * the occupier produces to other train
	 * 
	 * @param occupier (Overlap occupier)
	 * @param requester (Overlap requester)
	 * @param resourceOfRequester
	 */
	OverlapInBanker(AbstractTrainSimulator occupier,
				AbstractTrainSimulator requester,
				IInfrastructureResource resourceOfRequester){
		// requester is the train that was checked and found blocked, not always the request's
		// source. occupier is the train blocking it; Banker puts the request's source there when a
		// requested resource overlaps.
		this.occupier = occupier;
		this.requester = requester;
		this.resourceOfRequester = resourceOfRequester;
	}
	/**
	 * Returns the occupier refered to this overlap.
	 * 
	 * @returns occupier
	 */
	AbstractTrainSimulator getOccupier(){
		return occupier;
	}
	/**
	 * Returns the requester refered to this overlap.
	 */
	AbstractTrainSimulator getRequester(){
		return requester;
	}
	/**
	 * Returns the resource of the requester<br>
	 * which is hindered by an other train.
	 * 
	 * @return resourceOfRequester the requester is going to acquire
	 */
	IInfrastructureResource getResourceOfRequester(){
		return resourceOfRequester;
	}
	
	/**
	 * Summarise the overlap by description<br>
	 * (String).
	 */
	public String toString(){
		// Reads as: requester is blocked by occupier.
		return requester+" -> "+occupier;
	}
	
	private AbstractTrainSimulator occupier;
	private AbstractTrainSimulator requester;
	// The resource of the requester where the overlap happens
	private IInfrastructureResource resourceOfRequester;
}
