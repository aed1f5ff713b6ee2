/*
 * Records which train simulators hold links of a switch or crossing and treats the element as one
 * unit: any held link makes its holder an occupier, whatever link is asked about. Each simulator
 * maps to the list of LinkEdges it holds, in insertion order. Release drops a simulator once its
 * list empties, so isElementFree is true exactly when no link is held.
 */
package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Allocation of a switch or crossing: whoever holds a link of it occupies the whole element.
 */
public class JunctionAllocation implements IInfrastructureElementAllocation {

	public static JunctionAllocation create(InfrastructureElement junction) {
		return new JunctionAllocation(junction);
	}

	private JunctionAllocation(InfrastructureElement junction) {
		this.junction = junction;
	}

	@Override
	public InfrastructureElement getInfrastructureElement() {
		return junction;
	}

	@Override
	public Collection<AbstractTrainSimulator> getOccupiers(LinkEdge path) {
		// The path is ignored: every current holder is returned, in first-occupied order, as a new
		// list.
		return new ArrayList<AbstractTrainSimulator>(edges.keySet());
	}

	@Override
	public boolean occupy(AbstractTrainSimulator simulator, LinkEdge path) {
		List<LinkEdge> held = edges.get(simulator);
		if (held == null) {
			held = new ArrayList<LinkEdge>();
			edges.put(simulator, held);
		}
		// Duplicates are kept: occupying one edge twice stores it twice and needs two releases;
		// ArrayList.add always returns true.
		return held.add(path);
	}

	@Override
	public boolean release(AbstractTrainSimulator simulator, LinkEdge path) {
		List<LinkEdge> held = edges.get(simulator);
		if (held == null || !held.remove(path))
			return false;
		if (held.isEmpty())
			edges.remove(simulator);
		return true;
	}

	@Override
	public boolean isElementFree() {
		return edges.isEmpty();
	}

	@Override
	public IInfrastructureElementAllocation cloneAllocation() {
		JunctionAllocation copy = new JunctionAllocation(junction);
		// Lists are copied, so later occupy or release calls on either allocation leave the other
		// unchanged.
		for (Map.Entry<AbstractTrainSimulator, List<LinkEdge>> entry : edges.entrySet())
			copy.edges.put(entry.getKey(), new ArrayList<LinkEdge>(entry.getValue()));
		return copy;
	}

	private final InfrastructureElement junction;
	private final Map<AbstractTrainSimulator, List<LinkEdge>> edges = new LinkedHashMap<AbstractTrainSimulator, List<LinkEdge>>();
}
