/*
 * Runs the line scenario with a probe and the disturbed scenario without one, then checks the
 * delay comparison, the request logger's pending-time and hinderance maps, and the deadlock
 * summary counter. The probe logs each request, tests it with Banker through ScenarioRun, and
 * captures the hinderance maps at the first occupancy conflict. All tests read static state filled
 * in @BeforeAll, so they rely on both runs having finished first.
 */
package cymenia.simulation.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;

/** The loggers on the runs of the sample line, without and with disturbances. */
class LogsTest {

	@BeforeAll
	static void runTheSamples() throws IOException {
		// Read before the runs, so the last test checks only the tests logged here by comparing
		// against this starting count.
		testsBefore = deadlockTestsInSummary();
		line = ScenarioRun.run("line.txt", LogsTest::probe);
		// The disturbed run needs only its trains' deviations, so its probe does nothing.
		disturbed = ScenarioRun.run("disturbed.txt", (run, event) -> {
		});
	}

	// logs every request; tests each with the Banker and logs the result; keeps the hinderance maps once a
	// train waits
	private static void probe(ScenarioRun run, ScheduledEvent event) {
		if (!(event instanceof RequestResourceEvent))
			return;
		requests.log(event.getScheduleTime(), event);
		DeadlockTestResult result = run.testDeadlock((RequestResourceEvent) event, event.getScheduleTime());
		// A deadlock is logged as FAIL, a result without a last feasible resource as PASS_BANKER,
		// and any other result as PASS_FT.
		DeadlockLogger.log(event.getScheduleTime(), result, result.isDeadlock() ? DeadlockLogger.FAIL
				: result.getLastFeasibleResource() == null ? DeadlockLogger.PASS_BANKER : DeadlockLogger.PASS_FT, 0);
		deadlockTests++;
		// The null check makes the capture happen once, at the request whose logging brings the
		// conflict count to exactly one.
		if (active == null && requests.getOccupancyConflicts().size() == 1) {
			active = requests.getActiveHinderanceMap();
			passive = requests.getPassiveHinderanceMap();
		}
	}

	@Test
	void delaysOfTheDisturbedRunComparedWithTheUndisturbedOne() {
		// Each logger is built from its run's final manager time and that run's trains.
		DelayLogger plain = delays(line), withDisturbances = delays(disturbed);
		DelayLogger compared = withDisturbances.getComparedDelayLogger(plain);
		for (AbstractTrainSimulator train : trains(disturbed)) {
			String number = train.getTrain().getNumber();
			Duration[] arrivals = line.train(number).getArriveDeviations();
			Duration[] departures = line.train(number).getDepartureDeviations();
			// For each stop index, the compared delay must equal the disturbed deviation minus the
			// undisturbed one; for example, 90 s against 30 s gives 60 s.
			for (int i = 0; i < arrivals.length; i++) {
				assertEquals(train.getArriveDeviations()[i].getTotalSecond() - arrivals[i].getTotalSecond(),
						compared.getDelay(number, i, DelayLogger.ARRIVEDELAY).getTotalSecond(), 1e-9);
				assertEquals(train.getDepartureDeviations()[i].getTotalSecond() - departures[i].getTotalSecond(),
						compared.getDelay(number, i, DelayLogger.DEPARTUREDELAY).getTotalSecond(), 1e-9);
			}
		}
		// every train leaves N late in the disturbed run: 201 there
		assertTrue(compared.getDelay("201", 0, DelayLogger.DEPARTUREDELAY).getTotalSecond() > 0);
	}

	@Test
	void pendingTimeAndHinderanceMapsOfTheLoggedRequests() {
		TreeMap<Duration, List<RequestResourceEvent>> pending = requests.getPendingTimeMap();
		List<RequestResourceEvent> held = new ArrayList<>();
		// A request counts as held when the first entry of its result map carries a conflict.
		for (RequestResourceEvent request : requests.getRequests())
			if (request.getResultMap().values().iterator().next().getConflict() != null)
				held.add(request);
		// the requests served at once wait zero; the ones held first wait, 101 longest at the passing loop
		assertEquals(requests.getRequests().size() - held.size(), pending.firstEntry().getValue().size());
		assertTrue(pending.firstKey().isZero());
		// Besides the zero bucket there is one key per held request, so this passes only if each
		// held request waits a distinct, non-zero time.
		assertEquals(held.size() + 1, pending.size());
		assertEquals(List.of(line.train("101")), pending.lastEntry().getValue().stream().map(RequestResourceEvent::getSource).toList());
		// the first to wait: 202 for 201 at the junction
		AbstractTrainSimulator t201 = line.train("201"), t202 = line.train("202");
		// The active map is keyed by the hindering train 201 and the passive map by the hindered
		// train 202.
		assertEquals(Map.of(t201, Set.of(t202)), active);
		assertEquals(Map.of(t202, Set.of(t201)), passive);
	}

	@Test
	void deadlockSummaryCountsTheLoggedTests() {
		// Each probe call on a request logs one test, so the summary must have grown by exactly
		// the probe's count.
		assertEquals(testsBefore + deadlockTests, deadlockTestsInSummary());
	}

	private static DelayLogger delays(ScenarioRun run) {
		DelayLogger delays = new DelayLogger(run.manager.getTime());
		delays.logDelays(trains(run));
		return delays;
	}

	private static List<AbstractTrainSimulator> trains(ScenarioRun run) {
		List<AbstractTrainSimulator> trains = new ArrayList<>();
		// Trains are picked out of the manager's listeners by type, and any other listener is
		// skipped.
		for (EventListener listener : run.manager.getListeners())
			if (listener instanceof AbstractTrainSimulator)
				trains.add((AbstractTrainSimulator) listener);
		return trains;
	}

	// the number of tests that the printed summary reports
	private static int deadlockTestsInSummary() {
		// Standard output is swapped for a buffer only around logSummary and restored in finally,
		// even if logSummary throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			DeadlockLogger.logSummary();
		} finally {
			System.setOut(out);
		}
		// Parses the integer after the label up to the next space, and throws if the label is
		// missing from the printed summary.
		return Integer.parseInt(printed.toString().split("No. of running deadlock test: ")[1].split(" ")[0].trim());
	}

	private static ScenarioRun line, disturbed;
	private static final RequestLogger requests = new RequestLogger();
	private static Map<AbstractTrainSimulator, Set<AbstractTrainSimulator>> active, passive;
	private static int testsBefore, deadlockTests;
}
