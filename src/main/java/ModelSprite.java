/*
 * Loads a model description from a byte record and draws the M3G world it names, with per-mesh
 * culling and switchable appearances. parse fills parallel per-mesh and per-appearance arrays.
 * init must run after parse; it resolves the world and its meshes and hides every mesh. apply
 * draws one frame at a ModelNode's pose: it culls against the whole-model sphere, applies pending
 * mask changes, enables the masked meshes whose own spheres are in view, renders, then switches
 * the listed meshes off again. animateFrame plays a stored clip by setting the world time.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class ModelSprite extends SceneGraph {
    /**
     * Shared scratch point reused by isInView; each call overwrites it.
     */
    public static Vector3 tmpPoint = new Vector3();
    /**
     * Scratch transform that init fills with each mesh's composite transform.
     */
    public static Transform tmpTransform;
    /**
     * Shared zero-length default, so an appearance list that parse finds empty still has length 0
     * and the loops over it run zero times.
     */
    private static final int[] emptyInts;
    /**
     * Index passed to SceneGraph.getWorld by init, read from the record header.
     */
    private int worldIndex;
    /**
     * Whole-model sphere (centre x, y, z, radius); it stays null unless the header has property 0,
     * and then apply skips the whole-model cull.
     */
    private float[] boundingSphere;
    /**
     * Entry i of meshIds, meshSpheres, meshGroups and later meshes all describe the same mesh, and
     * i is also that mesh's bit in visibleMask.
     */
    private int[] meshIds = emptyInts;
    private float[][] meshSpheres;
    private int[] meshGroups;
    /**
     * Per appearance entry, appearanceMeshes holds the index into meshes that the entry applies
     * to, and the arrays below hold its settings under the same index; bit i of appearanceMask
     * selects entry i.
     */
    private int[] appearanceMeshes = emptyInts;
    private int[] appearanceSlots = emptyInts;
    private int[] cullModes = emptyInts;
    private int[] blendModes = emptyInts;
    private int[] perspectiveFlags = emptyInts;
    private int[] vertexColors = emptyInts;
    private int[] textureIds = emptyInts;
    /**
     * Clip start and length in world time, i.e. frame number times 40; both stay null when the
     * record has no animations.
     */
    private int[] animStarts;
    private int[] animLengths;
    /**
     * Every bit of -1 is set, so until a mask is set every listed mesh may render and every
     * appearance entry is applied.
     */
    private int visibleMask = -1;
    private int appearanceMask = -1;
    private World world;
    private Mesh[] meshes;
    private Orientation[] meshTransforms;
    private Appearance[] appearances;
    /**
     * Set when a mask changes; apply clears them on the next frame that passes the whole-model
     * cull.
     */
    private boolean visibilityDirty;
    private boolean appearanceDirty;

    static {
        tmpTransform = new Transform();
        emptyInts = new int[0];
    }

    /**
     * This reads a model record: it skips 2 bytes, then reads the header (the world index and the
     * bounding sphere), meshes, appearances and animations. It returns the offset just after the
     * record. The limit argument is not checked.
     */
    public final int parse(byte[] data, int offset, int limit) {
        // The two leading bytes are skipped unread.
        offset += 2;
        offset = this.readHeader(data, offset);
        // Each section starts with a 2-byte count; the mesh arrays are allocated even for a count
        // of zero.
        int count = MathUtil.readShort(data, offset);
        offset += 2;
        this.meshIds = new int[count];
        this.meshSpheres = new float[count][];
        this.meshGroups = new int[count];

        for(int i = 0; i < count; ++i) {
            offset = this.readMeshEntry(i, data, offset);
        }

        // With no appearance entries the appearance arrays keep the shared empty default.
        count = MathUtil.readShort(data, offset);
        offset += 2;
        if (count > 0) {
            this.appearanceMeshes = new int[count];
            this.appearanceSlots = new int[count];
            this.cullModes = new int[count];
            this.blendModes = new int[count];
            this.perspectiveFlags = new int[count];
            this.vertexColors = new int[count];
            this.textureIds = new int[count];

            for(int i = 0; i < count; ++i) {
                offset = this.readAppearanceEntry(i, data, offset);
            }
        }

        count = MathUtil.readShort(data, offset);
        offset += 2;
        if (count > 0) {
            int base = 0;
            this.animStarts = new int[count];
            this.animLengths = new int[count];

            for(int i = 0; i < count; ++i) {
                int startFrame = MathUtil.readInt(data, offset);
                offset += 4;
                int endFrame = MathUtil.readInt(data, offset);
                offset += 4;
                // Two more bytes per animation entry are skipped unread.
                offset += 2;
                // frames are stored at 40 ms each
                this.animStarts[i] = 40 * startFrame;
                // Example: frames 10 to 35 give a start of 400 and a length of 1000.
                this.animLengths[i] = 40 * (endFrame - startFrame);
            }
        }

        return offset;
    }

    /**
     * Reads the world index and a counted list of tagged properties, and returns the offset after
     * them. Only tag 0 is known; any other tag throws, since its size cannot be skipped.
     */
    private int readHeader(byte[] data, int offset) {
        this.worldIndex = MathUtil.readInt(data, offset);
        offset += 4;
        int propertyCount = MathUtil.readShort(data, offset);
        offset += 2;

        while(true) {
            --propertyCount;
            if (propertyCount < 0) {
                return offset;
            }

            switch(data[offset++]) {
                case 0:
                    this.boundingSphere = MathUtil.readFloats(data, offset);
                    // The skip of 2 plus 4 per value means readFloats consumes a 2-byte length
                    // before the floats; a four-value sphere advances 18 bytes.
                    offset += 2 + 4 * this.boundingSphere.length;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Same tagged layout as the header for mesh index: the id, then tag 0 for a bounding sphere
     * and tag 1 for a 2-byte group value.
     */
    private int readMeshEntry(int index, byte[] data, int offset) {
        this.meshIds[index] = MathUtil.readInt(data, offset);
        offset += 4;
        int propertyCount = MathUtil.readShort(data, offset);
        offset += 2;

        while(true) {
            --propertyCount;
            if (propertyCount < 0) {
                return offset;
            }

            switch(data[offset++]) {
                case 0:
                    this.meshSpheres[index] = MathUtil.readFloats(data, offset);
                    offset += 2 + 4 * this.meshSpheres[index].length;
                    break;
                case 1:
                    this.meshGroups[index] = MathUtil.readShort(data, offset);
                    offset += 2;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Defaults are written before the properties, so an entry that omits a tag gets back-face
     * culling, replace blending, a default colour of -1 and no texture, while slot and perspective
     * flag stay 0 from allocation. The mesh index is a single byte.
     */
    private int readAppearanceEntry(int index, byte[] data, int offset) {
        this.cullModes[index] = 1;
        this.blendModes[index] = 0;
        this.vertexColors[index] = -1;
        this.textureIds[index] = -1;
        this.appearanceMeshes[index] = MathUtil.readByte(data, offset);
        ++offset;
        int propertyCount = MathUtil.readShort(data, offset);
        offset += 2;

        while(true) {
            --propertyCount;
            if (propertyCount < 0) {
                return offset;
            }

            switch(data[offset++]) {
                case 0:
                    this.appearanceSlots[index] = MathUtil.readByte(data, offset);
                    ++offset;
                    break;
                case 1:
                    this.cullModes[index] = MathUtil.readByte(data, offset);
                    ++offset;
                    break;
                case 2:
                    this.blendModes[index] = MathUtil.readByte(data, offset);
                    ++offset;
                    break;
                case 3:
                    this.perspectiveFlags[index] = MathUtil.readByte(data, offset);
                    ++offset;
                    break;
                case 4:
                    this.vertexColors[index] = MathUtil.readInt(data, offset);
                    offset += 4;
                    break;
                case 5:
                    this.textureIds[index] = MathUtil.readByte(data, offset);
                    ++offset;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Marks visibility dirty even when the mask is unchanged, so the next drawn frame reapplies
     * it.
     */
    public final void setVisibleMask(int mask) {
        this.visibleMask = mask;
        this.visibilityDirty = true;
    }

    /**
     * An unchanged mask returns early, so the appearances are not reinstalled; a change only takes
     * effect on the next apply.
     */
    public final void setAppearanceMask(int mask) {
        if (this.appearanceMask == mask) {
            return;
        }

        this.appearanceMask = mask;
        this.appearanceDirty = true;
    }

    /**
     * Call this after parse. Every mesh starts hidden, and the dirty flags make the first
     * render apply the visibility and appearance masks.
     */
    public final void init() {
        this.world = SceneGraph.getWorld(this.worldIndex);
        // Every mesh anywhere in the world is hidden first, so meshes not listed in meshIds never
        // render; the listed ones are then looked up by id.
        this.hideMeshes(this.world);
        int count = this.meshIds.length;
        this.meshes = new Mesh[count];
        this.meshTransforms = new Orientation[count];

        for(int i = 0; i < count; ++i) {
            Mesh mesh = SceneGraph.findMesh(this.world, this.meshIds[i]);
            mesh.setRenderingEnable(false);
            this.meshes[i] = mesh;
            // Only meshes whose node transform is not identity get an Orientation; the rest keep a
            // null entry.
            if (!SceneGraph.isIdentity(mesh)) {
                Orientation orientation = new Orientation();
                mesh.getCompositeTransform(tmpTransform);
                SceneGraph.getMatrix(orientation, tmpTransform);
                this.meshTransforms[i] = orientation;
            }
        }

        // One slot per appearance entry, filled lazily by createAppearance.
        this.appearances = new Appearance[this.appearanceMeshes.length];
        this.visibilityDirty = true;
        this.appearanceDirty = true;
    }

    /**
     * Builds the Appearance for entry index once and caches it, so later mask changes reuse the
     * same object. Cull or blend values outside the handled cases keep the mode's own defaults.
     */
    private Appearance createAppearance(int index) {
        if (this.appearances[index] != null) {
            return this.appearances[index];
        } else {
            Appearance appearance = new Appearance();
            PolygonMode polygonMode = new PolygonMode();
            CompositingMode compositingMode = new CompositingMode();
            switch(this.cullModes[index]) {
                case 0:
                    polygonMode.setCulling(PolygonMode.CULL_NONE);
                    break;
                case 1:
                    polygonMode.setCulling(PolygonMode.CULL_BACK);
            }

            switch(this.blendModes[index]) {
                case 0:
                    compositingMode.setBlending(CompositingMode.REPLACE);
                    break;
                case 1:
                    compositingMode.setBlending(CompositingMode.ALPHA_ADD);
                    break;
                case 2:
                    // Mode 2 is an alpha test without blending: a threshold of 1.0 keeps only
                    // fully opaque fragments.
                    compositingMode.setAlphaThreshold(1.0F);
                    compositingMode.setBlending(CompositingMode.REPLACE);
                    break;
                case 3:
                    compositingMode.setBlending(CompositingMode.ALPHA);
            }

            if (this.perspectiveFlags[index] != 0) {
                polygonMode.setPerspectiveCorrectionEnable(true);
            }

            Texture2D texture = null;
            // An id of -1, or a texture that SceneGraph.getTexture cannot supply, leaves texture
            // null and so clears texture unit 0. A found texture is changed in place to repeat and
            // modulate.
            if (this.textureIds[index] != -1 && (texture = SceneGraph.getTexture(this.textureIds[index])) != null) {
                texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
                texture.setBlending(Texture2D.FUNC_MODULATE);
            }

            appearance.setTexture(0, texture);
            appearance.setPolygonMode(polygonMode);
            appearance.setCompositingMode(compositingMode);
            this.appearances[index] = appearance;
            return appearance;
        }
    }

    /**
     * Recursively disables every Mesh under node; nodes that are neither Mesh nor Group are left
     * alone.
     */
    private void hideMeshes(Node node) {
        Group group;
        if (node instanceof Mesh) {
            node.setRenderingEnable(false);
        } else {
            if (!(node instanceof Group)) {
                return;
            }

            group = (Group)node;
            int childCount = group.getChildCount();

            for(int i = 0; i < childCount; ++i) {
                this.hideMeshes(group.getChild(i));
            }
        }
    }

    // sphere holds centre x, y, z and radius
    private boolean isInView(Orientation pose, float scale, float[] sphere) {
        Vector3 center = tmpPoint;
        center.set(sphere[0], sphere[1], sphere[2]);
        // The centre is mapped through the model's pose and the radius multiplied by the node's
        // scale before Renderer decides whether the sphere is in view.
        center.transform(pose, center);
        float radius = scale * sphere[3];
        return Renderer.instance.isInView(center, radius);
    }

    /**
     * Draws this model once at the node's transform and scale.
     */
    public final void apply(ModelNode node) {
        float scale = node.scale;
        Orientation pose = node.transform;
        // When the whole model is out of view nothing is drawn, and pending mask changes wait for
        // a frame where it is in view.
        if (this.boundingSphere != null && !this.isInView(pose, scale, this.boundingSphere)) {
            return;
        }

        if (this.visibilityDirty) {
            this.visibilityDirty = false;
            this.applyVisibility();
        }

        if (this.appearanceDirty) {
            this.appearanceDirty = false;
            this.applyAppearances();
        }

        int count = this.meshIds.length;

        int i;
        // Only meshes whose bit is set are switched on, each only if its own sphere, when it has
        // one, is in view; meshes with a clear bit stay off from the previous frame's reset.
        for(i = 0; i < count; ++i) {
            if ((this.visibleMask & 1 << i) != 0) {
                float[] sphere;
                boolean visible = true;
                if ((sphere = this.meshSpheres[i]) != null) {
                    visible = this.isInView(pose, scale, sphere);
                }

                this.meshes[i].setRenderingEnable(visible);
            }
        }

        Graphics3D graphics3D = Renderer.graphics3D;
        SceneGraph.setMatrix(SceneGraph.tempTransform, pose);
        // The pose becomes the model transform for rendering the whole world.
        graphics3D.render(this.world, SceneGraph.tempTransform);

        // Switching every listed mesh off after rendering restores the state init set up, so the
        // next frame starts with none enabled.
        for(i = 0; i < count; ++i) {
            this.meshes[i].setRenderingEnable(false);
        }
    }

    /**
     * Turns each listed mesh on or off from its mask bit; apply then narrows the enabled ones by
     * sphere.
     */
    private void applyVisibility() {
        int count = this.meshIds.length;

        for(int i = 0; i < count; ++i) {
            boolean visible = (this.visibleMask & 1 << i) != 0;
            this.meshes[i].setRenderingEnable(visible);
        }

    }

    /**
     * Installs, at its submesh slot, the appearance and default vertex colour of each entry whose
     * bit is set. Entries with a clear bit are left as they were, not undone. Example: mask 12
     * applies entries 2 and 3 only.
     */
    private void applyAppearances() {
        int count = this.appearanceMeshes.length;

        for(int i = 0; i < count; ++i) {
            int meshIndex = this.appearanceMeshes[i];
            Mesh mesh = this.meshes[meshIndex];
            if ((this.appearanceMask & 1 << i) != 0) {
                int slot = this.appearanceSlots[i];
                int color = this.vertexColors[i];
                mesh.setAppearance(slot, this.createAppearance(i));
                // A colour of -1 has every ARGB bit set, which is opaque white.
                mesh.getVertexBuffer().setDefaultColor(color);
            }
        }

    }

    /**
     * Linear search over the listed ids; returns -1 when the id is absent.
     */
    public final int indexOfMesh(int meshId) {
        for(int i = 0; i < this.meshIds.length; ++i) {
            if (this.meshIds[i] == meshId) {
                return i;
            }
        }

        return -1;
    }

    public final int getAnimLength(int anim) {
        return this.animLengths[anim];
    }

    /**
     * Loops clip anim: time wraps at the clip length and is offset by the clip start. Example:
     * start 400, length 1000 and time 2300 give world time 700. A zero-length clip makes the
     * modulo throw ArithmeticException.
     */
    public final int animateFrame(int anim, int time) {
        int worldTime = this.animStarts[anim] + time % this.animLengths[anim];
        this.world.animate(worldTime);
        return worldTime;
    }
}
