/*
 * Keeps scheduled events grouped by schedule time in a TreeMap, so the earliest pending time is
 * always the first key. Events go into per-time lists, and a poll removes and returns one time's
 * whole list at once.
 */
package cymenia.simulation.events;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import cymenia.units.Time;

public class EventQueue {
	private TreeMap<Time, List<ScheduledEvent>> eventMap = new TreeMap<>();

	public void addEvent(ScheduledEvent event) {
		List<ScheduledEvent> events = eventMap.get(event.getScheduleTime());
		if (events == null) {
			events = new ArrayList<>();
			eventMap.put(event.getScheduleTime(), events);
		}
		// contains uses equals, so an event equal to one already listed at that time is dropped.
		if (!events.contains(event))
			events.add(event);
	}

	/**
	 * 根据事件计划时间获取事件
	 * <p>
	 * 如果事件管理中没有相关事件，则返回null
	 * 
	 * @param time
	 *            所获取事件的计划时间
	 * @return 所获取的事件
	 */

	public List<ScheduledEvent> pollEventsByTime(Time time) {
		List<ScheduledEvent> events = eventMap.get(time);
		if (events != null)
			eventMap.remove(time);
		return events;
	}

	public void clearAllEvents() {
		eventMap.clear();
	}

	Time getNextEventTime() {
		// With no events left there is no next time, so callers get null.
		if (eventMap.size() == 0)
			return null;
		return eventMap.firstKey();
	}
}
