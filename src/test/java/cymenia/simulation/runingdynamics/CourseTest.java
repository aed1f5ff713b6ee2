/*
 * Builds running-time courses for trip 101 and checks the minimum-time, energy-saving and simple
 * calculators, the appending of a later segment, and the characteristic-section limits over zero
 * distance. @BeforeAll reads the scenario once and fixes the trip section, the truncated path,
 * M1's stop distance and the standstill start that all tests share. The last argument of
 * buildCourse is ZERO except where a delay is passed.
 */
package cymenia.simulation.runingdynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.ScenarioReader;
import cymenia.simulation.disturbances.DistributionDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.sections.CharacteristicSectionCalculator;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * Courses of trip 101 (scenarios/line.txt) from standstill at W at its departure (08:00) over the stop M1
 * (08:04 / 08:05) to signal SE1, 20 m into track TE: the end of a movement authority.
 */
class CourseTest {

	@BeforeAll
	static void readTrip() throws Exception {
		// If several trips are numbered 101, the last one read is kept.
		for (Trip t : ScenarioReader.read(Path.of("scenarios/line.txt")).findAllTrips())
			if (t.getNumber().equals("101"))
				trip = t;
		section = trip.getTripSections().get(0);
		LinkPath whole = LinkPath.create();
		for (TripElement element : section.getTripElements())
			whole.append(element.getPath());
		// Cut at the start head position so the path begins where the train stands.
		List<LinkEdge> edges = new ArrayList<>(whole.getPartialPath(section.getStartHeadPosition()).getEdges());
		// Replaces the last edge with one from its own start length to 20 m, so the path ends 20 m
		// into that link.
		LinkEdge last = edges.remove(edges.size() - 1);
		edges.add(LinkEdge.create(last.getLink(), last.getStartlength(), Length.fromMeter(20)));
		path = LinkPath.create(edges);
		// The distance along the path to M1's operational point, which the tests use to look up
		// the stop.
		stop = path.findFirstDistance(m1().getOperationalPoint());
		start = new TrainDynamics(Time.getInstance(8, 0, 0), section.getStartHeadPosition(), Velocity.fromMeterPerSecond(0));
	}

	@Test
	void minimumRunningTimeCourseStopsDwellsAndEndsAtRest() {
		MinRunningTimeRDC calculator = new MinRunningTimeRDC(section.getTrainDefinition(), section);
		Course course = calculator.buildCourse(start, path, 1, ZERO);
		// At the stop distance, false gives the dynamics on arrival and true gives them on
		// departure after the dwell.
		TrainDynamics arrival = course.getDynamics(stop, false);
		assertEquals(0.0, arrival.getVelocity().getMeterPerSecond(), 1e-6);
		// Running at minimum time, the train arrives early and then waits until its scheduled
		// departure.
		assertTrue(arrival.getTime().compareTo(m1().getArriverTime()) < 0);
		assertEquals(m1().getDepartureTime(), course.getDynamics(stop, true).getTime());
		TrainDynamics end = course.getDynamics(path.getLength(), false);
		assertEquals(path.getLength().getMeter(), course.getLength().getMeter(), 1e-6);
		assertEquals(0.0, end.getVelocity().getMeterPerSecond(), 1e-6);
		assertEquals(20.0, end.getHeadPosition().getDistance().getMeter(), 1e-6);

		Map<DisturbanceType, Map<Integer, Disturbance>> extensions = dwellTimeExtensions();
		// Once disturbances are set, the departure becomes the arrival plus the dwell time with
		// the drawn extension for stop index 1.
		calculator.setDisturbaces(extensions);
		Time departure = arrival.getTime().add(DisturbanceGenerator.getDwellTimeWithDisturbances(1, section, extensions));
		assertTrue(departure.compareTo(m1().getDepartureTime()) > 0);
		assertEquals(departure, calculator.buildCourse(start, path, 1, ZERO).getDynamics(stop, true).getTime());
	}

	@Test
	void energySavingCourseSpendsTheReserveWithoutBeingLate() {
		Time minimum = new MinRunningTimeRDC(section.getTrainDefinition(), section).buildCourse(start, path, 1, ZERO)
				.getDynamics(stop, false).getTime();
		IRunningDynamicCalculator energySaving = Utilities.getCalculator(section.getTrainDefinition(), section);
		Time arrival = energySaving.buildCourse(start, path, 1, ZERO).getDynamics(stop, false).getTime();
		// The energy-saving course uses the reserve, arriving more than 10 s after the
		// minimum-time arrival but not after the scheduled time.
		assertTrue(arrival.compareTo(minimum.add(Duration.fromTotalSecond(10))) > 0);
		assertTrue(arrival.compareTo(m1().getArriverTime()) <= 0);

		// The delay is the scheduled arrival minus the minimum arrival, plus 1 s; for example,
		// 08:03:20 against 08:04:00 gives 41 s. With no reserve left, the course must equal the
		// minimum-time one.
		Duration delay = m1().getArriverTime().getDifference(minimum).add(Duration.fromTotalSecond(1));
		assertEquals(minimum, energySaving.buildCourse(start, path, 1, delay).getDynamics(stop, false).getTime());
	}

	@Test
	void appendedSegmentJoinsAtItsDistanceAndTime() {
		MinRunningTimeRDC calculator = new MinRunningTimeRDC(section.getTrainDefinition(), section);
		Course course = calculator.buildCourse(start, path, 1, ZERO);
		TrainDynamics departure = course.getDynamics(stop, true);
		// the train leaves M1 a minute later than in the course
		TrainDynamics late = new TrainDynamics(departure.getTime().add(Duration.fromTotalSecond(60)),
				departure.getHeadPosition(), departure.getVelocity());
		// The segment is built from the later departure over the rest of the path, with stop index
		// 2.
		Course segment = calculator.buildCourse(late, path.getPartialPath(late.getHeadPosition()), 2, ZERO);
		// The segment is joined at the late departure's time since the start of the course, and
		// the joined course is rebuilt over the whole path from the original start.
		Course joined = Course.getInstance(Course.appendPointList(course.getPoints(), segment,
				late.getTime().getDifference(start.getTime()), path.getLength()), path, start);

		assertEquals(path.getLength().getMeter(), joined.getLength().getMeter(), 1e-6);
		assertEquals(course.getDynamics(stop, false).getTime(), joined.getDynamics(stop, false).getTime());
		assertEquals(late.getTime(), joined.getDynamics(stop, true).getTime());
		// A point 1000 m past the stop must match 1000 m into the segment within 1 ms.
		Length further = Length.fromMeter(stop.getMeter() + 1000);
		assertEquals(segment.getDynamics(Length.fromMeter(1000), false).getTime().getTotalMilliSecond(),
				joined.getDynamics(further, false).getTime().getTotalMilliSecond(), 1.0);
	}

	@Test
	void simpleCalculatorCoversTheStretchAndDwells() {
		Course course = new SimpleRunningDynamicsCalculator(section.getTrainDefinition(), section)
				.buildCourse(start, path, 1, ZERO);
		assertEquals(path.getLength().getMeter(), course.getLength().getMeter(), 1e-6);
		// The simple calculator dwells exactly the scheduled dwell timespan at M1.
		assertEquals(m1().getDwellTimespan(),
				course.getDynamics(stop, true).getTime().getDifference(course.getDynamics(stop, false).getTime()));

		// a train slower than the line (60 km/h, 3960 m in 237.6 s) spends only the reserve left at its own speed
		TrainDefinition def = section.getTrainDefinition();
		// Copies every attribute of the train definition except the maximum speed, which is set to
		// 60 km/h.
		TrainDefinition slow = TrainDefinition.create(def.getTrainClass(), def.getLength(), def.getTotalMass(),
				Velocity.fromKilometerPerHour(60), def.getMaxAcceleration(), def.getMaxDeacceleration(),
				def.getMaxTractiveForce(), def.getMaxPower(), def.getResistanceA(), def.getResistanceB(), def.getResistanceC());
		Time arrival = new SimpleRunningDynamicsCalculator(slow, section).buildCourse(start, path, 1, ZERO)
				.getDynamics(stop, false).getTime();
		// The slow train lands on the scheduled arrival within 0.01 s.
		assertEquals(0, arrival.getDifference(m1().getArriverTime()).getTotalSecond(), 0.01);
	}

	@Test
	void characteristicCurvesKeepTheVelocityOverNoDistance() {
		Velocity v = Velocity.fromKilometerPerHour(50);
		TrainDefinition def = section.getTrainDefinition();
		// Over zero distance neither traction nor braking changes the velocity, and the maximum
		// allowed start velocity stays at 50 km/h.
		for (boolean isBraking : new boolean[] { false, true })
			assertEquals(50, CharacteristicSectionCalculator.calculateEndVelocity(v, Length.fromMeter(0), def, isBraking)
					.getKilometerPerHour(), 1e-9);
		assertEquals(50, CharacteristicSectionCalculator.calculateMaxAllowedStartVelocity(v, Length.fromMeter(0), def)
				.getKilometerPerHour(), 1e-9);
	}

	private static Map<DisturbanceType, Map<Integer, Disturbance>> dwellTimeExtensions() {
		// One dwell-extension definition using an exponential distribution, applied to trip 101
		// alone. The disturbances of set index 0 are then read for that trip.
		DisturbanceGenerator generator = new DisturbanceGenerator(List.of(trip),
				List.of(new DisturbanceDefinition(DisturbanceType.DWELLTIME_EXTENSION,
						DistributionDefinition.getExpotentialInstance(1.0, Duration.fromTotalSecond(300)), null, null)),
				1);
		generator.buildDisturbances();
		return generator.getDisturbances(0).getDisturbanceMapByTrip(trip);
	}

	private static TripElement m1() {
		// The second trip element, whose index 1 is also the stop index passed to the calculators
		// and to getDwellTimeWithDisturbances.
		return section.getTripElements().get(1);
	}

	private static final Duration ZERO = Duration.fromTotalSecond(0);

	private static Trip trip;
	private static TripSection section;
	private static LinkPath path;
	private static Length stop;
	private static TrainDynamics start;
}
