package cymenia.simulation.logs;

/**
 * class for collecting all loggers for the simulation
 *
 */
public class LogManager {

	/**
	 * One RequestLogger lives with the manager and is shared by everyone who asks for it.
	 */
	public RequestLogger getRequestLog() {
		return requestLog;
	}

	private RequestLogger requestLog = new RequestLogger();

}
