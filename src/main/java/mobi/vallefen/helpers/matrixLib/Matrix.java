/*
 * Holds its values in a private row-major array that only set changes. Constructors copy or zero
 * it, and each arithmetic method checks sizes and then fills a newly allocated result. inverse
 * works on a copy and applies every row step to an identity matrix alongside it, which ends as the
 * inverse.
 */
package mobi.vallefen.helpers.matrixLib;

/**
 * Dense matrix of doubles with the operations the Kalman filter needs. Every operation returns a
 * new matrix and leaves its operands unchanged.
 */
public class Matrix {
    private final int rows;
    private final int columns;
    private final double[][] data;

    /**
     * A rows x columns matrix of zeros.
     */
    public Matrix(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        this.data = new double[rows][columns];
    }

    /**
     * Copies the array; every row must be as long as the first one.
     */
    public Matrix(double[][] values) {
        // An empty array gives a 0 x 0 matrix; a null row throws NullPointerException.
        this(values.length, values.length > 0 ? values[0].length : 0);
        for (int i = 0; i < rows; i++) {
            if (values[i].length != columns) {
                throw new IllegalArgumentException("All rows must have the same length.");
            }
            System.arraycopy(values[i], 0, data[i], 0, columns);
        }
    }

    public int getRowDimension() {
        return rows;
    }

    public int getColumnDimension() {
        return columns;
    }

    /**
     * No bounds checks of its own: a bad index throws ArrayIndexOutOfBoundsException from the
     * array.
     */
    public double get(int i, int j) {
        return data[i][j];
    }

    public void set(int i, int j, double value) {
        data[i][j] = value;
    }

    public Matrix transpose() {
        Matrix t = new Matrix(columns, rows);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                t.data[j][i] = data[i][j];
            }
        }
        return t;
    }

    public Matrix plus(Matrix b) {
        checkSameSize(b);
        Matrix s = new Matrix(rows, columns);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                s.data[i][j] = data[i][j] + b.data[i][j];
            }
        }
        return s;
    }

    public Matrix minus(Matrix b) {
        checkSameSize(b);
        Matrix s = new Matrix(rows, columns);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                s.data[i][j] = data[i][j] - b.data[i][j];
            }
        }
        return s;
    }

    public Matrix times(Matrix b) {
        if (columns != b.rows) {
            throw new IllegalArgumentException("Inner matrix dimensions must agree.");
        }
        Matrix p = new Matrix(rows, b.columns);
        for (int i = 0; i < rows; i++) {
            for (int k = 0; k < columns; k++) {
                double a = data[i][k];
                // Skips a zero factor, which adds nothing to the row for finite values, so sparse
                // matrices multiply faster.
                if (a == 0) continue;
                for (int j = 0; j < b.columns; j++) {
                    p.data[i][j] += a * b.data[k][j];
                }
            }
        }
        return p;
    }

    /**
     * Inverse of a square matrix by Gauss-Jordan elimination with partial pivoting. A singular
     * matrix throws a RuntimeException.
     */
    public Matrix inverse() {
        if (rows != columns) {
            throw new IllegalArgumentException("Matrix must be square.");
        }
        int n = rows;
        double[][] a = new double[n][];
        for (int i = 0; i < n; i++) {
            a[i] = data[i].clone();
        }
        Matrix inv = identity(n);
        double[][] b = inv.data;

        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                // Picks the largest absolute value in the column at or below the diagonal, which
                // keeps round-off small.
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            }
            // Only an exact zero counts as singular; a nearly singular matrix passes and gives
            // very large values.
            if (a[pivot][col] == 0) {
                throw new RuntimeException("Matrix is singular.");
            }
            double[] t = a[col]; a[col] = a[pivot]; a[pivot] = t;
            t = b[col]; b[col] = b[pivot]; b[pivot] = t;

            // The pivot is read before the loop because dividing the row sets a[col][col] to 1
            // partway through; f below is kept for the same reason. Example: for [[2,1],[4,3]] the
            // rows swap for pivot 4, and the steps end with the inverse [[1.5,-0.5],[-2,1]].
            double p = a[col][col];
            for (int j = 0; j < n; j++) {
                a[col][j] /= p;
                b[col][j] /= p;
            }
            for (int r = 0; r < n; r++) {
                double f = a[r][col];
                // Eliminates above as well as below the pivot, so after the last column a is the
                // identity.
                if (r == col || f == 0) continue;
                for (int j = 0; j < n; j++) {
                    a[r][j] -= f * a[col][j];
                    b[r][j] -= f * b[col][j];
                }
            }
        }
        return inv;
    }

    private static Matrix identity(int n) {
        Matrix m = new Matrix(n, n);
        for (int i = 0; i < n; i++) {
            m.data[i][i] = 1.0;
        }
        return m;
    }

    private void checkSameSize(Matrix b) {
        if (rows != b.rows || columns != b.columns) {
            throw new IllegalArgumentException("Matrix dimensions must agree.");
        }
    }
}
