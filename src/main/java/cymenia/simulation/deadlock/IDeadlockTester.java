package cymenia.simulation.deadlock;

/**
 * 
 * 			The deadlock tester is based on these assumptions:<br>
 * <p>
 * 			(1) While resource request, the requester care about<br>
 * whether there is a deadlock or not.<br>
 * <p>
 * 			(2) The necessary resource for requester's route is the<br>
 * minimum required resource for the train.<br>
 * 
 *
 */
public interface IDeadlockTester {
	
	/** Description: Test the deadlock in allocation of certain<br>
	 * resources of a request to the train<br><br>
	 * Input: the request, allocationMap, involvedTrains, time<br>
	 * Output: deadlock test result when there is deadlock or not<br>
	 */
	public DeadlockTestResult testDeadlock();
	
}
