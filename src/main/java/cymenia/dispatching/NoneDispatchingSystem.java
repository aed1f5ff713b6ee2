/*
 * Dispatching system with no decision service. dispatchSingleRequest always returns null, so each
 * passed request goes only through the overlap check against requests accepted earlier in the same
 * call.
 */
package cymenia.dispatching;

import java.util.Set;

import cymenia.dispatching.actions.Action;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class NoneDispatchingSystem extends DispatchingSystem {

	public static NoneDispatchingSystem getInstance() {
		return new NoneDispatchingSystem();
	}
	
	private NoneDispatchingSystem() {
		super(null);
	}

	@Override
	public Action dispatchSingleRequest(RequestResourceEvent requestEvent, 
			Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
		return null;
	}
	
	
}
