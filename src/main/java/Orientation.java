/**
 * A 4x4 transform in row-major order acting on column vectors: the upper 3x3 holds the rotation
 * and scale, and m03, m13, m23 the position. A model faces along its x axis.
 */
public final class Orientation {

    /**
     * A new matrix is the identity: no turn, scale 1, at the origin.
     */
    public float m00 = 1.0F, m01, m02, m03;
    public float m10, m11 = 1.0F, m12, m13;
    public float m20, m21, m22 = 1.0F, m23;
    public float m30, m31, m32, m33 = 1.0F;

    public final void setFromArray(float[] a) {
        m00 = a[0]; m01 = a[1]; m02 = a[2]; m03 = a[3];
        m10 = a[4]; m11 = a[5]; m12 = a[6]; m13 = a[7];
        m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
        m30 = a[12]; m31 = a[13]; m32 = a[14]; m33 = a[15];
    }

    public final void setTranslation(Vector3 position) {
        m03 = position.x;
        m13 = position.y;
        m23 = position.z;
    }

    public final void getPosition(Vector3 position) {
        position.set(m03, m13, m23);
    }

    /** The facing direction: the x axis of the rotation. */
    public final void getDirection(Vector3 direction) {
        // The first column, which is the model's x axis turned by the rotation.
        direction.set(m00, m10, m20);
    }

    /** Sets the rotation part from a unit quaternion, times scale. */
    public final void setRotation(Quaternion q, float scale) {
        // Only the 3x3 part changes; the position and bottom row stay. A quaternion that is not
        // unit length also skews the result.
        float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
        float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
        float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
        m00 = scale * (1.0F - 2.0F * (yy + zz));
        m01 = scale * 2.0F * (xy - wz);
        m02 = scale * 2.0F * (xz + wy);
        m10 = scale * 2.0F * (xy + wz);
        m11 = scale * (1.0F - 2.0F * (xx + zz));
        m12 = scale * 2.0F * (yz - wx);
        m20 = scale * 2.0F * (xz - wy);
        m21 = scale * 2.0F * (yz + wx);
        m22 = scale * (1.0F - 2.0F * (xx + yy));
    }

    /** Sets the rotation part to a turn of angle radians about the z axis. */
    public final void setHeading(float angle) {
        // A positive angle turns x toward y. Example: PI / 2 makes getDirection give (0, 1, 0).
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        m00 = cos; m01 = -sin; m02 = 0.0F;
        m10 = sin; m11 = cos; m12 = 0.0F;
        m20 = 0.0F; m21 = 0.0F; m22 = 1.0F;
    }

    /** Sets the rotation part's columns to the three axes. */
    public final void setBasis(Vector3 xAxis, Vector3 yAxis, Vector3 zAxis) {
        // The axes become columns, so getDirection afterwards returns xAxis.
        m00 = xAxis.x; m01 = yAxis.x; m02 = zAxis.x;
        m10 = xAxis.y; m11 = yAxis.y; m12 = zAxis.y;
        m20 = xAxis.z; m21 = yAxis.z; m22 = zAxis.z;
    }
}
