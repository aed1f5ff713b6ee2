package cymenia.dispatching.decentralization;

import java.util.List;

/** The class implements a train dispatching action */
public abstract class Action {
    /** First come first service action */
    public static final int FCFS = 0;
    /** First come last service action */
    public static final int FCLS = 1;
    /** Alternative route action */
    public static final int ALTERNATIVEROUTE = 2;

    /** Returns action type */
    public abstract int getActionType();

    /** Returns the punishment of the action */
    public abstract double calculatePunishment();

    /** Returns unfavorable attributes of the action */
    public abstract List<TrainAttribute> getUnfavorableAttributes();

    /** Returns the next states of the action  */
    public abstract List<OccupancyConflictState> getNextStates();
}
