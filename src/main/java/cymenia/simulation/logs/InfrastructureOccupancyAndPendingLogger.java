/*
 * Collects, per infrastructure element, the time spans in which trains occupied it or waited for
 * it, and derives totals from them. logOccupancy and logPendingDetails both go through the private
 * log, which widens a shared start/end envelope and adds one OccupancyAndPending per edge of the
 * resource's path to either occupancyMap or pendingMap. Junction queries sum all spans of an
 * element. Track queries turn the spans into a map from position along the track to summed
 * duration.
 */
package cymenia.simulation.logs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import cymenia.dispatching.conflict.Conflict;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.OccupancyAndPending;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class InfrastructureOccupancyAndPendingLogger {

	/**
	 * Each conflict adds the first resource it requests, logged over the full start..end span;
	 * this method does not read the map's Duration values.
	 */
	public void logPendingDetails(AbstractTrainSimulator train, LinkedHashMap<Conflict, Duration> pendingDetails, Time start, Time end) {
		for (Entry<Conflict, Duration> detail : pendingDetails.entrySet()) {
			log(train, detail.getKey().getRequestResouces().get(0), start, end, pendingMap);
		}
	}

	public void logOccupancy(AbstractTrainSimulator train, IInfrastructureResource resource, Time start, Time end) {
		log(train, resource, start, end, occupancyMap);
	}

	/**
	 * Null until the first log call; after that, the span from the earliest logged start to the
	 * latest logged end.
	 */
	public Duration getTotalDuration() {
		if (endTime != null && startTime != null) {
			return endTime.getDifference(startTime);
		}
		return null;
	}

	private void log(AbstractTrainSimulator train, IInfrastructureResource resource, Time start, Time end,
			Map<InfrastructureElement, List<OccupancyAndPending>> map) {
		if (startTime == null) {
			startTime = start;
		} else if (start.compareTo(startTime) < 0) {
			startTime = start;
		}
		if (endTime == null) {
			endTime = end;
		} else if (end.compareTo(endTime) > 0) {
			endTime = end;
		}
		// Adds one entry per edge, so a path that crosses an element on several edges adds several
		// spans for it.
		for (LinkEdge edge : resource.getPath().getEdges()) {
			InfrastructureElement element = edge.getLink().getInfrastructureElement();
			List<OccupancyAndPending> occupancyList = map.get(element);
			if (occupancyList == null) {
				occupancyList = new ArrayList<>();
				map.put(element, occupancyList);
			}
			OccupancyAndPending op;
			// Elements whose type equals 1 keep an edge, turned so that its link begins at port 1;
			// when the link starts at another port, the reverse edge is taken. getTrackDurationMap
			// later reads this edge's start and end lengths.
			if (element.getType().equals(1)) {
				op = new OccupancyAndPending(train, start, end,
						(edge.getLink().getStartPort().getNumber() == 1) ? edge : edge.getReverse());
			} else {
				op = new OccupancyAndPending(train, start, end);
			}
			occupancyList.add(op);
		}
	}

	public TreeMap<Double, Duration> getOccupancyMap(Track track) {
		return getTrackDurationMap(track, occupancyMap.get(track));
	}

	public TreeMap<Double, Duration> getPendingMap(Track track) {
		return getTrackDurationMap(track, pendingMap.get(track));
	}

	public Duration getJunctionOccupancyDuration(InfrastructureElement element) {
		return getJunctionDuration(element, occupancyMap);
	}

	public Duration getJunctionPendingDuration(InfrastructureElement element) {
		return getJunctionDuration(element, pendingMap);
	}

	/**
	 * Adds spans without merging them, so two overlapping 10 s spans count as 20 s; returns null
	 * when the element was never logged.
	 */
	private Duration getJunctionDuration(InfrastructureElement element,
			Map<InfrastructureElement, List<OccupancyAndPending>> map) {
		List<OccupancyAndPending> list = map.get(element);
		if (list == null) {
			return null;
		}
		double totalSeconds = 0;
		for (OccupancyAndPending op : list) {
			totalSeconds += op.getDuration().getTotalSecond();
		}
		return Duration.fromTotalSecond(totalSeconds);
	}

	/**
	 * Keys are positions in meters along the track's link from port 1 to port 2, and each value is
	 * the summed duration of the section ending at that key, starting from {0: 0, length: 0}. For
	 * each span, the first keys at or beyond its start and end are found. A missing breakpoint is
	 * inserted with the value of that next key, because the new point lay inside that key's
	 * section. Example with length 100 and a 30 s span over 20..60: the map becomes {0:0, 20:0,
	 * 60:30, 100:0}.
	 */
	private TreeMap<Double, Duration> getTrackDurationMap(Track track, List<OccupancyAndPending> list) {
		if (list == null) {
			return null;
		}
		Link link = track.findLink(1, 2);
		TreeMap<Double, Duration> durationMap = new TreeMap<>();
		double max = link.getGeometry().getLength().getMeter();
		durationMap.put(0d, Duration.fromTotalSecond(0));
		durationMap.put(max, Duration.fromTotalSecond(0));
		for (OccupancyAndPending op : list) {
			// Sentinels outside 0..max mean that no key has been found yet.
			double startEntry = -1;
			double endEntry = max + 1;
			for (Entry<Double, Duration> entry : durationMap.entrySet()) {
				if (startEntry < 0) {
					if (entry.getKey() >= op.getEdge().getStartlength().getMeter()) {
						startEntry = entry.getKey();
					}
				}
				if (endEntry > max) {
					if (entry.getKey() >= op.getEdge().getEndlength().getMeter()) {
						endEntry = entry.getKey();
					}
				}
			}
			boolean splitBefore = (startEntry != op.getEdge().getStartlength().getMeter());
			boolean splitAfter = (endEntry != op.getEdge().getEndlength().getMeter());
			if (splitBefore) {
				durationMap.put(op.getEdge().getStartlength().getMeter(),
						Duration.fromTotalSecond(durationMap.get(startEntry).getTotalSecond()));
			}
			if (splitAfter) {
				durationMap.put(op.getEdge().getEndlength().getMeter(),
						Duration.fromTotalSecond(durationMap.get(endEntry).getTotalSecond()));
			}
			// each value covers the section ending at its key, so the start key itself is skipped
			boolean isStartFound = false;
			// Adds the span's duration to every key after the start key, up to and including the
			// end key.
			for (Entry<Double, Duration> entry : durationMap.entrySet()) {
				if (!isStartFound) {
					if (entry.getKey() >= op.getEdge().getStartlength().getMeter()) {
						isStartFound = true;
					}
					continue;
				}
				double durationInSeconds = entry.getValue().getTotalSecond() + op.getDuration().getTotalSecond();
				entry.setValue(Duration.fromTotalSecond(durationInSeconds));
				if (entry.getKey() == op.getEdge().getEndlength().getMeter()) {
					break;
				}
			}
		}
		return durationMap;
	}

	/**
	 * Lists are kept per element in logging order; occupancyMap and pendingMap are filled by the
	 * same log method.
	 */
	private Map<InfrastructureElement, List<OccupancyAndPending>> occupancyMap = new HashMap<>();
	private Map<InfrastructureElement, List<OccupancyAndPending>> pendingMap = new HashMap<>();
	private Time startTime;
	private Time endTime;
}
