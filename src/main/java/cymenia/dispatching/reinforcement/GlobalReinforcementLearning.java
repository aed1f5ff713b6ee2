/*
 * Chooses, for each occupancy conflict that needs dispatching, whether the first or the next train
 * goes ahead. It asks QCalculator for a Q value of each choice and takes the lower one. dispatch
 * walks the conflicts, determineAction builds both candidate actions, scores them and logs them,
 * and dispatch turns the winner into a setPriority call. One QCalculator, and so one set of
 * learned weights, serves every decision of this instance.
 */
package cymenia.dispatching.reinforcement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.AbstractDispatchingSystem;
import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.ActionWithFCFS;
import cymenia.dispatching.actions.ActionWithFCLS;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.units.Time;

public class GlobalReinforcementLearning extends AbstractDispatchingSystem {

	/**
	 * Shared across all decisions, so weights learned while scoring one conflict carry into the
	 * next.
	 */
	private QCalculator qCalculator;

	public static GlobalReinforcementLearning getInstance(TrainRunPredictor trainRunPredictor) {
		return new GlobalReinforcementLearning(trainRunPredictor);
	}

	private GlobalReinforcementLearning(TrainRunPredictor trainRunPredictor) {
		super(trainRunPredictor);
		qCalculator = new QCalculator(trainRunPredictor, dispatchingLogger);
	}

	public void doDispatch() {

	}

	@Override
	public void dispatch(List<OccupancyConflict> conflicts, Time time) {
		for (OccupancyConflict conflict : conflicts) {
			if (!conflict.isRequireDispatching()) {

				continue;
			} else {
				 Action action = determineAction(conflict, time);
				 if (action == null)
				 continue;
				 // FCFS calls setPriority with the first train's attribute ahead of the next's;
				 // FCLS swaps the two arguments.
				 switch (action.getActionType()) {
				 case Action.FCFS:
				 this.setPriority(conflict.getAttributeFirst(),
				 conflict.getAttributeNext());
				 break;
				 case Action.FCLS:
				 this.setPriority(conflict.getAttributeNext(),
				 conflict.getAttributeFirst());
				 break;
				 default:
				 break;
				 }
				
			}
		}
	}

	private List<Action> getPossibleActions(OccupancyConflict state) {
		List<Action> actions = new ArrayList<Action>();
		actions.add(new ActionWithFCFS(state));
		actions.add(new ActionWithFCLS(state));

		return actions;
	}

	/**
	 * Lower Q wins, and because the comparison is strict, FCFS (added first) is kept on a tie.
	 * Null comes back when every Q is Double.MAX_VALUE, which QCalculator returns when no pending
	 * chain can be predicted; dispatch then leaves that conflict alone.
	 */
	private Action determineAction(OccupancyConflict state, Time time) {
		Map<Action, Double> actionQMap = new HashMap<Action, Double>();
		double minQ = Double.MAX_VALUE;
		Action actionWithMinQ = null;

		for (Action action : getPossibleActions(state)) {
			double q = qCalculator.getQValue(action, time);
			actionQMap.put(action, q);

			if (q < minQ) {
				minQ = q;
				actionWithMinQ = action;
			}
		}

		// Logs the Q of every candidate alongside the chosen one, so each decision can be traced
		// after the run.
		dispatchingLogger.log(time, dispatchingLogger.createDecisionLog(time, state, actionQMap, actionWithMinQ));
		
		return actionWithMinQ;
	}
}
