package cymenia.timetable.dto;

import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * One operational point of a trip section with its scheduled times and the path from the
 * previous operational point to it (for the first one: the stretch the train stands on up to it).
 */
public class TripElement {

	/**
	 * For a pass the arrival and departure times are equal, which gives a zero dwell.
	 */
	public static TripElement create(InfrastructureObject operationalPoint, LinkPath path, Time arriverTime,
			Time departureTime) {
		return new TripElement(operationalPoint, path, arriverTime, departureTime);
	}

	private TripElement(InfrastructureObject operationalPoint, LinkPath path, Time arriverTime, Time departureTime) {
		this.operationalPoint = operationalPoint;
		this.path = path;
		this.arriverTime = arriverTime;
		this.departureTime = departureTime;
	}

	public InfrastructureObject getOperationalPoint() {
		return this.operationalPoint;
	}

	public LinkPath getPath() {
		return this.path;
	}

	public Time getArriverTime() {
		return this.arriverTime;
	}

	public Time getDepartureTime() {
		return this.departureTime;
	}

	/**
	 * @return departure - arrival, zero for a pass
	 */
	public Duration getDwellTimespan() {
		// Plain millisecond difference, with no wrap at midnight: arrival 23:59:00 and departure
		// 00:01:00 give -86280 s.
		return this.departureTime.getDifference(this.arriverTime);
	}

	private final InfrastructureObject operationalPoint;
	private final LinkPath path;
	private final Time arriverTime;
	private final Time departureTime;
}
