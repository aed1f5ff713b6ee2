/*
 * Keeps, per train number, the arrival and departure deviation arrays taken from train simulators,
 * together with one log time. logDelays fills the two maps from a list of simulators, and getDelay
 * and getDelays read them back by a type constant. getComparedDelayLogger builds a new logger
 * whose arrays hold, index by index, this logger's delay minus another logger's delay for the same
 * train.
 */
package cymenia.simulation.logs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class DelayLogger implements ILogger {
	/**
	 * Type selectors for getDelay and getDelays; any other value makes getDelays return null.
	 */
	public static final int ARRIVEDELAY = 1;
	public static final int DEPARTUREDELAY = 2;
	private Time logTime;

	/**
	 * Sets the log time through log, with no event object.
	 */
	public DelayLogger(Time time) {
		this.log(time, null);
	}

	@Override
	public void log(Time time, Object obj) {
		this.logTime = time;
	}

	public Time getLogTime() {
		return logTime;
	}

	/**
	 * A later call for the same train number replaces the stored array, and the given array
	 * reference is stored as is.
	 */
	public void addArrivalDelays(String trainNumber, Duration[] delays) {
		arrivalDelayMap.put(trainNumber, delays);
	}

	public void addDepartureDelays(String trainNumber, Duration[] delays) {
		departureDelayMap.put(trainNumber, delays);
	}

	/**
	 * An out-of-range index, an unknown train number or an unknown type gives a zero duration
	 * rather than null; for example, index 5 on a 3-element array returns 0 ms.
	 */
	public Duration getDelay(String trainNumber, int index, int type) {
		Duration[] delays = getDelays(trainNumber, type);
		if (delays != null && index >= 0 && index < delays.length) {
			return delays[index];
		}
		return Duration.fromTotalMilliSecond(0);
	}

	public Duration[] getDelays(String trainNumber, int type) {
		Duration[] delays = null;
		if (type == ARRIVEDELAY) {
			delays = arrivalDelayMap.get(trainNumber);
		}
		if (type == DEPARTUREDELAY) {
			delays = departureDelayMap.get(trainNumber);
		}
		return delays;
	}

	/**
	 * Arrival arrays are stored for every train before any departure array. Because the train
	 * number is the key, two simulators with the same number leave only the last one's arrays.
	 */
	public void logDelays(List<AbstractTrainSimulator> trainList) {
		for (AbstractTrainSimulator train : trainList) {
			addArrivalDelays(train.getTrain().getNumber(), train.getArriveDeviations());
		}
		for (AbstractTrainSimulator train : trainList) {
			addDepartureDelays(train.getTrain().getNumber(), train.getDepartureDeviations());
		}
	}

	/**
	 * Only train numbers in this logger's arrival map are visited, so a train with departure data
	 * only is not compared. Each side is compared only when both loggers hold arrays of equal
	 * length; otherwise the result has no entry for that train and type, and getDelay on it gives
	 * zero. Example: arrivals of 60000 and 120000 ms here against 0 and 120000 in the original
	 * give 60000 and 0.
	 */
	public DelayLogger getComparedDelayLogger(DelayLogger originalDelayLogger) {
		DelayLogger delayLogger = new DelayLogger(getLogTime());
		for (String trainNumber : arrivalDelayMap.keySet()) {
			Duration[] originalArriveDelays = originalDelayLogger.getDelays(trainNumber, ARRIVEDELAY);
			Duration[] originalDepartureDelays = originalDelayLogger.getDelays(trainNumber, DEPARTUREDELAY);
			Duration[] arriveDelays = getDelays(trainNumber, ARRIVEDELAY);
			Duration[] departureDelays = getDelays(trainNumber, DEPARTUREDELAY);
			if (originalArriveDelays != null && arriveDelays != null
					&& originalArriveDelays.length == arriveDelays.length) {
				Duration[] aDelays = new Duration[arriveDelays.length];
				for (int i = 0; i < aDelays.length; i++) {
					aDelays[i] = Duration.fromTotalMilliSecond(
							arriveDelays[i].getTotalMilliSecond() - originalArriveDelays[i].getTotalMilliSecond());
					delayLogger.addArrivalDelays(trainNumber, aDelays);
				}
			}
			if (originalDepartureDelays != null && departureDelays != null
					&& originalDepartureDelays.length == departureDelays.length) {
				Duration[] dDelays = new Duration[departureDelays.length];
				for (int i = 0; i < dDelays.length; i++) {
					dDelays[i] = Duration.fromTotalMilliSecond(
							departureDelays[i].getTotalMilliSecond() - originalDepartureDelays[i].getTotalMilliSecond());
					delayLogger.addDepartureDelays(trainNumber, dDelays);
				}
			}
		}
		return delayLogger;
	}

	/**
	 * Train number to deviation array; its key set decides which trains getComparedDelayLogger
	 * compares.
	 */
	private Map<String, Duration[]> arrivalDelayMap = new HashMap<String, Duration[]>();
	private Map<String, Duration[]> departureDelayMap = new HashMap<String, Duration[]>();
}
