package cymenia.simulation.events;

import java.util.List;

import cymenia.units.Time;

/**
 * 类{@code EventListener}定义了事件监听器的基本属性和行为
 * <p>
 * 需要监听某种事件的对象对应创建一个继承本类的子类， 并实现{@link EventListener#onEvent}、{@link EventListener#isInterestedOnEvent}所定义的接口。
 *
 */
public abstract class EventListener {
	/**
	 * Events are kept per listener, ordered by schedule time, and only hold what
	 * isInterestedOnEvent accepted.
	 */
	private EventQueue eventQueue = new EventQueue();
	protected IEventManager eventManager;

	protected EventListener(IEventManager eventManager) {
		this.eventManager = eventManager;
	}

	/**
	 * 判定该监听器是否对给定的事件感兴趣
	 * 
	 * @param event
	 * @return true：如果该事件是所关心对象；false：如果该事件不是所关心对象
	 */
	protected abstract boolean isInterestedOnEvent(ScheduledEvent event);

	/**
	 * 处理所关心的事件
	 * 
	 * @param event
	 */
	public abstract void onEvent(ScheduledEvent event);

	/**
	 * 返回监听器是否处于正常工作状态<br>
	 * 只有处于正常工作状态下的监听器才能够监听事件
	 * 
	 * @return true：如果在工作状态；false：不在工作状态
	 */
	public abstract boolean isListening();

	/**
	 * 事件监听器接收某一事件，并根据事件所处时间（{@link ScheduledEvent#getScheduleTime()
	 * }）添加到自己维护的事件队列中
	 * <p>
	 * 事件只在监听器感兴趣对象时进行处理
	 * 
	 * @see EventListener#isInterestedOnEvent(ScheduledEvent)
	 * @param event
	 */
	public final void scheduleEvent(ScheduledEvent event) {
		// Events the listener does not care about are dropped here and never queued.
		if (isInterestedOnEvent(event)) {
			eventQueue.addEvent(event);
		}
	}

	/**
	 * Does not check isListening, so it can report a time whose events pollEventsByTime will not
	 * hand out.
	 */
	public final Time getNextEventTime() {
		return eventQueue.getNextEventTime();
	}

	/**
	 * 从事件管理队列中获取指定时间的所有事件
	 * <p>
	 * 事件从事件管理列表中移除
	 * 
	 * @param time
	 *            所获取事件的计划时间
	 * @return 所获取的事件
	 */
	public final List<ScheduledEvent> pollEventsByTime(Time time) {
		// While not listening, nothing is removed, so queued events stay for a later poll at the
		// same time.
		if (isListening()) {
			List<ScheduledEvent> events = eventQueue.pollEventsByTime(time);
			if (events != null)
				return events;
		}
		// Null means either not listening or no events at exactly this time.
		return null;
	}

	protected final void clearAllEvents() {
		eventQueue.clearAllEvents();
	}
}
