/*
 * Holds the dispatching state shared by concrete dispatchers: a map from each low-priority train
 * attribute to the high-priority attributes it must wait for. setPriority fills that map,
 * getConflictsForDispatchingWait reads it against the predictor's immediate conflicts, and the two
 * remove methods prune it when a resource is released or a train terminates.
 * filterAndSortPassedResults orders deadlock-free requests by how long their trains have been
 * pending and accepts them greedily, giving any request whose resources overlap an already
 * accepted one a conflict result instead. isUpdateRequired uses predictor timestamps and conflicts
 * to decide whether a train's prediction must be refreshed.
 */
package cymenia.dispatching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResult;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.logs.DispatchingLogger;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public abstract class AbstractDispatchingSystem implements IDispatching {
	
	// low priority train attribute -> high priority train attributes it waits for
	private Map<TrainAttribute, Set<TrainAttribute>> waitSetMap = new HashMap<TrainAttribute, Set<TrainAttribute>>();
	/**
	 * Source of immediate conflicts, last update times and per-resource conflict checks used
	 * below.
	 */
	protected TrainRunPredictor trainRunPredictor;
	protected DispatchingLogger dispatchingLogger;
	
	/**
	 * Takes the logger from the shared DispatchingLogger instance rather than as a parameter.
	 */
	protected  AbstractDispatchingSystem(TrainRunPredictor trainRunPredictor) {
		this.trainRunPredictor = trainRunPredictor;
		this.dispatchingLogger = DispatchingLogger.getInstance();
	}
	
	public abstract void dispatch(List<OccupancyConflict> conflictStates, Time currentTime);
	
	/**
	 * Default returns null, meaning no conflict is reported; neither FCFSDispatchingSystem nor
	 * ACODispatchingSystem overrides it.
	 */
	public OccupancyConflict dispatchToOccupy(RequestResourceEvent requestEvent, Set<AbstractTrainSimulator> allInvolvedTrains, Time currentTime) {
		return null;
	}
	
	/**
	 * Default does nothing; ACODispatchingSystem overrides it to feed pending time back into its
	 * pheromone.
	 */
	public void updatePendingTime(RequestResourceEvent requestEvent, LinkedHashMap<Conflict, Duration> pendingDetails, Time currentTime) {
		
	}

	public List<DeadlockTestResult> filterAndSortPassedResults(List<DeadlockTestResult> passedResults,
			Time currentTime) {
		
		// Reverse-ordered keys make the longest-pending train's requests come first; requests with
		// exactly equal pending milliseconds share one list and keep their input order.
		TreeMap<Double, List<DeadlockTestResult>> resultMap = new TreeMap<Double, List<DeadlockTestResult>>(Collections.reverseOrder());
		for(DeadlockTestResult result : passedResults) {
			double milliSeconds = result.getRequestEvent().getSource().getCurrentPendingDuration(currentTime).getTotalMilliSecond();
			List<DeadlockTestResult> resultList = resultMap.get(milliSeconds);
			if(resultList == null) {
				resultList = new ArrayList<DeadlockTestResult>();
				resultMap.put(milliSeconds, resultList);
			}
			resultList.add(result);
		}
		
		List<DeadlockTestResult> finalResults = new ArrayList<DeadlockTestResult>();
		final Iterator<Map.Entry<Double, List<DeadlockTestResult>>> iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
        	Map.Entry<Double, List<DeadlockTestResult>> entry = iterator.next();
        	for(DeadlockTestResult result : entry.getValue()) {
    			// Each result is checked only against results already accepted, so acceptance is
    			// greedy. Example: A pending 5000 ms and B pending 0 ms want overlapping
    			// resources; A is accepted first, then B overlaps A and gets a RequestResult
    			// carrying that conflict.
    			OccupancyConflict conflict = getOccupancyConflict(result, finalResults);
    			if(conflict == null) {
    				finalResults.add(result);
    			} else {
    				result.getRequestEvent().setProcessingResult(RequestResult.create(currentTime, conflict));
    			}
    		}
        }
        
		return finalResults;
	}
	
	/** 우선순위를 적용한 후 자원이 releasing되는 경우 */
	public final void removeDispatchingDecisionForReleasedResource(AbstractTrainSimulator highPriorityTrain, IInfrastructureResource releasedResource) {
		
		// Visits every low-priority key's wait set and drops at most one matching entry per set;
		// the break is required because continuing to iterate a HashSet after removing from it
		// throws ConcurrentModificationException. Keys whose sets become empty stay in the map.
		for (final Set<TrainAttribute> waitSet : this.waitSetMap.values()) {
			for (TrainAttribute trainAttribute : waitSet) {
				if(trainAttribute.getTrainSimulator().equals(highPriorityTrain)
						&& releasedResource.equals(trainAttribute.getResource())) {
					waitSet.remove(trainAttribute);
					break;
				}
			}
		}
	}

	/** 열차 종착 후 */
	public final void removeTerminatedTrainFromWaitMap(AbstractTrainSimulator train) {
		// Keys are gathered first and removed afterwards so the key set is not modified while
		// being iterated. Only entries where the train is the waiting key are removed; the train
		// can still appear inside other trains' wait sets.
		final Set<TrainAttribute> supposedToBeRemoved = new HashSet<TrainAttribute>();
		for(TrainAttribute trainAttr : this.waitSetMap.keySet()) {
			if(trainAttr.getTrainSimulator().equals(train)) {
				supposedToBeRemoved.add(trainAttr);
			}
		}
		this.waitSetMap.keySet().removeAll(supposedToBeRemoved);
	}
	
	/** requestedResources 관련하여 conflict가 발생한 train에 reservation된 자원은 제외하도록 한다. 
	 * * 각 관측열차 입장에서 본 conflict list */
	public final List<OccupancyConflict> getConflictsForDispatchingWait(AbstractTrainSimulator train, List<IInfrastructureResource> requestedResources) {
		final List<OccupancyConflict> conflicts = trainRunPredictor.getImmediateConflictStates(train);
		final List<OccupancyConflict> waitForConflicts = new ArrayList<OccupancyConflict>();
		// A null conflict list from the predictor yields an empty result.
		if(conflicts != null) {
        	for(OccupancyConflict conflict : conflicts) {
        		final TrainAttribute trainAttr = conflict.getAttribute(train);
        		final Set<TrainAttribute> waitSet = this.waitSetMap.get(trainAttr);
        		// A conflict is kept only if this train already has a wait set, the conflicting
        		// resource is one it requests now, and the other train appears in that wait set;
        		// the match against the wait set is by train only, not by resource.
        		if(waitSet != null && requestedResources.contains(trainAttr.getResource())) {
        			for (TrainAttribute highPriorityTrain : waitSet) {
    					if(highPriorityTrain.getTrainSimulator().equals(conflict.getOtherAttribute(train).getTrainSimulator())) {
    						waitForConflicts.add(conflict);
    						break;
    					}
    				}
        		}
        	}
        }
		return waitForConflicts;
	}
	
	/** Re-evaluation is needed when there is no recent prediction, the train is pending,
	 * or one of the granted resources is in conflict. */
	public final boolean isUpdateRequired(AbstractTrainSimulator train, List<IInfrastructureResource> grantedResources, Time currentTime) {
		Time lastUpdateTime = trainRunPredictor.getLastUpdateTime(train);
		// A train never predicted always needs an update.
		if(lastUpdateTime == null) {
			return true;
		}
		
		Duration diffFromUpdateTime = currentTime.getDifference(lastUpdateTime);
		// Strictly greater, so exactly 3600 s since the last update does not trigger; 3601 s does.
		if(diffFromUpdateTime.getTotalSecond() > MAXPERIOD.getTotalSecond()) {
			return true;
		}

		Duration pendingTime = train.getCurrentPendingDuration(currentTime);
		// Any non-zero pending duration forces re-evaluation even when the prediction is recent.
		if(!pendingTime.isZero()) {
			return true;
		}

		for(IInfrastructureResource resource : grantedResources) {
			if(trainRunPredictor.hasConflict(train, resource)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Makes lowTrain wait for highTrain and drops lowTrain from highTrain's wait set, so the pair
	 * never waits on each other. Example: if B already waited for A, setPriority(B, A) adds B to
	 * A's set and removes A from B's set.
	 */
	public void setPriority(TrainAttribute highTrain, TrainAttribute lowTrain) {
		Set<TrainAttribute> waitSetOfLowTrain = this.waitSetMap.get(lowTrain);
		if(waitSetOfLowTrain == null) {
			waitSetOfLowTrain = new HashSet<TrainAttribute>();
			this.waitSetMap.put(lowTrain, waitSetOfLowTrain);
		}
		waitSetOfLowTrain.add(highTrain);
		
		Set<TrainAttribute> waitSetOfHighTrain = this.waitSetMap.get(highTrain);
		if(waitSetOfHighTrain != null && waitSetOfHighTrain.contains(lowTrain)) {
			waitSetOfHighTrain.remove(lowTrain);
		}
	}
	
	/**
	 * Returns the first overlap found between any tested resource and any resource of an accepted
	 * result, with the accepted train's occupied attribute first and the tested train's attribute
	 * second; null when nothing overlaps or the accepted list is empty.
	 */
	protected OccupancyConflict getOccupancyConflict(DeadlockTestResult testedResult, List<DeadlockTestResult> canBeGrantedResults) {
		List<IInfrastructureResource> testedResources = getResourcesForMA(testedResult.getRequestEvent(), testedResult);
		for(DeadlockTestResult grantedResult : canBeGrantedResults) {
			List<IInfrastructureResource> grantedResources = getResourcesForMA(grantedResult.getRequestEvent(), grantedResult);
			
			for(IInfrastructureResource grantedResource : grantedResources) {
				for(IInfrastructureResource requestedResource : testedResources) {
					OverlapType overlapType = requestedResource.getOverlapType(grantedResource);
					if(!overlapType.equals(OverlapType.NONE)) {
						AbstractTrainSimulator train = testedResult.getRequestEvent().getSource();
						AbstractTrainSimulator otherTrain = grantedResult.getRequestEvent().getSource();
						TrainAttribute trainAttribute = TrainAttribute.getInstance(train, requestedResource);
						TrainAttribute otherTrainAttribute = TrainAttribute.getInstanceOccupied(otherTrain, grantedResource);
						return OccupancyConflict.createOccupancyConflictState(overlapType, otherTrainAttribute, trainAttribute);
					}
				}
			}
		}
		return null;
	}
	
	/** 요청 자원에 last feasible resource가 없으면 최대필요리소스 중 그 자원까지를 사용 */
	private List<IInfrastructureResource> getResourcesForMA(RequestResourceEvent requestEvent, DeadlockTestResult result) {
		// Without a last feasible resource, or when the request already contains it, the requested
		// list is used as is.
		List<IInfrastructureResource> resourcesForMA = requestEvent.getRequestedResources();
		if(result.getLastFeasibleResource() != null && !requestEvent.getRequestedResources().contains(result.getLastFeasibleResource())) {
			resourcesForMA = new ArrayList<IInfrastructureResource>();
			// Takes the prefix of the train's maximum required resources up to and including the
			// last feasible one. Example: maximum [R1, R2, R3, R4], requested [R1, R2], last
			// feasible R3 gives [R1, R2, R3]; if it is never found, the whole list is used.
			for(IInfrastructureResource resource : requestEvent.getSource().getMaximumRequiredResources()) {
				resourcesForMA.add(resource);
				if(resource.equals(result.getLastFeasibleResource())) {
					break;
				}
			}
		}
		return resourcesForMA;
	}
	
	/**
	 * Maximum age, 3600 s, of a prediction before isUpdateRequired asks for a refresh.
	 */
	private Duration MAXPERIOD = Duration.fromTotalSecond(3600.0);
}
