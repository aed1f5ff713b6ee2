package cymenia.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Gives loggers that write each message as a plain line to a file in the directory logs/.
 */
public class LoggerUtility {

	/**
	 * The logger writing to logs/<fileName>, one per file name; nothing goes to the console.
	 * 
	 * @param fileName name of the file in logs/
	 * @param append true to add to an existing file, false to overwrite it
	 */
	public static synchronized Logger getLogger(String fileName, boolean append) {
		Logger logger = loggers.get(fileName);
		// The append flag counts only on the first call for a file name; later calls return the
		// cached logger.
		if (logger == null) {
			logger = Logger.getLogger(LoggerUtility.class.getName() + "." + fileName);
			// Keeps messages away from the console handlers of the parent loggers.
			logger.setUseParentHandlers(false);
			try {
				new File(LOG_DIRECTORY).mkdirs();
				FileHandler handler = new FileHandler(LOG_DIRECTORY + File.separator + fileName, append);
				handler.setEncoding("UTF-8");
				handler.setFormatter(new Formatter() {
					@Override
					public String format(LogRecord record) {
						// Only the raw message is written: no level and no time, and parameters
						// are not substituted.
						return record.getMessage() + System.lineSeparator();
					}
				});
				logger.addHandler(handler);
			} catch (IOException e) {
				// If the file cannot be opened, the logger is still cached without a handler, so
				// its messages go nowhere for the rest of the run.
				e.printStackTrace();
			}
			loggers.put(fileName, logger);
		}
		return logger;
	}

	private LoggerUtility() {
	}

	private static final String LOG_DIRECTORY = "logs";
	/** keeps the loggers reachable, java.util.logging holds them only weakly */
	private static final Map<String, Logger> loggers = new HashMap<String, Logger>();
}
