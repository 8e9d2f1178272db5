import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows MainMenuScreen and runs its thread. Its statics hold what
 * every screen shares: the key codes, images, fonts, texts and sounds read from the resources, and
 * the drawing helpers.
 */
public final class GMIDlet extends MIDlet {

    /** soundFlags bit that lets music play. */
    private static final int MUSIC = 1;
    /** soundFlags bit that lets sound effects play. */
    private static final int EFFECTS = 2;

    public static GMIDlet midlet;
    /** The phone's key code for each action index. */
    public static byte[] keyCodes = new byte[13];
    public static Image[] images;
    public static Graphics graphics;
    public static boolean resumed;
    /** The sound setting kept in the options record: MUSIC and EFFECTS bits. */
    public static byte soundFlags = MUSIC | EFFECTS;
    private static Font[] fonts;
    private static int[] fontColors;
    private static byte[][] music;
    private static byte[][] sounds;
    private static Player musicPlayer;
    private static Player soundPlayer;
    private MainMenuScreen screen;

    protected void startApp() {
        // Only the first start builds the screen and starts its thread. A later startApp, after a
        // pause, shows the same screen again, so a second loop never starts.
        if (screen == null) {
            midlet = this;
            screen = new MainMenuScreen();
            Display.getDisplay(this).setCurrent(screen);
            screen.startThread();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    /** Also what the game calls to end itself: the screen's loop stops and the MIDlet is destroyed. */
    public void destroyApp(boolean unconditional) {
        // The players are closed before the screen's loop is told to stop.
        stopSounds();
        screen.exit();
    }

    /**
     * Must run before readImage with an index, loadMusic or loadSounds, because those fill exactly
     * these arrays and their lengths come from here.
     */
    public static final void initImages(int count, int musicCount, int soundCount) {
        images = new Image[count];
        music = new byte[musicCount][];
        sounds = new byte[soundCount][];
    }

    /** The music tracks: for each, a length and that many bytes of WAV data (0: none). */
    public static final void loadMusic(DataInputStream in) throws IOException {
        readSounds(in, music);
    }

    /** The sound effects, stored like the music tracks. */
    public static final void loadSounds(DataInputStream in) throws IOException {
        readSounds(in, sounds);
    }

    private static void readSounds(DataInputStream in, byte[][] into) throws IOException {
        for (int i = 0; i < into.length; i++) {
            // A length of 0 makes an empty track, which play skips. A negative length throws
            // NegativeArraySizeException.
            into[i] = new byte[in.readInt()];
            in.readFully(into[i]);
        }
    }

    /** Reads an image record, a length and that many bytes of PNG data, and stores it at index unless it is -1. */
    public static final Image readImage(DataInputStream in, int index) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        Image image = Image.createImage(data, 0, data.length);
        if (index >= 0) {
            images[index] = image;
        }
        return image;
    }

    /** A short count, then that many UTF strings. */
    public static final String[] readStrings(DataInputStream in) throws IOException {
        // The count is signed, so a stored count above 32767 reads as negative and the array
        // allocation throws.
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    /** A count, then for each font its face, style and size (bytes) and its colour (int). */
    public static final void loadFont(DataInputStream in) throws IOException {
        // A signed byte, so at most 127 fonts.
        fonts = new Font[in.readByte()];
        fontColors = new int[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            // Java evaluates arguments left to right, so the three reads land in face, style, size
            // order.
            fonts[i] = Font.getFont(in.readByte(), in.readByte(), in.readByte());
            fontColors[i] = in.readInt();
        }
    }

    public static final int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static final int stringWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    /** Draws s in the font and its colour; unlike Graphics.drawString it takes VCENTER. */
    public static final void drawText(int font, String s, int x, int y, int anchor) {
        graphics.setFont(fonts[font]);
        graphics.setColor(fontColors[font]);
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP's drawString rejects VCENTER for text, so the text is moved up half a font
            // height and drawn from its top. Example: height 16 and y 100 give a top at 92.
            y -= fonts[font].getHeight() / 2;
            // & binds before |, so this clears VCENTER and then adds TOP.
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        graphics.drawString(s, x, y, anchor);
    }

    public static final int imageWidth(int image) {
        return images[image].getWidth();
    }

    public static final int imageHeight(int image) {
        return images[image].getHeight();
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawImage(int image, int x, int y, int anchor) {
        drawImage(images[image], x, y, anchor);
    }

    /** Draws the width x height region at (sourceX, sourceY) of the image. */
    public static final void drawImagePart(int image, int x, int y, int sourceX, int sourceY, int width,
            int height, int anchor) {
        graphics.drawRegion(images[image], sourceX, sourceY, width, height, 0, x, y, anchor);
    }

    /** Draws the cell (column, row) of the image cut into a columns x rows grid, top-left at (x, y). */
    public static final void drawImageFrame(int image, int x, int y, int columns, int rows, int column,
            int row) {
        // Integer division: a 100-pixel image in 3 columns gives 33-pixel cells, and the last
        // pixel column is never drawn.
        int width = imageWidth(image) / columns;
        int height = imageHeight(image) / rows;
        drawImagePart(image, x, y, column * width, row * height, width, height, 0);
    }

    /** Draws frame number frame of the image cut into a columns x rows grid, centred on (x, y). */
    public static final void drawFrame(Image image, int x, int y, int columns, int rows, int frame) {
        int width = image.getWidth() / columns;
        int height = image.getHeight() / rows;
        // Frames count row by row. Frame 5 of a 4-column grid is column 1, row 1.
        graphics.drawRegion(image, frame % columns * width, frame / columns * height, width, height, 0, x,
                y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** The only setting is the sound one, kept in soundFlags. */
    public static final int getSetting(int index) {
        // index is not read; every index answers the sound flags.
        return soundFlags;
    }

    public static final void saveSetting(int index, int value) {
        // Only 0 stops what is playing now. Clearing just one bit only keeps later plays from
        // starting.
        soundFlags = (byte) value;
        if (value == 0) {
            stopSounds();
        }
    }

    /** Loops music track index while music is on, in place of any sound playing. */
    public static final synchronized void playMusic(int index) {
        // Both players are closed, so a new track also cuts off any effect.
        stopSounds();
        // A loop count of -1 makes MMAPI repeat the track until it is closed. The result is null
        // when nothing plays.
        musicPlayer = play(music[index], MUSIC, -1);
    }

    /** Plays sound effect index once while effects are on; the music goes on. */
    public static final synchronized void playSound(int index) {
        // A new effect cuts off the one still playing.
        close(soundPlayer);
        soundPlayer = play(sounds[index], EFFECTS, 1);
    }

    private static Player play(byte[] data, int flag, int loops) {
        // With the flag off or an empty clip, no player is made; null is safe to close and to
        // store.
        if ((soundFlags & flag) == 0 || data.length == 0) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Exception e) {
            // A phone without sound plays nothing.
            return null;
        }
    }

    /**
     * The play and stop methods share the class lock, so the two player fields are never swapped
     * halfway by two threads.
     */
    public static final synchronized void stopSounds() {
        close(musicPlayer);
        close(soundPlayer);
        // Cleared so a later close skips players that are already closed.
        musicPlayer = null;
        soundPlayer = null;
    }

    private static void close(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
    }
}
