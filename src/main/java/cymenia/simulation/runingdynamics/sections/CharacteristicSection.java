/*
 * Represents a run of edges sharing one permitted speed, with entry and exit velocities and an
 * ordered list of behavior sections. Length comes from the edges, while running time, peak speed
 * and energy come from the behavior points. Package-private setters let the section-building code
 * in this package fill and reset the section.
 */
package cymenia.simulation.runingdynamics.sections;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.runingdynamics.ForceCalculator;
import cymenia.units.Duration;
import cymenia.units.Energy;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * 等速，加速中などの特性で区間（履歴）を分割する際のデータ構造
 *
 */
public class CharacteristicSection {
	private boolean isBrakingSection = false;
	private Velocity entryVelocity;
	private Velocity exitVelocity;
	private Velocity maxPermittedVelocity;
	private List<LinkEdge> edges;
	private List<BehaviorSection> behaviorSections = new ArrayList<BehaviorSection>();
	
	CharacteristicSection(List<LinkEdge> edges, Velocity maxVelocity) {
		this.edges = edges;
		this.maxPermittedVelocity = maxVelocity;
		this.entryVelocity = null;
		this.exitVelocity = null;
	}
	
	/**
	 * The copy shares the same edges list, carries over the velocities and braking flag, and
	 * starts with no behavior sections.
	 */
	public static CharacteristicSection copy (CharacteristicSection cs) {
		CharacteristicSection newCS = new CharacteristicSection(cs.edges, cs.maxPermittedVelocity);
		newCS.entryVelocity = cs.entryVelocity;
		newCS.exitVelocity = cs.exitVelocity;
		newCS.isBrakingSection = cs.isBrakingSection;
		return newCS;
	}
	
	/**
	 * 線路の制限速度
	 * @return
	 */
	public Velocity getMaxPermittedVelocity() {
		return maxPermittedVelocity;
	}

	/**
	 * 行程の最高速度
	 * @return
	 */
	public Velocity getMaxVelocity() {
		// Before any behavior has been added, the permitted limit stands in as the peak.
		if(this.behaviorSections.size() == 0) {
			return maxPermittedVelocity;
		}
		double mPs = 0;
		for(BehaviorSection section : this.behaviorSections) {
			for(DiscretePoint point : section.getPoints()) {
				mPs = Math.max(mPs, point.getVelocity().getMeterPerSecond());
			}
		}
		return Velocity.fromMeterPerSecond(mPs);
	}	

	/**
	 * 始端速度
	 * @return
	 */
	public Velocity getEntryVelocity() {
		return entryVelocity;
	}

	/**
	 * 終端速度
	 * @return
	 */
	public Velocity getExitVelocity() {
		return exitVelocity;
	}

	/**
	 * 挙動パターン
	 * @return
	 */
	public final List<BehaviorSection> getBehaviorSections() {
		// Returns the live list, so callers can change the section's behaviors directly.
		return behaviorSections;
	}

	/**
	 * 区間の長さ
	 * @return
	 */
	public Length getLength() {
		double meter = 0.0;
		for(LinkEdge edge : edges) {
			meter += edge.getLength().getMeter();
		}
		return Length.fromMeter(meter);
	}
	
	/**
	 * 図定時分
	 * @return
	 */
	public Duration getRunningTime() {
		double milliSeconds = 0.0;
		for(BehaviorSection behavior : behaviorSections) {
			for(DiscretePoint point : behavior.getPoints()) {
				milliSeconds += point.getDuration().getTotalMilliSecond();
			}
		}
		return Duration.fromTotalMilliSecond(milliSeconds);
	}
	
	/**
	 * 区間消費エネルギー
	 * @param trainDef
	 * @return
	 */
	public Energy getEnergy(TrainDefinition trainDef) {
		// Only acceleration and cruising points add energy, as force at the mean speed times mean
		// speed times duration. For example, a 100 kN tractive force between 10 and 12 m/s over 5
		// s adds 100000 × 11 × 5 = 5.5 MJ. lastVelocity carries across sections but is not updated
		// by coasting or braking points.
		double joules = 0.0;
		Velocity lastVelocity = null;
		for(BehaviorSection behavior: behaviorSections) {
			if(behavior.getBahaviorPhase() == BehaviorPhase.ACCELERATION) {
				for(DiscretePoint point : behavior.getPoints()) {
					// The first counted point has no predecessor and zero-duration points span no
					// time, so both add nothing.
					if(lastVelocity != null && point.getDuration().isZero() == false) {
						double mPs = (lastVelocity.getMeterPerSecond() + point.getVelocity().getMeterPerSecond()) / 2.0;
						joules += 
								ForceCalculator.calculateTractiveForce(trainDef, Velocity.fromMeterPerSecond(mPs)).getNewton() * mPs * point.getDuration().getTotalSecond();
					}
					lastVelocity = point.getVelocity();
				}
			}
			
			if(behavior.getBahaviorPhase() == BehaviorPhase.CRUISING) {
				for(DiscretePoint point : behavior.getPoints()) {
					if(lastVelocity != null && point.getDuration().isZero() == false) {
						double mPs = (lastVelocity.getMeterPerSecond() + point.getVelocity().getMeterPerSecond()) / 2.0;
						Force resistance = ForceCalculator.calculateResistance(trainDef, Velocity.fromMeterPerSecond(mPs));
						// Negative resistance is ignored, so cruising never lowers the total.
						if(resistance.getNewton() > 0) {
							joules += resistance.getNewton() * mPs * point.getDuration().getTotalSecond();
						}
					}
					lastVelocity = point.getVelocity();
				}
			}
			
		}
		
		
		return Energy.fromJoules(joules);
	}
	
	/************************
	 * 内部連携用
	 *************************/
	
	/**
	 * 範囲を取得
	 * @return
	 */
	List<LinkEdge> getEdges(){
		return edges;
	}
	
	/**
	 * 区間が制動区間か設定
	 */
	void setBrakingSection() {
		isBrakingSection = true;
	}
	
	/**
	 * 制動区間かの判定
	 * @return
	 */
	boolean isBrakingSection() {
		return isBrakingSection;
	}
	
	
	/**
	 * 挙動データをクリア
	 */
	void clear() {
		// Only behaviors are removed; entry and exit velocities and the braking flag stay set.
		behaviorSections.clear();
	}
	
	/**
	 * 始端速度セット
	 * @param v
	 */
	void setEntryVelocity(Velocity v) {
		// Speeds within 1e-6 m/s of the limit or of zero are snapped to exactly those values; a
		// null argument throws.
		if(Math.abs(v.getMeterPerSecond() - maxPermittedVelocity.getMeterPerSecond()) < 0.000001) {
			entryVelocity = Velocity.copy(maxPermittedVelocity);
		}else if(Math.abs(v.getMeterPerSecond()) < 0.000001) {
			entryVelocity = Velocity.fromKilometerPerHour(0.0);
		}else {
			entryVelocity = v;
		}
	}
	
	/**
	 * 終端速度セット
	 * @param v
	 */
	void setExitVelocity(Velocity v) {
		if(Math.abs(v.getMeterPerSecond() - maxPermittedVelocity.getMeterPerSecond()) < 0.000001) {
			exitVelocity = Velocity.copy(maxPermittedVelocity);
		}else if(Math.abs(v.getMeterPerSecond()) < 0.000001) {
			exitVelocity = Velocity.fromKilometerPerHour(0.0);
		}else {
			exitVelocity = v;
		}
	}
	
	
	void addBehaviorSection(BehaviorSection behavior){
		behaviorSections.add(behavior);
	}
	
	void addBehaviorSections(List<BehaviorSection> behaviors) {
		behaviorSections.addAll(behaviors);
	}
}
