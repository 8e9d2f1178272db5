import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Number helpers for the game and the level data: clamping, random numbers, big-endian reads from
 * byte arrays and streams, angles, and the growing arrays of Renderer's slots.
 */
public final class MathUtil {

    private static final float PI = 3.1415927F;
    private static final Random random = new Random();

    public static final int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /** A value from 0 to n - 1. */
    public static final int random(int n) {
        // n must be positive, or Random.nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }

    /** A value from min to max, both included. */
    public static final int random(int min, int max) {
        // Example: random(3, 5) is 3 + nextInt(3), so 3, 4 or 5. max must not be below min.
        return min + random.nextInt(max - min + 1);
    }

    public static final int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static final int readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static final int readShort(byte[] data, int offset) {
        // The short cast sign-extends: bytes 0xFF 0xFE give -2.
        return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
    }

    public static final int readInt(byte[] data, int offset) {
        // The first byte needs no mask, because shifting it by 24 pushes its sign extension out.
        return data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
                | data[offset + 3] & 0xFF;
    }

    /** A 2-byte count, then that many 4-byte floats. */
    public static final float[] readFloats(byte[] data, int offset) {
        // The count is signed, so more than 32767 floats reads as negative and throws. The floats
        // start right after the count.
        float[] values = new float[readShort(data, offset)];
        for (int i = 0; i < values.length; i++) {
            values[i] = Float.intBitsToFloat(readInt(data, offset + 2 + 4 * i));
        }
        return values;
    }

    /** An unsigned 2-byte count, then that many ints. */
    public static final int[] readIntArray(DataInputStream in) throws IOException {
        int[] values = new int[in.readUnsignedShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** An unsigned 2-byte count, then that many floats. */
    public static final float[] readFloatArray(DataInputStream in) throws IOException {
        float[] values = new float[in.readUnsignedShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readFloat();
        }
        return values;
    }

    /** Stores value at index, growing the array when it is full; returns the array to keep. */
    public static final Object[] insertAt(Object[] array, int index, Object value) {
        if (index >= array.length) {
            // Doubling plus one lets an empty array grow: 0 becomes 1, then 3, then 7. It grows
            // only once, so index must be below 2 * length + 1.
            Object[] grown = new Object[array.length * 2 + 1];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        array[index] = value;
        return array;
    }

    /** Removes value from the first count entries, closing the gap; returns the array. */
    public static final Object[] removeAt(Object[] array, int count, Object value) {
        for (int i = 0; i < count; i++) {
            if (array[i] == value) {
                // Only the first entry identical to value is removed. The caller must lower its
                // count; if value is absent, nothing changes.
                System.arraycopy(array, i + 1, array, i, count - i - 1);
                array[count - 1] = null;
                break;
            }
        }
        return array;
    }

    /** 1 for a PNG image with an alpha channel, else 0. */
    public static final int imageFormat(byte[] data, int offset, int length) {
        // The colour type is byte 25 of a PNG file; types 4 and 6 carry alpha.
        if (length > 25 && data[offset + 1] == 'P' && (data[offset + 25] & 4) != 0) {
            return 1;
        }
        return 0;
    }

    public static final float toRadians(float degrees) {
        return degrees * PI / 180.0F;
    }

    public static final float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** The turn from angle from to angle to, in -PI to PI. */
    public static final float angleDelta(float from, float to) {
        // Java's % keeps the sign of the dividend, so the result lies between -2PI and 2PI before
        // it is folded. Example: from 0.1 to 6.2 gives 6.1, which folds to about -0.18.
        float delta = (to - from) % (2.0F * PI);
        if (delta > PI) {
            delta -= 2.0F * PI;
        } else if (delta < -PI) {
            delta += 2.0F * PI;
        }
        return delta;
    }

    /** Interpolates between two angles the short way round. */
    public static final float lerpAngle(float from, float to, float t) {
        return from + angleDelta(from, to) * t;
    }

    /** CLDC has no Math.atan2, so this computes it. */
    public static final float atan2(float y, float x) {
        if (x == 0.0F) {
            // atan2(0, 0) gives 0.
            return y > 0.0F ? PI / 2.0F : y < 0.0F ? -PI / 2.0F : 0.0F;
        }
        float angle = atan(y / x);
        if (x < 0.0F) {
            // For x below 0 the half-turn moves the result into the left half-plane, keeping it in
            // -PI to PI.
            angle += y < 0.0F ? -PI : PI;
        }
        return angle;
    }

    private static float atan(float value) {
        double t = value;
        // Halving the angle twice, atan(t) = 2 atan(t / (1 + sqrt(1 + t*t))), brings t below
        // tan(PI / 8), where a few terms of the series are enough.
        for (int i = 0; i < 2; i++) {
            t = t / (1.0 + Math.sqrt(1.0 + t * t));
        }
        double t2 = t * t;
        double sum = t * (1.0 - t2 * (1.0 / 3 - t2 * (1.0 / 5 - t2 * (1.0 / 7 - t2 / 9))));
        // Times 4 undoes the two halvings.
        return (float) (4.0 * sum);
    }

    /** The unit vector with the given yaw (from +x about z) and pitch (above the ground). */
    public static final void setDirection(Vector3 direction, float yaw, float pitch) {
        // Pitch 0 gives a level direction, and pitch PI / 2 gives straight up.
        float ground = (float) Math.cos(pitch);
        direction.set(ground * (float) Math.cos(yaw), ground * (float) Math.sin(yaw),
                (float) Math.sin(pitch));
    }
}
