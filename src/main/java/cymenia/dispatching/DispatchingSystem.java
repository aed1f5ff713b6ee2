/*
 * Decides which resource requests that already passed the deadlock test may be granted together in
 * one step, and which are held back. DispatchAllPassedRequests walks the passed results in order.
 * When more than one train is involved, it asks dispatchSingleRequest for a decision. That method
 * finds predicted occupancy conflicts through the TrainRunPredictor, builds a MicroState, offers
 * an occupy and a give-up action, and lets the IDispatchingService choose. A give-up withholds the
 * request; any other request is still checked for overlaps against requests accepted earlier. The
 * predictor and logger are set only in initialize, and messages go out only if setDispComm(true)
 * was called before initialize.
 */
package cymenia.dispatching;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jms.JMSException;

import cymenia.activemq.messages.dispatching.DispatchingMessage;
import cymenia.activemq.messages.dispatching.MessageTopics;
import cymenia.activemq.messages.dispatching.OccupancyMessage;
import cymenia.activemq.messages.dispatching.TopicMessage;
import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.ActionToGiveup;
import cymenia.dispatching.actions.ActionToOccupy;
import cymenia.dispatching.actions.MicroState;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.dispatching.conflict.PendingStatus;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResult;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class DispatchingSystem {
	
	protected IDispatchingService dispatchingService;
	
	protected TrainRunPredictor trainRunPredictor;
	protected DispatchingLogger dispatchingLogger;
	
	protected DispatchingSystem(IDispatchingService dispatchingService) {
		this.dispatchingService = dispatchingService;
	}
	
	/**
	 * Returns the results that can be granted together. A held-back result gets a RequestResult
	 * carrying its conflict, and its train is set to DISPATCHING. Order matters: a result early in
	 * passedResults is accepted first, so a later result that overlaps it is the one withheld.
	 */
	public List<DeadlockTestResult> DispatchAllPassedRequests(List<DeadlockTestResult> passedResults, 
			Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
		List<DeadlockTestResult> dispatchingResults = new ArrayList<>();
		for (DeadlockTestResult result : passedResults) {
			//涉及多列列车时，进行调度决策
			if (allInvolvedTrains.size() > 1) {		
				// A null action means no concerned conflict or no decision. In that case the
				// request falls through to the overlap check, and a message is still sent with
				// index 0.
				Action dispatchingAction = dispatchSingleRequest(result.getRequestEvent(), 
						allInvolvedTrains, time);
				//发送调度信息
				sendDispatchingMessage(result.getRequestEvent(),time, dispatchingAction);
				if (dispatchingAction != null) {
					//动作类型1为放弃占用
					if (dispatchingAction.getActionType() == 1) {
						//暂时去除该Occupancy Conflict
						OccupancyConflict conflict = (OccupancyConflict) ((ActionToGiveup)dispatchingAction).getConflict();
						// A withheld request skips the check below, so it never enters
						// dispatchingResults and cannot block the requests after it.
						result.getRequestEvent().setProcessingResult
							(RequestResult.create(time, conflict));
						result.getRequestEvent().getSource().setPendingStatus(PendingStatus.DISPATCHING);
						continue;
					}
				}
			}
			// Runs for single-train steps, null actions and occupy decisions alike. Even a chosen
			// request must not overlap a result already accepted in this call.
			OccupancyConflict conflict = checkOccupancyConflict(result, dispatchingResults);
			//同当前可授权的结果仍然冲突，则仍进行故障记录
			if (conflict != null) {
				result.getRequestEvent().setProcessingResult
					(RequestResult.create(time, conflict));
				result.getRequestEvent().getSource().setPendingStatus(PendingStatus.DISPATCHING);
			}
			else {
				dispatchingResults.add(result);
			}
		}
		return dispatchingResults;
	}
	
	/**
	 * Returns null unless initialize created the communicator, which happens only when messaging
	 * was switched on beforehand.
	 */
	public List<TopicMessage> getReceivedMessages(){
		if(dispComm!=null) {
			return this.dispComm.getReceivedMessages();
		}
			
		return null;
	}
	
	public List<TopicMessage> getSentMessages(){
		if(dispComm!=null) {
			return this.dispComm.getSentMessages();
		}
			
		return null;
	}
	
	private void sendDispatchingMessage(RequestResourceEvent requestEvent, Time time, Action action) {
		// Time as milliseconds since 00:00:00, used as the message timestamp.
		long timestamp = (long)time.getDifference(Time.getInstance(0, 0, 0)).getTotalMilliSecond();
		
		// Expects at least one requested resource, and the first must be a PartialRouteResource,
		// or the cast fails. This runs even when messaging is off.
		int routeId = ((PartialRouteResource)requestEvent
				.getRequestedResources().get(0)).getPartialRoute().getRoute().getId();
				
		if(isDispCommOn) {
			try {
				int index=(action==null)?0:action.getIndex();
				this.dispComm.sendMessage(new DispatchingMessage(0,
						MessageTopics.SIRO_DISPATCHING,
						requestEvent.getSource().getTrain().getId(), routeId, timestamp,index));
			} catch (JMSException e) {
				e.printStackTrace();
			}	
		}
		
		
	}
	
	/**
	 * Compresses the train's predicted blocking-time stairway into one message per run of
	 * consecutive entries on the same route. Start is the first entry's grant time and release is
	 * the last entry's release time. Example: route 5 [10s–20s], route 5 [15s–30s], route 7
	 * [25s–40s] gives (5, 10000, 30000) and (7, 25000, 40000). A route that reappears later after
	 * a different one is sent again as a new run.
	 */
	public void  sendOccupancyMessages(Time time,AbstractTrainSimulator train) {
		if (isDispCommOn) {
			long timestamp = (long)time
					.getDifference(Time.getInstance(0, 0, 0)).getTotalMilliSecond();
			List<ResourceOccupancy> blockingTimeStairway
				= trainRunPredictor.getBlockingTimeStairway(train);
						
			try {
				int lastRouteId = -1;
				long start = -1, release = -1;
				for(ResourceOccupancy occupancy:blockingTimeStairway) {			
					int currentRouteId=((PartialRouteResource)occupancy.getResource()).getPartialRoute().getRoute().getId();
					if(lastRouteId!=currentRouteId) {
						// -1 means no run is open yet, so the first route change sends nothing.
						if(lastRouteId!=-1)	{
							this.dispComm.sendMessage(new OccupancyMessage(0,
									MessageTopics.SIRO_OCCUPANCY,
									train.getTrain().getId(), 
									lastRouteId, 
									timestamp, 
									start, 
									release));
						}		
						
						start=(long)occupancy.getGrantTime().getDifference(Time.getInstance(0, 0, 0)).getTotalMilliSecond();
						lastRouteId=currentRouteId;
					}
					
					release=(long)occupancy.getReleaseTime().getDifference(Time.getInstance(0, 0, 0)).getTotalMilliSecond();					
				}
				
				// Flushes the last open run; an empty stairway sends no message.
				if (lastRouteId != -1)
					this.dispComm.sendMessage(new OccupancyMessage(0,
						MessageTopics.SIRO_OCCUPANCY,
						train.getTrain().getId(), 
						lastRouteId, 
						timestamp, 
						start, 
						release));										
			}  catch (JMSException e) {
				e.printStackTrace();
			}			
		}	
	}
	
	/**
	 * The service gets the action type codes, not the actions, and returns a position in that
	 * list. That position selects the action that is recorded and logged. With two actions it must
	 * return 0 or 1.
	 */
	protected Action dispatchSingleRequest(RequestResourceEvent requestEvent, 
			Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
		List<OccupancyConflict> conflicts = findConcernedConflictsForRequest(requestEvent.getSource(), 
				allInvolvedTrains, requestEvent.getRequestedResources());
		if (conflicts.size() <= 0)
			return null;
		
		MicroState state = buildState(time, requestEvent.getSource(), conflicts);
		List<Action> actions = getPossibleActions(state, conflicts, requestEvent.getSource());
		List<Integer> actionIndexes = new ArrayList<>();
		for (Action action : actions) {
			actionIndexes.add(action.getActionType());
		}
		
		if (actions.size() > 0) {
			//outputConflict
			outputConflicts(requestEvent.getSource(), conflicts, time);
			
			int index = dispatchingService.determineAction(state, actionIndexes);
			dispatchingService.saveExperienceAndTraining(actions.get(index), time);
			//Action logging
			logAction(time, actions.get(index));
			return actions.get(index);
		}
		return null;
	}
	
	/**
	 * Hands the service a null action at this time; without a service, as in
	 * NoneDispatchingSystem, nothing happens.
	 */
	public void reset(Time time) {
		if (dispatchingService != null)
			dispatchingService.saveExperienceAndTraining(null, time);
	}
	
	/**
	 * Takes effect only if called before initialize, because the communicator is created there.
	 */
	public void setDispComm(boolean isOn) {
		this.isDispCommOn = isOn;
	}
	
	/**
	 * Prints one line: the requesting train's number, then the other train of every conflict. A
	 * train in several conflicts is listed several times.
	 */
	private void outputConflicts(AbstractTrainSimulator train, 
			List<OccupancyConflict> conflicts, Time time) {
		StringBuffer sb = new StringBuffer(time.toString() + " " + "Conflict trains: ");
		sb.append(train.getTrain().getNumber());
		sb.append("-> ");
		for (OccupancyConflict conflict : conflicts) {
			if (conflict.getFirstTrain() != train){
				sb.append(conflict.getFirstTrain().getTrain().getNumber());
				sb.append("; ");
			}
			if (conflict.getNextTrain() != train) {
				sb.append(conflict.getNextTrain().getTrain().getNumber());
				sb.append("; ");
			}
		}
		System.out.println(sb.toString());
		
	}
	
	/**
	 * Always yields exactly two actions: occupy, tied to the first conflict, and give up, tied to
	 * the conflict whose other train releases its resource latest. Example: releases at 08:10 and
	 * 08:05 tie the give-up to the 08:10 conflict; on equal times the earlier conflict wins. The
	 * caller guarantees conflicts is non-empty.
	 */
	private List<Action> getPossibleActions(MicroState state, List<OccupancyConflict> conflicts,
			AbstractTrainSimulator concernedTrain) {
		List<Action> actions = new ArrayList<>();
		actions.add(new ActionToOccupy(concernedTrain, state, conflicts.get(0)));
		OccupancyConflict latestConflict = null;
		for (OccupancyConflict conflict : conflicts) {
			if (latestConflict == null){
				latestConflict = conflict;
				continue;
			}
			if (conflict.getOtherAttribute(concernedTrain).getResourceOccupancy().getReleaseTime()
					.compareTo(latestConflict.getOtherAttribute(concernedTrain)
							.getResourceOccupancy().getReleaseTime()) > 0) {
				latestConflict = conflict;
			}
		}
		actions.add(new ActionToGiveup(concernedTrain, state, latestConflict));
		return actions;
	}
	
	/**
	 * 初始化调度器
	 * @param simulator 
	 * */
	public final void initialize(SingleSimulationManager simulator, 
			TrainRunPredictor predictor) {
		
		// Runs on every initialize. The logger and communicator are created once, but the service
		// is re-initialized with the simulator each time and started only if it is not running.
		trainRunPredictor = predictor;
		totalPendingSeconds = 0;
		
		if (dispatchingLogger == null) 
			dispatchingLogger = DispatchingLogger.getInstance();
		
		if (dispatchingService != null) {
			if (!dispatchingService.isStarted())
				dispatchingService.start();
			dispatchingService.initialize(simulator);
		}
		
		if(isDispCommOn && dispComm ==null) {
			dispComm = DispachingCommunicator.getInstance("PULSim_IKR_Comm");
			try {
				// A start failure is printed and ignored, and dispComm stays set.
				dispComm.start();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops the service and communicator but keeps the references, so a later initialize does not
	 * create a new communicator.
	 */
	public final void close() {
		if (dispatchingService != null)
			dispatchingService.stop();
		
		if(dispComm!=null)
			dispComm.stop();
	}
	
	/**
	 * 获取列车运行预测
	 * */
	public TrainRunPredictor getTrainRunPredictor() {
		return trainRunPredictor;
	}
	
	/**
	 * 记录调度过程
	 * */
	public void logAction(Time time, Action action) {
		// The time argument is not used.
		dispatchingLogger.logAction(action);
	}
	
	/**
	 * 记录等待资源分配的延误过程
	 * */
	public void logPendingNodesForGrantedRequest(AbstractTrainSimulator train, 
			List<PendingNode> pendingNodes) {
		dispatchingLogger.logPendingNodes(train, pendingNodes);
	}
	
	public void setPendingInSeconds(double pendingSeconds) {
		// Overwrites the total instead of adding to it.
		totalPendingSeconds = pendingSeconds;
	}
	
	public double getTotalPendingSeconds() {
		return totalPendingSeconds;
	}
	
	/**
	 * 获得时间段中的pending总时间
	 * */
	public double getTotalPendingSeconds(Time start, Time end) {
		double seconds = 0;
		for (PendingNode node: dispatchingLogger.getPendings()) {
			Time startTime = node.getHinderedTrain().getTripSection().getStartTime();
			Time endTime = node.getHinderedTrain().getTerminateTime();
			if (!((endTime.compareTo(start) >= 0 && endTime.compareTo(end) <= 0) || 
					startTime.compareTo(start) >= 0 && startTime.compareTo(end) <= 0)) {
				continue;
			}
			double durationSeconds = node.getDuration().getTotalSeconds();
			// Example: window starts 08:00 and a node starts 07:50 for 1200s. The 600s gap is
			// smaller than the duration, so 600s are removed, leaving 600s.
			if (node.getStartTime().compareTo(start) <= 0 && durationSeconds > 
			start.getDifference(node.getStartTime()).getTotalSeconds()) {
				durationSeconds -= start.getDifference(node.getStartTime()).getTotalSeconds();
			}
			// Example: window ends 09:00 and a node starts 08:55 for 600s. It ends 300s past the
			// window, so 300s are removed.
			if (node.getStartTime().add(node.getDuration()).compareTo(end) >= 0
					&& node.getStartTime().compareTo(end) <= 0) {
				durationSeconds -= node.getStartTime().add(node.getDuration()).
						getDifference(end).getTotalSeconds();
			}
			seconds += durationSeconds;	
		}
		return seconds;
	}
	
	public void outputLabels() {
		dispatchingLogger.outputLabelsForPendingTime();
	}
	
	private OccupancyConflict checkOccupancyConflict(DeadlockTestResult testedResult, 
			List<DeadlockTestResult> canBeGrantedResults) {
		// Compares what the tested request would use against what each accepted request would use.
		// The first overlap of any type yields a conflict, with the accepted train as first
		// (occupied) and the tested train next. The occupancies carry no times. An empty accepted
		// list returns null.
		List<IInfrastructureResource> testedResources = getResourcesForMA(testedResult.getRequestEvent(), testedResult);
		for (DeadlockTestResult grantedResult : canBeGrantedResults) {
			List<IInfrastructureResource> grantedResources = getResourcesForMA(grantedResult.getRequestEvent(), grantedResult);
			for (IInfrastructureResource grantedResource : grantedResources) {
				for (IInfrastructureResource requestedResource : testedResources) {
					OverlapType overlapType = requestedResource.getOverlapType(grantedResource);
					if (!overlapType.equals(OverlapType.NONE)) {
						AbstractTrainSimulator train = testedResult.getRequestEvent().getSource();
						AbstractTrainSimulator otherTrain = grantedResult.getRequestEvent().getSource();
						TrainAttribute trainAttribute = TrainAttribute.getInstance(train, 
								ResourceOccupancy.create(requestedResource, null, null));
						TrainAttribute otherTrainAttribute = TrainAttribute.getInstanceOccupied(otherTrain, 
								ResourceOccupancy.create(grantedResource, null, null));
						return OccupancyConflict.createOccupancyConflictState(
								overlapType, otherTrainAttribute, trainAttribute);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the requested resources unless the deadlock test's last feasible resource lies outside
	 * them. In that case it takes the train's maximum required resources up to and including that
	 * resource. Example: required [A, B, C, D], requested [A, B], last feasible C gives [A, B, C].
	 * If C is never found, the whole list is used.
	 */
	private List<IInfrastructureResource> getResourcesForMA(RequestResourceEvent requestEvent, DeadlockTestResult result) {
		List<IInfrastructureResource> resourcesForMA = requestEvent.getRequestedResources();
		if (result.getLastFeasibleResource() != null &&
				!requestEvent.getRequestedResources().contains(result.getLastFeasibleResource())) {
			resourcesForMA = new ArrayList<>();
			for (IInfrastructureResource resource : requestEvent.getSource().getMaximumRequiredResources()) {
				resourcesForMA.add(resource);
				if (resource.equals(result.getLastFeasibleResource())) {
					break;
				}
			}
		}
		return resourcesForMA;
	}
	
	/**
	 * Yields at most one conflict per other train, the first concerned overlap found. Only
	 * requested resources with a predicted occupancy are compared. The other train's required
	 * resources are scanned only until the first one without a prediction. All resources must be
	 * PartialRouteResource.
	 */
	protected List<OccupancyConflict> findConcernedConflictsForRequest(AbstractTrainSimulator train, 
			Set<AbstractTrainSimulator> allInvolvedTrains, List<IInfrastructureResource> requestedResources) {
				
		List<OccupancyConflict> conflicts = new ArrayList<>();
		
		for(AbstractTrainSimulator otherTrain : allInvolvedTrains) {
			boolean isConflictFound = false;
			//忽略同条线路上，后续列车对前车的资源
			if (train.equals(otherTrain) || alreadyOccupy(train, otherTrain)){
				continue;
			}
			for (IInfrastructureResource input : requestedResources) {
				if (isConflictFound) {
					break;
				}
				ResourceOccupancy occupancy = trainRunPredictor.getPredictedOccupancyResource(train, 
						((PartialRouteResource)input).getPartialRoute());
					
				if(occupancy==null) {
					continue;
				}
							
				for(IInfrastructureResource otherInput : otherTrain.getMaximumRequiredResources()) {
					ResourceOccupancy otherOccupancy = trainRunPredictor.getPredictedOccupancyResource(otherTrain, 
							((PartialRouteResource)otherInput).getPartialRoute());
							
					if(otherOccupancy==null)
						break;
							
					//两条路线之间的资源overlap			
					OverlapType overlapType = input.getOverlapType(otherInput);
					if(this.isConcernedOverlap(overlapType)){ //是关心的overlap类型
						TrainAttribute trainAttribute =TrainAttribute.getInstance(train, 
								ResourceOccupancy.copy(occupancy));
						TrainAttribute otherTrainAttribute = TrainAttribute.getInstance(otherTrain, 
								ResourceOccupancy.copy(otherOccupancy));
						
						OccupancyConflict occupancyConflict = null;
						
						//授权时间更早的列车作为先行列车
						if (otherTrainAttribute.getResourceGrantTime().compareTo(
								trainAttribute.getResourceGrantTime()) < 0) {
							occupancyConflict = OccupancyConflict.createOccupancyConflictState(
									overlapType, otherTrainAttribute, trainAttribute);
						}
						else {
							occupancyConflict = OccupancyConflict.createOccupancyConflictState(
									overlapType, trainAttribute, otherTrainAttribute);
						}
						conflicts.add(occupancyConflict);
						isConflictFound = true;
						break;
					}		
				}
			}
		}
	    
		
		
		return conflicts;
	}
	
	/**
	 * True when any resource the train holds overlaps, in any way, a resource the other train
	 * needs.
	 */
	private boolean alreadyOccupy(AbstractTrainSimulator train, AbstractTrainSimulator otherTrain) {
		for (IInfrastructureResource resource : train.getOccupiedResources()) {
			for (IInfrastructureResource otherResource : otherTrain.getMaximumRequiredResources()) {
				if (!resource.getOverlapType(otherResource).equals(OverlapType.NONE))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Only merging, crossing and opposing overlaps lead to a dispatching decision; NONE and any
	 * other type are ignored.
	 */
	private boolean isConcernedOverlap(OverlapType type) {
		if (type.equals(OverlapType.MERGING) ||
				type.equals(OverlapType.CROSSING) || 
				type.equals(OverlapType.OPPOSING))
			return true;
		return false;
	}
	
	/**
	 * Relies on the predictor from initialize. It fills the requesting train's occupancy, current
	 * occupancies and the conflict trains' occupancies into the state.
	 */
	public MicroState buildState(Time time, AbstractTrainSimulator concernedTrain, 
			List<OccupancyConflict> conflicts) {
		MicroState state = MicroState.create(time, concernedTrain);
		state.setConcernedTrainOccupany(trainRunPredictor);
		state.setCurrentTrainOccupancies(trainRunPredictor);
		state.setConflictTrainOccupancies(conflicts, trainRunPredictor);
		return state;
	}
	
	//是否打开调度的消息系统，默认值为false；
	private boolean isDispCommOn = false;
	/**
	 * Stays null until initialize runs with messaging on.
	 */
	private DispachingCommunicator dispComm;
	/**
	 * Reset to 0 by initialize and replaced by setPendingInSeconds.
	 */
	private double totalPendingSeconds = 0;
}
