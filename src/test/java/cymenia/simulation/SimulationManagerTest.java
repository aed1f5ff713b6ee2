/*
 * Runs the sample scenarios end to end through ScenarioReader, SimulationManager and the real
 * train simulators, using the Scenarios helpers to collect simulators by trip number and to record
 * resource requests. The tests check that every trip finishes, that the junction and the passing
 * loop cause the expected waits and conflicts, and when a request is raised. They also check that
 * disturbances give repeatable deviations, that an uncovered trip is left out, and that a broken
 * file stops Main. Further tests run one trip alone, read train coordinates from a listener, and
 * check that stop resets the manager.
 */
package cymenia.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.UpdateLocationEvent;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.units.Coordinate;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * The program's jobs on the sample scenarios, through the reader, the manager and the real simulators.
 */
class SimulationManagerTest {

	@Test
	void aRunEndsEveryTripAtItsLastStopAndMainReportsIt() throws Exception {
		ScenarioReader reader = ScenarioReader.read(Path.of("scenarios/line.txt"));
		SimulationManager manager = Scenarios.manager(reader);
		manager.run();
		// After a full run the manager reports TERMINATED.
		assertEquals(SimulationManager.TERMINATED, manager.getStatus());
		Map<String, AbstractTrainSimulator> trains = Scenarios.trains(manager);
		assertEquals(4, trains.size());
		for (AbstractTrainSimulator train : trains.values()) {
			assertEquals(3, train.getTrain().getStatus(), train.toString());
			// The last arrived stop index is the index of the trip's final stop.
			assertEquals(train.getTripSection().getTripElements().size() - 1, train.getArrivedOPIndex());
			// A null entry would mean that a stop got no arrival or departure deviation.
			assertFalse(Arrays.asList(train.getArriveDeviations()).contains(null));
			assertFalse(Arrays.asList(train.getDepartureDeviations()).contains(null));
			// every partial route was granted and released again; its grant time is kept
			assertTrue(train.getOccupiedResources().isEmpty() && train.getMaximumRequiredResources().isEmpty());
			for (PartialRoute partialRoute : Scenarios.partialRoutes(train.getTripSection(), reader))
				assertNotNull(train.getGrantTime(PartialRouteResource.create(partialRoute)));
		}
		// 101 terminates at E, its last stop, when it arrives there
		AbstractTrainSimulator train = trains.get("101");
		// The terminate time is the scheduled arrival at stop index 2, E, plus the arrival
		// deviation there.
		assertEquals(train.getTerminateTime(), train.getTripSection().getTripElements().get(2).getArriverTime()
				.add(train.getArriveDeviations()[2]));

		// Main runs in a child JVM with this test's class path, and its stderr is merged into
		// stdout so the checks see every message.
		Process main = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"cymenia.simulation.Main", "scenarios/line.txt").redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe while the
		// test waits for it.
		String output = new String(main.getInputStream().readAllBytes());
		assertEquals(0, main.waitFor(), output);
		// The trip line must show the same terminate time as the simulator in this run.
		assertTrue(output.contains("trip 202: status 3, terminated " + trains.get("202").getTerminateTime()), output);
		assertTrue(output.contains("deadlock loops: none"), output);
	}

	@Test
	void aTrainWaitsForTheOneOccupyingTheJunction() throws Exception {
		SimulationManager manager = Scenarios.manager("scenarios/line.txt");
		List<RequestResourceEvent> requests = Scenarios.recordRequests(manager);
		manager.run();
		// The first request by 202 whose description mentions RJ2 is the one that waits at the
		// junction.
		RequestResourceEvent waiting = requests.stream()
				.filter(r -> r.getSource().getTrain().getNumber().equals("202") && r.toString().contains("RJ2"))
				.findFirst().get();
		assertTrue(waiting.getPendingTime().getTotalSecond() > 0);
		// Only the first result of the request is examined; it must carry an occupancy conflict.
		OccupancyConflict conflict = (OccupancyConflict) waiting.getResultMap().values().iterator().next().getConflict();
		assertEquals(OverlapType.MERGING, conflict.getOverlapType());
		assertEquals("201", conflict.getOccupier().getTrain().getNumber());

		// alone, 202 reaches H earlier
		Duration delayed = Scenarios.trains(manager).get("202").getArriveDeviations()[1];
		ScenarioReader reader = ScenarioReader.read(Path.of("scenarios/line.txt"));
		SimulationManager alone = Scenarios.manager(reader);
		// A separate reader and manager run 202 without the other trains, so any extra delay in
		// the full run comes from the other trains.
		alone.run_individual(trip(reader, "202"));
		assertTrue(delayed.compareTo(Scenarios.trains(alone).get("202").getArriveDeviations()[1]) > 0);
	}

	@Test
	void opposingTrainsCrossAtThePassingLoop() throws Exception {
		ScenarioReader reader = ScenarioReader.read(Path.of("scenarios/line.txt"));
		SimulationManager manager = Scenarios.manager(reader);
		List<RequestResourceEvent> requests = Scenarios.recordRequests(manager);
		manager.run();
		Map<String, AbstractTrainSimulator> trains = Scenarios.trains(manager);
		// the Banker grants 102 at once up to its loop track (route RM6): a shorter grant could lock 101 and 102
		AbstractTrainSimulator train = trains.get("102");
		// A route is cut into several partial routes, and reduce keeps the last one whose name
		// starts with RM6.
		PartialRoute intoLoop = Scenarios.partialRoutes(train.getTripSection(), reader).stream().filter(p -> p.toString().startsWith("RM6")).reduce((a, b) -> b).get();
		// 102 gets its way into the loop at 07:59 in a single grant.
		assertEquals(Time.getInstance(7, 59, 0), train.getGrantTime(PartialRouteResource.create(intoLoop)));
		// 101 waits at the loop until 102 has left the single track towards E
		RequestResourceEvent waiting = requests.stream().filter(r -> r.toString().contains("RM3")).findFirst().get();
		// The first RM3 request, 101's, waits more than a minute, and the conflict it records is
		// an opposing one.
		assertTrue(waiting.getPendingTime().getTotalSecond() > 60);
		assertEquals(OverlapType.OPPOSING,
				((OccupancyConflict) waiting.getResultMap().values().iterator().next().getConflict()).getOverlapType());
		assertEquals(3, trains.get("101").getTrain().getStatus());
		assertEquals(3, train.getTrain().getStatus());
		// No deadlock loop remains after the run.
		assertTrue(manager.analyseDeadlocks().isEmpty());
	}

	@Test
	void aTrainStoppingBeforeItsExitSignalRequestsTheNextRouteOnDeparture() throws Exception {
		SimulationManager manager = Scenarios.manager("scenarios/line.txt");
		List<RequestResourceEvent> requests = Scenarios.recordRequests(manager);
		manager.run();
		// 101 stops at M1, 390 m before its exit signal SM3: it asks for RM3 when it departs, not on its way in
		AbstractTrainSimulator train = Scenarios.trains(manager).get("101");
		RequestResourceEvent request = requests.stream().filter(r -> r.toString().contains("RM3")).findFirst().get();
		// The request is raised when 101 actually departs M1, that is its scheduled departure plus
		// its departure deviation.
		assertEquals(train.getTripSection().getTripElements().get(1).getDepartureTime()
				.add(train.getDepartureDeviations()[1]), request.getScheduleTime());
	}

	@Test
	void disturbancesChangeTheDeviationsTheSameOnEveryRun() throws Exception {
		List<String> plain = deviations(Scenarios.manager("scenarios/line.txt"));
		// Each deviations call runs the manager and returns one string per train.
		List<String> disturbed = deviations(Scenarios.manager("scenarios/disturbed.txt"));
		assertNotEquals(plain, disturbed);
		// A second run of the same disturbed file must give exactly the same deviations.
		assertEquals(disturbed, deviations(Scenarios.manager("scenarios/disturbed.txt")));
		// a manager made later with other disturbances leaves those of the first one as they are
		SimulationManager first = Scenarios.manager("scenarios/disturbed.txt");
		Scenarios.manager("scenarios/line.txt");
		// The first manager runs only after the second was made, and must still give the disturbed
		// result.
		assertEquals(disturbed, deviations(first));
	}

	@Test
	void aWrongScenarioStopsTheProgramAndAnUncoveredTripIsLeftOut(@TempDir Path dir) throws Exception {
		List<String> lines = new ArrayList<String>(Files.readAllLines(Path.of("scenarios/line.txt")));
		// Trip 301 runs from H to S, and the test expects it to have no covering routes.
		lines.add("trip 301 RE 08:00:00 TH:21 WJ:13 TS:21");
		lines.add("stop 301 H - 08:00:00");
		lines.add("stop 301 S 08:05:00 -");
		Path uncovered = dir.resolve("uncovered.txt");
		Files.write(uncovered, lines);
		SimulationManager manager = Scenarios.manager(uncovered.toString());
		manager.run();
		Map<String, AbstractTrainSimulator> trains = Scenarios.trains(manager);
		// The uncovered trip gets no simulator, while the other four still run to the end.
		assertNull(trains.get("301"));
		assertEquals(4, trains.size());
		trains.values().forEach(train -> assertEquals(3, train.getTrain().getStatus()));

		lines.add(12, "track T9 X 100 100");
		Path wrong = dir.resolve("wrong.txt");
		Files.write(wrong, lines);
		Process main = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"cymenia.simulation.Main", wrong.toString()).redirectErrorStream(true).start();
		String output = new String(main.getInputStream().readAllBytes());
		// Main must end with a non-zero exit code.
		assertNotEquals(0, main.waitFor());
		// The message names the file and the inserted line.
		assertTrue(output.startsWith("wrong.txt: line 13: "), output);
	}

	@Test
	void aTripRunsAlone() throws Exception {
		ScenarioReader reader = ScenarioReader.read(Path.of("scenarios/line.txt"));
		SimulationManager manager = Scenarios.manager(reader);
		manager.run_individual(trip(reader, "101"));
		AbstractTrainSimulator train = Scenarios.trains(manager).get("101");
		assertEquals(3, train.getTrain().getStatus());
		// Running alone, 101 is on time at its first stop and not late at its last.
		assertEquals(0, train.getArriveDeviations()[0].getTotalSecond());
		assertTrue(train.getArriveDeviations()[2].getTotalSecond() <= 0);
	}

	@Test
	void aListenerReadsWhereTheRunningTrainsAre() throws Exception {
		SimulationManager manager = Scenarios.manager("scenarios/line.txt");
		List<Map<AbstractTrainSimulator, List<Coordinate>>> seen = new ArrayList<>();
		Scenarios.listen(manager, UpdateLocationEvent.class, null, event -> {
			// Only the first location update at or after 08:01 is used; the seen list being empty
			// prevents any later snapshot.
			if (seen.isEmpty() && event.getScheduleTime().compareTo(Time.getInstance(8, 1, 0)) >= 0) {
				assertEquals(4, manager.getActiveTrains().size());
				// The coordinates are taken for the event's time, while the run is still going.
				seen.add(manager.getTrainCoordinates(event.getScheduleTime()));
			}
		});
		manager.run();
		assertEquals(1, seen.size());
		for (Map.Entry<AbstractTrainSimulator, List<Coordinate>> entry : seen.get(0).entrySet()) {
			// Entry 0 of each coordinate list is taken as the head and entry 1 as the tail.
			Coordinate head = entry.getValue().get(0);
			Coordinate tail = entry.getValue().get(1);
			if (entry.getKey().getTrain().getNumber().equals("101")) {
				// eastwards on the straight line W - M (y = 0), one train length between head and tail
				assertEquals(0, head.getY(), 1e-6);
				assertEquals(200, head.getX() - tail.getX(), 1e-3);
				// By then 101's head must be between 2500 m and 4500 m east.
				assertTrue(head.getX() > 2500 && head.getX() < 4500, head.toString());
			}
		}
		// One coordinate entry is expected for each of the four active trains.
		assertEquals(4, seen.get(0).size());
	}

	@Test
	void stopEndsTheRunAndResetsTheManager() throws Exception {
		SimulationManager manager = Scenarios.manager("scenarios/line.txt");
		Scenarios.listen(manager, UpdateLocationEvent.class, null, event -> {
			// Once the first update at or after 08:01 arrives, the listener calls stop on the
			// manager.
			if (event.getScheduleTime().compareTo(Time.getInstance(8, 1, 0)) >= 0)
				manager.stop();
		});
		manager.run();
		// After stop, run returns with the manager inactive, its listeners cleared and no current
		// time.
		assertEquals(SimulationManager.INACTIVE, manager.getStatus());
		assertTrue(manager.getListeners().isEmpty());
		assertNull(manager.getTime());
	}

	private static Trip trip(ScenarioReader reader, String number) {
		// get throws if no trip has the number, which fails the test.
		return reader.findAllTrips().stream()
				.filter(t -> t.getNumber().equals(number)).findFirst().get();
	}

	/**
	 * The manager is run first. The result is ordered by trip number because Scenarios.trains
	 * collects into a TreeMap, so two runs can be compared as lists.
	 */
	private static List<String> deviations(SimulationManager manager) {
		manager.run();
		List<String> deviations = new ArrayList<String>();
		for (AbstractTrainSimulator train : Scenarios.trains(manager).values())
			deviations.add(Arrays.toString(train.getArriveDeviations()) + Arrays.toString(train.getDepartureDeviations()));
		return deviations;
	}

}
