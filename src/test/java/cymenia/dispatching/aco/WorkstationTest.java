/*
 * Checks that a Workstation's rule selection is roughly even while untrained and that repeated
 * pheromone updates shift it towards the rule with zero pending. The helper draws rules many times
 * and counts them, and the assertions compare those counts before and after sixty updates.
 */
package cymenia.dispatching.aco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import cymenia.units.Duration;

class WorkstationTest {

	private static Map<Rule, Integer> draw(Workstation workstation, int times) {
		Map<Rule, Integer> counts = new EnumMap<Rule, Integer>(Rule.class);
		// Every rule is filled with 0 first, so a rule that is never drawn still has a count and
		// the later get calls do not unbox null.
		for (Rule rule : Rule.values())
			counts.put(rule, 0);
		for (int i = 0; i < times; i++)
			counts.merge(workstation.selectRule(), 1, Integer::sum);
		return counts;
	}

	@Test
	void pheromoneLearnsTheRuleWithShorterPending() {
		// A fresh workstation built with an empty list.
		Workstation workstation = Workstation.getInstance(new ArrayList<>());

		// equal pheromones at the start: every rule is drawn about equally often
		for (int count : draw(workstation, 900).values())
			assertTrue(count > 50, "a rule is hardly drawn: " + count);

		// Thirty updates each: SPT with no pending, LPT with 30 minutes pending.
		for (int i = 0; i < 30; i++) {
			workstation.updatePheromone(Duration.fromTotalSecond(0), Rule.SPT);
			workstation.updatePheromone(Duration.fromTotalSecond(1800), Rule.LPT);
		}
		// 30 · 1800 s = 54,000 s, which is 900 minutes; the SPT updates add nothing.
		assertEquals(900.0, workstation.getTotalPendingMinutes(), 1e-9);
		// 900 minutes over 60 updates gives an average of 15.
		assertEquals(15.0, workstation.getAveragePendingMinutes(), 1e-9);

		// the short pending earned most of the pheromone, the long one little, the unused rules evaporated
		Map<Rule, Integer> counts = draw(workstation, 1000);
		// SPT must win more than 85 % of the 1000 draws.
		assertTrue(counts.get(Rule.SPT) > 850, "SPT drawn " + counts.get(Rule.SPT));
		assertTrue(counts.get(Rule.LPT) > counts.get(Rule.EST), counts.toString());
		// LPT must still be drawn less than a tenth as often as SPT.
		assertTrue(counts.get(Rule.LPT) * 10 < counts.get(Rule.SPT), counts.toString());
	}
}
