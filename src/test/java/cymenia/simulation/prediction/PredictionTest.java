package cymenia.simulation.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.PendingChain;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.logs.PredictorLogger;
import cymenia.simulation.logs.ScenarioRun;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

class PredictionTest {

	@Test
	void stairwayConflictAndPendingChainOfTheMergingTrains() throws IOException {
		TrainRunPredictor predictor = new TrainRunPredictor();
		// on every grant, predict the granted train; keep the state when the junction trains first conflict
		ScenarioRun run = ScenarioRun.run("line.txt", (r, event) -> {
			// Requests are collected for the whole run, even after the conflict has been kept.
			// That is why this check comes before the early return.
			if (event instanceof RequestResourceEvent)
				requests.add((RequestResourceEvent) event);
			// Once a conflict is kept, all later grants are skipped. This freezes the stairway and
			// chain at the first merging conflict.
			if (!(event instanceof MovementAuthorityGrantedEvent) || conflict != null)
				return;
			AbstractTrainSimulator train = ((MovementAuthorityGrantedEvent) event).getListener();
			predictor.updateBlockingTimeStairway(train, r.activeTrains(), event.getScheduleTime());
			for (OccupancyConflict found : predictor.updateImmediateOccupancyConflicts(train))
				if (found.getOverlapType() == OverlapType.MERGING) {
					conflict = found;
					AbstractTrainSimulator first = found.getFirstTrain();
					stairway = new ArrayList<>(predictor.getBlockingTimeStairway(first));
					// Trip order is the resources already occupied, followed by those still
					// required. The stairway must match this exact sequence.
					tripOrder = new ArrayList<IInfrastructureResource>(first.getOccupiedResources());
					tripOrder.addAll(first.getMaximumRequiredResources());
					chain = predictor.predictPendingChain(PendingNode.createForOccupancyConflict(found, true));
				}
		});
		AbstractTrainSimulator t202 = run.train("202");

		// 201 reaches the junction first; its stairway follows its trip, each resource granted before released
		assertEquals("[OCCUPANCY MERGING: 201 RJ1[SJ1-RJ] -> 202 RJ2[SJ2-RJ]]", String.valueOf(conflict));
		assertEquals(tripOrder, stairway);
		for (int i = 0; i < stairway.size(); i++) {
			// The index is passed as the message so a failure names the offending resource.
			assertTrue(stairway.get(i).getGrantTime().compareTo(stairway.get(i).getReleaseTime()) <= 0, "" + i);
			if (i > 0)
				assertTrue(stairway.get(i - 1).getGrantTime().compareTo(stairway.get(i).getGrantTime()) <= 0, "" + i);
		}

		// the pending chain of serving 201 first: 202 waits from its grant until 201 releases the junction
		assertNotNull(chain);
		assertEquals(conflict, chain.getRootNode().getConflict());
		assertEquals(t202, chain.getRootNode().getHinderedTrain());
		Duration pending = chain.getRootNode().getDuration();
		Time release = conflict.getAttributeFirst().getResourceReleaseTime();
		// The pending time is the first train's release minus the next train's grant. For example,
		// a release at 08:06:00 and a grant at 08:05:20 give 40 s.
		assertEquals(release.getDifference(conflict.getAttributeNext().getResourceGrantTime()), pending);
		// The total includes the root's own pending, so it is at least that.
		assertTrue(chain.getTotalImmediatePendingTime().compareTo(pending) >= 0);
		// later the run holds 202 at the junction by that very conflict, and about that long
		Duration held = null;
		for (RequestResourceEvent request : requests)
			if (request.getPendingDetails().containsKey(conflict))
				held = request.getPendingDetails().get(conflict);
		// A tolerance of one second.
		assertEquals(pending.getTotalSecond(), held.getTotalSecond(), 1.0);

		// a pending on the first resource of 201's stairway, where no route lies before it, delays its release once
		BlockingTimeStairwayPredictor shifted = new BlockingTimeStairwayPredictor(conflict.getFirstTrain(), stairway);
		// Only stairway element 0 is shifted, by 60 s.
		shifted.updateBlockingTimeStairwayForPending(Duration.fromTotalSecond(60), stairway.get(0));
		assertEquals(stairway.get(0).getReleaseTime().add(Duration.fromTotalSecond(60)),
				shifted.getBlockingTimeStairway().get(0).getReleaseTime());
	}

	@Test
	void aRouteAskedForOnDepartureIsPredictedGrantedAtTheDepartureOnce() throws IOException {
		TrainRunPredictor predictor = new TrainRunPredictor();
		// at 101's first grant, predict its stairway; it stops at M1 before its exit signal and asks for RM3 on departure
		ScenarioRun run = ScenarioRun.run("line.txt", (r, event) -> {
			AbstractTrainSimulator train = event instanceof MovementAuthorityGrantedEvent
					? ((MovementAuthorityGrantedEvent) event).getListener() : null;
			// Matched by the text "101". The null check keeps only the first grant.
			if (train != null && stairway == null && train.toString().contains("101")) {
				predictor.updateBlockingTimeStairway(train, r.activeTrains(), event.getScheduleTime());
				stairway = new ArrayList<>(predictor.getBlockingTimeStairway(train));
			}
		});
		// Element 1 is M1; this is its timetabled departure.
		Time departure = run.train("101").getTripSection().getTripElements().get(1).getDepartureTime();
		List<Time> grants = new ArrayList<>();
		for (PartialRouteResource resource : stairway) {
			// The RM3 resources are picked by the prefix of their text.
			if (resource.toString().startsWith("RM3"))
				grants.add(resource.getGrantTime());
			assertTrue(resource.getGrantTime().compareTo(resource.getReleaseTime()) <= 0, resource.toString());
		}
		// Two RM3 entries are expected, both granted exactly at M1's departure.
		assertEquals(List.of(departure, departure), grants);
	}

	@Test
	void waitingTimePredictorLearnsFromTheLoggedWaitingTimes() throws IOException {
		// The logger instance is shared. The waiting predictor collects rows across both
		// scenarios, while each scenario gets a fresh run predictor.
		WaitingTimePredictor waiting = new WaitingTimePredictor(PredictorLogger.getInstance());
		for (String scenario : new String[] { "line.txt", "disturbed.txt" }) {
			TrainRunPredictor predictor = new TrainRunPredictor();
			// on a grant: log how long the request waited, then hand the predicted conflicts of the train on
			ScenarioRun.run(scenario, (r, event) -> {
				if (!(event instanceof MovementAuthorityGrantedEvent))
					return;
				AbstractTrainSimulator train = ((MovementAuthorityGrantedEvent) event).getListener();
				Time time = event.getScheduleTime();
				RequestResourceEvent request = r.request(train);
				// Requests served at once are not logged as waits.
				if (!request.getPendingTime().isZero()) {
					waiting.logWaitingTime(train, request.getRequestedResources(), request.getPendingTime(),
							request.getPendingTime(), time);
					waits.add(request.getPendingTime());
				}
				predictor.updateBlockingTimeStairway(train, r.activeTrains(), time);
				for (OccupancyConflict found : predictor.updateImmediateOccupancyConflicts(train))
					waiting.addConflict(found);
			});
		}
		// the waits at the junction and at the passing loop of both runs, more rows than weights
		List<WaitingTimeInformation> logged = waiting.getWaitingTimeInformationList();
		assertTrue(logged.size() > 2, logged.toString());
		double learnt = 0, initial = 0; // squared errors of the learnt weights and of the initial ones (the overlap)
		for (WaitingTimeInformation info : logged) {
			assertTrue(waits.contains(info.getWaitingTime()), info.toString());
			double seconds = info.getWaitingTime().getTotalSecond();
			// Squared error of the learnt prediction against the logged wait.
			learnt += Math.pow(waiting.predictWaitingTime(info.getDistanceToStop(), info.getOverlapTime()).getTotalSecond() - seconds, 2);
			initial += Math.pow(info.getOverlapTime().getTotalSecond() - seconds, 2);
		}
		// The learnt weights must predict better than taking the overlap time alone.
		assertTrue(learnt < initial, learnt + " vs " + initial);
		// The prediction stored with the last row equals what the final weights give for that
		// row's inputs.
		assertEquals(waiting.predictWaitingTime(logged.get(logged.size() - 1).getDistanceToStop(),
				logged.get(logged.size() - 1).getOverlapTime()), logged.get(logged.size() - 1).getPredictedWaitingTime());
	}

	/**
	 * These are instance fields written from the lambdas. JUnit creates a new instance per test
	 * method, so no state carries over between tests.
	 */
	private final List<Duration> waits = new ArrayList<>();
	private OccupancyConflict conflict;
	private List<PartialRouteResource> stairway;
	private List<IInfrastructureResource> tripOrder;
	private PendingChain chain;
	private final List<RequestResourceEvent> requests = new ArrayList<>();
}
