/*
 * Holds a link and a distance from that link's start. Positions order by distance only within one
 * link, and equality and hash both use the link and the distance.
 */
package cymenia.infrastructure.element.dto;

import java.util.Objects;

import cymenia.units.Length;

/**
 * A position on a link: the distance from the link's start. Equality by value.
 */
public class RelativePosition implements Comparable<RelativePosition> {

	public static RelativePosition create(Link link, Length distance) {
		return new RelativePosition(link, distance);
	}

	private RelativePosition(Link link, Length distance) {
		this.link = link;
		this.distance = distance;
	}

	public Link getLink() {
		return link;
	}

	public Length getDistance() {
		return distance;
	}

	/**
	 * @throws IllegalArgumentException when the positions are on different links
	 */
	@Override
	public int compareTo(RelativePosition o) {
		// Positions on different links have no common measure, so comparing them throws instead of
		// returning an order.
		if (o.link != link)
			throw new IllegalArgumentException("positions on different links: " + this + ", " + o);
		return distance.compareTo(o.distance);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RelativePosition))
			return false;
		RelativePosition other = (RelativePosition) obj;
		// The link is compared by identity, which agrees with Link keeping Object's equality and
		// hash, so hashCode stays consistent with equals.
		return link == other.link && distance.equals(other.distance);
	}

	@Override
	public int hashCode() {
		return Objects.hash(link, distance);
	}

	@Override
	public String toString() {
		return link + "@" + distance;
	}

	private final Link link;
	private final Length distance;
}
