/*
 * Checks how track and junction allocations record occupiers. A track allocation keeps each
 * train's stretch of a link and matches overlaps in both link directions. A junction allocation
 * treats any occupied link as holding the whole element. The line scenario run only supplies the
 * two trains and the elements on 101's first path.
 */
package cymenia.simulation.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.Scenarios;
import cymenia.simulation.SimulationManager;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Length;

class AllocationTest {

	@Test
	void aTrackIsHeldByStretchesAndAJunctionAsAWhole() throws Exception {
		SimulationManager manager = Scenarios.manager("scenarios/line.txt");
		manager.run();
		Map<String, AbstractTrainSimulator> trains = Scenarios.trains(manager);
		AbstractTrainSimulator first = trains.get("101");
		AbstractTrainSimulator second = trains.get("102");
		// 101 runs over TW, L1 and the switch W1
		List<LinkEdge> edges = first.getTripSection().getNextPathStartFrom(0).getEdges();
		Track track = (Track) edges.get(0).getLink().getInfrastructureElement();
		InfrastructureElement junction = edges.get(2).getLink().getInfrastructureElement();

		TrackAllocation allocation = TrackAllocation.create(track);
		// Kept in a variable because release is given the same stretch that occupy received.
		LinkEdge held = edge(track, 1, 2, 0, 500);
		allocation.occupy(first, held);
		allocation.occupy(second, edge(track, 1, 2, 800, 1000));
		// on the reverse link, 1100 - 1200 is 300 - 400 from port 1: inside 101's stretch only
		assertEquals(List.of(first), List.copyOf(allocation.getOccupiers(edge(track, 2, 1, 1100, 1200))));
		// The gap from 500 to 800 touches both stretches only at their ends and finds no occupier,
		// so stretches that merely meet do not overlap.
		assertTrue(allocation.getOccupiers(edge(track, 1, 2, 500, 800)).isEmpty());
		assertTrue(allocation.release(first, held));
		assertTrue(allocation.getOccupiers(held).isEmpty());
		// 102 still holds 800 to 1000 after 101 releases its stretch, so the track is not free.
		assertFalse(allocation.isElementFree());

		JunctionAllocation junctionAllocation = JunctionAllocation.create(junction);
		LinkEdge straight = edge(junction, 1, 2, 0, 60);
		junctionAllocation.occupy(first, straight);
		// Link 3 to 1 shares no part with the occupied link 1 to 2, yet 101 is returned, because
		// any occupied link holds the junction as a whole.
		assertEquals(List.of(first), List.copyOf(junctionAllocation.getOccupiers(edge(junction, 3, 1, 0, 10))));
		junctionAllocation.release(first, straight);
		assertTrue(junctionAllocation.isElementFree());
	}

	/**
	 * Builds an edge on the element's link from port from to port to, covering start to end meters
	 * along that link.
	 */
	private static LinkEdge edge(InfrastructureElement element, int from, int to, double start, double end) {
		return LinkEdge.create(element.findLink(from, to), Length.fromMeter(start), Length.fromMeter(end));
	}
}
