package cymenia.dispatching.decentralization;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Linear Q-function approximation for choosing a dispatching action. Q values estimate punishment,
 * so the action with the lowest value is chosen.
 */
public class GlobalReinforcementLearning {

    /**
     * Every call returns a new object, but all of them read and update the same static weights.
     */
    public static GlobalReinforcementLearning getInstance() {
        return new GlobalReinforcementLearning();
    }

    private GlobalReinforcementLearning() {
        // the weights are shared by all instances: they are drawn once and then learnt
        if (w0Map.isEmpty())
            initialize();
    }

    private void initialize() {
        Random random = new Random();
        w0Map.put(Action.FCFS, random.nextDouble());
        w0Map.put(Action.FCLS, random.nextDouble());
        w0Map.put(Action.ALTERNATIVEROUTE, random.nextDouble());
        w1Map.put(Action.FCFS, random.nextDouble());
        w1Map.put(Action.FCLS, random.nextDouble());
        w1Map.put(Action.ALTERNATIVEROUTE, random.nextDouble());
        w2Map.put(Action.FCFS, random.nextDouble());
        w2Map.put(Action.FCLS, random.nextDouble());
        w2Map.put(Action.ALTERNATIVEROUTE, random.nextDouble());
        w3 = random.nextDouble();
        w4 = random.nextDouble();
        w5 = random.nextDouble();
    }

    /**
     * Learns from the given state first, then picks an action. Returns null when the state offers
     * no actions.
     */
    public Action dispatch(OccupancyConflictState state) {
        /* 1. Get the state and possible actions
         * 2. Get the set of weights for each action
         * 3. calculate q values and update weights for all actions
         * 4. select action with the minimum q value
         */
        List<Action> actions = state.getPossibleActions();

        for(Action action : actions) {
            // get the q value using current weights
            double q_output = getQValue(state, action, getWeights(action.getActionType()));
            // get the next state q value
            double q_next = getQNext(state, action);
            // Example with alpha 0.5 and lambda 0.9: q_output 10, punishment 30 and q_next 0 give
            // q_target 0.5*10 + 0.5*30 = 20, so deltaQ is 10.
            double q_target = (1 - alpha) * q_output + alpha * (action.calculatePunishment() + lambda * q_next);
            // Weights w3 to w5 are shared, so this update already changes the Q values of actions
            // visited later in this loop.
            updateWeights(state, action, q_target - q_output);
        }

        double minQ = Double.MAX_VALUE;
        Action actionWithMinQ = null;
        // Q values are recomputed because the loop above has changed the weights.
        for(Action action : actions) {
            double q = getQValue(state, action, getWeights(action.getActionType()));
            if (q < minQ) {
                minQ = q;
                actionWithMinQ = action;
            }
        }
        return actionWithMinQ;
    }

    /**
     * The action type must be one of the three Action constants. Any other key returns null from
     * the map, and unboxing it throws.
     */
    private double[] getWeights(int actionType) {
        double[] weights = new double[6];
        // according to the current action, get the respected set of weights
        weights[0] = w0Map.get(actionType);
        weights[1] = w1Map.get(actionType);
        weights[2] = w2Map.get(actionType);
        weights[3] = w3;
        weights[4] = w4;
        weights[5] = w5;
        return weights;
    }

    private double getQNext(OccupancyConflictState state, Action action) {
        double qNext = 0;
        List<OccupancyConflictState> nextStates = action.getNextStates();
        // With no next states the future term is zero, so the target rests on the punishment
        // alone.
        if (nextStates == null) {
            return qNext;
        }
        for(OccupancyConflictState nextState : nextStates) {
            // get the q value of next state by using the minimum q value in the feasible actions
            List<Action> nextActions = nextState.getPossibleActions();
            double minQ = Double.MAX_VALUE;
            for(Action nextAction : nextActions) {
                double q = getQValue(nextState, nextAction, getWeights(nextAction.getActionType()));
                if (q < minQ) {
                    minQ = q;
                }
            }
            qNext += minQ;
        }
        return qNext;
    }

    /**
     * Features are a bias of 1, the overlap type ordinal and the overlap seconds. Each unfavorable
     * attribute adds its delay reduction possibility, its conflict train count and its delay
     * seconds.
     */
    private double getQValue(OccupancyConflictState state, Action action, double[] weights) {
        double q = 0;
        q += weights[0] * 1;
        q += weights[1] * state.getOverlapType().ordinal();
        q += weights[2] * state.getOverlapingTime().getTotalSecond();
        List<TrainAttribute> unfavorableAttributes = action.getUnfavorableAttributes();
        for(TrainAttribute attribute: unfavorableAttributes) {
            q += weights[3] * attribute.getpossibilityReductionDelays();
            q += weights[4] * attribute.getNumberOfConflictTrains();
            q += weights[5] * attribute.getDelay().getTotalSecond();
        }
        return q;
    }

    /**
     * Gradient step with rate u. Example: u 0.1, deltaQ 10 and a 120 s overlap add 0.1*10*120 =
     * 120 to this action's w2.
     */
    private void updateWeights(OccupancyConflictState state, Action action, double deltaQ) {
        w0Map.put(action.getActionType(), w0Map.get(action.getActionType()) + u * deltaQ * 1);
        w1Map.put(action.getActionType(), w1Map.get(action.getActionType()) + u * deltaQ * state.getOverlapType().ordinal());
        w2Map.put(action.getActionType(), w2Map.get(action.getActionType()) + u * deltaQ * state.getOverlapingTime().getTotalSecond());
        List<TrainAttribute> unfavorableAttributes = action.getUnfavorableAttributes();
        for(TrainAttribute attribute: unfavorableAttributes) {
            w3 += u * deltaQ * attribute.getpossibilityReductionDelays();
            w4 += u * deltaQ * attribute.getNumberOfConflictTrains();
            w5 += u * deltaQ * attribute.getDelay().getTotalSecond();
        }
    }

    /** Each action has a specific w0 */
    private static Map<Integer, Double> w0Map = new HashMap<>();
    /** Each action has a specific w1 */
    private static Map<Integer, Double> w1Map = new HashMap<>();
    /** Each action has a specific w2 */
    private static Map<Integer, Double> w2Map = new HashMap<>();
    /** Weight w3, shared by all actions */
    private static double w3;
    /** Weight w4, shared by all actions */
    private static double w4;
    /** Weight w5, shared by all actions */
    private static double w5;

    /**
     * alpha blends the old and new estimates, lambda discounts the next state, and u is the weight
     * step size.
     */
    private final double alpha = 0.5;
    private final double lambda = 0.9;
    private final double u = 0.1;
}
