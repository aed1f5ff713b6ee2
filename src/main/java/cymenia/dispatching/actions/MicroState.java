package cymenia.dispatching.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * 
 * A {@link MicroState} is a state of the system simulation at a certain time point.  
 * It contains the status of the scheduled movement of all scheduled trains at a certain time point
 * </p>
 */
public class MicroState extends IdObject{
	
	
	//==========================================================
	// Constructor and Factory methods
	
	public static MicroState create(Time time,  AbstractTrainSimulator concernedTrain) {
		
		// Ids come from one static counter shared by every state, so they rise by one per created
		// state across the run, starting at 0.
		return new MicroState(generateId(), time, concernedTrain);
	}
	
	private MicroState(int id, Time time, AbstractTrainSimulator concernedTrain) {
		this.id = id;
		this.time = time;
		this.concernedTrain = concernedTrain;
		
	}
	
	//=======================================
	// Local methods
	
	public AbstractTrainSimulator getConcernedTrain() {
		return concernedTrain;
	}
	
	/**
	 * Get the {@link AbstractTrainSimulator} involved in the {@link #getConflictTrainOccupancies()}
	 */
	public List<AbstractTrainSimulator> getConflictTrains(){
		List<AbstractTrainSimulator> list = new ArrayList<>();
		// The result is a new list in HashMap key order, not conflict order.
		// setConflictTrainOccupancies must have run first, since the map is null until then.
		list.addAll(getConflictTrainOccupancies().keySet());
		
		return list;
	}
	
	/**
	 * Must run before any state is built. It replaces all static tables, which also empties
	 * initializedTrains. Every resource must be a PartialRouteResource, or the cast below throws
	 * ClassCastException.
	 */
	public static void initializeState(IInfrastructureResource[] resources, TrainRunPredictor trainRunPredictor) {
		
		MicroState.resources = resources;
		resourceIndexMap = new HashMap<>();
		initializedTrains = new HashSet<>();
		
		conflictMap = new HashMap<>();
		// This first pass creates every index and empty list, because the second pass reads
		// conflictMap.get(i) for each index.
		for (int i = 0; i < resources.length; i++) {
			resourceIndexMap.put(resources[i], i);
			// Initialize the conflict lists
			conflictMap.put(i, new ArrayList<>());
		}
		// Each entry lists itself plus every index whose overlap type is not NONE, in ascending
		// order. For example, if resource 0 overlaps only resource 2, entry 0 is [0, 2]. Each
		// direction is computed separately.
		for (int i = 0; i < resources.length; i++) {
			PartialRouteResource resource = (PartialRouteResource)resources[i];
			
			List<Integer> list = conflictMap.get(i);
			for (int j = 0; j < resources.length; j++) {
				if(i == j) {
					list.add(j);
				}else {

					PartialRouteResource otherResource = (PartialRouteResource)resources[j];
					if(!resource.getOverlapType(otherResource).equals(OverlapType.NONE))
					{
						list.add(j);	
					}
				}
			}
		}
		
		
		// The scheduled blocking times are taken once, here, and serve as the baseline for every
		// later state.
		MicroState.allScheduledTrainOccupancies = trainRunPredictor.getScheduledBlockingTime();
	
	}
	
	
	public static IInfrastructureResource[] getResources() {
		return resources;
	}

	public static HashMap<Integer, List<Integer>> getConflictMap(){
		return conflictMap;
	}
	
	public Time getTime() {
		return time;
	}
	
	
	public HashMap<AbstractTrainSimulator, List<ResourceOccupancy>> getConcernedTrainOccupancies() {
		return concernedTrainOccupancy;
	}
	
	
	/** The occupancy of trains have been initiated*/
	public HashMap<AbstractTrainSimulator, List<ResourceOccupancy>> getCurrentTrainOccupancies(){
		return currentTrainOccupancies;
	}
	
	public HashMap<AbstractTrainSimulator, List<ResourceOccupancy>> getConflictTrainOccupancies(){
		return conflictTrainOccupancies;
	}
	
	public static HashMap<AbstractTrainSimulator, List<ResourceOccupancy>> getScheduledTrainOccupancies(){
		return allScheduledTrainOccupancies;
	}
	
	public static HashSet<AbstractTrainSimulator> getInitializedTrains(){
		return initializedTrains;
	}
	
	/**
	 * Throws NullPointerException on unboxing for a resource that was not in the array given to
	 * initializeState.
	 */
	public static int getResourceArrayIndex(IInfrastructureResource resource) {
		return resourceIndexMap.get(resource);
	}
	
	
	//===============================================
	// Setters
	
	public void setCurrentTrainOccupancies(TrainRunPredictor trainRunPredictor) {
		// Replaces this state's map on every call. initializedTrains is static, so it keeps
		// growing across all states.
		currentTrainOccupancies = new HashMap<>();
		for (AbstractTrainSimulator train : trainRunPredictor.getScheduledBlockingTime().keySet()) {
			// Trains with status 3 are only marked as initialized
			if(train.getTrain().getStatus() == 3) {
				initializedTrains.add(train);
				continue;
			}
			
			List<ResourceOccupancy> blockingTime = trainRunPredictor.getBlockingTimeStairway(train);
			List<ResourceOccupancy> list = new ArrayList<>();
			// A train with no stairway is left out of the map and is not marked initialized.
			if(blockingTime != null) {
				for (ResourceOccupancy resourceOccupancy : blockingTime) {
					// The list is new, so adding or removing entries here leaves the predictor's
					// list unchanged.
					list.add(ResourceOccupancy.copy(resourceOccupancy));
				}
				this.currentTrainOccupancies.put(train, list);
				
				// Only trains present in the baseline from initializeState are marked here.
				if(allScheduledTrainOccupancies.containsKey(train)) {
					initializedTrains.add(train);
				}
			}
			
			
		}
	}
	
	/**
	 * Set the occupancy of concerned {@link AbstractTrainSimulator}
	 */
	public void setConcernedTrainOccupany(TrainRunPredictor trainRunPredictor) {
	
		List<ResourceOccupancy> blockingTime = trainRunPredictor.getBlockingTimeStairway(concernedTrain);
		List<ResourceOccupancy> list = new ArrayList<>();
		// Unlike the other setters, the concerned train always gets an entry, which is an empty
		// list when the predictor returns null.
		concernedTrainOccupancy = new  HashMap<>();
		if(blockingTime != null) {
			for (ResourceOccupancy resourceOccupancy : blockingTime) {
				list.add(ResourceOccupancy.copy(resourceOccupancy));
				
			}
		}
		
		this.concernedTrainOccupancy.put(concernedTrain, list);
	}
	
	
	public void setConflictTrainOccupancies(List<OccupancyConflict> conflicts, TrainRunPredictor trainRunPredictor) {
	
		// A set, so a train that appears in several conflicts is fetched once. The concerned train
		// itself is excluded.
		HashSet<AbstractTrainSimulator> otherConflictTrains = new HashSet<>();
		for (OccupancyConflict conflict : conflicts) {
			if(!conflict.getFirstTrain().equals(concernedTrain)) {
				otherConflictTrains.add(conflict.getFirstTrain());
			}
			if(!conflict.getNextTrain().equals(concernedTrain)) {
				otherConflictTrains.add(conflict.getNextTrain());
			}
		}
		
		conflictTrainOccupancies = new  HashMap<>();
	
		for (AbstractTrainSimulator train : otherConflictTrains) {
			List<ResourceOccupancy> blockingTime = trainRunPredictor.getBlockingTimeStairway(train);
			List<ResourceOccupancy> list = new ArrayList<>();
			if(blockingTime != null) {
				for (ResourceOccupancy resourceOccupancy : blockingTime) {
					list.add(ResourceOccupancy.copy(resourceOccupancy));
				}
				// Trains whose stairway is null get no entry.
				this.conflictTrainOccupancies.put(train, list);
			}
		}
		
	}
	//=====================================
	// Private methods
	private static int generateId() {
		return GENERATED_ID++;
	}
	
	//=============================================
	// Instances
	
	private Time time;
	private AbstractTrainSimulator concernedTrain;

	/**
	 * map containing the {@link ResourceOccupancy} for the {@link #concernedTrain} as key.
	 * The {@link ResourceOccupancy} is a list sorted by the order in the trip of the train.
	 * */
	private HashMap<AbstractTrainSimulator, List<ResourceOccupancy>> concernedTrainOccupancy = null;
	/**
	 * map containing copies of the predicted {@link ResourceOccupancy} for each {@link AbstractTrainSimulator}
	 * */
	private HashMap<AbstractTrainSimulator, List<ResourceOccupancy>> currentTrainOccupancies  = null ;
	private HashMap<AbstractTrainSimulator, List<ResourceOccupancy>> conflictTrainOccupancies = null ;
	
	
	/**
	 * Trains' {@link ResourceOccupancy} scheduled at the beginning
	 */
	private static HashMap<AbstractTrainSimulator, List<ResourceOccupancy>> allScheduledTrainOccupancies = null;
	
	
	
	private static int GENERATED_ID = 0;
	private static final long serialVersionUID = 1L;

	//====================================================================================
	// Static fields to save some global states
	
	/**
	 * all resources given at the state initialization
	 */
	private static IInfrastructureResource[] resources = null;
	/**
	 *  the index of each resource in the {@link #resources} array 
	 */
	private static HashMap<IInfrastructureResource, Integer> resourceIndexMap = null;
	/**
	 *  the index of conflict resources for a given resource in the {@link #resources} array 
	 */
	private static HashMap<Integer, List<Integer>> conflictMap = null;
	/**
	 * Trains marked as initialized
	 */
	private static HashSet<AbstractTrainSimulator> initializedTrains = null;
	
	
}
