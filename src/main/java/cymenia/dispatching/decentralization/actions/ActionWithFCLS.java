/*
 * First-come-last-served action: the later train is served before the first one. The punishment is
 * the next train's release time measured against the first train's grant time, in seconds.
 */
package cymenia.dispatching.decentralization.actions;

import java.util.ArrayList;
import java.util.List;

import cymenia.dispatching.decentralization.Action;
import cymenia.dispatching.decentralization.OccupancyConflictState;
import cymenia.dispatching.decentralization.TrainAttribute;

public class ActionWithFCLS extends Action {

    public ActionWithFCLS(OccupancyConflictState state) {
        this.state = state;
    }

    @Override
    public int getActionType() {
        return FCLS;
    }

    @Override
    public double calculatePunishment() {
        return state.getPendingTimeInFCLS().getTotalSecond();
    }

    @Override
    public List<TrainAttribute> getUnfavorableAttributes() {
        List<TrainAttribute> attributes = new ArrayList<>();
        // The first train waits here, so only its attributes add the w3, w4 and w5 terms.
        attributes.add(state.getAttributeFirst());
        return attributes;
    }

    @Override
    public List<OccupancyConflictState> getNextStates() {
        // Null gives a next-state Q value of zero in the learner.
        return null;
    }

    private OccupancyConflictState state;

}
