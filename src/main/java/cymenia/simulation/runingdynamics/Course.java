package cymenia.simulation.runingdynamics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * The course of a train over a path: a list of incremental {@link DiscretePoint}s (each the distance run, the
 * velocity reached and the time taken since the point before) from the initial dynamics at the start of the path.
 * All distances are relative to the start of the path. A point of zero distance with a duration is a dwell.
 */
public class Course {

	public static Course getInstance(List<DiscretePoint> points, LinkPath path, TrainDynamics initialStatus) {
		return new Course(points, path, initialStatus);
	}

	public Course(List<DiscretePoint> points, LinkPath path, TrainDynamics initialStatus) {
		this.points = new ArrayList<>(points);
		this.path = path;
		this.initialStatus = initialStatus;
	}

	/**
	 * Joins a later course segment to the points of a course: keeps the points before the segment's start
	 * (totalLength - the segment's length from the start of the course), dwells there until offset (the segment's
	 * start time from the start of the course) and appends the segment's points.
	 * @return a new list of points
	 */
	public static List<DiscretePoint> appendPointList(List<DiscretePoint> points, Course segment, Duration offset,
			Length totalLength) {
		// For example, a 1000 m course joined with a 300 m segment gives startMeter 700, so the
		// points up to 700 m are kept.
		double startMeter = totalLength.getMeter() - segment.getLength().getMeter();
		List<DiscretePoint> result = new ArrayList<>();
		double meter = 0.0;
		double milliSecond = 0.0;
		// Velocity used to interpolate the first point and for a dwell; with no points, the
		// segment's initial velocity is used.
		Velocity v = points.isEmpty() ? segment.getInitialStatus().getVelocity() : points.get(0).getVelocity();
		for (DiscretePoint point : points) {
			// Stop once the kept points reach the segment start within EPSILON_METER, so rounding
			// adds no sliver point.
			if (meter >= startMeter - EPSILON_METER) {
				break;
			}
			// A point that crosses the segment start is cut there, and only its part before the
			// start is kept.
			if (meter + point.getDistance().getMeter() > startMeter) {
				DiscretePoint part = interpolate(v, point, startMeter - meter);
				result.add(part);
				milliSecond += part.getDuration().getTotalMilliSecond();
				v = part.getVelocity();
				break;
			}
			result.add(point);
			meter += point.getDistance().getMeter();
			milliSecond += point.getDuration().getTotalMilliSecond();
			v = point.getVelocity();
		}
		// Dwell at the join until offset; if the kept points already take offset or longer, the
		// segment follows directly with no dwell.
		double gap = offset.getTotalMilliSecond() - milliSecond;
		if (gap > 0.0) {
			result.add(new DiscretePoint(Length.fromMeter(0.0), v, Duration.fromTotalMilliSecond(gap)));
		}
		result.addAll(segment.getPoints());
		return result;
	}

	/**
	 * The dynamics where the head is at a distance from the start of the path (clamped to [0, length]).
	 * @param isDeparture where the train dwells at that distance: false gives the arrival, true the departure
	 */
	public TrainDynamics getDynamics(Length distance, boolean isDeparture) {
		// For example, on a 500 m course, -5 m becomes 0 and 600 m becomes 500.
		double target = Math.max(0.0, Math.min(distance.getMeter(), getLength().getMeter()));
		double meter = 0.0;
		double milliSecond = 0.0;
		Velocity v = initialStatus.getVelocity();
		int i = 0;
		// At distance zero no point is consumed, so the departure loop starts with the dwells at
		// the path start.
		if (target > EPSILON_METER) {
			for (; i < points.size(); i++) {
				DiscretePoint point = points.get(i);
				double dl = point.getDistance().getMeter();
				// Dwells before the target fail this test and fall through, so their time is still
				// counted.
				if (dl > 0.0 && meter + dl >= target - EPSILON_METER) {
					// Ends more than EPSILON_METER past the target, so the head reaches it inside
					// this point.
					if (meter + dl - target > EPSILON_METER) {
						// the head reaches the distance inside this point
						DiscretePoint part = interpolate(v, point, target - meter);
						return createDynamics(target, milliSecond + part.getDuration().getTotalMilliSecond(),
								part.getVelocity());
					}
					meter += dl;
					milliSecond += point.getDuration().getTotalMilliSecond();
					v = point.getVelocity();
					// Step past the point ending at the target so the departure loop begins with
					// the dwells that follow it.
					i++;
					break;
				}
				meter += dl;
				milliSecond += point.getDuration().getTotalMilliSecond();
				v = point.getVelocity();
			}
		}
		if (isDeparture) {
			// add the dwells at this distance
			for (; i < points.size() && points.get(i).getDistance().getMeter() <= 0.0; i++) {
				milliSecond += points.get(i).getDuration().getTotalMilliSecond();
				v = points.get(i).getVelocity();
			}
		}
		return createDynamics(target, milliSecond, v);
	}

	/**
	 * The dynamics where the head is at the first position of the object on the path, null when it is not on it.
	 */
	public TrainDynamics getDynamicsByFirstObject(InfrastructureObject object, boolean isDeparture) {
		Length distance = path.findFirstDistance(object);
		if (distance == null) {
			return null;
		}
		return getDynamics(distance, isDeparture);
	}

	public List<DiscretePoint> getPoints() {
		return Collections.unmodifiableList(points);
	}

	public LinkPath getPath() {
		return path;
	}

	public TrainDynamics getInitialStatus() {
		return initialStatus;
	}

	/**
	 * @return the distance the course covers
	 */
	public Length getLength() {
		return DiscretePoint.getTotalLength(points);
	}

	private TrainDynamics createDynamics(double meter, double milliSecond, Velocity v) {
		return new TrainDynamics(initialStatus.getTime().add(Duration.fromTotalMilliSecond(milliSecond)),
				getPosition(meter), v);
	}

	/**
	 * @return the position on the path at a distance from its start
	 */
	private RelativePosition getPosition(double meter) {
		double start = 0.0;
		List<LinkEdge> edges = path.getEdges();
		for (int i = 0; i < edges.size(); i++) {
			LinkEdge edge = edges.get(i);
			double length = edge.getLength().getMeter();
			// The last edge takes any distance left over, so positions never fall past the path's
			// end.
			if (meter <= start + length || i == edges.size() - 1) {
				// The offset on the link is the edge's start on the link plus the distance into
				// the edge, clamped to the edge's length.
				double onLink = edge.getStartlength().getMeter() + Math.max(0.0, Math.min(length, meter - start));
				return RelativePosition.create(edge.getLink(), Length.fromMeter(onLink));
			}
			start += length;
		}
		// Reached only when the path has no edges.
		return initialStatus.getHeadPosition();
	}

	/**
	 * @return the first part (meter long) of a point that starts at velocity v0, at constant acceleration
	 */
	private static DiscretePoint interpolate(Velocity v0, DiscretePoint point, double meter) {
		double dl = point.getDistance().getMeter();
		double ratio = dl > 0.0 ? Math.max(0.0, Math.min(1.0, meter / dl)) : 1.0;
		double v0MpS = v0.getMeterPerSecond();
		double v1MpS = point.getVelocity().getMeterPerSecond();
		// At constant acceleration v² changes linearly with distance; for example, from 0 to 20
		// m/s, half the distance gives about 14.1 m/s.
		double vMpS = Math.sqrt(Math.max(0.0, v0MpS * v0MpS + (v1MpS * v1MpS - v0MpS * v0MpS) * ratio));
		// At constant acceleration the time taken is proportional to the velocity change; with
		// equal end velocities, the time splits by distance.
		double timeRatio = Math.abs(v1MpS - v0MpS) > 1e-9 ? (vMpS - v0MpS) / (v1MpS - v0MpS) : ratio;
		return new DiscretePoint(Length.fromMeter(meter), Velocity.fromMeterPerSecond(vMpS),
				Duration.fromTotalMilliSecond(point.getDuration().getTotalMilliSecond() * timeRatio));
	}

	/**
	 * Tolerance that keeps rounding from creating near-zero points or missing a point that ends at
	 * the target.
	 */
	private static final double EPSILON_METER = 1e-6;

	private List<DiscretePoint> points;
	private LinkPath path;
	private TrainDynamics initialStatus;
}
