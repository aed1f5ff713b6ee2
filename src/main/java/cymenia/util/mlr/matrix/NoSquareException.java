package cymenia.util.mlr.matrix;

/**
 * Thrown when a matrix that must be square and invertible is not.
 */
public class NoSquareException extends Exception {

	/**
	 * Also thrown for unequal row counts and for singular systems.
	 */
	public NoSquareException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
