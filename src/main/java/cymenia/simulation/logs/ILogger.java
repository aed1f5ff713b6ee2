package cymenia.simulation.logs;

import cymenia.units.Time;

/**
 * abstract logger
 */
public interface ILogger {
	/**
	 * logging an event
	 * 
	 * @param obj
	 */
	public void log(Time time, Object obj);

}
