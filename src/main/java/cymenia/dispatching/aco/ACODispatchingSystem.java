/*
 * Resolves occupancy conflicts by pheromone-guided rule selection per conflict location. In
 * dispatchOld each merging, crossing or opposing conflict is mapped to a Workstation built from
 * the junction elements both paths share, an existing equal workstation is reused so its pheromone
 * carries over, and the rule it selects is applied through RuleDispatcher, which records
 * priorities in the base class wait map. The chosen workstation and rule are remembered per train
 * in trainWRPMap, and updatePendingTime later feeds that train's pending duration into the
 * workstation's pheromone for the rule and forgets the pair. Every decision is logged with the
 * workstation's average and total pending minutes.
 */
package cymenia.dispatching.aco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import cymenia.dispatching.AbstractDispatchingSystem;
import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class ACODispatchingSystem extends AbstractDispatchingSystem {
	public static ACODispatchingSystem getInstance(TrainRunPredictor trainRunPredictor) {
		return new ACODispatchingSystem(trainRunPredictor);
	}
	
	private ACODispatchingSystem(TrainRunPredictor trainRunPredictor) {
		super(trainRunPredictor);
		// The rule dispatcher gets this instance so its rules can call setPriority on the shared
		// wait map.
		this.ruleDispatcher = RuleDispatcher.getInstance(trainRunPredictor, this);
	}

	/**
	 * Every workstation seen so far; equality is by Workstation.equals, so a new instance for the
	 * same junctions is replaced by the stored one.
	 */
	private HashSet<Workstation> workstationSet = new HashSet<Workstation>();
	/**
	 * One pair per train; a later conflict involving the same train overwrites the earlier pair
	 * before it is fed back.
	 */
	private HashMap<AbstractTrainSimulator, WorkstationRulePair> trainWRPMap = new HashMap<AbstractTrainSimulator, WorkstationRulePair>();
	private RuleDispatcher ruleDispatcher;
	
	@Override
	public void dispatch(List<OccupancyConflict> conflictStates, Time currentTime) {
	}

	public void dispatchOld(List<OccupancyConflict> conflictStates, Time currentTime) {
		for (OccupancyConflict conflict : conflictStates) {
			Workstation selectedWorkstation = null;
			if (conflict.getOverlapType().equals(OverlapType.MERGING)
					|| conflict.getOverlapType().equals(OverlapType.CROSSING)) {
				final InfrastructureElement junction = findConflictJuction(
						conflict.getAttributeFirst().getResource(), conflict.getAttributeNext().getResource());

				// With no shared junction element no workstation is chosen and the conflict is
				// skipped.
				if (junction != null) {
					// 競合箇所(ポイント)が存在する場合、Workstationとして使用する
					selectedWorkstation = Workstation.getInstance(junction);
				}
			} else if (conflict.getOverlapType().equals(OverlapType.OPPOSING)) {
				final List<InfrastructureElement> junctions = findConflictJunctions(
						conflict.getAttributeFirst().getResource(), conflict.getAttributeNext().getResource());
				// Opposing conflicts pass every shared junction element, in the second path's
				// order, to form the workstation.
				selectedWorkstation = Workstation.getInstance(junctions);
			}

			// Overlap types other than the three handled leave the workstation null, so nothing is
			// recorded or dispatched.
			if (selectedWorkstation != null) {
				boolean hasContain = false;
				// HashSet offers no lookup returning the stored element, so the set is scanned to
				// fetch the instance holding the pheromone.
				for (final Workstation ws : workstationSet) {
					if (ws.equals(selectedWorkstation)) {
						// must re-assignment for reused workstation to maintain pheromone
						selectedWorkstation = ws;
						hasContain = true;
						break;
					}
				}
				if (!hasContain) {
					workstationSet.add(selectedWorkstation);
				}

				// Both trains share the same workstation and rule, so each train's later pending
				// time updates the same rule's pheromone.
				final Rule selectedRule = selectedWorkstation.selectRule();
				trainWRPMap.put(conflict.getAttributeFirst().getTrainSimulator(),
						new WorkstationRulePair(selectedWorkstation, selectedRule));
				trainWRPMap.put(conflict.getAttributeNext().getTrainSimulator(),
						new WorkstationRulePair(selectedWorkstation, selectedRule));

				ruleDispatcher.doDispatch(conflict, selectedRule);

				final double avarageMins = selectedWorkstation.getAveragePendingMinutes();
				dispatchingLogger.log(currentTime, selectedWorkstation, selectedRule, avarageMins,
						selectedWorkstation.getTotalPendingMinutes());
			}
		}
	}

	@Override
	public void updatePendingTime(RequestResourceEvent requestEvent, LinkedHashMap<Conflict, Duration> pendingDetails, Time currentTime){
		// Only trains with a recorded pair contribute feedback.
		WorkstationRulePair pair = trainWRPMap.get(requestEvent.getSource());
		if(pair != null) {
			// Pending time runs from the request's scheduled time to now; the pair is then removed
			// so each decision is fed back once.
			Duration pendingDuration = currentTime.getDifference(requestEvent.getScheduleTime());
			pair.getWorkstation().updatePheromone(pendingDuration, pair.getRule());
			trainWRPMap.remove(requestEvent.getSource());
		}
	}
	
	/**
	 * Links the workstation that decided a conflict with the rule it chose, for later pheromone
	 * feedback.
	 */
	class WorkstationRulePair {

		private Workstation workstation;
		private Rule rule;

		WorkstationRulePair(Workstation workstation, Rule rule) {
			this.workstation = workstation;
			this.rule = rule;
		}

		public final Workstation getWorkstation() {
			return workstation;
		}

		public final Rule getRule() {
			return rule;
		}


	}
	
	// first element of type other than 1 shared by both paths
	private InfrastructureElement findConflictJuction(IInfrastructureResource resource1, IInfrastructureResource resource2) {
		// The result follows resource2's edge order, so the first shared element along resource2's
		// path is returned; null if none is shared.
		InfrastructureElement element;
		LinkedHashSet<InfrastructureElement> junctions1 = new LinkedHashSet<>();
		for(LinkEdge edge : resource1.getPath().getEdges()) {
			element = edge.getLink().getInfrastructureElement();
			if(element.getType().intValue() != 1) {
				junctions1.add(element);
			}
		}
		
		for(LinkEdge edge : resource2.getPath().getEdges()) {
			element = edge.getLink().getInfrastructureElement();
			if(element.getType().intValue() != 1 && junctions1.contains(element)) {
				return element;
			}
		}
		
		return null;
	}
	
	/**
	 * Same filtering as findConflictJuction but collects every shared element; if resource2's path
	 * visits an element twice, it is listed twice.
	 */
	private List<InfrastructureElement> findConflictJunctions(IInfrastructureResource resource1, IInfrastructureResource resource2) {
		List<InfrastructureElement> junctions = new ArrayList<>();
		InfrastructureElement element;
		LinkedHashSet<InfrastructureElement> junctions1 = new LinkedHashSet<>();
		for(LinkEdge edge : resource1.getPath().getEdges()) {
			element = edge.getLink().getInfrastructureElement();
			if(element.getType().intValue() != 1) {
				junctions1.add(element);
			}
		}
		
		for(LinkEdge edge : resource2.getPath().getEdges()) {
			element = edge.getLink().getInfrastructureElement();
			if(element.getType().intValue() != 1 && junctions1.contains(element)) {
				junctions.add(element);
			}
		}
		
		return junctions;
	}
	
}
