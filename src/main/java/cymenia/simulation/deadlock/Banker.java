package cymenia.simulation.deadlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureElementAllocation;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/***
 * Introduction: The Banker’s algorithm is a resource allocation and deadlock
 * avoidance algorithm that access resource request from the train only if
 * request do not incur deadlock. This request decision is depend on the maximum
 * resource occupation of the train and the avaliablility of the resources.
 *
 */
public class Banker implements IDeadlockTester,Callable<DeadlockTestResult>{
	/**
	 * These counters and timings are static, so they add up over every Banker instance and are
	 * never reset here. counter counts only the tests that reach the safety loop.
	 */
	public static int counter=0;
	public static int passedWithBanker = 0;
	public static int passedWithFT = 0;
	public static long milliseconds = 0;
	public static int deep = 0;
	/**
	 * Each test needs a fresh instance. ORMap, MRMap and passedTrains are filled during
	 * testDeadlock and never cleared.
	 */
	public static Banker getInstance(RequestResourceEvent requestEvent, 
			Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap,
			Set<AbstractTrainSimulator> activeTrains,
			Time time){
		return new Banker(requestEvent,allocationMap,activeTrains,time);
	}
	
	@Override
	public DeadlockTestResult call() {
		return testDeadlock();
	}
	
	private Banker(RequestResourceEvent requestEvent, 
			Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap,
			Set<AbstractTrainSimulator> involvedTrains,
			Time time){
		this.requestEvent = requestEvent;
		this.requester = requestEvent.getSource();
		this.requestedResources = requestEvent.getRequestedResources();
		this.allocationMap = allocationMap;
		this.involvedTrains = involvedTrains;
		this.time = time;
	}
	
	/**
	 * INPUT: requester和requester所request的resources <br>
	 * OUTPUT: resource allocation result <p>
	 * 
	 * INITIAL: <br>
	 * 
	 * (1) OR(zeit): occupied resources; <br>
	 * (2) MR(zeit): maximum required resources; <p>
	 * 
	 */
	public DeadlockTestResult testDeadlock() {
		// On no-deadlock returns where a previous test time exists, msList gets the time since
		// then. The return after the requester passes inside the safety loop adds nothing.
		Time lastDLT = requestEvent.getLastDeadlockTestTime();
		// A requester with status 1 that asks only for Track elements returns no deadlock without
		// building the maps.
		if(requester.getTrain().getStatus() == 1) {
			if(!(hasJunctionTypeResource(requestedResources))) {
				// Only track resources requested: no test needed
				if(lastDLT!=null)
					msList.add(time.getDifference(lastDLT).getTotalMilliSecond());
				return DeadlockTestResult.asNoneDeadlock(requestEvent,null);
			}
		}
		
		// Builds the working state as if the request were granted. The requester's copies gain the
		// requested resources in OR and lose them from MR, so the simulator's own sets stay
		// unchanged. Other trains' sets are stored as returned, so nothing below may modify them.
		for(AbstractTrainSimulator trainSimulator : involvedTrains){
			if(trainSimulator.equals(requester)){
				//requester已经成功Request的资源
				LinkedHashSet<IInfrastructureResource> OR = new LinkedHashSet<>();
				//requester剩余的资源需求
				LinkedHashSet<IInfrastructureResource> MR = new LinkedHashSet<>();
				OR.addAll(trainSimulator.getOccupiedResources());
				MR.addAll(trainSimulator.getMaximumRequiredResources());
				//requester的新的OR
				for(IInfrastructureResource resource:requestedResources){
					OR.add(resource);
					MR.remove(resource);
				}
				ORMap.put(trainSimulator,OR);
				MRMap.put(trainSimulator,MR);
			}else{
				ORMap.put(trainSimulator, trainSimulator.getOccupiedResources());
				MRMap.put(trainSimulator, trainSimulator.getMaximumRequiredResources());
			}
		}
		counter++;
		Date start = new Date();
		boolean hasNewTrainPassed = false;
		// Safety loop: each pass admits every train whose remaining MR can be met, treating trains
		// already admitted as released. It stops once a pass admits no one. An empty
		// involvedTrains returns at the first check.
		do{
			if(passedTrains.size()>=involvedTrains.size()){
				Date end = new Date();
				milliseconds += end.getTime()-start.getTime();
				if(lastDLT!=null)
					msList.add(time.getDifference(lastDLT).getTotalMilliSecond());
				return DeadlockTestResult.asNoneDeadlock(requestEvent,null);
			}
			hasNewTrainPassed = tryGoThroughNewTrains();
			// The request is safe as soon as the requester itself is admitted; the other trains
			// need not pass.
			if(!isRelevantToDeadlock()){
				passedWithBanker++;
				return DeadlockTestResult.asNoneDeadlock(requestEvent,null);
			}
		}while(hasNewTrainPassed);
		
		// Freie Trassen statt new train correlation
		Date end = new Date();
		milliseconds += end.getTime()-start.getTime();
		// Fallback when the requester cannot be admitted: look for a free stretch on one of its
		// routes long enough to hold the train.
		IInfrastructureResource feasibleResource = getLastFeasibleResource();
		if(feasibleResource!=null){
			if(lastDLT!=null)
				msList.add(time.getDifference(lastDLT).getTotalMilliSecond());
			passedWithFT++;
			return DeadlockTestResult.asNoneDeadlock(requestEvent,feasibleResource);
		}
		// Reports the trains never admitted. createDeadlock rejects an empty set, and this set is
		// non-empty whenever the requester is among involvedTrains.
		Set<AbstractTrainSimulator> failedTrains = new HashSet<>();
		failedTrains.addAll(involvedTrains);
		failedTrains.removeAll(passedTrains);
		DeadlockTestResult result = DeadlockTestResult.createDeadlock(requestEvent,failedTrains);
		// Reads the overlaps of the last pass only; the value may be null.
		result.setOverlapOfRequester(getOverlapOfRequester());
		return result;
	}
	
	/**
	 * True as soon as one edge of any requested path lies on an element that is not a Track. An
	 * empty request gives false.
	 */
	private boolean hasJunctionTypeResource(Collection<IInfrastructureResource> requestedResources) {
		for(IInfrastructureResource resource:requestedResources) {
			for(LinkEdge edge:resource.getPath().getEdges()) {
				if(!(edge.getLink().getInfrastructureElement() instanceof Track)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 *1) Add to passTrains ;<br>
	 * 
	 */
	private boolean tryGoThroughNewTrains(){
		// overlaps keeps only the blocks found in the latest pass; getOverlapOfRequester and the
		// chain search rely on that.
		overlaps.clear();
		int numberOfLastPassedTrains = passedTrains.size();
		for(AbstractTrainSimulator currentCheckedTrain : involvedTrains){
			//(2) Wenn der aktuelle Zug schon in passTrains liegt, in nächste Iteration springen.
			if(passedTrains.contains(currentCheckedTrain)){
				continue;
			}
			// Trains with status 3 are admitted without checking their resources.
			if(currentCheckedTrain.getTrain().getStatus() == 3) {
				passedTrains.add(currentCheckedTrain);
				continue;
			}
			checkIndividualTrain(currentCheckedTrain);
		}
		// true means this pass admitted at least one train, so another pass may admit more.
		if(passedTrains.size()>numberOfLastPassedTrains){
			return true;
		}
		return false;
	}
	
	private void checkIndividualTrain(AbstractTrainSimulator currentCheckedTrain) {
		//(1) currentCheckedTrain所occupy的资源
		LinkedHashSet<IInfrastructureResource> OR = ORMap.get(currentCheckedTrain);
		//(2) currentCheckedTrain最大需要的资源
		LinkedHashSet<IInfrastructureResource> MR = MRMap.get(currentCheckedTrain);
		//(3) 判断MR所有的resources已经是occupied或者not occupied
		boolean isAllMRAvailable = true;
		// A train passes only if every MR resource is already in its OR or is free; an empty MR
		// passes at once. The loop stops at the first blocked resource, so each train records at
		// most one overlap per pass.
		for(IInfrastructureResource currentCheckedResource : MR){
			if(!OR.contains(currentCheckedResource)&&!isSuppoesedToBeFree(currentCheckedResource, currentCheckedTrain)){
				isAllMRAvailable=false;
				break;
			}
		}
		if(isAllMRAvailable){
			passedTrains.add(currentCheckedTrain);
		}
	}
	
	private boolean isSuppoesedToBeFree(
			IInfrastructureResource currentCheckedResource,
			AbstractTrainSimulator currentCheckedTrain) {
		// Other trains may not use anything that overlaps a requested resource in any way, because
		// the request counts as granted. The request's source is recorded as the occupier.
		if(!currentCheckedTrain.equals(requester)){
			for(IInfrastructureResource requestedResource:requestedResources){
				if(!requestedResource.getOverlapType(currentCheckedResource).equals(OverlapType.NONE)){
					OverlapInBanker overlap = new OverlapInBanker(requester, currentCheckedTrain, currentCheckedResource);
					overlaps.add(overlap);
					return false;
				}
			}
		}
		
		// Elements missing from allocationMap count as free. Occupiers that are admitted, have
		// status 3, or are the train itself are ignored; the first other occupier blocks the
		// resource.
		for(LinkEdge edge:currentCheckedResource.getPath().getEdges()){
			IInfrastructureElementAllocation allocation = 
					allocationMap.get(edge.getLink().getInfrastructureElement());
			if(allocation!=null){
				Collection<AbstractTrainSimulator> occupiers = allocation.getOccupiers(edge);
				for(AbstractTrainSimulator occupier:occupiers){
					if((passedTrains.contains(occupier))
							||currentCheckedTrain.equals(occupier)
							||(occupier.getTrain().getStatus()==3)
							){
						continue;
					}
					OverlapInBanker overlap = new OverlapInBanker(occupier, currentCheckedTrain, currentCheckedResource);
					overlaps.add(overlap);
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the first overlap in which the requester was the blocked train, or null if nothing
	 * blocked it in the last pass.
	 */
	private OverlapInBanker getOverlapOfRequester(){
		for(OverlapInBanker overlap : overlaps){
			if(overlap.getRequester().equals(requester)){
				return overlap;
			}
		}
		return null;
	}
	private boolean isRelevantToDeadlock() {
		if(passedTrains.contains(requester))
			return false;
		return true;
	}
	/**
	 * Partially release resources.<br>
	 * (1) alle MRs des requesters überprüfen nach freien Infrastrukturen, fangen
	 *    am Anfang mit der ersten MRs, bis zum MR isFeasible==true.<br>
	 * (2) isFeasible==true wird definiert, die überprüfenden Trassen weiterhin von anderen Trains brauchen.<br>
	 *    Mit anderen Worten: isFeasible==true bedeutet, dass der requester<br>
	 *    이 ELement 출발해서 freie Strecken の mindestens Länge von requester auf isFeasible Strecke bleiben können.<br>
	 * (3) bis der requester komplett seine Längen im isFeasible Trassen liegt, having<br>
	 *    die Fahrberechtigung an diesem Gleisfeld. 在此routeTrassen gleichgültig welcher Zug, requester søll freier routeTrassen计算.<br>
	 *    Es liegt danach Sache here， ob der requester an diesem isFeasible Strecken跑st oder nicht.<br>
	 * Fehler: Vor dem isFeasible Strecken muss keine mergingTrack liegen.<br>
	 */
	private IInfrastructureResource getLastFeasibleResource() {
		// MAX_DEEP caps how many routes are searched. deep keeps the largest count that led to a
		// result, across all instances.
		LinkedHashSet<List<IInfrastructureResource>> MRsInPartialReleasing = requester.getMaximumRequiredResourcesInPartialReleasing();
		int searchedMR = 0;
		for(List<IInfrastructureResource> MRRoute: MRsInPartialReleasing){
			if(searchedMR>=MAX_DEEP)
				return null;
			// Die Längen der ausgecheckten Strecken: Wenn länger requester, dann feasibleRresource stop
			double meter = 0;
			/**
			 * true: another train's MR opposes, crosses or merges into this route
			 */
			boolean hasInfeasibleRousourceInMRRoute = false;
			boolean isEnoughLengthFounded = false;
			// A route resource overlapping a resource occupied by another train ends the search
			int point = MRRoute.size()-1;
			while(point>=0){
				IInfrastructureResource testedFeasibleResource = MRRoute.get(point);
				for(AbstractTrainSimulator otherTrain:involvedTrains){
					if(otherTrain.equals(requester))
						continue;
					LinkedHashSet<IInfrastructureResource> otherORs = new LinkedHashSet<>();
					otherORs.addAll(ORMap.get(otherTrain));
					for(IInfrastructureResource otherOR:otherORs){
						if(!otherOR.getOverlapType(testedFeasibleResource).equals(OverlapType.NONE)){
							return null;
						}
					}
				}
				point--;
			}
			IInfrastructureResource testedFeasibleResource = null;
			// Walks back from the route's end, adding lengths until the train fits. Example: a 400
			// m train with 150, 200 and 100 m resources from the end reaches 450 m at the third.
			// An opposing, crossing or merging overlap with another train's MR before that drops
			// the route.
			for(int index = MRRoute.size()-1; index>=0; --index){
				testedFeasibleResource = MRRoute.get(index);
				for(AbstractTrainSimulator otherTrain:involvedTrains){
					if(otherTrain.equals(requester))
						continue;
					LinkedHashSet<IInfrastructureResource> otherMRs = new LinkedHashSet<>();
					otherMRs.addAll(MRMap.get(otherTrain));
					for(IInfrastructureResource otherMR:otherMRs){
						OverlapType type = otherMR.getOverlapType(testedFeasibleResource);
						if(!isEnoughLengthFounded){
							/**
							 * Wenn sich zwei Trains beim Überholen treffen, <br>
							 * werden die vor dem merge gehenden Trassen als <br>
							 * nicht-freie Trassen gesucht<br>
							 */
							if(type.equals(OverlapType.OPPOSING)||
									type.equals(OverlapType.CROSSING)||
									type.equals(OverlapType.MERGING)){
								hasInfeasibleRousourceInMRRoute = true;
								meter = 0;
								break;
							}
						}
					}
					if(hasInfeasibleRousourceInMRRoute)
						break;
				}
				if(hasInfeasibleRousourceInMRRoute)
					break;
				if(!isEnoughLengthFounded){
					meter += testedFeasibleResource.getPath().getLength().getMeter();
					if(meter>=requester.getTrain().getDefinition().getLength().getMeter()){
						isEnoughLengthFounded = true;
						break;
					}
				}
			}
			++searchedMR;
			// The returned resource is always the route's last one. testedFeasibleResource, where
			// the length was reached, only bounds the merge check.
			if(isEnoughLengthFounded){
				//merging track liegen nicht vor FreienTrassen
				if(!hasMergingTrainBeforeFeasibleResources(testedFeasibleResource)){
					if(searchedMR>deep){
						deep = searchedMR;
					}
					return MRRoute.get(MRRoute.size()-1);
				}
				
			}
		}
		return null;
	}
	/**
	 * Wenn vor dem FreienTrassen man auf einen CorrelatedZuge stößt <br>
	 * müssen die MRs und der FreienTrassen auf dem Gleis sein für<br>
	 * eine Überholung. Danach ist der Zug nicht mit anderen Trains correlated<br>
	 */
	private boolean hasMergingTrainBeforeFeasibleResources(
			IInfrastructureResource startFeasibleResource) {
		// Uses the simulator's full MR list, so it still holds the requested resources that MRMap
		// dropped for the requester. Order matters, because the scan stops at
		// startFeasibleResource.
		ArrayList<IInfrastructureResource> MRs = new ArrayList<IInfrastructureResource>();
		MRs.addAll(requester.getMaximumRequiredResources());
		LinkedHashSet<AbstractTrainSimulator> corelatedTrains = findCorelatedTrains();
		for(int indexMR = 0; indexMR<MRs.size(); ++indexMR){
			IInfrastructureResource MR = MRs.get(indexMR);
			if(MR.equals(startFeasibleResource)){
				return false;
			}
			// Only trains that are admitted or correlated to the requester's blocking cycle are
			// considered.
			for(AbstractTrainSimulator otherTrain:involvedTrains){
				if(otherTrain.equals(requester))
					continue;
				if(!passedTrains.contains(otherTrain)&&
						!corelatedTrains.contains(otherTrain))
					continue;
				ArrayList<IInfrastructureResource> overlapTrainMRs = new ArrayList<IInfrastructureResource>();
				overlapTrainMRs.addAll(MRMap.get(otherTrain));
					for(int indexOtherMR = 0; indexOtherMR<overlapTrainMRs.size(); ++indexOtherMR){
						IInfrastructureResource otherMR = 
								overlapTrainMRs.get(indexOtherMR);
						OverlapType type = otherMR.getOverlapType(MR);
						// A merge counts only if the requester's resources after the merging one,
						// up to the free stretch, form the same path as the other train's
						// resources after its merging one, up to the one with the free stretch's
						// path.
						if(type.equals(OverlapType.MERGING)){
							List<LinkEdge> mergeEdges = new ArrayList<LinkEdge>();
							//Fangen am Nachdem MR und enden vor der FreienTrassen.
							for(int i = indexMR+1; i<MRs.size(); ++i){
								IInfrastructureResource mr = MRs.get(i);
								if(mr.equals(startFeasibleResource)){
									break;
								}
								mergeEdges.addAll(mr.getPath().getEdges());
							}
							LinkPath mergePath = LinkPath.create(mergeEdges);
							
							List<LinkEdge> otherEdges = new ArrayList<LinkEdge>();
							for(int i = indexOtherMR+1; i<overlapTrainMRs.size(); ++i){
								IInfrastructureResource mr = overlapTrainMRs.get(i);
								if(mr.getPath().equals(startFeasibleResource.getPath())){
									break;
								}
								otherEdges.addAll(mr.getPath().getEdges());
							}
							LinkPath otherPath = LinkPath.create(otherEdges);
							
							if(mergePath.equals(otherPath)){
								return true;
							}
						}
					}
			}
		}
		return false;
	}
	/**
	 * Follows blocked-by links from train and returns the trains only when the links come back to
	 * one already visited. Example: A to B to C to A gives {A, B, C}. A chain that ends, such as A
	 * to B with B unblocked, gives an empty set.
	 */
	private LinkedHashSet<AbstractTrainSimulator> findOverlapChain(AbstractTrainSimulator train){
		LinkedHashSet<AbstractTrainSimulator> chain = new LinkedHashSet<AbstractTrainSimulator>(); 
		OverlapInBanker furtherOverlap = findFurthersOverlap(train);
		chain.add(train);
		while(furtherOverlap!=null){
			if(chain.contains(furtherOverlap.getOccupier())){
				return chain;
			}
			chain.add(furtherOverlap.getOccupier());
			furtherOverlap = findFurthersOverlap(furtherOverlap.getOccupier());
		}
		return new LinkedHashSet<AbstractTrainSimulator>();
	}
	private OverlapInBanker findFurthersOverlap(AbstractTrainSimulator requester){
		for(OverlapInBanker overlap:overlaps){
			if(overlap.getRequester().equals(requester)){
				return overlap;
			}
		}
		return null;
	}
	/**
	 * Grows the cycle to a closure: any unadmitted train whose OR overlaps some MR of a train
	 * already in the set is added, repeating until a pass adds none. An empty cycle yields an
	 * empty set.
	 */
	private LinkedHashSet<AbstractTrainSimulator> findCorelatedTrains(){
		LinkedHashSet<AbstractTrainSimulator> overlapChain = findOverlapChain(requester);
		LinkedHashSet<AbstractTrainSimulator> trains = new LinkedHashSet<AbstractTrainSimulator>();
		trains.addAll(overlapChain);
		boolean isNewTrainFound = true;
		while(isNewTrainFound){
			isNewTrainFound = false;
			for(AbstractTrainSimulator testTrain:involvedTrains){
				if(trains.contains(testTrain)||
						passedTrains.contains(testTrain)){
					continue;
				}
				boolean hasHinderance = false;
				//1. trains verlassen eins nach eins und verkörpern als Hinderniss
				for(IInfrastructureResource or:ORMap.get(testTrain)){
					for(AbstractTrainSimulator train:trains){
						//2. dieser乱入者 vergleich mit anderen Trains
						ArrayList<IInfrastructureResource> MRs = new ArrayList<IInfrastructureResource>();
						MRs.addAll(MRMap.get(train));
						for(IInfrastructureResource mr:MRs){
							if(!mr.getOverlapType(or).equals(OverlapType.NONE)){
								trains.add(testTrain);
								hasHinderance = true;
								isNewTrainFound = true;
								break;
							}
						}if(hasHinderance)
							break;
					}if(hasHinderance)
						break;
				}
			}
		}
		return trains;
	}
	
	private final RequestResourceEvent requestEvent;
	private final AbstractTrainSimulator requester;
	private final List<IInfrastructureResource> requestedResources;
	private final Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap;
	private final Set<AbstractTrainSimulator> involvedTrains;
	private List<OverlapInBanker> overlaps = new ArrayList<OverlapInBanker>();
	
	private Set<AbstractTrainSimulator> passedTrains = new HashSet<>();
	private Map<AbstractTrainSimulator, LinkedHashSet<IInfrastructureResource>> MRMap
	= new HashMap<>();
	private Map<AbstractTrainSimulator, LinkedHashSet<IInfrastructureResource>>ORMap
	= new HashMap<>();
	private Time time;
	public static CopyOnWriteArrayList<Double> msList = 
			new CopyOnWriteArrayList<Double>();
	private int MAX_DEEP = 9999;
}
