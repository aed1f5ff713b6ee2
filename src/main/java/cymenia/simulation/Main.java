/*
 * Runs one simulation from the command line. ScenarioReader parses the scenario file named by the
 * single argument and serves as the infrastructure, rolling stock and timetable provider of the
 * SimulationManager. The manager runs to its end before report prints the outcome. Exit status 2
 * means a wrong argument count; 1 means an unreadable or invalid file.
 */
package cymenia.simulation;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cymenia.dispatching.conflict.Conflict;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.units.Duration;

/**
 * Starts the simulation of a scenario file and prints its report.
 * <p>
 * Usage: {@code cymenia.simulation.Main <scenario-file>}
 */
public class Main {

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: cymenia.simulation.Main <scenario-file>");
			System.exit(2);
		}
		ScenarioReader scenario;
		try {
			scenario = ScenarioReader.read(Paths.get(args[0]));
		} catch (IOException e) {
			System.err.println("cannot read " + args[0]);
			System.exit(1);
			// Unreachable after System.exit; it lets the compiler treat scenario as assigned
			// below.
			return;
		} catch (IllegalArgumentException e) {
			// Messages from ScenarioReader.read already carry the file name and line number.
			System.err.println(e.getMessage());
			System.exit(1);
			return;
		}
		SimulationManager manager = SimulationManager.getInstance(scenario, scenario, scenario,
				scenario.getDisturbanceDefinitions());
		manager.run();
		System.out.print(report(manager, scenario.getTimetableService().findAllTrips()));
	}

	/**
	 * @return the report of a finished run: end time, every trip's status, terminate time and deviations, and the
	 *         deadlock loops
	 */
	static String report(SimulationManager manager, List<Trip> trips) {
		StringBuilder sb = new StringBuilder("simulation ended at ").append(manager.getTime()).append('\n');
		// Simulators are keyed by train number; a trip with no matching simulator is reported as
		// left out.
		Map<String, AbstractTrainSimulator> trains = new TreeMap<String, AbstractTrainSimulator>();
		for (EventListener listener : manager.getListeners())
			if (listener instanceof AbstractTrainSimulator)
				trains.put(((AbstractTrainSimulator) listener).getTrain().getNumber(), (AbstractTrainSimulator) listener);
		for (Trip trip : trips) {
			AbstractTrainSimulator train = trains.get(trip.getNumber());
			sb.append("trip ").append(trip.getNumber());
			if (train == null) {
				sb.append(": left out, no route covers it\n");
				continue;
			}
			sb.append(": status ").append(train.getTrain().getStatus()).append(", terminated ")
					.append(train.getTerminateTime() == null ? "-" : train.getTerminateTime()).append('\n');
			// Entry i of both deviation arrays belongs to the i-th trip element of the train's
			// trip section.
			for (int i = 0; i < train.getArriveDeviations().length; i++) {
				sb.append("  ").append(train.getTripSection().getTripElements().get(i).getOperationalPoint())
						.append(" arrival ").append(format(train.getArriveDeviations()[i]))
						.append(" departure ").append(format(train.getDepartureDeviations()[i])).append('\n');
			}
		}
		Map<Conflict, List<Conflict>> loops = manager.analyseDeadlocks();
		sb.append("deadlock loops: ").append(loops.isEmpty() ? "none" : loops.values().toString()).append('\n');
		return sb.toString();
	}

	private static String format(Duration deviation) {
		// Whole seconds with a sign: 90.4 s gives +90s, -3 s gives -3s, and null gives a dash.
		return deviation == null ? "-" : String.format("%+.0fs", deviation.getTotalSecond());
	}
}
