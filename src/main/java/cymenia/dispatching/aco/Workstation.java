package cymenia.dispatching.aco;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.units.Duration;

/**
 * The junction(s) of a conflict seen as a workstation of the ant colony: it keeps a pheromone per
 * dispatching {@link Rule}, draws rules in proportion to it and learns from the pending time that follows.
 * Equal by junctions, in any order.
 */
public class Workstation {

	/**
	 * A single junction becomes a one-element list, so this instance equals one built from a list
	 * holding just that junction.
	 */
	public static Workstation getInstance(InfrastructureElement junction) {
		List<InfrastructureElement> junctions = new ArrayList<InfrastructureElement>();
		junctions.add(junction);
		return new Workstation(junctions);
	}

	public static Workstation getInstance(List<InfrastructureElement> junctions) {
		return new Workstation(junctions);
	}

	private Workstation(List<InfrastructureElement> junctions) {
		// The set drops duplicate junctions, and set equality ignores order, which gives the
		// equality and hash stated above.
		this.junctions = new LinkedHashSet<InfrastructureElement>(junctions);
		for (Rule rule : Rule.values())
			pheromones.put(rule, INITIAL_PHEROMONE);
	}

	/** Draws a rule with a probability in proportion to its pheromone */
	public Rule selectRule() {
		// Every pheromone starts at 1.0 and never drops below MIN_PHEROMONE, so the total stays
		// positive whenever Rule has a constant.
		double total = 0;
		for (double pheromone : pheromones.values())
			total += pheromone;
		double draw = random.nextDouble() * total;
		Rule selected = null;
		// EnumMap walks rules in declaration order. If rounding keeps draw from going below zero,
		// the last rule is returned.
		for (Map.Entry<Rule, Double> entry : pheromones.entrySet()) {
			selected = entry.getKey();
			draw -= entry.getValue();
			if (draw < 0)
				break;
		}
		return selected;
	}

	/**
	 * Evaporates the pheromone of every rule and deposits on the applied rule an amount that is larger the
	 * shorter the pending was; records the pending
	 */
	public void updatePheromone(Duration pending, Rule rule) {
		double minutes = pending.getTotalSecond() / 60.0;
		for (Map.Entry<Rule, Double> entry : pheromones.entrySet())
			entry.setValue(Math.max(MIN_PHEROMONE, (1 - EVAPORATION) * entry.getValue()));
		// A 120 s pending is 2 minutes and deposits 1 / (1 + 2) ≈ 0.33. A zero or negative pending
		// deposits the full 1.0.
		pheromones.put(rule, pheromones.get(rule) + DEPOSIT / (1 + Math.max(0, minutes)));
		totalPendingMinutes += minutes;
		numberOfPendings++;
	}

	/** Returns the mean of the recorded pendings in minutes, zero before the first */
	public double getAveragePendingMinutes() {
		// Guards the division before the first pending.
		return numberOfPendings == 0 ? 0 : totalPendingMinutes / numberOfPendings;
	}

	public double getTotalPendingMinutes() {
		return totalPendingMinutes;
	}

	@Override
	public int hashCode() {
		return junctions.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return junctions.equals(((Workstation) obj).junctions);
	}

	@Override
	public String toString() {
		return "Workstation" + junctions;
	}

	private static final double INITIAL_PHEROMONE = 1.0;
	private static final double MIN_PHEROMONE = 0.01;
	private static final double EVAPORATION = 0.1;
	private static final double DEPOSIT = 1.0;

	private final Set<InfrastructureElement> junctions;
	private final Map<Rule, Double> pheromones = new EnumMap<Rule, Double>(Rule.class);
	/**
	 * The fixed seed makes runs repeat. Every workstation starts its draws from the same seed.
	 */
	private final Random random = new Random(1);
	private double totalPendingMinutes = 0;
	private int numberOfPendings = 0;
}
