package cymenia.dispatching.decentralization;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * Timing of one train on a contested resource, plus the features the Q function reads from it.
 */
public class TrainAttribute {

    public static TrainAttribute getInstance(AbstractTrainSimulator train, Time grantTime, Time releaseTime) {
        // full possibility of delay reduction by default
        return new TrainAttribute(train, 1, grantTime, releaseTime);
    }

    /**
     * Package private. Outside callers use getInstance, which fixes the delay reduction
     * possibility at 1.
     */
    TrainAttribute(AbstractTrainSimulator train, double possibilityReductionDelays, 
            Time grantTime, Time releaseTime) {
        this.train = train;
        this.grantTime = grantTime;
        this.releaseTime = releaseTime;
        // The delay is read once, when the attribute is built.
        delay = train.getDelay();
        this.possibilityReductionDelays = possibilityReductionDelays;
    }

    /** Returns train simulator */
    public AbstractTrainSimulator getTrainSimulator() {
        return train;
    }

    /** Returns grant time */
    public Time getTimeToOccupy() {
        return grantTime;
    }

    /** Returns release time */
    public Time getTimeToRelease() {
        return releaseTime;
    }

    /** Returns delay */
    public Duration getDelay() {
        return delay;
    }

    /** Get the reduction ability of possible delays */
    public double getpossibilityReductionDelays() {
        return possibilityReductionDelays;
    }

    /** Set number of conflict trains */
    public void setNumberOfConflictTrains(int numberOfConflictTrains) {
        this.numberOfConflictTrains = numberOfConflictTrains;
    }

    /** Get number of conflict trains */
    public int getNumberOfConflictTrains() {
        return numberOfConflictTrains;
    }

    private AbstractTrainSimulator train;

    /** The start point of blocking time of a segment  */
    private Time grantTime;
    /** The end point of blocking time of a segment */
    private Time releaseTime;

    /** The current delay of a train */
    private Duration delay;

    /** Possibility of reduce delays for a train */
    private double possibilityReductionDelays;

    /**
     * Stays 0 until setNumberOfConflictTrains is called.
     */
    private int numberOfConflictTrains;

}
