package cymenia.util.random;

/**
 * The probability distributions that disturbances are drawn from.
 */
public enum DistributionType {
	/**
	 * Each value has a matching InverseTransformer class in this package.
	 */
	EXPONENTIAL, WEIBULL
}
