/*
 * Per-run store of disturbances nested by trip, then type, then trip element index; the generator
 * fills it through addDisturbance and dwell-time code reads it through getDisturbanceMapByTrip.
 */
package cymenia.simulation.disturbances;

import java.util.HashMap;
import java.util.Map;

import cymenia.timetable.dto.Trip;

/**
 * Stores all disturbances for a simulation.
 * 
 */

public class DisturbancesForSingleSimulation {

	/** Mapping disturbances with trip */
	private Map<Trip, Map<DisturbanceType, Map<Integer, Disturbance>>> disturbanceMap = new HashMap<Trip, Map<DisturbanceType, Map<Integer, Disturbance>>>();

	DisturbancesForSingleSimulation() {}

	/**
	 * Creates the inner maps on first use; a later disturbance with the same trip, type and index
	 * replaces the earlier one.
	 */
	void addDisturbance(Trip trip, Disturbance disturbance) {

		Map<DisturbanceType, Map<Integer, Disturbance>> disturbancesByTrain = disturbanceMap
				.get(trip);
		if (disturbancesByTrain == null) {
			disturbancesByTrain = new HashMap<DisturbanceType, Map<Integer, Disturbance>>();
			disturbanceMap.put(trip, disturbancesByTrain);
		}
		Map<Integer, Disturbance> disturbancesByTrainAndType = disturbancesByTrain
				.get(disturbance.getDistrubanceType());
		if (disturbancesByTrainAndType == null) {
			disturbancesByTrainAndType = new HashMap<Integer, Disturbance>();
			disturbancesByTrain.put(disturbance.getDistrubanceType(),
					disturbancesByTrainAndType);
		}
		disturbancesByTrainAndType.put(disturbance.getStartStationIndex(),
				disturbance);
	}

	public Map<DisturbanceType, Map<Integer, Disturbance>> getDisturbanceMapByTrip(
			Trip trip) {
		// Returns null for a trip with no disturbances, which callers must check.
		return disturbanceMap.get(trip);
	}

}
