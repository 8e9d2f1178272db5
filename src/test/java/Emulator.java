import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Random;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, in this JVM and on its class loader, so that
 * a test plays it with the phone's key codes and reads its state back.
 */
final class Emulator {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Condition {
        boolean holds() throws Exception;
    }

    static MainMenuScreen start() throws Exception {
        // The game starts once per JVM. Later calls reuse the running game and its state.
        if (BaseScreen.instance == null) {
            File jad = File.createTempFile("game", ".jad");
            FileWriter out = new FileWriter(jad);
            // A minimal JAD naming GMIDlet as the MIDlet. The version comes from the game.version
            // system property.
            out.write("MIDlet-1: Dogs,,GMIDlet\nMIDlet-Name: Dogs\nMIDlet-Vendor: Dogs\nMIDlet-Version: "
                    + System.getProperty("game.version") + "\n");
            out.close();
            // The system class loader makes the game's statics the same classes the test reads.
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "GMIDlet" });
        }
        // Headless.main can return before the screen exists.
        waitFor(() -> BaseScreen.instance != null);
        return (MainMenuScreen) BaseScreen.instance;
    }

    /** Starts the game and confirms the language picker and the first text screen. */
    static MainMenuScreen startAtHome() throws Exception {
        MainMenuScreen screen = start();
        waitFor(() -> screen.currentScreen != null);
        // Each start-up screen is confirmed only if it is showing, so either may be absent.
        if (screen.currentScreen == screen.languageScreen) {
            key(RIGHT_SOFT);
        }
        if (screen.currentScreen == screen.rootScreen) {
            key(RIGHT_SOFT);
        }
        return screen;
    }

    /** From the home screen: Play, the name, the dog, and waits until the game runs. */
    static PetGame startGame(String name, int dog) throws Exception {
        key(SELECT);
        for (int i = 0; i < name.length(); i++) {
            // The letter is set directly: 'A' is 0, so "BO" picks 1 and then 14. Names must use
            // capital letters.
            setField(BaseScreen.instance, "letterIndex", name.charAt(i) - 'A');
            key(SELECT);
        }
        key(LEFT_SOFT);
        // Dog 0 is chosen with LEFT, any other dog with RIGHT.
        key(dog == 0 ? LEFT : RIGHT);
        key(LEFT_SOFT);
        waitFor(() -> BaseScreen.scene != null && PetGame.instance != null && BaseScreen.instance.currentScreen == null);
        return PetGame.instance;
    }

    /** Presses and releases a key and gives the screen's loop time to take it. */
    static void key(int code) throws Exception {
        BaseScreen.instance.keyPressed(code);
        BaseScreen.instance.keyReleased(code);
        // Gives the screen's loop time to see the key before the next one arrives.
        Thread.sleep(250);
    }

    static void waitFor(Condition condition) throws Exception {
        // 300 tries of 50 ms: about a 15-second limit.
        for (int i = 0; i < 300; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Makes MathUtil's next random draws answer the given values: bound, value, bound, value... */
    static void nextRandom(int... draws) throws Exception {
        long seed = 0;
        // Seeds are tried from 0 upward, so long draw lists can search for a long time. Any other
        // draw taken in between shifts the answers.
        while (!answers(new Random(seed), draws)) {
            seed++;
        }
        ((Random) field(MathUtil.class, null, "random")).setSeed(seed);
    }

    private static boolean answers(Random random, int[] draws) {
        for (int i = 0; i < draws.length; i += 2) {
            // Draws come in bound and value pairs; an odd-length list throws.
            if (random.nextInt(draws[i]) != draws[i + 1]) {
                return false;
            }
        }
        return true;
    }

    static Object field(Object owner, String name) throws Exception {
        return field(owner.getClass(), owner, name);
    }

    static Object field(Class type, Object owner, String name) throws Exception {
        return find(type, name).get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        find(owner.getClass(), name).set(owner, value);
    }

    private static Field find(Class type, String name) throws Exception {
        // Searching from the subclass upward means the nearest declaration wins over a shadowed
        // one. Object itself is never searched.
        for (; type.getSuperclass() != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // Lets the test read and write private fields.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
