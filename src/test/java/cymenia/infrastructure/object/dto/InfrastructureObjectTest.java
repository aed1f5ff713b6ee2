/*
 * Checks that an object placed on a track reports its position relative to a directed link, and
 * that a link path finds such objects. Each test builds track A (100 m) and track B (80 m), and
 * takes A's link from port 1 to 2 and its link from port 2 to 1. The second test joins A's port 2
 * to B's port 1, so one path can run across both tracks. Positions are always measured from the
 * start of the link asked for, not from the start of the path.
 */
package cymenia.infrastructure.object.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.infrastructure.element.dto.Geometry;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.units.Length;
import cymenia.units.Velocity;

class InfrastructureObjectTest {

	private final Track a = track("A", 100);
	private final Track b = track("B", 80);
	private final Link forward = a.findLink(1, 2);
	private final Link backward = a.findLink(2, 1);

	private static Track track(String id, double meter) {
		// Every track in this test gets the same 80 km/h speed; the two trailing geometry
		// arguments are left null.
		return Track.create(id, null, Geometry.create(Length.fromMeter(meter), Velocity.fromKilometerPerHour(80), null, null));
	}

	private static LinkEdge edge(Link link, double start, double end) {
		return LinkEdge.create(link, Length.fromMeter(start), Length.fromMeter(end));
	}

	@Test
	void positionIsMeasuredFromTheLinkStartAndRespectsDirection() {
		OperationalPoint op = OperationalPoint.create("op", a, Length.fromMeter(30));
		// Measured from port 1, the point 30 m along A lies 30 m along the forward link and 100 -
		// 30 = 70 m along the backward link.
		assertEquals(30, op.getPosition(forward).getDistance().getMeter(), 1e-9);
		assertEquals(70, op.getPosition(backward).getDistance().getMeter(), 1e-9);
		// A link of another element gives no position.
		assertNull(op.getPosition(b.findLink(1, 2)));
		MainSignal signal = MainSignal.create("sig", a, Length.fromMeter(30), false);
		// A main signal created with false gives a position only on the backward link, not on the
		// forward one.
		assertNull(signal.getPosition(forward));
		assertEquals(70, signal.getPosition(backward).getDistance().getMeter(), 1e-9);
	}

	@Test
	void pathFindsObjectsAndPositionsFromWhereItIsAsked() {
		Port.connect(a.getPort(2), b.getPort(1));
		// The path begins 20 m into A and then covers the whole of B, so it is 80 + 80 = 160 m
		// long.
		LinkPath path = LinkPath.create(List.of(edge(forward, 20, 100), edge(b.findLink(1, 2), 0, 80)));
		OperationalPoint onB = OperationalPoint.create("opB", b, Length.fromMeter(30));
		// The distance is counted from the path start: 100 - 20 = 80 m left on A, plus 30 m on B,
		// gives 110.
		assertEquals(110, path.findFirstDistance(onB).getMeter(), 1e-9);
		// The point 10 m along A lies before the path's start at 20 m, so the path never reaches
		// it.
		assertNull(path.findFirstDistance(OperationalPoint.create("behind", a, Length.fromMeter(10))));

		RelativePosition head = RelativePosition.create(forward, Length.fromMeter(50));
		assertTrue(path.include(head));
		assertFalse(path.include(RelativePosition.create(backward, Length.fromMeter(50))));
		// The partial path from the head is the 100 - 50 = 50 m still ahead on A plus B's 80 m,
		// giving 130.
		assertEquals(130, path.getPartialPath(head).getLength().getMeter(), 1e-9);

		OperationalPoint onA = OperationalPoint.create("opA", a, Length.fromMeter(40));
		// With no head the search starts at the path start. The distance returned is 40, measured
		// from the start of link A, not the 20 m from the path start.
		assertEquals(40, path.findFirstPosition(onA, null).getDistance().getMeter(), 1e-9);
		assertNull(path.findFirstPosition(onA, head), "the object lies behind the head");
	}
}
