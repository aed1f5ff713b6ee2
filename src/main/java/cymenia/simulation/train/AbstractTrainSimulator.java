/*
 * Drives one train through the event-based simulation. Events reach onEvent, which requests
 * resources, records arrival and departure deviations against the trip elements, forwards releases
 * to the infrastructure and terminates the train after the last departure. Each movement-authority
 * grant rebuilds the course from the train's dynamics at that moment, over the occupied path ahead
 * of the head. The subclass then turns that course into scheduled events in simulateInCurrentMA.
 * The course, the occupied resources and the arrived and departed indexes are shared state that
 * subclasses read and update, and the indexes assume arrival and departure events come in trip
 * order.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.conflict.PendingStatus;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.Geometry;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.AbstractEventToTrain;
import cymenia.simulation.events.totrain.ArriveOperationalPointEvent;
import cymenia.simulation.events.totrain.ArriveRequestPointEvent;
import cymenia.simulation.events.totrain.DepartureOperationalPointEvent;
import cymenia.simulation.events.totrain.LeavePartialRouteEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainStartEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.events.totrain.UpdateLocationEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.IRunningDynamicCalculator;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Coordinate;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * A train's event listener: it requests resources, runs its course within the granted movement authority,
 * keeps its stops and records their deviations from the timetable.
 * <p>
 * The resource bookkeeping of the occupied resources lives here; what the train still requires is
 * defined by the subclass.
 */
public abstract class AbstractTrainSimulator extends EventListener {

	/**
	 * Both deviation arrays have one slot per trip element, indexed like the trip elements, and
	 * each slot stays null until that arrival or departure is recorded.
	 */
	protected AbstractTrainSimulator(IEventManager eventManager, TripSection tripSection, SimpleTrain train) {
		super(eventManager);
		this.tripSection = tripSection;
		this.train = train;
		int size = tripSection.getTripElements().size();
		this.arriveDeviations = new Duration[size];
		this.departureDeviations = new Duration[size];
	}

	/**
	 * @return the event requesting the next resources, raised at the given time
	 */
	protected abstract RequestResourceEvent createEventToRequestNextResource(Time startTime);

	/**
	 * Schedules the events of the running within the current movement authority.
	 */
	protected abstract void simulateInCurrentMA();

	/**
	 * Read by getInvolvedElements together with the occupied resources, and each of these
	 * resources is cast there to PartialRouteResource.
	 */
	public abstract LinkedHashSet<IInfrastructureResource> getMaximumRequiredResources();

	/**
	 * Groups the still-required resources per route; TrainSimulator uses the first group to place
	 * the next request point.
	 */
	public abstract LinkedHashSet<List<IInfrastructureResource>> getMaximumRequiredResourcesInPartialReleasing();

	/**
	 * occupiedResources and grantTimes are filled only by subclasses, here on each grant, and
	 * getOccupiedPath, terminate and getInvolvedElements read them.
	 */
	public abstract void grantRequestedMA(MovementAuthority ma, IInfrastructureResource lastGrantedResource);

	/**
	 * Returns null when no request distance is stored yet for these resources, and the caller then
	 * falls back to setDistanceForGrantingResources.
	 */
	public abstract Length getDistanceForGrantingResources(List<IInfrastructureResource> routeResources);

	public abstract Length setDistanceForGrantingResources(List<IInfrastructureResource> routeResources,
			TrainDynamics initialStatus, LinkPath pathBeforeRoute);

	/**
	 * Train-directed events and terminate events are accepted, since terminate raises its
	 * TrainTerminateEvent to this train as well as to the infrastructure.
	 */
	@Override
	protected boolean isInterestedOnEvent(ScheduledEvent event) {
		return event instanceof AbstractEventToTrain || event instanceof TrainTerminateEvent;
	}

	/**
	 * Status 3 is set only in terminate, so a terminated train stops listening.
	 */
	@Override
	public boolean isListening() {
		return train.getStatus() != 3;
	}

	@Override
	public void onEvent(ScheduledEvent event) {
		// Every event's time becomes currentTime before dispatch, and TrainSimulator uses it as
		// the earliest time for a request point.
		Time time = event.getScheduleTime();
		currentTime = time;
		if (event instanceof TrainStartEvent) {
			// The entry delay is looked up under trip element 0 and postpones only the first route
			// request.
			Disturbance entryDelay = getDisturbance(DisturbanceType.ENTRY_DELAY, 0);
			requestNextResource(entryDelay == null ? time : time.add(entryDelay.getDuration()));
		} else if (event instanceof MovementAuthorityGrantedEvent) {
			// Status 1 is what getLastCoordinates requires before it reports a position.
			train.setStatus(1);
			onMovementAuthorityGranted(time);
		} else if (event instanceof ArriveRequestPointEvent) {
			requestNextResource(time);
		} else if (event instanceof UpdateLocationEvent) {
			runningDynamics = ((UpdateLocationEvent) event).getTrainDynamics();
		} else if (event instanceof LeavePartialRouteEvent) {
			eventManager.raiseEventToInfrastructure(ReleaseResourceEvent.create(time,
					((LeavePartialRouteEvent) event).getReleasingResource(), this));
		} else if (event instanceof ArriveOperationalPointEvent) {
			// The index advances by one per event instead of looking up the operational point, so
			// these events must come in trip order; one more arrival than there are trip elements
			// would index past the deviation array.
			arrivedOPIndex++;
			arriveTimes.put(arrivedOPIndex, time);
			arriveDeviations[arrivedOPIndex] = recordDeviation(time,
					tripSection.getTripElements().get(arrivedOPIndex).getArriverTime());
		} else if (event instanceof DepartureOperationalPointEvent) {
			departuredOPIndex++;
			departureDeviations[departuredOPIndex] = recordDeviation(time,
					tripSection.getTripElements().get(departuredOPIndex).getDepartureTime());
			// Departing from the last trip element ends the trip and releases whatever is still
			// occupied.
			if (departuredOPIndex == tripSection.getTripElements().size() - 1)
				terminate(time);
		}
	}

	private Duration recordDeviation(Time time, Time scheduledTime) {
		// getDifference gives time minus scheduled here, as the dwell
		// departure.getDifference(arrival) does in MinRunningTimeRDC, so a positive deviation
		// means late; the value also becomes the delay of the next course.
		lastDeviation = time.getDifference(scheduledTime);
		return lastDeviation;
	}

	private void requestNextResource(Time time) {
		RequestResourceEvent request = createEventToRequestNextResource(time);
		// A null request means nothing is left to require, and requestTime then keeps the time of
		// the previous request.
		if (request == null)
			return;
		requestTime = time;
		eventManager.raiseEventToInfrastructure(request);
	}

	/**
	 * Builds the course over the movement authority ahead of the head from the dynamics at the given time,
	 * replacing the events still ahead.
	 */
	private void onMovementAuthorityGranted(Time time) {
		// Events scheduled from the previous course are cleared before the course is rebuilt and
		// simulateInCurrentMA schedules new ones.
		clearAllEvents();
		TrainDynamics status;
		// First grant: the train starts at rest at the trip's start head position at the grant
		// time.
		if (course == null) {
			status = new TrainDynamics(time, tripSection.getStartHeadPosition(), zeroVelocity());
		} else if (arrivedOPIndex > departuredOPIndex) {
			// standing at a stop: continue at its departure
			Time departure = getDeparture(arrivedOPIndex, arriveTimes.get(arrivedOPIndex), time);
			// The course restarts at rest at the computed departure, so the dwell is kept even
			// when the grant comes earlier; the departure event for this stop is raised here
			// because simulateInCurrentMA starts at the next trip element.
			status = new TrainDynamics(departure, getDynamicsAt(time).getHeadPosition(), zeroVelocity());
			eventManager.raiseEventToTrain(DepartureOperationalPointEvent.create(departure,
					(IOperationalPoint) tripSection.getTripElements().get(arrivedOPIndex).getOperationalPoint(), this));
		} else {
			// While running, the new course starts from the dynamics interpolated on the old
			// course at the grant time.
			status = getDynamicsAt(time);
		}
		runningDynamics = status;
		// getPartialPath of the head position is the occupied path from the head onward, as
		// getLastCoordinates also relies on, so course distances start at the head.
		course = buildCourse(status, getOccupiedPath().getPartialPath(status.getHeadPosition()));
		simulateInCurrentMA();
	}

	/**
	 * @return the departure from a stop: after the (disturbed) dwell time, not before the timetable and not
	 *         before the given time
	 */
	protected Time getDeparture(int opIndex, Time arrival, Time time) {
		// Example: arrival 10:00:00, a disturbed dwell of 60 s, scheduled departure 10:02:00 and
		// time 10:03:00 give 10:01:00, raised to 10:02:00 and then to 10:03:00.
		Time departure = arrival.add(
				DisturbanceGenerator.getDwellTimeWithDisturbances(opIndex,
						tripSection, disturbanceMap));
		Time scheduled = tripSection.getTripElements().get(opIndex).getDepartureTime();
		if (departure.compareTo(scheduled) < 0)
			departure = scheduled;
		return departure.compareTo(time) < 0 ? time : departure;
	}

	protected Course buildCourse(TrainDynamics status, LinkPath path) {
		// A new calculator is obtained for each course and given the current disturbances;
		// arrivedOPIndex + 1 is the first trip element not yet reached, and the latest deviation
		// serves as the delay.
		IRunningDynamicCalculator calculator = Utilities.getCalculator(getTrainDefinition(), tripSection);
		calculator.setDisturbaces(disturbanceMap);
		return calculator.buildCourse(status, path, arrivedOPIndex + 1, getDelay());
	}

	/**
	 * @return the dynamics of the current course at the given time (before its start: its initial status;
	 *         after its end: standing at its end)
	 */
	protected TrainDynamics getDynamicsAt(Time time) {
		double low = 0;
		double high = course.getLength().getMeter();
		// The search runs only if the course ends after the requested time; otherwise the train is
		// taken to stand at the course end.
		if (course.getDynamics(course.getLength(), false).getTime().compareTo(time) > 0) {
			// Sixty halvings find the furthest distance whose time with the false flag (the flag
			// TrainSimulator uses for arrivals) is not after the requested time; on a 1000 m
			// course the interval ends near 1000 / 2^60 m wide.
			for (int i = 0; i < 60; i++) {
				double middle = (low + high) / 2;
				if (course.getDynamics(Length.fromMeter(middle), false).getTime().compareTo(time) > 0)
					high = middle;
				else
					low = middle;
			}
		} else {
			low = high;
		}
		TrainDynamics dynamics = course.getDynamics(Length.fromMeter(low), false);
		// Before the course start every probed time is later, so the search ends near distance 0
		// and the time is raised to the initial time.
		if (time.compareTo(course.getInitialStatus().getTime()) < 0)
			time = course.getInitialStatus().getTime();
		return new TrainDynamics(time, dynamics.getHeadPosition(), dynamics.getVelocity());
	}

	/**
	 * Terminates the train: releases what it still holds and leaves the simulation.
	 */
	protected void terminate(Time time) {
		// A copy is iterated so that removals from occupiedResources by releasePartialRoute cannot
		// disturb the loop.
		for (IInfrastructureResource resource : new ArrayList<IInfrastructureResource>(occupiedResources))
			eventManager.raiseEventToInfrastructure(ReleaseResourceEvent.create(time, resource, this));
		train.setStatus(3);
		terminateTime = time;
		TrainTerminateEvent event = TrainTerminateEvent.create(time, this);
		eventManager.raiseSelfEventToTrain(event);
		eventManager.raiseEventToInfrastructure(event);
	}

	/**
	 * Called by the infrastructure when a release of this train is processed.
	 */
	public void releasePartialRoute(ReleaseResourceEvent event) {
		// Once removed, the resource no longer appears in getOccupiedPath, terminate or
		// getInvolvedElements.
		occupiedResources.remove(event.getResource());
	}

	/**
	 * @return the path of the occupied resources, in order
	 */
	protected LinkPath getOccupiedPath() {
		LinkPath path = LinkPath.create();
		// Resources are appended in the order they were added to occupiedResources.
		for (IInfrastructureResource resource : occupiedResources)
			path.append(resource.getPath());
		return path;
	}

	/**
	 * @return head and tail coordinates at the given time, null when the train is not running
	 */
	public List<Coordinate> getLastCoordinates(Time time) {
		if (train.getStatus() != 1 || course == null)
			return null;
		LinkPath path = getOccupiedPath();
		RelativePosition head = getDynamicsAt(time).getHeadPosition();
		// headMeter is the head's distance from the start of the occupied path: the total length
		// minus the part ahead of the head.
		double headMeter = path.getLength().getMeter() - path.getPartialPath(head).getLength().getMeter();
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		coordinates.add(getCoordinate(head.getLink(), head.getDistance().getMeter()));
		// The tail lies one train length behind the head, clamped to the path start; the loop maps
		// that distance onto an edge, so rest 120 m over edges of 100 m and 50 m lands 20 m past
		// the second edge's start position on its link.
		double rest = Math.max(0, headMeter - getTrainDefinition().getLength().getMeter());
		for (LinkEdge edge : path.getEdges()) {
			if (rest <= edge.getLength().getMeter()) {
				coordinates.add(getCoordinate(edge.getLink(), edge.getStartPosition().getDistance().getMeter() + rest));
				break;
			}
			rest -= edge.getLength().getMeter();
		}
		return coordinates;
	}

	private static Coordinate getCoordinate(Link link, double meter) {
		Geometry geometry = link.getGeometry();
		Coordinate start = geometry.getStartCoordinate();
		Coordinate end = geometry.getEndCoordinate();
		// Linear interpolation between the link's end coordinates: 250 m on a 1000 m link from
		// (0,0) to (400,0) gives (100,0).
		double share = meter / geometry.getLength().getMeter();
		return Coordinate.create(start.getX() + (end.getX() - start.getX()) * share,
				start.getY() + (end.getY() - start.getY()) * share);
	}

	/**
	 * @return the current pending duration: time since the current request while it is pending, else zero
	 */
	public Duration getCurrentPendingDuration(Time time) {
		// Zero while not pending or before any request; otherwise the time since the last raised
		// request.
		if (pendingStatus == PendingStatus.NONE || requestTime == null)
			return Duration.fromTotalMilliSecond(0);
		return time.getDifference(requestTime);
	}

	public void setPendingStatus(PendingStatus pendingStatus) {
		this.pendingStatus = pendingStatus;
	}

	/**
	 * @return the latest recorded deviation from the timetable, zero before the first stop
	 */
	public Duration getDelay() {
		// Holds whichever arrival or departure deviation was recorded last.
		return lastDeviation == null ? Duration.fromTotalMilliSecond(0) : lastDeviation;
	}

	public LinkedHashSet<Station> getInvolvedStations() {
		LinkedHashSet<Station> stations = new LinkedHashSet<Station>();
		// Stations are collected in first-seen order, each once.
		for (InfrastructureElement element : getInvolvedElements())
			stations.add(element.getStation());
		return stations;
	}

	public LinkedHashSet<InfrastructureElement> getInvolvedJunctions() {
		LinkedHashSet<InfrastructureElement> junctions = new LinkedHashSet<InfrastructureElement>();
		// Every element that is not a Track counts as a junction.
		for (InfrastructureElement element : getInvolvedElements())
			if (!(element instanceof Track))
				junctions.add(element);
		return junctions;
	}

	private LinkedHashSet<InfrastructureElement> getInvolvedElements() {
		// Occupied and still-required resources are united, and each partial route contributes the
		// edges of its whole route, not only its own part.
		LinkedHashSet<IInfrastructureResource> resources = new LinkedHashSet<IInfrastructureResource>(occupiedResources);
		resources.addAll(getMaximumRequiredResources());
		LinkedHashSet<InfrastructureElement> elements = new LinkedHashSet<InfrastructureElement>();
		for (IInfrastructureResource resource : resources)
			for (LinkEdge edge : ((PartialRouteResource) resource).getPartialRoute().getRoute().getPath().getEdges())
				elements.add(edge.getLink().getInfrastructureElement());
		return elements;
	}

	private Disturbance getDisturbance(DisturbanceType type, int opIndex) {
		// Null when no disturbances were set, none of this type exist, or none is stored at this
		// trip element index.
		if (disturbanceMap == null || disturbanceMap.get(type) == null)
			return null;
		return disturbanceMap.get(type).get(opIndex);
	}

	private static Velocity zeroVelocity() {
		return Velocity.fromMeterPerSecond(0);
	}

	public void setDisturbances(Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap) {
		this.disturbanceMap = disturbanceMap;
	}

	public LinkedHashSet<IInfrastructureResource> getOccupiedResources() {
		return occupiedResources;
	}

	public Time getGrantTime(IInfrastructureResource resource) {
		return grantTimes.get(resource);
	}

	public MovementAuthority getMovementAuthority() {
		return ma;
	}

	public TrainDynamics getRunningDynamics() {
		return runningDynamics;
	}

	public SimpleTrain getTrain() {
		return train;
	}

	public TripSection getTripSection() {
		return tripSection;
	}

	public TrainDefinition getTrainDefinition() {
		return tripSection.getTrainDefinition();
	}

	public int getArrivedOPIndex() {
		return arrivedOPIndex;
	}

	public Duration[] getArriveDeviations() {
		return arriveDeviations;
	}

	public Duration[] getDepartureDeviations() {
		return departureDeviations;
	}

	public Time getTerminateTime() {
		return terminateTime;
	}

	@Override
	public String toString() {
		return train.toString();
	}

	private final TripSection tripSection;
	private final SimpleTrain train;
	private PendingStatus pendingStatus = PendingStatus.NONE;
	/**
	 * Time of the last raised resource request, kept unchanged when a later request turns out
	 * null.
	 */
	private Time requestTime;
	private Time terminateTime;
	private Duration lastDeviation;
	protected TrainDynamics runningDynamics;
	private Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap;
	/**
	 * Arrival time per trip element index, read to compute the departure when a grant arrives
	 * while the train stands at a stop.
	 */
	private final Map<Integer, Time> arriveTimes = new HashMap<Integer, Time>();
	protected Time currentTime;
	/**
	 * Null until the first movement-authority grant, then replaced at each grant.
	 */
	protected Course course;
	protected MovementAuthority ma;
	/**
	 * -1 means no trip element has been reached yet; arrivedOPIndex greater than departuredOPIndex
	 * means the train is standing at a stop.
	 */
	protected int arrivedOPIndex = -1;
	protected int departuredOPIndex = -1;
	protected final Duration[] arriveDeviations;
	protected final Duration[] departureDeviations;
	/**
	 * Insertion order defines the occupied path and the release order; entries leave through
	 * releasePartialRoute.
	 */
	protected final LinkedHashSet<IInfrastructureResource> occupiedResources = new LinkedHashSet<IInfrastructureResource>();
	protected final Map<IInfrastructureResource, Time> grantTimes = new HashMap<IInfrastructureResource, Time>();
}
