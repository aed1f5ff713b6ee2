/*
 * Kinds of disturbance, each with a fixed integer code that the generator weights by 7 in its
 * seed.
 */
package cymenia.simulation.disturbances;

public enum DisturbanceType {
	ENTRY_DELAY(1), RUNNINGTIME_EXTENSION(2), DWELLTIME_EXTENSION(3), DEPATURETIME_DELAY(4);
	
	private final int value;
	
	DisturbanceType(int value) { this.value = value; }
	public int getValue() { return value; }
}
