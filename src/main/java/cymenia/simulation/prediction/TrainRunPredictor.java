/*
 * Predicts, per simulated train, a running course and a blocking time stairway: the ordered
 * partial routes it occupies or will need, each with a predicted grant and release time.
 * updateBlockingTimeStairway rebuilds the course, derives the stairway from it, and records the
 * active train set. updateImmediateOccupancyConflicts reads that set and compares stairways of
 * trains that share a station. The stored stairways and conflict lists are mutated in place when
 * pending delays or resource releases are reported. Pending-chain and conflict-lookup calls are
 * delegated to a PendingTimePredictor that holds a reference back to this instance.
 */
package cymenia.simulation.prediction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.PendingChain;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.TripElement;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class TrainRunPredictor { 



	/** Key: Simulated train, value: Course	 */
	private Map<AbstractTrainSimulator, Course> courseMap = new HashMap<AbstractTrainSimulator, Course>();

	/**
	 * Per train, the stairway in the order built: occupied routes first, then required route
	 * groups. Entries are shifted or removed in place by the update methods.
	 */
	private Map<AbstractTrainSimulator, List<PartialRouteResource>> predictedBlockingTime = new HashMap<>();

	/**
	 * Per train, its current immediate occupancy conflicts. The same conflict object is also added
	 * to the other involved train's list.
	 */
	private Map<AbstractTrainSimulator, List<OccupancyConflict>> immediateConflictStateMap = new HashMap<>();
 
	/**
	 * Replaced on every updateBlockingTimeStairway call. getPossibleConflictTrains iterates it, so
	 * that method must be called at least once before conflicts are searched.
	 */
	private Set<AbstractTrainSimulator> activeTrainSet;

	private PendingTimePredictor pendingTimePredictor = new PendingTimePredictor(this);
	 

	/**
	 * Update the blocking Time Stairway
	 * @param train Running train
	 * @param activeTrainSet All trains moving within the physical network  
	 * @param time Current time
	 * @return The waiting time, always zero
	 */
	public Duration updateBlockingTimeStairway(AbstractTrainSimulator train,
			Set<AbstractTrainSimulator> activeTrainSet, Time time) {
		Duration waitingTime = Duration.fromTotalSecond(0);
		// Create new course
		Course course = buildCourse(train, time);

		// The course must be stored first, because the stairway is built from the map entry and
		// getLastUpdateTime reads its initial status.
		courseMap.put(train, course);
		// Create new BlockingTimeForRequiredResources
		List<PartialRouteResource> blockingTimeStairway = buildBlockingTimeStairway(train, courseMap.get(train));
		predictedBlockingTime.put(train, blockingTimeStairway);
		
		this.activeTrainSet = activeTrainSet;		
		
		return waitingTime;
	}
	
	
	public void updateBlockingTimeStairwayWithPending(RequestResourceEvent event, Time lastUpdatingTime, Time time) {
		AbstractTrainSimulator train = event.getSource();
		List<IInfrastructureResource> requestedResources = event.getRequestedResources();
		Duration pendingDuration;
		// If the event was scheduled before the last update, only the time since that update is
		// added, so part of the wait is not counted twice. Example: scheduled at 10:00, last
		// update at 10:02, now 10:05 gives 3 minutes; scheduled at 10:03 gives 2 minutes.
		if (lastUpdatingTime != null && event.getScheduleTime().compareTo(lastUpdatingTime) < 0) {
			pendingDuration = time.getDifference(lastUpdatingTime);
		} else {
			pendingDuration = time.getDifference(event.getScheduleTime());
		}
		List<PartialRouteResource> blockingTimeStairway = getBlockingTimeStairway(train);
		// Release times are shifted for every entry. Grant times are shifted only from the first
		// entry equal to the first requested resource onward, since earlier routes were already
		// granted. With no match, only release times move. The requested list must not be empty.
		boolean isFound = false;
		if (blockingTimeStairway != null) {
			for (PartialRouteResource resource : blockingTimeStairway) {
				if (!isFound && resource.equals(requestedResources.get(0)))
					isFound = true;
				if (isFound)
					resource.setGrantTime(resource.getGrantTime().add(pendingDuration));
				resource.setReleaseTime(resource.getReleaseTime().add(pendingDuration));
			}
		}
	}
	

	/**
	 * @param train 
	 * @return the blockingTimeStairway
	 */
	public List<PartialRouteResource> getBlockingTimeStairway(AbstractTrainSimulator train) {
		return predictedBlockingTime.get(train);
	}


	public Time getLastUpdateTime(AbstractTrainSimulator train) {
		// Returns the time of the stored course's initial status, or null if no course has been
		// built for the train.
		Course lastCourse = courseMap.get(train);
		if (lastCourse != null) {
			return lastCourse.getInitialStatus().getTime();
		}else {
			return null;
		}
	}

	 
	/**
	 * @param startTime
	 * @param pendingDetails
	 */
	public void logPendingDetails(Time startTime, LinkedHashMap<Conflict, Duration> pendingDetails) { 
		this.pendingTimePredictor.logPendingDetails(startTime, pendingDetails);
	}
	

	/**
	 * Remove the released resource and all resources before it from the predicted resource blocking
	 * @param train
	 * @param releasedResource
	 */
	public void updateBlockingTimeStairwayForReleasedResource(AbstractTrainSimulator train,
			IInfrastructureResource releasedResource) {
		List<PartialRouteResource> blockingTimeStairway = predictedBlockingTime.get(train);
		if (blockingTimeStairway != null) {
			// The loop does not stop at the first match, so the last matching entry sets the
			// index.
			int index = -1; 
			for (int i = 0; i < blockingTimeStairway.size(); i++) {
				if (blockingTimeStairway.get(i).equals(releasedResource))
					index = i; 
			}
			if (index >= 0) {
				// Clearing the subList view removes the entries from the stored list itself.
				// Example: stairway [A, B, C, D] with B released leaves [C, D].
				blockingTimeStairway.subList(0, index + 1).clear();
			}
		}
	}

	/**
	 * Remove the conflicts on the released resource for the train and the other trains involved.
	 * @param train
	 * @param releasedResource
	 */
	public void updateConflictsForReleasedResource(AbstractTrainSimulator train, IInfrastructureResource releasedResource) {
		List<OccupancyConflict> conflicts = immediateConflictStateMap.get(train);
		// Matches are collected and removed after the loop, because removing from the list while
		// iterating it would break the iteration.
		List<OccupancyConflict> supposedToRemove = new ArrayList<OccupancyConflict>();
		if (conflicts != null) {
			for (OccupancyConflict conflict : conflicts) {
				// Each conflict in the train's own list is expected to carry an attribute for the
				// train; the mirrored lookup below allows null.
				TrainAttribute trainAttr = conflict.getAttribute(train);
				if (trainAttr.getResource().equals(releasedResource)) {
					List<OccupancyConflict> conflictsForOtherTrain = immediateConflictStateMap
							.get(conflict.getOtherAttribute(train).getTrainSimulator());
					if(conflictsForOtherTrain != null) {
						// Only the first mirrored conflict on the released resource is removed.
						// The break also exits the loop right after the removal, before the
						// iterator advances.
						for (OccupancyConflict otherConflict : conflictsForOtherTrain) {
							TrainAttribute trainAttrInOtherConflict = otherConflict.getAttribute(train);
							if (trainAttrInOtherConflict != null
									&& trainAttrInOtherConflict.getResource().equals(releasedResource)) {
								conflictsForOtherTrain.remove(otherConflict);
								break;
							}
						}
						
					}
					supposedToRemove.add(conflict);
				}
			}

			conflicts.removeAll(supposedToRemove);
		}

	}
	
	public List<OccupancyConflict> getImmediateConflictStates(AbstractTrainSimulator train) {
		return this.immediateConflictStateMap.get(train);
	}
	 

	public boolean hasConflict(AbstractTrainSimulator train, IInfrastructureResource resource) {
		return pendingTimePredictor.containsConflict(train, resource);
	}
	 

	public PendingChain predictPendingChain(PendingNode root) {
		return pendingTimePredictor.predictPendingChain(root);
	}
	
	public List<PendingChain> getPendingChains() {
		return pendingTimePredictor.getPendingChains();
	}

	/**
	 * By using the train speed/course, the occupancy conflict is detected
	 * @param train
	 */
	public List<OccupancyConflict> updateImmediateOccupancyConflicts(AbstractTrainSimulator train) {
		List<PartialRouteResource> blockingTimeStairway = predictedBlockingTime.get(train);			
		BlockingTimeStairwayPredictor btsPredictor = new BlockingTimeStairwayPredictor(train,blockingTimeStairway);
		List<OccupancyConflict> conflicts = new ArrayList<OccupancyConflict>();  
		// Holds the resource of the latest conflict that needs dispatching or names this train as
		// next; it is passed to the finder for each further train.
		IInfrastructureResource resourceWithConflict = null;
		// Candidate trains are those sharing a station with this train; trains without a stairway
		// yet are skipped.
		for (AbstractTrainSimulator otherTrain : getPossibleConflictTrains(train)) {
			List<PartialRouteResource> otherBTS = predictedBlockingTime.get(otherTrain);
			if (otherBTS == null)
				continue;
			List<OccupancyConflict> conflictsForOtherTrain = immediateConflictStateMap.get(otherTrain);
			OccupancyConflict conflict = btsPredictor.findImmediateOccupancyConflict(otherTrain, otherBTS,
						conflictsForOtherTrain, resourceWithConflict);
			if (conflict != null) {
				// A conflict on a different resource from the recorded one, if it also needs
				// dispatching or names this train next, discards the conflicts collected so far.
				// Other conflicts are appended without clearing.
				boolean produceUnknownSituation = conflict.isRequireDispatching() || conflict.getAttributeNext().getTrainSimulator().equals(train);
				//If the attribute of the new conflict is not the same as the previous conflicts
				if(resourceWithConflict != null && !resourceWithConflict.equals(conflict.getAttribute(train).getResource()) && produceUnknownSituation) {
					conflicts.clear();
				}
				conflicts.add(conflict);
				//Produce Unknown Situation
				if(produceUnknownSituation) {
					resourceWithConflict =  conflict.getAttribute(btsPredictor.getTrain()).getResource();				
				}		
			}				
			
		}
		
		// Each kept conflict is mirrored into the other train's list, which is created when
		// missing. Earlier mirrored entries in other trains' lists are not removed here.
		for (OccupancyConflict conflict : conflicts) {
			AbstractTrainSimulator otherTrain = conflict.getOtherAttribute(train).getTrainSimulator();
			List<OccupancyConflict> otherConflicts = immediateConflictStateMap.get(otherTrain);
			if (otherConflicts == null) {
				otherConflicts = new ArrayList<OccupancyConflict>();
				immediateConflictStateMap.put(otherTrain, otherConflicts);
			}
			otherConflicts.add(conflict);
		}

		// The train's previous conflict list is replaced as a whole.
		immediateConflictStateMap.put(train, conflicts);
		return conflicts;
	}

	public List<AbstractTrainSimulator> getPossibleConflictTrains(AbstractTrainSimulator train) {
		List<AbstractTrainSimulator> conflictTrains = new ArrayList<>();
		LinkedHashSet<Station> stations = train.getInvolvedStations();
		for (AbstractTrainSimulator otherTrain : activeTrainSet) {
			if (otherTrain.equals(train))
				continue;
			LinkedHashSet<Station> otherStations = otherTrain.getInvolvedStations();
			// The break adds each other train at most once, on its first shared station. The
			// result follows the iteration order of the active train set.
			for (Station station : stations) {
				if (otherStations.contains(station)) {
					conflictTrains.add(otherTrain);
					break;
				}
			}
		}		
		return conflictTrains;
	}
	
	/**
	 * @param train Not null
	 * @param paritalRoute Not null
	 * @return The resource if found otherwise NULL
	 */
	public PartialRouteResource getPredictedOccupancyResource(AbstractTrainSimulator train, PartialRoute paritalRoute) {
		List<PartialRouteResource> blockingTimeStairway = getBlockingTimeStairway(train);
		if (blockingTimeStairway == null)
			return null; 
		// Returns the first entry whose partial route is equal to the given one.
		for (PartialRouteResource resource : blockingTimeStairway) {
			if (resource.getPartialRoute().equals(paritalRoute))
				return resource; 
		}
		return null;
	}

	/**
	 * Create the course of the train over its occupied resources and the resources still required.
	 * 
	 * If the train status is 0, the course starts at the start head position of the trip section with zero speed;
	 * otherwise it starts from the current running dynamics of the train.
	 * 
	 * @param train
	 * @param time
	 * @return An instance of Course.
	 */
	private Course buildCourse(AbstractTrainSimulator train, Time time) {
		List<DiscretePoint> wholeCoursePoints = new ArrayList<>();
		// Status 0 starts the course at the trip section's start head position at the given time,
		// with zero speed; any other status uses the train's current running dynamics.
		TrainDynamics trainHeadStatus = (train.getTrain().getStatus() == 0)
				? new TrainDynamics(time, train.getTripSection().getStartHeadPosition(), Velocity.fromKilometerPerHour(0))
				: train.getRunningDynamics();
		double totalMeter = 0;
		LinkPath pathSegment = LinkPath.create();
		int lastArrivedOPIndex = train.getArrivedOPIndex(); 
		Duration delay = train.getDelay();
		for (IInfrastructureResource resource : train.getOccupiedResources()) {
			pathSegment.append(resource.getPath());
		}							
		// The course only runs on the occupied path from the head position onward; each required
		// route group is appended to it below.
		LinkPath wholeValidPath = pathSegment.getPartialPath(trainHeadStatus.getHeadPosition());
		// The first segment covers the occupied path, targeting the next operational point after
		// the last one arrived at, with the current delay.
		Course courseSegment = Utilities.getCalculator(train.getTrainDefinition(), train.getTripSection()).buildCourse(trainHeadStatus,
				wholeValidPath,lastArrivedOPIndex + 1, delay);
		wholeCoursePoints.addAll(courseSegment.getPoints());
		totalMeter = courseSegment.getLength().getMeter();

		for (List<IInfrastructureResource> routeResources : train.getMaximumRequiredResourcesInPartialReleasing()) {
			Length distanceToEnd = train.getDistanceForGrantingResources(routeResources);			
			// For requested new route
			if (distanceToEnd == null) {
				// A newly requested route has no stored request distance yet; it is computed from
				// the current head status and stored on the train.
				distanceToEnd = train.setDistanceForGrantingResources(routeResources, trainHeadStatus, wholeValidPath);
			}
			// The point in the current segment where the next group would be requested. Example: a
			// 1200 m segment with 300 m request distance gives the dynamics at 900 m.
			Length distanceInCourseSegment = Length
					.fromMeter(courseSegment.getLength().getMeter() - distanceToEnd.getMeter());
			TrainDynamics status = courseSegment.getDynamics(distanceInCourseSegment, true);
			
			LinkPath routePath = LinkPath.create();
			for (IInfrastructureResource resource : routeResources) {
				routePath.append(resource.getPath());
				totalMeter+=resource.getPath().getLength().getMeter();
			}
			wholeValidPath.append(routePath);
			// The next segment starts at the request point, on the path extended by this group.
			pathSegment = wholeValidPath.getPartialPath(status.getHeadPosition());
			
			int opIndexBeforeNewRequestPoint = lastArrivedOPIndex;
			// Advances over consecutive trip elements whose operational point lies at or before
			// the request point, with a 1e-6 m tolerance. It stops at the first one beyond that
			// point or not on the segment path.
			for(int i = lastArrivedOPIndex + 1; i < train.getTripSection().getTripElements().size(); i++) {
				Length opDistance = courseSegment.getPath().findFirstDistance(train.getTripSection().getTripElements().get(i).getOperationalPoint());
				if(opDistance != null && opDistance.getMeter() - distanceInCourseSegment.getMeter() <= 0.000001) {
					opIndexBeforeNewRequestPoint = i; 							
				}else {
					break;
				}				
			}
			if(lastArrivedOPIndex != opIndexBeforeNewRequestPoint) {
				lastArrivedOPIndex = opIndexBeforeNewRequestPoint;
				// When an operational point has been passed, the delay is recomputed at it for the
				// next segment.
				delay = getDelay(courseSegment, train.getTripSection().getTripElements().get(lastArrivedOPIndex));
			}
			courseSegment = Utilities.getCalculator(train.getTrainDefinition(), train.getTripSection()).buildCourse(status, pathSegment, lastArrivedOPIndex + 1, delay);  							      
			// Points of the new segment are merged using its start time offset from the given time
			// and the running total length.
			wholeCoursePoints = Course.appendPointList(wholeCoursePoints, courseSegment, status.getTime().getDifference(time), Length.fromMeter(totalMeter));
		}
		
		return Course.getInstance(wholeCoursePoints,  wholeValidPath, trainHeadStatus);
	}

	private List<PartialRouteResource> buildBlockingTimeStairway(AbstractTrainSimulator train,Course course) {				
		TrainDynamics status = course.getInitialStatus();
		// Calculate release resource time								
		List<PartialRouteResource> blockingTimeStairway = new ArrayList<>();
		// Not including the head of train in the route
		double headDistanceInOR = 0;
		// -1 means that the head of train has not been found in the occupied routes
		double headDistanceToNextRoute = -1;
		Length trainLength = train.getTrainDefinition().getLength();
		Length totalCourseLength = course.getLength();
		// Occupied resources must be PartialRouteResource instances for the casts.
		// headDistanceInOR sums the length behind the head: earlier routes plus the part of the
		// head's route behind it. headDistanceToNextRoute sums the length ahead of the head to the
		// end of the occupied routes.
		for (IInfrastructureResource resource : train.getOccupiedResources()) {
			PartialRoute partialRoute = ((PartialRouteResource) resource).getPartialRoute();
			Length partialRouteLength = partialRoute.getPath().getLength();
			// Using head of train to move indicator because the release operation is based on it.
			if (partialRoute.getPath().include(status.getHeadPosition())) {
				headDistanceToNextRoute = partialRoute.getPath().getPartialPath(status.getHeadPosition())
						.getLength().getMeter();
				headDistanceInOR += partialRouteLength.getMeter() - headDistanceToNextRoute;
			} else {
				// After head of train
				if (headDistanceToNextRoute >= 0) {
					headDistanceToNextRoute += partialRouteLength.getMeter();
				} else {
					// The route behind the head of train
					headDistanceInOR += partialRouteLength.getMeter();
				}
			}
		}

		// A cumulative release distance: after adding a route's length, it is how far the head
		// must travel until the tail clears that route. Example: 200 m train, 150 m behind the
		// head, first route 100 m gives 50 + 100 = 150 m.
		double releaseDistanceInMeter = trainLength.getMeter() - headDistanceInOR;
		for (IInfrastructureResource resource : train.getOccupiedResources()) {
			PartialRoute partialRoute = ((PartialRouteResource) resource).getPartialRoute();
			Time grantTime = resource.getGrantTime();
			// Falls back to the train's recorded grant time when the resource has none.
			if(grantTime == null) {				
				grantTime = train.getGrantTime(resource);  
			}
			// Total length of required resources (contain no safe distance
			// [trainLength-headDistanceInOR]) from end of training
			releaseDistanceInMeter = releaseDistanceInMeter + partialRoute.getPath().getLength().getMeter();
			// A route whose release distance is not positive is already cleared by the tail and is
			// left out. Distances beyond the course are capped at its end.
			if (releaseDistanceInMeter > 0) {									
				Time releaseTime = course.getDynamics(releaseDistanceInMeter > totalCourseLength.getMeter() ? totalCourseLength
						: Length.fromMeter(releaseDistanceInMeter), false).getTime();
				blockingTimeStairway.add(PartialRouteResource.create(partialRoute, grantTime, releaseTime));	
			}
		}
				
		List<IInfrastructureResource> resourceBeforeRoute = new ArrayList<>();
		resourceBeforeRoute.addAll(train.getOccupiedResources());
		LinkPath lastRoutePath = null;
		for (List<IInfrastructureResource> routeResources : train.getMaximumRequiredResourcesInPartialReleasing()) {
			// All resources of one group share the grant time computed from the distance ahead of
			// the head to the group's start.
			Time grantTime = getGrantTime(routeResources, lastRoutePath, train, course, headDistanceToNextRoute);	
			LinkPath routePath = LinkPath.create();
			for (IInfrastructureResource resource : routeResources) {
				PartialRoute partialRoute = ((PartialRouteResource) resource).getPartialRoute(); 
								
				releaseDistanceInMeter = releaseDistanceInMeter + partialRoute.getPath().getLength().getMeter();
				// Keeps the distance to the start of the next group current while the group's
				// resources are added.
				headDistanceToNextRoute = headDistanceToNextRoute + partialRoute.getPath().getLength().getMeter();																 				
				Time releaseTime = course.getDynamics(releaseDistanceInMeter > totalCourseLength.getMeter() ? totalCourseLength
						: Length.fromMeter(releaseDistanceInMeter), false).getTime();
				blockingTimeStairway.add(PartialRouteResource.create(partialRoute, grantTime, releaseTime));		
				routePath.append(partialRoute.getPath());
			}

			resourceBeforeRoute.addAll(routeResources);
			lastRoutePath = routePath;
		}

		return blockingTimeStairway;
	}

	private Time getGrantTime(List<IInfrastructureResource> routeResources, LinkPath lastRoutePath, AbstractTrainSimulator train,
			Course course, double distanceInMeter) {
		Length distance = train.getDistanceForGrantingResources(routeResources);
		// The grant point is the request distance before the group's start along the course. A
		// negative result is clamped to 0, giving the course's initial time. Example: group starts
		// 800 m ahead, request distance 1000 m, grant at 0 m.
		double grantMeter = distanceInMeter - distance.getMeter();
		if (grantMeter < 0) {
			grantMeter = 0;											
		}
		return course.getDynamics(Length.fromMeter(grantMeter), true).getTime();
	}

	private Duration getDelay(Course courseSegment, TripElement tripElement) {
		// Uses the dynamics at the operational point's first occurrence in the segment and the
		// difference between that time and the planned departure time.
		TrainDynamics status = courseSegment.getDynamicsByFirstObject(tripElement.getOperationalPoint(), true);
		return status.getTime().getDifference(tripElement.getDepartureTime());		
	}
}
