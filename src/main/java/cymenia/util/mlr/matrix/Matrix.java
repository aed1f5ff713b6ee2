package cymenia.util.mlr.matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * A matrix of doubles stored as a list of rows; rows can be appended.
 */
public class Matrix {

	/**
	 * @param rows the rows, all of the same length
	 */
	public Matrix(List<double[]> rows) {
		// Copies the list but not the row arrays, so changes to a passed array show here.
		this.rows = new ArrayList<double[]>(rows);
	}

	public void appendeRow(double[] row) {
		rows.add(row);
	}

	public int getNrows() {
		return rows.size();
	}

	public int getNcols() {
		// The column count is read from the first row only.
		return rows.isEmpty() ? 0 : rows.get(0).length;
	}

	public double getValueAt(int row, int col) {
		return rows.get(row)[col];
	}

	private final List<double[]> rows;
}
