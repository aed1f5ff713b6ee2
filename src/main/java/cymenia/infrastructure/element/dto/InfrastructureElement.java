package cymenia.infrastructure.element.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.dto.Station;

/**
 * A track (type 1), switch (type 2: port 1 toe, 2 straight, 3 diverging) or crossing (type 3: ways 1-3 and 2-4)
 * with its ports and directed links. Equality is identity.
 */
public class InfrastructureElement {

	/**
	 * @param straight geometry of the link 1→2 (2→1 is its reverse)
	 * @param diverging geometry of the link 1→3 (3→1 is its reverse)
	 */
	public static InfrastructureElement createSwitch(String id, Station station, Geometry straight, Geometry diverging) {
		// Three ports with links 1↔2 and 1↔3 only, so there is no way from port 2 to port 3.
		InfrastructureElement element = new InfrastructureElement(id, 2, station, 3);
		element.addLinks(1, 2, straight);
		element.addLinks(1, 3, diverging);
		return element;
	}

	/**
	 * @param first geometry of the link 1→3 (3→1 is its reverse)
	 * @param second geometry of the link 2→4 (4→2 is its reverse)
	 */
	public static InfrastructureElement createCrossing(String id, Station station, Geometry first, Geometry second) {
		// Four ports with ways 1↔3 and 2↔4 only. No way connects the two ways.
		InfrastructureElement element = new InfrastructureElement(id, 3, station, 4);
		element.addLinks(1, 3, first);
		element.addLinks(2, 4, second);
		return element;
	}

	/**
	 * The type is not checked against the port count. The factories pass matching pairs.
	 */
	protected InfrastructureElement(String id, int type, Station station, int portCount) {
		this.id = id;
		this.type = type;
		this.station = station;
		// Port numbers run from 1 to portCount, and number n sits at index n - 1.
		for (int number = 1; number <= portCount; number++)
			ports.add(new Port(this, number));
	}

	/**
	 * adds the link from → to with the given geometry and its reverse
	 */
	protected final void addLinks(int from, int to, Geometry geometry) {
		// Every way yields two links. The reverse link gets the geometry with swapped coordinates.
		links.add(new Link(this, getPort(from), getPort(to), geometry));
		links.add(new Link(this, getPort(to), getPort(from), geometry.reverse()));
	}

	/**
	 * @return 1 track, 2 switch, 3 crossing
	 */
	public Integer getType() {
		return type;
	}

	/**
	 * @return the station, may be null
	 */
	public Station getStation() {
		return station;
	}

	/**
	 * @return the port with the number, null when there is none
	 */
	public Port getPort(int number) {
		// Numbers outside 1..port count give null.
		return (number >= 1 && number <= ports.size()) ? ports.get(number - 1) : null;
	}

	/**
	 * @return the link from the start port to the end port, null when there is none
	 */
	public Link findLink(int startPortNumber, int endPortNumber) {
		// Linear search, where the first matching link wins.
		for (Link link : links) {
			if (link.getStartPort().getNumber() == startPortNumber && link.getEndPort().getNumber() == endPortNumber)
				return link;
		}
		return null;
	}

	@Override
	public String toString() {
		return id;
	}

	private final String id;
	private final Integer type;
	private final Station station;
	private final List<Port> ports = new ArrayList<Port>();
	private final List<Link> links = new ArrayList<Link>();
}
