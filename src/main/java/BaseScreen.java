/*
 * Runs a MIDlet's loading, menu and in-game phases on a full-screen Nokia canvas. A thread started
 * by startThread steps through those phases, driven by nextState, while paint chooses what to draw
 * from the separate state field. Startup reads key codes, music, images and sounds from "/l", then
 * the font, the save record and the language list, calling updateLoading between steps so the
 * timed splash images keep advancing. Key presses pass from the event thread to the game thread
 * through pendingKey, except in-game keys other than keyCodes[11], which go straight to the scene.
 * Menus are MenuList screens switched by setScreen, and subclasses supply the screens, command
 * handling and save data through abstract and empty hook methods.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor stores the newest instance in instance, and scene, screen size, language codes
 * and texts are static, so every instance shares them.
 */
public abstract
class BaseScreen extends FullCanvas implements Runnable {

    public static BaseScreen instance = null;
    /**
     * Held while reloadTexts replaces texts and while screens with flag 0x80 paint. readTexts sets
     * texts to null before the new array arrives, so such a paint never sees the swap half done.
     */
    private final Object paintLock = new Object();
    /**
     * Phase the game thread runs next: 0 start, 1 loading, 2 menu loop, 3 start scene, 4 scene
     * loop, 5 exit. It is written by exit, newGame, endGame, openMenu and the thread itself.
     */
    private int nextState;
    /**
     * What paint draws: 0 before loading, 2 splash, 1 logo, 3 loading image, 5 menus, 4 the scene.
     * setScreen moves it between 4 and 5.
     */
    private int state = 0;
    /**
     * Time in ms when the current loading step began, taken from timeMillis.
     */
    private int stateTime;
    private static Thread gameThread;
    /**
     * Latest key from keyPressed waiting for the game thread, where 0 means none. A second press
     * before the thread reads it replaces the first.
     */
    private int pendingKey;
    private boolean visible;
    /**
     * Set by hideNotify and cleared by waitForResume, so one hide yields one resume event on the
     * game thread.
     */
    private boolean wasHidden;
    private Image logoImage;
    private Image tileImage;
    private Image introImage;
    private Image loadingImage;
    /**
     * Index 0 shows "/br", 1 shows "/br1", and 2 ends the splash step.
     */
    private int splashIndex;
    /**
     * Non-null only from the logo step until loading finishes.
     */
    private Sprite loadingAnimation;
    /**
     * The running game, created by newGame and set to null by endGame. It must be non-null
     * whenever state is 4 or setScreen(null) is called.
     */
    public static Clock scene;
    public static int screenWidth;
    public static int screenHeight;
    /** Where MenuList puts the right edge of the marker beside each choice: the list's right edge. */
    public static int itemMarkerX;
    /**
     * Number of language codes whose text file exists, packed at the front of langCodes. It is -1
     * until loadLanguages reads the list.
     */
    public int langCount = -1;
    /**
     * Chosen entry of langCodes, -1 until chosen. A value already in range when loadLanguages runs
     * is kept.
     */
    public int langIndex = -1;
    public static String[] langCodes;
    public static String[] texts;
    /**
     * Screen being shown and receiving keys; null while the scene is on screen.
     */
    public MenuList currentScreen;
    public MenuList homeScreen;
    public MenuList pauseScreen;
    public MenuList languageScreen;
    /**
     * Intro screen built over homeScreen. setScreen rebuilds it when the language screen is left,
     * and paintScreen places it at y 78.
     */
    public MenuList rootScreen;
    /**
     * Value of the portalURL key in "/lang"; stays null if that key is absent.
     */
    public static String portalUrl;

    /**
     * Runs at startup and on every paint of the loading states, so a resized canvas updates the
     * shared size. On a 176 px wide screen itemMarkerX is 171.
     */
    public final void updateSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        itemMarkerX = screenWidth - 5;
    }

    /**
     * Truncates to int. Differences of two results stay right across the wrap: -2147483000 minus
     * 2147483000 in int arithmetic gives 1296, as long as the gap is under about 24 days.
     */
    private static int timeMillis() {
	    return (int)System.currentTimeMillis();
    }
	
    /**
     * Each call creates and starts a new thread running run(); the static gameThread keeps only
     * the last one.
     */
    public final void startThread() {
        gameThread = new Thread( this );
        gameThread.start();
    }

    /**
     * Only requests the exit. The loops see nextState 5 and return, and run() then calls
     * notifyDestroyed.
     */
    public final void exit() {
        nextState = 5;
        GMIDlet.stopSounds();
    }

    public final void showNotify() {
        visible = true;
    }

    /**
     * Runs on the event thread. It stops sounds and pauses the scene at once, and leaves wasHidden
     * for the game thread to act on.
     */
    public final void hideNotify() {
        wasHidden = true;
        visible = false;
        GMIDlet.stopSounds();
        if ( scene != null ) {
            scene.pause();
        }
    }

    /**
     * Returns false unless the canvas was hidden since the last call. Otherwise it consumes that
     * event, flags GMIDlet.resumed when not in the scene state, and blocks in 100 ms steps until
     * showNotify sets visible; an interrupt ends the wait early.
     */
    private boolean waitForResume() {
        if ( !wasHidden ) {
            return ( false );
        }
        wasHidden = false;
        if ( state != 4 ) {
            GMIDlet.resumed = true;
        }
        try {
            while ( !visible ) {
                Thread.sleep( 100L );
            }
        } catch ( Exception ignored ) {
        }
        return true;
    }

    /**
     * While the scene is painting, every key except keyCodes[11] goes straight to the scene on the
     * event thread. That key, and all keys in other states, are queued for the game thread. Any
     * press clears GMIDlet.resumed.
     */
    public final void keyPressed( int keyCode ) {
        GMIDlet.resumed = false;
        if ( state == 4 && keyCode != GMIDlet.keyCodes[ 11 ] ) {
            scene.pressKey( keyCode );
            return;
        }
        pendingKey = keyCode;
    }

    /**
     * Releases reach the scene only in state 4; all others are dropped.
     */
    public final void keyReleased( int keyCode ) {
        if ( state == 4 ) {
            scene.releaseKey( keyCode );
        }
    }

    /**
     * Any exception from the state machine ends the application the same way exit does.
     */
    public final void run() {
        try {
            runStateMachine();
        } catch ( Exception ignored ) {
        }
        GMIDlet.midlet.notifyDestroyed();
    }

    /**
     * Phase 1 runs once. Phases 2 and 4 loop until some call changes nextState, and phase 3 is the
     * single step from menu to scene.
     */
    private void runStateMachine() {
        Display.getDisplay( GMIDlet.midlet );
        // MenuList reaches this canvas through its static screen field.
        MenuList.screen = this;
        updateSize();

        for ( ; ; ) {
        	if(nextState == 5) break;
            switch ( nextState ) {
                case 0:
                    nextState = 1;
                    continue;
                case 1: {
	                // Each loading step is separated by an updateLoading call so the splash timer
	                // can advance between them.
	                updateLoading();
                    loadGameData();
	                updateLoading();
	                loadFont();
	                updateLoading();
	                init();
	                // loadSave runs before loadLanguages. If readGame sets langIndex in range,
	                // loadLanguages keeps it and returns false, and the language screen is
	                // skipped.
	                loadSave();
	                updateLoading();
                    boolean langLoaded = loadLanguages();
	                updateLoading();
                    reloadTexts();
	                updateLoading();

                    // Polls until the startup sequence ends. The forced repaint keeps the loading
                    // animation moving in state 3.
                    while ( !updateLoading() ) {
                        try {
                            Thread.sleep( 200L );
                        } catch ( InterruptedException ignored ) {
                        }
                        requestRepaint( false );
                    }
                    loadingAnimation = null;
                    // Screens are built only after loading, since they need texts and langCodes.
                    homeScreen = createHomeScreen();
                    rootScreen = createIntroScreen( homeScreen );
                    // The language screen comes first only when the language was picked from the
                    // locale and more than one language file exists.
                    if ( langLoaded && langCount > 1 ) {
                    	languageScreen = createLanguageScreen( rootScreen );
                        setScreen( languageScreen );
                    } else {
                        setScreen( rootScreen );
                    }
                    GMIDlet.playMusic( 0 );
                    nextState = 2;
                    continue;
                }
                case 2:
                    // The menu loop runs one pass per about 100 ms: resume handling, at most one
                    // queued key, a synchronous repaint, then sleep. Music restarts after a resume
                    // only when no scene exists.
                    while(nextState == 2) {
                        boolean resumed = waitForResume();
                        if ( resumed && scene == null ) {
                            GMIDlet.playMusic( 0 );
                        }
                        int key = pendingKey;
                        pendingKey = 0;
                        if ( key != 0 ) {
                            handleKey( key );
                        }
                        requestRepaint( true );
                        try {
                            Thread.sleep( 100L );
                        } catch ( Exception ignored ) {
                        }
                        frameCount++;
                    }
                    continue;
                case 3:
                    // Entered after newGame. setScreen(null) switches paint to the scene and
                    // resumes it.
                    scene.start();
                    nextState = 4;
                    setScreen( null );
                    continue;
                case 4: {
                    do {
                    	if(nextState != 4) break;
                        // Only keyCodes[11] reaches pendingKey in this state, since keyPressed
                        // sends other keys to the scene.
                        int key = pendingKey;
                        pendingKey = 0;
                        boolean resumed = waitForResume();
                        boolean softkey = key == GMIDlet.keyCodes[ 11 ];
                        // A resume and the softkey both lead to the pause screen. Only the softkey
                        // needs scene.pause, because hideNotify already paused the scene on hide.
                        if ( resumed || softkey ) {
                            if ( softkey ) {
                                scene.pause();
                            }
                            nextState = 2;
                            // Layout runs here because setScreen only updates labels.
                            pauseScreen.layoutItems();
                            setScreen( pauseScreen );
                            GMIDlet.stopSounds();
                            break;
                        }
                        // renderFrame returning true ends the game. endGame sets nextState to 2,
                        // so the next pass leaves this loop.
                        if ( scene.renderFrame() ) {
                            endGame();
                        }
                        frameCount++;
                    } while ( true );
                }
            }
        }
    }

    /**
     * Reads the animation from "/lb"; if reading fails, the sprite is still set up and shown with
     * whatever was read. It loops and sits centred 40 px above the bottom, for example at (88,
     * 168) on a 176x208 screen.
     */
    private void loadLoadingAnimation() {
        DataInputStream in = new DataInputStream(
                this.getClass().getResourceAsStream( "/lb" ) );
        loadingAnimation = new Sprite();
        try {
            loadingAnimation.read( in );
            in.close();
        } catch ( Exception ignored ) {
        }
        loadingAnimation.loopMode = 1;
        loadingAnimation.reset();
        loadingAnimation.show();
        loadingAnimation.posX = screenWidth >> 1;
        loadingAnimation.posY = screenHeight - 40;
        loadingAnimation.setAnimation( 0, false );
        loadingAnimation.setFrame( 0 );
    }

    /**
     * Advances the startup sequence one step per call and returns true only once it has finished
     * (state 5). The order is splash "/br" (state 2), then after 2 s splash "/br1", then after 2 s
     * more the logo, tile and loading animation (state 1), then after 2 s the loading image (state
     * 3), then after 1.5 s done. That is at least 7.5 s from the first call.
     */
    private boolean updateLoading() {
        // Only the first call takes this branch: it shows the first splash and starts the timer.
        if ( state == 0 ) {
            loadSplash();
            state = 2;
            requestRepaint( true );
            stateTime = timeMillis();
            return false;
        }
        int now = timeMillis();
        int elapsed = now - stateTime;

        // Elapsed time is checked only when the method is called, so each step lasts until the
        // first call after its time is up.
        if ( state == 2 && elapsed > 2000 ) {
            clearIntro();
            splashIndex++;
            if ( splashIndex < 2 ) {
                loadSplash();
            } else {
                loadImages();
                loadLoadingAnimation();
                state = 1;
            }
            requestRepaint( true );
            stateTime = now;
            return false;
        }
        if ( state == 1 && elapsed > 2000 ) {
            clearImages();
            loadLoadingImage();
            state = 3;
            requestRepaint( true );
            stateTime = now;
            return false;
        }
        if ( state == 3 && elapsed > 1500 ) {
            loadingImage = null;
            state = 5;
            stateTime = now;
            return true;
        }

        // Between steps the animation moves three frames per call, so its speed depends on the
        // call rate; the polling loop calls every 200 ms.
        if ( loadingAnimation != null && state == 3 ) {
            loadingAnimation.advance();
            loadingAnimation.advance();
            loadingAnimation.advance();
            requestRepaint( true );
        }
        // Calls made after finishing keep returning true.
        return state == 5;
    }

    private void loadFont() {
        InputStream in = this.getClass().getResourceAsStream( "/font" );
        try {
            // A missing resource or a read error is ignored.
            GMIDlet.loadFont( new DataInputStream( in ) );
        } catch ( Exception ignored ) {
        } finally {
            try {
                in.close();
            } catch ( Exception ignored ) {
            }
        }
    }

    /**
     * Keeps only the codes whose "/text__<code>.txt" exists, reads the settings, then picks a
     * language from the device locale. Returns true when it chose the language itself and false
     * when langIndex was already valid.
     */
    private boolean loadLanguages() {
        InputStream in = this.getClass().getResourceAsStream( "/lang" );
        try {
            DataInputStream data = new DataInputStream( in );

            langCodes = GMIDlet.readStrings( data );
            langCount = 0;

            // Present codes are packed to the front. For example, [en, de, fr] with no de file
            // becomes [en, fr, fr] with langCount 2; entries from langCount on are left over.
            for ( int i = 0; i < langCodes.length; i++ ) {
                String resPath = "/text__" + langCodes[ i ] + ".txt";
                InputStream probe = this.getClass().getResourceAsStream( resPath );
                if ( probe == null ) {
                    langCodes[ i ] = null;
                } else {
                    langCodes[ langCount++ ] = langCodes[ i ];
                    probe.close();
                }
            }
            // Key/value pairs follow until the end of the stream
            for ( ; ; ) {
                // The loop has no exit of its own: readUTF throws at the end of the stream and the
                // catch ends it.
                String key = data.readUTF();
                String value = data.readUTF();
                if ( "portalURL".equals( key ) ) {
                    portalUrl = value;
                }
            }
        } catch ( Exception ignored ) {
        } finally {
            try {
                in.close();
            } catch ( Exception ignored ) {
            }
        }
        // A langIndex already set in range, for example by readGame, is kept.
        if ( langIndex >= 0 && langIndex < langCount ) {
        	return false;
        }
        String locale = System.getProperty( "microedition.locale" );
        if ( locale == null ) {
            langIndex = 0;
        } else {
            langIndex = 0;
            // Takes the first code that prefixes the locale, so locale "fr-FR" matches "fr". With
            // no match, it falls back to 0.
            while ( langIndex < langCount && !locale.startsWith( langCodes[ langIndex ] ) ) {
                langIndex++;
            }
            if ( langIndex >= langCount ) {
                langIndex = 0;
            }
        }
        return true;
    }

    /**
     * Reads "/l" in this order: a skipped short, the key code table, a skipped byte, the image,
     * music and sound counts, music, each image, sounds, then subclass data. An error stops
     * reading at that point, and the rest is skipped.
     */
    private void loadGameData() {
        InputStream in = this.getClass().getResourceAsStream( "/l" );
        try {
            DataInputStream data = new DataInputStream( in );
            data.readShort();
            data.readFully(GMIDlet.keyCodes);
            updateLoading();
            data.readByte();
            byte imageCount = data.readByte();
            byte musicCount = data.readByte();
            byte soundCount = data.readByte();
            GMIDlet.initImages( imageCount, musicCount, soundCount );

            GMIDlet.loadMusic( data );
            updateLoading();
            for ( int i = 0; i < imageCount; ) {
                GMIDlet.readImage( data, i++ );
                updateLoading();
            }
            
            GMIDlet.loadSounds( data );
            // Whatever follows the sounds in "/l" is handed to the subclass.
            loadState( data );
        } catch ( Exception ignored ) {
        } finally {
            try {
                in.close();
            } catch ( Exception ignored ) {
            }
        }
    }
    
    /**
     * Hook for subclass data at the end of "/l"; it does nothing here.
     */
    public void loadState(DataInputStream data) throws Exception {}

    /**
     * Only prepares the game. The thread leaves the menu loop on nextState 3 and starts the scene
     * there.
     */
    public final void newGame() {
        GMIDlet.stopSounds();
        scene = new Clock();
        nextState = 3;
    }

    public final void endGame() {
        GMIDlet.stopSounds();
        scene.shutdown();
        nextState = 2;
        // setScreen leaves scene painting (state 4) first, so keys and paint no longer reach scene.
        setScreen( homeScreen );
        scene = null;
    }

    /**
     * Returns from a menu to the running scene. setScreen(null) sets state 4 and resumes scene,
     * then the game thread enters the scene loop. scene must be non-null.
     */
    public final void openMenu() {
        setScreen( null );
        nextState = 4;
    }

    /**
     * Resets any translation and clips to the whole screen before drawing. GMIDlet.graphics holds
     * this Graphics for the draw helpers.
     */
    public final void paint( Graphics g ) {
        GMIDlet.graphics = g;
        g.translate( -g.getTranslateX(), -g.getTranslateY() );
        g.setClip( 0, 0, screenWidth, screenHeight );

        // Loading states re-read the screen size on every frame. States 0 and 5 fall through to
        // the menu screen.
        switch ( state ) {
            case 1:
                updateSize();
                drawLogo();
                break;
            case 2:
                updateSize();
                drawIntro();
                break;
            case 3:
                updateSize();
                drawLoading();
                break;
            case 4:
            	scene.update();
                break;
            default:
                if ( currentScreen != null ) {
                    paintScreen();
                }
        }
        // The loading animation is drawn on top of the loading image.
        if ( loadingAnimation != null && state == 3 ) {
            // Drawn last so it lies over the loading image.
            loadingAnimation.paint( 0, 0 );
        }
    }

    /**
     * Reads the logo and the border tile from "/lm", passing index -1 to readImage for both.
     * Either may stay null on error, and drawLogo then shows only white.
     */
    private void loadImages() {
        InputStream in = this.getClass().getResourceAsStream( "/lm" );
        try {
            DataInputStream data = new DataInputStream( in );
            logoImage = GMIDlet.readImage( data, -1 );
            tileImage = GMIDlet.readImage( data, -1 );
        } catch ( Exception ignored ) {
        } finally {
            try {
                in.close();
            } catch ( Exception ignored ) {
            }
        }
    }

    private void clearImages() {
        logoImage = null;
        tileImage = null;
    }

    private void drawLogo() {
        GMIDlet.graphics.setColor( 0xFFFFFF );
        GMIDlet.graphics.fillRect( 0, 0, screenWidth, screenHeight );
        if ( logoImage == null || tileImage == null ) {
            return;
        }

        GMIDlet.drawImage( logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );

        int tileWidth = tileImage.getWidth();
        int tileHeight = tileImage.getHeight();
        int x = 0;
        // Tiles repeat from x 0 across the top edge. On a 180 px screen, 16 px tiles give 12
        // copies at x 0 to 176, and the clip cuts the last one.
        for ( x = 0; x < screenWidth; x += tileWidth ) {
            GMIDlet.graphics.drawImage( tileImage, x, 0, 0 );
        }

        // The bottom row is placed so each tile's lower edge meets the screen bottom.
        int startY = screenHeight - tileHeight;
        for ( x = 0; x < screenWidth; x += tileWidth ) {
            GMIDlet.graphics.drawImage( tileImage, x, startY, 0 );
        }
    }

    private void drawIntro() {
        // With no splash loaded, nothing is drawn.
        if ( introImage == null ) {
            return;
        }
        GMIDlet.graphics.setColor( 0xFFFFFF );
        GMIDlet.graphics.fillRect( 0, 0, screenWidth, screenHeight );
        GMIDlet.drawImage( introImage, screenWidth / 2, screenHeight / 2,
                Graphics.HCENTER | Graphics.VCENTER );
    }

    private void drawLoading() {
        if ( loadingImage == null ) {
            return;
        }
        GMIDlet.graphics.setColor( 0xFFFFFF );
        GMIDlet.graphics.fillRect( 0, 0, screenWidth, screenHeight );
        GMIDlet.drawImage( loadingImage, screenWidth / 2, screenHeight / 2,
                Graphics.HCENTER | Graphics.VCENTER );
    }

    /**
     * splashIndex 0 loads "/br" and 1 loads "/br1"; a failed load leaves introImage null.
     */
    private void loadSplash() {
        String path = "/br";
        if ( splashIndex > 0 ) {
            path = path + splashIndex;
        }
        try {
            introImage = Image.createImage( path );
        } catch ( Exception ignored ) {
        }
    }

    private void loadLoadingImage() {
        try {
            loadingImage = Image.createImage( "/sp" );
        } catch ( Exception ignored ) {
        }
    }

    private void clearIntro() {
        introImage = null;
    }

    /**
     * Switches the shown menu, or with null hands the screen to the scene. Passing the current
     * screen does nothing, not even a label update.
     */
    public final void setScreen( MenuList screen ) {
        if ( currentScreen == screen ) {
            return;
        }
        // Leaving the language screen reloads texts for the chosen language and rebuilds the intro
        // screen. That new screen is shown instead of the one passed in.
        if ( languageScreen != null && currentScreen == languageScreen ) {
            reloadTexts();
            screen = createIntroScreen( homeScreen );
            rootScreen = screen;
        }
        // Clears MenuList.animThread, then waits in 10 ms steps until MenuList.animating is false before
        // switching.
        MenuList.animThread = null;
        try {
            while ( MenuList.animating ) {
                Thread.sleep( 10L );
            }
        } catch ( Exception ignored ) {
        }

        currentScreen = screen;
        if ( screen != null ) {
            // state moves from 4 to 5 when a menu replaces the scene. Other states are left alone,
            // so during loading paint still shows the loading images.
            if ( state == 4 ) {
                state = 5;
            }
            currentScreen.updateLabels();
            if ( screen != homeScreen ) {
                return;
            }
            GMIDlet.playMusic( 0 );
            return;
        }
        // With null, the scene takes over: paint draws it and keys go to it.
        state = 4;
        scene.resume();
    }

    public final MenuList createHelpScreen( MenuList parent ) {
        // Help is entry 3 of the text file, shown over two pages.
        return createTextScreen( 3, 2, parent );
    }

    public final MenuList createAboutScreen( MenuList parent ) {
        // About is entry 6 on one page, plus a line pairing texts[10] with the MIDlet-Version
        // attribute.
        MenuList list = createTextScreen( 6, 1, parent );
        list.append( 2, texts[ 10 ] + ": "
                + GMIDlet.midlet.getAppProperty( "MIDlet-Version" ) );
        return list;
    }

    /**
     * Builds a text list from the current language file, where each entry is a short count
     * followed by that many UTF strings. Entries before startEntry are skipped, then pageCount
     * entries are read, one per page. Its right command, MenuItem 3, returns to parent.
     */
    public final MenuList createTextScreen( int startEntry, int pageCount, MenuList parent ) {
        String resPath = "/text__"
                + langCodes[ langIndex ] + ".txt";
        InputStream in = this.getClass().getResourceAsStream( resPath );

        MenuList prev = null;
        MenuList list = null;
        // Layout depends on MainMenuScreen.showTransition: either full width less 10 px with
        // height below the title, or a fixed box 140 px wide and 90 px high at x 44.
        if (!MainMenuScreen.showTransition) {
            prev = new MenuList( screenWidth - 10, screenHeight, -1, -1 );
            list = prev;
            list.rightCommand = new MenuItem( 3, 0, parent );

            list.contentX = 5;
            list.maxHeight = screenHeight - MainMenuScreen.titleY - 10;
        } else {
            prev = new MenuList( screenWidth - 10, screenHeight, -1, -1 );
            list = prev;
            list.rightCommand = new MenuItem( 3, 0, parent );

            list.contentWidth = 140;
            list.contentX = 44;
            list.maxHeight = 90;
        }
        list.flags = 512;
        list.itemAnchor = Graphics.LEFT | Graphics.TOP;

        try {
            DataInputStream data = new DataInputStream( in );
            for ( int s = 0; s < startEntry; s++ ) {
                int count = data.readShort();
                for ( int i = 0; i < count; i++ ) {
                    data.readUTF();
                }
            }
            if ( pageCount == 1 ) {
                for ( int count = data.readShort(); count-- > 0; ) {
                    list.append( 2, data.readUTF() );
                }
            } else {
                // Each page is appended to list.items, which is then stored and replaced by a new
                // Vector, except after the last page. With pageCount 2, page 0 and page 1 get
                // their own Vectors, and list.items is then reset to page 0.
                Vector[] pages = new Vector[ pageCount ];
                for ( int p = 0; p < pageCount; p++ ) {
                    for ( int count = data.readShort(); count-- > 0; ) {
                        list.append( 2, data.readUTF() );
                    }
                    pages[ p ] = list.items;
                    if ( p + 1 < pageCount ) {
                        list.items = new Vector();
                    }
                }

                // Paging starts on page 0 with only the right arrow showing; handleKey turns the
                // pages.
                list.flags = list.flags | 0x20;
                list.itemGroups = pages;
                list.pageIndex = 0;
                list.showLeftArrow = false;
                list.showRightArrow = true;
                list.items = pages[ 0 ];
            }
        } catch ( Exception ignored ) {
        } finally {
            try {
                in.close();
            } catch ( Exception ignored ) {
            }
        }
        // Layout runs once, after the final items are in place.
        list.layoutItems();
        return prev;
    }

    /**
     * Draws the background, then the current screen shifted 5 px right, and finally resets the
     * translation. The list top sits 10 px below the header height that drawBackground returns.
     */
    public void paintScreen() {
        int headerHeight = drawBackground( false );
        if ( ( currentScreen.flags & 0x10 ) != 0 ) {
            // A negative maxHeight means the list has not been laid out yet. Its height is
            // then set from the remaining screen; for example, header 0 gives contentY 10 and, on
            // a 208 px screen, maxHeight 198.
            if ( currentScreen.maxHeight < 0 ) {
                if ( ( currentScreen.flags & 1 ) != 0 ) {
                    currentScreen.contentY = headerHeight + 10;
                } else {
                    currentScreen.contentY = 5;
                }
                currentScreen.maxHeight = screenHeight - currentScreen.contentY;
                currentScreen.layoutItems();
            } else {
                // Once laid out, only the top follows the header.
                currentScreen.contentY = headerHeight + 10;
            }
            GMIDlet.graphics.translate( 5 - GMIDlet.graphics.getTranslateX(), 0 );
            // Flag 0x80 screens paint under paintLock, so they wait while reloadTexts swaps the
            // strings.
            if ( ( currentScreen.flags & 0x80 ) != 0 ) {
                synchronized ( paintLock ) {
                    currentScreen.paint( GMIDlet.graphics );
                }
            } else {
                currentScreen.paint( GMIDlet.graphics );
            }
        } else {
            GMIDlet.graphics.translate( 5 - GMIDlet.graphics.getTranslateX(), 0 );

            if ( currentScreen.maxHeight < 0 ) {
                currentScreen.contentY = headerHeight + 10;
                currentScreen.maxHeight = screenHeight
                        - currentScreen.contentY;
                currentScreen.layoutItems();
            } else {
                currentScreen.contentY = headerHeight + 10;
            }
            if ( currentScreen == rootScreen ) {
                // The root screen always starts at y 78, even though any layout above used the
                // header-based top.
                currentScreen.contentY = 78;
            }
            if ( ( currentScreen.flags & 0x80 ) != 0 ) {
                synchronized ( paintLock ) {
                    currentScreen.paint( GMIDlet.graphics );
                }
            } else {
                currentScreen.paint( GMIDlet.graphics );
            }
        }
        GMIDlet.graphics.translate( -GMIDlet.graphics.getTranslateX(),
                -GMIDlet.graphics.getTranslateY() );
    }

    /**
     * Fills the screen with one colour and reports a header height of 0. Subclasses can override
     * it to draw a header and return that height to paintScreen.
     */
    public int drawBackground( boolean b ) {
        GMIDlet.graphics.setColor( 0x4D6683 );
        GMIDlet.graphics.fillRect( 0, 0, screenWidth, screenHeight );
        return 0;
    }

    /**
     * Needs langCodes and a valid langIndex. After reading, the current screen's labels are
     * refreshed.
     */
    public final void reloadTexts() {
        String resPath = "/text__"
                + langCodes[ langIndex ] + ".txt";
        InputStream in = this.getClass().getResourceAsStream( resPath );
        try {
            synchronized ( paintLock ) {
                readTexts( new DataInputStream( in ) );
            }
        } catch ( Exception ignored ) {
        } finally {
            try {
                in.close();
            } catch ( Exception ignored ) {
            }
        }
        if ( currentScreen != null ) {
            currentScreen.updateLabels();
        }
    }

    /**
     * Overridable. texts stays null until readStrings returns, which is why reloadTexts holds
     * paintLock.
     */
    public void readTexts( DataInputStream data ) throws Exception {
        texts = null;
        texts = GMIDlet.readStrings( data );
    }

    public final void requestRepaint( boolean sync ) {
        repaint();
        // With sync true, the caller waits until the paint has finished.
        if ( sync ) {
            serviceRepaints();
        }
    }

	/**
	 * createIntroScreen is also called by setScreen each time the language screen is left.
	 */
	public abstract MenuList createHomeScreen();
	public abstract MenuList createLanguageScreen(MenuList nextScreen);
	public abstract MenuList createIntroScreen(MenuList backScreen);
    public abstract void handleCommand( MenuItem item, MenuList menu );

    /**
     * On paged text screens, KEY_NUM4, KEY_NUM6, keyCodes[9] and keyCodes[10] turn pages. Other
     * keys, and all keys on plain screens, go to the screen itself.
     */
    public void handleKey( int keyCode ) {
        if ( currentScreen == null ) {
            return;
        }
        if ( currentScreen.itemGroups != null ) {
            if ( keyCode == GMIDlet.keyCodes[ 10 ]
                    || keyCode == GMIDlet.keyCodes[ 9 ] || keyCode == KEY_NUM4
                    || keyCode == KEY_NUM6 ) {
                if ( keyCode == GMIDlet.keyCodes[ 10 ]
                        || keyCode == KEY_NUM6 ) {
                    // With 3 pages on page 0, one press goes to page 1 with both arrows; the next
                    // goes to page 2 and hides the right arrow. On the last page the key only
                    // re-lays out the same page.
                    if ( currentScreen.showRightArrow ) {
                        currentScreen.showLeftArrow = true;
                        currentScreen.pageIndex++;
                        if ( currentScreen.pageIndex == currentScreen.itemGroups.length - 1 ) {
                            currentScreen.showRightArrow = false;
                        } else {
                            currentScreen.showRightArrow = true;
                        }
                    }
                } else if ( currentScreen.showLeftArrow ) {
                    // Going back mirrors this, hiding the left arrow on page 0.
                    currentScreen.showRightArrow = true;
                    currentScreen.pageIndex--;
                    if ( currentScreen.pageIndex == 0 ) {
                        currentScreen.showLeftArrow = false;
                    } else {
                        currentScreen.showLeftArrow = true;
                    }
                }
                currentScreen.items = currentScreen.itemGroups[ currentScreen.pageIndex ];
                currentScreen.layoutItems();
                return;
            }
            currentScreen.handleKey( keyCode );
            return;
        }
        currentScreen.handleKey( keyCode );
    }

    /**
     * Returns record 1 of the named store, or null. Any failure, such as a missing store or
     * record, deletes the store, so the next save starts a new one.
     */
    public final byte[] readRecord( String fileName ) {
        boolean deleteAndRetry = false;
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore( fileName, false );
            return record.getRecord( 1 );
        } catch ( Exception ex ) {
            deleteAndRetry = true;
        } finally {
            if ( record != null ) {
                try {
                    record.closeRecordStore();
                } catch ( RecordStoreException ignored ) {
                }
            }
            if ( deleteAndRetry ) {
                try {
                    RecordStore.deleteRecordStore( fileName );
                } catch ( RecordStoreException ignored ) {
                }
            }
        }
        return null;
    }

    /**
     * Stores data[0..size) as record 1, adding it when the store is empty. On any error the store
     * is deleted, so a following readRecord returns null instead of old data.
     */
    public final void writeRecord( String fileName, byte[] data, int size ) {
        boolean deleteAndRetry = false;
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore( fileName, true );
            if ( record.getNumRecords() == 0 ) {
                record.addRecord( data, 0, size );
            } else {
                record.setRecord( 1, data, 0, size );
            }
            record.getRecordSize( 1 );
            return;
        } catch ( Exception ex ) {
            deleteAndRetry = true;
        } finally {
            try {
                if ( record != null ) {
                    record.closeRecordStore();
                }
                if ( deleteAndRetry ) {
                    RecordStore.deleteRecordStore( fileName );
                }
            } catch ( RecordStoreException ignored ) {
            }
        }
    }

	public void init() {}

    public final void loadSave() {
        // Runs during loading, before loadLanguages. A missing record leaves the defaults, and
        // readGame errors are ignored.
        byte[] record = readRecord( "MyLittleDogs_le" );
        if ( record == null ) {
            return;
        }
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream( record ) );
        try {
            readGame( in );
        } catch ( Exception ignored ) {
        }
    }

    public final void saveGame() {
        String fileName = "MyLittleDogs_le";
        // writeGame fills a growable buffer, 150 bytes to start, which becomes the single record
        // of the store loadSave reads. Errors drop the save.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream( 150 );
        DataOutputStream data = new DataOutputStream( buffer );
        try {
            writeGame( data );
            byte[] record = buffer.toByteArray();
            writeRecord( fileName, record, record.length );
            return;
        } catch ( Exception ignored ) {
        }
    }

    /**
     * Save hooks; both do nothing here.
     */
    public void readGame( DataInputStream data ) throws Exception {}

    public void writeGame( DataOutputStream data ) throws Exception {}

    // Maps Nokia soft, select and arrow key codes to action indices
    public static
    final int mapSoftKey( int softKey ) {
        // Unlisted codes give -1. mapKeyCode folds results 3, 7, 8, 9 and 10 onto its own 1 to 5.
        switch ( softKey ) {
            case -7:
                return 1;
            case -6:
                return 0;
            case -5:
                return 3;
            case -4:
                return 10;
            case -3:
                return 9;
            case -2:
                return 8;
            case -1:
                return 7;
            default:
                return -1;
        }
    }

    public static
    final int mapKeyCode( int keyCode ) {
        // Keypad 2, 4, 5, 6 and 8 map to 4, 2, 1, 3 and 5. The matching codes from mapSoftKey map
        // to the same values: -4 gives 10 and then 3, like KEY_NUM6. Everything else, including -6
        // and -7, gives 0.
        switch ( keyCode ) {
            case KEY_NUM2:
                return 4;
            case KEY_NUM4:
                return 2;
            case KEY_NUM5:
                return 1;
            case KEY_NUM6:
                return 3;
            case KEY_NUM8:
                return 5;
            default: {
                int action = mapSoftKey( keyCode );
                switch ( action ) {
                    case 3:
                        return 1;
                    case 7:
                        return 4;
                    case 8:
                        return 5;
                    case 9:
                        return 2;
                    case 10:
                        return 3;
                }
                return 0;
            }
        }
    }
	
    static {
        // Counts passes of the menu and scene loops.
        frameCount = 0;
    }
	
    public static int frameCount;
	
    public BaseScreen() {
        instance = this;
    }
}
