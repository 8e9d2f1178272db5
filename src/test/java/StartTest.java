/*
 * Starts the program with no saved options and follows a player's first run: the loader animates,
 * the language picker opens, and the choice is saved before the menus appear. Waits poll for
 * changes made on the game's own thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start-up, from a phone with no saved options, as a player sees it. */
public class StartTest {

    @Test
    public void startUpAnimatesTheLoaderThenPicksTheLanguageThenShowsTheTextAndTheMenu() throws Exception {
        MainMenuScreen screen = Emulator.start();
        // Waits for state 3 with the loader present, then hides and shows the canvas, and checks
        // that the loader still advances frames.
        Emulator.waitFor(() -> Emulator.field(screen, "loadingAnimation") != null && (Integer) Emulator.field(screen, "state") == 3);
        // hidden and shown again while it loads: the menus below must still take keys
        screen.hideNotify();
        screen.showNotify();
        Sprite loader = (Sprite) Emulator.field(screen, "loadingAnimation");
        int frame = loader.frameIndex;
        Emulator.waitFor(() -> loader.frameIndex != frame);
        assertTrue(loader.visible);

        Emulator.waitFor(() -> screen.currentScreen != null);
        // Two languages and no saved choice open the picker, where RIGHT switches the labels at
        // once.
        assertSame("two languages ship and none is saved", screen.languageScreen, screen.currentScreen);
        assertEquals("English", BaseScreen.texts[24]);
        Emulator.key(Emulator.RIGHT);
        assertEquals("the picker relabels itself at once", "Deutsch", BaseScreen.texts[24]);

        // Confirming stores language 1 at byte 1 of the options record, and the next screen
        // already shows German texts.
        Emulator.key(Emulator.RIGHT_SOFT);
        assertSame(screen.rootScreen, screen.currentScreen);
        assertEquals("Spielen", BaseScreen.texts[13]);
        assertEquals("the language is saved", 1, screen.readRecord("MyLittleDogs_op")[1]);

        // Moves on to the home list, where the first sprite plays animations[0] as the first dog's
        // animation.
        Emulator.key(Emulator.RIGHT_SOFT);
        assertSame(screen.homeScreen, screen.currentScreen);
        Sprite dog = Sprite.sprites[0];
        int[] frames = dog.frameIds;
        int dogFrame = dog.frameIndex;
        Emulator.waitFor(() -> dog.frameIndex != dogFrame);
        assertTrue(dog.visible);
        assertSame("the first dog's animation", dog.animations[0], frames);
    }
}
