import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor publishes the live object in the static instance field. Many flags are static,
 * so they are shared by every instance and keep their values when init runs again.
 */
public final class PetGame {
	// event id / weight pairs, picked by time of day or tiredness
	public static final byte[][] weightTables = {
			{1, 30, 18, 5, 19, 5, 20, 5, 21, 10, 22, 10, 23, 10, 24, 10, 16, 10, 15, 5},
			{15, 40, 18, 5, 19, 5, 20, 5, 21, 5, 22, 5, 23, 5, 24, 5, 16, 5, 1, 20},
			{17, 20, 18, 5, 19, 5, 20, 5, 21, 5, 22, 5, 23, 5, 24, 5, 16, 5, 1, 30}
		};
	// per item: base bonus, {item, bonus} pairs for levelled items, bonuses on level 1, bonuses on level 2
	public static final byte[][][] actionTable = {
			{{3}, 	new byte[]{},			new byte[]{},			new byte[]{1, 10}},
			{{2}, 	new byte[]{0, 1},		new byte[]{5, 10},		new byte[]{2, 5, 6, 5}},
			{{2}, 	new byte[]{0, 1, 1, 1},	new byte[]{6, 5},		new byte[]{}},
			{{1}, 	new byte[]{2, 1, 4, 1},	new byte[]{4, 10},		new byte[]{4, 5}},
			{{1}, 	new byte[]{2, 1, 3, 1},	new byte[]{3, 10},		new byte[]{3, 5}},
			{{0}, 	new byte[]{0, 1, 1, 1, 2, 1},new byte[]{},			new byte[]{}},
			{{0}, 	new byte[]{3, 1, 4, 1, 5, 1},new byte[]{},			new byte[]{}},
	};
	
	/**
	 * Scratch objects reused by updateClock, updateDays and computeDayStart. Each of those methods
	 * overwrites them, which is why all three are synchronized.
	 */
	public Calendar calendar;
	public Date now;
		
	/**
	 * Set by updateClock as "HH:MM". hour and minute stay -1 until the first clock refresh.
	 */
	public String clockText = "";
	public int hour = -1;
	public int minute = -1;

	/**
	 * Frame-delta accumulators. The clock refreshes once tickMillis passes 16, and the state
	 * machine runs once slowTickMillis passes 100. init zeroes both.
	 */
	private static long tickMillis;
	private static long slowTickMillis;

	/**
	 * Multiplies every elapsed-seconds comparison. At 1, days follow the real calendar; at any
	 * other value, updateDays and computeDayStart use plain scaled arithmetic instead.
	 */
	public int timeScale = 1;

	public static boolean initialized;
	/**
	 * Set when the 30-day evaluation runs. While it is set, most time checks return false and
	 * updateLastTime writes nothing.
	 */
	public static boolean locked;
	/**
	 * Mirrors endTime >= 0 on load and reset.
	 */
	public static boolean ill;
	/**
	 * Offsets used: 6 rank raised by evaluateHappiness, 8 locked flag, 9 name length, 10 name
	 * bytes, 26 level, 29 start time (8 bytes), 37/41/45/49/53 int timestamps, 57 daily treat
	 * flag, 58 tiredness, and from 59 seven 4-byte item records ending exactly at 87.
	 */
	public byte[] saveBuffer;
	
	public int level = 0;
	public static String playerName;

	/**
	 * Epoch milliseconds truncated to a whole second. The ints below hold seconds since this
	 * moment, and -1 means not set.
	 */
	public long startTime = 0L;
	/**
	 * Time of the last interaction, refreshed only by updateLastTime.
	 */
	public int lastTime = 0;
	/**
	 * Set by command 0; isHungry, isRecent and overdueHours count from it.
	 */
	public int lastStamp = -1;
	/**
	 * Set by the first command 0 that has no pending value yet. checkRecovery counts from it and
	 * clears it when it forces a sleep.
	 */
	public int pendingTime = -1;
	/**
	 * Start of the current illness. hoursSince and recordIllness treat a value >= 0 as ill.
	 */
	public int endTime = -1;
	/**
	 * Start of the current game day as returned by computeDayStart.
	 */
	public int dailyStamp = 0;

	public int daysElapsed = 0;
	
	/**
	 * Reset from lastTime on load and reset. checkTimedEvent advances it.
	 */
	public static int lastCheck = -1;
	
	/**
	 * Set by evaluateHappiness. While it is true, tick skips the state machine until dismissReward
	 * clears it.
	 */
	private static boolean updating = false;

	/**
	 * States: 0 idle pick, 1 wait countdown, 2 event playing, 3 idle countdown, 4 deferred action,
	 * 5 busy, 6 call, 7 message sequence, 8 eating sequence, 9-15 treat per item.
	 */
	private int state = 0;
	/**
	 * Either 5 or 8; finishAction replays it.
	 */
	private int pendingAction = 0;
	
	/**
	 * Previous dice value. chooseEvent uses it to block two picks of 15 or above in a row.
	 */
	private int lastRoll = -1;
	//----------------------------------------------------------------------
	public static int selected;
	/**
	 * Written by setEvent just before track.queueActions is called.
	 */
	public static int eventId = -1;
	/**
	 * Counts slow ticks, not rendered frames. Message deadlines are measured against it.
	 */
	public static int frameCount = 0;
	public static PetGame instance;

	private CarouselMenu view;
	private Clock timer;
	private TrackController track;
	
	public static int messageTimer = -1;//-1 - off, > 0 -  time
	/**
	 * Fetched lazily from Sprite.sprites[1] by showCelebration. render only positions it while
	 * messageTimer > 0, which is after that assignment.
	 */
	public static Sprite mascot = null;
	
	public int iconTimer = -1;// > 0 - draw icon
	/**
	 * Either 3 or 4. It picks both the image drawn and the help text shown when iconTimer runs
	 * out.
	 */
	public int iconKind = -1;
	
	/**
	 * Slow ticks left in state 1 or 3, at six per unit passed to enterStateWithTimer.
	 */
	public static int actionTimer;
	/**
	 * Step within the current state. It is reset to 0 on every state entry.
	 */
	public int subState;
	/**
	 * Cycled through 0..7 by the star and pound keys.
	 */
	public static int cursor;
	/**
	 * Epoch seconds at which event 15 last fired, or -1 since init.
	 */
	private int lastPopTime;
	
	/**
	 * True while updateBusy waits for the track.
	 */
	public static boolean alertVisible;
	/**
	 * Set by checkRecovery; it forces the next chooseEvent to pick sleep.
	 */
	public static boolean pendingSleep;
	/**
	 * Marks that forced sleep, so handleIdle records the illness once the sleep animation ends.
	 */
	public static boolean sleepStarted;
	
	//stats
	public static boolean statsOpen = false;
	/**
	 * Set when evaluateHappiness locks the game. dismissReward plays the reward sound once and
	 * clears it.
	 */
	public static boolean rewardPending;

	/**
	 * 0..100, computed by evaluateHappiness and shown in the stats panel.
	 */
	public int happiness = 0;
	/**
	 * Screen size minus a 7-pixel side inset and a 10-pixel top and bottom inset, set by
	 * buildStatLines.
	 */
	public int panelWidth;
	public int panelHeight;
	/**
	 * Five groups of text lines (intro, blank, name, percentage, verdict), flattened for
	 * scrolling.
	 */
	public String[][] statLines = new String[5][];
	/**
	 * Number of lines that fit in the panel, as computed in buildStatLines.
	 */
	public int visibleLines;
	/**
	 * Index of the first flattened line drawn.
	 */
	public int scrollOffset;
	/**
	 * Sum of all group lengths.
	 */
	public int totalLines;
	
	//help
	public static String[] messageLines;
	/**
	 * frameCount value after which tick hides the message.
	 */
	public static int messageDeadline = 0;
	public static boolean messageVisible = false;
	/**
	 * Line height of font 3, cached by showMessage.
	 */
	public int messageLineHeight;
	/**
	 * Frame height, never less than three cells.
	 */
	public int messageHeight;
	
	/**
	 * Vertical position of the first text line, chosen so the text block sits centred in the
	 * frame.
	 */
	private int messageY;
	
	/**
	 * Calendar and Date are allocated once here and reused for every time conversion.
	 */
	public PetGame(Clock timer, TrackController track) {
		instance = this;
		this.timer = timer;
		this.track = track;
		calendar = Calendar.getInstance();
		now = new Date();
		resetSaveBuffer();
	}

	/**
	 * Allocates a fresh zero-filled buffer, so fields not written afterwards read as 0. Every
	 * offset used must stay below 87.
	 */
	private void resetSaveBuffer() {
		saveBuffer = null;
		saveBuffer = new byte[87];
	}
	
	/**
	 * The id is stored before queueActions is called, so the track sees the new event when it
	 * queues.
	 */
	private void setEvent(int e) {
		eventId = e;
		track.queueActions();
	}

	public final void init() {
		// Transient sleep and reward flags are cleared on every entry to the game screen.
		pendingSleep = false;
		sleepStarted = false;
		rewardPending = false;
		cursor = 0;
		track.startRun();
		selected = -1;
		view = new CarouselMenu(this);
		view.setMode(0);
		CarouselMenu.show();
		tickMillis = 0;
		slowTickMillis = 0;
		lastPopTime = -1;
		// cellSize is a third of image 11's width. showMessage and buildStatLines use it for
		// margins, so it must be set before either runs.
		MainMenuScreen.cellSize = GMIDlet.images[11].getWidth() / 3;

		// While initialized is false, resetState builds and saves a fresh record before loadState
		// reads the store.
		if (!initialized) {
			resetState();
			initialized = true;
		}
		loadState();
		// A name chosen in the main menu replaces the stored one and is saved at once.
		if (MainMenuScreen.playerName != null && MainMenuScreen.playerName != "") {
			playerName = MainMenuScreen.playerName;
			writeName(playerName);
			saveState();
		}
		messageVisible = false;
		statsOpen = false;
		// This runs after loading, so it sees the stored startTime and locked flag.
		if(isMonthPassed()){
			evaluateHappiness();
		}
		// The first event roll comes after 5 units, which is 30 slow ticks.
		enterWait(5);
	}
	
	
	//-----------------------------------------------------------------------
	private static final int WAIT_MODE = 1;
	
	public final void update() {
		// One frame delta drives the game logic, the track and the carousel together.
		int tickCount = timer.getFrameDelta();
		tick(tickCount);
		track.update(tickCount);
		view.update(tickCount);
	}
	
	public final long nowRounded() {
		// Truncates to whole seconds, for example 1234567 becomes 1234000, so elapsedSeconds
		// always divides evenly.
		return nowMillis() / 1000 * 1000;
	}
	
	public final long nowMillis() {
		return System.currentTimeMillis();
	}
	
	public final int elapsedSeconds() {
		return (int)((nowRounded() - startTime) / 1000L);
	}
	
	public final synchronized void updateClock() {
		now.setTime(nowMillis());
		calendar.setTime(now);
		// Each digit is added to '0'. At 9:05 the buffer becomes "09:05".
		char[] sa = {'0', '0', ':', '0', '0'};
		int i;
		i = calendar.get(Calendar.HOUR_OF_DAY);
		sa[0] += i / 10;
		sa[1] += i % 10;
		hour = i;
		i = calendar.get(Calendar.MINUTE);
		sa[3] += i / 10;
		sa[4] += i % 10;
		minute = i;
		clockText = new String(sa);
	}
	
	public final synchronized void updateDays() {
		// At scale 1 this counts calendar midnights since the start day: started 23:00, now 01:00
		// the next day gives 26h since that midnight, which is day 1. Otherwise it is scaled
		// seconds per day, so scale 24 adds a day every 3600 s.
		if(timeScale == 1){
			now.setTime(startTime);
			calendar.setTime(now);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			daysElapsed = (int)((nowRounded() - calendar.getTime().getTime()) / 86400000);
		} else {
			daysElapsed = elapsedSeconds() / (86400/timeScale);
		}
	}
		
	//------------------------------------------------------------------------------
	
	public final void writeStartTime(long t){
		// Big-endian, 8 bytes at 29..36, read back by readStartTime.
		for (int i = 0; i < 8; i++){
			saveBuffer[29 + i] = (byte)(t >> (7 - i) * 8 & 0xff);
		}
	}
	
	public final void chooseEvent(boolean addTimeCheck){
		int dice = 0;
		// With addTimeCheck false there is no roll, so dice stays 0 and becomes a short wait
		// unless a sleep is pending.
		if (addTimeCheck){
			byte[] curTable;
			// The third table applies when tiredness is at least 20 and also beats
			// MathUtil.random(40).
			if (isTired() && readByte(58) > MathUtil.random(40)){
				curTable = weightTables[2];
			} else {
				// The first table covers 04:00 to 22:59, and the second covers the night hours.
				if (hour >= 4 && hour < 23){
					curTable = weightTables[0];
				} else {
					curTable = weightTables[1];
				}
			}
			// Each table holds id/weight pairs whose weights add up to 100. The roll is reduced by
			// each weight until it falls inside one: in the day table, roll 37 gives 37-30=7, then
			// 7-5=2, and 2<5 selects 19.
			int roll = MathUtil.random(100);
			for (int i = 0; i < curTable.length; i += 2){
				if (roll < curTable[i + 1]){
					dice = curTable[i + 0];
					break;
				} else {
					roll = roll - curTable[i + 1];
				}
			}
			// Ids 18 and up point at item index dice-18 and need that item's level byte to be at
			// least 2. Otherwise the search walks down to lower items; if none qualifies, the
			// table's first id is used. For example, 19 with only item 0 at level 2 becomes 18.
			if (dice >= 18){
				int  j = dice - 18;
				while (j >= 0 && saveBuffer[59 + j * 4] < 2){
					j--;
				}
				if(j >= 0){
					dice = 18 + j;
				} else {
					dice = curTable[0];
				}
			}
			// Two picks of 15 or above in a row are not allowed, so the second one becomes sleep.
			if (dice >= 15 && lastRoll >= 15){
				dice = 1;
			}
		}
		// Event 15 is dropped if it fired less than 120 seconds ago. Returning here leaves the
		// state and lastRoll unchanged, so the next tick tries again.
		if (dice == 15  && lastPopTime != -1 && (lastPopTime + 120 > nowRounded() / 1000l)){
			return;
		}
		if (dice == 15){
			lastPopTime = (int)(nowRounded() / 1000);
		}
		// A pending sleep overrides whatever was rolled, and it hides the menu during the sleep.
		if (pendingSleep){
			dice = 1;
			sleepStarted = true;
			CarouselMenu.hide();
		}
		switch (dice){
		case 0:
			enterWait(MathUtil.random(5) + 3);
			break;
		case 1:
			enterSleepMode();
			break;
		default:
			startEvent(dice);
		}
		// The value stored here includes any forced sleep, so the next roll checks against it.
		lastRoll = dice;
	}
	
	public final void startEvent(int val){
		// Every event die enters state 2. 15 maps to 18 and 16 to 9; 17 to 24 map to 10 to 17. Any
		// other value changes the state but queues no new track event.
		subState = 0;
		state = 2;
		switch (val) {
		case 15: setEvent(18); break;
		case 16: setEvent(9); break;
		case 17: setEvent(10); break;
		case 18: setEvent(11); break;
		case 19: setEvent(12); break;
		case 20: setEvent(13); break;
		case 21: setEvent(14); break;
		case 22: setEvent(15); break;
		case 23: setEvent(16); break;
		case 24: setEvent(17); break;
		}
	}
	
	/**
	 * An action is accepted only while an event is playing (state 2) and the track has finished
	 * its queued actions. It is then deferred to state 4 and replayed by finishAction.
	 */
	public final boolean tryStartAction(int action){
		if (state == 2 && track.isIdle()){
			pendingAction = action;
			state = 4;
			return true;
		}
		return false;
	}
	
	public final void resetAction(){
		view.rebuildItems();
		// Ignored while a deferred action, busy, call, message or treat state is running.
		if (state > 3) return;
		// While an event plays and the track is idle, this is deferred as action 5 and replayed by
		// finishAction.
		if (tryStartAction(5)) return;
		updateLastTime(true);
		subState = 0;
		// From the idle countdown it queues event 5 and lets updateCall return to idle. From
		// states 0 to 2 it goes through updateBusy instead.
		if (state == 3){
			setEvent(5);
			state = 6;
		} else {
			state = 5;
		}
	}
	
	public final void enterStateAndEvent(int st, int time){
		enterStateWithTimer(st, time);
		setEvent(6);
	}
	
	public final void enterStateWithTimer(int st, int time){
		subState = 0;
		// Six slow ticks per unit, so enterWait(5) counts down 30 ticks.
		actionTimer = time * 6;
		state = st;
	}
	
	public final void enterWait(int time){
		enterStateAndEvent(WAIT_MODE, time);
	}
	
	public final void enterIdle(){
		enterStateAndEvent(3, 15);
	}
	
	public final void useItem(int msg, int local, int item){
		// States 4 and up are left alone, and a local of -1 means there is no text to show.
		if (state > 3) return;
		if (local == -1) return;//nothing to show
		subState = 0;
		// msg values 3, 5, 7 and 31 pick an event; any other value shows the text without queueing
		// a new event.
		switch (msg){
		case 3: setEvent(8); break;
		case 5: setEvent(9); break;
		case 7: setEvent(10); break;
		case 31: setEvent(19); break;
		}
		// Duration 0 only wraps the text. stepSequence makes it visible later with
		// setMessageTimer.
		showMessage(expandPlaceholders(MainMenuScreen.helpTexts[local], item), 0);	
		state = 7;
	}
	
	public final void startEating(){
		if (state > 3) return;
		// During an event this is deferred as action 8.
		if (tryStartAction(8)) return;
		subState = 0;
		setEvent(2);
		// State 8 is handled by updateIntro, which plays the eating sequence.
		state = 8;
	}
	
	public final void startTreat(int treat, int help){
		if (state > 3) return;
		subState = 0;
		// treat is an item index from 0 to 6, giving events 11..17 and states 9..15. All of those
		// states are handled by updateMenu.
		setEvent(11 + treat);
		CarouselMenu.hide();
		showMessage(expandPlaceholders(MainMenuScreen.helpTexts[help], treat), 0);
		state = 9 + treat;
	}
	
	public final void enterSleepMode(){
		setEvent(3);
		// State 0 makes handleIdle act once the sleep event's actions have finished.
		state = 0;
	}
	
	public final void updateEvent(){
		if (!track.isIdle()) return;
		view.rebuildItems();
		chooseEvent(true);
	}
	
	public final void updateCall(){
		if (!track.isIdle()) return;
		enterIdle();
	}
	
	public final void countdownAction(){//enter idle from time
		actionTimer--;
		if (actionTimer <= 0){
			// An idle countdown ends in sleep, while a wait countdown rolls a new event.
			if (state == 3) {
				enterSleepMode();
			} else {
				chooseEvent(true);
			}
		}
	}
	
	public final void finishAction(){
		// The state is cleared first so the replayed method passes its state > 3 guard and cannot
		// defer itself again.
		state = 0;
		switch (pendingAction) {
		case 5:
			resetAction();
			break;
		case 8:
			startEating();
			break;
		}
		pendingAction = 0;
	}
	
	//messages
	public final void stepSequence(){
		// The stages run in order: hide the menu, wait for the track to go idle, show the message
		// for 5 units, then return to idle when the message closes.
		switch(subState){
		case 0: 
			CarouselMenu.hide();
			subState++;
			break;
		case 1:
			if (!track.isIdle()) break;
			// 5 units, which is 30 slow ticks, before the message deadline.
			setMessageTimer(5);
			subState++;
			break;
		case 2:
			if (messageVisible) break;
			enterIdle();
			CarouselMenu.show();
		}
	}
	
	//game-specific logic
	
	public final boolean isHungry(int tick){
		if (!initialized || locked) return false;
		// Counts from the last lastStamp, or from startTime if none has been set.
		tick = lastStamp >= 0 ? tick - lastStamp : tick;
		// For example, 30000 s at scale 1 counts as hungry.
		if (tick * timeScale >= 28800) return true;//8 rl hours
		return false;
	}
	
	public final boolean isRecent(int tick){
		if (!initialized || locked) return false;
		// True only when lastStamp is set and lies within one scaled hour.
		if (lastStamp >= 0 && (tick - lastStamp) * timeScale <= 3600) return true;
		return false;
	}
	
	public final boolean isLongUnattended(int tick){
		if (!initialized || locked) return false;
		if ((tick - lastTime) * timeScale > 18000) return true;//5 h
		return false;
	}
	
	public final boolean isTired(){
		if (!initialized || locked) return false;
		if (readByte(58) >= 20) return true;
		return false;
	}
	
	public final int overdueHours(int tick){
		if (!initialized || locked) return 0;
		// Whole scaled hours past 8: 39600 s since feeding gives 11 hours, which returns 3.
		tick = lastStamp >= 0 ? tick - lastStamp : tick;
		int ret;
		ret = tick * timeScale / 3600;
		if (ret > 8) return ret - 8;
		return 0;
	}
	
	public final int hoursSince(int tick){
		if (!initialized || locked) return 0;
		// Returns 0 when not ill; otherwise whole scaled hours since endTime.
		if (endTime < 0) return 0;
		return (tick - endTime) * timeScale / 3600;
	}
	
	public final void recordIllness(){
		// Does nothing while already ill or while the celebration mascot is running.
		if (endTime >= 0 || messageTimer > 0) return;
		endTime = elapsedSeconds();
		writeInt(49, endTime);
		ill = true;
		view.rebuildItems();
	}
	
	public final void checkRecovery(){
		// Counts only while pendingTime is set and the pet is not ill.
		if (endTime >= 0 || pendingTime <= 0) return;
		int delta = (elapsedSeconds() - pendingTime) * timeScale;
		// From 1800 to 7199 scaled seconds, each slow tick goes ahead only when MathUtil.random(2)
		// is nonzero. From 7200 on, it always goes ahead.
		if (delta < 1800) return;// just wait
		if (delta < 7200 && MathUtil.random(2) == 0) {
			return;// wait some more
		}
		// The next chooseEvent then forces sleep, and handleIdle calls recordIllness when that
		// sleep ends.
		pendingSleep = true;
		pendingTime = -1;
		writeInt(45, pendingTime);
		updateLastTime(false);
	}
	
	public final void showCelebration(){
		// The mascot shows for 12 slow ticks. ill is cleared here, and the caller clears endTime.
		messageTimer = 12;
		ill = false;
		if (mascot == null){
			mascot = Sprite.sprites[1];
		}
		mascot.frameIndex = 1;
		mascot.reset();
		mascot.visible = true;
		mascot.show();
		mascot.setAnimation(0, true);
		CarouselMenu.hide();
	}
	
	public final void checkTimedEvent(){
		int val = -1;
		int tick = elapsedSeconds();
		// The minute must satisfy minute*timeScale % 60 == 0, which at scale 1 means minute 0 only
		// and at scale 2 means minutes 0 and 30. At least 60 scaled seconds must also have passed
		// since lastCheck.
		if (initialized && minute * timeScale % 60 == 0 && (tick - lastCheck) * timeScale >= 60) {
			if (ill) {
				val = 1;
			} else {
				if (isHungry(tick)) {
					val = 0;
				} else {
					if (isLongUnattended(tick)) {
						val = 1;
					}
				}
			}
		}
		// lastCheck advances only when one of the three conditions matched.
		if (val >= 0) {
			lastCheck = tick;
		}
	}
	
	public final void checkDailyReset(){
		if (!initialized || locked) return;
		// A reset happens once more than one scaled day has passed since dailyStamp.
		if ((elapsedSeconds() - dailyStamp) * timeScale > 86400) resetDay();
	}
	
	public final synchronized int computeDayStart(){
		long millis = nowRounded();
		long dayStart1 = millis;
		long dayStart0;
		// At scale 1 the day starts at the most recent 03:00. At 01:30 that is 03:00 yesterday; at
		// 14:00 it is 03:00 today. At other scales the day starts now.
		if(timeScale == 1) {
			now.setTime(millis);
			calendar.setTime(now);//today
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 3);
			dayStart0 = calendar.getTime().getTime();//today 3 am
			if(millis < dayStart0) { //too early?
				dayStart1 = dayStart0 - 86400000;// yesterday
			} else {
				dayStart1 = dayStart0;// today
			}
		}
		// The result can be negative: a game started at 10:00 returns -25200 that same day.
		return (int)((dayStart1 - startTime) / 1000L);
	}
	
	public final void resetDay(){
		// The new day is anchored to the 3 AM boundary rather than to the current time.
		dailyStamp = computeDayStart();
		writeInt(53, dailyStamp);
		writeByte(58, (byte)0);//tiredness
		writeFlag(57, false);//taken treat today
		updateLastTime(false);
	}
	
	public final int sumWeights(byte[] ar){
		int sum = 0;
		// Pairs are {item, bonus}, and a bonus counts when that item's level byte is at least 1.
		// With items 0 and 2 levelled, {0,1,1,1,2,1} sums to 2.
		for (int i = 0; i < ar.length; i += 2){
			if (readByte(59 + ar[i] * 4) >= 1){
				sum += ar[i + 1];//weight
			}
		}
		return sum;
	}
	
	public final int adjustedValue(int hitChance, int tiredness){
		// Example: 60 with tiredness 22 halves to 30; hungry for 11 hours takes off 3, giving 27;
		// ill for 2 hours takes off 2, giving 25.
		if (tiredness > 20) hitChance = hitChance / 2;
		int tick = elapsedSeconds();
		if (isHungry(tick)) hitChance -= overdueHours(tick);
		hitChance -= hoursSince(tick);
		if (hitChance < 0) hitChance = 0;
		return hitChance;
	}
	
	public final void applyBonus(byte[] ar){
		for (int i = 0; i < ar.length; i += 2){
			byte sp;
			// Adds the bonus to the listed item's value byte at record offset +1, capped at 100.
			if ((sp = (byte)(readByte(59 + ar[i] * 4 + 1) + ar[i + 1])) > 100) {
				sp = 100;
			}
			writeByte(59 + ar[i] * 4 + 1, sp);
		}
	}
	//-----------------------------------------------------------------------------
	// rms
	
	public final synchronized void loadState(){
		RecordStore store = null;
		try {
			// Opens the store, creating it if absent. An empty store is treated as a first run.
			store = RecordStore.openRecordStore("InuP", true);
			int c = store.getNumRecords();
			if (c == 0) {
				//first run
				resetState();
			} else {
				// Record 1 is read into the 87-byte buffer with readFully, so a shorter record
				// throws and falls through to resetState.
				byte[] b = store.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
				dis.readFully(saveBuffer);
				dis.close();
				// Cached fields are rebuilt from their offsets, and ill is derived rather than
				// stored.
				locked = readFlag(8);
				level = readByte(26);
				playerName = readName();

				startTime = readStartTime();
				lastTime = readInt(37);
				lastStamp = readInt(41);
				pendingTime = readInt(45);
				endTime = readInt(49);
				ill = endTime >= 0;
				dailyStamp = readInt(53);
				lastCheck = lastTime;
				
				updateDays();
			}
		} catch (Exception e) {
			// Any failure while reading replaces the progress with a fresh reset.
			resetState();
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception eee) {
			}
		}
	}
	
	public final synchronized void updateLastTime(boolean force){
		// Writes only when force is true and the game is initialized and unlocked. Calls with
		// force false change nothing.
		if (!force || !initialized || locked) return;
		lastTime = elapsedSeconds();
		writeInt(37, lastTime);
	}
	
	public final synchronized void saveState(){
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("InuP", true);
			int c = store.getNumRecords();
			// The first save adds the record and later saves overwrite record 1. Errors are
			// silently dropped.
			if (c == 0) {
				store.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				store.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception eee) {
			}
		}
	}
	
	private synchronized void resetState() {
		resetSaveBuffer();
		// startTime must be set first because elapsedSeconds and computeDayStart both measure from
		// it.
		startTime = nowRounded();
		writeStartTime(startTime);
		int elapsed = elapsedSeconds();
		locked = false;
		writeFlag(8, locked);
		level = 0;
		writeByte(26, (byte)level);
		playerName = "";
		writeName(playerName);
		lastTime = elapsed;
		writeInt(37, lastTime);
		lastStamp = -1;
		writeInt(41, lastStamp);
		pendingTime = -1;
		writeInt(45, pendingTime);
		endTime = -1;
		writeInt(49, endTime);
		ill = endTime >= 0;
		dailyStamp = computeDayStart();
		writeInt(53, dailyStamp);
		lastCheck = lastTime;
		updateDays();
		saveBuffer[6] = 1;
		saveBuffer[9] = 8;//name length
		saveBuffer[27] = 1;
		saveBuffer[57] = 0;
		saveBuffer[58] = 0;//tiredness
		// per-item record: level, value, use count
		byte val[][] = {
					{0, 40,  0,  0},
					{0, 20,  0,  0},
					{0, 20,  0,  0},
					{0, 20,  0,  0},
					{0, 20,  0,  0},
					{0, 10,  0,  0},
					{0,  0,  0,  0}
				};
		// Each record lands at 59+i*4: all levels 0, with values 40, 20, 20, 20, 20, 10 and 0.
		for (int i = 0; i < val.length; i++){
			System.arraycopy(val[i], 0, saveBuffer, 59 + i * 4, 4);
		}
		// When init calls this before initialized is set, no write happens here, but lastTime was
		// already stored at 37.
		updateLastTime(true);
		saveState();
	}
	
	private boolean readFlag(int address){
		if (saveBuffer[address] != 0) return true;
		return false;
	}
	
	private void writeFlag(int address, boolean flag){
		saveBuffer[address] = (byte)((flag) ? 1 : 0);
	}
	
	private byte readByte(int address){
		return saveBuffer[address];
	}
	
	private void writeByte(int address, byte b){
		saveBuffer[address] = b;
	}
	
	private int readInt(int address){
		// Big-endian. Bytes FF FF FF FF shift into the sign bit and read back as -1, so the -1
		// sentinels survive a save and load.
		int result = 0;
		int v;
		for (int i = 0; i < 4; i++) {
			v = (saveBuffer[address + i] & 0xFF);
			result = (result << 8) + v;
		}
		return result;
	}
	
	private void writeInt(int address, int two){
		for (int i = 0; i < 4; i++) {
			// Mirror of readInt: the highest byte goes first.
			saveBuffer[address + i] = (byte)((two >> (3 - i) * 8) & 0xFF);
		}
	}
	
	private String readName(){
		// Byte 9 holds the length and the bytes start at 10, decoded with the platform's default
		// charset.
		return new String(saveBuffer, 10, saveBuffer[9]);
	}
	
	private void writeName(String name){
		byte[] b;
		System.arraycopy((b = name.getBytes()), 0, saveBuffer, 10, b.length);
		// Stores the encoded byte count, not the character count.
		saveBuffer[9] = (byte)b.length;
	}
	
	private long readStartTime(){
		long result = 0L;
		long v;
		for (int i = 0; i < 8; i++){
			v = (saveBuffer[29 + i] & 0xFF);
			result = (result << 8) + v;
		}
		return result;
	}	
	
	public final void evaluateHappiness(){
		// Pauses the state machine until dismissReward runs.
		updating = true;
		happiness = 0;
		// Sums the value byte of all seven records and divides by 5. The reset values give 130/5 =
		// 26.
		for (int i = 0; i <= 6; i++){
			int k = i * 4;
			byte b = saveBuffer[59 + k + 1];
			happiness += b;
		}
		happiness = happiness / 5;
		if (happiness >= 100)
			happiness = 100;
		// The rank at byte 6 is only ever raised: to 3 at 90% or more, and to 2 at 60% or more.
		byte newLevel = readByte(6);
		if(happiness >= 90) {
			if(newLevel < 3)
				newLevel = 3;
		} else if(happiness >= 60) {
			if(newLevel < 2)
				newLevel = 2;
		}
		// The first evaluation locks the game and clears every timer. When already locked, later
		// calls only rebuild and reopen the panel.
		if(!statsOpen && !locked) {//on month end
			locked = true;
			writeFlag(8, locked);
			writeByte(6, newLevel);
			lastStamp = -1;
			writeInt(41, lastStamp);
			pendingTime = -1;
			writeInt(45, pendingTime);
			endTime = -1;
			writeInt(49, endTime);
			ill = false;
			dailyStamp = -1;
			writeInt(53, dailyStamp);
			writeByte(58, (byte)0);
			updateLastTime(true);
			rewardPending = true;
		}
		buildStatLines();
		statsOpen = true;
	}
	
	public static final void dismissReward(){
		statsOpen = false;
		// Clearing updating lets tick resume the state machine.
		updating = false;
		if (rewardPending) {
			GMIDlet.playSound(1);
			rewardPending = false;
		}
	}
	
	private void buildStatLines(){
		// The content width leaves two cells of margin for the wrapped texts.
		panelWidth = BaseScreen.screenWidth - 7 - 7;
		panelHeight = BaseScreen.screenHeight - 10 - 10;
		int contentWidth = panelWidth - (MainMenuScreen.cellSize << 1);
		
		statLines[0] = MenuList.wrapText(MainMenuScreen.helpTexts[14], contentWidth, 3);
		statLines[1] = new String[1];
			statLines[1][0] = "";
		statLines[2] = new String[3];
			statLines[2][0] = BaseScreen.texts[29];
			statLines[2][1] = playerName;
			statLines[2][2] = "";
		statLines[3] = new String[1];
		statLines[3][0] = "" + happiness + "%";
		// Verdict text: 90% or more uses 15, 60% or more uses 16, 40% or more uses 17, and
		// anything lower uses 18.
		int id = 18;
		if (happiness >= 90) {
			id = 15;
		} else {
			if (happiness >= 60) {
				id = 16;
			} else {
				if (happiness >= 40) {
					id = 17;
				}
			}
		}
		String msg = expandPlaceholders(MainMenuScreen.helpTexts[id], 0);
		statLines[4] = MenuList.wrapText(msg, contentWidth, 3);
		// Five lines are kept back for the header and arrows.
		visibleLines = panelHeight / GMIDlet.fontHeight(3) - 5;
		scrollOffset = 0;
		totalLines = 0;
		for (int i = 0; i < statLines.length; i++){
			totalLines += statLines[i].length;
		}
	}
	
	private void drawStatPanel(){
		Graphics g = GMIDlet.graphics;
		MainMenuScreen.drawFrame(g, 7, 10, panelWidth, panelHeight);
		//paint header
		GMIDlet.drawText(3, MainMenuScreen.helpTexts[19], BaseScreen.screenWidth >> 1, 30, Graphics.HCENTER | Graphics.VCENTER);
		int y = 30 + GMIDlet.fontHeight(3);
		g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		int idx = 0;
		for (int ar = 0; ar < statLines.length; ar++) {
			for (int i = 0; i < statLines[ar].length; i++) {
				// Draws flattened lines scrollOffset through scrollOffset+visibleLines inclusive.
				if(idx >= scrollOffset && idx <= scrollOffset + visibleLines){
					GMIDlet.drawText(3, statLines[ar][i], BaseScreen.screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
					y += GMIDlet.fontHeight(3);
				}
				idx++;
			}
		}
		// The up arrow appears when lines are hidden above, and the down arrow when the last line
		// is not yet reachable.
		if (scrollOffset > 0) {
			GMIDlet.drawImageFrame(0, (BaseScreen.screenWidth >> 1) - 15,
					y - 1, 1, 2, 0, 0);
		}
		if (scrollOffset < totalLines - visibleLines - 1) {
			GMIDlet.drawImageFrame(0, (BaseScreen.screenWidth >> 1) + 15 - GMIDlet.imageWidth(0),
					y, 1, 2, 0, 1);
		}
		g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
	}
	
	public final void handleKeyScroll(int key, int number) {
		// onKeyPressed passes the action number as key and the raw code as number. Action 1 or raw
		// key 12 closes the panel.
		if(key == 1 || number == GMIDlet.keyCodes[12]) {
			dismissReward();
		}
		if (key == 4) {
			scrollOffset--;
			if (scrollOffset < 0) scrollOffset = 0;
		}
		if (key == 5) {
			scrollOffset++;
			if (scrollOffset >= totalLines - visibleLines){
				scrollOffset = totalLines - visibleLines - 1;
				if (scrollOffset < 0) scrollOffset = 0;
			}
		}
	}
	
	//commands
	
	public final void updateMenu(){//message
		// Steps: wait one tick, wait for the track to go idle, hide the menu and show the text for
		// 3 units (or go idle if it is empty), then wait until the text closes and the track is
		// idle.
		switch(subState){
		case 0: subState++;
		break;
		case 1:
			if (!track.isIdle()) break;
			subState++;
			break;
		case 2:
			CarouselMenu.hide();
			if (messageLines.length == 0) {
				enterIdle();
				break;
			}
			setMessageTimer(3);
			subState++;
			break;
		case 3:
			if (messageVisible || !track.isIdle()) break;
			enterIdle();
			CarouselMenu.show();
			break;
		}
	}
	
	public final void feedItem(int item, int treat) {
		if (state > 3) return;
		// Outside the idle countdown, a use is handled like resetAction.
		if (state != 3) {
			resetAction();
		} else {
			byte[][] Actions = actionTable[treat];
			int msg = -1;
			int local = -1;
			byte tiredness = readByte(58);
			byte[] toy = new byte[4];
			// Working copy of the item record: level, value, use count, and a fourth byte copied
			// back unchanged.
			System.arraycopy(saveBuffer, 59 + treat * 4, toy, 0, 4);// [1] stat
			int dice = 0;
			int effectBonus = 0;
			int hitChance = toy[1];
			// Below level 2, a use costs tiredness and must beat a roll. At level 2 dice stays 0,
			// so any positive value succeeds.
			if (toy[0] < 2) {
				if (!locked && tiredness < 127) {
					tiredness++;
				}
				// The bonus applies only while tiredness is at most 20: the table's base plus the
				// weights of levelled items.
				if (tiredness <= 20 && !locked) {
					effectBonus = Actions[0][0];
					int ef = sumWeights(Actions[1]);
					effectBonus += ef;
				}
				hitChance = adjustedValue(hitChance, tiredness);
				dice = MathUtil.random(100);
			}
			if (hitChance > dice) {
				int helpId = 1;
				// Example: value 45 with bonus 7 gives 52. At level 0 and not a first use, this
				// reaches level 1, applies the level-1 bonuses and picks help 3.
				int sp = effectBonus + toy[1];
				if (sp > 100) {
					sp = 100;
				}
				if (!locked) {
					if (toy[0] < 2 && toy[2] < 127) {
						toy[2] += 1;
					}
					if (toy[2] == 1) {//first use
						helpId = 1;
					} else {
						if (toy[0] < 2 && sp >= 100) {
							helpId = 2;
							toy[0] = 2;
							applyBonus(Actions[3]);
						} else {
							if (toy[0] < 1 && sp >= 50) {
								helpId = 3;
								toy[0] = 1;
								applyBonus(Actions[2]);
							} else {
								// Help 4 or 5 is chosen when the value's tens digit rises.
								if (toy[0] == 1 && toy[1] / 10 < sp / 10) {
									helpId = 4;
								} else {
									if (toy[1] / 10 < sp / 10) {
										helpId = 5;
									}
								}
							}
						}
					}
				}
				toy[1] = (byte)sp;
				startTreat(treat, helpId);
			} else {
				// On a miss the text explains why: tired, hungry, value below 10, or never used.
				// Otherwise it falls back to text 10.
				msg = 5;
				if (!locked) {
					int nowTick = elapsedSeconds();
					local = 10;
					msg = 5;
					if (isTired()) {
						local = 6;
						msg = 7;
					} else {
						if (isHungry(nowTick)) {
							local = 7;
							msg = 7;
						} else {
							if (toy[1] < 10) {
								local = 8;
							} else {
								if (toy[2] == 0) {
									local = 9;
								}
							}
						}
					}
				} else {
					local = 8;
				}
				useItem(msg, local, treat);
			}
			// The record and tiredness are written back after the bonuses, which in the table only
			// touch other items.
			System.arraycopy(toy, 0, saveBuffer, 59 + treat * 4, 4);
			writeByte(58, tiredness);
		}
		updateLastTime(true);
	}
	
	public final void handleCommand(int item) {
		if (state > 3) return;
		switch (item) {
		case 0: {
			if (state != 3) {
				resetAction();
				return;
			}
			int useDefaultHelp = 3;
			int textIndex = 11;
			int nowTick = elapsedSeconds();
			// Command 0 stamps lastStamp only when none lies within a scaled hour. It also starts
			// pendingTime if none is pending, which checkRecovery later turns into a forced sleep.
			if (!isRecent(nowTick)) {
				lastStamp = nowTick;
				writeInt(41, lastStamp);
				if (pendingTime < 0) {
					pendingTime = lastStamp;
					writeInt(45, pendingTime);
				}
			} else {
				useDefaultHelp = 31;
				textIndex = 12;
			}
			updateLastTime(true);
			useItem(useDefaultHelp, textIndex, 0);
			return;
		} case 1: {
			// Command 1 acts only while ill; otherwise it does nothing.
			if (endTime >= 0) {
				endTime = -1;
				writeInt(49, endTime);
				updateLastTime(true);
				showCelebration();
				GMIDlet.playSound(7);//heal
				return;
			}
		} break;
		case 2: {//feed
			// Once per day tiredness drops by 5, with a floor of 0: 12 becomes 7, and 3 becomes 0.
			if (!locked && !readFlag(57)) {
				byte tiredness = readByte(58);
				tiredness = (byte) (tiredness > 5 ? tiredness - 5 : 0);
				writeByte(58, tiredness);
				writeFlag(57, true);//taken treat today
			}
			updateLastTime(true);
			startEating();
			return;
		} case 3: {
			if (state != 3) {
				resetAction();
				return;
			}
			subState = 0;
			CarouselMenu.hide();
			// The wait lasts 36 units, or 216 slow ticks, while the icon lasts 36 slow ticks and
			// then triggers a message.
			enterWait(36);
			iconTimer = 36;
			iconKind = 3;
			GMIDlet.playSound(8);
			return;
		} case 4: {
			if (state != 3) {
				resetAction();
				return;
			}
			subState = 0;
			CarouselMenu.hide();
			enterWait(36);
			iconTimer = 36;
			iconKind = 4;
			GMIDlet.playSound(8);
		return;
		}
		}
	}
	
	//overdue logic
	
	public final boolean isMonthPassed(){
		if (!initialized || locked) return false;
		int tick = elapsedSeconds();
		// 2592000 scaled seconds since the start.
		if (tick * timeScale >= 2592000) return true;//30 rl days
		return false;
	}
	
	//control flow
	
	public final void handleIdle(){
		if (!track.isIdle()) return;
		// The forced sleep from checkRecovery has ended, so the illness is recorded now.
		if (sleepStarted) {
			recordIllness();
			sleepStarted = false;
			pendingSleep = false;
			CarouselMenu.show();
		}
		// No roll happens here, so this always leads to a short wait.
		chooseEvent(false);
	}
	
	public final void updateBusy(){
		// The first step queues event 1 and shows the alert; later steps wait for the track to go
		// idle.
		if (subState == 0) {
			setEvent(1);
			CarouselMenu.hide();
			subState++;
			alertVisible = true;
		}
		if (!track.isIdle()) return;
		alertVisible = false;
		enterIdle();
		// A pending carousel selection is applied instead of showing the menu.
		if(selected != -1){
			view.setSelectedIndex(selected);
			selected = -1;
			alertVisible = false;
			return;
		}
		CarouselMenu.show();
	}
	
	public final void updateIntro(){
		switch(subState){
		case 0:
			CarouselMenu.hide(); 
			setEvent(2);
			// Duration -1 keeps the text up until case 151 clears it.
			showMessage(MainMenuScreen.helpTexts[13], -1);
			subState++;
			break;
		case 1:
			if (track.isIdle()) {
				subState++;
				setEvent(54);
			}//track finished actions
			break;
		case 2://entering home screen
			if (!track.isIdle()) break;
			setEvent(51);
			subState++;
			break;
		case 150:
			setEvent(53);
			setEvent(52);
			subState++;
			break;
		case 151:
			if (!track.isIdle()) break;
			CarouselMenu.show();
			clearMessageTimer();
			enterWait(2);
			break;
		// subStates 3 to 149 only count up, giving a pause of 147 slow ticks before case 150.
		default:
			subState++;
			break;
		}
	}
	//help
	
	public final void showMessage(String s, int duration){
		messageLines = null;
		messageLines = MenuList.wrapText(s, BaseScreen.screenWidth - (MainMenuScreen.cellSize << 1), 3);
		messageLineHeight = GMIDlet.fontHeight(3);
		// Two lines at height 14 give 70, or three cells if that is larger. messageY is then
		// 52+35-14 = 73.
		messageHeight = (messageLines.length + 3) * messageLineHeight;
		if (messageHeight < MainMenuScreen.cellSize * 3)
			messageHeight = MainMenuScreen.cellSize * 3;
		messageY = 52 + (messageHeight >> 1) - ((messageLines.length * messageLineHeight) >> 1);
		// A positive duration shows the text for that many units, -1 shows it practically until
		// cleared, and 0 only prepares it.
		if (duration > 0) {
			setMessageTimer(duration);
		}
		if (duration == -1) {
			setMessageTimer(10000);
		}
	}
	
	public static final void setMessageTimer(int sec) {
		// sec*6 slow ticks from now.
		messageDeadline = frameCount + sec * 6;
		messageVisible = true;
	}
	
	private void clearMessageTimer() {
		// tick hides the message on the very next slow tick, because frameCount is incremented
		// before the comparison.
		messageDeadline = frameCount - 1;
	}

	public static final String expandPlaceholders(String s, int ego){
		int idx;
		// A negative ego leaves '%' untouched, while '#' is always replaced by the player name.
		if (ego >= 0)
		while ((idx = s.indexOf('%')) >= 0) {
			s = s.substring(0, idx) + MainMenuScreen.menuTexts[2 + ego] + s.substring(idx + 1);
		}
		while ((idx = s.indexOf("#")) >= 0) {
			s = s.substring(0, idx) + PetGame.playerName + s.substring(idx + 1);
		}
		return s;
	}
	
	private void drawMessage(){
		MainMenuScreen.drawFrame(GMIDlet.graphics, 0, 52, BaseScreen.screenWidth, messageHeight);
		int y = messageY;
		for (int i = 0; i < messageLines.length; i++) {
			GMIDlet.drawText(3, messageLines[i], BaseScreen.screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
			y += messageLineHeight;
		}
	}
	
	//rendering and canvas interaction
	
	public final void onKeyPressed(int keyCode, int number) {
		// While locked, key 12 reopens the stats panel.
		if (locked && keyCode == GMIDlet.keyCodes[12] && !statsOpen) {
			evaluateHappiness();
			return;
		}
		if (statsOpen) {
			handleKeyScroll(number, keyCode);
			return;
		}
		// Pound and star cycle the cursor through 0..7 with wraparound, then return to state 0.
		switch (keyCode) {
		case Canvas.KEY_POUND: {
			if (!view.isVisible()) return;
			cursor++;
			if (cursor > 7) {
				cursor = 0;
			}
			view.rebuildItems();
			enterStateWithTimer(0, 3);
			}
			break;
		case Canvas.KEY_STAR: {
			if (!view.isVisible()) return;
			cursor--;
			if (cursor < 0) {
				cursor = 7;
			}
			view.rebuildItems();
			enterStateWithTimer(0, 3);
			}
			break;
		}
		// Every key, including pound and star, is also forwarded to the carousel.
		view.handleKey(number);
	}
	
	private void drawStatus(){
		GMIDlet.drawImage(10, 0, 0, Graphics.TOP | Graphics.LEFT);
		int x = 0;
		int y = 0;
		GMIDlet.drawText(2, clockText, 25, 19, Graphics.HCENTER | Graphics.VCENTER);
		y = 19 + GMIDlet.fontHeight(2);
		GMIDlet.drawText(2, MainMenuScreen.helpTexts[20] + ": " + daysElapsed, 30, y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public final static void positionMascot() {
		int x = 0;
		int y = 0;
		// x slides from three quarters of the width toward the right edge as messageTimer falls.
		// At width 240 it is 180 at 12 and 210 at 6.
		x = (BaseScreen.screenWidth >> 1) + (BaseScreen.screenWidth >> 2) + 
			(BaseScreen.screenWidth >> 2) * (12 - messageTimer) / 12;
		y = BaseScreen.screenHeight - CarouselMenu.itemSize - 5;
		mascot.posX = x;
		mascot.posY = y;
		mascot.paint(5, 18);
	}
	
	private void drawIcon() {
		Graphics g = GMIDlet.graphics;
		Image image = null;
		switch (iconKind) {
		case 3:
			image = GMIDlet.images[3];
			break;
		case 4:
			image = GMIDlet.images[4];
			break;
		}
		int x = track.getCenterX();
		int y = track.getCenterY();
		// The x offset runs from +5 down to -4 as iconTimer % 10 cycles, which makes the icon
		// jitter.
		g.drawImage(image, x - 5 + 10 - iconTimer % 10, y - 30, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public final void render() {
		// Layers are drawn in order: track, carousel, message, mascot, icon, status, soft keys,
		// stats panel, alert.
		track.paint();
		view.paint(GMIDlet.graphics);
		if(messageVisible) drawMessage();
		if (messageTimer > 0) {
			positionMascot();
		}
		if (iconTimer > 0) drawIcon();
		drawStatus();
			// The soft-key images swap sides depending on whether keyCodes[11] equals keyCodes[1].
			if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
				GMIDlet.drawImage(15, BaseScreen.screenWidth - 2, BaseScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
				if (locked) {
					GMIDlet.drawImage(21, 2, BaseScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				}
			} else {
				GMIDlet.drawImage(15, 2, BaseScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				if (locked) {
					GMIDlet.drawImage(21, BaseScreen.screenWidth - 2, BaseScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		if(statsOpen) {
			drawStatPanel();
		}
		if(alertVisible) {
			GMIDlet.drawImage(20, BaseScreen.screenWidth - GMIDlet.imageWidth(20) - 2, 5, 0);
			GMIDlet.drawText(4, MainMenuScreen.playerName, BaseScreen.screenWidth - 2 - 44 - 4, 22, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	//main thread loop
	
	public final void tick(int timeElapsed) {
		tickMillis += timeElapsed;
		slowTickMillis += timeElapsed;
		try {
			// The clock refreshes more often than the game logic, which runs only when more than
			// 100 has accumulated.
			if (tickMillis > 16) {
				tickMillis = 0;
				updateClock();
			}
			if (slowTickMillis > 100) {
				slowTickMillis = 0;
				updateDays();
				// While the stats panel evaluation is active, the states freeze, but timers and
				// checks below still run.
				if(updating){
					// skip update until done
				} else {
				//STATE MACHINE
				switch (state) {
				case 0: handleIdle();
				break;
				case 1: countdownAction();
				break;
				case 2: updateEvent();
				break;
				case 3: countdownAction();
				break;
				case 4: finishAction();
				break;
				case 5: updateBusy();
				break;
				case 6: updateCall();
				break;
				case 7: stepSequence();
				break;
				case 8: updateIntro();
				break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15: updateMenu();
				break;
				default:
				break;
				}
				}
				// frameCount advances once per slow tick, and message deadlines are counted in it.
				frameCount++;
				//help message timeout
				if (messageVisible && frameCount > messageDeadline) {
					messageVisible = false;
					if (!view.isVisible())
						CarouselMenu.show();
				}
				
				checkDailyReset();
				
				checkRecovery();
				checkTimedEvent();
				// The celebration counts down here. When it reaches 0 it becomes -1, rebuilds the
				// items and shows the menu once.
				if (messageTimer > 0) {
					messageTimer--;
					mascot.advance();
				}
				if (messageTimer == 0) {
					messageTimer = -1;
					view.rebuildItems();
					CarouselMenu.show();
				}
				if (iconTimer > 0) {
					iconTimer--;
				}
				// When the icon expires, the matching help text is shown for 3 units.
				if (iconTimer == 0) {
					if (iconKind != -1) {
						if (iconKind == 4) {
							showMessage(expandPlaceholders(
									MainMenuScreen.helpTexts[22], 0), 3);
						}
						if (iconKind == 3) {
							showMessage(expandPlaceholders(
									MainMenuScreen.helpTexts[23], 0), 3);
						}
					}
					iconTimer = -1;
					iconKind = -1;
				}
			}
		} catch (Exception e) {
		}
	}
	
	public final void forceSave() {
		// Stamps lastTime before writing so the saved record carries the latest interaction.
		updateLastTime(true);
		saveState();
	}
}
