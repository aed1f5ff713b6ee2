package cymenia.dispatching.decentralization;

import java.util.ArrayList;
import java.util.List;

import cymenia.dispatching.decentralization.actions.ActionWithFCFS;
import cymenia.dispatching.decentralization.actions.ActionWithFCLS;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * A conflict between two trains on one resource. attributeFirst is the train granted first.
 */
public class OccupancyConflictState {

    public static OccupancyConflictState createOccupancyConflictState(
            OverlapType overlapType,
            TrainAttribute attributeFirst,
            TrainAttribute attributeNext) {
        return new OccupancyConflictState(overlapType, attributeFirst, attributeNext);
    }

    private OccupancyConflictState(OverlapType overlapType,
            TrainAttribute attributeFirst,
            TrainAttribute attributeNext) {
        this.overlapType = overlapType;
        this.attributeFirst = attributeFirst;
        this.attributeNext = attributeNext;
    }

    /** Get overlap type of the conflict state */
    public final OverlapType getOverlapType() {
        return overlapType;
    }

    /** Returns overlapping time */
    public final Duration getOverlapingTime() {
        Time timeFirstRelease = attributeFirst.getTimeToRelease();
        Time timeNextOccupy = attributeNext.getTimeToOccupy();
        // The first train's release measured against the next train's occupation, which is the
        // wait of the next train if the order is kept.
        return timeFirstRelease.getDifference(timeNextOccupy);
    }

    /** Return the pending time of the action FCFS */
    public final Duration getPendingTimeInFCFS() {
        return getOverlapingTime();
    }

    /** Return the pending time of the action FCLS */
    public final Duration getPendingTimeInFCLS() {
        // If the next train goes first, the first train waits until the next train releases.
        Time timeNextRelease = attributeNext.getTimeToRelease();
        Time timeFirstOccupy = attributeFirst.getTimeToOccupy();
        return timeNextRelease.getDifference(timeFirstOccupy);
    }

    /** Returns the train attribute of the state who occupies segment firstly */
    public final TrainAttribute getAttributeFirst() {
        return attributeFirst;
    }

    /** Returns the train attribute of the state who occupies segment secondly */
    public final TrainAttribute getAttributeNext() {
        return attributeNext;
    }

    /** Returns the train attribute of an agent among the conflict state */
    public final TrainAttribute getAttribute(AbstractTrainSimulator train) {
        // Trains are matched with equals. Returns null when the train is neither party.
        if (attributeFirst.getTrainSimulator().equals(train)) {
            return attributeFirst;
        }
        if (attributeNext.getTrainSimulator().equals(train)) {
            return attributeNext;
        }
        return null;
    }

    /** Returns the train attribute of other agent among the conflict state */
    public final TrainAttribute getOtherAttribute(AbstractTrainSimulator train) {
        if (attributeFirst.getTrainSimulator().equals(train)) {
            return attributeNext;
        }
        if (attributeNext.getTrainSimulator().equals(train)) {
            return attributeFirst;
        }
        return null;
    }

    /**
     * Only FCFS and FCLS are offered, and new action objects are built on every call.
     */
    public List<Action> getPossibleActions() {
        List<Action> actions = new ArrayList<>();
        actions.add(new ActionWithFCFS(this));
        actions.add(new ActionWithFCLS(this));
        return actions;
    }

    private OverlapType overlapType;
    private TrainAttribute attributeFirst;
    private TrainAttribute attributeNext;

}
