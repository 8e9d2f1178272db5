/** A point or direction in the world, where z is up and the ground is z = 0. */
public final class Vector3 {

    /**
     * Shared and mutable: calling set on it changes UP for every user.
     */
    public static final Vector3 UP = new Vector3(0.0F, 0.0F, 1.0F);

    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    /**
     * t 0 gives from, t 1 gives to, and values outside 0 to 1 extrapolate.
     */
    public final void lerp(Vector3 from, Vector3 to, float t) {
        set(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t);
    }

    public final void add(Vector3 a, Vector3 b) {
        set(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    /** this = a - b */
    public final void subtract(Vector3 a, Vector3 b) {
        set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /** this = v * scale + w */
    public final void scaleAdd(Vector3 v, float scale, Vector3 w) {
        set(v.x * scale + w.x, v.y * scale + w.y, v.z * scale + w.z);
    }

    /**
     * All three parts are computed before set writes any, so this may also be a or b. The other
     * in-place methods work the same way.
     */
    public final void cross(Vector3 a, Vector3 b) {
        set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    public final float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    /** this = v scaled to length 1; a zero vector stays zero. */
    public final void normalize(Vector3 v) {
        float length = (float) Math.sqrt(v.dot(v));
        // The zero check avoids dividing by zero, which would fill the vector with NaN.
        float scale = length == 0.0F ? 0.0F : 1.0F / length;
        set(v.x * scale, v.y * scale, v.z * scale);
    }

    public final void normalize() {
        normalize(this);
    }

    /** this = the point v moved by the matrix. */
    public final void transform(Orientation m, Vector3 v) {
        set(m.m00 * v.x + m.m01 * v.y + m.m02 * v.z + m.m03,
                m.m10 * v.x + m.m11 * v.y + m.m12 * v.z + m.m13,
                m.m20 * v.x + m.m21 * v.y + m.m22 * v.z + m.m23);
    }
}
