/*
 * Resolves each occupancy conflict between two trains by asking a QCalculator to score two actions
 * and taking the one with the lower Q value: either the first train keeps priority, or the next
 * train goes first. Each choice is stored in waitSetMap. The simulation reads that map through
 * getConflictsForDispatchingWait, and the map shrinks as resources are released or trains
 * terminate. isUpdateRequired decides when a train's prediction must be refreshed.
 */
package cymenia.dispatching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.ActionWithFCFS;
import cymenia.dispatching.actions.ActionWithFCLS;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.logs.DispatchingLogger;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class GlobalReinforcementLearning extends FCFSDispatchingSystem {

	/**
	 * Builds a new instance on every call; no instance is cached.
	 */
	public static GlobalReinforcementLearning getInstance(TrainRunPredictor trainRunPredictor) {
		return new GlobalReinforcementLearning(trainRunPredictor);
	}
	
	private GlobalReinforcementLearning(TrainRunPredictor trainRunPredictor) {
		super(trainRunPredictor);
		this.trainRunPredictor = trainRunPredictor;
		this.dispatchingLogger = DispatchingLogger.getInstance();
		this.qCalculator = new QCalculator(trainRunPredictor, dispatchingLogger);
	}


	@Override
	public void dispatch(List<OccupancyConflict> conflicts, Time time) {
		
		for(OccupancyConflict conflict: conflicts) {
			
			if(!conflict.isRequireDispatching(true))
				continue;
			
			// A null action means neither option scored below Double.MAX_VALUE, for example when
			// no pending chain could be predicted, so the conflict stays undecided.
			Action action = determineAction(conflict, time);
			
			if(action == null)
				continue;
			
			// 0: the first train keeps priority, 1: the next train gets priority
			switch (action.getActionType()) {
				case Action.FCFS:
					setPriority(conflict.getAttributeFirst(), conflict.getAttributeNext());
					break;
				case Action.FCLS:
					setPriority(conflict.getAttributeNext(), conflict.getAttributeFirst());
					break;
			}
		}
	}
	
	@Override
	public List<DeadlockTestResult> filterAndSortPassedResults(List<DeadlockTestResult> passedResults, Time time) {
		
		return super.filterAndSortPassedResults(passedResults, time);
	}

	@Override
	public void removeDispatchingDecisionForReleasedResource(AbstractTrainSimulator highPriorityTrain,
			IInfrastructureResource releasedResource) {
		
		for(Set<TrainAttribute> waitSet: waitSetMap.values()) {
			
			for(TrainAttribute trainAttribute: waitSet) {
				
				if (trainAttribute.getTrainSimulator().equals(highPriorityTrain)
						&& releasedResource.equals(trainAttribute.getResource())) {
					
					// Removes at most one matching entry per wait set; the break right after the
					// removal stops iterating a set that has just been modified.
					waitSet.remove(trainAttribute);
					break;
				}
			}
		}
	}

	/**
	 * Remove all waiting conditions of current and high-priority state
	 * for the terminated train.
	 */
	@Override
	public void removeTerminatedTrainFromWaitMap(AbstractTrainSimulator train) {
		
		// Matching keys are collected first and removed afterwards, so the key set is not changed
		// while it is being iterated.
		Set<TrainAttribute> supposedToBeRemoved = new HashSet<>();
		
		for (TrainAttribute trainAttr: waitSetMap.keySet()) {
			if (trainAttr.getTrainSimulator().equals(train)) {
				supposedToBeRemoved.add(trainAttr);
			}
		}		
		waitSetMap.keySet().removeAll(supposedToBeRemoved);
		// The train also disappears as a high-priority entry from every remaining wait set, so no
		// train keeps waiting for it.
		for (Set<TrainAttribute> waitSet: waitSetMap.values()) {
			waitSet.removeIf(trainAttr -> trainAttr.getTrainSimulator().equals(train));
		}
	}


	@Override
	public List<OccupancyConflict> getConflictsForDispatchingWait(
			AbstractTrainSimulator train, List<IInfrastructureResource> requestedResources) {
		
		List<OccupancyConflict> conflicts = trainRunPredictor.getImmediateConflictStates(train);
		List<OccupancyConflict> waitForConflicts = new ArrayList<>();
		
		if (conflicts != null) {
			
			conflictLoop:
			for(OccupancyConflict conflict: conflicts) {
				TrainAttribute trainAttr = conflict.getAttribute(train);
				
				Set<TrainAttribute> waitSet = waitSetMap.get(trainAttr);
				// A conflict counts only if this train has wait conditions for its side of the
				// conflict, requests that side's resource, and the opposing train is among those
				// it waits for.
				if(waitSet != null && requestedResources.contains(trainAttr.getResource())) {
					for(TrainAttribute highPriorityTrain: waitSet) {
						
						if (highPriorityTrain.getTrainSimulator().equals(conflict.getOtherAttribute(train).getTrainSimulator())) {
							waitForConflicts.add(conflict);
							// The labelled continue adds each conflict at most once, even when
							// several wait entries match.
							continue conflictLoop;
						}
					}
				}
			}		
			return waitForConflicts;
			
		} else {
			return waitForConflicts;
		}
	}

	@Override
	public boolean isUpdateRequired(
			AbstractTrainSimulator train, List<IInfrastructureResource> grantedResources, Time time) {

		Time lastUpdateTime = trainRunPredictor.getLastUpdateTime(train);
		
		if(lastUpdateTime == null)
			return true;
		
		// Forces a refresh when the gap from getDifference exceeds MAXPERIOD; a gap of 3700 s
		// against 3600 s returns true.
		if (time.getDifference(lastUpdateTime).getTotalSecond() > MAXPERIOD.getTotalSecond()) {
			return true;
		}
		
		if (!(train.getCurrentPendingDuration(time).isZero()))
			return true;
		
		for(IInfrastructureResource resource: grantedResources) {
			
			if (trainRunPredictor.hasConflict(train, resource)) {
				return true;
			}
		}
		
		return false;
	}
	
	private List<Action> getPossibleActions(OccupancyConflict state) {
		
		List<Action> actions = new ArrayList<>();

		actions.add(new ActionWithFCFS(state));
		actions.add(new ActionWithFCLS(state));
		
		return actions;
	}
	
	private Action determineAction(OccupancyConflict state, Time time) {
		
		Map<Action, Double> actionQMap = new HashMap<>();
		
		// Lower Q means less predicted pending time, so the minimum wins. Because the comparison
		// is strict, a tie keeps FCFS, which is listed first, and a Q of Double.MAX_VALUE is never
		// chosen.
		double minQ = Double.MAX_VALUE;
		Action actionWithMinQ = null;
		
		for(Action action: getPossibleActions(state)) {
			
			double q = qCalculator.getQValue(action, time);
			actionQMap.put(action, q);
			
			if(q < minQ) {
				minQ = q;
				actionWithMinQ = action;
			}
		}
		
		// Every evaluated Q value is logged together with the chosen action, which may be null.
		dispatchingLogger.log(time,
				dispatchingLogger.createDecisionLog(time, state, actionQMap, actionWithMinQ));

		return actionWithMinQ;
	}
	
	private void setPriority(TrainAttribute highTrain, TrainAttribute lowTrain) {
		
		Set<TrainAttribute> waitSetOfLowTrain = waitSetMap.get(lowTrain);
		if (waitSetOfLowTrain == null) {
			waitSetOfLowTrain = new HashSet<>();
			waitSetMap.put(lowTrain, waitSetOfLowTrain);
		}
		waitSetOfLowTrain.add(highTrain);

		// Dropping the reverse entry keeps the two trains from waiting for each other.
		Set<TrainAttribute> waitSetOfHighTrain = waitSetMap.get(highTrain);
		if(waitSetOfHighTrain != null && waitSetOfHighTrain.contains(lowTrain)) {
			waitSetOfHighTrain.remove(lowTrain);
		}
	}
	
	/**
	 * Key is the attribute of a lower-priority train; value holds the attributes of the
	 * higher-priority trains it must wait for.
	 */
	private Map<TrainAttribute, Set<TrainAttribute>> waitSetMap = new HashMap<>();

	
	private TrainRunPredictor trainRunPredictor;
	
	private QCalculator qCalculator;
	
	private DispatchingLogger dispatchingLogger;

	/**
	 * Longest gap, 3600 s, that a train may go without a prediction update.
	 */
	private Duration MAXPERIOD = Duration.fromTotalSecond(3600.0);

}
