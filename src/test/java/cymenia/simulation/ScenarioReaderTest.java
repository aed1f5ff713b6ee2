/*
 * Tests ScenarioReader on the sample file and on files written to a temporary folder. For the
 * sample it checks the trips, the routes TripPathManager finds for each trip's first section, the
 * stop times and dwells, the path to the next stop and the number of disturbance definitions. One
 * written file puts a ring of routes beside the trip's way and expects no routes within a time
 * limit. Broken lines must fail with the file name and line number.
 */
package cymenia.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Time;

class ScenarioReaderTest {

	@Test
	void theSampleGivesTripsWhoseRoutesAreFound() throws IOException {
		// The path is relative, so the tests must run from the project root where the scenarios
		// folder lies.
		ScenarioReader reader = ScenarioReader.read(Path.of("scenarios/line.txt"));
		// The expected routes for each trip number, compared with the found list's string form.
		Map<String, String> routes = Map.of("101", "[RW0, RW1, RM1, RM3, RE1]", "102", "[RE0, RE3, RM6, RM8, RW3]",
				"201", "[RN0, RN1, RJ1, RH]", "202", "[RS0, RS1, RJ2, RH]");
		List<Trip> trips = reader.findAllTrips();
		assertEquals(4, trips.size());
		for (Trip trip : trips) {
			// Only the first trip section of each trip is checked.
			TripPathManager manager = new TripPathManager(trip.getTripSections().get(0), reader);
			List<Route> found = manager.getRoutes();
			assertEquals(routes.get(trip.getNumber()), String.valueOf(found), trip.getNumber());
			// Calling getRoutes again must give an equal list.
			assertEquals(found, manager.getRoutes()); // asked again, the same routes
			if (trip.getNumber().equals("101")) // RM1 is cut at the route releasing points RL1, RM1 and RM2
				assertEquals(4, found.get(2).getPartialRoutes().size());
		}

		// 101: W (stands there from 07:58, leaves 08:00), M1 08:04-08:05, E 08:09
		TripSection section = trips.get(0).getTripSections().get(0);
		List<TripElement> stops = section.getTripElements();
		assertEquals("[W, M1, E]", stops.stream().map(e -> e.getOperationalPoint().toString()).toList().toString());
		// Trip 101 is due at W at 07:58 and leaves at 08:00, which gives the 120 s dwell checked
		// next.
		assertEquals(Time.getInstance(7, 58, 0), stops.get(0).getArriverTime());
		assertEquals(120.0, stops.get(0).getDwellTimespan().getTotalSecond());
		assertEquals(Time.getInstance(8, 4, 0), stops.get(1).getArriverTime());
		assertEquals(60.0, stops.get(1).getDwellTimespan().getTotalSecond());
		// The last stop has no dwell.
		assertTrue(stops.get(2).getDwellTimespan().isZero());
		// from W (TW at 1000) over L1 and W1 to M1 (MT1 at 400); the head starts at W
		assertEquals(500 + 3000 + 60 + 400, section.getNextPathStartFrom(0).getLength().getMeter(), 1e-6);
		List<LinkEdge> first = stops.get(0).getPath().getEdges();
		// The path to the first stop ends where the section puts the train's head at its start.
		assertEquals(section.getStartHeadPosition(), first.get(first.size() - 1).getEndPosition());

		// The sample has no disturbance definitions, while the disturbed file has three.
		assertEquals(0, reader.getDisturbanceDefinitions().length);
		assertEquals(3, ScenarioReader.read(Path.of("scenarios/disturbed.txt")).getDisturbanceDefinitions().length);
	}

	@Test
	void aTripBesideACycleOfRoutesIsNotCovered(@TempDir Path dir) throws IOException {
		// the ring T1 - X - T2 - X - W - T1 through a crossing; the trip enters it from T0, where no route runs
		Files.writeString(dir.resolve("ring.txt"), "station A\ntrack T0 A 1000 100\nswitch W A 60 100 60 60\n"
				+ "track T1 A 1000 100\ncrossing X A 60 100 60 100\ntrack T2 A 1000 100\n"
				+ "connect T0:2 W:3\nconnect W:1 T1:1\nconnect T1:2 X:1\nconnect X:3 T2:1\nconnect T2:2 X:2\nconnect X:4 W:2\n"
				+ "signal S1 T1:12 500\nsignal S2 T2:12 500\nroute R1 S1 S2 T1:12 X:13 T2:12\nroute R2 S2 S1 T2:12 X:24 W:21 T1:12\n"
				+ "op P T0 500\nop Q T2 800\ntrain RE passenger 200 400 120 1 -0.8 300 5000 4000 40 6\n"
				+ "trip 1 RE 08:00 T0:12 W:31 T1:12 X:13 T2:12\nstop 1 P - 08:01\nstop 1 Q 08:05 -\n");
		ScenarioReader reader = ScenarioReader.read(dir.resolve("ring.txt"));
		TripPathManager manager = new TripPathManager(reader.findAllTrips().get(0).getTripSections().get(0), reader);
		// The ring lets a route search go round without end, so the call is aborted after 10 s;
		// finishing with null means the trip is not covered by any routes.
		assertNull(assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), manager::getRoutes));
	}

	@Test
	void aWrongLineFailsWithTheFileAndLineNumber(@TempDir Path dir) throws IOException {
		String head = "station A\ntrack T1 A 1000 100\nop P T1 100\nop Q T1 500\nop R T1 900\n"
				+ "train RE passenger 200 400 120 1 -0.8 300 5000 4000 40 6\n";
		String[][] cases = {
				{ "# a comment\n\nconnect T1:2 T9:1", "line 9: unknown element T9" },
				{ "track T2 A 1k 100", "line 7: bad number 1k" },
				{ "op S T1", "line 7: missing field in op" },
				{ "trip 1 RE 08:00 T1:12\nstop 1 Q - 08:01", "line 7: trip 1 has fewer than two stops" },
				{ "trip 1 RE 08:00 T1:12\nstop 1 P - 08:01\nstop 1 R 08:03 -", "line 9: trip 1 passes op Q before R" },
				{ "trip 1 RE 08:00 T1:12\nstop 1 Q - 08:01\nstop 1 P 08:03 -", "line 9: op P is not on trip 1" } };
		Path file = dir.resolve("bad.txt");
		for (String[] c : cases) {
			Files.writeString(file, head + c[0]);
			String message = assertThrows(IllegalArgumentException.class, () -> ScenarioReader.read(file)).getMessage();
			// The message starts with the file's name and then the line number.
			assertTrue(message.startsWith("bad.txt: " + c[1]), message);
		}
	}
}
