/*
 * Counts deadlock tests and their outcomes in static fields shared by all instances and, when
 * isLogger is true, writes them to a log file. Each getInstance call then opens a new file named
 * from the current time, stores the maximum depth and writes the header line. log appends one
 * semicolon-separated line per test, and logSummary writes totals to the file or, with logging
 * off, prints the test count and time to standard output. With logging on, an instance must be
 * constructed before log or logSummary, since the logger field is only set there.
 */
package cymenia.simulation.logs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Logger;

import cymenia.simulation.deadlock.Banker;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.units.Time;
import cymenia.util.LoggerUtility;

public class DeadlockLogger {
	
	public final static int  FAIL = 0;
	public final static int  PASS_BANKER = 1;
	public final static int  PASS_FT = 2;
	

	
	public static DeadlockLogger getInstance(int max_deep) {
		return new DeadlockLogger(max_deep);
	}
	
	private DeadlockLogger(int deep) {
		if(isLogger) {
			// The name changes only by the second, so two instances created within the same second
			// ask for the same file name.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH_mm_ss");
			Calendar cal = Calendar.getInstance();
	
			LOGGER_DEADLOCK = LoggerUtility.getLogger("Deadlock".concat(dateFormat.format(cal.getTime())).concat(".txt"), true);
			max_deep = deep;
			LOGGER_DEADLOCK.info("Time;Duraion;Result;Request");
	
		}
		
	}
	
	
	
	public static void log(Time time, DeadlockTestResult result, int resultFlag, long milliseconds) {
		if(isLogger) {
			StringBuffer sb = new StringBuffer(time.toString());
			sb.append(";");
			// A test measured as 0 ms is written as "< 1 ms".
			if(milliseconds == 0) {
				sb.append("< 1");
			}else {
				sb.append(milliseconds);
			}
			
			sb.append(" ms;");
			switch (resultFlag) {
			case FAIL:
				sb.append("Deadlock");
				break;
			case PASS_BANKER:{
				sb.append("Passed by Banker");
				passedWithBanker ++;
				break;
			}
			case PASS_FT:{
				sb.append("Passed by Feasilbe Resources");
				passedWithFT ++;
				break;
			}
				

			default:
				// An unknown flag leaves nothing logged and, because it returns here, is not added
				// to the counter or the total time.
				return ;
			}
			sb.append(";");
			sb.append(result.getRequestEvent().toString());
	
			sb.append(";");
			
			LOGGER_DEADLOCK.info(sb.toString());
		}
		// Count and total time grow on every call when logging is off, but the pass counters only
		// grow when it is on.
		counter ++;
		totalMiliseconds += milliseconds;
		
	}
	
	public static void logSummary() {
		if(isLogger) {
			StringBuffer sb = new StringBuffer ("Summary:");
			sb.append(" | No. of running deadlock test: ");
			sb.append(counter);
			
			sb.append(" | Total Milliseconds: ");
			sb.append(totalMiliseconds);
			
			sb.append(" | No. of paased test with Banker: ");
			sb.append( passedWithBanker);
			
			sb.append(" | No. of paased test with feasible resources: ");
			sb.append( passedWithFT);
			
			sb.append(" | Max. allowed depth: ");
			sb.append( max_deep);
			
			sb.append(" | Actual max. depth: ");
			sb.append (Banker.deep);
			
			LOGGER_DEADLOCK.info(sb.toString());
		}
		else {

			System.out.print (" | No. of running deadlock test: ");
			System.out.print (counter);
			System.out.print (" | Total Milliseconds: ");
			System.out.print (totalMiliseconds);
			System.out.println();
		}
	}
	

	
	private static Logger LOGGER_DEADLOCK;
	private static boolean isLogger = false;
	
	/**
	 * No. of deadlock tests in total
	 */
	private static int counter = 0;
	/**
	 * No. of passed test with Banker in total
	 */
	private static int passedWithBanker = 0;
	/**
	 * No. of passed test with feasible resources in total
	 */
	private static int passedWithFT = 0;
	
	/**
	 * Total time of deadlock tests in ms
	 */
	private static long totalMiliseconds ;
	
	/**
	 *
	 * max. allowed search depth
	 */
	private static int max_deep = 0;
}
