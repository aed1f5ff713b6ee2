/*
 * Runs a scenario file from the scenarios folder through SimulationManager, with the run itself
 * registered as an external listener. Each request, release and movement authority grant therefore
 * reaches the probe at its schedule time. The listener remembers each train's latest request.
 * testDeadlock rebuilds the allocations on the active trains' occupied paths and hands them to
 * Banker. Everything happens inside run, so after it returns the manager holds the final state.
 */
package cymenia.simulation.logs;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.Scenarios;
import cymenia.simulation.SimulationManager;
import cymenia.simulation.deadlock.Banker;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.infrastructure.IInfrastructureElementAllocation;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.InfrastructureResourceManager;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * Test helper: runs a sample scenario the way {@code Main} does, with an external listener that hands every
 * request, release and movement authority to a probe at its time, when the run state can be read.
 */
public class ScenarioRun extends EventListener {

	public static ScenarioRun run(String scenario, BiConsumer<ScenarioRun, ScheduledEvent> probe) throws IOException {
		SimulationManager manager = Scenarios.manager("scenarios/" + scenario);
		ScenarioRun run = new ScenarioRun(manager, probe);
		// The listener is registered before run, so the probe receives events from the start of
		// the simulation.
		manager.registerExternalListerner(run);
		manager.run();
		return run;
	}

	private ScenarioRun(SimulationManager manager, BiConsumer<ScenarioRun, ScheduledEvent> probe) {
		super(manager);
		this.manager = manager;
		this.probe = probe;
	}

	/** Returns the train simulator of the trip */
	public AbstractTrainSimulator train(String number) {
		// Looks the train up by trip number in the map that Scenarios.trains builds on each call.
		return Scenarios.trains(manager).get(number);
	}

	public Set<AbstractTrainSimulator> activeTrains() {
		// Returns a new set on each call, so callers can change it without touching the manager's
		// collection.
		return new HashSet<AbstractTrainSimulator>(manager.getActiveTrains());
	}

	/** Returns the latest request of the train */
	public RequestResourceEvent request(AbstractTrainSimulator train) {
		// Returns the request stored by onEvent, or null if the train has made no request yet.
		return requests.get(train);
	}

	/** Runs the Banker on the request against the current occupancy of the infrastructure */
	public DeadlockTestResult testDeadlock(RequestResourceEvent request, Time time) {
		InfrastructureResourceManager resources = manager.getInfrastructureSimulator().getResourceManager();
		// Keyed by element, so an element on several occupied paths is put only once. Elements
		// without an allocation in the resource manager are left out.
		Map<InfrastructureElement, IInfrastructureElementAllocation> allocations = new HashMap<>();
		for (AbstractTrainSimulator train : activeTrains())
			for (IInfrastructureResource resource : train.getOccupiedResources())
				for (LinkEdge edge : resource.getPath().getEdges()) {
					InfrastructureElement element = edge.getLink().getInfrastructureElement();
					if (resources.getInfrastructureElementAllocation(element) != null)
						allocations.put(element, resources.getInfrastructureElementAllocation(element));
				}
		// The Banker receives a fresh set of active trains, separate from the one iterated above.
		return Banker.getInstance(request, allocations, activeTrains(), time).testDeadlock();
	}

	@Override
	protected boolean isInterestedOnEvent(ScheduledEvent event) {
		return event instanceof RequestResourceEvent || event instanceof ReleaseResourceEvent
				|| event instanceof MovementAuthorityGrantedEvent;
	}

	@Override
	public void onEvent(ScheduledEvent event) {
		if (event instanceof RequestResourceEvent)
			requests.put(((RequestResourceEvent) event).getSource(), (RequestResourceEvent) event);
		probe.accept(this, event);
	}

	@Override
	public boolean isListening() {
		return true;
	}

	/**
	 * Public so tests can read the final time and listeners after the run.
	 */
	public final SimulationManager manager;
	private final BiConsumer<ScenarioRun, ScheduledEvent> probe;
	private final Map<AbstractTrainSimulator, RequestResourceEvent> requests = new HashMap<>();
}
