package cymenia.infrastructure.path.dto;

import java.util.Objects;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.units.Length;

/**
 * The stretch of a link between two distances from the link's start. Equality by value.
 */
public class LinkEdge implements IEdge {

	/**
	 * @throws IllegalArgumentException when the start length is greater than the end length
	 */
	public static LinkEdge create(Link link, Length startLength, Length endLength) {
		// Equal lengths pass, so a zero-length edge is allowed.
		if (startLength.getMeter() > endLength.getMeter())
			throw new IllegalArgumentException("edge on " + link + " starts after its end: " + startLength + " > " + endLength);
		return new LinkEdge(link, startLength, endLength);
	}

	private LinkEdge(Link link, Length startLength, Length endLength) {
		this.link = link;
		this.startLength = startLength;
		this.endLength = endLength;
	}

	public Link getLink() {
		return link;
	}

	public Length getStartlength() {
		return startLength;
	}

	public Length getEndlength() {
		return endLength;
	}

	public RelativePosition getStartPosition() {
		return RelativePosition.create(link, startLength);
	}

	public RelativePosition getEndPosition() {
		return RelativePosition.create(link, endLength);
	}

	public Length getLength() {
		return Length.fromMeter(endLength.getMeter() - startLength.getMeter());
	}

	/**
	 * @return the same stretch on the reverse link (distance d becomes L - d)
	 */
	public LinkEdge getReverse() {
		// The reverse link runs from this link's end port to its start port on the same element.
		Link reverse = link.getInfrastructureElement().findLink(link.getEndPort().getNumber(), link.getStartPort().getNumber());
		double length = link.getGeometry().getLength().getMeter();
		// Distances flip around the link length: on a 100 m link the stretch 20–30 becomes 70–80,
		// so the start still comes before the end.
		return new LinkEdge(reverse, Length.fromMeter(length - endLength.getMeter()), Length.fromMeter(length - startLength.getMeter()));
	}

	/**
	 * Edges overlap only on one element and, on a track, only where their stretches share a positive length.
	 * Then: same link FOLLOWING, reverse link OPPOSING, same end port MERGING, same start port FOLLOWING,
	 * one's start port the other's end port OPPOSING, no common port CROSSING.
	 */
	public OverlapType getOverlapType(LinkEdge other) {
		InfrastructureElement element = link.getInfrastructureElement();
		if (element != other.link.getInfrastructureElement())
			return OverlapType.NONE;
		// Only for element type 1 must the stretches share more than EPSILON; edges that touch at
		// one point then give NONE.
		if (element.getType().intValue() == 1) {
			double[] stretch = getTrackStretch();
			double[] otherStretch = other.getTrackStretch();
			if (Math.min(stretch[1], otherStretch[1]) - Math.max(stretch[0], otherStretch[0]) <= EPSILON)
				return OverlapType.NONE;
		}
		// The order of the checks decides ties: an exact reverse is OPPOSING before a shared end
		// port can count as MERGING.
		if (link == other.link)
			return OverlapType.FOLLOWING;
		Port start = link.getStartPort(), end = link.getEndPort();
		Port otherStart = other.link.getStartPort(), otherEnd = other.link.getEndPort();
		if (start == otherEnd && end == otherStart)
			return OverlapType.OPPOSING;
		if (end == otherEnd)
			return OverlapType.MERGING;
		if (start == otherStart)
			return OverlapType.FOLLOWING;
		if (start == otherEnd || end == otherStart)
			return OverlapType.OPPOSING;
		return OverlapType.CROSSING;
	}

	/**
	 * @return {from, to} of this edge in distances from port 1
	 */
	private double[] getTrackStretch() {
		// A stretch on a link starting at port 1 is already measured from port 1; others are
		// mirrored, e.g. 20–30 on a 100 m reverse link is 70–80.
		if (link.getStartPort().getNumber() == 1)
			return new double[] { startLength.getMeter(), endLength.getMeter() };
		double length = link.getGeometry().getLength().getMeter();
		return new double[] { length - endLength.getMeter(), length - startLength.getMeter() };
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LinkEdge))
			return false;
		LinkEdge other = (LinkEdge) obj;
		// Links compare by identity and lengths exactly, without EPSILON, which keeps hashCode
		// consistent.
		return link == other.link && startLength.equals(other.startLength) && endLength.equals(other.endLength);
	}

	@Override
	public int hashCode() {
		return Objects.hash(link, startLength, endLength);
	}

	@Override
	public String toString() {
		return link + "[" + startLength + "-" + endLength + "]";
	}

	/** tolerance in meters for lengths computed by arithmetic */
	static final double EPSILON = 1e-6;

	private final Link link;
	private final Length startLength;
	private final Length endLength;
}
