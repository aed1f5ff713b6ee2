package cymenia.simulation.runingdynamics;

import java.util.List;

import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.runingdynamics.sections.CharacteristicSection;
import cymenia.simulation.runingdynamics.sections.MovingSection;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Velocity;

/**
 * Builds energy-saving courses: like {@link MinRunningTimeRDC}, but each stretch to a stop spends its reserve
 * (scheduled running time - delay - minimum running time, not below zero) on a lower speed and coasting, and still
 * reaches the stop no later than scheduled. The stretch after the last stop on the path runs in minimum time.
 */
public class MinEnergyRDC extends MinRunningTimeRDC {

	public MinEnergyRDC(TrainDefinition trainDef, TripSection tripSection) {
		super(trainDef, tripSection);
	}

	@Override
	protected List<CharacteristicSection> buildSections(MovingSection section, Velocity vInitial,
			List<CharacteristicSection> minimumRunningTime, Duration available) {
		if (available == null) {
			return minimumRunningTime;
		}
		double reserveMS = available.getTotalMilliSecond() - getRunningMilliSecond(minimumRunningTime);
		// a course that overruns the time available is tried again with the reserve less the overrun
		for (int i = 0; i < MAX_TRIES && reserveMS > 0.0; i++) {
			List<CharacteristicSection> sections = section.buildCharacteristicsSectionsWithReserve(vInitial, STOP,
					Duration.fromTotalMilliSecond(reserveMS));
			double overrunMS = getRunningMilliSecond(sections) - available.getTotalMilliSecond();
			if (overrunMS <= 0.0) {
				return sections;
			}
			reserveMS -= Math.max(overrunMS, 1000.0);
		}
		return minimumRunningTime;
	}

	private static double getRunningMilliSecond(List<CharacteristicSection> sections) {
		double milliSecond = 0.0;
		for (CharacteristicSection cs : sections) {
			milliSecond += cs.getRunningTime().getTotalMilliSecond();
		}
		return milliSecond;
	}

	private static final int MAX_TRIES = 5;
}
