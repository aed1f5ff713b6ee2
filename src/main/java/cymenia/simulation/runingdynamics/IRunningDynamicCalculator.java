package cymenia.simulation.runingdynamics;

import java.util.Map;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.units.Duration;

/**
 * Builds the course of a train over a path.
 */
public interface IRunningDynamicCalculator {

	/**
	 * @param initialStatus the train's dynamics at the start of the path
	 * @param validPath the path ahead of the train head (e.g. up to the end of its movement authority)
	 * @param nextOPIndex the index of the next trip element the train has not yet reached
	 * @param delay the current delay of the train (null for none)
	 * @return the course over the path, its distances relative to the start of the path
	 */
	Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex, Duration delay);

	/**
	 * @param map the disturbances of the trip (by type, then by trip element index)
	 */
	void setDisturbaces(Map<DisturbanceType, Map<Integer, Disturbance>> map);
}
