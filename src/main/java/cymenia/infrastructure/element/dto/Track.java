package cymenia.infrastructure.element.dto;

import cymenia.infrastructure.dto.Station;

/**
 * A plain track (type 1) between port 1 and port 2.
 */
public class Track extends InfrastructureElement {

	/**
	 * @param geometry geometry of the link 1→2 (2→1 is its reverse)
	 */
	public static Track create(String id, Station station, Geometry geometry) {
		Track track = new Track(id, station);
		// Adds the way 1→2 and its reverse 2→1.
		track.addLinks(1, 2, geometry);
		return track;
	}

	private Track(String id, Station station) {
		// Type 1 with two ports.
		super(id, 1, station, 2);
	}
}
