package cymenia.simulation.runingdynamics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.sections.BehaviorSection;
import cymenia.simulation.runingdynamics.sections.CharacteristicSection;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.simulation.runingdynamics.sections.MovingSection;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * Builds courses with the minimum running time. The path is cut at the stops ahead (trip elements from
 * nextOPIndex on with a dwell time, and the last trip element) and at its end; the train stops at each cut
 * (speed 0) and dwells at each stop for the disturbed dwell time and at least until the scheduled departure.
 */
public class MinRunningTimeRDC implements IRunningDynamicCalculator {

	public MinRunningTimeRDC(TrainDefinition trainDef, TripSection tripSection) {
		this.trainDef = trainDef;
		this.tripSection = tripSection;
	}

	/**
	 * Trip elements before nextOPIndex are not stopped at; a stop nextOPIndex where the head stands (distance 0) is
	 * dwelt at from the initial time. The delay (null for none) is that of the departure at trip element
	 * nextOPIndex - 1 and cuts the time available for the stretch to the first stop.
	 * @return the course over validPath; its distances are relative to the start of validPath, where the head of
	 *         the train stands at initialStatus
	 */
	@Override
	public Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex, Duration delay) {
		List<TripElement> elements = tripSection.getTripElements();
		List<DiscretePoint> points = new ArrayList<>();
		// The start point has no length and no time, only the initial velocity.
		points.add(new DiscretePoint(Length.fromMeter(0.0), initialStatus.getVelocity(), Duration.fromTotalSecond(0.0)));
		Velocity v = initialStatus.getVelocity();
		double startMeter = 0.0;
		Time startTime = initialStatus.getTime();
		// -1 when nextOPIndex is 0, so the first stretch is limited only by the scheduled arrival.
		int lastIndex = nextOPIndex - 1;
		Duration lastDelay = delay == null ? ZERO : delay;

		// A negative nextOPIndex starts at the first element. The stretch after the last stop is
		// added after the loop with no available time, so it always runs in minimum time.
		for (int i = Math.max(nextOPIndex, 0); i < elements.size(); i++) {
			TripElement element = elements.get(i);
			// Passes (zero dwell) are not cut at, but the last trip element always is.
			if (element.getDwellTimespan().isZero() && i < elements.size() - 1) {
				continue;
			}
			Length stopDistance = validPath.findFirstDistance(element.getOperationalPoint());
			// An element off the path, or found behind the previous cut, is not stopped at on this
			// path.
			if (stopDistance == null || stopDistance.getMeter() < startMeter) {
				continue;
			}
			// run to the stop
			Duration runningTime = addStretch(points, validPath, startMeter, stopDistance.getMeter(), v,
					getAvailableTime(i, lastIndex, startTime, lastDelay));
			Time arrival = startTime.add(runningTime);
			// dwell
			Time departure = arrival;
			// A last element without dwell adds no dwell point and leaves the delay unchanged.
			if (!element.getDwellTimespan().isZero()) {
				departure = arrival.add(DisturbanceGenerator.getDwellTimeWithDisturbances(i, tripSection, disturbances));
				if (departure.compareTo(element.getDepartureTime()) < 0) {
					departure = element.getDepartureTime();
				}
				// The dwell point has no length and carries the whole dwell as its duration.
				points.add(new DiscretePoint(Length.fromMeter(0.0), STOP, departure.getDifference(arrival)));
				// This is never negative, because the departure is never before the scheduled one.
				lastDelay = departure.getDifference(element.getDepartureTime());
			}
			// The next stretch starts standing at this stop.
			startMeter = stopDistance.getMeter();
			startTime = departure;
			lastIndex = i;
			v = STOP;
		}
		// run to the end of the path
		addStretch(points, validPath, startMeter, validPath.getLength().getMeter(), v, null);
		return Course.getInstance(points, validPath, initialStatus);
	}

	@Override
	public void setDisturbaces(Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		this.disturbances = map;
	}

	/**
	 * Builds the characteristic sections of a stretch from vInitial to a stop.
	 * @param minimumRunningTime the sections with the minimum running time
	 * @param available the running time that keeps the schedule, null for none
	 */
	protected List<CharacteristicSection> buildSections(MovingSection section, Velocity vInitial,
			List<CharacteristicSection> minimumRunningTime, Duration available) {
		// Subclasses may return other sections; the minimum ones are always computed first and
		// passed in.
		return minimumRunningTime;
	}

	/**
	 * Adds the points of the stretch [fromMeter, toMeter] of the path, run from v to a stop.
	 * @return its running time
	 */
	private Duration addStretch(List<DiscretePoint> points, LinkPath path, double fromMeter, double toMeter,
			Velocity v, Duration available) {
		// Stretches under 1e-6 m, e.g. a stop where the head stands, add no points and take no
		// time.
		if (toMeter - fromMeter < 1e-6) {
			return ZERO;
		}
		MovingSection section = MovingSection.getInstance(getEdges(path, fromMeter, toMeter), trainDef);
		List<CharacteristicSection> sections = buildSections(section, v,
				section.buildCharacteristicsSectionsWithMinRunningTime(v, STOP), available);
		double milliSecond = 0.0;
		for (CharacteristicSection cs : sections) {
			for (BehaviorSection behavior : cs.getBehaviorSections()) {
				points.addAll(behavior.getPoints());
			}
			milliSecond += cs.getRunningTime().getTotalMilliSecond();
		}
		return Duration.fromTotalMilliSecond(milliSecond);
	}

	/**
	 * The running time that a stretch to stop i may take: the scheduled running time from the departure at the
	 * trip element lastIndex less the delay, and no more than up to the scheduled arrival.
	 */
	private Duration getAvailableTime(int i, int lastIndex, Time startTime, Duration delay) {
		// The result may be zero or negative when the train starts after the scheduled arrival.
		Time arrival = tripSection.getTripElements().get(i).getArriverTime();
		double available = arrival.getDifference(startTime).getTotalMilliSecond();
		if (lastIndex >= 0) {
			Duration scheduled = arrival.getDifference(tripSection.getTripElements().get(lastIndex).getDepartureTime());
			// With a scheduled departure at 10:00, an arrival at 10:05 and a 60 s delay, 240 s
			// remain; a start at 10:01:30 limits this to 210 s.
			available = Math.min(available, scheduled.getTotalMilliSecond() - delay.getTotalMilliSecond());
		}
		return Duration.fromTotalMilliSecond(available);
	}

	/**
	 * @return the edges of the path between two distances from its start
	 */
	private static List<LinkEdge> getEdges(LinkPath path, double fromMeter, double toMeter) {
		// For edges of 100 m and 200 m, [50, 180] gives 50..100 m of the first edge and 0..80 m of
		// the second, in path terms.
		List<LinkEdge> edges = new ArrayList<>();
		double start = 0.0;
		for (LinkEdge edge : path.getEdges()) {
			double length = edge.getLength().getMeter();
			double from = Math.max(fromMeter, start);
			double to = Math.min(toMeter, start + length);
			// Overlaps of 1e-9 m or less are dropped.
			if (to - from > 1e-9) {
				// An edge covered entirely is kept as the same object.
				if (from == start && to == start + length) {
					edges.add(edge);
				} else {
					// This converts path distance to link distance: an edge starting at 30 m on
					// its link and at 100 m on the path maps path 150 m to link 80 m.
					double onLink = edge.getStartlength().getMeter() - start;
					edges.add(LinkEdge.create(edge.getLink(), Length.fromMeter(onLink + from),
							Length.fromMeter(onLink + to)));
				}
			}
			start += length;
		}
		return edges;
	}

	protected static final Velocity STOP = Velocity.fromMeterPerSecond(0.0);
	protected static final Duration ZERO = Duration.fromTotalMilliSecond(0.0);

	private TrainDefinition trainDef;
	private TripSection tripSection;
	/**
	 * This stays null until setDisturbaces is called, and is passed on as it is.
	 */
	private Map<DisturbanceType, Map<Integer, Disturbance>> disturbances;
}
