/*
 * First-come-first-served action: the train that occupies the segment first keeps it. The
 * punishment is the state's overlapping time in seconds, and only the next train is listed as
 * disadvantaged.
 */
package cymenia.dispatching.decentralization.actions;

import java.util.ArrayList;
import java.util.List;

import cymenia.dispatching.decentralization.Action;
import cymenia.dispatching.decentralization.OccupancyConflictState;
import cymenia.dispatching.decentralization.TrainAttribute;

/** Action First come first service */
public class ActionWithFCFS extends Action {


    public ActionWithFCFS(OccupancyConflictState state) {
        this.state = state;
    }

    @Override
    public int getActionType() {
        return FCFS;
    }

    @Override
    public double calculatePunishment() {
        return state.getPendingTimeInFCFS().getTotalSecond();
    }

    @Override
    public List<TrainAttribute> getUnfavorableAttributes() {
        List<TrainAttribute> attributes = new ArrayList<>();
        // The next train is the one that waits, so its delay, conflict count and reduction
        // possibility feed the Q value.
        attributes.add(state.getAttributeNext());
        return attributes;
    }

    @Override
    public List<OccupancyConflictState> getNextStates() {
        // Null makes the learner use zero for the next-state Q value.
        return null;
    }

    private OccupancyConflictState state;
}
