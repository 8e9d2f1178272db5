// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps what it is
// given and draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_REPEAT = 241;

    final Image2D image;
    /**
     * Both start at 0 here, unlike M3G, which starts at FUNC_MODULATE and WRAP_REPEAT.
     */
    int blending;
    int wrapS;
    int wrapT;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }
}
