/*
 * Records dispatching decisions in memory and writes two kinds of semicolon-separated rows to CSV
 * loggers. Construction gets two loggers from LoggerUtility whose names carry the creation time.
 * The five-argument log writes a rule chosen at a workstation to the ACO logger, and the
 * three-argument log writes a conflict and its follow-up conflicts to the SWARM logger.
 * createDecisionLog stores one decision per conflict, which the getters for the minimum-Q action,
 * its Q value and the decision time look up; createWeightLog appends weight snapshots to a list.
 */
package cymenia.simulation.logs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import cymenia.dispatching.aco.Rule;
import cymenia.dispatching.aco.Workstation;
import cymenia.dispatching.actions.Action;
import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.units.Time;
import cymenia.util.LoggerUtility;

/**
 * logger for dispatching decisions
 */
public class DispatchingLogger implements ILogger {

	/**
	 * One decision per conflict key; the getters below read from it.
	 */
	private Map<Conflict, DispatchingDecision> decisionMap = new HashMap<>();
	private List<Weights> weightsList = new ArrayList<>();
	/**
	 * Guards construction and both CSV log methods; it starts as true and this class never changes
	 * it.
	 */
	private boolean isLogger = true;
	private Logger LOGGER_CSV_DECISION;
	private Logger LOGGER_CSV_GlobalRL_WEIGHT;
	private Logger LOGGER_CSV_ACO;
	private Logger LOGGER_CSV_SWARM;

	
	/**
	 * Each call builds a new instance, so each call opens its own pair of CSV loggers instead of
	 * sharing one.
	 */
	public static DispatchingLogger getInstance() {
		return new DispatchingLogger();
	}
	
	protected DispatchingLogger() {
		if (isLogger) {
			// The same Calendar instant formats both names, so one instance's ACO and SWARM
			// loggers share one time suffix; the pattern puts underscores between the time fields.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH_mm_ss");
			Calendar cal = Calendar.getInstance();
			LOGGER_CSV_ACO = LoggerUtility.getLogger("ACO" + dateFormat.format(cal.getTime()) + ".csv", true);
			LOGGER_CSV_SWARM = LoggerUtility.getLogger("SWARM" + dateFormat.format(cal.getTime()) + ".csv", true);
		}
	}
	

	@Override
	public void log(Time time, Object obj) {
	}
	
	/**
	 * Gibt an CSV aus
	 * <Time>;<Location>;<Rule>;<averagePending>;<totalPending>;
	 */
	public void log(Time time, Workstation workstation, Rule rule, double averagePendingMinutes, double totalPendingMinutes) {
		if (isLogger) {
			// Row layout: time, workstation, rule, average and total pending minutes, each
			// followed by ';', so every row ends in a separator.
			StringBuffer sb = new StringBuffer(time.toString());
			sb.append(";");
			sb.append(workstation.toString());
			sb.append(";");
			sb.append(rule);
			sb.append(";");
			sb.append(averagePendingMinutes);
			sb.append(";");
			sb.append(totalPendingMinutes);
			sb.append(";");
			LOGGER_CSV_ACO.info(sb.toString());
		}
	}

	/**
	 * Gibt an CSV aus
	 * <Time>;<Conflict_k>;<Conflict_k+1>;...
	 */
	public void log(Time time, OccupancyConflict conflictInK, List<OccupancyConflict> nextConflicts) {
		// An empty nextConflicts list gives a row with only the time and the conflict, each closed
		// by ';'.
		if (isLogger) {
			StringBuffer sb = new StringBuffer(time.toString());
			sb.append(";");
			sb.append(conflictInK.toString());
			sb.append(";");
			for (OccupancyConflict nextConflict : nextConflicts) {
				sb.append(nextConflict.toString());
				sb.append(";");
			}
			LOGGER_CSV_SWARM.info(sb.toString());
		} else {
			return;
		}
	}

	/**
	 * wrapper for DispatchingDecision
	 */
	public DispatchingDecision createDecisionLog(Time time, OccupancyConflict conflict, Map<Action, Double> actionQMap, Action actionWithMinQ) {
		// A later decision for an equal conflict key replaces the earlier one in the map, while
		// the caller keeps the returned object.
		DispatchingDecision decision = new DispatchingDecision(time, conflict, actionQMap, actionWithMinQ);
		decisionMap.put(conflict, decision);
		return decision;
	}

	/**
	 * Returns the map's live key set, so it also shows decisions added later.
	 */
	public Collection<Conflict> getAllConflicts() {
		return decisionMap.keySet();
	}

	/**
	 * This getter and the next two need the conflict to have been passed to createDecisionLog
	 * first; otherwise the map gives null and the call throws NullPointerException.
	 */
	public Action getActionWithMinQ(OccupancyConflict conflict) {
		return decisionMap.get(conflict).getActionWithMinQ();
	}

	public double getMinQ(OccupancyConflict conflict) {
		return decisionMap.get(conflict).getMinQ();
	}

	public Time getDecionsTime(OccupancyConflict conflict) {
		return decisionMap.get(conflict).getDecisionTime();
	}

	/**
	 * wrapper for the current weights
	 */
	public Weights createWeightLog(Time time, Conflict conflict, Action action, double[] weights) {
		// Stores the weights array reference as given, so later changes by the caller show in the
		// logged entry.
		Weights weightsLog = new Weights(time, conflict, action, weights);
		weightsList.add(weightsLog);
		return weightsLog;
	}

	/**
	 * entry for the dispatching decision
	 */
	private class DispatchingDecision {
		private Time time;
		private Conflict conflict;
		private Map<Action, Double> actionQMap;
		private Action actionWithMinQ;

		DispatchingDecision(Time time, Conflict conflict, Map<Action, Double> actionQMap, Action actionWithMinQ) {
			this.time = time;
			this.conflict = conflict;
			this.actionQMap = actionQMap;
			this.actionWithMinQ = actionWithMinQ;
		}

		Time getDecisionTime() {
			return time;
		}

		Conflict getConflict() {
			return conflict;
		}

		Action getActionWithMinQ() {
			return actionWithMinQ;
		}

		/**
		 * Looks up the Q value with actionWithMinQ as key and unboxes it, so that action must be a
		 * key of actionQMap or a NullPointerException follows.
		 */
		double getMinQ() {
			return actionQMap.get(actionWithMinQ);
		}
	}

	private class Weights {
		private Time time;
		private Conflict conflict;
		private Action action;
		private double[] weights;

		Weights(Time time, Conflict conflict, Action action, double[] weights) {
			this.time = time;
			this.conflict = conflict;
			this.action = action;
			this.weights = weights;
		}

		Time getDecisionTime() {
			return time;
		}

		Conflict getConflict() {
			return conflict;
		}

		Action getAction() {
			return action;
		}

		double[] getWeights() {
			return weights;
		}
	}
}
