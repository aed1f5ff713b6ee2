/*
 * Keeps every resource request event in logging order and answers questions about them afterwards.
 * getPendingTimeMap and getTrainPendingRequests group the requests that have a pending time, by
 * that time or by requesting train. getOccupancyConflicts picks the occupancy conflicts from each
 * request's last result, and both hindrance maps build on that list. The active map gives, for
 * each occupying train, every train it holds up directly or through a chain; the passive map
 * gives, for each requesting train, every train that holds it up.
 */
package cymenia.simulation.logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.dispatching.conflict.ConflictType;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResult;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * Log for waiting and blocking trains
 *
 */
public class RequestLogger implements ILogger {

	private List<RequestResourceEvent> requests = new ArrayList<RequestResourceEvent>();

	@Override
	public void log(Time time, Object obj) {
		// Drops other object types without notice.
		if (obj instanceof RequestResourceEvent) {
			requests.add((RequestResourceEvent) obj);
		}
	}

	/**
	 * Read-only view of the live list, so requests logged later also appear in it.
	 */
	public final List<RequestResourceEvent> getRequests() {
		return Collections.unmodifiableList(requests);
	}

	/**
	 * Requests whose pending times are equal under Duration ordering share one list, and requests
	 * with a null pending time are left out. The summed pending time of all grouped requests is
	 * also printed to standard output.
	 */
	public TreeMap<Duration, List<RequestResourceEvent>> getPendingTimeMap() {
		TreeMap<Duration, List<RequestResourceEvent>> durationMap = new TreeMap<Duration, List<RequestResourceEvent>>();
		double milliSeconds = 0;
		for (RequestResourceEvent request : requests) {
			Duration duration = request.getPendingTime();
			if (duration != null) {
				List<RequestResourceEvent> list = durationMap.get(duration);
				if (list == null) {
					list = new ArrayList<RequestResourceEvent>();
					durationMap.put(duration, list);
				}
				milliSeconds += duration.getTotalMilliSecond();
				list.add(request);
			}
		}
		System.out.println(Duration.fromTotalMilliSecond(milliSeconds));
		return durationMap;
	}

	public Map<AbstractTrainSimulator, List<RequestResourceEvent>> getTrainPendingRequests() {
		Map<AbstractTrainSimulator, List<RequestResourceEvent>> pendingRequests = new HashMap<>();
		for (RequestResourceEvent request : requests) {
			Duration duration = request.getPendingTime();
			if (duration != null) {
				// Groups by the request's source; within each list, the order follows logging
				// order.
				List<RequestResourceEvent> list = pendingRequests.get(request.getSource());
				if (list == null) {
					list = new ArrayList<>();
					pendingRequests.put(request.getSource(), list);
				}
				list.add(request);
			}
		}
		return pendingRequests;
	}

	/**
	 * Only each request's last result counts, so a request that met an occupancy conflict earlier
	 * but ended otherwise is left out. A conflict shared by several requests appears once per
	 * request.
	 */
	public List<OccupancyConflict> getOccupancyConflicts() {
		List<OccupancyConflict> conflicts = new ArrayList<>();
		for (RequestResourceEvent request : requests) {
			RequestResult lastResult = request.getLastResult();
			if (lastResult != null && lastResult.getConflict() != null
					&& lastResult.getConflict().getConflictType().equals(ConflictType.OCCUPANCY)) {
				conflicts.add((OccupancyConflict) lastResult.getConflict());
			}
		}
		return conflicts;
	}
	
	public Map<AbstractTrainSimulator,Set<AbstractTrainSimulator>> getActiveHinderanceMap(){
		Map<AbstractTrainSimulator, Set<AbstractTrainSimulator>> hinderanceMap = new HashMap<>();
		for (OccupancyConflict occupancyConflict : getOccupancyConflicts()) {
			Set<AbstractTrainSimulator> trainSets = hinderanceMap.get(occupancyConflict.getOccupier());
			if (trainSets == null) {
				trainSets = new HashSet<AbstractTrainSimulator>();
				hinderanceMap.put(occupancyConflict.getOccupier(), trainSets);
			}
			trainSets.add(occupancyConflict.getRequester());
		}
		//add further hindered trains
		boolean isChanged = false;
		// Repeats passes until one adds nothing, which gives the transitive closure. With A
		// blocking B and B blocking C, the first pass turns {A:{B}, B:{C}} into {A:{B,C}, B:{C}},
		// and the second pass stops. Sets only grow and are bounded by the number of trains, so
		// the loop ends. A cycle such as A blocking B and B blocking A puts each train into its
		// own set.
		do{
			isChanged = false;
			for (AbstractTrainSimulator hinderingTrain : hinderanceMap.keySet()) {
				Set<AbstractTrainSimulator> hinderedTrains = hinderanceMap.get(hinderingTrain);
				// Iterates a copy because hinderedTrains grows inside the loop, and iterating the
				// set while adding to it would throw ConcurrentModificationException. Only set
				// values change, never the map's keys, so the outer loop stays valid.
				Set<AbstractTrainSimulator> tempHinderedTrainSet = new HashSet<AbstractTrainSimulator>();
				tempHinderedTrainSet.addAll(hinderedTrains);
				for (AbstractTrainSimulator tempHinderedTrain: tempHinderedTrainSet) {
					Set<AbstractTrainSimulator> furtherHinderedTrains = hinderanceMap.get(tempHinderedTrain);
					if(furtherHinderedTrains!=null) {
						for(AbstractTrainSimulator furtherHinderedTrain: furtherHinderedTrains) {
							if(!hinderedTrains.contains(furtherHinderedTrain)) {
								hinderedTrains.add(furtherHinderedTrain);
								isChanged= true;
							}
						}
					}
				}
			}
		}while(isChanged);
		return hinderanceMap;
	}
	
	/**
	 * Mirror of getActiveHinderanceMap with the requester as key and occupiers as values, closed
	 * the same way. Each train's set therefore holds every train that blocks it, directly or
	 * through trains that block those.
	 */
	public Map<AbstractTrainSimulator,Set<AbstractTrainSimulator>> getPassiveHinderanceMap(){
		Map<AbstractTrainSimulator, Set<AbstractTrainSimulator>> hinderanceMap = new HashMap<>();
		for (OccupancyConflict occupancyConflict : getOccupancyConflicts()) {
			Set<AbstractTrainSimulator> trainSets = hinderanceMap.get(occupancyConflict.getRequester());
			if (trainSets == null) {
				trainSets = new HashSet<AbstractTrainSimulator>();
				hinderanceMap.put(occupancyConflict.getRequester(), trainSets);
			}
			trainSets.add(occupancyConflict.getOccupier());
		}
		//add further hindering trains
		boolean isChanged = false;
		do{
			isChanged = false;
			for (AbstractTrainSimulator hinderedTrain : hinderanceMap.keySet()) {
				Set<AbstractTrainSimulator> hinderingTrains = hinderanceMap.get(hinderedTrain);
				Set<AbstractTrainSimulator> tempHinderingTrainSet = new HashSet<AbstractTrainSimulator>();
				tempHinderingTrainSet.addAll(hinderingTrains);
				for (AbstractTrainSimulator tempHinderingTrain: tempHinderingTrainSet) {
					Set<AbstractTrainSimulator> furtherHinderingTrains = hinderanceMap.get(tempHinderingTrain);
					if(furtherHinderingTrains!=null) {
						for(AbstractTrainSimulator furtherHinderingTrain: furtherHinderingTrains) {
							if(!hinderingTrains.contains(furtherHinderingTrain)) {
								hinderingTrains.add(furtherHinderingTrain);
								isChanged= true;
							}
						}
					}
				}
			}
		}while(isChanged);
		return hinderanceMap;
	}

}
