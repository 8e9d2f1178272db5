// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps what it is
// given and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    float[] scale = { 1.0F, 1.0F, 1.0F };
    float[] orientation = { 0.0F, 0.0F, 0.0F, 1.0F };
    float[] translation = { 0.0F, 0.0F, 0.0F };

    public void getScale(float[] xyz) {
        System.arraycopy(scale, 0, xyz, 0, 3);
    }

    public void getOrientation(float[] angleAxis) {
        System.arraycopy(orientation, 0, angleAxis, 0, 4);
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    /** Translation times scale; the stand-in keeps no rotation. */
    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(translation[0], translation[1], translation[2]);
        for (int i = 0; i < 3; i++) {
            transform.matrix[i * 5] = scale[i];
        }
    }
}
