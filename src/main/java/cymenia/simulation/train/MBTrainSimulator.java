/*
 * Simulates a train under moving-block operation on top of the shared train simulator base.
 * Requests for track run from the train's present position to the next operational point of the
 * trip section. The only occupied resource reported is one moving block spanning the granted
 * movement authority path. Stepping through the current authority builds a single running course,
 * then walks the operational points ahead in order of distance, raising location updates and
 * arrival events while the expected next point advances. The base-class fields arrivedOPIndex,
 * departuredOPIndex, locator and ma carry state between these steps.
 */
package cymenia.simulation.train;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.ArriveOperationalPointEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.events.totrain.UpdateLocationEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.MovingBlockResource;
import cymenia.simulation.infrastructure.ResourceOccupancy;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Length;
import cymenia.units.Time;

public class MBTrainSimulator extends AbstractTrainSimulator {
	
	public static MBTrainSimulator getInstance(IEventManager eventManager, TripSection tripSection, SimpleTrain train) {
		return new MBTrainSimulator(eventManager, tripSection, train);
	}

	protected MBTrainSimulator(IEventManager eventManager, TripSection tripSection, SimpleTrain train) {
		super(eventManager, tripSection, train);
	}
	
	// MB train simulator creates the next request by considering train's current location in the current MA
	@Override
	protected RequestResourceEvent createEventToRequestNextResource(Time startTime)
	{
		// The target is the element after the last arrived one, e.g. arrivedOPIndex 2 targets
		// element 3's operational point; the index must exist or get throws
		// IndexOutOfBoundsException.
		TripElement nextElement = getTripSection().getTripElements().get(arrivedOPIndex+1);
		InfrastructureObject nextOP = nextElement.getOperationalPoint();
		// The request ends at the first occurrence of the next operational point on that element's
		// path.
		RelativePosition nextOPPosition = nextElement.getPath().findFirstPosition(nextOP);
		// The moving block request has two sections
		// The first section is the rest of the current element's path from the current location
		// The second section is the part of the next element's path up to the next OP
		LinkPath path = LinkPath.create();
		if (arrivedOPIndex >= 0) // the train arrived at an OP
		{
			TripElement currentElement = getTripSection().getTripElements().get(arrivedOPIndex);
			// The first section starts at the locator's current train location, so the request
			// includes track the train already stands on.
			RelativePosition start = locator.geteTrainLocation().getStartPosition();
			path.append(currentElement.getPath().getPartialPath(start));
			// The second section covers the next element's path from its start up to the
			// operational point.
			path.append(nextElement.getPath().getPartialPath(nextElement.getPath().getStartPosition(), nextOPPosition));

		}
		else // the train is still in the first element (travel from the beginning of trip section)
		{
			// With no location to use yet, the start is found by stepping back the train's length
			// from the trip section's start head position, e.g. head at 500 m with a 200 m train
			// gives a start at 300 m.
			RelativePosition start = nextElement.getPath().getBackwardPartialPath(getTripSection().getStartHeadPosition(), getTrainDefinition().getLength()).getStartPosition();
			path.append(nextElement.getPath().getPartialPath(start, nextOPPosition));
		}
		return RequestResourceEvent.createMovingBlockRequest(startTime, path, this);
	}
	
	@Override
	protected void onTrainTerminateEvent(TrainTerminateEvent event)
	{
		// ----- Empty method
	}
	
	@Override
	public LinkedHashSet<IInfrastructureResource> getOccupiedResources()
	{
		// Insertion-ordered set holding at most one moving block; it stays empty until a movement
		// authority exists.
		LinkedHashSet<IInfrastructureResource> resources = new LinkedHashSet<>();
		if (this.getMovementAuthority() != null)
			resources.add(MovingBlockResource.create(this.getMovementAuthority().getMAPath()));
		return resources;
	}

	@Override
	public LinkedHashSet<IInfrastructureResource> getMaximumRequiredResources() {
		return null;
	}
	

	@Override
	public LinkedHashSet<List<IInfrastructureResource>> getMaximumRequiredResourcesInPartialReleasing() {
		return null;
	}

	@Override
	public ResourceOccupancy getOccupancy(IInfrastructureResource resource) {
		return null;
	}

	@Override
	public void releaseResource(ReleaseResourceEvent event) {		
	}

	@Override
	public void grantRequestedMA(MovementAuthority ma, IInfrastructureResource lastGrantedResource) {		
	}

	@Override
	public LinkedHashSet<InfrastructureElement> getInvolvedJunctions() {
		return null;
	}

	@Override
	public Length getDistanceForGrantingResources(List<IInfrastructureResource> routeResources) {
		return null;
	}

	@Override
	public Length setDistanceForGrantingResources(List<IInfrastructureResource> routeResources,
			TrainDynamics initialStatus, LinkPath pathBeforeRoute) {
		return null;
	}

	@Override
	protected void simulateInCurrentMA() {
		TrainDynamics status = this.locator.getDynamics(); // initial status
		// Distance of the train head along the authority path; operational point keys are measured
		// on the same scale.
		Length headDistance = this.ma.findFirstDistance(status.getHeadPosition(), null);
		// The TreeMap keeps keys sorted, so the loop visits points in ascending distance.
		TreeMap<Length, Set<InfrastructureObject>> opMap = findOperationalPoints(headDistance);
		// The deviation of the last departure is passed only once a departure has happened,
		// otherwise null; the course is updated with a zero route offset.
		int nextArrivedOPIndex = this.arrivedOPIndex+1; // the index of the operational point that the train should arrive next
		// Create a course object by considering the next arrived OP 
		Course course = this.locator.calculateCourse(status, this.ma, nextArrivedOPIndex, 
				this.departuredOPIndex >= 0 ? this.departureDeviations[this.departuredOPIndex] : null);
		double totalRoutesMeter = 0;
		this.locator.updateCourse(course, headDistance, Length.fromMeter(totalRoutesMeter));
		InfrastructureObject nextOP = getTripSection().getTripElements().get(nextArrivedOPIndex).getOperationalPoint();
		
		for (Map.Entry<Length, Set<InfrastructureObject>> entry : opMap.entrySet())
		{
			Set<InfrastructureObject> operationalPoints = entry.getValue();
			// Converts the authority distance into distance ahead of the head, e.g. a point at
			// 1200 m with the head at 800 m lies 400 m into the course.
			Length validDistance = Length.fromMeter(entry.getKey().getMeter()-headDistance.getMeter());
			// Points behind the head are skipped; the 1e-6 m tolerance keeps a point exactly at
			// the head despite rounding.
			if (validDistance.getMeter() < -1e-6)
				continue;
			// A location update is raised for every distance reached, whether or not it holds the
			// expected point.
			TrainDynamics targetStatus = course.getDynamics(validDistance, false);
			// Update the location 
			this.eventManager.raiseEventToTrain(UpdateLocationEvent.create(targetStatus, this));
			for (InfrastructureObject object: operationalPoints)
			{
				// Only the expected next operational point raises an arrival; other objects at the
				// same distance are passed over.
				if ((object instanceof IOperationalPoint) && object.equals(nextOP))
				{
					this.eventManager.raiseEventToTrain(ArriveOperationalPointEvent.create(targetStatus.getTime(), (IOperationalPoint) object, this));
					// The expected point advances unless the last trip element is already reached.
					if (nextArrivedOPIndex < getTripSection().getTripElements().size()-1)
					{
						nextArrivedOPIndex++;
						nextOP = getTripSection().getTripElements().get(nextArrivedOPIndex).getOperationalPoint();
					}
				}
			}
		}
	}
}
