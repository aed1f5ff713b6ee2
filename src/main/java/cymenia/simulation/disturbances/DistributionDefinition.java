/*
 * Describes a random distribution (exponential or Weibull), a probability and the distribution's
 * parameters, and samples arrays of disturbance durations from it. The static factories build the
 * parameter list in the order createDisturbanceDuration expects, and the constructor records it.
 * createDisturbanceDuration then picks the matching inverse transformer by type, caps each sample
 * at maxDisturbanceInSecond and wraps it in a Duration.
 */
package cymenia.simulation.disturbances;

import java.util.ArrayList;
import java.util.List;

import cymenia.units.Duration;
import cymenia.util.random.DistributionType;
import cymenia.util.random.InverseTransformerExponential;
import cymenia.util.random.InverseTransformerWeibull;

public class DistributionDefinition {
	
	//Member class field
	private DistributionType type;
	private double probability;	
	/**
	 * Stored as passed in, not copied, and returned as is by getParameters; exponential expects
	 * one entry (the mean in seconds), Weibull two (alpha, then beta).
	 */
	private List<Double> parameters;
	/**
	 * Only filled for EXPONENTIAL, with the single cap value; for other types it stays null, so
	 * getMaxParameter applies only to exponential definitions.
	 */
	private List<Double> maxParameters;
	
	/**
	 * Upper bound in seconds on every sampled duration, shared by all instances and not final; a
	 * sample of 5000 s becomes 3600 s.
	 */
	public static double maxDisturbanceInSecond = 1 * 3600.0; //1hour
	
	public static DistributionDefinition getExpotentialInstance(double probability, Duration meanDelays) {
		java.util.List<Double> parameters = new java.util.ArrayList<Double>();
		parameters.add(meanDelays.getTotalSecond());
		return new DistributionDefinition(DistributionType.EXPONENTIAL, probability, parameters);
	}
	
	public static DistributionDefinition getWeibullInstance(double probability, double alpha, double beta) {
		java.util.List<Double> parameters = new java.util.ArrayList<Double>();
		parameters.add(alpha);
		parameters.add(beta);
		return new DistributionDefinition(DistributionType.WEIBULL, probability, parameters);
	}
	
	public DistributionType getType() {
		return type;
	}
	public double getProbability() {
		return probability;
	}
	
	public final List<Double> getParameters() {
		return parameters;
	}

	public final double getMaxParameter(int parameterIndex) {
		return maxParameters.get(parameterIndex);
	}
	
	//Constructor
	public DistributionDefinition(DistributionType distributionType, double probabilityUsedInDistribution, List<Double> distributionParameters) {
		this.type = distributionType;
		this.probability = probabilityUsedInDistribution;
		this.parameters = distributionParameters;
		
		switch (type) {
		case EXPONENTIAL:
			maxParameters = new ArrayList<Double>();
			maxParameters.add(maxDisturbanceInSecond);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns size durations, one per simulation run, drawn with the given seed; returns null when
	 * the type has no sampler here or the parameter count does not match it.
	 */
	public Duration[] createDisturbanceDuration(int size, int seedBase) {
		Duration[] disturbances = null;
		
		switch (type) {
		case EXPONENTIAL:
			if (parameters.size() == 1) {
				double[] random = InverseTransformerExponential.generateWithProbability(
						parameters.get(0), probability, seedBase, size);
				disturbances = new Duration[size];
				for (int i = 0; i < size; i++) {
					disturbances[i] = Duration.fromTotalSecond(
							Math.min(maxDisturbanceInSecond, random[i]));
				}
			}
			break;
		case WEIBULL:
			if (parameters.size() == 2) {
				double[] random = InverseTransformerWeibull.generateWithProbability(
						parameters.get(0), parameters.get(1), probability, seedBase, size);
				disturbances = new Duration[size];
				for (int i = 0; i < size; i++) {
					disturbances[i] = Duration.fromTotalSecond(
							Math.min(maxDisturbanceInSecond, random[i]));
				}
			}
		default:
			break;
		}
		return disturbances;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DistributionDefinition [type=" + type + ", probability=" + probability + ", parameters= ");
		for (Double p: parameters) {
			sb.append(p);
			sb.append (" ,");
		}
		sb.append("]");
		return sb.toString();
	}


}
