package cymenia.simulation.deadlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cymenia.dispatching.conflict.ConflictType;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.Scenarios;
import cymenia.simulation.SimulationManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResult;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

class BankerTest {

	/** A single track A - B without a loop (a siding joins it at WX): the train from B may not enter while the one from A needs the line. */
	private static final String LINE = String.join("\n", "station A", "station L", "station B",
			"track TA A 3000 100", "track TL1 L 1500 100", "switch WX L 60 100 60 60", "track TL2 L 1440 100",
			"track TX L 500 60", "track TB B 1500 100",
			"connect TA:2 TL1:1", "connect TL1:2 WX:1", "connect WX:2 TL2:1", "connect WX:3 TX:1", "connect TL2:2 TB:1",
			"signal SA0 TA:12 20", "signal SA1 TA:12 2900", "signal SB2 TB:12 1450",
			"signal SB0 TB:21 1480", "signal SB1 TB:21 100", "signal SA2 TA:21 50",
			"op A TA 1000", "op B TB 500",
			"route R1 SA0 SA1 TA:12", "route R2 SA1 SB2 TA:12 TL1:12 WX:12 TL2:12 TB:12",
			"route R3 SB0 SB1 TB:21", "route R4 SB1 SA2 TB:21 TL2:21 WX:21 TL1:21 TA:21",
			"train RE passenger 200 400 120 1.0 -0.8 300 5000 4000 40 6",
			"trip 1 RE 08:00:00 TA:12 TL1:12 WX:12 TL2:12 TB:12", "stop 1 A - 08:00:00", "stop 1 B 08:06:00 -",
			"trip 2 RE 08:00:30 TB:21 TL2:21 WX:21 TL1:21 TA:21", "stop 2 B - 08:00:30", "stop 2 A 08:06:00 -");

	@Test
	void theBankerRefusesTheGrantThatWouldLockTheLine(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("line.txt");
		// The reader takes a path, so the scenario is written to a temporary file.
		Files.writeString(file, LINE);
		SimulationManager manager = Scenarios.manager(file.toString());
		List<RequestResourceEvent> requests = Scenarios.recordRequests(manager);
		manager.run();

		// train 2 asks for its first route while train 1 holds the track at A and needs the line: refused,
		// as no stretch of train 2's way is free of train 1
		RequestResourceEvent refused = requests.stream()
				.filter(r -> r.getSource().getTrain().getNumber().equals("2")).findFirst().get();
		RequestResult first = refused.getResultMap().values().iterator().next();
		// The refusal is a DEADLOCK conflict from the Banker, not an occupancy.
		assertEquals(ConflictType.DEADLOCK, first.getConflict().getConflictType());
		assertEquals("1", first.getConflict().getOccupier().getTrain().getNumber());
		// train 1 is granted the line meanwhile; train 2 follows once it is clear, and both trips end
		assertTrue(refused.getPendingTime().getTotalSecond() > 120);
		for (AbstractTrainSimulator train : Scenarios.trains(manager).values())
			assertEquals(3, train.getTrain().getStatus());
		assertTrue(manager.analyseDeadlocks().isEmpty());
	}

	@Test
	void theBankerCountsATrainOnThePlainTrackOfItsRoute() throws Exception {
		// 15 asks for the track from A while 12 still needs it on its way from B (route RB8, then RA3)
		SimulationManager manager = Scenarios.manager("src/test/resources/valley-busy.txt");
		List<String> overlaps = new ArrayList<>();
		// ScheduledEvent.class matches every event, so occupations are checked after each one.
		Scenarios.listen(manager, ScheduledEvent.class, null, event -> {
			for (AbstractTrainSimulator a : Scenarios.trains(manager).values())
				for (AbstractTrainSimulator b : Scenarios.trains(manager).values())
					for (IInfrastructureResource ra : a.getOccupiedResources())
						for (IInfrastructureResource rb : b.getOccupiedResources())
							if (a != b && overlaps.isEmpty() && ra.getOverlapType(rb) != OverlapType.NONE)
								overlaps.add(event.getScheduleTime() + " " + a + " " + ra + " " + b + " " + rb);
		});
		manager.run();
		// Compared with an empty list, so a failure shows the first overlap with its time.
		assertEquals(List.of(), overlaps);
		for (AbstractTrainSimulator train : Scenarios.trains(manager).values())
			assertEquals(3, train.getTrain().getStatus(), train.toString());
	}
}
