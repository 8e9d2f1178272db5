/*
 * Tests a running pet game with time under the test's control. The scene's own loop is paused, and
 * step moves Clock forward by hand and calls update, so timers, walks and camera moves advance one
 * 101 ms frame at a time. Before each test the pet is set up again through init, set to state 3
 * and stepped until the track is idle. Tests then press keys, call game methods directly or edit
 * saveBuffer bytes, and check state, messages, the camera or the record. Random results are queued
 * with Emulator.nextRandom, and game time is moved by shifting startTime back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pet in a running game. The game's clock is paused and the test steps the game's own update
 * in 101 ms frames, so the pet and its scene move only when the test says.
 */
public class PetGameTest {

    /**
     * Seconds. Game stamps such as lastStamp and elapsedSeconds count seconds, while startTime is
     * in milliseconds, hence the factors of 1000 below.
     */
    private static final int HOUR = 3600;
    private static PetGame game;
    private static TrackController track;
    private static CarouselMenu bar;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.startAtHome();
        game = Emulator.startGame("REX", 0);
        // Pausing the scene leaves step as the only thing that advances the game.
        BaseScreen.scene.pause();
        track = (TrackController) Emulator.field(game, "track");
    }

    /** A new pet, as Play makes it, idle at its first place. */
    @Before
    public void newPet() throws Exception {
        PetGame.initialized = false;
        game.init();
        // Read after every init rather than once, so each test works on the bar the fresh pet
        // holds.
        bar = (CarouselMenu) Emulator.field(game, "view");
        // A large actionTimer and state 3, then stepping until the track is idle, start each test
        // with the dog standing at its place.
        PetGame.actionTimer = 1000;
        setState(3);
        stepUntil(() -> track.isIdle());
    }

    private static void setState(int state) throws Exception {
        Emulator.setField(game, "state", state);
    }

    private static int state() throws Exception {
        return (Integer) Emulator.field(game, "state");
    }

    private static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            // Advances both the clock and the frame delta by 101 ms, as one real frame would.
            Clock.time += 101;
            Clock.frameDelta = 101;
            game.update();
        }
    }

    private static void stepUntil(Emulator.Condition condition) throws Exception {
        // Capped at 1000 frames, about 101 s of game time; the assertion then fails instead of
        // looping forever.
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            step(1);
        }
        assertTrue("the game got there", condition.holds());
    }

    /** Presses a key in the game and lets the bar finish what it started. */
    private static void key(int code) throws Exception {
        BaseScreen.instance.keyPressed(code);
        BaseScreen.instance.keyReleased(code);
        // Six frames let the bar finish its scroll before a label or the cursor is read.
        step(6);
    }

    private static String label() throws Exception {
        return ((String[]) Emulator.field(bar, "itemLabels"))[(Integer) Emulator.field(bar, "selectedIndex")];
    }

    private static boolean offered(int id) throws Exception {
        for (int offered : (int[]) Emulator.field(bar, "itemIds")) {
            if (offered == id) {
                return true;
            }
        }
        return false;
    }

    private static void assertMessage(int help, int item) {
        // Expands the same help text the game shows and compares its start with the first shown
        // line, since a long text can wrap onto later lines.
        String text = PetGame.expandPlaceholders(MainMenuScreen.helpTexts[help], item);
        assertTrue(text + " / " + PetGame.messageLines[0], text.startsWith(PetGame.messageLines[0]));
    }

    private static void setToy(int item, int level, int value, int uses) {
        // Each toy record is four bytes from offset 59: level, value, uses and a zero. Toy 2
        // therefore starts at 59 + 2 × 4 = 67.
        byte[] record = { (byte) level, (byte) value, (byte) uses, 0 };
        System.arraycopy(record, 0, game.saveBuffer, 59 + item * 4, 4);
    }

    private static void assertPosition(Orientation pose, float x, float y, float z) {
        // m03, m13 and m23 are the translation column of the pose.
        assertEquals(x, pose.m03, 0.01F);
        assertEquals(y, pose.m13, 0.01F);
        assertEquals(z, pose.m23, 0.01F);
    }

    @Test
    public void theBarScrollsShowsItsLabelAndItsPlacesChangeThePlaceAsDoHashAndStar() throws Exception {
        // From entry 0, RIGHT then LEFT twice wraps round to the last entry, and RIGHT returns to
        // entry 0.
        assertEquals(MainMenuScreen.menuTexts[0], label());
        key(Emulator.RIGHT);
        assertEquals(MainMenuScreen.menuTexts[1], label());
        key(Emulator.LEFT);
        key(Emulator.LEFT);
        assertEquals("wraps to the place's own entry", MainMenuScreen.menuTexts[9], label());
        key(Emulator.RIGHT);

        key(Emulator.SELECT);
        assertEquals("the places", MainMenuScreen.menuTexts[14], label());
        key(Emulator.RIGHT);
        key(Emulator.SELECT);
        assertEquals(1, PetGame.cursor);
        assertEquals(MainMenuScreen.menuTexts[0], label());
        key(Emulator.SELECT);
        key(Emulator.LEFT);
        key(Emulator.LEFT);
        key(Emulator.SELECT);
        assertEquals("the last entry only returns", 1, PetGame.cursor);
        assertEquals(MainMenuScreen.menuTexts[0], label());

        // Key codes 35 and 42 are '#' and '*'. From cursor 2, three '*' presses step back 1, 0,
        // then wrap to 7, and '#' from 7 wraps to 0, so there are eight places.
        key(35);
        assertEquals(2, PetGame.cursor);
        key(42);
        key(42);
        key(42);
        assertEquals("* wraps", 7, PetGame.cursor);
        key(35);
        assertEquals("# wraps", 0, PetGame.cursor);
    }

    @Test
    public void callingTheDogWalksItToThePlaceTheShortWayWhileTheCameraMovesThere() throws Exception {
        ModelNode body = (ModelNode) Emulator.field(track, "bodyAnchor");
        // Starts at angle 0 at place 6 and calls the dog to the next place. The assertion message
        // gives the two distances, and the shorter, backward way is chosen.
        Emulator.setField(track, "currentAngle", 0);
        PetGame.cursor = 6;
        setState(1);
        key(Emulator.RIGHT);
        key(Emulator.SELECT);
        assertEquals("backwards: 2000 back, 6000 on", -1, Emulator.field(track, "dirSign"));
        stepUntil(() -> state() == 3);
        assertPosition(body.transform, 0.0F, -2.0F, 0.0F);
        // Fifty extra frames let the camera finish its move after the dog arrives.
        step(50);
        Vector3 eye = Renderer.instance.eye;
        assertEquals(0.0F, eye.x, 0.01F);
        assertEquals(-6.0F, eye.y, 0.01F);
        assertEquals(3.0F, eye.z, 0.01F);
    }

    @Test
    public void callingAnIdleDogBringsTheCameraCloserForItsAnimationThenBack() throws Exception {
        // Lets the camera settle before its start position is recorded.
        step(12);
        Vector3 eye = Renderer.instance.eye;
        Vector3 start = new Vector3(eye.x, eye.y, eye.z);
        key(Emulator.RIGHT);
        key(Emulator.SELECT);
        // The camera stops closer to the dog, and the dog turns towards it. Once state 3 returns,
        // the camera is back at its recorded start.
        stepUntil(() -> Math.abs(eye.x - 4.8F) < 0.01F);
        assertEquals("1.5 on along the view, 3.5 short of the ground", 2.1F, eye.z, 0.01F);
        Orientation dog = ((ModelNode) Emulator.field(track, "bodyAnchor")).transform;
        assertEquals("the dog at (2, 0) faces the camera at (6, 0), turned 20 degrees more",
                Math.sin(Math.toRadians(20)), dog.m10, 0.01);
        stepUntil(() -> state() == 3);
        assertEquals(start.x, eye.x, 0.01F);
        assertEquals(start.z, eye.z, 0.01F);
    }

    @Test
    public void theClockAndTheDayCountFollowThePhonesClock() throws Exception {
        // Moves the start two days back. Two frames let update recompute clockText as "HH:..." in
        // the phone's hour and daysElapsed as 2.
        game.startTime -= 2L * 24 * HOUR * 1000;
        step(2);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.HOUR_OF_DAY), Integer.parseInt(game.clockText.substring(0, 2)));
        assertEquals(':', game.clockText.charAt(2));
        assertEquals(2, game.daysElapsed);
    }

    @Test
    public void feedingStartsTheHungerClockAtMostHourlyAndTheDogIsHungryEightHoursLater() throws Exception {
        // Command 0 feeds and sets both lastStamp and pendingTime. A second feed within the hour
        // gives message 12 and keeps the first stamp.
        game.handleCommand(0);
        int fed = game.lastStamp;
        assertEquals(fed, game.pendingTime);
        assertMessage(11, 0);
        setState(3);
        game.handleCommand(0);
        assertMessage(12, 0);
        assertEquals("fed again within the hour", fed, game.lastStamp);

        // Hunger begins exactly eight hours after feeding. At 11.5 hours overdueHours is 3, the
        // whole hours past the eight (3.5 rounded down).
        assertFalse(game.isHungry(fed + 8 * HOUR - 1));
        assertTrue(game.isHungry(fed + 8 * HOUR));
        assertEquals(3, game.overdueHours(fed + 11 * HOUR + HOUR / 2));
    }

    @Test
    public void toysLevelUpAtFiftyAndAHundredAndTireTheDog() throws Exception {
        // With a roll of 0, toy 0 goes from value 47 to 50: it reaches level 1, uses rise from 3
        // to 4, and tiredness at byte 58 becomes 1.
        setToy(0, 0, 47, 3);
        Emulator.nextRandom(100, 0);
        game.feedItem(0, 0);
        assertArrayEquals(new byte[] { 1, 50, 4 }, new byte[] { game.saveBuffer[59], game.saveBuffer[60], game.saveBuffer[61] });
        assertEquals("tiredness", 1, game.saveBuffer[58]);
        assertMessage(3, 0);

        // State is set back to 3 before each further feed, as in newPet.
        setState(3);
        setToy(1, 1, 99, 3);
        // Toy 2's value byte sits at 59 + 8 + 1 = 68. Toy 1 reaching 100 raises it by 5.
        byte partner = game.saveBuffer[59 + 2 * 4 + 1];
        Emulator.nextRandom(100, 0);
        game.feedItem(0, 1);
        assertEquals("level 2", 2, game.saveBuffer[63]);
        assertEquals(100, game.saveBuffer[64]);
        assertEquals("the level-2 bonus", partner + 5, game.saveBuffer[59 + 2 * 4 + 1]);
        assertMessage(2, 1);

        setState(3);
        game.feedItem(0, 1);
        assertEquals("a level-2 toy does not tire", 2, game.saveBuffer[58]);
    }

    @Test
    public void aMissedToySaysWhyTirednessFirstThenHungerThenLowValueThenNeverUsed() throws Exception {
        // A tired dog's chance is halved: 40 would beat the roll of 25, 20 does not.
        // tiredness, hungry, value, uses, roll, text
        int[][] cases = { { 21, 0, 40, 3, 25, 6 }, { 0, 1, 0, 3, 99, 7 }, { 0, 0, 5, 3, 99, 8 }, { 0, 0, 30, 0, 99, 9 },
                { 0, 0, 30, 3, 99, 10 } };
        // The start is moved ten hours back so that a feeding stamp nine hours old lies within
        // game time.
        game.startTime -= 10 * HOUR * 1000L;
        for (int[] c : cases) {
            setState(3);
            game.saveBuffer[58] = (byte) c[0];
            // Either now or nine hours ago; nine hours passes the eight-hour hunger limit.
            game.lastStamp = game.elapsedSeconds() - (c[1] == 1 ? 9 * HOUR : 0);
            setToy(2, 0, c[2], c[3]);
            Emulator.nextRandom(100, c[4]);
            game.feedItem(0, 2);
            assertMessage(c[5], 2);
        }
    }

    @Test
    public void restingInTheKennelEasesTirednessOnceADayAndThePlayActionsShowTheirMessage() throws Exception {
        // Resting eases tiredness from 12 to 7 and shows message 13 on the next frame. A second
        // rest the same day changes nothing.
        game.saveBuffer[58] = 12;
        game.handleCommand(2);
        assertEquals(7, game.saveBuffer[58]);
        step(1);
        assertMessage(13, -1);
        setState(3);
        game.handleCommand(2);
        assertEquals("once a day", 7, game.saveBuffer[58]);

        // Each pair is a command and its message. The command number is also stored as iconKind,
        // and the message shows after 40 frames.
        int[][] plays = { { 3, 23 }, { 4, 22 } };
        for (int[] play : plays) {
            setState(3);
            game.handleCommand(play[0]);
            assertEquals(play[0], game.iconKind);
            step(40);
            assertMessage(play[1], 0);
        }
    }

    @Test
    public void afterFeedingTheDogFallsIllOnlyItsMedicineIsOfferedAndHealingBringsTheMascot() throws Exception {
        // At place 1 the medicine, item 10, is not offered to a well dog, and the HUD mask is -3.
        // It becomes -1 once the sick mark shows.
        PetGame.cursor = 1;
        bar.rebuildItems();
        assertFalse(offered(10));
        assertEquals(-3, Emulator.field(Emulator.field(track, "hudModel"), "visibleMask"));
        game.handleCommand(1);
        assertEquals("healing a well dog does nothing", -1, PetGame.messageTimer);

        // Sets the start ten hours back and pendingTime two hours back, with actionTimer at 1, so
        // stepping can make the dog ill and set endTime.
        game.startTime -= 10 * HOUR * 1000L;
        game.pendingTime = game.elapsedSeconds() - 2 * HOUR;
        PetGame.actionTimer = 1;
        setState(1);
        stepUntil(() -> PetGame.ill);
        assertTrue(game.endTime >= 0);
        assertTrue(offered(10));
        step(1);
        assertEquals("the sick mark shows", -1, Emulator.field(Emulator.field(track, "hudModel"), "visibleMask"));

        setState(3);
        // LEFT wraps the bar to its last entry, whose SELECT heals the dog: endTime returns to -1
        // and the mascot slides right.
        key(Emulator.LEFT);
        key(Emulator.SELECT);
        assertEquals(-1, game.endTime);
        assertFalse(PetGame.ill);
        Sprite mascot = PetGame.mascot;
        assertTrue(mascot.visible);
        PetGame.positionMascot();
        int x = mascot.posX;
        step(6);
        PetGame.positionMascot();
        assertTrue("slides across", mascot.posX > x);
        stepUntil(() -> PetGame.messageTimer == -1);
    }

    @Test
    public void thePetPicksEventsByTheHourAndTirednessAndSleepsAfterAnEvent() throws Exception {
        // At hour 12 a roll of 0 picks sleep (state 0, event 3). At hour 2 the same roll picks
        // event 18, and repeating it gives 3 because one event may not follow itself.
        game.hour = 12;
        Emulator.nextRandom(100, 0);
        game.chooseEvent(true);
        assertEquals("by day the first pick is sleep", 0, state());
        assertEquals(3, PetGame.eventId);

        game.hour = 2;
        Emulator.nextRandom(100, 0);
        game.chooseEvent(true);
        assertEquals("by night the first pick is event 15", 18, PetGame.eventId);
        Emulator.nextRandom(100, 0);
        game.chooseEvent(true);
        assertEquals("no two events in a row", 3, PetGame.eventId);

        // Tiredness 20 makes the choice use another table; the two queued results lead to event
        // 10.
        game.saveBuffer[58] = 20;
        Emulator.nextRandom(40, 0, 100, 0);
        game.chooseEvent(true);
        assertEquals("a tired dog picks from its own table", 10, PetGame.eventId);
    }

    @Test
    public void theDayResetsAtThreeInTheMorning() throws Exception {
        // After more than a day since dailyStamp, bytes 58 and 57 are cleared. dailyStamp is moved
        // to the latest 3:00 that lies within the past 24 hours.
        game.saveBuffer[58] = 9;
        game.saveBuffer[57] = 1;
        game.dailyStamp -= 24 * HOUR + 1;
        game.checkDailyReset();
        assertEquals(0, game.saveBuffer[58]);
        assertEquals(0, game.saveBuffer[57]);
        Calendar start = Calendar.getInstance();
        start.setTime(new Date(game.startTime + game.dailyStamp * 1000L));
        assertEquals(3, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));
        assertTrue(game.startTime + game.dailyStamp * 1000L <= System.currentTimeMillis());
        assertTrue(game.startTime + game.dailyStamp * 1000L > System.currentTimeMillis() - 24 * HOUR * 1000L);
    }

    @Test
    public void afterThirtyDaysTheRunIsEvaluatedLockedAndItsResultPanelScrollsAndCloses() throws Exception {
        // Twenty-nine days are not enough, thirty are. Happiness is (40 + 80 + 10 + 0) / 5 = 26,
        // and the run becomes locked with its result open.
        game.startTime -= 29L * 24 * HOUR * 1000;
        assertFalse(game.isMonthPassed());
        game.startTime -= 24L * HOUR * 1000;
        assertTrue(game.isMonthPassed());
        game.evaluateHappiness();
        assertEquals("the values 40+20*4+10+0 over 5", 26, game.happiness);
        assertTrue(PetGame.locked);
        assertTrue(PetGame.statsOpen);
        assertTrue(PetGame.rewardPending);
        // With two visible lines, two DOWN presses reach offset 2, and three UP presses stop at 0.
        game.visibleLines = 2;
        key(Emulator.DOWN);
        key(Emulator.DOWN);
        assertEquals(2, game.scrollOffset);
        key(Emulator.UP);
        key(Emulator.UP);
        key(Emulator.UP);
        assertEquals(0, game.scrollOffset);
        key(Emulator.SELECT);
        assertFalse(PetGame.statsOpen);
        assertFalse("the reward sound plays once", PetGame.rewardPending);

        // On a locked run the right soft key reopens the result without the reward sound and then
        // closes it.
        key(Emulator.RIGHT_SOFT);
        assertTrue("the result opens again on a locked run", PetGame.statsOpen);
        assertFalse(PetGame.rewardPending);
        key(Emulator.RIGHT_SOFT);
        assertFalse(PetGame.statsOpen);
    }

    @Test
    public void thePetRecordReadsBackAsWritten() throws Exception {
        // Sets a feed and an illness, saves, overwrites the fields, then loads, so each value
        // checked can only come from the record.
        game.handleCommand(0);
        game.recordIllness();
        int fed = game.lastStamp;
        int ill = game.endTime;
        long start = game.startTime;
        game.saveState();
        game.lastStamp = 0;
        game.endTime = -1;
        PetGame.ill = false;
        PetGame.playerName = "";
        game.startTime = 0;
        game.loadState();
        assertEquals(fed, game.lastStamp);
        assertEquals(ill, game.endTime);
        assertTrue(PetGame.ill);
        assertEquals("REX", PetGame.playerName);
        assertEquals(start, game.startTime);
    }
}
