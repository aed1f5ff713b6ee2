package cymenia.timetable.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.units.Time;

/**
 * The part of a trip run by one train type: the operational points it passes in order,
 * its start time and where the train's head stands at the start.
 */
public class TripSection {

	public static TripSection create(TrainDefinition trainDefinition, List<TripElement> tripElements, Time startTime,
			RelativePosition startHeadPosition) {
		return new TripSection(trainDefinition, tripElements, startTime, startHeadPosition);
	}

	private TripSection(TrainDefinition trainDefinition, List<TripElement> tripElements, Time startTime,
			RelativePosition startHeadPosition) {
		this.trainDefinition = trainDefinition;
		// List.copyOf keeps an unmodifiable copy; a null element throws here and not later.
		this.tripElements = List.copyOf(tripElements);
		this.startTime = startTime;
		this.startHeadPosition = startHeadPosition;
	}

	public TrainDefinition getTrainDefinition() {
		return this.trainDefinition;
	}

	public List<TripElement> getTripElements() {
		return this.tripElements;
	}

	public Time getStartTime() {
		return this.startTime;
	}

	public RelativePosition getStartHeadPosition() {
		return this.startHeadPosition;
	}

	/**
	 * @return the path from operational point i to operational point i + 1
	 */
	public LinkPath getNextPathStartFrom(int i) {
		// Element i + 1 holds the path leading to it, so i runs from 0 to size - 2. The last index
		// throws IndexOutOfBoundsException.
		return this.tripElements.get(i + 1).getPath();
	}

	private final TrainDefinition trainDefinition;
	private final List<TripElement> tripElements;
	private final Time startTime;
	private final RelativePosition startHeadPosition;
}
