// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps what it is
// given and draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    boolean depthWrite = true;
    float alphaThreshold;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    /**
     * No range check here, unlike M3G, which throws outside 0 to 1.
     */
    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }
}
