/*
 * Lists the four driving regimes a behavior section can be in.
 */
package cymenia.simulation.runingdynamics.sections;

/**
 * 列車の挙動式の状態（加速、定速、惰行、制動）
 *
 */
public enum BehaviorPhase {
	ACCELERATION,
	CRUISING,
	COASTING,
	BRAKING
}
