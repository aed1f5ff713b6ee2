/*
 * Checks that MultiLinear fits y = b0 + b1 x1 + b2 x2 by least squares, returning the intercept in
 * the first row. It also checks that collinear inputs make calculate throw NoSquareException.
 */
package cymenia.util.mlr.regression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import cymenia.util.mlr.matrix.Matrix;
import cymenia.util.mlr.matrix.NoSquareException;

class MultiLinearTest {

	@Test
	void recoversInterceptFirstThenCoefficients() throws NoSquareException {
		double[][] x = { { 1, 4 }, { 2, 1 }, { 3, 7 }, { 5, 2 }, { 8, 3 } };
		Matrix mx = new Matrix(new ArrayList<double[]>());
		Matrix my = new Matrix(new ArrayList<double[]>());
		for (double[] r : x) {
			mx.appendeRow(r);
			// y = 2 + 3 x1 − 0.5 x2 exactly; for example, row (1, 4) gives 3. With no noise, the
			// fit must recover each coefficient within 1e-9.
			my.appendeRow(new double[] { 2.0 + 3.0 * r[0] - 0.5 * r[1] });
		}
		Matrix b = new MultiLinear(mx, my).calculate();
		// Three rows for two input columns, because the fit adds the intercept itself.
		assertEquals(3, b.getNrows());
		assertEquals(2.0, b.getValueAt(0, 0), 1e-9);
		assertEquals(3.0, b.getValueAt(1, 0), 1e-9);
		assertEquals(-0.5, b.getValueAt(2, 0), 1e-9);
	}

	/** Dependent columns: the callers catch the exception and keep their weights instead of taking NaN. */
	@Test
	void singularDataThrows() {
		// In every row the second column is twice the first.
		List<double[]> x = List.of(new double[] { 1, 2 }, new double[] { 2, 4 }, new double[] { 3, 6 }, new double[] { 4, 8 });
		List<double[]> y = List.of(new double[] { 1 }, new double[] { 2 }, new double[] { 3 }, new double[] { 4 });
		assertThrows(NoSquareException.class, () -> new MultiLinear(new Matrix(x), new Matrix(y)).calculate());
	}
}
