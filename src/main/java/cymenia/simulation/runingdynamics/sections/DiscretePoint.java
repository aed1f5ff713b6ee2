/*
 * Records one step of a velocity curve: the velocity the step ended at and the distance and time
 * it took. Static helpers sum those per-step values over a whole curve list.
 */
package cymenia.simulation.runingdynamics.sections;

import java.util.List;

import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class DiscretePoint {
	private Length distance;
	private Velocity velocity;
	private Duration duration;
	
	public DiscretePoint(Length dl, Velocity v, Duration dt) {
		this.distance = dl;
		this.velocity = v;
		this.duration = dt;
	}

	public Length getDistance() {
		return distance;
	}

	public Velocity getVelocity() {
		return velocity;
	}

	public Duration getDuration() {
		return duration;
	}
	
	/**
	 * The first point of each curve carries zero distance, so summing every entry gives the curve
	 * length; an empty list gives zero.
	 */
	public static Length getTotalLength (List<DiscretePoint> discretePoints) {
		double totalMeter = 0;
		for(DiscretePoint dp : discretePoints) {
			totalMeter += dp.getDistance().getMeter();
		}
		return Length.fromMeter(totalMeter);
	}
	
	public static Duration getTotalDuration (List<DiscretePoint> discretePoints) {
		double totalMS = 0 ;
		for(DiscretePoint dp : discretePoints) {
			// Durations are summed in milliseconds, so fractions of a second carry over into the
			// total.
			totalMS += dp.getDuration().getTotalMilliSecond();
		}
		return Duration.fromTotalMilliSecond(totalMS);
	}
	
	@Override
	public String toString() {
		return new StringBuilder("DiscretePoint [")
				 .append("distance=").append(this.distance)
				 .append(", velocity=").append(this.velocity)
				 .append(", duration=").append(this.duration)
				 .append("]").toString();
	}

}
