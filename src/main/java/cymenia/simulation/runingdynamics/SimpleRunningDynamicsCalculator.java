/*
 * Builds a course of discrete points for a train over a path, assuming each edge is run at the
 * lower of the line limit and the train's maximum speed, slowed by a per-leg reserve rate. The
 * constructor first derives reserveRates from the timetable: scheduled running time against a
 * constant-speed minimum between consecutive trip elements. buildCourse then walks the path edges
 * in order. Where the next operational point falls inside an edge and has a dwell time, it splits
 * that edge there and inserts a stop point. It then advances to the following trip element, which
 * also picks up that leg's reserve rate.
 */
package cymenia.simulation.runingdynamics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class SimpleRunningDynamicsCalculator implements IRunningDynamicCalculator {
	private Velocity vMaxTrain;
	private TrainDefinition trainDef;
	private TripSection tripSection;
	/**
	 * Index i holds the slack ratio for the leg arriving at trip element i; index 0 is always 0
	 * because no leg arrives at the first element.
	 */
	protected double[] reserveRates;
	
	/**
	 * 
	 * @param trainDef
	 * @param tripSection
	 */
	public SimpleRunningDynamicsCalculator(TrainDefinition trainDef, TripSection tripSection) {
		this.trainDef = trainDef;
		this.tripSection = tripSection;
		
		// trainDef and tripSection must already be assigned, since the reserve-rate computation
		// reads both.
		initReserveRates();
		vMaxTrain = this.trainDef.getMaxVelocity();
		
	}
	
	/**
	 * Ignores acceleration and braking and sums length divided by capped speed per edge; for
	 * example, 1000 m under a 20 m/s cap adds 50 s.
	 */
	private RunningTimeCalculationResult calcuateMinRunningTime(LinkPath path, Velocity vInitial, Velocity targetVelocity) {
		double totalSeconds = 0.0;
		for(LinkEdge edge : path.getEdges()) {
			totalSeconds += edge.getLength().getMeter() / Math.min(edge.getLink().getGeometry().getMaxVelocity().getMeterPerSecond(), trainDef.getMaxVelocity().getMeterPerSecond());
		}
		
		return new RunningTimeCalculationResult(Duration.fromTotalMilliSecond(totalSeconds * 1000.0), targetVelocity);
	}
	
	@Override
	public Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex, Duration delay) {

		List<DiscretePoint> points = new ArrayList<DiscretePoint>();
		
		// Course building starts at the caller's next operational point, located as its first
		// occurrence after the train head.
		int currentOPIndex = nextOPIndex;
		InfrastructureObject currentOP = tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
		RelativePosition opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
		double reserveRate = reserveRates[currentOPIndex];
		
		//初期点追加
		points.add(new DiscretePoint(Length.fromMeter(0.0), initialStatus.getVelocity(), Duration.fromTotalSecond(0.0)));
		
		
		for(LinkEdge edge : validPath.getEdges()) {
				
			double vMaxMpS = Math.min(edge.getLink().getGeometry().getMaxVelocity().getMeterPerSecond(), vMaxTrain.getMeterPerSecond());
			boolean isOPIncluded = isInclude(edge, opPosition);
			Duration dewllTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
			
			// Skipping zero-length or zero-speed edges keeps setMovingPoint from dividing by zero.
			if(edge.getLength().getMeter() != 0.0 && vMaxMpS != 0.0) {
				// A stop point carries zero distance and zero speed with the dwell time as its
				// duration; the two halves still add up to the full edge length.
				if(isOPIncluded && ! dewllTime.isZero()) {
					//区間前半部追加
					{
						double meter = opPosition.getDistance().getMeter() - edge.getStartPosition().getDistance().getMeter();
						setMovingPoint(points, vMaxMpS, meter, reserveRate);
					}
					//停車点
					points.add(new DiscretePoint(Length.fromMeter(0.0), Velocity.fromMeterPerSecond(0.0), Duration.fromTotalMilliSecond(dewllTime.getTotalMilliSecond())));
					//区間後半部追加
					{
						double meter = edge.getEndPosition().getDistance().getMeter() - opPosition.getDistance().getMeter();
						setMovingPoint(points, vMaxMpS, meter, reserveRate);
					}
				}else {
					setMovingPoint(points, vMaxMpS, edge.getLength().getMeter() , reserveRate);
				}
			}else {
				// A zero-length edge can still hold the stop, so the dwell point is added without
				// any moving point.
				if(edge.getLength().getMeter() == 0.0) {
					if(isOPIncluded && ! dewllTime.isZero()) {
						points.add(new DiscretePoint(Length.fromMeter(0.0), Velocity.fromMeterPerSecond(0.0), Duration.fromTotalMilliSecond(dewllTime.getTotalMilliSecond())));
					}
				}
			}
			
			//次の停車OPに更新
			if(isOPIncluded) {
				// The index stops at the last trip element, so edges past it keep using the last
				// reserve rate and operational point.
				if(currentOPIndex < (reserveRates.length - 1)) {
					currentOPIndex++;
					reserveRate = reserveRates[currentOPIndex];
					currentOP = tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
					opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
					dewllTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
				}
			}
		}
		
		return new Course(points, validPath, initialStatus);
	}
	
	/**
	 * Stretches pure running time by (1 + reserveRate) and lowers the stored speed by the same
	 * factor, so distance / duration stays consistent; for example, 600 m at 20 m/s with rate 0.2
	 * gives 36 s at about 16.67 m/s.
	 */
	private void setMovingPoint(List<DiscretePoint> points, double vMaxMpS, double meter, double reserveRate) {
		// A zero split length, as when the operational point sits exactly on an edge end, adds no
		// point.
		if(meter == 0.0) {
			return;
		}
		
		double seconds = meter / vMaxMpS;
		seconds *= (1.0 + reserveRate);
		points.add(new DiscretePoint(Length.fromMeter(meter), 
										Velocity.fromMeterPerSecond(vMaxMpS / (1.0 + reserveRate)), 
										Duration.fromTotalSecond(seconds)));
	}
	
	/**
	 * RelativePositionが線路区間内にあるか判定する。
	 * @param edge
	 * @param position
	 * @return
	 */
	private boolean isInclude(LinkEdge edge, RelativePosition position) {
		// A position that findFirstPosition could not resolve never matches any edge.
		if(position == null) {
			return false;
		}
		// Both bounds are inclusive, so a point on a shared edge boundary matches the first edge
		// reached in path order.
		if(	edge.getLink().equals(position.getLink()) &&
				edge.getStartPosition().compareTo(position) <= 0 &&
				edge.getEndPosition().compareTo(position) >= 0){
			return true;
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see cymenia.simulation.runingdynamics.IRunningDynamicCalculator#setDisturbaces(java.util.Map)
	 */
	@Override
	public void setDisturbaces(Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		//do nothing
	}

	public TrainDefinition getTrainDefinition() {
		return trainDef;
	}
	
	/**
	 * Rate = (scheduled - minimum) / minimum, clamped to 0 when the timetable is tighter than the
	 * minimum; for example, 120 s scheduled against 100 s minimum gives 0.2. At least one trip
	 * element is required.
	 */
	private void initReserveRates() {

		this.reserveRates = new double[tripSection.getTripElements().size()];
		this.reserveRates[0] = 0.0;
		
		for(int i = 1; i < tripSection.getTripElements().size(); i++) {
			//ダイヤの所要時間
			LinkPath path = tripSection.getNextPathStartFrom(i - 1);
			Duration scheduledRunningTime = tripSection.getTripElements().get(i).getArriverTime().getDifference(tripSection.getTripElements().get(i-1).getDepartureTime());
			//最小所要時間
			Duration minRunningTime = calcuateMinRunningTime(path, getTargetVelocityAtStop(i - 1), getTargetVelocityAtStop(i)).getRunningTime();
			//余裕時分
			Duration reserveTime = Duration.fromTotalMilliSecond(scheduledRunningTime.getTotalMilliSecond() - minRunningTime.getTotalMilliSecond());
			if(reserveTime.getTotalMilliSecond() < 0.0) {
				reserveRates[i] = 0.0;
			}else {
				//余裕時間率
				reserveRates[i] = reserveTime.getTotalMilliSecond() / minRunningTime.getTotalMilliSecond();
			}
			
		}
	}
	
	/**
	 * The first element and any element with a dwell time target 0; a pass-through targets the
	 * leg's average scheduled speed, capped by the last edge's limit and the train maximum, so
	 * 3000 m in 150 s gives 20 m/s, or 15 m/s under a 15 m/s limit.
	 */
	private Velocity getTargetVelocityAtStop(int i) {
		if(i == 0) {
			return Velocity.fromKilometerPerHour(0.0);
		}
		LinkPath path = tripSection.getNextPathStartFrom(i - 1);
		if(tripSection.getTripElements().get(i).getDwellTimespan().isZero()) {
			//ダイヤの所要時間
			Duration scheduledRunningTime = tripSection.getTripElements().get(i).getArriverTime().getDifference(tripSection.getTripElements().get(i-1).getDepartureTime());
			
			Velocity targetVelocity = Velocity.fromMeterPerSecond(path.getLength().getMeter() / scheduledRunningTime.getSecond());
			Velocity maxVelocity = Velocity.fromMeterPerSecond(Math.min(path.getEdges().get(path.getEdges().size() -1).getLink().getGeometry().getMaxVelocity().getMeterPerSecond(), trainDef.getMaxVelocity().getMeterPerSecond()));
			if(maxVelocity.getMeterPerSecond() < targetVelocity.getMeterPerSecond()) {
				targetVelocity = maxVelocity;
			}
			return targetVelocity;
		}else {
			return Velocity.fromKilometerPerHour(0.0);
		}
	}
}
