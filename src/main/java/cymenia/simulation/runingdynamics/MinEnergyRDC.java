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
		// Null means no scheduled target, as for the stretch after the last stop, so the minimum
		// course is kept.
		if (available == null) {
			return minimumRunningTime;
		}
		// For example, 300 s available and a minimum of 240 s leave a reserve of 60 s.
		double reserveMS = available.getTotalMilliSecond() - getRunningMilliSecond(minimumRunningTime);
		if (reserveMS <= 0.0) {
			return minimumRunningTime;
		}
		List<CharacteristicSection> sections = section.buildCharacteristicsSectionsWithReserve(vInitial, STOP,
				Duration.fromTotalMilliSecond(reserveMS));
		// The reserve course is used only if it still fits into the available time; otherwise the
		// minimum course is kept.
		return getRunningMilliSecond(sections) <= available.getTotalMilliSecond() ? sections : minimumRunningTime;
	}

	private static double getRunningMilliSecond(List<CharacteristicSection> sections) {
		double milliSecond = 0.0;
		for (CharacteristicSection cs : sections) {
			milliSecond += cs.getRunningTime().getTotalMilliSecond();
		}
		return milliSecond;
	}
}
