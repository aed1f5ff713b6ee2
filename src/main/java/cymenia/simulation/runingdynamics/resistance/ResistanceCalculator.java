/*
 * Declares a static, parameterless calculateResistance method that returns a Force.
 */
package cymenia.simulation.runingdynamics.resistance;

import cymenia.units.Force;

public class ResistanceCalculator {


    public static Force calculateResistance(){



        return null;
    }
}
