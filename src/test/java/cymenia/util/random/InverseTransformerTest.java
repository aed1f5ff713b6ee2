/*
 * Checks the exponential and Weibull inverse-transform samplers, which take a seed, a sample count
 * and a probability that a delay occurs. The tests cover the share of zero values, repeatability
 * for one seed, and the means that show the parameter meaning and order.
 */
package cymenia.util.random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class InverseTransformerTest {

	/**
	 * 100000 samples keep the sampling error of the shares and means well inside the tolerances
	 * used.
	 */
	private static final int N = 100000;

	@Test
	void zeroShareIsOneMinusProbability() {
		double[] exp = InverseTransformerExponential.generateWithProbability(60.0, 0.3, 7, N);
		double[] wei = InverseTransformerWeibull.generateWithProbability(60.0, 1.5, 0.3, 7, N);
		// With a delay probability of 0.3, about 70 % of the values must be zero, within 0.01.
		assertEquals(0.7, Arrays.stream(exp).filter(v -> v == 0).count() / (double) N, 0.01);
		assertEquals(0.7, Arrays.stream(wei).filter(v -> v == 0).count() / (double) N, 0.01);
	}

	@Test
	void sameSeedSameValues() {
		// The same seed and arguments must produce identical arrays.
		assertArrayEquals(InverseTransformerExponential.generateWithProbability(60.0, 0.5, 3, 50),
				InverseTransformerExponential.generateWithProbability(60.0, 0.5, 3, 50));
		assertArrayEquals(InverseTransformerWeibull.generateWithProbability(60.0, 2.0, 0.5, 3, 50),
				InverseTransformerWeibull.generateWithProbability(60.0, 2.0, 0.5, 3, 50));
	}

	/** The exponential parameter is the mean delay (DistributionDefinition passes seconds of the mean). */
	@Test
	void exponentialMeanIsParameter() {
		double[] v = InverseTransformerExponential.generateWithProbability(120.0, 1.0, 11, N);
		// An exponential with mean 120 s also has a standard deviation of 120 s, so the standard
		// error over N is about 0.38 s. The 2.0 s tolerance is about five of those.
		assertEquals(120.0, Arrays.stream(v).average().getAsDouble(), 2.0);
	}

	/** Scale then shape: scale 10, shape 2 has the mean 10 Gamma(1.5) = 8.862; swapped it would be 1.77. */
	@Test
	void weibullTakesScaleThenShape() {
		double[] v = InverseTransformerWeibull.generateWithProbability(10.0, 2.0, 1.0, 11, N);
		assertEquals(8.862, Arrays.stream(v).average().getAsDouble(), 0.1);
	}
}
