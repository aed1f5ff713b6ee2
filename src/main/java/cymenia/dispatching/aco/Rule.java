/*
 * The dispatching rules a Workstation selects and RuleDispatcher applies.
 */
package cymenia.dispatching.aco;

public enum Rule {
	RANDOM, EST, EFT, SPT, LPT, LWR, MWR, LTW, MTW
}
