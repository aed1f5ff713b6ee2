/*
 * Routes resource requests, resource releases and train terminations from the event manager to one
 * InfrastructureResourceManager, which it builds over the same event manager. It also exposes that
 * manager's pending-request processing and deadlock loops to callers. The manager holds all
 * allocation state, so this class only filters and forwards.
 */
package cymenia.simulation.infrastructure;

import java.util.List;
import java.util.Map;

import cymenia.dispatching.AbstractDispatchingSystem;
import cymenia.dispatching.IDispatching;
import cymenia.dispatching.conflict.Conflict;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.units.Time;

/**
 * The infrastructure's event listener: hands requests, releases and train terminations to its
 * {@link InfrastructureResourceManager}.
 */
public class InfrastructureSimulator extends EventListener {

	public InfrastructureSimulator(IEventManager eventManager) {
		super(eventManager);
		this.resourceManager = new InfrastructureResourceManager(eventManager);
	}

	public void setDispatchingSystem(IDispatching dispatchingSystem) {
		// The cast accepts only AbstractDispatchingSystem implementations; any other IDispatching
		// throws ClassCastException here.
		resourceManager.setDispatchingSystem((AbstractDispatchingSystem) dispatchingSystem);
	}

	/**
	 * @return true when a movement authority was issued to a pending request
	 */
	public boolean processPendingRequest(Time time) {
		return resourceManager.processPendingRequests(time);
	}

	public Map<Conflict, List<Conflict>> getDeadlockLoops() {
		return resourceManager.getDeadlockLoops();
	}

	public InfrastructureResourceManager getResourceManager() {
		return resourceManager;
	}

	@Override
	protected boolean isInterestedOnEvent(ScheduledEvent event) {
		// Only these three types are of interest, matching the three branches of onEvent; an event
		// of any other type would pass through onEvent without effect.
		return event instanceof RequestResourceEvent || event instanceof ReleaseResourceEvent
				|| event instanceof TrainTerminateEvent;
	}

	@Override
	public void onEvent(ScheduledEvent event) {
		// The first matching instanceof branch wins, so each event reaches at most one manager
		// handler.
		if (event instanceof RequestResourceEvent)
			resourceManager.processRequestEvent((RequestResourceEvent) event);
		else if (event instanceof ReleaseResourceEvent)
			resourceManager.processReleaseEvent((ReleaseResourceEvent) event);
		else if (event instanceof TrainTerminateEvent)
			resourceManager.processTrainTerminateEvent((TrainTerminateEvent) event);
	}

	@Override
	public boolean isListening() {
		// Reports itself as listening unconditionally, independent of any state.
		return true;
	}

	/**
	 * Created in the constructor and never replaced; all resource handling in this class is
	 * delegated to it.
	 */
	private final InfrastructureResourceManager resourceManager;
}
