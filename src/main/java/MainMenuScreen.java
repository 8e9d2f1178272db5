/*
 * Drives a pet game's front-end menus: the home and pause lists, options, quit and reset
 * confirmations, a rate prompt, and a two-step new-game flow where the player spells a name on a
 * letter grid and then picks one of two dogs. Items built in createHomeScreen are shared by
 * several lists, and handleCommand finds the action by comparing the item's reference against
 * these fields, so recreating an item field changes which instance matches. Keys on the name and
 * dog screens are handled here before the base screen sees them, and paintScreen draws the dog
 * sprite, footer, dog choice or letter grid over the base paint depending on currentScreen.
 * Options persist as a small byte record, while the chosen dog and name go through readGame and
 * writeGame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen {

    /**
     * Text indices 4 to 7 are the choices soundItem cycles through; the chosen position is what
     * handleCommand stores as setting 3.
     */
    private int[] soundTexts;
    private MenuItem playItem, languageItem, creditsItem, exitItem;
    private MenuItem helpItem, aboutItem, mainMenuItem, homeItem, resumeItem, quitItem;
    private MenuItem resetItem, optionsItem, soundItem, scoreItem, confirmItem, newDogItem, sceneItem;
    private MenuList dogScreen, nameScreen;
    private MenuItem rateItem;
    private MenuList rateScreen;
    public static String[] menuTexts;
    public static String[] helpTexts;
    /**
     * Stays 0 until Play is confirmed on the dog screen, which sets 1; resetGame puts it back to
     * 0. It is the third byte of the options record, and Play opens the name screen while it is 0
     * or below.
     */
    public static byte sessionState = 0;
    public static TrackController track;
    private Sprite dogSprite;
    public static boolean suppressInput = false, showTransition = false;
    /**
     * Four bytes long, though saveOptions fills only the first three; the whole buffer is written,
     * which still meets loadOptions' minimum of 3 bytes.
     */
    private final static byte[] saveBuffer = new byte[4];
    /**
     * cellSize is the tile edge in pixels for drawFrame and divides by it there, so it must be
     * nonzero; titleY is set to 51 by drawBackground and read by drawNameGrid; selectedDog is 0 or
     * 1.
     */
    public static int cellSize, titleY, selectedDog;
    /**
     * Cursor on the name grid: 0 to 25 are the letters A to Z and 26 is the delete cell.
     */
    private int letterIndex;
    public static String playerName = "";
    /**
     * Grid geometry is recomputed on every drawNameGrid call from the screen size.
     */
    private int gridX, gridY, gridWidth, gridHeight;

    public MainMenuScreen() {
        soundTexts = new int[]{4, 5, 6, 7};
        letterIndex = 0;
        PetGame.initialized = true;
    }

    /**
     * Rate handling comes first and returns, so none of the later branches can see the rate items.
     */
    public final void handleCommand(MenuItem item, MenuList menu) {
        if (item == null) return;

        if (item == rateItem) {
            // Built lazily because readTexts drops the rate screen after a language change so that
            // it picks up the new texts.
            if (rateScreen == null) {
                rateScreen = buildRateMenu();
            }
            setScreen(rateScreen);
            return;
        }

        // The rate screen's left command opens portalUrl through the platform and then ends the
        // app, whether or not the request threw.
        if (menu == rateScreen && item == rateScreen.leftCommand) {
            try {
                GMIDlet.midlet.platformRequest(portalUrl);
            } catch (Exception e) {
            }
            GMIDlet.midlet.destroyApp(true);
            return;
        }

        // Play moves through a sequence. On the name screen it needs a non-empty name before it
        // opens the dog screen. On the dog screen it marks the session as started and saves
        // that. With no session saved, the name screen is shown first. Only then does the game
        // start.
        if (item == playItem) {
            if (currentScreen == nameScreen) {
                if (playerName.length() == 0) return;
                buildDogScreen();
                setScreen(dogScreen);
                return;
            }

            if (currentScreen == dogScreen) {
                // Saving the options with sessionState 1 means a later launch loads 1 and a Play
                // press skips straight to newGame.
                sessionState = 1;
                saveOptions();
                saveGame();
                PetGame.initialized = false;
            }

            // A first run loads sessionState 0, so Play from the home list opens the name screen.
            if (sessionState <= 0) {
                buildNameScreen();
                setScreen(nameScreen);
                return;
            }

            // Clearing dogSprite makes drawDog pick the sprite again and reapply selectedDog as
            // its animation.
            dogSprite = null;
            // track is static, so it is created and entered only once; later games reuse it.
            if (track == null) {
                track = new TrackController();
                track.enter();
            }
            newGame();
            return;
        }

        // There is no return here, so the else-if chain below still runs for this item.
        if (item == sceneItem) {
            setScreen(null);
        }

        if (item == resumeItem) {
            openMenu();
        } else if (item == aboutItem) {
            setScreen(createAboutScreen(menu));
        } else if (item == helpItem) {
            setScreen(createHelpScreen(menu));
        } else if (item == exitItem) {
            exit();
        } else if (item == mainMenuItem) {
            setScreen(buildQuitMenu());
        } else if (item == quitItem) {
            endGame();
        } else if (item == resetItem) {
            resetGame();
            setScreen(homeScreen);
        } else if (item == optionsItem) {
            setScreen(buildOptionsMenu());
        } else if (item == soundItem) {
            // soundItem.index is the chosen entry of soundTexts, 0 to 3; buildOptionsMenu reads it
            // back from setting 3 each time it builds.
            GMIDlet.saveSetting(3, soundItem.index);
        } else if (item == scoreItem) {
            GMIDlet.saveSetting(4, scoreItem.index);
        } else if (item == newDogItem) {
            setScreen(buildNewDogMenu());
        } else if (item == languageItem) {
            // Narrowed to a byte because the options record keeps the language in one byte.
            langIndex = (byte) languageItem.index;
            reloadTexts();
        } else if (item == confirmItem) {
            // The confirm item is dropped; createLanguageScreen, createIntroScreen and
            // buildOptionsMenu each make a fresh one. Saving then persists the chosen language and
            // session state.
            confirmItem = null;
            saveOptions();
            saveGame();
        }
    }

    /**
     * Builds the home list and then the pause list, which reuses the same optionsItem and
     * helpItem, so handleCommand acts on them the same way from either list. The items that later
     * menus need are also created here.
     */
    public final MenuList createHomeScreen() {
        homeScreen = new MenuList(screenWidth - 10, screenHeight, -1, -1);
        // Screens under 220 pixels tall cap the list height at 128.
        if (screenHeight < 220) {
            homeScreen.maxHeight = 128;
        }
        homeScreen.flags = 0;

        playItem = new MenuItem(0, 13, GMIDlet.images[24]);
        playItem.offsetY = 7;

        optionsItem = new MenuItem(0, 16, GMIDlet.images[25]);
        optionsItem.offsetY = 7;

        helpItem = new MenuItem(0, 17, GMIDlet.images[26]);
        helpItem.offsetY = 7;

        aboutItem = new MenuItem(0, 18, GMIDlet.images[27]);
        aboutItem.offsetY = 7;

        exitItem = new MenuItem(0, 19, GMIDlet.images[28]);
        exitItem.offsetY = 7;

        homeScreen.addItem(playItem);
        // optionsItem was just assigned, so this test always passes.
        if (optionsItem != null) {
            homeScreen.addItem(optionsItem);
        }
        homeScreen.addItem(helpItem);
        homeScreen.addItem(aboutItem);

        // The rate entry appears only when portalUrl is set, and sits just above exit.
        if (portalUrl != null) {
            rateItem = new MenuItem(0, 31, GMIDlet.images[32]);
            rateItem.offsetY = 7;
            homeScreen.addItem(rateItem);
        }

        homeScreen.addItem(exitItem);
        homeScreen.layoutItems();
        homeScreen.listener = this;

        // Resume reuses the play image (slot 24) and the main-menu item reuses the exit image
        // (slot 28).
        resumeItem = new MenuItem(0, 20, GMIDlet.images[24]);
        resumeItem.offsetY = 7;

        creditsItem = new MenuItem(0, 21);
        creditsItem.offsetY = 7;

        homeItem = new MenuItem(3, 22, homeScreen);
        homeItem.offsetY = 7;

        mainMenuItem = new MenuItem(0, 23, GMIDlet.images[28]);
        mainMenuItem.offsetY = 7;

        pauseScreen = new MenuList(screenWidth - 10, screenHeight, -1, -1);
        pauseScreen.addItem(resumeItem);
        if (optionsItem != null) {
            pauseScreen.addItem(optionsItem);
        }
        pauseScreen.addItem(helpItem);
        pauseScreen.addItem(mainMenuItem);
        pauseScreen.layoutItems();
        pauseScreen.listener = this;

        // The sound item cycles through soundTexts under caption text 1.
        soundItem = new MenuItem(0, soundTexts, GMIDlet.images[29]);
        soundItem.captionText = 1;
        soundItem.offsetY = 7;

        newDogItem = new MenuItem(0, 28, GMIDlet.images[31]);
        newDogItem.captionText = 30;
        newDogItem.offsetY = 7;

        buildLanguageItem();

        // Built eagerly here so handleCommand's menu == rateScreen test can match the first time
        // the rate screen is shown.
        if (portalUrl != null) {
            rateScreen = buildRateMenu();
        }

        return homeScreen;
    }

    /**
     * A language picker is built only when there is more than one language. Otherwise languageItem
     * stays as it was, and it is null if no picker was ever built.
     */
    private void buildLanguageItem() {
        // Every language choice is given text 24, the same index for all entries.
        if (langCount > 1) {
            int[] languageTexts = new int[langCount];
            for (int i = 0; i < langCount; i++) {
                languageTexts[i] = 24;
            }

            languageItem = new MenuItem(0, languageTexts, GMIDlet.images[32]);
            languageItem.captionText = 25;
            languageItem.offsetY = 7;
        }
    }

    public final MenuList createLanguageScreen(MenuList parent) {
        MenuList menu = new MenuList(screenWidth - 10, screenHeight, -1, -1);

        // This needs languageItem to exist, so the language count must have been above 1 when
        // buildLanguageItem ran.
        languageItem.index = langIndex;
        // Pushes the single item about a third of the way into the space below the 51-pixel title;
        // with a 320-pixel screen, (320 - 51) / 3 gives 89.
        languageItem.offsetY = (screenHeight - 51) / 3;
        menu.addItem(languageItem);

        // Confirm leads back to parent; its press in handleCommand also saves the options and
        // game.
        confirmItem = new MenuItem(3, 26, parent);
        menu.rightCommand = confirmItem;

        menu.layoutItems();
        menu.listener = this;
        menu.flags |= 0x80;

        return menu;
    }

    /**
     * Input is suppressed and the transition flag is set only while createTextScreen runs, then both are
     * restored.
     */
    public final MenuList createIntroScreen(MenuList parent) {
        suppressInput = true;
        showTransition = true;

        MenuList menu = createTextScreen(5, 1, parent);

        showTransition = false;
        suppressInput = false;

        // Same confirm arrangement as the language screen: back to parent, saving on press.
        confirmItem = new MenuItem(3, 26, parent);
        menu.rightCommand = confirmItem;

        menu.layoutItems();
        menu.listener = this;
        menu.flags |= 0x80;

        return menu;
    }

    /**
     * Centred yes/no prompt built on each request. quitItem is created once and reused so
     * handleCommand's identity check keeps matching it; the right command leads back to the pause
     * list and has no branch in handleCommand.
     */
    private MenuList buildQuitMenu() {
        MenuList menu = new MenuList(screenWidth - 10, screenHeight, -1, -1);
        menu.contentX = screenWidth >> 1;
        menu.itemAnchor = Graphics.HCENTER | Graphics.TOP;
        menu.append(2, texts[27]);

        if (quitItem == null) {
            quitItem = new MenuItem(0, 8, homeScreen);
        }
        menu.leftCommand = quitItem;
        menu.rightCommand = new MenuItem(3, 9, pauseScreen);
        menu.layoutItems();
        menu.listener = this;
        setScreen(menu);

        return menu;
    }

    /**
     * Centred prompt for starting over with a new dog. resetItem is kept across calls so its
     * identity match runs resetGame; the right command only goes home.
     */
    private MenuList buildNewDogMenu() {
        MenuList menu = new MenuList(screenWidth - 10, screenHeight, -1, -1);
        menu.contentX = screenWidth >> 1;
        menu.itemAnchor = Graphics.HCENTER | Graphics.TOP;
        menu.append(2, helpTexts[0]);

        if (resetItem == null) {
            resetItem = new MenuItem(0, 8, homeScreen);
        }
        menu.leftCommand = resetItem;
        menu.rightCommand = new MenuItem(3, 9, homeScreen);
        menu.layoutItems();
        menu.listener = this;
        setScreen(menu);

        return menu;
    }

    private MenuList buildOptionsMenu() {
        MenuList menu = new MenuList(screenWidth - 10, screenHeight, -1, -1);

        // Refreshed from the stored setting each time, so the menu shows the saved sound choice.
        soundItem.index = GMIDlet.getSetting(3);
        menu.addItem(soundItem);

        // With no game running, the options menu also offers the language and new dog choices, and
        // confirming goes back to the main menu. During a game, it returns to the pause menu.
        if (scene == null && langCount > 1) {
            // Rebuilt on each call, then given the current langIndex so the picker opens on the
            // active language.
            buildLanguageItem();
            languageItem.index = langIndex;
            menu.addItem(languageItem);
            menu.flags |= 0x80;
        }

        if (scene == null) {
            menu.addItem(newDogItem);
            confirmItem = new MenuItem(3, 0, homeScreen);
        } else {
            confirmItem = new MenuItem(3, 0, pauseScreen);
        }

        menu.rightCommand = confirmItem;
        menu.listener = this;
        menu.layoutItems();

        return menu;
    }

    /**
     * Both commands lead home; only the left one has a branch in handleCommand, which launches the
     * portal and ends the app.
     */
    private MenuList buildRateMenu() {
        MenuList menu = new MenuList(screenWidth - 10, screenHeight, -1, -1);
        menu.contentX = screenWidth >> 1;
        menu.itemAnchor = Graphics.HCENTER | Graphics.TOP;
        menu.append(2, texts[32]);
        menu.leftCommand = new MenuItem(0, 8, homeScreen);
        menu.rightCommand = new MenuItem(3, 9, homeScreen);
        menu.layoutItems();
        menu.listener = this;

        return menu;
    }

    /**
     * The left command is the shared playItem, so pressing it here enters the dog-screen branch of
     * Play in handleCommand.
     */
    public final void buildDogScreen() {
        dogScreen = new MenuList(screenWidth - 10, screenHeight, -1, -1);
        dogScreen.rightCommand = new MenuItem(3, 0, homeScreen);
        dogScreen.leftCommand = playItem;
        dogScreen.layoutItems();
        dogScreen.listener = this;
    }

    /**
     * Same wiring as the dog screen. The name is cleared so each visit starts empty, while
     * letterIndex keeps its last position.
     */
    public final void buildNameScreen() {
        nameScreen = new MenuList(screenWidth - 10, screenHeight, -1, -1);
        nameScreen.rightCommand = new MenuItem(3, 0, homeScreen);
        nameScreen.leftCommand = playItem;
        nameScreen.layoutItems();
        nameScreen.listener = this;
        playerName = "";
    }

    /**
     * Two string tables follow the base texts in the stream, menu texts and then help texts, so
     * the resource must keep that order. helpTexts needs at least 21 entries for the upper-casing
     * below. Dropping rateScreen forces a rebuild with the new language.
     */
    public final void readTexts(DataInputStream input) throws Exception {
        super.readTexts(input);

        menuTexts = null;
        menuTexts = GMIDlet.readStrings(input);

        helpTexts = null;
        helpTexts = GMIDlet.readStrings(input);
        helpTexts[20] = helpTexts[20].toUpperCase();
        texts[30] = "";
        rateScreen = null;
    }

    /**
     * Level data comes from the given stream; sprites are then read from the separate "/spr"
     * resource.
     */
    public final void loadState(DataInputStream input) throws Exception {
        TrackController.loadLevel(input);
        loadSprites();
    }

    /** The saved options, the language among them, are known before the language is chosen. */
    public final void init() {
        loadOptions();
    }

    /**
     * The options record holds 3 bytes in this order: sound flags, langIndex, session state.
     * Shorter or missing records leave the current values unchanged.
     */
    public final void loadOptions() {
        byte[] data = readRecord("MyLittleDogs_op");
        // Records shorter than 3 bytes or missing leave the current values in place.
        if (data != null && data.length >= 3) {
            int index = 0;
            GMIDlet.soundFlags = data[index++];
            langIndex = data[index++];
            sessionState = data[index++];
        }
    }

    /**
     * Writes the same three fields in the order loadOptions reads them: sound flags, language,
     * session state. A failing write is ignored.
     */
    public final void saveOptions() {
        int index = 0;

        saveBuffer[index++] = GMIDlet.soundFlags;
        saveBuffer[index++] = (byte) langIndex;
        saveBuffer[index++] = sessionState;

        try {
            writeRecord("MyLittleDogs_op", saveBuffer, saveBuffer.length);
        } catch (Exception e) {
        }
    }

    /**
     * Reads an int and then a UTF string, the same order writeGame uses.
     */
    public final void readGame(DataInputStream input) throws Exception {
        selectedDog = input.readInt();
        playerName = input.readUTF();
    }

    public final void writeGame(DataOutputStream output) throws Exception {
        output.writeInt(selectedDog);
        output.writeUTF(playerName);
    }

    /**
     * fromBack is ignored and false is always passed on; the title is drawn over the background
     * and 51 is returned as the content's top edge.
     */
    public final int drawBackground(boolean fromBack) {
        super.drawBackground(false);
        drawTitle();
        titleY = 51;
        return titleY;
    }

    /**
     * Fills the inside in pink, then builds a border from image 11 used as a 3x3 tile sheet, where
     * offsets 0, cellSize and 2 * cellSize pick the left/top, middle and right/bottom tiles. Edge
     * tiles are laid along each side, the four corners go on last, the clip is widened to the
     * whole screen, and image 14 is drawn twice near the bottom-left.
     */
    public final static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xFE6C87);
        graphics.fillRect(x + cellSize, y + cellSize, width - (cellSize << 1), height - (cellSize << 1));

        int posX = x + cellSize;
        for (int i = 1; i < width / cellSize - 1; i++) {
            GMIDlet.drawImagePart(11, posX, y, cellSize * 1, 0, cellSize, cellSize, 0);
            GMIDlet.drawImagePart(11, posX, y + height - cellSize, cellSize * 1, cellSize * 2, cellSize, cellSize, 0);
            posX += cellSize;
        }

        // Closes the gap when the width is not a multiple of cellSize. With cellSize 10 and width
        // 105, the loop lays tiles at x+10 to x+80, this tile covers x+85 to x+95, and the corner
        // takes x+95 to x+105.
        if (width / cellSize != 0) {
            GMIDlet.drawImagePart(11, x + width - (cellSize << 1), y, cellSize * 1, 0, cellSize, cellSize, 0);
            GMIDlet.drawImagePart(11, x + width - (cellSize << 1), y + height - cellSize, cellSize * 1, cellSize * 2, cellSize, cellSize, 0);
        }

        posX = y + cellSize;
        for (int i = 1; i < height / cellSize - 1; i++) {
            GMIDlet.drawImagePart(11, x, posX, 0, cellSize * 1, cellSize, cellSize, 0);
            GMIDlet.drawImagePart(11, x + width - cellSize, posX, cellSize * 2, cellSize * 1, cellSize, cellSize, 0);
            posX += cellSize;
        }

        if (height / cellSize != 0) {
            GMIDlet.drawImagePart(11, x, y + height - (cellSize << 1), 0, cellSize * 1, cellSize, cellSize, 0);
            GMIDlet.drawImagePart(11, x + width - cellSize, y + height - (cellSize << 1), cellSize * 2, cellSize * 1, cellSize, cellSize, 0);
        }

        GMIDlet.drawImagePart(11, x, y, 0, 0, cellSize, cellSize, 0);
        GMIDlet.drawImagePart(11, x + width - cellSize, y, cellSize * 2, 0, cellSize, cellSize, 0);
        GMIDlet.drawImagePart(11, x, y + height - 1 * cellSize, 0, cellSize * 2, cellSize, cellSize, 0);
        GMIDlet.drawImagePart(11, x + width - 1 * cellSize, y + height - 1 * cellSize, cellSize * 2, cellSize * 2, cellSize, cellSize, 0);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        GMIDlet.drawImage(14, x + 5, y + height - 15, Graphics.BOTTOM | Graphics.LEFT);
        GMIDlet.drawImage(14, x + 10, y + height - 6, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Draws image 6 centred at the top, adds image 22 on every screen but the root, then draws
     * image 5 over both; the root screen also gets the label from drawLabel.
     */
    public final void drawTitle() {
        Graphics graphics = GMIDlet.graphics;
        Image image = GMIDlet.images[6];

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(image, screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);

        if (currentScreen != rootScreen) {
            graphics.drawImage(GMIDlet.images[22], 45, 10, Graphics.HCENTER | Graphics.TOP);
        }

        graphics.drawImage(GMIDlet.images[5], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);

        if (currentScreen == rootScreen) {
            drawLabel((screenWidth >> 1) - 4, 128);
        }
    }

    /**
     * The dog and name screens see each key first; any key their handlers reject goes to the base
     * screen.
     */
    public final void handleKey(int keyCode) {
        if (currentScreen == dogScreen && handleDogKey(keyCode)) {
            return;
        }

        if (currentScreen == nameScreen && handleNameKey(keyCode)) {
            return;
        }

        super.handleKey(keyCode);
    }

    private void drawFooter() {
        // Text 36 is right-aligned 21 pixels in from the right edge at y 178.
        GMIDlet.drawText(0, texts[36], screenWidth - 21, 178, Graphics.VCENTER | Graphics.RIGHT);
    }

    /**
     * Draws a 60-pixel disc, lighter when selected, with an outline. Image 9 holds two halves side
     * by side, and value 0 or 1 picks the left or right half; image 13 marks the selected coin.
     */
    private final void drawCoin(int x, int y, boolean selected, int value) {
        Graphics graphics = GMIDlet.graphics;

        graphics.setColor(selected ? 0xFFA4B4 : 0xFE6C87);
        graphics.fillArc(x, y, 60, 60, 0, 360);
        graphics.setColor(selected ? 0xEA3451 : 0xEA3451);
        graphics.drawArc(x, y, 60, 60, 0, 360);

        int halfWidth = GMIDlet.imageWidth(9) >> 1;
        int halfHeight = GMIDlet.imageHeight(9) >> 1;
        GMIDlet.drawImagePart(9, x + halfWidth + 0, y - 3 + halfHeight + 0, value * halfWidth, 0, halfWidth, GMIDlet.imageHeight(9), 0);

        if (selected) {
            GMIDlet.drawImage(13, x + halfWidth - 2 + 0, y - 3 + halfHeight - 2 + 0, Graphics.TOP | Graphics.LEFT);
        }

        GMIDlet.drawImage(14, x + 51, y + 36, Graphics.HCENTER | Graphics.VCENTER);
        GMIDlet.drawImage(14, x + 45, y + 44, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Image 0 frames are drawn at both screen edges at mid-height. The coins sit 30 pixels above
     * the middle, and the name is shown 60 pixels below it (minus 30, then plus 90).
     */
    private void drawDogChoice() {
        int y = screenHeight >> 1;
        int halfHeight = GMIDlet.imageWidth(0) >> 1;

        GMIDlet.drawImageFrame(0, 10, y - halfHeight, 2, 1, 0, 0);
        GMIDlet.drawImageFrame(0, screenWidth - 10 - halfHeight, y - halfHeight, 2, 1, 1, 0);

        y -= 30;
        drawCoin(20, y, selectedDog == 0, 0);
        drawCoin(screenWidth - 60 - 20, y, selectedDog == 1, 1);

        y += 90;
        GMIDlet.drawImage(16, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
        GMIDlet.drawText(0, playerName, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Worked for a 240x320 screen: gridX 10, gridY 190, gridWidth 220, gridHeight 80, so
     * cellHeight is 80/4 + 2 = 22 and cellWidth is 220/8 + 2 = 29. 'A' is drawn at (39, 190), and
     * 'H', index 7, starts row 1 at (39, 212).
     */
    private void drawNameGrid() {
        gridX = 10;
        gridY = (screenHeight >> 1) + 30;
        gridWidth = screenWidth - (gridX << 1);
        gridHeight = screenHeight >> 2;

        Graphics graphics = GMIDlet.graphics;
        int y = titleY + 30;

        GMIDlet.drawText(0, texts[29], screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
        y += 3 + GMIDlet.fontHeight(0);
        GMIDlet.drawImage(16, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
        GMIDlet.drawText(0, playerName, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);

        int cellIndex = 0;
        int numCols = 7;
        int cellHeight = (gridHeight / 4) + 2;
        int cellWidth = (gridWidth / (numCols + 1)) + 2;
        int gridStartY = gridY;
        int gridStartX = gridX;

        // The 14-pixel highlight disc is placed around the letter's centre; for index 0 in that
        // example it lands at (28, 178).
        int highlightX = (gridStartX + (cellWidth * ((letterIndex % numCols) + 1))) - (cellWidth >> 1);
        int highlightY = (gridStartY + (cellHeight * (letterIndex / numCols))) - (cellHeight >> 1);
        highlightX += 3;
        highlightY -= 1;

        graphics.setColor(0xEA3451);
        graphics.fillArc(highlightX, highlightY, 14, 14, 0, 360);

        for (cellIndex = 0; cellIndex < 26; cellIndex++) {
            int cellX = gridStartX + (cellWidth * ((cellIndex % numCols) + 1));
            int cellY = gridStartY + (cellHeight * (cellIndex / numCols));
            GMIDlet.drawText(3, String.valueOf((char) ('A' + cellIndex)), cellX, cellY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Cell 26 (after 'Z') holds the delete key
        GMIDlet.drawImage(8, gridStartX + (cellWidth * 6), gridStartY + (cellHeight * 3), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * After the base paint, extra layers are chosen by currentScreen: the dog on the home and root
     * screens, the footer on root, and the dog choice or the letter grid on their own screens.
     */
    public final void paintScreen() {
        super.paintScreen();

        if (currentScreen == homeScreen || currentScreen == rootScreen) {
            drawDog();
        }

        if (currentScreen == rootScreen) {
            drawFooter();
        }

        if (currentScreen == dogScreen) {
            drawDogChoice();
        }

        if (currentScreen == nameScreen) {
            drawNameGrid();
        }
    }

    /**
     * On the dog screen, left and right pick one of the two dogs, 0 or 1. Any other key goes
     * on to the base screen.
     */
    private boolean handleDogKey(int keyCode) {
        switch (mapKeyCode(keyCode)) {
            case 2:
                selectedDog = 0;
                return true;
            case 3:
                selectedDog = 1;
                return true;
            default:
                return false;
        }
    }

    /**
     * Key code 1 applies the highlighted cell; 2 and 3 step left and right through the 27 cells
     * with wraparound; 4 and 5 move up or down a row of 7. Every one of these returns true so the
     * base screen does not also act on it.
     */
    private boolean handleNameKey(int keyCode) {
        switch (mapKeyCode(keyCode)) {
            case 1:
                int currentLetter = letterIndex;

                if (currentLetter != 26) {
                    // Names are capped at 8 letters; further letter presses are swallowed.
                    if (playerName.length() >= 8) {
                        return true;
                    }
                    playerName += String.valueOf((char) ('A' + currentLetter));
                } else {
                    // Delete on an empty name does nothing.
                    if (playerName.length() == 0) {
                        return true;
                    }
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                return true;
            case 2:
                letterIndex--;
                if (letterIndex < 0) {
                    letterIndex = 26;
                }
                return true;
            case 3:
                letterIndex++;
                if (letterIndex > 26) {
                    letterIndex = 0;
                }
                return true;
            case 4:
                // Wraps within 28 slots, then steps back a row if that lands past the delete cell.
                // Up from 3 gives -4, then 24, the same column; up from 6 gives -1, then 27, then
                // 20.
                letterIndex -= 7;
                if (letterIndex < 0) {
                    letterIndex += 28;
                }
                if (letterIndex > 26) {
                    letterIndex -= 7;
                }
                return true;
            case 5:
                // Down from 24 gives 31, then 3. Down from 20 gives 27, then -1, then 6, so the
                // column past the last row wraps to row 0.
                letterIndex += 7;
                if (letterIndex > 26) {
                    letterIndex -= 28;
                }
                if (letterIndex < 0) {
                    letterIndex += 7;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Resets the cursor and session state and saves both records, so the next Play opens the name
     * screen again.
     */
    private void resetGame() {
        PetGame.cursor = 0;
        sessionState = 0;
        saveOptions();
        saveGame();
    }

    /**
     * The resource starts with a short count, followed by that many sprites read one after
     * another; any failure is swallowed, leaving the sprites read so far in place.
     */
    private void loadSprites() {
        DataInputStream input = null;
        try {
            input = new DataInputStream(getClass().getResourceAsStream("/spr"));
            int count = input.readShort();
            Sprite.setCount(count);
            for (int i = 0; i < count; i++) {
                Sprite sprite = new Sprite();
                sprite.read(input);
                Sprite.sprites[i] = sprite;
            }
            input.close();
            input = null;
        } catch (Exception e) {
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses the first loaded sprite, so loadSprites must have run. The sprite is reset and shown,
     * and its animation is set to the chosen dog, 0 or 1.
     */
    private void initDog() {
        dogSprite = Sprite.sprites[0];
        dogSprite.loopMode = 1;
        dogSprite.reset();
        dogSprite.visible = true;
        dogSprite.show();
        dogSprite.animation = selectedDog;
    }

    /**
     * Positions the dog by screen, near the bottom-right on the home list and at (48, 130) on the
     * root screen. An invalid first frame is reset to frame 0, then the sprite is advanced and
     * painted.
     */
    public final void drawDog() {
        if (dogSprite == null) {
            initDog();
        }

        if (currentScreen == homeScreen) {
            dogSprite.posX = screenWidth - 27;
            dogSprite.posY = screenHeight - 66;
        }

        if (currentScreen == rootScreen) {
            dogSprite.posX = 48;
            dogSprite.posY = 130;
        }

        if (!Sprite.isValid(dogSprite.frameIds[0])) {
            dogSprite.setFrame(0);
        }

        dogSprite.advance();
        dogSprite.paint(13, 53);
    }

    private void drawLabel(int x, int y) {
        // Image 23 is centred on the given point; drawTitle uses this on the root screen.
        GMIDlet.drawImage(23, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
