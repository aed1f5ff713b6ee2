/*
 * Declares how events are raised toward trains or infrastructure and how a further listener is
 * registered with the manager; routing is left to implementations.
 */
package cymenia.simulation.events;

import cymenia.simulation.events.totrain.AbstractEventToTrain;

/**
 * 类{@code IEventManager}定义了一个事件管理器的基本接口
 * <p>
 * 用于管理所有事件，并把事件路由到合适的地点
 */
public interface IEventManager {

	public void raiseEventToTrain(AbstractEventToTrain event);

	public void raiseSelfEventToTrain(ScheduledEvent event);

	public void raiseEventToInfrastructure(ScheduledEvent event);
	
	public void registerExternalListerner(EventListener listener);
}
