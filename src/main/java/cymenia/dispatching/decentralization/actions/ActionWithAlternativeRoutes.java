/*
 * Alternative-route dispatching action for one conflict state. It reports type ALTERNATIVEROUTE,
 * zero punishment, no unfavorable attributes and no next states, so its Q value in the learner is
 * just w0, plus w1 times the overlap type ordinal, plus w2 times the overlap seconds.
 */
package cymenia.dispatching.decentralization.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cymenia.dispatching.decentralization.Action;
import cymenia.dispatching.decentralization.OccupancyConflictState;
import cymenia.dispatching.decentralization.TrainAttribute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.train.AbstractTrainSimulator;

/** Action represents alternative routes of the agents in a conflict state */
public class ActionWithAlternativeRoutes extends Action {

    ActionWithAlternativeRoutes(OccupancyConflictState state, Map<AbstractTrainSimulator, List<Route>> trainRoutesMap) {
        this.state = state;
        this.trainRoutesMap = trainRoutesMap;
    }

    @Override
    public int getActionType() {
        return ALTERNATIVEROUTE;
    }

    @Override
    public double calculatePunishment() {
        return 0;
    }

    @Override
    public List<TrainAttribute> getUnfavorableAttributes() {
        // An empty list adds no w3, w4 or w5 terms to the Q value and leaves those shared weights
        // unchanged.
        return new ArrayList<>();
    }

    @Override
    public List<OccupancyConflictState> getNextStates() {
        // Null makes the next-state estimate zero. The learning target then becomes half the
        // current Q value.
        return null;
    }

    private OccupancyConflictState state;
    private Map<AbstractTrainSimulator, List<Route>> trainRoutesMap;
}
