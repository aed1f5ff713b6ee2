package cymenia.simulation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.Geometry;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.object.dto.OperationalPoint;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.IInfrastructureElementService;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.service.ISignallingService;
import cymenia.infrastructure.signalling.dto.IMainSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.service.IRollingStockService;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.simulation.disturbances.DistributionDefinition;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.train.TrainClassGroup;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableService;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Acceleration;
import cymenia.units.Coordinate;
import cymenia.units.Duration;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * Reads a scenario file and serves what it describes through the infrastructure, rolling stock and timetable
 * services (the reader is each of them).
 *
 * <pre>
 * One record a line, words separated by blanks, '#' starts a comment. A name is defined before it is used.
 * Units: m, km/h, s, t, kN, kW, N; times HH:MM:SS or HH:MM. A link is ELEMENT:FROMTO (ports, e.g. T1:12,
 * W1:31). Distances on an element count from port 1 (on a crossing's way 2-4 from port 2).
 *
 * station ID
 * track    ID STATION LENGTH VMAX [x1 y1 x2 y2]                       ports 1, 2
 * switch   ID STATION LENGTH VMAX LENGTH2 VMAX2 [x1 y1 x2 y2 x3 y3]    1 toe, 2 straight (1-2), 3 diverging (1-3: LENGTH2 VMAX2)
 * crossing ID STATION LENGTH VMAX LENGTH2 VMAX2 [x1 y1 .. x4 y4]      ways 1-3 and 2-4 (LENGTH2 VMAX2)
 * connect ELEMENT:PORT ELEMENT:PORT
 * signal  ID ELEMENT:FROMTO DISTANCE      main signal for the trains running from port FROM to port TO
 * release ID ELEMENT DISTANCE             route releasing point
 * op      ID ELEMENT DISTANCE             operational point
 * route   ID START_SIGNAL END_SIGNAL LINK...       the links in running order, from signal to signal
 * train   TYPE CLASS LENGTH MASS VMAX ACCELERATION DECELERATION FORCE POWER A B C
 *         (m, t, km/h, m/s², m/s² negative, kN, kW; running resistance A + B·v + C·v² in N, v in m/s)
 * trip    NUMBER TYPE START_TIME LINK...          the links the train runs over, from where it stands
 * stop    NUMBER OP ARRIVAL DEPARTURE             every operational point the trip passes, in order;
 *         '-' stands for the other time (a pass), an arrival '-' at the first stop for the trip's start time
 * disturbance KIND exp PROBABILITY MEAN | weibull PROBABILITY SCALE SHAPE [CLASSES [STATION]]
 *         KIND entry (entry delay), dwell (dwell time extension) or departure (departure delay);
 *         MEAN, SCALE in s; CLASSES: train classes separated by commas, or * for all
 * </pre>
 *
 * The head of a train stands at its first stop at the start; a trip element's path runs from the previous
 * stop (for the first one: from the start of the trip's links) to its operational point.
 */
public class ScenarioReader implements IInfrastructureServiceUtility, ISignallingService, IInfrastructureElementService,
		IRollingStockServiceUtility, IRollingStockService, ITimetableServiceUtility, ITimetableService {

	/**
	 * @throws IllegalArgumentException on a wrong line, its message starting with the file name and line number
	 * @throws IOException when the file cannot be read
	 */
	public static ScenarioReader read(Path file) throws IOException {
		ScenarioReader reader = new ScenarioReader();
		String name = file.getFileName().toString();
		// Files.readAllLines decodes UTF-8 and throws an IOException on malformed input.
		List<String> lines = Files.readAllLines(file);
		for (int i = 0; i < lines.size(); i++) {
			try {
				// Line numbers count from 1; the cause is kept when the message gets its prefix.
				reader.readLine(lines.get(i), i + 1);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(name + ": line " + (i + 1) + ": " + e.getMessage(), e);
			}
		}
		// Stops may follow their trip on any later line, so trips are built only after the whole
		// file is read; tripData keeps file order.
		for (TripData trip : reader.tripData.values()) {
			if (trip.elements.size() < 2)
				throw new IllegalArgumentException(name + ": line " + trip.lineNumber + ": trip " + trip.number
						+ " has fewer than two stops");
			reader.trips.add(Trip.create(trip.number, List.of(TripSection.create(trip.definition, trip.elements,
					trip.startTime, trip.startHeadPosition))));
		}
		return reader;
	}

	private ScenarioReader() {
	}

	/**
	 * @return the disturbance definitions, an empty array when there are none
	 */
	public DisturbanceDefinition[] getDisturbanceDefinitions() {
		// A fresh array on each call, so callers cannot change the reader's list.
		return disturbanceDefinitions.toArray(new DisturbanceDefinition[0]);
	}

	@Override
	public ISignallingService getSignallingService() {
		return this;
	}

	@Override
	public IInfrastructureElementService getInfrastructureElementService() {
		return this;
	}

	@Override
	public IRollingStockService getRollingStockService() {
		return this;
	}

	@Override
	public ITimetableService getTimetableService() {
		return this;
	}

	@Override
	public Collection<Route> findRoutesByStartSignal(ISignal signal) {
		// A missing key gives an immutable empty list; a found list is the reader's own.
		return routesByStart.getOrDefault(signal, List.of());
	}

	@Override
	public Collection<Route> findRoutesByEndSignal(ISignal signal) {
		return routesByEnd.getOrDefault(signal, List.of());
	}

	@Override
	public Collection<IMainSignal> findMainSignalsByElement(InfrastructureElement element) {
		return signalsByElement.getOrDefault(element, List.of());
	}

	@Override
	public Collection<RouteReleasingPoint> findRouteReleasingPointsByElement(InfrastructureElement element) {
		return releasingPointsByElement.getOrDefault(element, List.of());
	}

	@Override
	public SimpleTrain buildSimpleTrain(TrainDefinition definition, String number) {
		return SimpleTrain.create(number, definition);
	}

	@Override
	public List<Trip> findAllTrips() {
		// An unmodifiable copy, so later additions to trips do not show in it.
		return List.copyOf(trips);
	}

	private void readLine(String line, int lineNumber) {
		int comment = line.indexOf('#');
		// Everything after the first '#' is dropped, so no id can contain '#'.
		String text = (comment >= 0 ? line.substring(0, comment) : line).trim();
		if (text.isEmpty())
			return;
		// After trim the text is non-empty and has no leading blank, so f[0] is the record name.
		String[] f = text.split("\\s+");
		switch (f[0]) {
		case "station":
			fields(f, 2, 2);
			put(stations, f[1], Station.create(f[1]));
			break;
		case "track":
			// A track takes 5 fields, or 9 with two coordinate pairs; coordinates() rejects any
			// count in between.
			fields(f, 5, 9);
			Coordinate[] c = coordinates(f, 5, 2);
			put(elements, f[1], Track.create(f[1], get(stations, f[2], "station"), geometry(f[3], f[4], c[0], c[1])));
			break;
		case "switch":
		case "crossing":
			boolean isSwitch = f[0].equals("switch");
			// A switch takes 7 fields plus up to 3 pairs; a crossing takes 7 plus up to 4 pairs.
			fields(f, 7, isSwitch ? 13 : 15);
			c = coordinates(f, 7, isSwitch ? 3 : 4);
			Station station = get(stations, f[2], "station");
			// Switch ways 1-2 and 1-3 both start at the toe coordinate c[0]; the crossing's ways
			// run from c[0] to c[2] and from c[1] to c[3].
			put(elements, f[1], isSwitch
					? InfrastructureElement.createSwitch(f[1], station, geometry(f[3], f[4], c[0], c[1]), geometry(f[5], f[6], c[0], c[2]))
					: InfrastructureElement.createCrossing(f[1], station, geometry(f[3], f[4], c[0], c[2]), geometry(f[5], f[6], c[1], c[3])));
			break;
		case "connect":
			fields(f, 3, 3);
			// Both ports must already exist, since elements are defined before they are connected.
			Port.connect(port(f[1]), port(f[2]));
			break;
		case "signal":
			fields(f, 4, 4);
			Link link = link(f[2]);
			// The direction comes from the link: T1:12 gives forward, W1:31 backward.
			MainSignal signal = MainSignal.create(f[1], link.getInfrastructureElement(), length(f[3]),
					link.getStartPort().getNumber() < link.getEndPort().getNumber());
			// Signals, releasing points and ops share one id space, so using the same id for two
			// of them counts as a duplicate.
			put(objects, f[1], signal);
			signalsByElement.computeIfAbsent(link.getInfrastructureElement(), k -> new ArrayList<>()).add(signal);
			break;
		case "release":
			fields(f, 4, 4);
			InfrastructureElement element = get(elements, f[2], "element");
			// A null direction makes the point count for both directions.
			RouteReleasingPoint point = RouteReleasingPoint.create(f[1], element, length(f[3]), null);
			put(objects, f[1], point);
			releasingPointsByElement.computeIfAbsent(element, k -> new ArrayList<>()).add(point);
			break;
		case "op":
			fields(f, 4, 4);
			put(objects, f[1], OperationalPoint.create(f[1], get(elements, f[2], "element"), length(f[3])));
			break;
		case "route":
			// A route needs at least one link after its two signals.
			fields(f, 5, Integer.MAX_VALUE);
			readRoute(f);
			break;
		case "train":
			fields(f, 13, 13);
			double deceleration = number(f[7]);
			// Checked separately because positive() would reject every valid, negative value.
			if (deceleration >= 0)
				throw new IllegalArgumentException("deceleration must be negative: " + f[7]);
			// Mass in t, force in kN and power in kW are scaled by 1000 to kg, N and W; the
			// resistance terms may be zero or negative.
			put(trainDefinitions, f[1], TrainDefinition.create(f[2], Length.fromMeter(positive(f[3])),
					Mass.fromKilogram(positive(f[4]) * 1000.0), Velocity.fromKilometerPerHour(positive(f[5])),
					Acceleration.fromMeterPerSquareSecond(positive(f[6])), Acceleration.fromMeterPerSquareSecond(deceleration),
					Force.fromNewton(positive(f[8]) * 1000.0), positive(f[9]) * 1000.0, number(f[10]), number(f[11]), number(f[12])));
			break;
		case "trip":
			fields(f, 5, Integer.MAX_VALUE);
			// The trip's links must be defined and continuous; its stops come later, on stop
			// lines.
			TripData trip = new TripData(lineNumber, f[1], get(trainDefinitions, f[2], "train type"), time(f[3]), path(f, 4, "trip"));
			put(tripData, f[1], trip);
			break;
		case "stop":
			fields(f, 5, 5);
			// A trip must appear before its stops.
			readStop(get(tripData, f[1], "trip"), f);
			break;
		case "disturbance":
			// The field count depends on the distribution and is checked in readDisturbance.
			readDisturbance(f);
			break;
		default:
			throw new IllegalArgumentException("unknown record " + f[0]);
		}
	}

	private void readRoute(String[] f) {
		MainSignal start = signal(f[2]);
		MainSignal end = signal(f[3]);
		List<Link> links = new ArrayList<>();
		for (int i = 4; i < f.length; i++)
			links.add(link(f[i]));
		// The start signal must lie on the first link and the end signal on the last.
		RelativePosition startPosition = start.getPosition(links.get(0));
		RelativePosition endPosition = end.getPosition(links.get(links.size() - 1));
		if (startPosition == null)
			throw new IllegalArgumentException("signal " + f[2] + " is not on link " + f[4]);
		if (endPosition == null)
			throw new IllegalArgumentException("signal " + f[3] + " is not on link " + f[f.length - 1]);
		LinkPath path = LinkPath.create();
		for (int i = 0; i < links.size(); i++) {
			Link link = links.get(i);
			// Inner links are taken whole; the first begins at the start signal and the last ends
			// at the end signal. On a one-link route both apply.
			Length from = (i == 0) ? startPosition.getDistance() : Length.fromMeter(0);
			Length to = (i == links.size() - 1) ? endPosition.getDistance() : link.getGeometry().getLength();
			// from > to is caught here, so this line's own message is given instead of the one
			// from LinkEdge.create.
			if (from.getMeter() > to.getMeter() || !path.append(LinkEdge.create(link, from, to)))
				throw new IllegalArgumentException("link " + f[i + 4] + " does not continue the route");
		}
		Route route = Route.create(f[1], start, end, path);
		put(routes, f[1], route);
		// A route is listed under both its start signal and its end signal.
		routesByStart.computeIfAbsent(start, k -> new ArrayList<>()).add(route);
		routesByEnd.computeIfAbsent(end, k -> new ArrayList<>()).add(route);
	}

	/**
	 * Adds the trip element of the stop: its path runs from the previous stop (or the start of the trip's links).
	 */
	private void readStop(TripData trip, String[] f) {
		InfrastructureObject op = get(objects, f[2], "op");
		// Stops take only operational points, not signals or releasing points with that id.
		if (!(op instanceof OperationalPoint))
			throw new IllegalArgumentException(f[2] + " is not an op");
		boolean isFirst = trip.elements.isEmpty();
		// Searching from EPSILON past the previous stop keeps a stop from being found again at the
		// same place. The first stop searches from the path's start.
		double from = isFirst ? 0.0 : trip.lastMeter + EPSILON;
		Place place = findPlace(trip.path, op, from);
		if (place == null)
			throw new IllegalArgumentException("op " + f[2] + " is not on trip " + trip.number + " after its previous stop");
		if (!isFirst) {
			for (InfrastructureObject other : objects.values()) {
				// Every other op the trip reaches before this stop must be a stop of its own.
				// Objects keeps definition order, so the first such op defined is reported.
				Place passed = (other instanceof OperationalPoint && other != op) ? findPlace(trip.path, other, from) : null;
				if (passed != null && passed.meter() < place.meter())
					throw new IllegalArgumentException("trip " + trip.number + " passes op " + other + " before " + f[2]);
			}
		}
		// The first arrival must not be before the trip's start time; each later arrival must not
		// be before the previous departure.
		Time previous = isFirst ? trip.startTime : trip.lastTime;
		if (f[3].equals("-") && f[4].equals("-"))
			throw new IllegalArgumentException("a stop needs a time");
		// A '-' arrival means the start time at the first stop and the departure elsewhere (a
		// pass); a '-' departure means the arrival.
		Time arrival = f[3].equals("-") ? (isFirst ? trip.startTime : time(f[4])) : time(f[3]);
		Time departure = f[4].equals("-") ? arrival : time(f[4]);
		if (arrival.compareTo(previous) < 0 || departure.compareTo(arrival) < 0)
			throw new IllegalArgumentException("times out of order");
		// The element's path runs from the previous stop (0 for the first) to this op, e.g. from
		// 80 m to 130 m along the trip.
		trip.elements.add(TripElement.create(op, subPath(trip.path, isFirst ? 0.0 : trip.lastMeter, place.meter()), arrival, departure));
		if (isFirst)
			trip.startHeadPosition = place.position();
		// Kept for the next stop's search and its time check.
		trip.lastMeter = place.meter();
		trip.lastTime = departure;
	}

	private void readDisturbance(String[] f) {
		// Five fields is the shortest line (exp); eight is the longest (weibull with classes and
		// station).
		fields(f, 5, 8);
		DisturbanceType type;
		switch (f[1]) {
		case "entry":
			type = DisturbanceType.ENTRY_DELAY;
			break;
		case "dwell":
			type = DisturbanceType.DWELLTIME_EXTENSION;
			break;
		case "departure":
			type = DisturbanceType.DEPATURETIME_DELAY;
			break;
		default:
			throw new IllegalArgumentException("unknown disturbance kind " + f[1]);
		}
		double probability = number(f[3]);
		if (probability < 0 || probability > 1)
			throw new IllegalArgumentException("probability not between 0 and 1: " + f[3]);
		DistributionDefinition distribution;
		int next;
		if (f[2].equals("exp")) {
			distribution = DistributionDefinition.getExpotentialInstance(probability, Duration.fromTotalSecond(positive(f[4])));
			next = 5;
		} else if (f[2].equals("weibull")) {
			// Weibull needs one more field, the shape.
			fields(f, 6, 8);
			distribution = DistributionDefinition.getWeibullInstance(probability, positive(f[4]), positive(f[5]));
			next = 6;
		} else {
			throw new IllegalArgumentException("unknown distribution " + f[2]);
		}
		// This narrows the count: exp takes 5 to 7 fields, weibull 6 to 8.
		fields(f, next, next + 2);
		// A '*' or a missing classes field gives a null group, meaning all classes.
		TrainClassGroup group = (f.length > next && !f[next].equals("*"))
				? TrainClassGroup.create(new HashSet<>(Arrays.asList(f[next].split(","))))
				: null;
		// A station is read only after a classes field, so limiting by station alone needs '*'.
		Station station = f.length > next + 1 ? get(stations, f[next + 1], "station") : null;
		disturbanceDefinitions.add(new DisturbanceDefinition(type, distribution, group, station));
	}

	/**
	 * @return the path over the whole links of fields[from..], each continuing the one before
	 */
	private LinkPath path(String[] f, int from, String what) {
		LinkPath path = LinkPath.create();
		for (int i = from; i < f.length; i++) {
			Link link = link(f[i]);
			// Each link is taken whole, from 0 to its length; append refuses a link whose start
			// port is not the neighbour of the previous end port.
			if (!path.append(LinkEdge.create(link, Length.fromMeter(0), link.getGeometry().getLength())))
				throw new IllegalArgumentException("link " + f[i] + " does not continue the " + what);
		}
		return path;
	}

	/**
	 * @return the first place of the object on the path at least fromMeter from its start, null when there is none
	 */
	private static Place findPlace(LinkPath path, InfrastructureObject object, double fromMeter) {
		double start = 0;
		for (LinkEdge edge : path.getEdges()) {
			RelativePosition position = object.getPosition(edge.getLink());
			if (position != null) {
				// onEdge is the object's distance from the edge start, with exact bounds and no
				// EPSILON. Example: with edges of 100 m and 50 m, an object at 30 m on the second
				// link has place 130.
				double onEdge = position.getDistance().getMeter() - edge.getStartlength().getMeter();
				if (onEdge >= 0 && onEdge <= edge.getLength().getMeter() && start + onEdge >= fromMeter)
					return new Place(start + onEdge, position);
			}
			start += edge.getLength().getMeter();
		}
		return null;
	}

	/**
	 * @return the part of the path between two distances from its start
	 */
	private static LinkPath subPath(LinkPath path, double fromMeter, double toMeter) {
		LinkPath part = LinkPath.create();
		double start = 0;
		for (LinkEdge edge : path.getEdges()) {
			// from and to are offsets into the edge. They equal link distances because trip paths
			// from path() start every edge at 0. Edges of 100 m and 50 m cut from 80 to 130 give
			// 80–100 and 0–30.
			double from = Math.max(fromMeter, start) - start;
			double to = Math.min(toMeter, start + edge.getLength().getMeter()) - start;
			// Pieces of EPSILON or less are dropped, so touching an edge boundary adds no empty
			// edge.
			if (to - from > EPSILON)
				part.append(LinkEdge.create(edge.getLink(), Length.fromMeter(from), Length.fromMeter(to)));
			start += edge.getLength().getMeter();
		}
		return part;
	}

	private Geometry geometry(String length, String maxVelocity, Coordinate start, Coordinate end) {
		return Geometry.create(Length.fromMeter(number(length)), Velocity.fromKilometerPerHour(number(maxVelocity)), start, end);
	}

	/**
	 * @return the coordinates of the ports from f[from] on, or nulls when the line gives none
	 */
	private static Coordinate[] coordinates(String[] f, int from, int ports) {
		Coordinate[] coordinates = new Coordinate[ports];
		// With no coordinates every entry stays null; otherwise all ports need both x and y.
		if (f.length == from)
			return coordinates;
		if (f.length != from + 2 * ports)
			throw new IllegalArgumentException("expected " + 2 * ports + " coordinates or none");
		for (int i = 0; i < ports; i++)
			coordinates[i] = Coordinate.create(number(f[from + 2 * i]), number(f[from + 2 * i + 1]));
		return coordinates;
	}

	/** ELEMENT:PORT */
	private Port port(String word) {
		String[] parts = word.split(":");
		// A port number is a single digit; a null port is reported as bad.
		Port port = parts.length == 2 && parts[1].matches("\\d") ? get(elements, parts[0], "element").getPort(Integer.parseInt(parts[1])) : null;
		if (port == null)
			throw new IllegalArgumentException("bad port " + word);
		return port;
	}

	/** ELEMENT:FROMTO */
	private Link link(String word) {
		String[] parts = word.split(":");
		// FROM and TO are two single digits, e.g. W1:31 runs from port 3 to port 1; a pair with no
		// link is reported as bad.
		Link link = parts.length == 2 && parts[1].matches("\\d\\d")
				? get(elements, parts[0], "element").findLink(parts[1].charAt(0) - '0', parts[1].charAt(1) - '0')
				: null;
		if (link == null)
			throw new IllegalArgumentException("bad link " + word);
		return link;
	}

	private MainSignal signal(String id) {
		InfrastructureObject object = get(objects, id, "signal");
		if (!(object instanceof MainSignal))
			throw new IllegalArgumentException(id + " is not a signal");
		return (MainSignal) object;
	}

	private static Time time(String word) {
		String[] parts = word.split(":");
		// Seconds are optional; minutes or seconds above 59 are refused, e.g. 7:60 is bad.
		if (word.matches("\\d{1,2}:\\d\\d(:\\d\\d)?")) {
			int minute = Integer.parseInt(parts[1]);
			int second = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
			if (minute < 60 && second < 60)
				return Time.getInstance(Integer.parseInt(parts[0]), minute, second);
		}
		throw new IllegalArgumentException("bad time " + word);
	}

	private static Length length(String word) {
		double meter = number(word);
		// Zero is allowed, unlike in positive().
		if (meter < 0)
			throw new IllegalArgumentException("negative distance " + word);
		return Length.fromMeter(meter);
	}

	private static double positive(String word) {
		double value = number(word);
		if (value <= 0)
			throw new IllegalArgumentException("not positive: " + word);
		return value;
	}

	private static double number(String word) {
		try {
			double value = Double.parseDouble(word);
			// parseDouble accepts NaN and Infinity, so they are refused here.
			if (Double.isFinite(value))
				return value;
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IllegalArgumentException("bad number " + word);
	}

	private static void fields(String[] f, int min, int max) {
		if (f.length < min || f.length > max)
			throw new IllegalArgumentException(f.length < min ? "missing field in " + f[0] : "too many fields in " + f[0]);
	}

	private static <T> T get(Map<String, T> map, String id, String what) {
		T value = map.get(id);
		// The maps hold no null values, so null means the id is unknown.
		if (value == null)
			throw new IllegalArgumentException("unknown " + what + " " + id);
		return value;
	}

	private static <T> void put(Map<String, T> map, String id, T value) {
		// The first value stays; a second one with the same id throws.
		if (map.putIfAbsent(id, value) != null)
			throw new IllegalArgumentException("duplicate " + id);
	}

	/**
	 * A trip being read: its links and the elements of the stops read so far.
	 */
	private static final class TripData {
		TripData(int lineNumber, String number, TrainDefinition definition, Time startTime, LinkPath path) {
			this.lineNumber = lineNumber;
			this.number = number;
			this.definition = definition;
			this.startTime = startTime;
			this.path = path;
		}

		final int lineNumber;
		final String number;
		final TrainDefinition definition;
		final Time startTime;
		final LinkPath path;
		final List<TripElement> elements = new ArrayList<>();
		/**
		 * Set by the first stop and null until then.
		 */
		RelativePosition startHeadPosition;
		/**
		 * The distance along the path of the previous stop.
		 */
		double lastMeter;
		Time lastTime;
	}

	/** where an object lies on a path: the distance from the path's start and the position on the link */
	private record Place(double meter, RelativePosition position) {
	}

	/** tolerance in meters */
	private static final double EPSILON = 1e-6;

	private final Map<String, Station> stations = new HashMap<>();
	private final Map<String, InfrastructureElement> elements = new HashMap<>();
	/**
	 * Kept in definition order, which decides which passed op is reported.
	 */
	private final Map<String, InfrastructureObject> objects = new LinkedHashMap<>();
	private final Map<String, Route> routes = new HashMap<>();
	private final Map<String, TrainDefinition> trainDefinitions = new HashMap<>();
	/**
	 * Kept in file order, so trips come out in the order they were defined.
	 */
	private final Map<String, TripData> tripData = new LinkedHashMap<>();
	private final Map<ISignal, List<Route>> routesByStart = new HashMap<>();
	private final Map<ISignal, List<Route>> routesByEnd = new HashMap<>();
	private final Map<InfrastructureElement, List<IMainSignal>> signalsByElement = new HashMap<>();
	private final Map<InfrastructureElement, List<RouteReleasingPoint>> releasingPointsByElement = new HashMap<>();
	private final List<DisturbanceDefinition> disturbanceDefinitions = new ArrayList<>();
	private final List<Trip> trips = new ArrayList<>();
}
