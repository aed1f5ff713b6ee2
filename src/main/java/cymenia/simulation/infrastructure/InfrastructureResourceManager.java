package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cymenia.dispatching.AbstractDispatchingSystem;
import cymenia.dispatching.FCFSDispatchingSystem;
import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.ConflictType;
import cymenia.dispatching.conflict.DeadlockConflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.PendingChain;
import cymenia.dispatching.conflict.PendingStatus;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.dispatching.swarm.SIDispatchingSystem;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.deadlock.Banker;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResult;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.logs.InfrastructureOccupancyAndPendingLogger;
import cymenia.simulation.logs.RequestLogger;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * controls whole infrastructure system, assign occupancy, manages ingresses/egress of trains
 * 
 * controlling with speed profile of train is in the train package
 *
 */
public class InfrastructureResourceManager {

	/**
	 * Field initializers run before this body, so trainRunPredictor is already set when it is
	 * passed to SIDispatchingSystem.getInstance.
	 */
	InfrastructureResourceManager(IEventManager eventManager) {
		this.eventManager = eventManager;
		allocationMap = new LinkedHashMap<InfrastructureElement, IInfrastructureElementAllocation>();
		pendingRequestMap = new LinkedHashMap<AbstractTrainSimulator, RequestResourceEvent>();
		activeTrainSet = new LinkedHashSet<AbstractTrainSimulator>();
		requestLogger = new RequestLogger();
		// initialize dispatching system
		dispatchingSystem = SIDispatchingSystem.getInstance(trainRunPredictor);
	}
	
	/**
	 * A given system is ignored whenever one is already set.
	 */
	void setDispatchingSystem(AbstractDispatchingSystem dispatchingSystem) {
		// if the dispatching system was not initialized from constructor, set the given one
		if (this.dispatchingSystem == null)
			this.dispatchingSystem = dispatchingSystem;
	}
	
	/**
	 * process the train/machine request for infrastructure resources
	 * 
	 * @param requestEvent
	 */
	public void processRequestEvent(RequestResourceEvent requestEvent) {
		
		// Trace output only for the train whose number equals traceNumber.
		if (requestEvent.getSource().getTrain().getNumber().equals(traceNumber))
			System.out.println(requestEvent);
		
		// Replaces any earlier pending request of the same train; a train has at most one pending
		// request.
		pendingRequestMap.put(requestEvent.getSource(), requestEvent);
		requestEvent.getSource().getTrain().pend();
		processPendingRequests(requestEvent.getScheduleTime());
	}

	/**
	 * process the train/machine release for infrastructure resources
	 * 
	 * @param releaseEvent
	 */
	public void processReleaseEvent(ReleaseResourceEvent releaseEvent) {
		
		if (releaseEvent.getSource().getTrain().getNumber().equals(traceNumber))
			System.out.println(releaseEvent);
		
		// Occupancy is released first so that the predictor updates and the pending requests
		// processed below see the freed edges.
		release(releaseEvent.getSource(), releaseEvent.getResource());
		releaseEvent.getSource().releasePartialRoute(releaseEvent);
		
		trainRunPredictor.updateBlockingTimeStairwayForReleasedResource(releaseEvent.getSource(), releaseEvent.getResource());
		trainRunPredictor.updateConflictsForReleasedResource(releaseEvent.getSource(), releaseEvent.getResource());
		dispatchingSystem.removeDispatchingDecisionForReleasedResource(releaseEvent.getSource(), releaseEvent.getResource());
		
		occupancyAndPendingLogger.logOccupancy(releaseEvent.getSource(), releaseEvent.getResource(),
				releaseEvent.getSource().getGrantTime(releaseEvent.getResource()), releaseEvent.getScheduleTime());
		processPendingRequests(releaseEvent.getScheduleTime());
	}
	/**
	 * process all pending requests
	 * 
	 * @param time
	 */
	public boolean processPendingRequests(Time time) {
		// get request feasibles according to occupancy
		List<RequestResourceEvent> feasibleRequests = getFeasibleRequestesAccordingToOccupancy(time);
		// get request feasibles according to scheduled arrivals against the active trains with higher priorities
		feasibleRequests = getFeasibleRequestesAccordingToDispatching(feasibleRequests, time);
		// if there is no feasible request exit the process
		if (feasibleRequests.size() == 0) 
			return false;
		
		// get all involved trains
		Set<AbstractTrainSimulator> allInvolvedTrains = getAllInvolvedTrains(feasibleRequests);
		
		// preform deadlock test for all feasible requests
		List<DeadlockTestResult> passedResults = getPassedResultsWithDeadlockTest(feasibleRequests, allInvolvedTrains, time);
		
		// issue movement authority for the feasible requests based on dispatching system
		boolean isIssued = issueMovementAuthorities(passedResults, allInvolvedTrains, time) ;
		
		// update train run predictor according to the current pending and blocking state
		updateBlockingTimeForPendingRequests(time);
		
		return isIssued;
	}
	
	/**
	 * get all involved trains from requests and active trains
	 * 
	 * @param feasibleRequests
	 * @return
	 */
	private Set<AbstractTrainSimulator> getAllInvolvedTrains(List<RequestResourceEvent> feasibleRequests) {
		Set<AbstractTrainSimulator> allInvolvedTrains = new HashSet<AbstractTrainSimulator>();
		allInvolvedTrains.addAll(activeTrainSet);
		for (RequestResourceEvent request : feasibleRequests) {
			// Trains with status 0 are added only through their request; granted trains come from
			// activeTrainSet.
			if (request.getSource().getTrain().getStatus() == 0)
				allInvolvedTrains.add(request.getSource());
		}
		return allInvolvedTrains;
	}
	
	/**
	 * get the request list with preserving occupancy constraint
	 * 
	 * @param time
	 * @return
	 */
	private List<RequestResourceEvent> getFeasibleRequestesAccordingToOccupancy(Time time) {
		List<RequestResourceEvent> feasibleRequests = new ArrayList<RequestResourceEvent>();
		for (RequestResourceEvent requestEvent : pendingRequestMap.values()) {
			// get occupancy conflict
			OccupancyConflict occupancyConflictState = getOccupancyConflict(requestEvent.getRequestedResources(), requestEvent.getSource());
			// if there is no conflict, add to the feasible requests
			if (occupancyConflictState == null) {
				// A request is tested at once the first time; after that it is re-tested only when
				// deadlockTestInterval (60 s) has passed since its last deadlock test. Example:
				// last test at 10:00:00 makes it eligible again from 10:01:00.
				if (requestEvent.getLastDeadlockTestTime() == null)
					feasibleRequests.add(requestEvent);
				// pass test according to deadlock test time interval
				else if (time.compareTo(requestEvent.getLastDeadlockTestTime().add(deadlockTestInterval)) >= 0) {
					feasibleRequests.add(requestEvent);
				}
			} 
			// otherwise set the processing result
			else {
				// Conflicting requests are marked on every pass, regardless of the deadlock test
				// interval.
				requestEvent.setProcessingResult(RequestResult.create(time, occupancyConflictState));
				requestEvent.getSource().setPendingStatus(PendingStatus.OCCUPANCY);
			}
		}
		
		return feasibleRequests;
	}
	
	/**
	 * get the request list with preserving scheduling constraint
	 * 
	 * @param requests
	 * @param time
	 * @return
	 */
	private List<RequestResourceEvent> getFeasibleRequestesAccordingToDispatching(List<RequestResourceEvent> requests, Time time) {
		List<RequestResourceEvent> feasibleRequests = new ArrayList<RequestResourceEvent>();
		for (RequestResourceEvent requestEvent : requests) {
			// get conflicts for dispatching wait
			List<OccupancyConflict> conflictsForDispatchingWait = dispatchingSystem.getConflictsForDispatchingWait(requestEvent.getSource(), requestEvent.getRequestedResources());
			boolean dispatchingWait = false;
			// if there is at least 1 conflict
			if (conflictsForDispatchingWait != null && conflictsForDispatchingWait.size() > 0) {
				for (OccupancyConflict conflict : conflictsForDispatchingWait) {
					// get latest request for the higher priority train that has higher scheduled priority
					RequestResourceEvent highPriorityRequest = pendingRequestMap.get(conflict.getOtherAttribute(requestEvent.getSource()).getTrainSimulator());
					// if we have such a request and it was processed before, set the dispatchingWait
					if (highPriorityRequest != null && highPriorityRequest.getLastResult() != null) {
						// check further
						AbstractTrainSimulator furtherHighPriorityTrain = highPriorityRequest.getSource();
						Set<AbstractTrainSimulator> occupierSet = new HashSet<AbstractTrainSimulator>();
						// put the request train a place to avoid circular-reference
						occupierSet.add(requestEvent.getSource());
						// Walks the chain of blocking trains starting at the higher priority one.
						// It waits if a train in the chain has no pending request, or has one that
						// was never processed. It does not wait if the chain ends in a deadlock or
						// loops back to a train already seen.
						while (furtherHighPriorityTrain != null) {
							// get latest request for the higher priority train
							RequestResourceEvent pendingRequest = pendingRequestMap.get(furtherHighPriorityTrain);
							// if there is no request, there is no possiblity to extend
							if (pendingRequest == null) {
								dispatchingWait = true;
								break;
							}
							// if there is a request but it was not processed before, there is no possiblity to extend
							RequestResult resultOfPendingRequest = pendingRequest.getLastResult();
							if (resultOfPendingRequest == null) {
								dispatchingWait = true;
								break;
							}
							// if it is blocked dut to deadlock, no need for further checking
							if (resultOfPendingRequest.getConflict().getConflictType() == ConflictType.DEADLOCK) {
								// A deadlock further along means waiting gives no benefit, so the
								// loop leaves with dispatchingWait still false and the request
								// stays feasible.
								break;
							}
							
							// check occupancy conflict
							if (resultOfPendingRequest.getConflict().getConflictType() == ConflictType.OCCUPANCY) {
								// stop if it is a circular-reference 
								if (occupierSet.contains(resultOfPendingRequest.getConflict().getOccupier()))
									break;
								// Follow the occupier that blocks this train; occupierSet starts
								// with the requesting train so a chain leading back to it stops
								// the walk.
								furtherHighPriorityTrain = resultOfPendingRequest.getConflict().getOccupier();
								occupierSet.add(furtherHighPriorityTrain);
							}
						}
					}
					// if some active trains ago depot for maintenance or something 
					else {
						// The higher priority train has no pending request or none processed yet,
						// so this request waits for it.
						dispatchingWait = true;
					}

					// The first conflict that requires waiting is recorded, and the remaining
					// conflicts are not checked.
					if (dispatchingWait) {
						requestEvent.setProcessingResult(RequestResult.create(time, conflict));
						requestEvent.getSource().setPendingStatus(PendingStatus.DISPATCHING);
						break;
					}
				}
			}
			
			// add to feasible list if it is not pending for dispatching
			if (!dispatchingWait)
				feasibleRequests.add(requestEvent);
		}
		
		return feasibleRequests;
	}

	/**
	 * performs deadlock test with thread for feasible requests
	 * 
	 * @param feasibleRequests
	 * @param allInvolvedTrains
	 * @param time
	 * @return
	 */
	private List<DeadlockTestResult> getPassedResultsWithDeadlockTest(List<RequestResourceEvent> feasibleRequests,
			Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
		List<DeadlockTestResult> passedResults = new ArrayList<DeadlockTestResult>();
		
		// create thread pools and futures
		ExecutorService pool = Executors.newFixedThreadPool(feasibleRequests.size());
		List<Future<DeadlockTestResult>> futures = new ArrayList<Future<DeadlockTestResult>>();
		for (int i = 0; i < feasibleRequests.size(); i++) {
			RequestResourceEvent requestEvent = feasibleRequests.get(i);
			// get banker instances which is callable for deadlock test
			Banker deadlockTester = Banker.getInstance(requestEvent, allocationMap, getOtherInvolvedTrains(allInvolvedTrains, requestEvent.getSource()), time);
			futures.add(pool.submit(deadlockTester));
		}
		// shutdown lets the submitted tests finish; future.get below blocks until each result is
		// available, in submission order.
		pool.shutdown();
		
		// get results and sort by passed or not
		for (Future<DeadlockTestResult> future : futures) {
			try {
				DeadlockTestResult result = future.get();
				if (result != null) {
					if (!result.isDeadlock())
						passedResults.add(result);
					else {
						result.getRequestEvent().setProcessingResult(RequestResult.create(time, DeadlockConflict.getInstance(result)));
						result.getRequestEvent().getSource().setPendingStatus(PendingStatus.DEADLOCK);
					}
				}
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		}
		
		return passedResults;
	}
	
	/**
	 * issue movement authorities for the accepted requests
	 * 
	 * @param passedResults
	 * @param allInvolvedTrains
	 * @param time
	 * @return
	 */
	private boolean issueMovementAuthorities(List<DeadlockTestResult> passedResults,
			Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
		boolean hasIssued = false;
		// choices of sorting is processed by the dispatching system
		List<DeadlockTestResult> filteredAndsortedResults = dispatchingSystem.filterAndSortPassedResults(passedResults, time);
		// issue movement authorities to the sorted results
		for (DeadlockTestResult preTestResult : filteredAndsortedResults) {
			
			// [SYNCHRONIZE UNIT 1] : deadlock test for more than one acceptable result is required;
			//                        firstly, processed deadlock test result may get worse;
			//                        secondly, the scheduled priorities that are previously determined may not be granted;
			// [WARNING] : after sync, there must be warranted that the deadlock test will return true;
			//             if the test fails, the results will give wrong data!!
			
			RequestResourceEvent requestEvent = preTestResult.getRequestEvent();
			DeadlockTestResult result = preTestResult;
			// Once any authority has been granted in this pass, the allocation map has changed, so
			// the parallel result from getPassedResultsWithDeadlockTest can be stale; every later
			// request is re-tested synchronously against the current allocations.
			if (hasIssued) {
				Banker deadlockTester = Banker.getInstance(requestEvent, allocationMap, getOtherInvolvedTrains(allInvolvedTrains, requestEvent.getSource()), time);
				result = deadlockTester.testDeadlock();
				if (result.isDeadlock()) {
					requestEvent.setProcessingResult(RequestResult.create(time, DeadlockConflict.getInstance(result)));
					result.getRequestEvent().getSource().setPendingStatus(PendingStatus.DEADLOCK);
					continue;
				}
			}
			
			// change priorities to conflict resources based on scheduled operations
			
			if (requestEvent.getSource().getTrain().getNumber().equals("72583")) {
				String s = "";
				s = "";
			}
			// The dispatching system may still reserve the resources for another train; the
			// request is then pended as an occupancy conflict.
			OccupancyConflict conflictInK = dispatchingSystem.dispatchToOccupy(requestEvent, allInvolvedTrains, time);
			if (conflictInK != null) {
				requestEvent.setProcessingResult(RequestResult.create(time, conflictInK));
				requestEvent.getSource().setPendingStatus(PendingStatus.OCCUPANCY);
				continue;
			}
			
			// [SYNCHRONIZE UNIT 2] : assumed that deadlock test invoked before still passes even if the scheduled priorities were changed
			//                        because dispatching system uses only these priorities which are already used for deadlock test
			// [WARNING]  : after sync, there must be warranted that the deadlock test will return true;
			//              if the test fails, the results will give wrong data!!
			
			MovementAuthority ma = grantMovementAuthority(requestEvent.getScheduleTime(), time, 
					getResourcesForMA(requestEvent, result), requestEvent.getSource());
			// The request stays in pendingRequestMap with its previous result, and hasIssued is
			// not set.
			if (ma == null)
				continue;
			// Only granted requests leave the pending map; conflicting ones stay and are retried
			// on the next request or release.
			pendingRequestMap.remove(requestEvent.getSource());
			if (requestEvent.getSource().getTrain().getStatus() == 0) {
				activeTrainSet.add(requestEvent.getSource());
			}
	
			// update occupied resource for train based on dispatching rules
			boolean isUpdateRequired = dispatchingSystem.isUpdateRequired(requestEvent.getSource(), requestEvent.getRequestedResources(), time);
			if (isUpdateRequired) {
				trainRunPredictor.updateBlockingTimeStairway(requestEvent.getSource(), allInvolvedTrains, time);
				dispatchingSystem.getClass().equals(FCFSDispatchingSystem.class);
			}
			
			// A result with no conflict marks the request as granted.
			requestEvent.setProcessingResult(RequestResult.create(time, null));
			requestEvent.getSource().setPendingStatus(PendingStatus.NONE);
			
			// send movement authority to train
			MovementAuthorityGrantedEvent maEvent = MovementAuthorityGrantedEvent.creat(ma, requestEvent.getSource());
			LinkedHashMap<Conflict, Duration> pendingDetails = requestEvent.getPendingDetails();
			requestLogger.log(time, requestEvent);
			
			trainRunPredictor.logPendingDetails(requestEvent.getScheduleTime(), pendingDetails);
			occupancyAndPendingLogger.logPendingDetails(requestEvent.getSource(), pendingDetails, requestEvent.getScheduleTime(), time);
			dispatchingSystem.updatePendingTime(requestEvent, pendingDetails, time);
			eventManager.raiseEventToTrain(maEvent);
			hasIssued = true;
			
		}
		return hasIssued;
	}
	
	/**
	 * update blocking state by the pending trains in intervals of 60 seconds
	 * 
	 * @param time
	 */
	private void updateBlockingTimeForPendingRequests(Time time) {
		// Runs on the first call and afterwards only when the difference is strictly above 60 s;
		// exactly 60 s does not refresh.
		if (lastUpdateForPending == null ||  time.getDifference(lastUpdateForPending).getTotalSecond() > 60.0) {
			for (RequestResourceEvent event : pendingRequestMap.values()) {
				trainRunPredictor.updateBlockingTimeStairwayWithPending(event, lastUpdateForPending, time);
			}
			lastUpdateForPending = Time.getInstance(time);
		}
	}
	
	/**
	 * returns the accepted resources, depending on the deadlock test result
	 * 
	 * @param requestEvent
	 * @param result
	 * @return
	 */
	private List<IInfrastructureResource> getResourcesForMA(RequestResourceEvent requestEvent, DeadlockTestResult result) {
		List<IInfrastructureResource> resourcesForMA = requestEvent.getRequestedResources();
		// if the last feasible resources is not null and it does not equals to maximum requested resources
		if (result.getLastFeasibleResource() != null && !requestEvent.getRequestedResources().contains(result.getLastFeasibleResource())) {
			// collect resources another and break after appending the last feasible resource
			// [WARNING] the maximum requeseted resources must be inserted in shortest path sequence
			resourcesForMA = new ArrayList<IInfrastructureResource>();
			for (IInfrastructureResource resource : requestEvent.getSource().getMaximumRequiredResources()) {
				resourcesForMA.add(resource);
				if (resource.equals(result.getLastFeasibleResource()))
					break;
			}
		}
		return resourcesForMA;
	}
	
	/**
	 * returns the first occupancy conflict of the given resources against the other occupiers, or null
	 * 
	 * @param resources
	 * @param requester
	 * @return
	 */
	private OccupancyConflict getOccupancyConflict (List<IInfrastructureResource> resources, AbstractTrainSimulator requester) {
		for (IInfrastructureResource requestedResource : resources) {
			for (LinkEdge edge : requestedResource.getPath().getEdges()) {
				// Zero-length edges are ignored for occupancy.
				if (edge.getLength().getMeter() == 0)
					continue;
				// get allocation object from map
				IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
				if (allocation != null) {
					for (AbstractTrainSimulator occupier : allocation.getOccupiers(edge)) {
						// The requester's own occupancy never conflicts with itself.
						if (!occupier.equals(requester)) {
							// Every resource held by the occupier is compared, not only the one on
							// this edge; the first overlap found is returned.
							for (IInfrastructureResource occupiedResource : occupier.getOccupiedResources()) {
								OverlapType overlapType = requestedResource.getOverlapType(occupiedResource); 
								if (!overlapType.equals(OverlapType.NONE)) {
									TrainAttribute trainAttribute = TrainAttribute.getInstance(requester, requestedResource);
									TrainAttribute otherTrainAttribute = TrainAttribute.getInstanceOccupied(occupier, occupiedResource);
									return OccupancyConflict.createOccupancyConflictState(overlapType, otherTrainAttribute, trainAttribute);
								}
							}
						}
					}			
				}
			}
		}
		return null;
	}
	
	/**
	 * returns the trains that are involved in the movement authority of the requester tran
	 * 
	 * @param allInvolvedTrains
	 * @param requester
	 * @return
	 */
	private Set<AbstractTrainSimulator> getOtherInvolvedTrains(Set<AbstractTrainSimulator> allInvolvedTrains, AbstractTrainSimulator requester) {
		// [WARNING] only use this sort of algorithm to trains that is going to execute deadlock check! since it uses a repetitive structure
		Set<AbstractTrainSimulator> involvedTrains = new HashSet<AbstractTrainSimulator>();
		Set<InfrastructureElement> involvedJunctions = new HashSet<InfrastructureElement>();
		// The requester is always in the result, even when it is not in allInvolvedTrains.
		involvedTrains.add(requester);
		involvedJunctions.addAll(requester.getInvolvedJunctions());
		boolean hasNewTrainFound = true;
		// Builds the transitive closure over shared junctions. Example: the requester shares J1
		// with T2 and T2 shares J2 with T3, so T3 is included without touching J1. It stops when
		// every train is included or a full pass adds none.
		while (involvedTrains.size() != allInvolvedTrains.size() && hasNewTrainFound) {
			hasNewTrainFound = false;
			for (AbstractTrainSimulator train : allInvolvedTrains) {
				if (!involvedTrains.contains(train)) {
					boolean hasCommonJunctionFound = false;
					for (InfrastructureElement junction : train.getInvolvedJunctions()) {
						if (involvedJunctions.contains(junction)) {
							involvedTrains.add(train);
							hasCommonJunctionFound = true;
							hasNewTrainFound = true;
							break;
						}
					}
					if (hasCommonJunctionFound)
						involvedJunctions.addAll(train.getInvolvedJunctions());
				}
			}
		}
		return involvedTrains;
	}
	
	/**
	 * remove the trains which have terminated from active trains map
	 * 
	 * @param event
	 */
	public void processTrainTerminateEvent(TrainTerminateEvent event) {
		// Occupancy is not released here; only the active, pending and dispatching-wait entries
		// are removed.
		activeTrainSet.remove(event.getTerminatedTrain());
		pendingRequestMap.remove(event.getTerminatedTrain());
		dispatchingSystem.removeTerminatedTrainFromWaitMap(event.getTerminatedTrain());
	}
	
	public IInfrastructureElementAllocation getInfrastructureElementAllocation(InfrastructureElement element) {
		return allocationMap.get(element);
	}
		
	
	/**
	 * returns infrastructure resource occupancy logger records
	 * 
	 * @return
	 */
	public InfrastructureOccupancyAndPendingLogger getOccupancyAndPendingLogger() {
		return occupancyAndPendingLogger;
	}
	
	/**
	 * returns infrastructure resource requests logger
	 * 
	 * @return
	 */
	RequestLogger getRequestLogger() {
		return requestLogger;
	}
		
	/**
	 * returns instance of the granted movement authority of the given link path
	 * 
	 * @param requestTime
	 * @param grantTime
	 * @param resources
	 * @param requester
	 * @return
	 */
	private MovementAuthority grantMovementAuthority(Time requestTime, Time grantTime, List<IInfrastructureResource> resources, AbstractTrainSimulator requester) {
		// collect all paths and append sequential
		LinkPath maPath = LinkPath.create();
		for (IInfrastructureResource resource : resources) {
			// All paths are appended before anything is occupied, so a failed append leaves the
			// allocations unchanged and the request stays pending.
			if (!maPath.append(resource.getPath())) {
				// can create error if append is failed
				return null;
			}
		}
		
		for (IInfrastructureResource grantedResource : resources) {
			occupy(requester, grantedResource);
		}
		
		MovementAuthority ma = requester.getMovementAuthority();
		// if there is a ma get extend, else create
		if (ma != null) {
			// An existing authority is extended; otherwise a new one starts at the original
			// request time.
			ma.extend(maPath, grantTime);
		} else {
			ma = MovementAuthority.create(requestTime, grantTime, maPath);
		}
		
		// Expects a non-empty list; the last resource is handed to the train as the end of the
		// granted authority.
		requester.grantRequestedMA(ma, resources.get(resources.size() - 1));

		return ma;
	}
	
	/**
	 * releases the resource help by the occupier train
	 * 
	 * @param occupier
	 * @param resource
	 */
	private void release (AbstractTrainSimulator occupier, IInfrastructureResource resource) {
		for (LinkEdge edge : resource.getPath().getEdges()) {
			// get allocation object from allocation map
			IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
			// if there is not allocated resource, no need for release
			// [WARNING] : release method does not check the connection between track-track and track-junction !!!
			if (allocation != null) {
				// Edges without an allocation are skipped.
				allocation.release(occupier, edge);
			}
		}
	}

	/**
	 * occupies the given resource for the given train
	 * 
	 * @param occupier
	 * @param resource
	 */
	private void occupy(AbstractTrainSimulator occupier, IInfrastructureResource resource) {
		for (LinkEdge edge : resource.getPath().getEdges()) {
			// get allocation object from allocation map
			IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
			// if there is no allocation for the resource, create new and append to the map
			if (allocation == null) {
				InfrastructureElement element = edge.getLink().getInfrastructureElement();
				if (element instanceof Track) {
					allocation = TrackAllocation.create((Track)element);
				} else {
					allocation = JunctionAllocation.create(element);
				}
				this.allocationMap.put(element, allocation);
			}
			allocation.occupy(occupier, edge);
		}
	}
	
	public List<PendingChain> getPendingChains() {
		return trainRunPredictor.getPendingChains();
	}

	public Map<Conflict, List<Conflict>> getDeadlockLoops() {
		Map<Conflict, List<Conflict>> loops = new HashMap<Conflict, List<Conflict>>();
		List<Conflict> conflicts = new ArrayList<Conflict>();
		// Only the last result of each pending request is used as a chain link.
		for (RequestResourceEvent request : pendingRequestMap.values()){
			RequestResult lastResult = request.getLastResult();
			if (lastResult != null && lastResult.getConflict() != null){
				conflicts.add(lastResult.getConflict());
			}
		}
		for (Conflict checkedConflict : conflicts) {
			
			List<Conflict> loop = new ArrayList<Conflict>();
			HashSet<AbstractTrainSimulator> pendingRequesters = new HashSet<AbstractTrainSimulator>();
			loop.add(checkedConflict);
			pendingRequesters.add(checkedConflict.getRequester());
			AbstractTrainSimulator occupier = checkedConflict.getOccupier();
			checkedConflict = findFurtherConflict(conflicts, occupier);
			while (checkedConflict != null) {
				loop.add(checkedConflict);
				pendingRequesters.add(checkedConflict.getRequester());
				// The chain is closed once an occupier is already a requester in it; otherwise it
				// ends when no further conflict exists, and no loop is recorded.
				if (pendingRequesters.contains(checkedConflict.getOccupier()))
					break;
				checkedConflict = findFurtherConflict(conflicts, checkedConflict.getOccupier());
			}
			if (checkedConflict != null) {
				int loopIndex = 0;
				for (Conflict conflict : loop) {
					if (conflict.getRequester().equals(checkedConflict.getOccupier()))
						break;
					loopIndex++;
				}
				// Trims the chain to the actual cycle. Example: A waits on B, B on C, C on B gives
				// [A-B, B-C, C-B]; the closing occupier is B, so the loop is [B-C, C-B].
				loop = loop.subList(loopIndex, loop.size());
				// Every member of a cycle produces the same trimmed loop, and it is keyed by the
				// conflict whose occupier was granted most recently, so the same cycle found from
				// each member lands on one key.
				loops.put(getConflictWithLastGrantedOccupier(loop), loop);
			}
		}		
		return loops;
	}

	private Conflict findFurtherConflict(List<Conflict> conflicts,
			AbstractTrainSimulator occupier) {
		for (Conflict conflict : conflicts) {
			// Returns the first conflict whose requester is the given occupier, or null.
			if (conflict.getRequester().equals(occupier))
				return conflict;
		}
		return null;
	}

	private Conflict getConflictWithLastGrantedOccupier(List<Conflict> loop) {
		Time time = null;
		Conflict result = null;
		for (Conflict conflict : loop) {
			// Strictly later wins, so on equal grant times the earlier conflict in the loop is
			// kept.
			if (time == null || conflict.getOccupier().getMovementAuthority().getLastGrantTime().compareTo(time) > 0) {
				time = conflict.getOccupier().getMovementAuthority().getLastGrantTime();
				result = conflict;
			}
		}
		return result;
	}

	private String traceNumber = "-1";
	private AbstractDispatchingSystem dispatchingSystem;
	private TrainRunPredictor trainRunPredictor = new TrainRunPredictor();
	private IEventManager eventManager;
	private RequestLogger requestLogger;
	private InfrastructureOccupancyAndPendingLogger occupancyAndPendingLogger = new InfrastructureOccupancyAndPendingLogger();
	private Duration deadlockTestInterval = Duration.fromTotalSecond(60.0);
	private Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap;		// allocation map for control
	private Map<AbstractTrainSimulator, RequestResourceEvent> pendingRequestMap;			// request map for pending trains 
	private Time lastUpdateForPending = null;											// to control pending time is changing
	private Set<AbstractTrainSimulator> activeTrainSet = new HashSet<AbstractTrainSimulator>();			// active train set to consider for deadlock test
	
}
