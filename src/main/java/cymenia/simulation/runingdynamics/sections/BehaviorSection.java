/*
 * Groups the discrete points driven under one behavior phase. Length sums each point's own
 * distance, so points hold segment lengths rather than cumulative positions. Callers get a
 * read-only view of the points.
 */
package cymenia.simulation.runingdynamics.sections;

import java.util.Collections;
import java.util.List;

import cymenia.units.Length;
import cymenia.units.Velocity;

public class BehaviorSection {
	private BehaviorPhase phase; 
	private List<DiscretePoint> points;
	
	protected BehaviorSection(BehaviorPhase phase, List<DiscretePoint> points) {
		this.phase = phase;
		this.points = points;
	}
	
	public BehaviorPhase getBahaviorPhase() {
		return phase;
	}
	
	public List<DiscretePoint> getPoints(){
		return Collections.unmodifiableList(points); 
	}
	
	public Length getLength() {
		double totalMeter = 0.0;
		for(DiscretePoint point : points) {
			totalMeter += point.getDistance().getMeter();
		}
		return Length.fromMeter(totalMeter);
	}
	
	/**
	 * Start and end velocities, like toString, throw on an empty point list.
	 */
	public Velocity getStartVelocity() {
		return points.get(0).getVelocity();
	}

	public Velocity getEndVelocity() {
		return points.get(points.size() - 1).getVelocity();
	}
	
	@Override
	public String toString() {
		return new StringBuilder("BehaviorSection [phase=")
				.append(phase).append(", points=")
				.append(points.get(0).getVelocity()).append(" - ")
				.append(points.get(points.size() - 1).getVelocity()).append("]").toString();
	}
}
