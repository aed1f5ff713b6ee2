package cymenia.util.random;

import java.util.Random;

/**
 * Draws exponentially distributed values by inverse transform sampling.
 */
public class InverseTransformerExponential {

	/**
	 * @param mean the mean of the distribution (1 / rate)
	 * @param probability the probability that a value is drawn at all; otherwise it is 0
	 * @param seed seed of the random generator, the same seed gives the same values
	 * @param size number of values
	 * @return size values, each 0 with probability 1 - probability, else -mean ln(1 - u)
	 */
	public static double[] generateWithProbability(double mean, double probability, int seed, int size) {
		Random random = new Random(seed);
		double[] values = new double[size];
		for (int i = 0; i < size; i++) {
			// A kept value takes two draws and a zero takes one, so a new probability shifts every
			// later value for the same seed.
			if (random.nextDouble() < probability) {
				// 1 - u lies in (0, 1], so the logarithm is finite and never positive.
				values[i] = -mean * Math.log(1.0 - random.nextDouble());
			}
		}
		return values;
	}

	private InverseTransformerExponential() {
	}
}
