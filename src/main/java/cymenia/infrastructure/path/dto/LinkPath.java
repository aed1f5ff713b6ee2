package cymenia.infrastructure.path.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.units.Length;

/**
 * An ordered, continuous sequence of link edges. Pieces that meet on one link are joined into one edge,
 * so a path has one form whichever way it was cut. Equality by value.
 */
public class LinkPath {

	public static LinkPath create() {
		return new LinkPath();
	}

	/**
	 * @throws IllegalArgumentException when an edge does not continue the ones before it
	 */
	public static LinkPath create(List<LinkEdge> edges) {
		LinkPath path = new LinkPath();
		for (LinkEdge edge : edges) {
			// The first edge that fails stops the build, and no partial path is returned.
			if (!path.append(edge))
				throw new IllegalArgumentException("edge " + edge + " does not continue " + path);
		}
		return path;
	}

	private LinkPath() {
	}

	/**
	 * @return the edges in running order (not modifiable)
	 */
	public List<LinkEdge> getEdges() {
		return Collections.unmodifiableList(edges);
	}

	/**
	 * Appends the edge when it continues the path: it starts where the last edge ends on the same link, or at the
	 * start of a link whose start port is connected to the end port of the last edge's link, which it ends at.
	 * 
	 * @return false (and the path unchanged) when the edge does not continue the path
	 */
	public boolean append(LinkEdge edge) {
		if (edges.isEmpty()) {
			edges.add(edge);
			return true;
		}
		LinkEdge last = edges.get(edges.size() - 1);
		// Pieces on the same link are merged, so two cuts of one stretch give equal paths; a gap
		// or overlap over EPSILON is refused.
		if (last.getLink() == edge.getLink()) {
			if (Math.abs(edge.getStartlength().getMeter() - last.getEndlength().getMeter()) > LinkEdge.EPSILON)
				return false;
			// The last edge is replaced, not changed, since a LinkEdge is immutable.
			edges.set(edges.size() - 1, LinkEdge.create(last.getLink(), last.getStartlength(), edge.getEndlength()));
			return true;
		}
		Link lastLink = last.getLink();
		// Moving to another link needs three things, within EPSILON: the last edge reaches its
		// link's end, the new one begins at 0, and the two ports are neighbours.
		boolean isLastAtEnd = lastLink.getGeometry().getLength().getMeter() - last.getEndlength().getMeter() <= LinkEdge.EPSILON;
		boolean isAtStart = edge.getStartlength().getMeter() <= LinkEdge.EPSILON;
		if (!isLastAtEnd || !isAtStart || lastLink.getEndPort().getNeighbour() != edge.getLink().getStartPort())
			return false;
		edges.add(edge);
		return true;
	}

	/**
	 * @return false (and this path unchanged) when the path does not continue this one
	 */
	public boolean append(LinkPath path) {
		// This is a copy, so appending a path to itself does not iterate over the list being
		// extended.
		List<LinkEdge> appended = new ArrayList<LinkEdge>(path.edges);
		if (appended.isEmpty())
			return true;
		// Only the first edge decides; when it fails, nothing has been added.
		if (!append(appended.get(0)))
			return false;
		for (int i = 1; i < appended.size(); i++)
			append(appended.get(i));
		return true;
	}

	public Length getLength() {
		double meter = 0;
		for (LinkEdge edge : edges)
			meter += edge.getLength().getMeter();
		return Length.fromMeter(meter);
	}

	/**
	 * @return whether the position lies on an edge of the path (ends included)
	 */
	public boolean include(RelativePosition position) {
		return indexOf(position) >= 0;
	}

	/**
	 * @return the rest of the path from the position on, null when the position is not on the path
	 */
	public LinkPath getPartialPath(RelativePosition position) {
		int index = indexOf(position);
		if (index < 0)
			return null;
		LinkEdge edge = edges.get(index);
		// The distance is clamped into the edge because isOnEdge allows EPSILON outside it, and
		// LinkEdge.create rejects a start past the end.
		double meter = Math.min(Math.max(position.getDistance().getMeter(), edge.getStartlength().getMeter()), edge.getEndlength().getMeter());
		LinkPath rest = new LinkPath();
		rest.edges.add(LinkEdge.create(edge.getLink(), Length.fromMeter(meter), edge.getEndlength()));
		rest.edges.addAll(edges.subList(index + 1, edges.size()));
		return rest;
	}

	/**
	 * @return the distance from the path's start to the first place of the object on the path, null when it is not on it
	 */
	public Length findFirstDistance(InfrastructureObject object) {
		double meter = 0;
		for (LinkEdge edge : edges) {
			RelativePosition position = object.getPosition(edge.getLink());
			if (position != null && isOnEdge(edge, position.getDistance().getMeter()))
				return Length.fromMeter(meter + Math.max(0, position.getDistance().getMeter() - edge.getStartlength().getMeter()));
			meter += edge.getLength().getMeter();
		}
		return null;
	}

	/**
	 * @param from where the search starts; from the path's start when it is null or not on the path
	 * @return the first position of the object on the path not before the given position, null when there is none
	 */
	public RelativePosition findFirstPosition(InfrastructureObject object, RelativePosition from) {
		// startIndex stays -1 when from is null or off the path, so i never equals it and from is
		// never read.
		int startIndex = (from == null) ? -1 : indexOf(from);
		for (int i = Math.max(startIndex, 0); i < edges.size(); i++) {
			LinkEdge edge = edges.get(i);
			RelativePosition position = object.getPosition(edge.getLink());
			// On the edge holding from, only positions not before it (less EPSILON) count; later
			// edges accept any position on them.
			if (position != null && isOnEdge(edge, position.getDistance().getMeter())
					&& (i != startIndex || position.getDistance().getMeter() >= from.getDistance().getMeter() - LinkEdge.EPSILON))
				return position;
		}
		return null;
	}

	/**
	 * @return the strongest overlap of any pair of edges: OPPOSING > CROSSING > MERGING > FOLLOWING > NONE
	 */
	public OverlapType getOverlapType(LinkPath other) {
		OverlapType strongest = OverlapType.NONE;
		for (LinkEdge edge : edges) {
			for (LinkEdge otherEdge : other.edges) {
				OverlapType type = edge.getOverlapType(otherEdge);
				// This relies on the declaration order of OverlapType; OPPOSING is the strongest,
				// so the search ends there.
				if (type.compareTo(strongest) > 0)
					strongest = type;
				if (strongest == OverlapType.OPPOSING)
					return strongest;
			}
		}
		return strongest;
	}

	private int indexOf(RelativePosition position) {
		for (int i = 0; i < edges.size(); i++) {
			if (edges.get(i).getLink() == position.getLink() && isOnEdge(edges.get(i), position.getDistance().getMeter()))
				return i;
		}
		return -1;
	}

	/**
	 * Both ends widen by EPSILON, so a position a hair outside an edge still belongs to it.
	 */
	private static boolean isOnEdge(LinkEdge edge, double meter) {
		return meter >= edge.getStartlength().getMeter() - LinkEdge.EPSILON && meter <= edge.getEndlength().getMeter() + LinkEdge.EPSILON;
	}

	@Override
	public boolean equals(Object obj) {
		// Merging on append keeps this equality independent of how the path was cut.
		return obj instanceof LinkPath && edges.equals(((LinkPath) obj).edges);
	}

	@Override
	public int hashCode() {
		return edges.hashCode();
	}

	@Override
	public String toString() {
		return edges.toString();
	}

	private final List<LinkEdge> edges = new ArrayList<LinkEdge>();
}
