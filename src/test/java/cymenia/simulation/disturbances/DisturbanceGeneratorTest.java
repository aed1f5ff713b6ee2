/*
 * Checks that a dwell-time extension defined for a station and a train class group lengthens the
 * dwell only at that station, only for trains in the group, and in every generated run. The
 * generator is built from the sample trips with one definition and five runs. It must build its
 * disturbances before any run's map is read.
 */
package cymenia.simulation.disturbances;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.dto.Station;
import cymenia.simulation.ScenarioReader;
import cymenia.simulation.train.TrainClassGroup;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripSection;

class DisturbanceGeneratorTest {

	@Test
	void aDwellTimeExtensionLengthensTheDwellAtItsStationForItsTrainClasses() throws IOException {
		List<Trip> trips = ScenarioReader.read(Path.of("scenarios/line.txt")).findAllTrips();
		Trip trip = trips.get(0); // 101, passenger: W (dwell 120 s), M1 in station M (60 s), E
		TripSection section = trip.getTripSections().get(0);
		Station m = section.getTripElements().get(1).getOperationalPoint().getElement().getStation();
		// The extension is drawn from a Weibull distribution, applies only to the passenger class
		// group, and is tied to station m.
		DisturbanceDefinition dwell = new DisturbanceDefinition(DisturbanceType.DWELLTIME_EXTENSION,
				DistributionDefinition.getWeibullInstance(1.0, 60, 1.5), TrainClassGroup.create(Set.of("passenger")), m);
		// Disturbances are generated for five separate runs.
		DisturbanceGenerator generator = new DisturbanceGenerator(trips, List.of(dwell), 5);
		generator.buildDisturbances();

		for (int run = 0; run < 5; run++) {
			Map<DisturbanceType, Map<Integer, Disturbance>> map = generator.getDisturbances(run).getDisturbanceMapByTrip(trip);
			// At stop 1 the 60 s dwell is always extended beyond 60 s.
			assertTrue(DisturbanceGenerator.getDwellTimeWithDisturbances(1, section, map).getTotalSecond() > 60.0);
			// Stop 0 at W keeps its 120 s dwell, so the extension stays at station m.
			assertEquals(120.0, DisturbanceGenerator.getDwellTimeWithDisturbances(0, section, map).getTotalSecond());
		}
		// 202 is a freight train, outside the group
		assertEquals("202", trips.get(3).getNumber());
		// A trip outside the group gets no disturbance map at all.
		assertNull(generator.getDisturbances(0).getDisturbanceMapByTrip(trips.get(3)));
	}
}
