/*
 * Holds a map from each train simulator to its macro conflicts, with a build method taking the
 * simulators to consider.
 */
package cymenia.simulation.prediction;

import java.util.List;
import java.util.Map;

import cymenia.dispatching.conflict.MacroConflict;
import cymenia.simulation.train.AbstractTrainSimulator;

public class MacroConflictPredictor {

	private Map<AbstractTrainSimulator, List<MacroConflict>> trainConflictMap;
	
	public void buildConflicts(List<AbstractTrainSimulator> listOfSimulators) {
	}
}
