// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps what it is
// given and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    Texture2D[] textures = new Texture2D[1];
    PolygonMode polygonMode;
    CompositingMode compositingMode;

    public void setTexture(int index, Texture2D texture) {
        // Holds only unit 0, unlike M3G, which takes any supported texture unit.
        textures[index] = texture;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }
}
