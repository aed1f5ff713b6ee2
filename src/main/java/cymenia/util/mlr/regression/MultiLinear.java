package cymenia.util.mlr.regression;

import java.util.ArrayList;
import java.util.List;

import cymenia.util.mlr.matrix.Matrix;
import cymenia.util.mlr.matrix.NoSquareException;

/**
 * Multiple linear regression Y = b0 + b1 x1 + ... + bn xn by least squares.
 */
public class MultiLinear {

	/**
	 * @param x one row per observation, one column per variable
	 * @param y one row per observation, one column
	 */
	public MultiLinear(Matrix x, Matrix y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Solves the normal equations (A'A) b = A'y, A being x with a leading column of ones.
	 * 
	 * @return the coefficients as a column: the intercept first, then one per column of x
	 * @throws NoSquareException if the rows of x and y differ or A'A is singular (too few or
	 *             dependent observations)
	 */
	public Matrix calculate() throws NoSquareException {
		int n = x.getNrows();
		int m = x.getNcols() + 1;
		if (y.getNrows() != n) {
			throw new NoSquareException("X has " + n + " rows, Y has " + y.getNrows());
		}
		// the augmented system [A'A | A'y]
		double[][] s = new double[m][m + 1];
		for (int r = 0; r < n; r++) {
			double yr = y.getValueAt(r, 0);
			for (int i = 0; i < m; i++) {
				double ai = i == 0 ? 1.0 : x.getValueAt(r, i - 1);
				for (int j = 0; j < m; j++) {
					// Each observation adds its products. For x = (2) and y = 5 it adds 1, 2, 2
					// and 4 to A'A and 5 and 10 to A'y.
					s[i][j] += ai * (j == 0 ? 1.0 : x.getValueAt(r, j - 1));
				}
				s[i][m] += ai * yr;
			}
		}
		// Gauss-Jordan elimination with partial pivoting; a pivot tiny against the largest entry means singular
		double scale = 0;
		for (int i = 0; i < m; i++) {
			// The scale is taken once from the diagonal before elimination, so the threshold stays
			// fixed.
			scale = Math.max(scale, Math.abs(s[i][i]));
		}
		for (int c = 0; c < m; c++) {
			int pivot = c;
			for (int r = c + 1; r < m; r++) {
				if (Math.abs(s[r][c]) > Math.abs(s[pivot][c])) {
					pivot = r;
				}
			}
			// With no observations, m is 1 and both scale and the pivot are 0, so this throws.
			if (Math.abs(s[pivot][c]) <= EPSILON * scale) {
				throw new NoSquareException("singular normal matrix");
			}
			double[] tmp = s[c];
			s[c] = s[pivot];
			s[pivot] = tmp;
			for (int r = 0; r < m; r++) {
				if (r != c) {
					double f = s[r][c] / s[c][c];
					// The pivot row is zero left of c, so the update starts at column c.
					for (int k = c; k <= m; k++) {
						s[r][k] -= f * s[c][k];
					}
				}
			}
		}
		List<double[]> b = new ArrayList<double[]>();
		for (int i = 0; i < m; i++) {
			// After Gauss-Jordan only the diagonal remains, so each coefficient is its right side
			// divided by its pivot.
			b.add(new double[] { s[i][m] / s[i][i] });
		}
		return new Matrix(b);
	}

	private static final double EPSILON = 1e-12;
	private final Matrix x;
	private final Matrix y;
}
