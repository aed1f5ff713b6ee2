/*
 * Predicts chains of knock-on delays between trains and learns from real pending times.
 * logPendingDetails passes the first occupancy conflict's real pending time to
 * BlockingTimeStairwayPredictor's shared learning, then turns each logged conflict into pending
 * nodes and chains. predictPendingChain starts from a root node and delays the hindered train's
 * stairway. It then recursively finds the next conflicts of the hindering train, then of the
 * hindered train, shifting stairways as it goes. All predictors in one prediction share a map
 * keyed by train, so each shift is seen by later searches in the same call.
 */
package cymenia.simulation.prediction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.PendingChain;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class PendingTimePredictor {

	
	public PendingTimePredictor(TrainRunPredictor trainRunPredictor) {
		this.trainRunPredictor = trainRunPredictor;
		this.weights = new double[3];
		this.weights[0] = 0.0;
		this.weights[1] = 1.0;
		this.weights[2] = 0.0;
	}
	
	/**
	 * Delegates to the static request map, so it answers for conflicts recorded by any prediction
	 * so far.
	 */
	public boolean containsConflict(AbstractTrainSimulator sim, IInfrastructureResource resource) {
		return BlockingTimeStairwayPredictor.containsConflict(sim, resource);
	}
	
	/***
	 * Learns from the real pending time of the first occupancy conflict and updates the pending chains.
	 */
	public void logPendingDetails(Time startTime, LinkedHashMap<Conflict, Duration> result) {
		// The first key's requester stands for the whole result. Only the first occupancy conflict
		// in insertion order feeds learning, and an empty result does nothing.
		if (result.size() > 0) {
			AbstractTrainSimulator mySimulator = result.keySet().iterator().next().getRequester();
			for (Map.Entry<Conflict, Duration> es : result.entrySet()) {
				Conflict conflict = es.getKey();
				if (conflict instanceof OccupancyConflict) {
					OccupancyConflict occConflict = (OccupancyConflict) conflict;
					BlockingTimeStairwayPredictor.learnFromRealPendingAndWeights(
							new RequestEntry(mySimulator, occConflict.getAttributeNext().getResource()), es.getValue());
					break;
				}
			}
			updatePendingChains(result);
		}
	}
	
	
	
	public List<PendingChain> getPendingChains() {
		return this.pendingChains;
	}
	
	private void updatePendingChains(LinkedHashMap<Conflict, Duration> result) {
		for (Map.Entry<Conflict, Duration> es : result.entrySet()) {
			Conflict conflict = es.getKey();
			Duration pendingTime = es.getValue();
			// Each logged conflict becomes a node. Only conflicts that require dispatching open a
			// new chain and become the root for both trains, but every node is offered to the
			// existing chains.
			PendingNode newRootNode = PendingNode.logPendingNode(conflict, pendingTime);
			if (newRootNode.getConflict().isRequireDispatching()) {
				PendingChain pendingChain = new PendingChain(newRootNode, false);
				pendingChains.add(pendingChain);
				trainRootNodeMap.put(conflict.getRequester(), newRootNode);
				trainRootNodeMap.put(conflict.getOccupier(), newRootNode);
			}
			updateNewNodeInExistingChains(newRootNode);
		}
	}
	

	
	/**
	 * A root node can be a part also of other chains.
	 */
	private	void updateNewNodeInExistingChains(PendingNode newRootNode) {
		// The chain just opened for this node has the node as its root and is skipped, so a node
		// is not added to its own chain.
		for (PendingChain currPendingChain : pendingChains) {
			PendingNode rootNode = currPendingChain.getRootNode();
			if (!rootNode.equals(newRootNode)) {
				currPendingChain.updatePendingNodes(newRootNode);
			}
		}
	}

	
	/**
	 * Builds the predicted chain from a root node, or returns null if either search goes deeper
	 * than MAX_DEEP.
	 */
	public PendingChain predictPendingChain(PendingNode rootNode) {
		PendingChain pendingChain = new PendingChain(rootNode, true);
		
		Map<AbstractTrainSimulator, BlockingTimeStairwayPredictor> trainPredictorMap = new HashMap<AbstractTrainSimulator, BlockingTimeStairwayPredictor>();
		
		AbstractTrainSimulator hinderingTrain = rootNode.getHinderingTrain();
		AbstractTrainSimulator hinderedTrain = rootNode.getHinderedTrain();
		// Predictors are built fresh for each call, so their projected conflict lists start empty
		// for this prediction.
		BlockingTimeStairwayPredictor hinderingTrainBTSP = new BlockingTimeStairwayPredictor(hinderingTrain, trainRunPredictor.getBlockingTimeStairway(hinderingTrain)); 
		trainPredictorMap.put(hinderingTrain, hinderingTrainBTSP);
		BlockingTimeStairwayPredictor hinderedTrainBTSP = new BlockingTimeStairwayPredictor(hinderedTrain, trainRunPredictor.getBlockingTimeStairway(hinderedTrain));
		// The root's pending time is applied to the hindered train's stairway at its conflict
		// resource before any search.
		hinderedTrainBTSP.updateBlockingTimeStairwayForPending(rootNode.getDuration(), ((OccupancyConflict)rootNode.getConflict()).getAttribute(hinderedTrain).getResource());
		hinderedTrainBTSP.removeProjectedConflict(rootNode.getConflict());
		hinderingTrainBTSP.removeProjectedConflict(rootNode.getConflict());
		
		trainPredictorMap.put(hinderedTrain, hinderedTrainBTSP);
		
		boolean recursiveSearchSuccess;
		
		// The hindering train is searched first; the shared map carries its shifts into the
		// hindered train's search.
		recursiveSearchSuccess = recursiveSearch(hinderingTrain, trainPredictorMap, pendingChain, true, 0);
		if (!recursiveSearchSuccess) {
			return null;
		}
		recursiveSearchSuccess = recursiveSearch(hinderedTrain, trainPredictorMap, pendingChain, false, 0);
		if (!recursiveSearchSuccess) {
			return null;
		}
		return pendingChain;
	}
	
	
	private boolean recursiveSearch(AbstractTrainSimulator train, Map<AbstractTrainSimulator, BlockingTimeStairwayPredictor> trainPredictorMap, 
			PendingChain pendingChain, boolean isForHinderingTrain, int deep) {
		// deep is a per-call copy, so it counts nesting, not siblings. Going past MAX_DEEP returns
		// false, which unwinds the whole prediction.
		deep++;
		if (deep > MAX_DEEP) {
			return false;
		}
		BlockingTimeStairwayPredictor predictor = trainPredictorMap.get(train);
		
		List<OccupancyConflict> nextOccupancyConflicts = searchNextOccupancyConflicts(predictor, trainPredictorMap);
		for (OccupancyConflict oc : nextOccupancyConflicts) {
			AbstractTrainSimulator otherSim = oc.getOtherAttribute(train).getTrainSimulator();
			
			BlockingTimeStairwayPredictor predictorOther = trainPredictorMap.get(otherSim);
			PendingNode newNode = PendingNode.createForOccupancyConflict(oc, true);
			// it is possible that resources are not unique for the hiderer train and hindered train
			// to update train run prediction.
			BlockingTimeStairwayPredictor hinderedTrainPredictor = 
					train.equals(newNode.getHinderingTrain()) ? predictorOther : predictor;
			BlockingTimeStairwayPredictor hinderingTrainPredictor = 
					train.equals(newNode.getHinderingTrain()) ? predictor : predictorOther;
			// The hindered train is delayed by the node duration at its resource. The conflict is
			// then removed from both projected lists, since it is now part of the chain.
			hinderedTrainPredictor.updateBlockingTimeStairwayForPending(newNode.getDuration(), 
					oc.getAttribute(newNode.getHinderedTrain()).getResource());
			
			hinderedTrainPredictor.removeProjectedConflict(oc);
			hinderingTrainPredictor.removeProjectedConflict(oc);
			
			pendingChain.updatePendingNodes(newNode);
			
			// Conflicts that need dispatching end the branch. Others continue from the hindering
			// or hindered train, depending on which side this search follows.
			if (!oc.isRequireDispatching()) {
				BlockingTimeStairwayPredictor nextPredictor = isForHinderingTrain ? hinderingTrainPredictor : hinderedTrainPredictor;
				boolean recursiveSearchSuccess = recursiveSearch(nextPredictor.getTrain(), trainPredictorMap, pendingChain, isForHinderingTrain, deep);
				if (!recursiveSearchSuccess) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns this train's conflicts, with any candidate train, on its earliest conflicting
	 * resource, and records them as projected on both sides.
	 */
	private List<OccupancyConflict> searchNextOccupancyConflicts(BlockingTimeStairwayPredictor predictor, 
			Map<AbstractTrainSimulator, BlockingTimeStairwayPredictor> trainPredictorMap) {
		List<OccupancyConflict> conflictsForPassedTrain = new ArrayList<OccupancyConflict>();
		IInfrastructureResource resourceWithConflict = null;
		List<AbstractTrainSimulator> possibleConflictSims = trainRunPredictor.getPossibleConflictTrains(predictor.getTrain());
		for (AbstractTrainSimulator otherSim : possibleConflictSims) {
			List<PartialRouteResource> otherBlockingTimeStairway = trainRunPredictor.getBlockingTimeStairway(otherSim); 
			if (otherBlockingTimeStairway == null) {
				continue;
			}
			// Predictors are created on demand and kept in the shared map, so later shifts and
			// projected conflicts persist.
			BlockingTimeStairwayPredictor otherPredictor = trainPredictorMap.get(otherSim);
			if (otherPredictor == null) {
				otherPredictor = new BlockingTimeStairwayPredictor(otherSim, otherBlockingTimeStairway);
				trainPredictorMap.put(otherSim, otherPredictor);
			}
			// Passing resourceWithConflict limits the scan to resources up to the one already
			// found. A result on a different resource is therefore earlier and replaces the list;
			// for example, a conflict with B at r5 followed by one with C at r3 leaves only C's.
			OccupancyConflict occCon = predictor.findImmediateOccupancyConflict(otherSim, otherPredictor.getBlockingTimeStairway(), otherPredictor.getProjectedConflicts(), resourceWithConflict);
			if (occCon != null) {
				if (resourceWithConflict != null && !resourceWithConflict.equals(occCon.getAttribute(predictor.getTrain()).getResource())) {
					conflictsForPassedTrain.clear();
				}
				conflictsForPassedTrain.add(occCon);
				resourceWithConflict = occCon.getAttribute(predictor.getTrain()).getResource();
			}
		}
		predictor.addProjectedConflicts(conflictsForPassedTrain);
		// Each conflict is also projected for the other train, whose predictor is already in the
		// map from the loop above.
		for (OccupancyConflict occCon : conflictsForPassedTrain) {
			AbstractTrainSimulator otherSim = occCon.getOtherAttribute(predictor.getTrain()).getTrainSimulator();
			
			List<OccupancyConflict> projectedConflicts = trainPredictorMap.get(otherSim).getProjectedConflicts();
			if (projectedConflicts == null) {
				projectedConflicts = new ArrayList<OccupancyConflict>();
				trainPredictorMap.get(otherSim).addProjectedConflicts(projectedConflicts);
			}
			projectedConflicts.add(occCon);
		}
		return conflictsForPassedTrain;
	}
	
	
	
	
	/**
	 * Chains built from logged conflicts, in the order they were opened.
	 */
	private List<PendingChain> pendingChains = new ArrayList<PendingChain>();
	/**
	 * Root node per train, set for both the requester and the occupier of a conflict that requires
	 * dispatching.
	 */
	private Map<AbstractTrainSimulator, PendingNode> trainRootNodeMap = new HashMap<AbstractTrainSimulator, PendingNode>();
	/**
	 * Supplies the stairways and the list of trains that may conflict with a given train.
	 */
	private TrainRunPredictor trainRunPredictor;
	private double[] weights;
	/**
	 * Depth limit for recursiveSearch.
	 */
	private int MAX_DEEP = 100;
	
}
