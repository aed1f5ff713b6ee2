package cymenia.dispatching;

public class RandomDispatchingSystem extends DispatchingSystem {
	
	public static RandomDispatchingSystem getInstance() {
		RandomDispatchingSystem disp = new RandomDispatchingSystem();
		return disp;
	}
	
	private RandomDispatchingSystem() {
		super(new RandomDispachingService());
	}
}
