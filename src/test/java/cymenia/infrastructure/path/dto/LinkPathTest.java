/*
 * Tests how LinkPath classifies the overlap of two paths, and how append keeps a path continuous.
 * The fixtures are track A, switch S, track B and crossing X. Each test instance connects A's port
 * 2 to S's port 1 and S's port 2 to B's port 1. Every overlap is taken through a helper that also
 * asks in the other direction and fails if the two answers differ. On a plain track two stretches
 * overlap by shared length; on a switch or crossing they overlap by the ports they use.
 */
package cymenia.infrastructure.path.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.element.dto.Geometry;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.Track;
import cymenia.units.Length;
import cymenia.units.Velocity;

class LinkPathTest {

	// track A (100 m) port 2 - port 1 switch S (straight 50 m to B, diverging 60 m to C); crossing X (40 m, 30 m)
	private final Track a = Track.create("A", null, geometry(100));
	private final InfrastructureElement s = InfrastructureElement.createSwitch("S", null, geometry(50), geometry(60));
	private final Track b = Track.create("B", null, geometry(80));
	/**
	 * The crossing is connected to nothing; it is only used on its own.
	 */
	private final InfrastructureElement x = InfrastructureElement.createCrossing("X", null, geometry(40), geometry(30));

	/**
	 * JUnit builds a new instance for each test method by default, so every test gets freshly
	 * connected elements, and appends in one test cannot leak into another.
	 */
	LinkPathTest() {
		Port.connect(a.getPort(2), s.getPort(1));
		Port.connect(s.getPort(2), b.getPort(1));
	}

	private static Geometry geometry(double meter) {
		return Geometry.create(Length.fromMeter(meter), Velocity.fromKilometerPerHour(80), null, null);
	}

	private static LinkPath path(InfrastructureElement element, int from, int to, double start, double end) {
		// The path has one edge on the link between the two given ports, covering start to end
		// metres along it.
		return LinkPath.create(java.util.List.of(edge(element, from, to, start, end)));
	}

	private static LinkEdge edge(InfrastructureElement element, int from, int to, double start, double end) {
		Link link = element.findLink(from, to);
		return LinkEdge.create(link, Length.fromMeter(start), Length.fromMeter(end));
	}

	private OverlapType overlap(LinkPath first, LinkPath second) {
		// getOverlapType is called on both paths in turn, so each assertion below also checks that
		// the relation is symmetric.
		OverlapType type = first.getOverlapType(second);
		assertEquals(type, second.getOverlapType(first), "overlap is symmetric");
		return type;
	}

	@Test
	void tracksOverlapOnlyWhereTheirStretchesShareALength() {
		// The stretches [10, 60] and [50, 100] share 50 to 60 m in the same direction.
		assertEquals(OverlapType.FOLLOWING, overlap(path(a, 1, 2, 10, 60), path(a, 1, 2, 50, 100)));
		// 2->1 [30, 70] is [30, 70] from port 1 as well
		assertEquals(OverlapType.OPPOSING, overlap(path(a, 1, 2, 0, 40), path(a, 2, 1, 30, 70)));
		// Stretches that only touch at 40 m share no length, so they do not overlap.
		assertEquals(OverlapType.NONE, overlap(path(a, 1, 2, 0, 40), path(a, 1, 2, 40, 100)));
		// Going from 2 to 1, [0, 60] is [40, 100] from port 1; it only touches [0, 40] at 40 m.
		assertEquals(OverlapType.NONE, overlap(path(a, 1, 2, 0, 40), path(a, 2, 1, 0, 60)));
		// Paths on different tracks never overlap.
		assertEquals(OverlapType.NONE, overlap(path(a, 1, 2, 0, 100), path(b, 1, 2, 0, 80)));
	}

	@Test
	void junctionUsesOverlapByTheirPorts() {
		// Both paths end at port 1 but come from different legs.
		assertEquals(OverlapType.MERGING, overlap(path(s, 2, 1, 0, 50), path(s, 3, 1, 0, 60)));
		assertEquals(OverlapType.FOLLOWING, overlap(path(s, 1, 2, 0, 50), path(s, 1, 3, 0, 60)));
		// Even though [0, 10] and [40, 50] share no length, on the switch the shared link alone
		// decides the overlap, not the stretches.
		assertEquals(OverlapType.FOLLOWING, overlap(path(s, 1, 2, 0, 10), path(s, 1, 2, 40, 50)));
		assertEquals(OverlapType.OPPOSING, overlap(path(s, 1, 2, 0, 50), path(s, 2, 1, 0, 50)));
		// Paths passing port 1 in opposite directions oppose each other, even on different legs.
		assertEquals(OverlapType.OPPOSING, overlap(path(s, 1, 2, 0, 50), path(s, 3, 1, 0, 60)));
		// The legs 1-3 and 4-2 of the crossing cross each other.
		assertEquals(OverlapType.CROSSING, overlap(path(x, 1, 3, 0, 40), path(x, 4, 2, 0, 30)));
	}

	@Test
	void pathsTakeTheStrongestPair() {
		LinkPath first = LinkPath.create(java.util.List.of(edge(a, 1, 2, 0, 100), edge(s, 1, 2, 0, 50)));
		// follows on A, opposes on S
		LinkPath second = path(s, 2, 1, 0, 50);
		// S is left at port 1, which is joined to A's port 2, so the path can go on backwards
		// along A from 0 m.
		assertTrue(second.append(edge(a, 2, 1, 0, 30)));
		// Where edge pairs differ, the result is the strongest pair, so the opposing pair on S
		// sets the result for the whole path.
		assertEquals(OverlapType.OPPOSING, overlap(first, second));
		assertEquals(OverlapType.FOLLOWING, overlap(first, path(a, 1, 2, 50, 100)));
	}

	@Test
	void appendKeepsThePathContinuous() {
		LinkPath path = path(a, 1, 2, 20, 60);
		assertFalse(path.append(edge(a, 1, 2, 70, 100)), "gap on the link");
		// The path stopped 60 m along A, so it cannot jump to S, which only follows once A is left
		// at 100 m.
		assertFalse(path.append(edge(s, 1, 2, 0, 50)), "link A not left at its end");
		// This edge starts exactly where the last one ended on the same link; it is merged with
		// the [20, 60] piece.
		assertTrue(path.append(edge(a, 1, 2, 60, 100)));
		assertFalse(path.append(edge(s, 2, 1, 0, 50)), "port 2 of S is not connected to A");
		assertFalse(path.append(edge(s, 1, 2, 10, 50)), "not from the start of S");
		// A whole path can be appended when its first edge continues from the last edge of this
		// one.
		LinkPath rest = path(s, 1, 2, 0, 50);
		assertTrue(rest.append(edge(b, 1, 2, 0, 80)));
		assertTrue(path.append(rest));
		// pieces on one link are joined, so the path equals the one built in one piece
		assertEquals(LinkPath.create(java.util.List.of(edge(a, 1, 2, 20, 100), edge(s, 1, 2, 0, 50), edge(b, 1, 2, 0, 80))), path);
		// The result is 80 m on A (20 to 100), 50 m straight through S and 80 m on B.
		assertEquals(210, path.getLength().getMeter(), 1e-9);
		// B's end is not joined to the start of A, so this append fails.
		assertFalse(path.append(path(a, 1, 2, 0, 10)));
		assertEquals(3, path.getEdges().size(), "a failed append leaves the path as it was");
	}
}
