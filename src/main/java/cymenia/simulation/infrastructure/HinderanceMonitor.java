package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Derives which trains block which from pending resource requests and current element allocations;
 * every query recomputes from both maps.
 */
public class HinderanceMonitor {

	private final Map<AbstractTrainSimulator, RequestResourceEvent> pendingRequests;
	private final Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap;

	/**
	 * Creates the HinderanceMonitor initializing it with the allocationMap and the
	 * pendingRequests data.
	 * 
	 * @param allocationMap   - map of infrastructure element allocations
	 * @param pendingRequests - Map of pending requests that need to be serviced
	 */
	HinderanceMonitor(Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap,
			Map<AbstractTrainSimulator, RequestResourceEvent> pendingRequests) {
		// Both maps are kept by reference, not copied, so results follow any later changes made by
		// their owner.
		this.allocationMap = allocationMap;
		this.pendingRequests = pendingRequests;
	}

	/**
	 * Returns a list of hinderances that exist for pending resource requests from
	 * trains.
	 * 
	 * @return List of Resource Hinderances.
	 */
	public List<ResourceHinderance> getHinderances() {
		List<ResourceHinderance> hinderances = new ArrayList<ResourceHinderance>();
		// Yields one entry per requested resource and occupying train, so a train blocking two
		// requested resources appears twice; no pending requests gives an empty list.
		for (Entry<AbstractTrainSimulator, RequestResourceEvent> entry : pendingRequests.entrySet()) {
			for (IInfrastructureResource resource : entry.getValue().getRequestedResources()) {
				Set<AbstractTrainSimulator> occupiers = getOccupiers(resource);
				for (AbstractTrainSimulator occupier : occupiers) {
					// A train already holding part of what it requests does not hinder itself.
					if (!entry.getKey().equals(occupier))
						hinderances.add(ResourceHinderance.create((PartialRouteResource) resource, occupier, entry.getKey()));
				}
			}
		}
		return hinderances;
	}

	/**
	 * Returns the map of trains and a list of trains that are hindered by that
	 * train.
	 * 
	 * @return Map of Trains and the list of Trains hindered by it
	 */
	public Map<AbstractTrainSimulator, Set<AbstractTrainSimulator>> getActiveHinderanceMap() {
		// Keys are only trains that block someone; a train blocking nobody has no entry rather
		// than an empty set.
		Map<AbstractTrainSimulator, Set<AbstractTrainSimulator>> hinderanceMap = new HashMap<AbstractTrainSimulator, Set<AbstractTrainSimulator>>();
		for (ResourceHinderance hinderance : getHinderances()) {
			Set<AbstractTrainSimulator> trainSets = hinderanceMap.get(hinderance.getOccupier());
			if (trainSets == null) {
				trainSets = new HashSet<AbstractTrainSimulator>();
				hinderanceMap.put(hinderance.getOccupier(), trainSets);
			}
			trainSets.add(hinderance.getRequester());
		}

		// extend each set with indirectly hindered trains until nothing changes
		boolean isChanged = false;
		// Repeats until no set grows, giving the transitive closure: if A blocks B and B blocks C,
		// A ends with {B, C}. Sets only grow within the finite set of trains, so this ends.
		while (true) {
			isChanged = false;
			for (AbstractTrainSimulator hinderingTrain : hinderanceMap.keySet()) {
				Set<AbstractTrainSimulator> hinderedTrains = hinderanceMap.get(hinderingTrain);

				// Iterates a copy because hinderedTrains gains members inside this loop, which
				// would otherwise break the iteration.
				Set<AbstractTrainSimulator> tempHinderedTrainSet = new HashSet<AbstractTrainSimulator>();
				tempHinderedTrainSet.addAll(hinderedTrains);
				for (AbstractTrainSimulator tempHinderedTrain : tempHinderedTrainSet) {
					Set<AbstractTrainSimulator> furtherHinderedTrains = hinderanceMap.get(tempHinderedTrain);
					if (furtherHinderedTrains != null) {
						for (AbstractTrainSimulator furtherHinderedTrain : furtherHinderedTrains) {
							if (!hinderedTrains.contains(furtherHinderedTrain)) {
								hinderedTrains.add(furtherHinderedTrain);
								isChanged = true;
							}
						}
					}
				}
			}
			if (!isChanged)
				break;
		}

		return hinderanceMap;
	}

	/**
	 * Returns the map of trains and a list of trains that are hindering the
	 * movement of a train.
	 * 
	 * @return Map of Trains and list of trains the hinders the movement
	 */
	public Map<AbstractTrainSimulator, Set<AbstractTrainSimulator>> getPassiveHinderanceMap() {
		// Inverse of the active map: keyed by requester, holding its occupiers, then closed the
		// same way; if C waits on B and B waits on A, C ends with {B, A}.
		Map<AbstractTrainSimulator, Set<AbstractTrainSimulator>> hinderanceMap = new HashMap<AbstractTrainSimulator, Set<AbstractTrainSimulator>>();
		for (ResourceHinderance hinderance : getHinderances()) {
			Set<AbstractTrainSimulator> trainSets = hinderanceMap.get(hinderance.getRequester());
			if (trainSets == null) {
				trainSets = new HashSet<AbstractTrainSimulator>();
				hinderanceMap.put(hinderance.getRequester(), trainSets);
			}
			trainSets.add(hinderance.getOccupier());
		}

		// extend each set with indirectly hindering trains until nothing changes
		boolean isChanged = false;
		while (true) {
			isChanged = false;
			for (AbstractTrainSimulator hinderedTrain : hinderanceMap.keySet()) {
				Set<AbstractTrainSimulator> hinderingTrains = hinderanceMap.get(hinderedTrain);

				// Copy for the same reason as in the active map.
				Set<AbstractTrainSimulator> tempHinderingTrainSet = new HashSet<AbstractTrainSimulator>();
				tempHinderingTrainSet.addAll(hinderingTrains);
				for (AbstractTrainSimulator tempHinderingTrain : tempHinderingTrainSet) {
					Set<AbstractTrainSimulator> furtherHinderingTrains = hinderanceMap.get(tempHinderingTrain);
					if (furtherHinderingTrains != null) {
						for (AbstractTrainSimulator furtherHinderingTrain : furtherHinderingTrains) {
							if (!hinderingTrains.contains(furtherHinderingTrain)) {
								hinderingTrains.add(furtherHinderingTrain);
								isChanged = true;
							}
						}
					}
				}
			}
			if (!isChanged)
				break;
		}

		return hinderanceMap;
	}

	/**
	 * Returns the set of trains that currently occupy the resource.
	 * 
	 * @param resource instance of IInfrastructureResource
	 * @return Set of Train Simulator that occupy the resource
	 */
	Set<AbstractTrainSimulator> getOccupiers(IInfrastructureResource resource) {
		// A set, so a train on several edges counts once; elements with no allocation add nothing.
		Set<AbstractTrainSimulator> occupiers = new HashSet<AbstractTrainSimulator>();
		for (LinkEdge linkEdge : resource.getPath().getEdges()) {
			IInfrastructureElementAllocation allocation = allocationMap
					.get(linkEdge.getLink().getInfrastructureElement());
			if (allocation != null)
				occupiers.addAll(allocation.getOccupiers(linkEdge));
		}
		return occupiers;
	}

	/**
	 * Identifies deadlock scenario if it exists else returns null.
	 * 
	 * @return Train Simulators in a deadlock scenario (Map entry: hindered train,
	 *         set of trains hindering it that constitute the deadlock)
	 */
	Entry<AbstractTrainSimulator, Set<AbstractTrainSimulator>> identifyDeadlock() {
		Map<AbstractTrainSimulator, Set<AbstractTrainSimulator>> hinderanceMap = getPassiveHinderanceMap();
		for (Entry<AbstractTrainSimulator, Set<AbstractTrainSimulator>> entry : hinderanceMap
				.entrySet()) {
			for (AbstractTrainSimulator hinderingTrain : entry.getValue()) {
				Set<AbstractTrainSimulator> furtherHinderingTrains = hinderanceMap.get(hinderingTrain);

			}
		}
		// A train found in its own closed set waits on itself through a cycle. The set may also
		// hold trains that block the cycle without being in it, and with several cycles the entry
		// returned depends on map order.
		for (Entry<AbstractTrainSimulator, Set<AbstractTrainSimulator>> entry : hinderanceMap
				.entrySet()) {
			if (entry.getValue().contains(entry.getKey()))
				return entry;
		}
		// Null when no train waits on itself.
		return null;
	}
}
