package cymenia.simulation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Time;

/**
 * Test support: runs of a scenario file as the program makes them, and external listeners on them.
 */
public final class Scenarios {

	public static SimulationManager manager(ScenarioReader reader) {
		// One reader stands for all three inputs of the manager and also gives the disturbances.
		return SimulationManager.getInstance(reader, reader, reader, reader.getDisturbanceDefinitions());
	}

	public static SimulationManager manager(String file) throws IOException {
		return manager(ScenarioReader.read(Path.of(file)));
	}

	/**
	 * @return the manager's train simulators by trip number
	 */
	public static Map<String, AbstractTrainSimulator> trains(SimulationManager manager) {
		// The TreeMap keeps the trains sorted by trip number, so lists made from them compare in
		// the same order on every run.
		Map<String, AbstractTrainSimulator> trains = new TreeMap<String, AbstractTrainSimulator>();
		// Only train simulators are taken; a trip without a simulator is missing from the map.
		for (EventListener listener : manager.getListeners())
			if (listener instanceof AbstractTrainSimulator)
				trains.put(((AbstractTrainSimulator) listener).getTrain().getNumber(), (AbstractTrainSimulator) listener);
		return trains;
	}

	/**
	 * @return the partial routes of the routes that the program finds for the trip section
	 */
	public static List<PartialRoute> partialRoutes(TripSection section, ScenarioReader reader) {
		List<PartialRoute> partialRoutes = new ArrayList<PartialRoute>();
		// Each call builds a new TripPathManager; the section's routes must be found, as getRoutes
		// gives null for an uncovered trip.
		for (Route route : new TripPathManager(section, reader).getRoutes())
			partialRoutes.addAll(route.getPartialRoutes());
		return partialRoutes;
	}

	/**
	 * Registers an external listener that hands the events of the given type raised for the given time (every
	 * time when null) to the action, during the run.
	 */
	public static void listen(SimulationManager manager, Class<? extends ScheduledEvent> type, Time time,
			Consumer<ScheduledEvent> action) {
		manager.registerExternalListerner(new EventListener(manager) {
			@Override
			protected boolean isInterestedOnEvent(ScheduledEvent event) {
				// A null time matches every event; otherwise only events scheduled for exactly
				// that time pass.
				return type.isInstance(event) && (time == null || time.equals(event.getScheduleTime()));
			}

			@Override
			public void onEvent(ScheduledEvent event) {
				action.accept(event);
			}

			@Override
			public boolean isListening() {
				return true;
			}
		});
	}

	/**
	 * @return the list that collects every request of the run
	 */
	public static List<RequestResourceEvent> recordRequests(SimulationManager manager) {
		List<RequestResourceEvent> requests = new ArrayList<RequestResourceEvent>();
		// The list fills while the manager runs and is empty until run is called.
		listen(manager, RequestResourceEvent.class, null, event -> requests.add((RequestResourceEvent) event));
		return requests;
	}

	private Scenarios() {
	}
}
