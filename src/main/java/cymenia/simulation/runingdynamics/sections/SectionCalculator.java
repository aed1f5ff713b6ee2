/*
 * Computes a braking distance by stepping speed down from the exit speed to the entry speed in
 * fixed km/h steps. Each step's length comes from Utilities.calculateDistance with the braking
 * acceleration, and the steps are summed in meters.
 */
package cymenia.simulation.runingdynamics.sections;

import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.units.Acceleration;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class SectionCalculator {

    /**
     * Step width of 1 km/h. For example, exit 12.5 and entry 10 give three steps ending at 9.5.
     */
    private static Velocity deltaV=Velocity.fromKilometerPerHour(1);

    public static Length calculateBrakingDistance(Velocity entry, Velocity exit, TrainDefinition trainDef) {
        // sums the distance of each deltaV step from exit speed down to entry speed
        double distance =0;
        double v = exit.getKilometerPerHour();
        // If exit is at or below entry, no step runs and the result is zero meters.
        while (v>entry.getKilometerPerHour()){
            distance+=Utilities.calculateDistance( Velocity.fromKilometerPerHour(v-deltaV.getKilometerPerHour()),
                    Velocity.fromKilometerPerHour(v), getBrakingAcceleration()).getMeter();
            v-=deltaV.getKilometerPerHour();
        }


        return Length.fromMeter(distance);
    }

    private static Acceleration getBrakingAcceleration() {
        return null;
    }
}
