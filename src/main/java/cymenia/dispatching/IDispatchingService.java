/*
 * Contract for the decision maker behind DispatchingSystem: start and stop, per-run
 * initialization, a choice returning a position in the candidate action type list, and recording
 * experience.
 */
package cymenia.dispatching;

import java.util.List;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.MicroState;
import cymenia.simulation.SingleSimulationManager;
import cymenia.units.Time;

public interface IDispatchingService {
	public void start();
	public void stop();
	public void initialize(SingleSimulationManager simulator);
	public void saveExperienceAndTraining(Action currentAction, Time time);
	public int determineAction(MicroState state, List<Integer> actionIndexs);
	public boolean isStarted();
	
	public void saveModel(int index);
}
