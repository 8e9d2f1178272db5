// Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps what it is
// given and draws nothing.
package javax.microedition.m3g;

/**
 * Keeps the bound target, camera and viewport; clear and render only check that a target is bound
 * and draw nothing, unlike JSR-184, which draws into the target.
 */
public class Graphics3D {

    private static Graphics3D instance;

    Object target;
    Camera camera;
    final Transform cameraTransform = new Transform();
    final int[] viewport = new int[4];

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("target already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform.set(transform.matrix);
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }

    public void render(Node node, Transform transform) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }

    public void resetLights() {
    }
}
