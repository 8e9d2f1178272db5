import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * Per-frame renderer and camera controller. Owns the {@link Graphics3D} lifecycle for each frame,
 * provides a view-cone test, and drives perspective-camera placement via {@link #setPerspective}
 * and {@link #lookAt}.
 *
 * <p>Usage: call {@link #initSize(int, int)} once at startup, then for each frame call
 * {@link #render()} or {@link #beginRender()} and {@link #endRender()}.
 */
public final class Renderer
{
    /** scratch for look-at and camera placement */
    private static final Orientation tmpMatrix = new Orientation();
    private static final Vector3 tmpVecA = new Vector3();
    private static final Vector3 tmpVecB = new Vector3();

    /** the single renderer instance */
    public static final Renderer instance = new Renderer();

    /**
     * Nothing in this class reads or writes frameCount.
     */
    public static int frameCount;
    /** current clipping rectangle (screen-space, in pixels) */
    public static int clipX, clipY, clipWidth, clipHeight;
    /** current viewport rectangle (screen-space, in pixels) */
    public static int viewportX, viewportY, viewportWidth, viewportHeight;

    /** number of registered nodes in each slot (indexed by ModelNode.mode) */
    private int[] activeCounts;
    /** per-slot node arrays; slot n holds activeCounts[n] nodes */
    private Object[][] slotNodes;

    /** number of nodes in {@link #stack} */
    private int stackSize;
    /** nodes linked together by {@link #linkActive} */
    private Object[] stack = new Object[8];

    /** reusable temporaries for lookAt */
    private Vector3 tmpA = new Vector3();
    private Vector3 tmpB = new Vector3();
    /** normalized view axis set by lookAt */
    public Vector3 target = new Vector3();
    /** camera position set by lookAt */
    public Vector3 eye = new Vector3();
    /** true while graphics3D is bound to a target */
    private boolean targetBound;

    /** view-cone state used by isInView */
    private float fovHalf;
    private float cosFov;
    private float sinFov;

    /** JSR-184 graphics context */
    public static Graphics3D graphics3D;
    /** background that clears only the depth buffer */
    private Background background;
    /** perspective camera and its transform */
    private Camera camera;
    private Transform cameraTransform;
    /** parallel camera and its transform */
    private Camera orthoCamera;
    private Transform orthoTransform;

    /**
     * initialize the renderer singleton for the given viewport size;
     * call once at startup before any frames are rendered
     *
     * @param w screen width in pixels
     * @param h screen height in pixels
     */
    public static final void initSize (int w, int h) {
        instance.initRenderer(w, h);
    }

    /**
     * The private constructor keeps instance as the only Renderer.
     */
    private Renderer ()
    {
        background = new Background();
        camera = new Camera();
        cameraTransform = new Transform();
        orthoCamera = new Camera();
        orthoTransform = new Transform();

        // Four slots are fixed here, so ModelNode.mode must be in the range 0 to 3.
        activeCounts = new int[4];
        slotNodes = new Object[4][];

        for (int ii = 0; ii < 4; ii++) {
            slotNodes[ii] = new Object[8];
        }
    }

    /** add a node to its slot's list and mark it active */
    public final void push (ModelNode node)
    {
        int slot = node.mode;
        // MathUtil.insertAt may return a different array, so the slot reference is reassigned.
        slotNodes[slot] = MathUtil.insertAt(slotNodes[slot], activeCounts[slot]++, node);
        node.locked = true;
    }

    /** remove a node from its slot's list and mark it inactive */
    public final void pop (ModelNode node)
    {
        int slot = node.mode;
        slotNodes[slot] = MathUtil.removeAt(slotNodes[slot], activeCounts[slot]--, node);
        node.locked = false;
    }

    /** remove every registered node from every slot */
    public final void clearAll ()
    {
        for (int ii = 0; ii < 4; ii++) {
            int ns = activeCounts[ii];
            Object[] oa = slotNodes[ii];
            // Popping backwards removes the last node each time, so the indices still to be
            // visited stay valid.
            for (int jj = ns - 1; jj >= 0; jj--) {
                pop((ModelNode)oa[jj]);
            }
        }
    }

    /**
     * rebuild the active-node linked list from the stack,
     * filtering to only enabled nodes
     */
    public final void linkActive ()
    {
        // The list is built from the back so it ends up in stack order. The head, active, is only
        // local, so the result is reachable only through each node's next field.
        ListNode node;
        ListNode active = null;

        for (int ii = stackSize - 1; ii >= 0; ii--) {
            node = (ListNode)stack[ii];

            if (node.enabled) {
                node.next = active;
                active = node;
            }
        }
    }

    /** set the clipping rectangle for the 3D pass */
    public final void setClip (int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    /** set the viewport rectangle */
    public final void setViewport (int x, int y, int w, int h)
    {
        viewportX = x;
        viewportY = y;
        viewportWidth = w;
        viewportHeight = h;
    }

    /** update every registered node that is visible */
    public final void updateItems ()
    {
        int ns, ii, jj;
        Object[] suba;
        ModelNode node;

        for (jj = 0; jj < 4; jj++) {
            ns = activeCounts[jj];

            suba = slotNodes[jj];

            for (ii = 0; ii < ns; ii++) {
                if ((node = (ModelNode)suba[ii]) != null) {
                    if (node.visible) {
                        node.apply();
                    }
                }
            }
        }
    }

    /** combine begin/update/end into a single call for simple single-pass rendering */
    public final void render ()
    {
        try {
            beginRender();
            updateItems();
        } catch (Exception e) {

            // ignore error
        } finally {
            // releaseTarget runs even when beginRender or an update failed. This keeps Graphics3D
            // from staying bound across frames.
            endRender();
        }
    }

    private void computeFov (float fov, float zmin, float zmax, float ratio)
    {
        // The near-plane half height is dy and the half width is dx = ratio * dy. A single cone
        // half-angle is derived from their average.
        float dy = zmin * (float)Math.tan(0.5f * fov);
        float dx = ratio * dy;

        // average of the vertical and horizontal extents
        float halfExtent = (dy + dx) / 2.0f;

        // fov is in radians, as Math.tan expects; the camera receives it in degrees.
        fovHalf = MathUtil.atan2(halfExtent, zmin);

        sinFov = (float)Math.sin(fovHalf);
        cosFov = (float)Math.cos(fovHalf);
    }

    /** tests a sphere of radius {@code r} at {@code p} against the view cone */
    public final boolean isInView (Vector3 p, float r)
    {
        Vector3 eye = this.eye;
        Vector3 dir = tmpVecA; dir.set(target);
        Vector3 dst = tmpVecB; dst.subtract(p, eye);

        // Moving the point back along the view axis by r / sinFov turns the sphere test into a
        // point test against the same cone.
        dst.scaleAdd(dir, r / sinFov, dst);

        float dot;

        if ((dot = dir.dot(dst)) < 0) {
            return false;
        }

        // Comparing squared values avoids a square root. The earlier sign check keeps the squaring
        // valid.
        if (dot * dot < (cosFov * cosFov) * dst.dot(dst)) {
            return false;
        }

        return true;
    }

    private void initRenderer (int w, int h)
    {
        graphics3D = Graphics3D.getInstance();

        // prepare cameras
        orthoCamera.setParallel(1.0f, 1.0f, -1.0f, 1.0f);
        orthoTransform.setIdentity();
        orthoTransform.postTranslate(-0.5f, -0.5f, 0.0f);
        // Inverting the transform makes it a view matrix that maps the unit square [0, 1] to the
        // parallel camera's centred volume.
        orthoTransform.invert();

        // prepare render bg
        background.setDepthClearEnable(true);
        // Only depth is cleared, so whatever 2D content is already drawn stays under the 3D pass.
        background.setColorClearEnable(false);

        // initial render states
        setClip(0, 0, w, h);
        setViewport(0, 0, w, h);
    }

    public final void resetLights ()
    {
        graphics3D.resetLights();
    }

    public final void beginRender ()
    {
        Graphics g = GMIDlet.graphics;

        try {
            // reset translation and clip
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            // setClip replaces any leftover clip, and clipRect then intersects it with the same
            // rectangle.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(clipX, clipY, clipWidth, clipHeight);

            // bind the 2D target with depth buffer and no hints
            graphics3D.bindTarget(g, true, 0);

            // This flag lets lookAt push camera changes into an active frame.
            targetBound = true;

            // hook up camera
            graphics3D.setCamera(camera, cameraTransform);

            // hook up the vp
            graphics3D.setViewport(viewportX, viewportY, viewportWidth, viewportHeight);

            // always clear zbuf, never clear colour
            graphics3D.clear(background);

        } catch (Exception e) {

            // ignore
        }
    }

    public final void endRender ()
    {
        graphics3D.releaseTarget();

        targetBound = false;
    }

    public final void setPerspective (float fov, float dmin, float dmax)
    {
        // The viewport must be set first. A viewportHeight of zero makes the aspect infinite or
        // NaN.
        float aspect = (float)viewportWidth / viewportHeight;
        float fovDegrees = (float)Math.toDegrees(fov);

        camera.setPerspective(fovDegrees, aspect, dmin, dmax);
        computeFov(fov, dmin, dmax, aspect);
    }

    public final void lookAt (Vector3 eye, Vector3 target, Vector3 upDir)
    {
        // place camera at eye, looking at target, defined by up direction
        this.eye.set(eye);

        Vector3 dir;
        Vector3 up;
        Vector3 right = tmpA;
        up = tmpB;

        // dir part
        dir = this.target;
        // This points from the target to the eye, so the camera looks down -dir, matching the M3G
        // camera's -Z view axis.
        dir.subtract(eye, target);
        dir.normalize();

        // make true up and right
        right.cross(upDir, dir);
        right.normalize();

        up.cross(dir, right);
        up.normalize();

        // set the camera to that new location and orientation
        Orientation pose = tmpMatrix;
        pose.setTranslation(eye);
        pose.setBasis(right, up, dir);
        // target keeps the view direction, which isInView and the slides read.
        dir.set(-dir.x, -dir.y, -dir.z);

        SceneGraph.setMatrix(cameraTransform, pose);

        // update the bound camera if a target is currently bound
        if (targetBound) {
            graphics3D.setCamera(camera, cameraTransform);
        }
    }

}
