/*
 * Starts at home, moves to the rate entry just above Exit by pressing UP twice, and answers yes to
 * its question; the program counts as ended when the game thread stops.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rate entry: with the store link from "/lang", yes opens it and ends the program. */
public class RateTest {

    @Test
    public void rateOpensTheStoreLinkThenEndsTheProgram() throws Exception {
        MainMenuScreen screen = Emulator.startAtHome();
        assertEquals("http://localhost:8080/rate", BaseScreen.portalUrl);
        MenuList menu = screen.homeScreen;
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        assertEquals("Rate sits above Exit", 31, menu.focusedItem.textIds[0]);
        Emulator.key(Emulator.SELECT);
        assertEquals("the question offers yes", 8, screen.currentScreen.leftCommand.textIds[0]);
        // The thread is taken before yes is pressed, and the join waits at most 5 s, so a thread
        // that keeps running fails the test instead of hanging it.
        Thread thread = (Thread) Emulator.field(BaseScreen.class, null, "gameThread");
        Emulator.key(Emulator.LEFT_SOFT);
        thread.join(5000);
        assertFalse("the program ended", thread.isAlive());
    }
}
