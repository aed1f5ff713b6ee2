/*
 * Estimates the cost of a dispatching action as a linear function of three inputs and tunes the
 * weights online so the estimate agrees with a bootstrapped target. getQValue computes the
 * estimate from getInputs and the target from calculateTargetQValue. It then repeatedly calls
 * tryUpdateWeights, which takes finite-difference derivatives from calculatPartialDerivative and
 * applies an RPROP-style step rule. The weights persist between calls, while lastWeights,
 * lastDerivatives and learningRates are reset at the start of every getQValue call.
 */
package cymenia.dispatching.reinforcement;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cymenia.dispatching.actions.Action;
import cymenia.dispatching.actions.ActionWithFCFS;
import cymenia.dispatching.actions.ActionWithFCLS;
import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.dispatching.conflict.PendingChain;
import cymenia.dispatching.conflict.PendingNode;
import cymenia.dispatching.conflict.TrainAttribute;
import cymenia.simulation.logs.DispatchingLogger;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.units.Time;

public class QCalculator {

	private TrainRunPredictor trainRunPredictor;
	private DispatchingLogger dispatchingLogger;

	// weights for inputs
	private double[] weights;

	// weights from last iteration
	private double[] lastWeights;
	// derivative from last iteration
	private double[] lastDerivatives;
	// learning rates for each weights
	private double[] learningRates;

	// array size
	private int size = 3;
	// discount rate
	private final double lambda = 0.9;

	/**
	 * Seeding Random with 1 makes the start weights, each in [0, 100), the same on every run.
	 */
	QCalculator(TrainRunPredictor trainRunPredictor, DispatchingLogger dispatchingLogger) {
		this.trainRunPredictor = trainRunPredictor;
		this.dispatchingLogger = dispatchingLogger;

		weights = new double[size];
		lastWeights = new double[size];
		lastDerivatives = new double[size];
		learningRates = new double[size];

		Random random = new Random(1);

		for (int i = 0; i < learningRates.length; i++) {
			weights[i] = random.nextDouble() * 100;
			lastWeights[i] = weights[i];
			lastDerivatives[i] = Double.NaN;
			learningRates[i] = 0.1;
		}
	}

	public double getQValue(Action action, Time time) {
		Conflict state = action.getConflict();

		// The backup lets a stalled tuning run be undone, so the weights left behind are either
		// converged ones or those from before this call.
		double[] weightsBackup = new double[size];
		System.arraycopy(weights, 0, weightsBackup, 0, size);

		// Resets the RPROP state so each call starts with step size 0.1 and takes the first-step
		// branch.
		for (int i = 0; i < learningRates.length; i++) {
			lastWeights[i] = weights[i];
			lastDerivatives[i] = Double.NaN;
			learningRates[i] = 0.1;
		}

		double qEstimate = estimateQValue(weights, getInputs(
				action));
		double qTarget = calculateTargetQValue(action, time, weights);

		if (qTarget == Double.MAX_VALUE) {
			// Guardrail: No possible next state
			return Double.MAX_VALUE;
		} else {
			// The target also depends on the weights, so both sides are recomputed after each
			// update. The loop ends once they are within one second, e.g. an estimate of 164.5
			// against a target of 165.
			while (Math.abs(qTarget - qEstimate) > 1) {
				boolean isWeightsUpdated = tryUpdateWeights(state, qTarget - qEstimate, action,
						time);
				if (isWeightsUpdated) {
					qEstimate = estimateQValue(weights, getInputs(action));
					qTarget = calculateTargetQValue(action, time, weights);
				} else {
					// Guardrail: No more updates of weights possible (to
					// avoid an endless possible loop)
					System.arraycopy(weightsBackup, 0, weights, 0, size);
					qEstimate = estimateQValue(weights, getInputs(action));
					break;
				}
			}
		}

		dispatchingLogger.log(time, dispatchingLogger.createWeightLog(time, state, action, weights));
		
		return qEstimate;
	}

	/**
	 * Dot product: with weights [10, 2, 5], an overlap of 30 s and 4 trains, the inputs [1, 30, 4]
	 * give 10 + 60 + 20 = 90.
	 */
	private double estimateQValue(double[] w, double[] x) {
		double q = 0;
		for (int i = 0; i < size; i++)
			q += w[i] * x[i];
		return q;
	}

	/**
	 * Predicted immediate pending time of the action's chain plus lambda times the cheapest
	 * estimated action over all consecutive root conflicts, e.g. 120 s and a best next estimate of
	 * 50 give 120 + 0.9 * 50 = 165. With no consecutive roots only the pending time counts. With
	 * no chain, Double.MAX_VALUE signals that no next state exists. The weights are a parameter so
	 * derivatives can evaluate perturbed weights.
	 */
	private double calculateTargetQValue(Action action, Time time, double[] weights) {
		PendingNode root = action.createPendingNode();
		PendingChain chain = trainRunPredictor.predictPendingChain(root);
		if (chain == null)
			return Double.MAX_VALUE;
		double q = chain.getTotalImmediatePendingTime().getTotalSecond();
		double consecutiveQ = Double.MAX_VALUE;

		List<PendingNode> consecutiveRoots = chain.getConsecutiveRootNodes();
		for (PendingNode consecutiveRoot : consecutiveRoots) {
			// Each consecutive root's conflict must be an OccupancyConflict or this cast fails.
			List<Action> nextActions = getPossibleActions(
					(OccupancyConflict) consecutiveRoot.getConflict());
			for (Action nextAction : nextActions) {
				double[] nextInputs = getInputs(nextAction);
				double qForNextAction = estimateQValue(weights, nextInputs);
				if (qForNextAction < consecutiveQ)
					consecutiveQ = qForNextAction;
			}
		}

		if (consecutiveQ != Double.MAX_VALUE)
			q += lambda * consecutiveQ;

		return q;
	}

	/**
	 * Input 0 is a constant bias and input 1 the action's overlap in seconds. Input 2 sums, over
	 * the trains the action disfavors, how many trains each could still conflict with.
	 */
	private double[] getInputs(Action action) {
		double x[] = new double[size];
		x[0] = 1;
		x[1] = action.getOverlapTime().getTotalSecond();
		
		for(TrainAttribute trainAttribute:action.getUnfavorableAttributes()) {
			x[2] = x[2] + trainRunPredictor.getPossibleConflictTrains(trainAttribute.getTrainSimulator()).size();
		}

		return x;
	}

	private List<Action> getPossibleActions(OccupancyConflict state) {
		List<Action> actions = new ArrayList<Action>();
		actions.add(new ActionWithFCFS(state));
		actions.add(new ActionWithFCLS(state));

		return actions;
	}

	/**
	 * Keeping its sign (or a first step) steps against the derivative and grows the rate by 1.2 up
	 * to 10 (0.1, 0.12, 0.144). A sign change restores the previous weight, halves the rate and
	 * zeroes the stored derivative, so the next step takes the zero-product branch, which steps
	 * without changing the rate. New weights apply only if some rate, derivative or stored weight
	 * changed, which is how getQValue detects a stall.
	 */
	private boolean tryUpdateWeights(Conflict state, double deltaQ, Action action, Time time) {
		final double increaseFactor = 1.2;
		final double decreaseFactor = 0.5;
		final double maxLearningRate = 10;
		final double minLearningRate = 0;

		double nextWeights[] = new double[size];
		boolean hasChanged = false;

		for (int i = 0; i < size; i++) {
			double lastDerivative = lastDerivatives[i];
			double lastWeight = lastWeights[i];
			double lastLearningRate = learningRates[i];

			double derivative = calculatPartialDerivative(i, deltaQ, action, time);

			if (Double.isNaN(lastDerivatives[i])) {// first time of weight update
													// in RPROP
				nextWeights[i] = weights[i] - learningRates[i] * derivative;
				learningRates[i] = Math.min(learningRates[i] * increaseFactor, maxLearningRate);
				lastDerivatives[i] = derivative;
			} else if (lastDerivatives[i] * derivative > 0) {
				// derivative with the same sign -> increase learning rate, no
				// weight backup
				nextWeights[i] = weights[i] - learningRates[i] * derivative;
				learningRates[i] = Math.min(learningRates[i] * increaseFactor, maxLearningRate);
				lastDerivatives[i] = derivative;
			} else if (lastDerivatives[i] * derivative < 0) {
				// sign change from + to - or - to + -> backup weight and
				// decrease learning rate
				nextWeights[i] = lastWeights[i];
				learningRates[i] = Math.max(learningRates[i] * decreaseFactor, minLearningRate);
				lastDerivatives[i] = 0;
			} else if (lastDerivatives[i] * derivative == 0) {
				// last derivative = 0 -> learning rate remain unchanged, weight
				// update
				nextWeights[i] = weights[i] - learningRates[i] * derivative;
				lastDerivatives[i] = derivative;
			}

			// A NaN derivative aborts the whole update with no weight applied, and getQValue then
			// restores its backup.
			if (Double.isNaN(lastDerivatives[i] * derivative))
				return false;
			else if (lastDerivative != lastDerivatives[i] || lastWeight != lastWeights[i]
					|| lastLearningRate != learningRates[i]) {
				hasChanged = true;
			}

			lastWeights[i] = weights[i];
		}

		if (hasChanged) {
			System.arraycopy(nextWeights, 0, weights, 0, size);
			return true;
		} else
			return false;
	}

	/**
	 * Forward difference of the cost 0.5 * (target - estimate)^2, nudging only this weight by its
	 * own current learning rate. The target is recomputed with the nudged weights because it
	 * depends on them through its next-action term.
	 */
	private double calculatPartialDerivative(int indexOfWeight, double deltaQ, Action action,
			Time time) {
		double cost = 0.5 * Math.pow(deltaQ, 2);

		double[] deltaWeights = new double[size];
		System.arraycopy(weights, 0, deltaWeights, 0, size);
		double deltaWeight = learningRates[indexOfWeight];

		deltaWeights[indexOfWeight] = deltaWeights[indexOfWeight] + deltaWeight;

		double qEstimateDelta = estimateQValue(deltaWeights, getInputs(
				action));
		double qTargetDelta = calculateTargetQValue(action, time, deltaWeights);
		double costDelta = 0.5 * Math.pow(qTargetDelta - qEstimateDelta, 2);

		return (costDelta - cost) / deltaWeight;
	}

}
