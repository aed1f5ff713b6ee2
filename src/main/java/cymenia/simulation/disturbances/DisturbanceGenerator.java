package cymenia.simulation.disturbances;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;

/**
 * Generates disturbances for the given list of {@link Trip}.
 *
 */
public class DisturbanceGenerator {

	// Field member
	private Collection<Trip> trips;
	private Collection<DisturbanceDefinition> disturbanceDefinitions;
	/**
	 * One slot per simulation run, indexed by Disturbance.getDisturbanceIndex, from 0 to size-1.
	 */
	private DisturbancesForSingleSimulation[] disturbancesForOperationalSimulation;
	private int size;

	/**
	 * Instantiate DisturbanceGenerator
	 * 
	 * @param trips
	 *            collection of trips need to generate disturbances
	 * @param DisturbanceDefinitions
	 *            list of disturbance definition to generate stochastic elements
	 * @param size
	 *            number of simulation. The generator creates the #size number of
	 *            disturbance from a disturbance definition
	 */
	public DisturbanceGenerator(Collection<Trip> trips,
			Collection<DisturbanceDefinition> DisturbanceDefinitions, int size) {
		this.trips = trips;
		this.disturbanceDefinitions = DisturbanceDefinitions;
		this.size = size;
		disturbancesForOperationalSimulation = new DisturbancesForSingleSimulation[size];
	}

	/**
	 * Build disturbances for every simulation from all disturbance definitions.
	 */
	public void buildDisturbances() {
		// Fills only empty slots, so a repeated call adds to the existing runs. A disturbance with
		// the same trip, type and index replaces the earlier one.
		for (int i = 0; i < size; i++) {
			if (disturbancesForOperationalSimulation[i] == null)
				disturbancesForOperationalSimulation[i] = new DisturbancesForSingleSimulation();
		}

		for (DisturbanceDefinition disturbanceDef : disturbanceDefinitions) {
			Map<Trip, List<Disturbance>> disturbanceWithTrip = generateDisturbances(disturbanceDef);
			for (Trip trip : disturbanceWithTrip.keySet()) {
				List<Disturbance> disturbances = disturbanceWithTrip.get(trip);
				for (Disturbance disturbance : disturbances) {
					disturbancesForOperationalSimulation[disturbance.getDisturbanceIndex()]
							.addDisturbance(trip, disturbance);
				}
			}
		}
	}

	/**
	 * Null until buildDisturbances has run.
	 */
	public DisturbancesForSingleSimulation getDisturbances(int i) {
		return disturbancesForOperationalSimulation[i];
	}

	/**
	 * Compute dwell times with disturbances
	 * 
	 * @param opIndex
	 *            this is index of element of trip section.
	 * @param tripSection
	 *            computes dwell times for this trip section.
	 * @param disturbanceMap
	 *            disturbances for a trip. disturbanceMap comes from
	 *            disturbancesForOperationalSimulation[simulation index].getDisturbanceMapByTrip(trip)
	 * @return dwell time with disturbances tripElement's timespan +
	 *         (dweltime extension + DeparturetimeDelay)
	 */
	public static Duration getDwellTimeWithDisturbances(int opIndex, TripSection tripSection,
			Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap) {

		double dwellTimeMS = 0.0;
		// An index outside the trip elements yields a zero dwell time.
		if (opIndex < 0 || opIndex >= tripSection.getTripElements().size())
			return Duration.fromTotalMilliSecond(dwellTimeMS);

		dwellTimeMS = tripSection.getTripElements().get(opIndex)
				.getDwellTimespan().getTotalMilliSecond();
		// Elements with no scheduled dwell get nothing added, so pass-through points stay at zero.
		if (dwellTimeMS == 0)
			return Duration.fromTotalMilliSecond(dwellTimeMS);

		// Both types add to the scheduled dwell; for example, 60 s + 30 s extension + 20 s
		// departure delay = 110 s.
		if (disturbanceMap != null) {
			Disturbance disturbance = null;
			Map<Integer, Disturbance> disturbancesForDwellTimeExtension = disturbanceMap
					.get(DisturbanceType.DWELLTIME_EXTENSION);
			if (disturbancesForDwellTimeExtension != null) {
				disturbance = disturbancesForDwellTimeExtension.get(opIndex);
				if (disturbance != null)
					dwellTimeMS += disturbance.getDuration()
							.getTotalMilliSecond();
			}
			Map<Integer, Disturbance> disturbancesForDepartureTimeDelay = disturbanceMap
					.get(DisturbanceType.DEPATURETIME_DELAY);
			if (disturbancesForDepartureTimeDelay != null) {
				disturbance = disturbancesForDepartureTimeDelay.get(opIndex);
				if (disturbance != null)
					dwellTimeMS += disturbance.getDuration()
							.getTotalMilliSecond();
			}
		}
		return Duration.fromTotalMilliSecond(dwellTimeMS);
	}

	// Service methods
	private Map<Trip, List<Disturbance>> generateDisturbances(DisturbanceDefinition definition) {

		Map<Trip, List<Disturbance>> disturbanceMap = new HashMap<Trip, List<Disturbance>>();

		// Create disturbances for each trip
		int tripIdx = 0;
		for (Trip trip : trips) {
			// Only the first trip section's train class decides whether the trip matches.
			if (definition.getTrainClassGroup() == null || 
					definition.getTrainClassGroup().isInclude(trip.getTripSections().get(0).getTrainDefinition().getTrainClass())) {
				int stationIdx = 0;
				List<Disturbance> disturbanceList = new ArrayList<Disturbance>();
				// Entry delay is one set per trip at station index 0. It is seeded with station
				// index -1, so its seed differs from the stop-0 seed.
				if (definition.getType() == DisturbanceType.ENTRY_DELAY) {
					// Create disturbance for entry delay

					Duration[] disturbances = definition.getDistributionDef().createDisturbanceDuration(
							size, getSeed(tripIdx, -1, definition.getType()));

					for (int i = 0; i < size; i++) {
						disturbanceList.add(new Disturbance(definition.getType(), stationIdx, disturbances[i], i));
					}
				} else {
					// Create disturbance for stops
					for (TripElement te : trip.getTripSections().get(0).getTripElements()) {

						// The last trip element never gets a stop disturbance.
						if (stationIdx >= trip.getTripSections().get(0).getTripElements().size() - 1)
							break;

						if ((definition.getType().equals(DisturbanceType.DWELLTIME_EXTENSION) ||
								(definition.getType().equals(DisturbanceType.DEPATURETIME_DELAY)))) {
							// Zero-dwell elements are skipped, but stationIdx still advances. This
							// keeps it equal to the element index that
							// getDwellTimeWithDisturbances looks up.
							if (te.getDwellTimespan().isZero()) {
								// this is not stop operation point
								stationIdx++;
								continue;
							}
						}

						if (definition.getStartStation() == null) {
							// default disturbances for all stops
							Duration[] disturbances = definition.getDistributionDef().createDisturbanceDuration(
									size, getSeed(tripIdx, stationIdx, definition.getType()));

							for (int i = 0; i < size; i++) {
								disturbanceList.add(new Disturbance(definition.getType(), stationIdx, disturbances[i], i));
							}
						} else {
							// disturbance with such location
							InfrastructureObject operationalPoint = te.getOperationalPoint();
							// Only the first element at the given station gets disturbances; the
							// break stops later matches.
							if (operationalPoint.getElement().getStation().equals(definition.getStartStation())) {
								Duration[] disturbances = definition.getDistributionDef().createDisturbanceDuration(
										size, getSeed(tripIdx, stationIdx, definition.getType()));

								for (int i = 0; i < size; i++) {
									disturbanceList.add(new Disturbance(definition.getType(), stationIdx, disturbances[i], i));
								}
								break;
							}
						}
						stationIdx++;
					}
				}
				// Every trip that passes the filter gets an entry, even with an empty list;
				// filtered-out trips get none.
				disturbanceMap.put(trip, disturbanceList);
			}
			// Counts every trip, matched or not, so seeds depend on the trip's position in the
			// collection.
			tripIdx++;
		}

		return disturbanceMap;
	}

	private int getSeed(int tripIndex, int stationIndex, DisturbanceType type) {
		// For example, trip 2, station 3 and DWELLTIME_EXTENSION give 62 + 39 + 21 = 122.
		return tripIndex * 31 + stationIndex * 13 + type.getValue() * 7;
	}

}
