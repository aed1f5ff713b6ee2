package cymenia.util.random;

import java.util.Random;

/**
 * Draws Weibull distributed values by inverse transform sampling.
 */
public class InverseTransformerWeibull {

	/**
	 * @param scale the scale parameter (lambda)
	 * @param shape the shape parameter (k)
	 * @param probability the probability that a value is drawn at all; otherwise it is 0
	 * @param seed seed of the random generator, the same seed gives the same values
	 * @param size number of values
	 * @return size values, each 0 with probability 1 - probability, else scale (-ln(1 - u))^(1 / shape)
	 */
	public static double[] generateWithProbability(double scale, double shape, double probability, int seed, int size) {
		Random random = new Random(seed);
		double[] values = new double[size];
		for (int i = 0; i < size; i++) {
			// A kept value takes two draws and a zero takes one, so a new probability shifts every
			// later value for the same seed.
			if (random.nextDouble() < probability) {
				// 1 - u lies in (0, 1], so the logarithm is finite. A shape of 1 gives the
				// exponential distribution with mean scale.
				values[i] = scale * Math.pow(-Math.log(1.0 - random.nextDouble()), 1.0 / shape);
			}
		}
		return values;
	}

	private InverseTransformerWeibull() {
	}
}
