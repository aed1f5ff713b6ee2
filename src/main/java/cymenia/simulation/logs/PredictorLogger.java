/*
 * Writes one semicolon-separated CSV row for each WaitingTimeInformation passed to log, after a
 * header row written once when the logger is set up. Other objects passed to log are ignored.
 * Whether anything is written depends on the isLogger flag read in the constructor: while it is
 * false, the CSV logger is never created and log writes nothing.
 */
package cymenia.simulation.logs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Logger;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.simulation.prediction.WaitingTimeInformation;
import cymenia.units.Time;
import cymenia.util.LoggerUtility;

public class PredictorLogger implements ILogger {

    /**
     * Each call builds a new instance, so with logging switched on every call would open its own
     * timestamped file.
     */
    public static PredictorLogger getInstance() {
        return new PredictorLogger();
    }

    private boolean isLogger = false; // Log as CSV-File?


    private Logger LOGGER_CSV_WAITINGTIME;


    private PredictorLogger() {
        if (this.isLogger) {
            // The formatted creation time is part of the file name, so loggers created in
            // different seconds write to different files.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH_mm_ss");
            Calendar cal = Calendar.getInstance();

            this.LOGGER_CSV_WAITINGTIME = LoggerUtility.getLogger(
                    "Prediction_WaitingTime" + dateFormat.format(cal.getTime()) + ".csv", true);
            LOGGER_CSV_WAITINGTIME.info("Train;Resource;WaitForTrain;DistanceToStop(m);OverlapTime(s);PendingTime(s);WaitingTime(s);PredcitedWaitingTime(s)");
        }
    }

    @Override
    public void log(Time time, Object obj) {
        if (obj instanceof WaitingTimeInformation) {
            WaitingTimeInformation waitingTimeInformation = (WaitingTimeInformation) obj;
            if (isLogger) {
                StringBuffer sb = new StringBuffer();
                sb.append(waitingTimeInformation.getTrain().getTrain().getNumber());
                sb.append(";");
                sb.append(waitingTimeInformation.getResource().toString());
                sb.append(";");
                // All conflicting trains share a single column, each train number followed by " -
                // ".
                for (OccupancyConflict conflict:waitingTimeInformation.getConflicts()) {
                sb.append(conflict.getOtherAttribute(waitingTimeInformation.getTrain()).getTrainSimulator().getTrain().getNumber());
                sb.append(" - ");
                }
                sb.append(";");
                sb.append(waitingTimeInformation.getDistanceToStop().getMeter());
                sb.append(";");
                sb.append(waitingTimeInformation.getOverlapTime().getTotalSecond());
                sb.append(";");
                sb.append(waitingTimeInformation.getPendingTime().getTotalSecond());
                sb.append(";");
                sb.append(waitingTimeInformation.getWaitingTime().getTotalSecond());
                sb.append(";");
				sb.append(waitingTimeInformation.getPredictedWaitingTime().getTotalSecond());
                // The trailing separator leaves an empty ninth field after the eight header
                // columns.
                sb.append(";");
                LOGGER_CSV_WAITINGTIME.info(sb.toString());
            }
        }
    }


}
