/*
 * Writes one semicolon-separated CSV line per swarm dispatching decision to a logger whose file
 * name carries the creation timestamp. Only the five-argument log writes output; the inherited
 * log(Time, Object) is overridden to return without writing anything.
 */
package cymenia.dispatching.swarm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.simulation.logs.DispatchingLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;
import cymenia.util.LoggerUtility;

public class SIDispatchingLogger extends DispatchingLogger {
	
	private Logger LOGGER_CSV_SWARM;
	private boolean isLogger = true;
	/**
	 * Never cleared, so the count at the end of each line is the number of distinct trains seen in
	 * every decision this instance has logged, not only the current one.
	 */
	private Set<AbstractTrainSimulator> involvedTrains = new HashSet<>();

	private SIDispatchingLogger()  {
		// Underscores instead of colons keep the timestamp usable inside a file name.
		DateFormat df = new SimpleDateFormat("yyyyMMdd HH_mm_ss");
		Calendar cal = Calendar.getInstance();
		LOGGER_CSV_SWARM = LoggerUtility.getLogger("SWARM"+df.format(cal.getTime())+".csv", true);
	}
	
	public static SIDispatchingLogger create() {
		return new SIDispatchingLogger();
	}
	
	public void log(Time time, double hindered, double hindering, OccupancyConflict conflictInK, List<OccupancyConflict> nextConflicts) {
		if (isLogger) 
		{
			// Columns are time, hindered seconds, hindering seconds, the chosen conflict, each
			// next conflict in order, then the running train count.
			StringBuffer sb = new StringBuffer(time.toString());
			sb.append(";");
			sb.append(hindered);
			sb.append(";");
			sb.append(hindering);
			sb.append(";");
			sb.append(conflictInK.toString());
			sb.append(";");
			involvedTrains.add(conflictInK.getAttributeFirst().getTrainSimulator());
			involvedTrains.add(conflictInK.getAttributeNext().getTrainSimulator());
			for (OccupancyConflict nextConflict : nextConflicts) {
				sb.append(nextConflict.toString());
				sb.append(";");
				involvedTrains.add(nextConflict.getAttributeFirst().getTrainSimulator());
				involvedTrains.add(nextConflict.getAttributeNext().getTrainSimulator());
			}
			sb.append(involvedTrains.size());
			sb.append(";");
			LOGGER_CSV_SWARM.info(sb.toString());
		}
		return;
	}
	
	@Override
	public void log(Time time, Object obj) {
		return;
	}

	/**
	 * Builds a new logger, and with it a new CSV file, on every call.
	 */
	public static DispatchingLogger getInstance() {
		return create();
	}

}
