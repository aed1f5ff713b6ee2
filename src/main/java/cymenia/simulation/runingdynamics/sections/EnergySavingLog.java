/*
 * Immutable record of a velocity, a time difference, an energy difference and a section index,
 * with a rate of energy change derived from the two differences.
 */
package cymenia.simulation.runingdynamics.sections;

import cymenia.units.Duration;
import cymenia.units.Energy;
import cymenia.units.Velocity;

public class EnergySavingLog {
	private Velocity vMax;
	private Duration deltaT;
	private Energy deltaE;
	private int indexOfCharacteristicSection;
	
	/**
	 * Package-private, so entries can only be created within this package.
	 */
	EnergySavingLog(Velocity vMax, Duration deltaT,
						Energy deltaE, int index) {
		this.vMax = vMax;
		this.deltaT = deltaT;
		this.deltaE = deltaE;
		this.indexOfCharacteristicSection = index;
	}

	public Velocity getvMax() {
		return vMax;
	}

	public Duration getDeltaT() {
		return deltaT;
	}

	public Energy getDeltaE() {
		return deltaE;
	}
	
	/**
	 * The delta energy per delta second.
	 * @return Joule per second
	 */
	public double getJoulesPerSecond() {
		// The factor 1000 turns milliseconds into seconds; e.g. 5000 J over 2000 ms gives 2500
		// J/s. A zero duration yields infinity or NaN from the double division.
		return 1000.0 * deltaE.getJoules() / deltaT.getTotalMilliSecond();
	}

	public int getIndexOfCharacteristicSection() {
		return indexOfCharacteristicSection;
	}
		
}
