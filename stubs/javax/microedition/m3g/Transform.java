// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves: a 4x4 matrix in
// row-major order.
package javax.microedition.m3g;

public class Transform {

    final float[] matrix = new float[16];

    public Transform() {
        setIdentity();
    }

    public void set(float[] values) {
        // A short array throws ArrayIndexOutOfBoundsException here, unlike M3G, which throws
        // IllegalArgumentException.
        System.arraycopy(values, 0, matrix, 0, 16);
    }

    public void get(float[] values) {
        System.arraycopy(matrix, 0, values, 0, 16);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            matrix[i] = i % 5 == 0 ? 1.0F : 0.0F;
        }
    }

    /** This matrix times a translation by (x, y, z). */
    public void postTranslate(float x, float y, float z) {
        for (int row = 0; row < 4; row++) {
            int i = row * 4;
            matrix[i + 3] += matrix[i] * x + matrix[i + 1] * y + matrix[i + 2] * z;
        }
    }

    /** Gauss-Jordan elimination with partial pivoting; a singular matrix throws. */
    public void invert() {
        float[] a = new float[16];
        System.arraycopy(matrix, 0, a, 0, 16);
        setIdentity();
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0F) {
                throw new ArithmeticException("singular transform");
            }
            swapRows(a, col, pivot);
            swapRows(matrix, col, pivot);
            float scale = 1.0F / a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] *= scale;
                matrix[col * 4 + k] *= scale;
            }
            for (int row = 0; row < 4; row++) {
                float factor = a[row * 4 + col];
                if (row != col && factor != 0.0F) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= factor * a[col * 4 + k];
                        matrix[row * 4 + k] -= factor * matrix[col * 4 + k];
                    }
                }
            }
        }
    }

    private static void swapRows(float[] m, int r1, int r2) {
        for (int k = 0; k < 4; k++) {
            float t = m[r1 * 4 + k];
            m[r1 * 4 + k] = m[r2 * 4 + k];
            m[r2 * 4 + k] = t;
        }
    }
}
