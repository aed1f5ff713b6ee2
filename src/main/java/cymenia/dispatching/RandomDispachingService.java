/*
 * Decision service that picks among candidate actions at random and records nothing; start and
 * stop only toggle the flag read by isStarted.
 */
package cymenia.dispatching;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.MicroState;
import cymenia.simulation.SingleSimulationManager;
import cymenia.units.Time;

class RandomDispachingService implements IDispatchingService {

	@Override
	public void start() {
		isStarted = true;
	}

	@Override
	public void stop() {
		isStarted = false;
	}

	@Override
	public void initialize(SingleSimulationManager simulator) {
		
	}

	@Override
	public void saveExperienceAndTraining(Action currentAction, Time time) {
		
	}

	/**
	 * Draws one fresh random number per candidate and returns the position of the smallest, so
	 * each position is equally likely. For a null or empty list it returns 0.
	 */
	@Override
	public int determineAction(MicroState state, List<Integer> actionIndexs) {
		double minValue = Double.MAX_VALUE;
		int index = 0;

		int actionCount = actionIndexs == null ? 0 : actionIndexs.size();
		List<Double> results = new ArrayList<>();
		for (int i = 0; i < actionCount; i++) {
			results.add(new Random().nextDouble());
		}
		
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i) < minValue) {
				index = i;
				minValue = results.get(i);
			}
		}
		return index;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}
	
	private boolean isStarted = false;

	@Override
	public void saveModel(int index) {
		
	}

}
