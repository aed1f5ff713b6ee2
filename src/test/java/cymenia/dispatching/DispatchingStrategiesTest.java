package cymenia.dispatching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cymenia.dispatching.aco.ACODispatchingSystem;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.reinforcement.GlobalReinforcementLearning;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.logs.ScenarioRun;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * The dispatching strategies on the junction trains of the sample line: 201 and 202 merge at switch WJ and
 * 202 waits there for 201.
 */
class DispatchingStrategiesTest {

	/**
	 * Runs the scenario once before all tests. The tests only read what probe collected, so their
	 * order doesn't matter.
	 */
	@BeforeAll
	static void runTheSample() throws IOException {
		// Taken before the run so the log test reads only files written by this run, with a second
		// of slack for file time resolution.
		start = System.currentTimeMillis();
		ScenarioRun.run("line.txt", DispatchingStrategiesTest::probe);
	}

	private static void probe(ScenarioRun run, ScheduledEvent event) {
		Time time = event.getScheduleTime();
		if (event instanceof MovementAuthorityGrantedEvent) {
			AbstractTrainSimulator train = ((MovementAuthorityGrantedEvent) event).getListener();
			RequestResourceEvent request = run.request(train);
			// Acts once: pendingMinutes stays 0 until the next train's first nonzero pending has
			// been learnt.
			if (conflict != null && train.equals(conflict.getNextTrain()) && !request.getPendingTime().isZero()
					&& pendingMinutes == 0) {
				// 202 got the junction after waiting: the workstation learns, then decides again
				aco.updatePendingTime(request, request.getPendingDetails(), time);
				// This second decision writes the second WJ line of the ACO log that the log test
				// checks.
				aco.dispatchOld(List.of(conflict), time);
				pendingMinutes = request.getPendingTime().getTotalSecond() / 60;
			}
			predictor.updateBlockingTimeStairway(train, run.activeTrains(), time);
			for (OccupancyConflict found : predictor.updateImmediateOccupancyConflicts(train))
				if (conflict == null && found.getOverlapType() == OverlapType.MERGING) {
					conflict = found;
					aco.dispatchOld(List.of(found), time);
					grl.dispatch(List.of(found), time);
					// The order first train, then next train, fixes the indices that the expected
					// wait lists rely on.
					for (AbstractTrainSimulator t : List.of(found.getFirstTrain(), found.getNextTrain())) {
						List<IInfrastructureResource> required = new ArrayList<>(t.getMaximumRequiredResources());
						acoWaits.add(aco.getConflictsForDispatchingWait(t, required));
						grlWaits.add(grl.getConflictsForDispatchingWait(t, required));
					}
				}
		} else if (event instanceof RequestResourceEvent && conflict != null) {
			RequestResourceEvent request = (RequestResourceEvent) event; // 201's granted one, then 202's held one
			// Keeps only requests that contain the conflict resource of their own train.
			if (conflict.getAttribute(request.getSource()) != null
					&& request.getRequestedResources().contains(conflict.getAttribute(request.getSource()).getResource()))
				junctionRequests.add(request);
		} else if (event instanceof ReleaseResourceEvent && junctionRequests.size() == 2 && sorted == null) {
			// 202 waits for 201 while both junction requests are tested again: 202 has waited longer
			List<DeadlockTestResult> results = new ArrayList<>();
			// Runs once, at the first release after both junction requests are in, because sorted
			// is then set.
			for (RequestResourceEvent request : junctionRequests)
				results.add(run.testDeadlock(request, time));
			// Index 1 is 202's held request, because requests are added in the order they arrive.
			waited = junctionRequests.get(1).getSource().getCurrentPendingDuration(time).getTotalSecond();
			sorted = FCFSDispatchingSystem.getInstance(predictor).filterAndSortPassedResults(results, time);
		}
	}

	@Test
	void fcfsServesTheLongestWaitingRequestAndHoldsBackTheOneInConflict() {
		assertTrue(waited > 0);
		assertEquals(1, sorted.size());
		assertEquals(junctionRequests.get(1), sorted.get(0).getRequestEvent());
		assertEquals(conflict.getReverse(), junctionRequests.get(0).getLastResult().getConflict());
	}

	@Test
	void acoRuleSetsThePriorityLogsAndLearnsFromThePending() throws IOException {
		// the first draw of the fresh WJ workstation is MWR: 201 has less work remaining, so it waits for 202
		assertEquals(List.of(List.of(conflict), List.of()), acoWaits);
		List<String> lines = new ArrayList<>();
		// try-with-resources closes the stream, which holds the directory open.
		try (Stream<Path> files = Files.list(Path.of("logs"))) {
			for (Path file : files.toList())
				if (file.getFileName().toString().startsWith("ACO") && file.toFile().lastModified() >= start - 1000)
					lines.addAll(Files.readAllLines(file));
		}
		// Lines of other workstations are dropped; only WJ decides this conflict.
		lines.removeIf(line -> !line.contains(";Workstation[WJ];"));
		assertEquals(2, lines.size(), lines.toString());
		assertEquals("08:02:00;Workstation[WJ];MWR;0.0;0.0;", lines.get(0));
		// the second decision, after 202's pending was learnt, shows that pending on the workstation
		String[] learnt = lines.get(1).split(";");
		// Fields 3 and 4 must both equal the learnt pending in minutes: 90 s gives 1.5.
		assertEquals(pendingMinutes, Double.parseDouble(learnt[3]), 1e-9);
		assertEquals(pendingMinutes, Double.parseDouble(learnt[4]), 1e-9);
	}

	@Test
	void reinforcementLearningPriorityMakesOneTrainWait() {
		assertNotNull(conflict);
		// the action with the smaller Q value gives one of the two trains priority: only the other one waits
		assertTrue(grlWaits.equals(List.of(List.of(conflict), List.of()))
				|| grlWaits.equals(List.of(List.of(), List.of(conflict))), grlWaits.toString());
		// the decision log gives the action taken: FCFS (0) holds back the next train, FCLS (1) the first
		assertEquals(grlWaits.get(1).isEmpty() ? 1 : 0, grl.dispatchingLogger.getActionWithMinQ(conflict).getActionType());
	}

	private static long start;
	private static final TrainRunPredictor predictor = new TrainRunPredictor();
	private static final ACODispatchingSystem aco = ACODispatchingSystem.getInstance(predictor);
	private static final GlobalReinforcementLearning grl = GlobalReinforcementLearning.getInstance(predictor);
	private static OccupancyConflict conflict;
	private static final List<List<OccupancyConflict>> acoWaits = new ArrayList<>(), grlWaits = new ArrayList<>();
	private static final List<RequestResourceEvent> junctionRequests = new ArrayList<>();
	private static List<DeadlockTestResult> sorted;
	private static double waited, pendingMinutes;
}
