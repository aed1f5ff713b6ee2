package cymenia.rollingstock.service;

import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.TrainDefinition;

/**
 * Creates trains; ScenarioReader builds a new one on each call.
 */
public interface IRollingStockService {

	/**
	 * @return a new train of the definition, not started, carrying the trip number
	 */
	SimpleTrain buildSimpleTrain(TrainDefinition definition, String number);
}
