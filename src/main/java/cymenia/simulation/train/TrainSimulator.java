/*
 * Simulates a train under fixed-block signalling: the partial routes of the given routes are
 * required route by route and move, in order, into the occupied resources as they are granted.
 * After each grant, simulateInCurrentMA turns the new course into events. These are arrivals and
 * departures at the trip elements on the course, releases when the tail clears each occupied
 * partial route, the request point for the next route, and a location update at the course end.
 * Request distances are computed once per route and cached.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.ArriveOperationalPointEvent;
import cymenia.simulation.events.totrain.ArriveRequestPointEvent;
import cymenia.simulation.events.totrain.DepartureOperationalPointEvent;
import cymenia.simulation.events.totrain.LeavePartialRouteEvent;
import cymenia.simulation.events.totrain.UpdateLocationEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Length;
import cymenia.units.Time;

/**
 * Fixed-block train simulator: the train requests signal routes one after another and releases their
 * partial routes behind its tail.
 */
public class TrainSimulator extends AbstractTrainSimulator {

	public static TrainSimulator getInstance(IEventManager eventManager, TripSection tripSection, SimpleTrain train,
			List<Route> routes) {
		return new TrainSimulator(eventManager, tripSection, train, routes);
	}

	protected TrainSimulator(IEventManager eventManager, TripSection tripSection, SimpleTrain train,
			List<Route> routes) {
		super(eventManager, tripSection, train);
		// Required resources keep route order and, within a route, partial-route order, so the
		// first remaining one names the next route to request.
		for (Route route : routes)
			for (PartialRoute partialRoute : route.getPartialRoutes())
				requiredResources.add(PartialRouteResource.create(partialRoute));
	}

	@Override
	protected RequestResourceEvent createEventToRequestNextResource(Time startTime) {
		// Null once every required partial route has been granted, which stops further requests.
		if (requiredResources.isEmpty())
			return null;
		Route nextRoute = ((PartialRouteResource) requiredResources.iterator().next()).getPartialRoute().getRoute();
		return RequestResourceEvent.createRouteRequest(startTime, nextRoute, this);
	}

	@Override
	protected void simulateInCurrentMA() {
		LinkPath path = course.getPath();
		double courseMeter = course.getLength().getMeter();
		// With no required resources left, this course runs to the end of the trip, so a stop at
		// its end may depart on its dwell time.
		boolean isLastMA = requiredResources.isEmpty();

		// stops and passes
		for (int i = arrivedOPIndex + 1; i < getTripSection().getTripElements().size(); i++) {
			InfrastructureObject op = getTripSection().getTripElements().get(i).getOperationalPoint();
			Length distance = path.findFirstDistance(op);
			if (distance == null)
				break;
			TrainDynamics arrival = course.getDynamics(distance, false);
			eventManager.raiseEventToTrain(UpdateLocationEvent.create(arrival, this));
			eventManager.raiseEventToTrain(ArriveOperationalPointEvent.create(arrival.getTime(), (IOperationalPoint) op, this));
			Time departure;
			// A stop more than END_TOLERANCE before the course end takes its departure from the
			// course (true flag); a stop at the end departs on its dwell only in the last movement
			// authority, else the next grant raises its departure.
			if (courseMeter - distance.getMeter() > END_TOLERANCE)
				departure = course.getDynamics(distance, true).getTime();
			else if (isLastMA)
				departure = getDeparture(i, arrival.getTime(), arrival.getTime());
			else
				break; // the next movement authority lets the train depart
			eventManager.raiseEventToTrain(DepartureOperationalPointEvent.create(departure, (IOperationalPoint) op, this));
		}

		// partial routes released when the tail clears them
		LinkPath occupiedPath = getOccupiedPath();
		// headMeter is the distance along the occupied path to the course start, where the head
		// stood when the course was built.
		double headMeter = occupiedPath.getLength().getMeter() - path.getLength().getMeter();
		double trainMeter = getTrainDefinition().getLength().getMeter();
		double endMeter = 0;
		for (IInfrastructureResource resource : occupiedResources) {
			endMeter += resource.getPath().getLength().getMeter();
			// releaseMeter is the course distance at which the tail passes the resource's end:
			// resources of 300 m and 500 m, head 200 m in and a 150 m train give 250 m and 750 m,
			// and a 600 m course stops at the second.
			double releaseMeter = endMeter + trainMeter - headMeter;
			if (releaseMeter > courseMeter)
				break;
			// A negative releaseMeter belongs to a resource the tail had already cleared, and it
			// is released at the course start.
			TrainDynamics release = course.getDynamics(Length.fromMeter(Math.max(0, releaseMeter)), false);
			eventManager.raiseEventToTrain(UpdateLocationEvent.create(release, this));
			eventManager.raiseEventToTrain(LeavePartialRouteEvent.create(release.getTime(),
					((PartialRouteResource) resource).getPartialRoute(), this));
		}

		// the request point of the next route
		Iterator<List<IInfrastructureResource>> routeIterator = getMaximumRequiredResourcesInPartialReleasing()
				.iterator();
		if (routeIterator.hasNext()) {
			List<IInfrastructureResource> routeResources = routeIterator.next();
			// Only the first remaining route gets a request point, and its distance is computed
			// once and reused afterwards.
			Length distanceToEnd = getDistanceForGrantingResources(routeResources);
			if (distanceToEnd == null)
				distanceToEnd = setDistanceForGrantingResources(routeResources, course.getInitialStatus(), path);
			TrainDynamics request = course.getDynamics(
					Length.fromMeter(Math.max(0, courseMeter - distanceToEnd.getMeter())), true);
			// A request point already passed is raised at the current time instead of in the past.
			Time requestTime = request.getTime().compareTo(currentTime) < 0 ? currentTime : request.getTime();
			eventManager.raiseEventToTrain(ArriveRequestPointEvent.create(requestTime, request.getHeadPosition(),
					((PartialRouteResource) routeResources.get(0)).getPartialRoute().getRoute(), this));
		}
		eventManager.raiseEventToTrain(UpdateLocationEvent.create(course.getDynamics(course.getLength(), false), this));
	}

	@Override
	public LinkedHashSet<IInfrastructureResource> getMaximumRequiredResources() {
		return requiredResources;
	}

	@Override
	public LinkedHashSet<List<IInfrastructureResource>> getMaximumRequiredResourcesInPartialReleasing() {
		// Groups the remaining partial routes by route, in the order each route first appears.
		Map<Route, List<IInfrastructureResource>> routeMap = new LinkedHashMap<Route, List<IInfrastructureResource>>();
		for (IInfrastructureResource resource : requiredResources) {
			Route route = ((PartialRouteResource) resource).getPartialRoute().getRoute();
			List<IInfrastructureResource> resources = routeMap.get(route);
			if (resources == null) {
				resources = new ArrayList<IInfrastructureResource>();
				routeMap.put(route, resources);
			}
			resources.add(resource);
		}
		return new LinkedHashSet<List<IInfrastructureResource>>(routeMap.values());
	}

	/**
	 * Moves every required resource up to the last granted one into the occupied resources; the running dynamics
	 * become those at the grant, which the predictor reads next.
	 */
	@Override
	public void grantRequestedMA(MovementAuthority ma, IInfrastructureResource lastGrantedResource) {
		// The dynamics at the grant time are taken before the resources change; on the first grant
		// there is no course yet and runningDynamics stays as it was.
		this.ma = ma;
		if (course != null)
			runningDynamics = getDynamicsAt(ma.getLastGrantTime());
		// Resources move from the front up to and including lastGrantedResource, all stamped with
		// the last grant time; if lastGrantedResource is not among them, every remaining one
		// moves.
		Iterator<IInfrastructureResource> iterator = requiredResources.iterator();
		while (iterator.hasNext()) {
			IInfrastructureResource resource = iterator.next();
			iterator.remove();
			occupiedResources.add(resource);
			grantTimes.put(resource, ma.getLastGrantTime());
			if (resource.equals(lastGrantedResource))
				break;
		}
	}

	@Override
	public Length getDistanceForGrantingResources(List<IInfrastructureResource> routeResources) {
		return grantingDistances.get(routeResources);
	}

	/**
	 * Sets the distance before the end of the movement authority at which the route is requested: from the stop
	 * nearest that end when a stop not yet departed from lies within the braking distance from the train's
	 * maximum velocity, else that braking distance; never more than the path before the route.
	 */
	@Override
	public Length setDistanceForGrantingResources(List<IInfrastructureResource> routeResources,
			TrainDynamics initialStatus, LinkPath pathBeforeRoute) {
		double velocity = getTrainDefinition().getMaxVelocity().getMeterPerSecond();
		// Braking distance v²/(2|a|): at 40 m/s and 0.5 m/s² it is 1600 / 1 = 1600 m, then limited
		// to the path length.
		double brakingMeter = velocity * velocity
				/ (2 * Math.abs(getTrainDefinition().getMaxDeacceleration().getMeterPerSquareSecond()));
		double pathMeter = pathBeforeRoute.getLength().getMeter();
		double meter = Math.min(brakingMeter, pathMeter);
		List<TripElement> elements = getTripSection().getTripElements();
		// Stops not yet departed from (nonzero dwell) within braking distance of the path end set
		// the distance to that stop; later matches overwrite earlier ones, so with stops in path
		// order the one nearest the end wins.
		for (int i = departuredOPIndex + 1; i < elements.size(); i++) {
			Length stop = pathBeforeRoute.findFirstDistance(elements.get(i).getOperationalPoint());
			if (stop != null && !elements.get(i).getDwellTimespan().isZero()
					&& pathMeter - stop.getMeter() < brakingMeter)
				meter = pathMeter - stop.getMeter();
		}
		Length distance = Length.fromMeter(meter);
		// Stored under the list itself, whose equality compares elements, so
		// getDistanceForGrantingResources finds it again for an equal list of the same route.
		grantingDistances.put(routeResources, distance);
		return distance;
	}

	/**
	 * Metres within which a stop counts as lying at the course end.
	 */
	private static final double END_TOLERANCE = 0.01;
	private final LinkedHashSet<IInfrastructureResource> requiredResources = new LinkedHashSet<IInfrastructureResource>();
	/**
	 * Keyed by the per-route resource lists from getMaximumRequiredResourcesInPartialReleasing.
	 */
	private final Map<List<IInfrastructureResource>, Length> grantingDistances = new HashMap<List<IInfrastructureResource>, Length>();
}
