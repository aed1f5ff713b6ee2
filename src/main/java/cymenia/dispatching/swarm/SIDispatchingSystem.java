/*
 * Decides, when a train requests resources, whether to hand back a conflict within its next two
 * partial-release steps, judged by a linear score of hindered against hindering seconds.
 * dispatchToOccupy first looks for that conflict with findConflictInK. It then gathers the
 * conflicts the requested resources would cause with other trains' predicted blocking times up to
 * that conflict's release, scores them and logs a positive result. The list-based dispatch entry
 * point does nothing here.
 */
package cymenia.dispatching.swarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import cymenia.dispatching.AbstractDispatchingSystem;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class SIDispatchingSystem extends AbstractDispatchingSystem {

	public static SIDispatchingSystem getInstance(TrainRunPredictor trainRunPredictor) 
	{
		return new SIDispatchingSystem(trainRunPredictor);
	}

	protected SIDispatchingSystem(TrainRunPredictor trainRunPredictor) 
	{
		super(trainRunPredictor);
		// dispatchToOccupy casts dispatchingLogger to SIDispatchingLogger, so this replacement
		// must stay.
		this.dispatchingLogger = SIDispatchingLogger.create();
	}

	@Override
	public void dispatch(List<OccupancyConflict> conflicts, Time time) 
	{
	}

	@Override
	public OccupancyConflict dispatchToOccupy(RequestResourceEvent requestEvent,
			Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {

		OccupancyConflict conflictInK = findConflictInK(2, requestEvent.getSource(), allInvolvedTrains);

		// Linear score of hindered and hindering seconds; a positive score returns the conflict in k
		if (conflictInK != null) 
		{
			// Only other trains' blocking times granted no later than the conflict's first release
			// time are considered.
			List<OccupancyConflict> nextConflicts = findPotentialImmediateConflicts(requestEvent, allInvolvedTrains,
					conflictInK.getAttributeFirst().getResourceReleaseTime());
			if (nextConflicts.size() > 0) 
			{
				double w0 = 0;
				double w1 = -2;
				double w2 = 1;
				double possibleHinderingSeconds = 0;
				for (OccupancyConflict nextHinderance : nextConflicts) 
				{
					possibleHinderingSeconds += conflictInK.getAttributeFirst().getResourceReleaseTime()
							.getDifference(nextHinderance.getAttributeNext().getResourceGrantTime()).getTotalSecond();
				}
				double possibleHinderedSeconds = conflictInK.getAttributeFirst().getResourceReleaseTime()
						.getDifference(time).getTotalSecond();

				// With weights 0, -2 and 1, a conflict is returned only when hindering seconds
				// exceed twice the hindered seconds. E.g. hindered 30 and hindering 80 give -60 +
				// 80 = 20, so it is returned, while hindering 50 gives -10 and null. Null also
				// comes back when no conflict is found or no next conflicts exist.
				double v = w0 + w1 * possibleHinderedSeconds + w2 * possibleHinderingSeconds;
				if (v > 0) 
				{
					((SIDispatchingLogger) dispatchingLogger).log(time, possibleHinderedSeconds, possibleHinderingSeconds, conflictInK,
							nextConflicts);
					return conflictInK;
				}
			}
		}
		return null;
	}

	/**
	 * Walks the train's resource groups in order and stops after k of them. For each other
	 * involved train, it predicts this train's occupancy of each resource and compares it with the
	 * other train's occupied resources, using a prediction where a release time is still unknown.
	 * The first pair with an overlap time and an overlap type other than NONE is returned, with
	 * the other train as first attribute and this train as next.
	 */
	private OccupancyConflict findConflictInK(int k, AbstractTrainSimulator train,
			Set<AbstractTrainSimulator> allInvolvedTrains) 
	{
		int i = 1;

		for (List<IInfrastructureResource> resources : train.getMaximumRequiredResourcesInPartialReleasing()) 
		{
			if(i >= 1) 
			{
				for (AbstractTrainSimulator otherTrain : allInvolvedTrains) 
				{
					if (train.equals(otherTrain))
						continue;
	
					for (IInfrastructureResource input : resources) 
					{
						PartialRouteResource resource = trainRunPredictor.getPredictedOccupancyResource(train,
								((PartialRouteResource) input).getPartialRoute());	
						
						if (resource != null) 
						{
							for (IInfrastructureResource otherResource : otherTrain.getOccupiedResources()) 
							{
								if (otherResource.getReleaseTime() == null) 
								{ 
									otherResource = trainRunPredictor.getPredictedOccupancyResource(otherTrain,
										((PartialRouteResource) otherResource).getPartialRoute());
								}
								
								// A missing prediction ends the scan of this other train's
								// occupied resources.
								if (otherResource == null) 
								{
									break;
								}
	
								Duration overlapTime = resource.getOverlapTime(otherResource, null);																
								if (overlapTime != null) 
								{									
									OverlapType overlapType = resource.getOverlapType(otherResource);
									if (!overlapType.equals(OverlapType.NONE)) 
									{
										TrainAttribute trainAttribute = TrainAttribute.getInstance(train, resource);
										TrainAttribute otherTrainAttribute = TrainAttribute.getInstance(otherTrain,
												otherResource);
										return OccupancyConflict.createOccupancyConflictState(overlapType,
											otherTrainAttribute, trainAttribute);
									}
								}
							}
						}
						else 
						{
							// Without a predicted occupancy for this resource, the rest of the
							// group is skipped for this other train.
							break;
						}
					}
				}
			}
			
			if (i == k) 
			{
				break;
			}
			i++;		
		}
		return null;
	}

	/**
	 * Pairs every requested resource with each other train's blocking-time stairway. It records a
	 * conflict, requesting train first, for each merging, crossing or opposing overlap, so one
	 * requested resource can yield several conflicts.
	 */
	private List<OccupancyConflict> findPotentialImmediateConflicts(RequestResourceEvent requestEvent,
			Set<AbstractTrainSimulator> allInvolvedTrains, Time endTime) {
		List<OccupancyConflict> conflicts = new ArrayList<>();

		for (AbstractTrainSimulator otherTrain : allInvolvedTrains) {
			if (!requestEvent.getSource().equals(otherTrain)) {
				for (IInfrastructureResource resource : requestEvent.getRequestedResources()) {
					List<PartialRouteResource> otherResources = trainRunPredictor.getBlockingTimeStairway(otherTrain);

					if (otherResources == null)
						continue;

					for (PartialRouteResource otherResource : otherResources) {
						// Stops at the first stairway entry granted after endTime, so later
						// entries of that stairway are not examined.
						if (otherResource.getGrantTime().compareTo(endTime) > 0)
							break;

						OverlapType overlapType = resource.getOverlapType(otherResource);

						if (!overlapType.equals(OverlapType.MERGING) && !overlapType.equals(OverlapType.CROSSING)
								&& !overlapType.equals(OverlapType.OPPOSING))
							continue;

						TrainAttribute trainAttribute = TrainAttribute.getInstance(requestEvent.getSource(), resource);
						TrainAttribute otherTrainAttribute = TrainAttribute.getInstance(otherTrain, otherResource);
						OccupancyConflict conflict = OccupancyConflict.createOccupancyConflictState(overlapType,
								trainAttribute, otherTrainAttribute);
						conflicts.add(conflict);
					}
				}
			}
		}

		return conflicts;
	}
}
