/**
 * Holds a quaternion that starts at identity (w = 1). lerp blends component-wise and renormalizes;
 * normalize scales to unit length, or to all zeros below length 1e-4, and works when source is
 * this object.
 */
public final class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1.0F;

    public final void lerp(Quaternion from, Quaternion to, float t) {
        this.x = from.x + t * (to.x - from.x);
        this.y = from.y + t * (to.y - from.y);
        this.z = from.z + t * (to.z - from.z);
        this.w = from.w + t * (to.w - from.w);
        this.normalize(this);
    }

    public final void normalize(Quaternion source) {
        float length;
        float scale = (length = (float)Math.sqrt(source.x * source.x + source.y * source.y + source.z * source.z + source.w * source.w)) < 1.0E-4F ? 0.0F : 1.0F / length;
        this.x = source.x * scale;
        this.y = source.y * scale;
        this.z = source.z * scale;
        this.w = source.w * scale;
    }
}
