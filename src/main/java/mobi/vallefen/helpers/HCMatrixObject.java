/*
 * Wraps a Matrix from the helper matrix library and adds fixed-size construction, element access
 * and arithmetic. Each arithmetic method builds a fresh object and then swaps in the computed
 * matrix, so it never alters its operands and the caller owns the result. Shape checks differ: sub
 * and sub2 return the untouched new object when shapes differ, while add and mul hand the operands
 * straight to the library.
 */
package mobi.vallefen.helpers;

import mobi.vallefen.helpers.matrixLib.Matrix;

public class HCMatrixObject {
    private int rows;
    private int columns;
    public Matrix matrix;

    public HCMatrixObject(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        matrix = new Matrix(rows, columns);
    }

    /**
     * The matrix is replaced only when it has at least one row and tab matches its row and column
     * counts; otherwise the call is silently ignored. Reading tab[0] is safe because tab's length
     * already equals a positive row count.
     */
    void setMatrix(double[][] tab){
        if(matrix.getRowDimension()>0){
            // check array dimensions

            if(tab.length == matrix.getRowDimension() && tab[0].length == matrix.getColumnDimension())
                matrix = new Matrix(tab);
        }
    }

    HCMatrixObject  transpose(){
        HCMatrixObject s = new HCMatrixObject(rows, columns);
        s.matrix = matrix.transpose();
        return s;
    }

    static HCMatrixObject mul(HCMatrixObject a, HCMatrixObject b){
        Matrix r = a.matrix.times(b.matrix);
        HCMatrixObject s = new HCMatrixObject(r.getRowDimension(),r.getColumnDimension());
        s.matrix = r;
        return s;
    }

    static HCMatrixObject add(HCMatrixObject a, HCMatrixObject b){
        HCMatrixObject s = new HCMatrixObject(a.rows, a.columns);
        s.matrix = a.matrix.plus(b.matrix);
        return s;
    }

    HCMatrixObject inverseMatrix(){
        HCMatrixObject s = new HCMatrixObject(rows, columns);
        s.matrix = matrix.inverse();
            return s;
    }

    static HCMatrixObject sub(HCMatrixObject a, HCMatrixObject b){
        HCMatrixObject s = new HCMatrixObject(a.rows, a.columns);
        if(a.rows == b.rows && a.columns == b.columns) {
            for(int i=0; i< a.matrix.getRowDimension();i++)
                for(int j=0; j < a.matrix.getColumnDimension(); j++) {
                    // Subtracts entry by entry: 3 at (0,0) minus 1 stores 2.
                    s.matrix.set(i, j, a.matrix.get(i, j) - b.matrix.get(i, j)
                    );
                }
        }
        return s;
    }

    static HCMatrixObject getIdentityMatrix(int size){
        HCMatrixObject s = new HCMatrixObject(size, size);
        for(int i=0; i<size; i++){
            for(int j=0;j<size;j++){
                // Only diagonal entries are set to 1; the others keep whatever the new Matrix
                // held.
                if(i == j)
                    s.matrix.set(i, j, 1.);
            }
        }
        return s;
    }

    // Add an element to the position i,j

    public void addElement(int i, int j, double value){
        if(matrix.getRowDimension() >i && matrix.getColumnDimension() > j){
            matrix.set(i, j, value);
        }
    }

    // get an element from the position i,j

    public double getElement(int i, int j){
        // Negative or out-of-range indices give 0 instead of an exception, so a returned 0 can
        // also mean a miss.
        if(i >= 0 && j >= 0 && matrix.getRowDimension() > i && matrix.getColumnDimension() >j){
            return matrix.get(i, j);
        }
        return 0;
    }

    public String printMatrix(){
        StringBuilder s = new StringBuilder();
        for(int i=0; i<matrix.getRowDimension(); i++){
            for(int j=0; j<matrix.getColumnDimension();j++){
                // Entries go out row by row, each preceded by a tab, with no row separator:
                // [[1,2],[3,4]] gives \t1.0\t2.0\t3.0\t4.0.
                s.append("\t").append(matrix.get(i, j));
            }
        }
        return s.toString();
    }

    static HCMatrixObject sub2(HCMatrixObject a, HCMatrixObject b){
        HCMatrixObject s = new HCMatrixObject(a.rows,a.columns);
        if(a.rows == b.rows && a.columns==b.columns){
            s.matrix = a.matrix.minus(b.matrix);
        }
        return  s;
    }
}
