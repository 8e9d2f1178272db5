import java.io.DataInputStream;
import java.io.IOException;

/**
 * A 2D frame animation: the cells of a GMIDlet image cut into a grid, played one cell a step. A
 * record is the image index, the grid's columns and rows, the animation count, and for each
 * animation its frame count and the cells of its frames (all bytes).
 */
public final class Sprite {

    /** The sprites of "/spr": 0 the dog, with an animation for each dog, 1 the mascot. */
    public static Sprite[] sprites;
    /**
     * Its only cell, -1, fails isValid, so paint draws nothing.
     */
    private static final int[] NO_FRAMES = { -1 };

    public int image;
    public int columns;
    public int rows;
    public int[][] animations;
    public int animation;
    /** The cells of the frames that play, NO_FRAMES until an animation is set. */
    public int[] frameIds = NO_FRAMES;
    public int frameIndex;
    /** 1 starts the animation again after its last frame; 0 holds the last frame. */
    public int loopMode;
    public boolean visible;
    public int posX;
    public int posY;

    public static final void setCount(int count) {
        sprites = new Sprite[count];
    }

    public static final boolean isValid(int cell) {
        return cell >= 0;
    }

    public final void read(DataInputStream in) throws IOException {
        // The fields are signed bytes, so values above 127 read as negative.
        image = in.readByte();
        columns = in.readByte();
        rows = in.readByte();
        animations = new int[in.readByte()][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new int[in.readByte()];
            for (int j = 0; j < animations[i].length; j++) {
                // A negative cell is a blank frame: paint skips it.
                animations[i][j] = in.readByte();
            }
        }
    }

    /** Hides the sprite and forgets its frames until an animation or frame is set. */
    public final void reset() {
        visible = false;
        frameIds = NO_FRAMES;
    }

    public final void show() {
        visible = true;
    }

    /** Plays the given animation, from its first frame unless keepFrame. */
    public final void setAnimation(int animation, boolean keepFrame) {
        this.animation = animation;
        // A kept frame index wraps into the new animation. Example: frame 5 in a 4-frame animation
        // shows frame 1.
        setFrame(keepFrame ? frameIndex : 0);
    }

    /** Shows the given frame of the current animation. */
    public final void setFrame(int frame) {
        frameIds = animations[animation];
        // An animation with no frames divides by zero here and throws ArithmeticException.
        frameIndex = frame % frameIds.length;
    }

    public final void advance() {
        if (++frameIndex >= frameIds.length) {
            // Any loopMode but 1 holds the last frame.
            frameIndex = loopMode == 1 ? 0 : frameIds.length - 1;
        }
    }

    /** Draws the current frame centred on the position moved by (offsetX, offsetY). */
    public final void paint(int offsetX, int offsetY) {
        if (visible && isValid(frameIds[frameIndex])) {
            GMIDlet.drawFrame(GMIDlet.images[image], posX + offsetX, posY + offsetY, columns, rows,
                    frameIds[frameIndex]);
        }
    }

    public final int getWidth() {
        // Integer division, like the cells drawFrame cuts.
        return GMIDlet.imageWidth(image) / columns;
    }
}
