/*
 * Chooses which running-dynamics calculator to build from a static mode. Mode is set to
 * OPT_CALCULATOR, so getCalculator returns MinEnergyRDC; any value other than MIN or OPT falls
 * back to the simple calculator.
 */
package cymenia.simulation.runingdynamics;

import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.timetable.dto.TripSection;

public class Utilities {
	public static final int SIMPLE_CALCULATOR = 0;
	public static final int MIN_CALCULATOR = 1;
	public static final int OPT_CALCULATOR = 2;	
	
	private static int mode = OPT_CALCULATOR;
	
	public static IRunningDynamicCalculator getCalculator(TrainDefinition trainDef, TripSection tripSection) {
		switch(mode) {
		case MIN_CALCULATOR:
			return new MinRunningTimeRDC(trainDef, tripSection);
		case OPT_CALCULATOR:
			return new MinEnergyRDC(trainDef, tripSection);
		default:
			return new SimpleRunningDynamicsCalculator(trainDef, tripSection);
		}
	}
}
