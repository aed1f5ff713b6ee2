/*
 * Predicts how a delay spreads through a train's blocking time stairway, an ordered list of
 * partial-route resources with grant and release times. Two stairways are scanned for the first
 * overlapping pair of resources, which becomes an occupancy conflict. The overlap of that conflict
 * and the gap to the next resource are recorded in static maps, keyed by conflict and by
 * train/resource request. When real pending times arrive, these records become regression samples,
 * and the fitted weights set the shift applied to the next route when a stairway is delayed. The
 * maps, samples and weights are static, so every instance shares them.
 */
package cymenia.simulation.prediction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;
import cymenia.util.mlr.matrix.Matrix;
import cymenia.util.mlr.matrix.NoSquareException;
import cymenia.util.mlr.regression.MultiLinear;

public class BlockingTimeStairwayPredictor {
	
	/**
	 * Rebuilds each entry through PartialRouteResource.create from its partial route, grant time
	 * and release time, keeping the order. Later shifts by updateBlockingTimeStairwayForPending
	 * change the entries held here.
	 */
	public BlockingTimeStairwayPredictor(AbstractTrainSimulator sim, List<PartialRouteResource> blockingTimeStairway) {
		this.train = sim;
		for (PartialRouteResource btr : blockingTimeStairway) {
			this.blockingTimeStairway.add(PartialRouteResource.create(btr.getPartialRoute(), btr.getGrantTime(), btr.getReleaseTime()));
		}
	}
	
	public final AbstractTrainSimulator getTrain() {
		return this.train;
	}
	

	public List<PartialRouteResource> getBlockingTimeStairway() {
		return this.blockingTimeStairway;
	}
	
	/**
	 * Holds the conflicts already predicted for this train in the current search. Another train's
	 * findImmediateOccupancyConflict receives this list as otherConflicts, to skip or stop at
	 * resources.
	 */
	public List<OccupancyConflict> getProjectedConflicts() {
		return this.projectedConflicts;
	}
	
	public void addProjectedConflicts(List<OccupancyConflict> newConflicts) {
		this.projectedConflicts.addAll(newConflicts);
	}
	
	/**
	 * Finds an immediate conflict.
	 */
	public OccupancyConflict findImmediateOccupancyConflict(AbstractTrainSimulator otherSim, List<PartialRouteResource> otherBlockingTimeStairway, 
			List<OccupancyConflict> otherConflicts, IInfrastructureResource resourceWithConflict) {
		// The outer loop walks this train's resources in stairway order and the inner loop walks
		// the other train's. The first overlapping pair, in this train's order, is recorded and
		// returned. Null means no conflict was found up to resourceWithConflict.
		for (int i = 0; i < this.blockingTimeStairway.size(); i++) {
			PartialRouteResource btr = this.blockingTimeStairway.get(i);
			for (int j = 0; j < otherBlockingTimeStairway.size(); j++) {
				PartialRouteResource btrOther = otherBlockingTimeStairway.get(j);
				// skip this resource of the other train if the other train already has a projected
				// conflict with this train before the grant time of the resource.
				if (otherConflicts != null) {
					boolean hasEarlyConflictWithTheSameTrain = false;
					for (OccupancyConflict otherCon : otherConflicts) {
						// The other train's grant time in that earlier conflict is compared with
						// this resource's grant. Strictly earlier means the other train already
						// meets this train before reaching this resource.
						Time trainTimeForOtherCon =  otherCon.getAttribute(otherSim).getResourceGrantTime();
						if (otherCon.getOtherAttribute(otherSim).getTrainSimulator().equals(this.train)
								&& trainTimeForOtherCon.compareTo(btrOther.getGrantTime()) < 0) { 
							hasEarlyConflictWithTheSameTrain = true;
							break;
						}
					}
					if (hasEarlyConflictWithTheSameTrain) { 
						continue;
					}
				}
				// A null overlap duration, or an overlap type of NONE, means the two occupations
				// do not clash.
				Duration overlapDuration = btr.getOverlapTime(btrOther, null);
				if (overlapDuration != null) {
					OverlapType overlapType = btr.getOverlapType(btrOther);
					if (!overlapType.equals(OverlapType.NONE)) {
						// The train granted earlier becomes the first attribute. For example, this
						// grant at 100 s and the other at 120 s make this train first. Equal grant
						// times make the other train first.
						boolean isTrainFirst = btrOther.getGrantTime().compareTo(btr.getGrantTime()) > 0;
						TrainAttribute myAttribute = TrainAttribute.getInstance(this.train, btr);
						TrainAttribute otherAttribute = TrainAttribute.getInstance(otherSim, btrOther);
						OccupancyConflict conflict = OccupancyConflict.createOccupancyConflictState( 
								overlapType,
								isTrainFirst ? myAttribute : otherAttribute,
								isTrainFirst ? otherAttribute : myAttribute);
						
						// Stairways and indexes are passed in first/second order, so each index i
						// or j travels with the stairway it belongs to.
						savePredictedImmediateConflict(conflict, 
								isTrainFirst ? this.blockingTimeStairway : otherBlockingTimeStairway, 
										isTrainFirst ? otherBlockingTimeStairway : this.blockingTimeStairway,
										isTrainFirst ? i:j, 
										isTrainFirst ? j: i);
						
						return conflict;
					}
				}
				// if this is possible conflict because there was a conflict for the resource grant
				// with the work with other trains, it should not continue for conflict with other resources.
				if (hasExistingImportantConflict(otherConflicts, otherSim, btrOther)) {
					break;
				}
			}
			// Resources after the one where a conflict was already found in this search are not
			// scanned, so any conflict returned lies on or before that resource.
			if (resourceWithConflict != null && btr.equals(resourceWithConflict)) {
				return null;
			}
		}
		return null;
	}
	
	private void savePredictedImmediateConflict(OccupancyConflict conflict, 
			List<PartialRouteResource> timeStairwayForTrain1,
			List<PartialRouteResource> timeStairwayForTrain2,
			int indexForTrain1,
			int indexForTrain2) {
		
		// The second train always gets a pending record, using the overlap from
		// getOverlapingTime(true). The first train gets a record for the reversed conflict only
		// when dispatching is required.
		savePredictedImmediatePending(conflict, conflict.getOverlapingTime(true), timeStairwayForTrain2, indexForTrain2);
		if (conflict.isRequireDispatching()) {
			savePredictedImmediatePending(conflict.getReverse(), conflict.getOverlapingTime(false), timeStairwayForTrain1, indexForTrain1);
		}
	}
	
	private void savePredictedImmediatePending(OccupancyConflict conflict, Duration overlapDuration, List<PartialRouteResource> blockingTimeStairway, int index) {
		PartialRouteResource btr;
		OverlapPendingInfo overlapInfo;
		Duration durationToNextResource = null;
		RequestEntry nextRequestEntry = null;
		RequestEntry previousRequestEntry = null;
		btr = blockingTimeStairway.get(index);
		// The last resource has no successor, so its duration to the next resource and its next
		// entry stay null.
		if (index < blockingTimeStairway.size() - 1) {
			Route route = btr.getPartialRoute().getRoute();
			PartialRoute lastPartialRoute = route.getPartialRoutes().get(route.getPartialRoutes().size() - 1);
			// Only the final partial route of a route measures the real gap to the next grant; for
			// example, grant 100 s and next grant 130 s give 30 s. Inner partial routes get zero.
			if (lastPartialRoute.equals(btr.getPartialRoute())) {
				durationToNextResource = blockingTimeStairway.get(index+1).getGrantTime().getDifference(btr.getGrantTime());
			}
			else {
				durationToNextResource = 
						Duration.fromTotalSecond(0.0);
			}
			// Both neighbour entries carry the train of the conflict's next attribute, so they are
			// looked up later under that train's requests.
			nextRequestEntry = new RequestEntry(conflict.getAttributeNext().getTrainSimulator(), blockingTimeStairway.get(index+1));
		}
		if (index > 0) {
			previousRequestEntry = new RequestEntry(conflict.getAttributeNext().getTrainSimulator(), blockingTimeStairway.get(index-1));
		}
		overlapInfo = new OverlapPendingInfo(overlapDuration, durationToNextResource, previousRequestEntry, nextRequestEntry);
		// The record is found by conflict, and the conflict is found by the next attribute's train
		// and resource. That request is the key learnFromRealPendingAndWeights receives.
		overlapPendingInfoMap.put(conflict, overlapInfo);
		RequestEntry requestEntry = new RequestEntry(conflict.getAttributeNext().getTrainSimulator(), conflict.getAttributeNext().getResource());
		requestConflictMap.put(requestEntry, conflict);
	}

	
	
	/**
	 * After the simulation of the simulation engine, they call this method.
	 */
	public static void learnFromRealPendingAndWeights(RequestEntry currentRequestEntry, Duration pendingTime) {
		// Only requests predicted earlier yield anything. The real pending time is stored on the
		// record, and a training row also needs the record of the request just before it in the
		// stairway.
		OccupancyConflict currentConflict =  requestConflictMap.get(currentRequestEntry);
		if (currentConflict != null) {
			OverlapPendingInfo currentOverlapPending = overlapPendingInfoMap.get(currentConflict);	
			if (currentOverlapPending != null) {
				currentOverlapPending.setRealPendingTime(pendingTime);
				RequestEntry beforePossibleHindranceEntry = currentOverlapPending.getPreviousPossibleHindrance();
				if (beforePossibleHindranceEntry != null) {
					OccupancyConflict previousConflict = requestConflictMap.get(beforePossibleHindranceEntry);
					if (previousConflict != null) {
						OverlapPendingInfo beforeOverlapInfo = overlapPendingInfoMap.get(previousConflict);
						if (beforeOverlapInfo != null) {
							// The features are the previous conflict's overlap and its gap to the
							// next grant; the target is the real pending time minus this
							// conflict's overlap. For example, previous overlap 40 s and gap 20 s,
							// with pending 55 s and overlap 45 s, give x = [40, 20] and y = [10].
							double[] x = new double[2];
							x[0] = beforeOverlapInfo.getOverlapTime().getTotalSecond();
							x[1] = beforeOverlapInfo.getDurationToGrantNextResource().getTotalSecond();
							double[] y = new double[] {pendingTime.getTotalSecond() - currentOverlapPending.getOverlapTime().getTotalSecond() };
							if (X == null) {
								List<double[]> listX = new ArrayList<double[]>();
								listX.add(x);
								X = new Matrix(listX);
							} else {
								X.appendeRow(x);
							}
							if (Y == null) {
								List<double[]> listY = new ArrayList<double[]>();
								listY.add(y);
								Y = new Matrix(listY);
							} else {
								Y.appendeRow(y);
							}
							// X has two columns, so fitting starts at the third sample and repeats
							// after every later one.
							if (X.getNrows() > X.getNcols()) {
								updateWeights();
							}
						} else {
							String a = "";
							a = "";
						}
					} else {
						String a = "";
						a = "";
					}
				} else {
					String a = "";
					a = "";
				}
			}
			
		} else {
			if (currentRequestEntry.getTrain().getTrain().getStatus() == 1) {
				String a = "";
				a = "";
			}
			
		}
	}
	
	/**
	 * Fits Y against X with MultiLinear and copies the coefficient column into weights, which
	 * predictShiftTimeForNextRoute reads as an intercept and two factors. A NoSquareException is
	 * printed and leaves the previous weights in place.
	 */
	private static void updateWeights() {
		MultiLinear ml = new MultiLinear(X, Y);
		try {
			Matrix result = ml.calculate();
			for (int i = 0; i < result.getNrows(); i++) {
				weights[i] = result.getValueAt(i, 0);
			}
		} catch (NoSquareException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Computes weights[0] + weights[1] * overlap + weights[2] * gap, in seconds. With the starting
	 * weights {0, 1, 0}, a 60 s overlap gives a 60 s shift.
	 */
	private Duration predictShiftTimeForNextRoute(Duration overlapTime, Duration durationToNextResource) {
		return Duration.fromTotalSecond((weights[0] + weights[1]*overlapTime.getTotalSecond() + weights[2]*durationToNextResource.getTotalSecond()));
	}
	
	/**
	 * Reports whether a conflict was recorded for this train requesting this resource, using the
	 * static map shared by every predictor.
	 */
	public static boolean containsConflict(AbstractTrainSimulator sim, IInfrastructureResource resource) {
		return requestConflictMap.containsKey(new RequestEntry(sim, resource));
	}
	
	
	/**
	 * Returns true when another conflict of the other train, one not involving this train, sits on
	 * btrOther and either needs dispatching or has a different train first. A null list gives
	 * false.
	 */
	private boolean hasExistingImportantConflict(List<OccupancyConflict> otherConflicts, AbstractTrainSimulator otherSim,
			PartialRouteResource btrOther) {
		// check if there is a conflict with the train we search for other trains (otherSim) so
		// that we can decide if immediate dispatch is possible.
		if (otherConflicts == null) {
			return false;
		}
		for (OccupancyConflict oc : otherConflicts) {
			
			if (oc.getAttribute(otherSim).getResource().equals(btrOther) 
					&& (oc.getAttribute(train) == null)) {
				if (oc.isRequireDispatching()) {
					return true;
				} 
				else if (!oc.getAttributeFirst().getTrainSimulator().equals(otherSim)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Delays this stairway by pendingDuration starting at the given resource. If the resource is
	 * not in the stairway, index stays -1 and nothing changes.
	 */
	public void updateBlockingTimeStairwayForPending(Duration pendingDuration, IInfrastructureResource resource) {
		int index = -1;
		for (int i = 0; i < this.blockingTimeStairway.size(); i++) {
			if (this.blockingTimeStairway.get(i).equals(resource)) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			Route conflictRoute = this.blockingTimeStairway.get(index).getPartialRoute().getRoute();
			Route nextRouteOfConflictRoute = null;
			// Read before the loop below shifts the entry at index, so gaps to the next route are
			// measured from the unshifted grant.
			Time grantTimeForConflictRoute = Time.getInstance(this.blockingTimeStairway.get(index).getGrantTime());
			// shift the resource with the conflict and all following ones; resources of the
			// next route are shifted by the predicted value instead of the full pending time.
			for (int i = index; i < this.blockingTimeStairway.size(); i++) {
				PartialRouteResource btr = this.blockingTimeStairway.get(i);
				Duration shift = Duration.fromTotalSecond(pendingDuration.getTotalSecond());
				// The first route that differs from the conflict route is remembered. Only its
				// resources use the predicted shift; routes after it take the full pending time.
				if (nextRouteOfConflictRoute == null && !btr.getPartialRoute().getRoute().equals(conflictRoute)) {
					nextRouteOfConflictRoute = btr.getPartialRoute().getRoute();
				}
				if (nextRouteOfConflictRoute != null && btr.getPartialRoute().getRoute().equals(nextRouteOfConflictRoute)) {
					// This is the gap from the conflict grant to this resource's unshifted grant.
					// For example, pending 60 s with a gap of 90 s and weights {0, 1, 0} still
					// gives a 60 s shift.
					Duration durationToNextRoute = btr.getGrantTime().getDifference(grantTimeForConflictRoute);
					shift = predictShiftTimeForNextRoute(pendingDuration, durationToNextRoute);
				}
				btr.setGrantTime(btr.getGrantTime().add(shift));
				btr.setReleaseTime(btr.getReleaseTime().add(shift));
			}
			// the earlier resources of the same route are shifted as well, until the previous route is reached
			int conflictIndex = index;
			// index is reused here. It ends on the last resource of the previous route, or at -1
			// when the conflict route starts the stairway.
			index = -1;
			for (int i = conflictIndex - 1; i >= 0; i--) {
				PartialRouteResource btr = this.blockingTimeStairway.get(i);
				if (!btr.getPartialRoute().getRoute().equals(conflictRoute)) {
					index = i;
					break;
				}
				// Earlier parts of the conflict route are granted and released later by the full
				// pending time.
				btr.setGrantTime(btr.getGrantTime().add(pendingDuration));
				btr.setReleaseTime(btr.getReleaseTime().add(pendingDuration));
			}
		}
		if (index >= 0) {
			// the previous route is released later, as far back as the train length reaches
			Route previousRoute = this.blockingTimeStairway.get(index).getPartialRoute().getRoute();
			int i = index;
			double totalMeter = 0.0;
			// The length check comes before the addition, so the entry that crosses the train
			// length is still extended. For example, a 200 m train with partial routes of 150, 100
			// and 80 m extends the first two.
			while (i >= 0 && this.blockingTimeStairway.get(i).getPartialRoute().getRoute().equals(previousRoute)
					&& totalMeter <= this.train.getTrain().getDefinition().getLength().getMeter()) {
				PartialRouteResource btr = this.blockingTimeStairway.get(i);
				// Only the release time moves; grant times on the previous route stay as they
				// were.
				btr.setReleaseTime(btr.getReleaseTime().add(pendingDuration));
				totalMeter += btr.getPath().getLength().getMeter();
				i--;
			}
		}
	}
	
	public void removeProjectedConflict(Conflict conflict) {
		this.projectedConflicts.remove(conflict);
	}
	
	
	private AbstractTrainSimulator train;
	
	/**
	 * Changed in place by updateBlockingTimeStairwayForPending; its order is the order in which
	 * the train requests resources.
	 */
	private List<PartialRouteResource> blockingTimeStairway = new ArrayList<PartialRouteResource>();
	/**
	 * Holds conflicts predicted for this train during one chain search. Other trains' predictors
	 * read it as otherConflicts.
	 */
	private List<OccupancyConflict> projectedConflicts = new ArrayList<OccupancyConflict>();
	
	/**
	 * Record for one conflict: the overlap, the gap to the next grant and the neighbouring
	 * requests, plus the real pending time once it is learned.
	 */
	class OverlapPendingInfo {
		OverlapPendingInfo(Duration overlapTime, Duration durationToGrantNextResource,  
				RequestEntry previousRequestEntry, RequestEntry nextRequestEntry) {
			this.overlapTime = overlapTime;
			this.durationToGrantNextResource = durationToGrantNextResource;
			this.previousPossibleHindrance = previousRequestEntry;
			this.nextPossibleHindrance = nextRequestEntry;
		}
		private Duration overlapTime;
		private Duration durationToGrantNextResource;
		private RequestEntry previousPossibleHindrance;
		private RequestEntry nextPossibleHindrance;
		
		
		
		public final Duration getOverlapTime() {
			return overlapTime;
		}
		public final Duration getDurationToGrantNextResource() {
			return durationToGrantNextResource;
		}
		public final RequestEntry getNextPossibleHindrance() {
			return nextPossibleHindrance;
		}
		public final RequestEntry getPreviousPossibleHindrance() {
			return previousPossibleHindrance;
		}
		public final Duration getRealPendingTime() {
			return realPendingTime;
		}
		public final void setRealPendingTime(Duration realPendingTime) {
			this.realPendingTime = realPendingTime;
		}
		private Duration realPendingTime;
		
	}
	/**
	 * Static and not cleared in this class, so records from every predictor and every search
	 * accumulate and are shared.
	 */
	private static Map<OccupancyConflict, OverlapPendingInfo> overlapPendingInfoMap = new HashMap<OccupancyConflict, OverlapPendingInfo>();
	private static Map<RequestEntry, OccupancyConflict> requestConflictMap = new HashMap<RequestEntry, OccupancyConflict>();
	/**
	 * Intercept and two factors for predictShiftTimeForNextRoute. {0, 1, 0} makes the predicted
	 * shift equal the overlap until enough samples have been fitted.
	 */
	private static double[] weights = {0, 1, 0};
	/**
	 * Learning samples, one row each, grown by appendeRow; null until the first sample arrives.
	 */
	private static Matrix X;
	private static Matrix Y;
	
}
