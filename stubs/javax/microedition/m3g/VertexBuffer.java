// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps what it is
// given and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    int defaultColor = 0xFFFFFFFF;

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
