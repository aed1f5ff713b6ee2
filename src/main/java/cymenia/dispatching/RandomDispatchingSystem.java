/*
 * Dispatching system whose occupy-or-give-up choices come from RandomDispachingService.
 */
package cymenia.dispatching;

public class RandomDispatchingSystem extends DispatchingSystem {
	
	public static RandomDispatchingSystem getInstance() {
		return new RandomDispatchingSystem();
	}
	
	private RandomDispatchingSystem() {
		super(new RandomDispachingService());
	}
}
