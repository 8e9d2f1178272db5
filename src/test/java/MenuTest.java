/*
 * Drives the menus through simulated key presses on one MainMenuScreen that is started once for
 * the whole class. Each test checks focus, which screen is shown, saved records or text layout.
 * Every test begins on the home list with no scene, so a test that enters a game must leave it
 * before it ends. Private fields are read and set by name through Emulator.field and setField, so
 * renaming one of them breaks these tests when they run, not when they compile. Persisted values
 * are checked by reading the named record stores back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus, played with the phone's keys from the main menu. */
public class MenuTest {

    /**
     * Shared by all tests. State left behind by one test, such as sessionState, playerName,
     * selectedDog and the records, carries into the next unless that test resets it.
     */
    private static MainMenuScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.startAtHome();
    }

    @Before
    public void atHome() {
        // Fails here for every later test if an earlier one entered a game and never left it.
        assertNull("no game runs", BaseScreen.scene);
        // Brings back the home list whatever screen the previous test left open.
        screen.setScreen(screen.homeScreen);
        screen.homeScreen.layoutItems();
    }

    private static String firstLine() {
        // Casts the first row's data to String, so it only suits text pages such as help or a
        // question.
        return (String) ((MenuItem) screen.currentScreen.items.elementAt(0)).data;
    }

    @Test
    public void mainMenuFocusWrapsBothWays() throws Exception {
        MenuList menu = screen.homeScreen;
        // UP from the first entry wraps to the last one, which the assertion names as Exit; two
        // DOWN presses then come back round to index 1.
        Emulator.key(Emulator.UP);
        assertEquals(menu.items.size() - 1, menu.focusIndex);
        assertEquals("Exit is last", 19, menu.focusedItem.textIds[0]);
        Emulator.key(Emulator.DOWN);
        assertEquals(0, menu.focusIndex);
        Emulator.key(Emulator.DOWN);
        assertEquals("Options", 16, menu.focusedItem.textIds[0]);
    }

    @Test
    public void nameGridMovesWrapTypesAtMostEightLettersAndNeedsANameForTheDogChoice() throws Exception {
        // SELECT on the first home entry opens the name grid.
        Emulator.key(Emulator.SELECT);
        MenuList grid = (MenuList) Emulator.field(screen, "nameScreen");
        assertSame(grid, screen.currentScreen);
        Emulator.key(Emulator.LEFT_SOFT);
        assertSame("Play is refused while the name is empty", grid, screen.currentScreen);

        // Each triple is a start index, a key and the expected index: 0 and 26 wrap into each
        // other horizontally, and the pairs 6/20 and 3/24 check that UP and DOWN wrap and then
        // return.
        int[][] moves = { { 0, Emulator.LEFT, 26 }, { 26, Emulator.RIGHT, 0 }, { 6, Emulator.UP, 20 },
                { 20, Emulator.DOWN, 6 }, { 3, Emulator.UP, 24 }, { 24, Emulator.DOWN, 3 } };
        for (int[] move : moves) {
            Emulator.setField(screen, "letterIndex", move[0]);
            Emulator.key(move[1]);
            assertEquals("from " + move[0], move[2], Emulator.field(screen, "letterIndex"));
        }
        // Index 1 types B. Nine presses against the eight-letter limit leave "BBBBBBBB", so the
        // ninth press is dropped.
        Emulator.setField(screen, "letterIndex", 1);
        for (int i = 0; i < 9; i++) {
            Emulator.key(Emulator.SELECT);
        }
        assertEquals("BBBBBBBB", MainMenuScreen.playerName);
        // From index 1, LEFT reaches 0 and then wraps to 26 (see the moves above), so 26 is the
        // delete key, which removes one letter.
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.SELECT);
        assertEquals("the delete key", "BBBBBBB", MainMenuScreen.playerName);

        // With a name entered, the left soft key is accepted and opens the dog choice, where RIGHT
        // and LEFT step selectedDog by one.
        Emulator.key(Emulator.LEFT_SOFT);
        assertSame(Emulator.field(screen, "dogScreen"), screen.currentScreen);
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, MainMenuScreen.selectedDog);
        Emulator.key(Emulator.LEFT);
        assertEquals(0, MainMenuScreen.selectedDog);
        // Backing out of the dog choice returns home without creating a scene.
        Emulator.key(Emulator.RIGHT_SOFT);
        assertSame(screen.homeScreen, screen.currentScreen);
        assertNull(BaseScreen.scene);
    }

    @Test
    public void playSavesTheDogAndThePauseMenuLeadsBackToTheGameOptionsHelpAndTheMainMenu() throws Exception {
        // Byte 2 of the options record holds sessionState. The game record holds the dog as an int
        // followed by the name as UTF, and is read back in that order.
        Emulator.startGame("REX", 1);
        assertEquals(1, MainMenuScreen.sessionState);
        assertEquals("the session is saved", 1, screen.readRecord("MyLittleDogs_op")[2]);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(screen.readRecord("MyLittleDogs_le")));
        assertEquals(1, saved.readInt());
        assertEquals("REX", saved.readUTF());

        // The left soft key in a game opens the pause list and pauses Clock; SELECT on its first
        // entry resumes with no menu shown.
        Emulator.key(Emulator.LEFT_SOFT);
        assertSame(screen.pauseScreen, screen.currentScreen);
        assertTrue(Clock.paused);
        Emulator.key(Emulator.SELECT);
        assertNull("back to the game", screen.currentScreen);
        assertFalse(Clock.paused);

        // Hiding and showing the canvas during a game brings the pause list back; the test waits
        // for it instead of checking at once.
        screen.hideNotify();
        screen.showNotify();
        Emulator.waitFor(() -> screen.currentScreen == screen.pauseScreen);

        // The second pause entry is the options list, which holds only the sound item during a
        // game.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        assertEquals("only the sound in a game", 1, screen.currentScreen.items.size());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertSame(screen.pauseScreen, screen.currentScreen);
        // The third pause entry is help, which is recognised by its pages in itemGroups.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        assertNotNull("help", screen.currentScreen.itemGroups);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertSame(screen.pauseScreen, screen.currentScreen);

        // The fourth entry asks whether to leave. Answering no keeps the game; SELECT asks again,
        // and yes goes home.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        assertTrue(BaseScreen.texts[27].startsWith(firstLine()));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertSame("no keeps the game", screen.pauseScreen, screen.currentScreen);
        Emulator.key(Emulator.SELECT);
        Emulator.key(Emulator.LEFT_SOFT);
        assertSame(screen.homeScreen, screen.currentScreen);
        assertNull(BaseScreen.scene);
        assertEquals("the pet is saved", "REX", PetGame.playerName);
        // Waits until the home dog plays animation 1, which follows from the saved dog 1.
        Emulator.waitFor(() -> Sprite.sprites[0].frameIds == Sprite.sprites[0].animations[1]);
        // Clears the three statics and then reruns init and loadSave, so the values checked next
        // can only come from the stored records.
        MainMenuScreen.sessionState = 0;
        MainMenuScreen.playerName = "";
        MainMenuScreen.selectedDog = 0;
        screen.init();
        screen.loadSave();
        assertEquals("the options read back", 1, MainMenuScreen.sessionState);
        assertEquals("the save reads back", "REX", MainMenuScreen.playerName);
        assertEquals(1, MainMenuScreen.selectedDog);

        // With a saved session, Play skips the name grid. The game appears on a later frame, hence
        // the wait.
        Emulator.key(Emulator.SELECT);
        Emulator.waitFor(() -> BaseScreen.scene != null && screen.currentScreen == null);
        assertEquals("Play goes straight into the game", "REX", PetGame.playerName);
        // Pause, then UP wraps to the leave entry, then SELECT and yes, so the next test's check
        // in atHome holds.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.SELECT);
        Emulator.key(Emulator.LEFT_SOFT);
        assertNull("left the second game", BaseScreen.scene);
    }

    @Test
    public void optionsKeepTheSoundSwitchTheLanguageAndResetTheDog() throws Exception {
        // Options is the second home entry. Its first item is sound, whose index tracks soundFlags
        // as soon as RIGHT changes it.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        MenuItem sound = screen.currentScreen.focusedItem;
        assertEquals(GMIDlet.soundFlags, sound.index);
        Emulator.key(Emulator.RIGHT);
        assertEquals(sound.index, GMIDlet.soundFlags);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertSame(screen.homeScreen, screen.currentScreen);
        // Byte 0 of the options record holds the sound flags.
        assertEquals("kept in the options record", GMIDlet.soundFlags, screen.readRecord("MyLittleDogs_op")[0]);

        // Reopens options and moves to the language item. One RIGHT relabels texts[24] at once,
        // and a second RIGHT brings back the starting label.
        Emulator.key(Emulator.SELECT);
        String language = BaseScreen.texts[24];
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);
        assertNotEquals("relabelled at once", language, BaseScreen.texts[24]);
        Emulator.key(Emulator.RIGHT);
        assertEquals(language, BaseScreen.texts[24]);

        // The third options item asks a question whose first line comes from helpTexts[0].
        // Answering yes clears sessionState and byte 2 of the options record.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        assertTrue(MainMenuScreen.helpTexts[0].startsWith(firstLine()));
        Emulator.key(Emulator.LEFT_SOFT);
        assertSame(screen.homeScreen, screen.currentScreen);
        assertEquals(0, MainMenuScreen.sessionState);
        assertEquals(0, screen.readRecord("MyLittleDogs_op")[2]);
    }

    @Test
    public void aTextKeepsItsBlankLinesAndEveryLineAfterThem() {
        MenuList list = new MenuList(176, 220, -1, -1);
        // Splits at each newline into one item per line. The leading newline and the double
        // newline yield empty items, so blank lines are kept.
        list.append(2, "\nA\n\nB");
        String[] lines = new String[list.items.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) ((MenuItem) list.items.elementAt(i)).data;
        }
        assertArrayEquals(new String[] { "", "A", "", "B" }, lines);
    }

    @Test
    public void choicesPaintTheirMarkersBeforeAnyIsFocused() {
        MenuList list = new MenuList(176, 220, -1, -1);
        // Painted on an offscreen image before any focus is set; the test passes if paint returns
        // without throwing.
        list.addItem(new MenuItem(0, 13, null));
        list.paint(Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void helpPagesLeftAndRightAndAboutShowsTheVersion() throws Exception {
        // Help is the third home entry and has two pages. A second RIGHT on the last page stays
        // there, and the arrows show which way more pages lie.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        MenuList help = screen.currentScreen;
        assertEquals(2, help.itemGroups.length);
        assertTrue(help.showRightArrow);
        assertFalse(help.showLeftArrow);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, help.pageIndex);
        assertSame(help.itemGroups[1], help.items);
        assertTrue(help.showLeftArrow);
        assertFalse(help.showRightArrow);
        Emulator.key(Emulator.LEFT);
        assertEquals(0, help.pageIndex);
        // Backs out to home, where DOWN from Help reaches About. Its last line is texts[10], then
        // ": ", then the game.version system property.
        Emulator.key(Emulator.RIGHT_SOFT);

        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SELECT);
        MenuList about = screen.currentScreen;
        assertEquals(BaseScreen.texts[10] + ": " + System.getProperty("game.version"),
                ((MenuItem) about.items.lastElement()).data);
    }
}
