// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps what it is
// given and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    boolean parallel;
    /** fovy (degrees for a perspective camera), aspect ratio, near and far. */
    final float[] projection = new float[4];

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        setProjection(true, fovy, aspectRatio, near, far);
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        setProjection(false, fovy, aspectRatio, near, far);
    }

    private void setProjection(boolean parallel, float fovy, float aspectRatio, float near, float far) {
        this.parallel = parallel;
        projection[0] = fovy;
        projection[1] = aspectRatio;
        projection[2] = near;
        projection[3] = far;
    }
}
