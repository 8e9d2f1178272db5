// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps what it is
// given and draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    final int format;
    final Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        // A null image is accepted here, unlike M3G, which throws.
        this.image = image;
    }
}
