/*
 * Holds one sampled disturbance: its type, the index of the trip element it applies to, its
 * duration, and the simulation run it belongs to. The constructor is package-private, so instances
 * come from this package's generator, which uses the run index to pick the per-run store.
 */
package cymenia.simulation.disturbances;

import cymenia.units.Duration;

public class Disturbance {
	private DisturbanceType distrubanceType;
	private int startStationIndex;
	private Duration duration;
	
	//Index of the simulation run this disturbance belongs to
	private int disturbanceIndex;
	
	Disturbance(DisturbanceType distrubanceType, int startStationIndex, Duration duration, int disturbanceIndex) {
		this.startStationIndex = startStationIndex;
		this.distrubanceType = distrubanceType;
		this.duration = duration;
		this.disturbanceIndex = disturbanceIndex;
	}
	
	public int getStartStationIndex() {
		return startStationIndex;
	}

	public DisturbanceType getDistrubanceType() {
		return distrubanceType;
	}

	public Duration getDuration() {
		return duration;
	}

	public int getDisturbanceIndex() {
		return disturbanceIndex;
	}

	@Override
	public String toString() {
		return "Disturbance [distrubanceType=" + distrubanceType
				+ ", startStationIndex=" + startStationIndex + ", duration="
				+ duration + ", disturbanceIndex=" + disturbanceIndex + "]";
	}

}
