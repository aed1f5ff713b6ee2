/*
 * Records which train simulators hold which stretches of one track, so occupiers are found per
 * stretch rather than for the whole element. Each simulator maps to its list of held LinkEdges in
 * insertion order. Release drops a simulator once its list empties, so isElementFree is true only
 * when no stretch is held at all.
 */
package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Allocation of a track: each occupier holds stretches of it; occupiers of a stretch are those whose
 * stretches overlap it.
 */
public class TrackAllocation implements IInfrastructureElementAllocation {

	public static TrackAllocation create(Track track) {
		return new TrackAllocation(track);
	}

	private TrackAllocation(Track track) {
		this.track = track;
	}

	@Override
	public InfrastructureElement getInfrastructureElement() {
		return track;
	}

	@Override
	public Collection<AbstractTrainSimulator> getOccupiers(LinkEdge path) {
		// A LinkedHashSet plus the break after the first overlapping edge reports each simulator
		// once, in first-occupied order; for example, a train holding two edges that both overlap
		// the path appears a single time.
		Collection<AbstractTrainSimulator> occupiers = new LinkedHashSet<AbstractTrainSimulator>();
		for (Map.Entry<AbstractTrainSimulator, List<LinkEdge>> entry : stretches.entrySet()) {
			for (LinkEdge edge : entry.getValue()) {
				// Any overlap type other than NONE counts as occupation.
				if (!edge.getOverlapType(path).equals(OverlapType.NONE)) {
					occupiers.add(entry.getKey());
					break;
				}
			}
		}
		return occupiers;
	}

	@Override
	public boolean occupy(AbstractTrainSimulator simulator, LinkEdge path) {
		List<LinkEdge> edges = stretches.get(simulator);
		if (edges == null) {
			edges = new ArrayList<LinkEdge>();
			stretches.put(simulator, edges);
		}
		// A repeated stretch is stored again as its own entry and needs its own release.
		return edges.add(path);
	}

	@Override
	public boolean release(AbstractTrainSimulator simulator, LinkEdge path) {
		List<LinkEdge> edges = stretches.get(simulator);
		// Removes one entry matched by equals; a false result leaves the map unchanged.
		if (edges == null || !edges.remove(path))
			return false;
		if (edges.isEmpty())
			stretches.remove(simulator);
		return true;
	}

	@Override
	public boolean isElementFree() {
		return stretches.isEmpty();
	}

	@Override
	public IInfrastructureElementAllocation cloneAllocation() {
		TrackAllocation copy = new TrackAllocation(track);
		// Each list is copied, so changes to the copy do not alter this allocation; simulators and
		// edges are shared.
		for (Map.Entry<AbstractTrainSimulator, List<LinkEdge>> entry : stretches.entrySet())
			copy.stretches.put(entry.getKey(), new ArrayList<LinkEdge>(entry.getValue()));
		return copy;
	}

	private final Track track;
	private final Map<AbstractTrainSimulator, List<LinkEdge>> stretches = new LinkedHashMap<AbstractTrainSimulator, List<LinkEdge>>();
}
