import java.io.DataInputStream;

/** A keyframed curve of translation or rotation control points. */
public final class NurbsCurve {

    /** Curve kind: 0 (translation) or 1 (rotation). */
    private int kind;
    /** Knot vector values. */
    public int[] knots;
    /** Control point data (3 floats per point for translation, 4 floats per point for rotation). */
    public float[] controlPoints;

    /** Knot span index cache from {@link #findSpan}. */
    private int span;

    /** Scratch vector for translation evaluation. */
    private static final Vector3 tmpPoint = new Vector3();
    /** Scratch vector for translation evaluation. */
    private static final Vector3 tmpPoint2 = new Vector3();
    /** Scratch quaternion for rotation evaluation. */
    private static final Quaternion tmpQuat = new Quaternion();
    /** Scratch quaternion for rotation evaluation. */
    private static final Quaternion tmpQuat2 = new Quaternion();

    /** Reads curve data from {@code in}. */
    public final void read (DataInputStream in)
        throws Exception
    {
        kind = in.readUnsignedByte();
        knots = MathUtil.readIntArray(in);
        controlPoints = MathUtil.readFloatArray(in);

        // The kind byte fixes the stride: 3 floats per translation point and 4 per rotation point.
        // Any other value rejects the curve.
        switch (kind) {
        case 0:
            validate(3);
            break;
        case 1:
            validate(4);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /** Returns the last knot value (total duration). */
    public final int maxKnot ()
    {
        return knots[knots.length - 1];
    }

    /** Checks that knots and control points are consistent. */
    public final void validate (int stride)
    {
        if (knots == null || controlPoints == null) {
            throw new IllegalStateException("incomplete curve");
        }

        if (knots.length < 2) {
            throw new IllegalStateException("illegal knot vector");
        }

        // There is one control point per knot. For example, 4 knots with stride 3 need exactly 12
        // floats.
        if (controlPoints.length != stride * knots.length) {
            throw new IllegalStateException("invalid curve");
        }

        // verify sorted order
        for (int ii = 1; ii < knots.length; ii++) {
            if (knots[ii - 1] > knots[ii]) {
                throw new IllegalStateException("illegal knot vector");
            }
        }
    }

    /** Finds the knot span index for parameter {@code t}. Uses {@code hint} as a starting bracket. */
    public final int findSpan (int t, int hint)
    {
        int nn = knots.length - 1;

        // clamp to endpoints
        if (t >= knots[nn]) {
            // The result is clamped to the last span, nn - 1, so that span + 1 is always a valid
            // knot index.
            return nn - 1;
        }

        if (t <= knots[0]) {
            return 0;
        }

        // bisect
        int min = 0;
        int max = nn;

        // The hint must lie in [0, nn - 1]. Each miss narrows [min, max] around t, and a reused
        // hint makes repeated nearby lookups return immediately.
        while (true) {

            if (t < knots[hint]) {
                max = hint;
            } else if (t < knots[hint + 1]) {
                return hint;
            } else {
                min = hint;
            }

            hint = (min + max) / 2;
        }
    }

    /** Returns the fraction of {@code t} within the given span. */
    private float basisFraction (int span, int t)
    {
        int min = knots[span + 0];
        int max = knots[span + 1];
        // findSpan clamps the span but not t, so t is held to [min, max] here; this also keeps a
        // repeated end knot (max - min zero) from being divided by.
        if (t >= max) {
            return 1.0f;
        }
        if (t <= min) {
            return 0.0f;
        }
        return (float)(t - min) / (max - min);
    }

    /** Loads two consecutive translation control points starting at {@code span}. */
    private void loadPoints (Vector3 min, Vector3 max, int span)
    {
        // The last point is read at 3 * span + 5. With span at most nn - 1, this stays inside the
        // 3 * (nn + 1) floats.
        int ii = 3 * span;
        min.x = controlPoints[ii + 0];
        min.y = controlPoints[ii + 1];
        min.z = controlPoints[ii + 2];
        max.x = controlPoints[ii + 3 + 0];
        max.y = controlPoints[ii + 3 + 1];
        max.z = controlPoints[ii + 3 + 2];
    }

    /** Loads two consecutive rotation control points starting at {@code span}. */
    private void loadQuats (Quaternion min, Quaternion max, int span)
    {
        int ii = 4 * span;
        min.x = controlPoints[ii + 0];
        min.y = controlPoints[ii + 1];
        min.z = controlPoints[ii + 2];
        min.w = controlPoints[ii + 3];
        max.x = controlPoints[ii + 4 + 0];
        max.y = controlPoints[ii + 4 + 1];
        max.z = controlPoints[ii + 4 + 2];
        max.w = controlPoints[ii + 4 + 3];
    }

    /** Evaluates the curve at {@code t}, writing the result (translation or rotation) to {@code dst}. */
    public final void evaluate (Orientation dst, int t)
    {
        // The span is cached per curve, so evaluating times in increasing order usually hits the
        // hint. The scratch values are static and shared, so this is not safe to call from several
        // threads at once.
        span = findSpan(t, span);

        switch (kind) {
        case 0:
            loadPoints(tmpPoint, tmpPoint2, span);
            tmpPoint.lerp(tmpPoint, tmpPoint2, basisFraction(span, t));
            dst.setTranslation(tmpPoint);
            break;

        case 1:
            loadQuats(tmpQuat, tmpQuat2, span);
            // This blends the quaternions linearly, component by component, rather than with
            // spherical interpolation.
            tmpQuat.lerp(tmpQuat, tmpQuat2, basisFraction(span, t));
            dst.setRotation(tmpQuat, 1.0f);
            break;
        default:
            break;
        }
    }

    /** Writes the difference between the two translation control points of the span at {@code t} into {@code dst}. */
    public final void evaluatePoint (int t, Vector3 dst)
    {
        span = findSpan(t, span);
        loadPoints(tmpPoint, tmpPoint2, span);
        // The result is the span's displacement vector, not a point on the curve.
        dst.subtract(tmpPoint2, tmpPoint);
    }

}
