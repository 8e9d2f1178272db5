// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps what it is
// given and draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {

    /**
     * Made here, unlike M3G, whose Mesh takes its vertex buffer in the constructor.
     */
    final VertexBuffer vertexBuffer = new VertexBuffer();
    Appearance[] appearances = new Appearance[1];

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertexBuffer;
    }
}
