/*
 * Runs a phone game's screen, main loop, menus and saved progress. A background thread repeats one
 * cycle about every 50 ms: menu input, a state update, a blocking repaint, then a sleep. The cycle
 * moves through start-up, splash, intro, menu and loading states until a level owns the screen.
 * Key, pointer and paint callbacks share many static and instance fields with that loop: key
 * action flags, pointer sentinels and the current page. Progress is one record in the "hollywood"
 * record store, read and written in one fixed field order, and texts come from a per-language
 * file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Key, pointer, show, hide and paint callbacks come from the platform and read and write the same
 * fields as the loop in run, so the order in which fields are set in each callback matters.
 */
public final class GameEngine extends HospitalCanvas implements Runnable {

    /**
     * Starts at -1.
     */
    public int pendingSelection = -1;
    Image pauseImage;
    long introEndTime = 0L;
    Image arrowUpImage;
    Image arrowDownImage;

    // Static state
    public static HospitalCanvas activeCanvas = null;
    static int slideshowIndex;
    static boolean reloadPending = false;
    static int unusedCounter = 0;
    static int tickCount = 0;
    // Soft key bar geometry
    int softKeyLeftX = 0;
    int softKeyY = 0;
    int softKeyWidth = 0;
    int softKeyHeight = 0;
    int softKeyRightX = 0;
    int softKeyTopY = 0;
    int softKeyBtnWidth = 0;
    int softKeyBtnHeight = 0;
    /**
     * Last pointer position seen by a press or drag. -100 means none; clearInput sets it back to
     * -100.
     */
    public int lastPointerX = -100;
    public int lastPointerY = -100;
    static int listHeight = 0;
    boolean cheatMode = false;
    static int scrollOffset = 0;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int pressX = -100;
    private int pressY = -100;
    private boolean rightSoftPressed = false;
    private boolean leftSoftPressed = false;
    private int dragDeltaX = 0;
    private int dragDeltaY = 0;
    int swipeDeltaX = 0;
    int swipeDeltaY = 0;
    /**
     * Position of a pending tap that no soft key or menu item claimed. -100 means none, which is
     * how hasPointerInput tells whether a tap is pending.
     */
    int pointerX = -100;
    int pointerY = -100;
    /**
     * Bounds of the menu items drawn by the latest paint. paint sets them to null and
     * layoutMenuItems fills them again, so pointerPressed only hits items that are on screen now.
     */
    int[] itemX = null;
    int[] itemY = null;
    int[] itemWidth = null;
    int[] itemHeight = null;
    String promptText = null;
    String gameUrl = null;
    boolean launchedFromBoot = false;
    boolean returnToMenu = false;
    boolean isFullVersion = true;
    // Language / flags
    boolean languageChosen = false;
    boolean skipIntro = false;
    boolean[] minigameActivated = new boolean[6];
    // Assets / progress
    Image loadingBar;
    Image loadingPulse;
    int unlockedLevel = 0;
    // Bonus cash
    int cashBonus = 0;
    // Navigation arrows
    Image rightArrowImage;
    Image leftArrowImage;
    // Hospital backgrounds
    Image[] hospitalImages = new Image[5];
    // Level select icons
    Image[] levelOnImages;
    Image[] levelOffImages;
    Image levelBottomImage;
    static int levelIndex = 0;

    /**
     * Best result and star count for each of the 25 levels, indexed by levelIndex. The level
     * select shows them five to a hospital row. Both arrays are saved and loaded in pairs.
     */
    int[] levelBest = new int[25];
    int[] levelStars = new int[25];

    /**
     * Volume passed to every music fade-in. handleMenuSelect lowers it to 50 when a sound option
     * is picked.
     */
    int musicVolume = 90;
    boolean pendingRepaint = false;
    boolean resetOnReturn = false;
    // Frame timing / scheduling
    int frameCounter = 0;
    long lastFrameTime = 0L;
    int selectedItem = -1;
    int overlayIndex = 0;
    int lastKeyCode = -1;
    /**
     * The last four key codes pressed during unpaused play, with the newest at index 0.
     */
    int[] keyHistory = new int[4];
    boolean skipFrame = false;
    Display display;
    int lastKeyPressed = 0;
    /**
     * Written and read as the first int of the save record.
     */
    int saveVersion;
    int cash = 0;
    boolean showDebug = false;
    int gameSpeed = 1;
    /**
     * Indexed by languageIndex. The language page picks an entry by its selected row, and the code
     * names the text file loaded, for example index 2 loads /IT.bin.
     */
    static final String languageCodes[] = { "EN", "FR", "IT", "DE", "ES" };
    static final boolean isSingleLanguage = "EN".equals("EN-FR-IT-DE-ES");
    static int loadingStep = 0;
    int hintIndex = 0;

    public static boolean debugMode = false;

    StringBuffer textBuffer;
    int[] textOffsets;
    int[] textLengths;
    MusicPlayer musicPlayer = new MusicPlayer();

    boolean fadeOut = false;
    boolean inputLocked = false;

    boolean tutorialSeen = false;
    int lastRunFrame = 0;
    int frameNumber = 0;
    public int fastFrameCount = 0;
    long totalFrameTime = 0L;

    boolean showFps = false;

    int[] cheatCodeBuffer = new int[4];
    /**
     * Each code is four raw key codes.
     */
    static final int cheatCodes[][] = {
            { KEY_STAR, KEY_NUM0, KEY_NUM0, KEY_STAR },
            { KEY_STAR, KEY_NUM1, KEY_NUM1, KEY_STAR },
            { KEY_STAR, KEY_NUM2, KEY_NUM2, KEY_STAR }
    };

    static boolean pendingSplash = false;
    public static int languageIndex = -1;
    private static RecordStore recordStore = null;
    static boolean loadingDone = false;
    /**
     * Text ids of the current page's rows. selectedMenuItem indexes this array and the page's row
     * of pageNextTargets together.
     */
    static int[] menuItems = null;
    static boolean pageChangePending = false;
    static boolean soundOn = false;
    static int selectedMenuItem = 0;
    static int currentPage = -1;
    static int[] bonusItems = null;
    static int[] rewardItems = null;
    /**
     * Row p lists, for each selectable item on page p, the page it leads to. For example page 0,
     * item 2 leads to page 7. goToPage swaps row 4 at run time.
     */
    public static int[][] pageNextTargets = { { 1, 4, 7, 10, 19 }, { 2, 15 }, { 14 }, new int[] {}, { 6, 5 },
            new int[] { 4, 4 }, new int[] { 4, 4 }, { 8, 9 }, new int[] {}, new int[] {}, new int[] {}, new int[] {},
            new int[] { 0, 11 }, new int[] { 0, 0 }, new int[] {}, new int[] {}, new int[] {},
            { 13, 13, 13, 13, 13 }, { 6, 5, 17 }, { 16 } };
    /**
     * Row p holds the text ids of page p's items, copied into menuItems by goToPage. Pages 0 and 4
     * are replaced there according to the version and the GMG settings.
     */
    public static int[][] pageMenus = { { 15, 16, 9, 8, 35 }, { 31, 32 }, new int[] {}, new int[] {}, { 12, 11 },
            { 5, 6 }, { 3, 2 }, { 33, 36 }, new int[] {}, new int[] {}, new int[] {}, new int[] {}, { 3, 2 },
            { 5, 6 }, new int[] {}, new int[] {}, new int[] {}, { 18, 19, 20, 21, 22 }, { 12, 11, 79 }, new int[] {} };
    /**
     * Page to return to from each page on back. -1 means back does nothing; for example page 5
     * goes back to 4, and 4 goes back to 0.
     */
    static final int[] pageBackLinks = { 12, 0, 1, 0, 0, 4, 4, 0, 7, 7, 0, -1, 0, -1, -1, -1, -1, 4, 0, 0 };
    /**
     * Text id of each page's title, or -1 for no title. paintMenuContent uses this table only for
     * pages it has no special case for.
     */
    static final int[] pageTitleIds = { -1, 15, -1, 30, 16, 11, 12, 9, -1, -1, 34, -1, 0, 27, -1, -1, -1, 79, 16, -1 };
    // Menu templates
    static final int[] menuEntryA = { 12 };
    static final int[] menuEntryB = { 6 };
    static final int[] menuEntryC = { 12, 79 };
    static final int[] menuEntryD = { 6, 17 };
    /**
     * For page 4, goToPage installs menuEntryE as the items with menuEntryF as their targets in
     * the full version, and menuEntryG with menuEntryH otherwise. Item i of E leads to page F[i],
     * for example item 1 (text 79) leads to page 17.
     */
    static final int[] menuEntryE = { 12, 79, 11 };
    static final int[] menuEntryF = { 6, 17, 5 };
    static final int[] menuEntryG = { 12, 11 };
    static final int[] menuEntryH = { 6, 5 };
    // Music tracks
    static final String musicTracks[] = {
            "/ingame.mid",
            "/menu.mid",
            "/shop.mid"
    };
    static int scrollIndex = 0;
    static int menuFocus = 0;
    static int touchIndex = 0;
    static int pageReset = 0;
    static int[] scratchBuffer = new int[10];
    private static boolean loadingComplete = false;
    private static Image moreGamesImage;
    private static Image companyLogo;
    private static Image otgSplashImage;
    private static Image zedLogoImage;
    private static Image splashImage;
    private static final Random random = new Random();
    public static boolean muted = false;
    public static boolean isDebug = false;
    public static String errorLog = "empty";
    public static long peakFreeMemory = 0L;
    private static long lastFreeMemory = 0L;

    // Performance + timing
    public static int fps = 0;
    public static int score = 0;
    long lastFpsTime = 0L;
    int pendingActions = 0;
    protected static long startTime = System.currentTimeMillis();
    protected static long lastTickTime = 0L;
    /**
     * Game clock in ms, read through currentTime. It advances only after loading has finished, by
     * each tick's gap capped at 200 ms, and only while timeEnabled. Each loading step sets it back
     * to 0.
     */
    protected static long stateTime = 0L;
    /**
     * Splash and intro clock, advanced by limitFrameRate with each frame's length while portrait,
     * time-enabled and under 500 ms.
     */
    protected static long elapsedTime = 0L;
    protected static boolean timeEnabled = true;
    protected static Thread gameThread;
    protected static HHMidlet midlet = null;

    final int[] textColors = { 16777215, 16777215, 0 };
    static int lastSelectedIndex = -1;
    long splashDeadline = -1L;

    public static boolean keepAlive = false;
    public static boolean tutorialEnabled = false;
    public static boolean soundsEnabled = true;
    public static String[] errorMessages = null;
    static boolean paletteLoaded = false;
    static long[] keyPressTimes;
    static boolean[] keyDownStates;
    static boolean[] keyRepeatStates;
    static boolean[] keyUpStates;
    static Command leftCommand = null;
    static Command rightCommand = null;
    /**
     * Screen flow state. 4 is start, 6 reads settings, 3 shows splashes, 5 shows the intro prompt,
     * 1 shows menu pages, and 0 covers loading and play.
     */
    public int gameState = 4;
    public static int maxFrameTime = 500;
    public static long lastEventTime = 0L;
    public static int selectedButton = 0;
    public static int buttonCount = 0;
    public long lastFrameDuration = 0L;
    public static int saveStringCount = 5;
    /**
     * The array gets saveStringCount slots, 5 here, and the constructor fills each with an empty
     * string.
     */
    public String saveStrings[] = new String[saveStringCount];
    public boolean tutorialMode;
    protected static String appVersion = "0.0.0";
    protected static boolean softKeysSwapped;
    protected static byte pendingCommand = -1;
    protected static boolean resumeRequested = false;
    public static boolean wasPaused = false;
    static boolean soundLoaded = false;
    public static boolean keyMapped = false;
    public static boolean isTestBuild = false;
    public static boolean backToMenu = false;
    public static int noItem = -999;
    public static int noItemSelected = -999;
    public static int keyDigit0 = 48;
    public static int keyDigit1 = 49;
    public static int keyDigit2 = 50;
    public static int keyDigit3 = 51;
    public static int keyDigit4 = 52;
    public static int keyDigit5 = 53;
    public static int keyDigit6 = 54;
    public static int keyDigit7 = 55;
    public static int keyDigit8 = 56;
    public static int keyDigit9 = 57;
    public static int keyAction = 2;
    /**
     * keyScrollDown and keyScrollUp are action indices for consumeKey, not raw key codes.
     * keyDigit0 to keyDigit9 are the raw codes of the characters '0' to '9'.
     */
    public static int keyScrollDown = 6;
    public static int keyLeft = 1;
    public static int keyScrollUp = 5;
    /**
     * Raw code of the latest press, with -99 for none. The slideshow consumes left and right
     * presses from here.
     */
    public static int pendingKey = -99;
    static boolean gameOver = false;
    /**
     * Set once a finished level's results are saved, so a rotation no longer drops the level.
     */
    static boolean levelSaved = false;

    /**
     * Flat pairs of raw key code and action index, built by loadKeyMap from keys.properties and
     * searched by getKeyAction.
     */
    private static short keyMap[];

    /**
     * SOFTKEYSWAP has to be read before loadKeyMap, because the map swaps soft-key actions 1 and 2
     * while it is built. The four key-state arrays get one slot per line of the key file, so any
     * action index used must be below that count.
     */
    protected GameEngine(Display display, HHMidlet midlet) {
        GameEngine.midlet = midlet;
        this.display = display;
        resourceClass = getClass();
        softKeysSwapped = readBoolProperty("SOFTKEYSWAP", false);
        loadKeyMap();
        keyPressTimes = new long[keyMap.length / 2];
        keyDownStates = new boolean[keyMap.length / 2];
        keyUpStates = new boolean[keyMap.length / 2];
        keyRepeatStates = new boolean[keyMap.length / 2];
        for (int i = 0; i < saveStringCount; i++)
            saveStrings[i] = "";

        System.out.println("SetCurrent");
        HospitalCanvas.instance = this;
        engine = this;
    }

    /**
     * Only a trimmed "Y" or "y" gives true. Any other value that is present gives false, not the
     * fallback: with fallback true, "N" yields false, while a missing property yields true.
     */
    boolean readBoolProperty(String key, boolean fallback) {
        boolean value = fallback;
        String rawValue = midlet.getAppProperty(key);
        if (rawValue != null) {
            rawValue = rawValue.trim();
            if (rawValue.equals("Y") || rawValue.equals("y"))
                value = true;
        }
        return value;
    }

    /**
     * An app property "cheat" equal to "on" enables cheatMode, which initGame and recordCheatKey
     * act on. The closing sizeChanged refreshes the screen size from the canvas.
     */
    protected void loadAppSettings() {
        gameUrl = midlet.getAppProperty("GMG-URL");
        System.out.println("language is: EN");
        setTimeEnabled(true);
        if (midlet.getAppProperty("cheat") != null
                && midlet.getAppProperty("cheat").equals("on"))
            cheatMode = true;
        for (int i = 0; i < minigameActivated.length; i++)
            minigameActivated[i] = false;

        sizeChanged(getWidth(), getHeight());
    }

    /**
     * Performs one step of level loading per tick. Step 1 creates the level if none exists, step 2
     * sets loadingDone, and every later step lets the level advance its own setup through
     * handleStateChange. stateTime is zeroed on each step, so play starts its clock at 0.
     */
    public void runLoadingStep() {
        stateTime = 0L;
        if (loadingStep == 1) {
            pendingSplash = false;
            if (((level == null))) {
                backgroundImage = null;
                level = new HospitalLevel(this);
            }
        } else if (loadingStep == 2) {
            if (!(loadingDone))
                loadingDone = true;
        } else {
            level.handleStateChange();
        }
    }

    /**
     * Starts the loop thread only once; later calls find gameThread set and do nothing.
     */
    void init() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Runs once per loop cycle on the game thread. Each branch advances at most one start-up state
     * per call, so the screens follow one another on successive frames: 4 to 6 to 3 to 5 to 1.
     */
    void updateState() {
        // Once the screen is back in portrait after a deferred setup, menu music restarts if sound
        // is on.
        if (deferredSetup && !(landscape)) {
            deferredSetup = false;
            if (soundOn)
                musicPlayer.startFade(1, 0, 1000, musicVolume);
        }
        // In landscape the menu and play states are frozen, and paint shows a text screen instead.
        if (landscape && (gameState == 1 || gameState == 0))
            return;

        long freeMemory = Runtime.getRuntime().freeMemory();
        // peakFreeMemory takes the free-memory reading whenever it has risen since the previous
        // tick. The debug overlay shows it.
        if (freeMemory > lastFreeMemory)
            peakFreeMemory = freeMemory;
        lastFreeMemory = freeMemory;

        if (gameState == 4) {
            loadAppSettings();
            // Read here too: the paint of state 6 may come only after the game has moved on.
            HHMidlet.queryGmgParameters();
            // Moving to state 6 before repainting means the next call builds the game, while this
            // frame's paint draws the fallback black screen.
            setGameState(6);
            String gmgLocationProp = midlet.getAppProperty("GMG-Location");
            if (gmgLocationProp != null && gmgLocationProp.toLowerCase().equals("boot"))
                launchedFromBoot = true;

            repaintScreen();
            return;
        }

        if (gameState == 6) {
            sizeChanged(getWidth(), getHeight());
            // The size refresh comes first because initGame creates the text renderer at
            // screenWidth by screenHeight.
            initGame();
            hud.selectFont(0);
            selectedMenuItem = 0;
            setGameState(3);
            elapsedTime = 0L;
            // Splash timing counts from splashDeadline. A boot launch shifts it by 2200 ms, so
            // paintSplash sees a negative phase, the more-games screen, for those first 2200 ms.
            splashDeadline = (elapsedTime);
            if (launchedFromBoot)
                splashDeadline += 2200L;

            System.out.println((new StringBuffer()).append("m_splashTime set to: ").append(splashDeadline).toString());
        } else if (gameState == 3) {
            // After more than 6000 ms of splash phase, for example 6050 ms from a normal start,
            // the intro state begins with cleared keys and pointer input so no earlier press
            // carries over.
            if (((elapsedTime - splashDeadline) > 6000L)) {
                clearInput();
                resetKeys();
                setGameState(5);
            }
        } else if (gameState == 5) {
            // setGameState(5) set introEndTime 5000 ms ahead, so the intro ends after that or at
            // the first select press.
            if (skipIntro || (elapsedTime > introEndTime)) {
                resetKeys();
                clearInput();
                setGameState(1);
                // The language page comes first while no language has been saved in the full
                // version. Otherwise GMG location 0 with a non-zero mode opens page 19, and page
                // 13 is the default.
                if ((isFullVersion && !(languageChosen)))
                    goToPage(17);
                else if (HHMidlet.gmgLocation == 0 && HHMidlet.gmgMode != 0)
                    goToPage(19);
                else
                    goToPage(13);
            }
        } else if (gameState == 0) {
            if (!(loadingComplete)) {
                // Step 0 only frees the splash and menu images so memory is free before the level
                // is built, then moves on to step 1.
                if (loadingStep == 0) {
                    clearMenuImages();
                    loadingStep++;
                }
                // Loading ends only when loadingStep equals 999. Up to then it rises by one per
                // tick, and this branch drops the two loading images.
                if (loadingStep == 999) {
                    loadingComplete = true;
                    loadingBar = null;
                    loadingPulse = null;
                } else {
                    try {
                        errorLog = "";

                        runLoadingStep();

                        if (loadingStep != 999)
                            loadingStep++;
                    } catch (Exception error) {
                        errorLog = (new StringBuffer()).append(errorLog).append(":")
                                .append(error).toString();
                        System.out.println((new StringBuffer()).append("error in loadingProgress: ").append(loadingStep)
                                .append(" : ").append(error).toString());
                    }
                }
                System.out.println((new StringBuffer()).append("loadingProgress: ").append(loadingStep).toString());
            } else {
                updateLogic();
                // Milliseconds since the previous tick. On the first tick lastTickTime is 0, so
                // the gap is huge. stateTime is still 0 then, so it is not treated as a stall, and
                // the clamp below adds only 200 ms.
                long logicTime = System.currentTimeMillis() - lastTickTime;
                // If play has switched to the menu state, a 4 s gap pauses. During play, a gap
                // over 2 s after the clock has started, or a hidden canvas, pauses instead of
                // letting game time jump.
                if ((gameState == 1 && logicTime > 4000L)) {
                    pauseGame();
                } else if ((logicTime > 2000L && stateTime > 0L
                        || !(isShown()))) {
                    pauseGame();
                } else {
                    // One slow frame adds at most 200 ms of game time; for example, a 350 ms gap
                    // advances stateTime by 200.
                    if (logicTime > 200L)
                        logicTime = 200L;
                    if (timeEnabled)
                        stateTime += logicTime;
                }
                // Taken after the update, so the next gap covers a whole cycle, including paint
                // and sleep.
                lastTickTime = System.currentTimeMillis();
            }
        }
        // Tearing down a level drops it, reloads the HUD images and sends the next loading pass
        // back to step 0. tutorialMode picks page 1; a beaten final level or resetOnReturn picks
        // page 0; otherwise page 2.
        if (pageChangePending) {
            int goBack = 0;
            int resetState = 0;
            if (tutorialMode)
                goBack = 1;
            if (level != null && level.finalLevelBeaten)
                resetState = 1;
            if (resetOnReturn) {
                resetState = 1;
                resetOnReturn = false;
            }
            level = null;

            // The level reference is cleared and the collector run before the HUD images are
            // loaded again, so both sets are not held at once.
            tick();
            System.gc();

            loadHudImages();
            pageChangePending = false;
            loadingComplete = false;
            if (soundOn) {
                // soundOn is cleared first so turnSoundOn starts the music again instead of
                // returning early.
                soundOn = false;
                turnSoundOn();
            }
            // gameState is set directly, not through setGameState, so introEndTime and the splash
            // image are untouched.
            gameState = 1;
            if (goBack != 0) {
                goToPage(1);
            } else if (resetState != 0) {
                goToPage(0);
            } else {
                goToPage(2);
            }
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each loop cycle finishes drawing before
     * sleeping and the next update does not overlap a paint.
     */
    void repaintScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * Pads each cycle to 50 ms, about 20 frames a second; for example a 30 ms cycle sleeps 20 ms.
     * Cycles under 1 s add to the frame totals. elapsedTime advances only for portrait,
     * time-enabled cycles under 500 ms, so a long stall does not skip the splash sequence.
     */
    void limitFrameRate(long loopStart) {
        try {
            long sleepTime = 50L - (System.currentTimeMillis() - loopStart);
            if (sleepTime > 0L) {
                Thread.sleep(sleepTime);
            }
            long frameElapsed = System.currentTimeMillis() - loopStart;
            lastFrameDuration = frameElapsed;
            if ((frameElapsed < 1000L)) {
                totalFrameTime += frameElapsed;
                fastFrameCount++;
            }
            if ((timeEnabled && !(landscape) && frameElapsed < 500L))
                elapsedTime += frameElapsed;
        } catch (Exception error) {
            System.out.println((new StringBuffer()).append("exception enforcing frame rate: ").append(error).toString());
        }
    }

    /**
     * Never returns. Any Throwable from a cycle is printed and the next cycle starts, so one
     * failing frame does not stop the game.
     */
    public final void run() {
        while (((true))) {
            Thread.yield();
            frameCounter++;
            try {
                // showNotify sets skipFrame, so the cycle right after the canvas reappears is
                // dropped whole.
                if (skipFrame) {
                    skipFrame = false;
                    continue;
                }
                long loopStart = System.currentTimeMillis();
                handleStateInput();
                updateState();
                repaintScreen();
                limitFrameRate(loopStart);
                frameNumber++;
                int elapsedFrames = frameNumber - lastRunFrame;
                if (elapsedFrames > 5) {
                    // fps is kept in tenths of a frame per second: 6 frames over 300 ms gives 6 *
                    // 10000 / 300 = 200, shown as "20.0". The first reading, with lastFpsTime
                    // still 0, comes out near 0.
                    fps = (int) (elapsedFrames * 10000 / (System.currentTimeMillis() - lastFpsTime));
                    lastFpsTime = System.currentTimeMillis();
                    lastRunFrame = frameNumber;
                }
            } catch (Throwable error) {
                System.out.println((new StringBuffer()).append("exception in run: ").append(error).toString());
            }
        }
    }

    /**
     * Entering state 5 sets the intro deadline 5 s ahead on elapsedTime. Entering state 1 drops
     * the full-screen splash image.
     */
    public void setGameState(int state) {
        gameState = state;
        if ((state == 5)) {
            introEndTime = elapsedTime + 5000L;
        } else if ((state == 1)) {
            splashImage = null;
        }
    }

    /**
     * level.pendingCount receives the currentTime difference measured around the level update. An
     * exception is printed so the loop carries on.
     */
    private void updateLogic() {
        try {
            int startTimeValue = currentTime();
            level.updateGame();
            level.pendingCount = (currentTime() - startTimeValue);
        } catch (Throwable error) {
            System.out.println((new StringBuffer()).append("exception in main loop: ").append(error).toString());
        }
    }

    /**
     * Until the level exists and asks to be drawn, the loading screen is painted, so a paint
     * during loading never touches an unbuilt level.
     */
    void paintCurrent(Graphics graphics) {
        if (level != null && level.wantsRedraw) {
            level.paintGame(graphics);
        } else {
            paintLoading(graphics);
        }
    }

    /**
     * Draws the monitor image centred and the pulse clipped inside it, with a light band under it
     * and a dark band above. The pulse sits at barX + 70 - 4 * loadingStep, so at step 5 it is 50
     * px from the bar's left edge and shifts left as steps pass.
     */
    void paintLoading(Graphics graphics) {
        if (loadingBar == null)
            loadingBar = loadImage("/loading_monitor.png");

        if (loadingPulse == null)
            loadingPulse = loadImage("/loading_pulse.png");

        fillBlack(graphics);
        int barY = (screenHeight - loadingBar.getHeight()) / 2;
        int barX = (screenWidth - loadingBar.getWidth()) / 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(loadingBar, barX, barY, 0);

        graphics.setClip(barX, barY, (loadingBar.getWidth()), (loadingBar.getHeight()));
        int pulseX = barX + 70 - (loadingStep * 4);
        int pulseY = (screenHeight - loadingPulse.getHeight()) / 2;
        graphics.drawImage(loadingPulse, pulseX, pulseY, 0);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(203, 194, 148);
        graphics.fillRect(barX, barY + loadingBar.getHeight(),
                (loadingBar.getWidth()), 1000);
        graphics.setColor(116, 94, 29);
        graphics.fillRect(barX, 0, (loadingBar.getWidth()), barY);

        hud.selectFont(0);
        hud.drawCentered(graphics, getText(25),
                screenHeight / 10,
                (screenWidth));
    }

    /**
     * A screen width of 0 means the size has not been read yet, so it is read before the black
     * fill.
     */
    void paintFallback(Graphics graphics) {
        if (screenWidth == 0)
            readScreenSize();

        graphics.setClip(0, 0, 1000, 1000);
        fillBlack(graphics);
    }

    /**
     * Picks an image by the splash phase, elapsedTime - splashDeadline. Below 0 it shows more
     * games, 0 to 2000 ms the first logo, 2000 to 4000 ms the second logo on a dark blue fill,
     * 4000 to 6000 ms the third, and after 6000 ms the full-screen splash with a blinking prompt.
     * Each image is loaded on first use and kept.
     */
    void paintSplash(Graphics graphics) {
        boolean fullscreen = false;
        long phaseTime = elapsedTime - splashDeadline;
        Image image;
        if ((phaseTime > 6000L)) {
            if (splashImage == null)
                splashImage = loadImage("/splash.png");
            image = splashImage;
            fullscreen = true;
            fillBlack(graphics);
        } else if ((phaseTime > 4000L)) {
            if (otgSplashImage == null)
                otgSplashImage = loadImage("/otgsplash.png");
            image = otgSplashImage;
            fillBlack(graphics);
        } else if ((phaseTime > 2000L)) {
            if (companyLogo == null)
                companyLogo = loadImage("/logo-shs.png");
            image = companyLogo;

            fillScreen(graphics, 16, 32, 90);
        } else if ((phaseTime < 0L)) {
            if (moreGamesImage == null)
                moreGamesImage = loadImage("/getmoregames.png");
            image = moreGamesImage;

            fillBlack(graphics);
        } else {
            if (zedLogoImage == null)
                zedLogoImage = loadImage("/zed_logo.png");
            image = zedLogoImage;

            fillBlack(graphics);
        }

        if ((image != null)) {
            if (fullscreen)
                graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            else
                drawCentered(graphics, image);
        }

        if (phaseTime > 6000L) {
            int textId = 117;
            // Blink the prompt every 10 frames, drawn twice for a shadow
            if (frameCounter / 10 % 2 == 0) {
                int textY = (screenHeight / 10) * 8;
                hud.selectFont(0);
                hud.drawWrapped(graphics, getText(textId), 2,
                        textY, screenWidth,
                        (screenHeight), 2);
                hud.selectFont(1);
                hud.drawWrapped(graphics, getText(textId), 0,
                        textY - 2, screenWidth - 2,
                        (screenHeight), 2);
            }
        }
    }

    /**
     * Left (-3 or '4') and right (-4 or '6') step through four slides, clamped to 0 to 3, and
     * pendingKey is reset so one press moves one slide. Only the current slide's image stays
     * loaded; the other slots are released on every paint.
     */
    public void paintSlideshow(Graphics g) {
        System.out.println("paint1");
        paintBackground(g);
        if ((pendingKey == -3 || pendingKey == keyDigit4)) {
            if (slideshowIndex > 0) {
                slideshowIndex--;
            }
            pendingKey = -99;
        }
        if ((pendingKey == -4 || pendingKey == keyDigit6)) {
            if (slideshowIndex < 3) {
                slideshowIndex++;
            }
            pendingKey = -99;
        }

        g.setColor(255, 255, 255);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 4; i++) {
            if (i == slideshowIndex) {
                if (slideImages[i] == null)
                    slideImages[i] = loadImage((("/img" + (slideshowIndex + 1))
                            + ".png"));
            } else {
                slideImages[i] = null;
            }
        }
        if ((slideImages[slideshowIndex] != null)) {
            g.drawImage(slideImages[slideshowIndex], 0, 20, 0);
        }
        paintMenuFooter(g);
        if (slideshowIndex > 0) {
            drawArrow(g, 10, 90, 16777215, (byte) 1, 10);
        }
        if (slideshowIndex < 3) {
            drawArrow(g, 230, 90, 16777215, (byte) 0, 10);
        }
        paintMenuFooter(g);
    }

    /**
     * Draws a filled triangle from vertical lines whose lengths shrink by 2 per column: halfSize
     * 10 gives lines of 19, 17 and so on down to 1. Direction 1 makes the columns go left from
     * tipX; any other value makes them go right.
     */
    public final void drawArrow(Graphics graphics, int tipX, int tipY,
            int ignored, byte direction, int halfSize) {
        int lineCount = (halfSize << 1) - 1;
        int step = 1;
        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 0, 240, 320);
        if (direction == 1)
            step = -1;

        int lineY = tipY - halfSize;
        while (lineCount > 0) {
            graphics.drawLine(tipX, lineY, tipX, lineY + lineCount - 1);
            lineCount -= 2;
            lineY++;
            tipX += step;
        }
    }

    /**
     * The item bounds are cleared first, so taps can only select items that this paint lays out
     * again.
     */
    public void paint(Graphics graphics) {
        itemX = null;
        itemY = null;
        itemWidth = null;
        itemHeight = null;

        // Landscape shows only texts 61 and 62 on black and skips letterboxing.
        if (landscape) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 1000, 1000);
            graphics.setColor(255, 255, 255);
            int textX = 10;
            int textY = (getHeight() * 4) / 10;
            graphics.drawString(getText(61), textX, textY, 0);
            graphics.drawString(getText(62), textX, textY + 20, 0);
            return;
        }
        try {
            if ((gameState == 0)) {
                paintCurrent(graphics);
            } else if ((gameState == 1)) {
                if ((currentPage != -1))
                    paintFrame(graphics);
            } else if ((gameState == 3)) {
                paintSplash(graphics);
            } else if ((gameState == 5)) {
                paintSplash(graphics);
            }
            if (showFps) {
                String fpsRaw = Integer.toString(fps);
                String fpsText;
                // fps is in tenths, so a decimal point goes before the last digit: "205" becomes
                // "20.5", and a single digit "7" becomes "0.7".
                if (fpsRaw.length() > 1) {
                    fpsText = (new StringBuffer())
                            .append(fpsRaw.substring(0, fpsRaw.length() - 1))
                            .append(".")
                            .append(fpsRaw.substring(fpsRaw.length() - 1,
                                    fpsRaw.length()))
                            .toString();
                } else {
                    fpsText = (new StringBuffer()).append("0.").append(fpsRaw)
                            .toString();
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, screenHeight - 45, 240, 20);
                graphics.setColor(255, 255, 255);
                String scoreText = (new StringBuffer()).append("").append(score)
                        .toString();
                String zeros = "0000";
                // Left-pads to four characters from "0000": "0.7" becomes "00.7".
                fpsText = (new StringBuffer())
                        .append(zeros.substring(fpsText.length())).append(fpsText)
                        .toString();
                scoreText = (new StringBuffer())
                        .append(zeros.substring(scoreText.length()))
                        .append(scoreText).toString();
            }
            if (showDebug) {
                graphics.setColor(255, 255, 255);
                graphics.drawString((new StringBuffer()).append("mem:")
                        .append(peakFreeMemory).toString(), 1,
                        screenHeight - 60, Graphics.TOP | Graphics.LEFT);
                graphics.drawString((new StringBuffer()).append("key ")
                        .append(lastKeyCode).toString(), 1,
                        screenHeight - 80, Graphics.TOP | Graphics.LEFT);
            }
            if (gameState == 6) {
                paintFallback(graphics);
                HHMidlet.queryGmgParameters();

            }
            // The GMG slideshow draws on top of page 19's menu frame only when slideshow mode is
            // on with a non-zero GMG mode. Otherwise the slide images are released on every paint.
            if (currentPage == 19 && HHMidlet.slideshow
                    && HHMidlet.gmgMode != 0) {
                paintSlideshow(graphics);
            } else {
                for (int i = 0; i < 4; i++)
                    slideImages[i] = null;

            }
        } catch (Throwable error) {
            System.out.println((new StringBuffer()).append("exception in Controller.paint: ").append(error).toString());
            errorLog = (new StringBuffer()).append("paint: ").append(error)
                    .toString();
        }
        // Drawn after everything, even after a caught error, so the area right of and below the
        // game screen stays black.
        paintLetterbox(graphics);
    }

    /**
     * pendingKey is stored before any early return, so the slideshow sees every press.
     */
    protected void keyPressed(int keyCode) {
        pendingKey = keyCode;
        // On page 19, select-type keys (-6, -5, '5') are ignored when the GMG type is 1. With type
        // 0 they open a link, urls[3] in mode 1 or the current slide's link in mode 2, and app
        // state 0 then exits.
        if (currentPage == 19 && HHMidlet.gmgType == 1
                && (keyCode == -6 || keyCode == -5 || keyCode == keyDigit5)) {
            return;
        }
        if (currentPage == 19 && HHMidlet.gmgType == 0
                && (keyCode == -6 || keyCode == -5 || keyCode == keyDigit5)) {

            if (HHMidlet.gmgMode == 1 && HHMidlet.gmgType != 1) {
                HHMidlet.openUrl(HHMidlet.urls[3]);
            } else if (HHMidlet.gmgMode == 2 && HHMidlet.gmgType != 1) {
                HHMidlet.openUrl(HHMidlet.urls[slideshowIndex]);
            }
            if (HHMidlet.gmgAppState == 0 && HHMidlet.gmgType != 1) {
                exitGame();
            }
        }
        // On page 19, key -7 exits when the GMG location is 2 and returns to page 13 when it is 0.
        if (currentPage == 19 && HHMidlet.gmgLocation == 2
                && keyCode == -7) {
            exitGame();
        }
        if (currentPage == 19 && HHMidlet.gmgLocation == 0
                && keyCode == -7) {
            goToPage(13);
        }

        if (landscape)
            return;

        lastKeyPressed = keyCode;
        // Key history is kept only while a level is in its state 0 and not paused.
        if (level != null && level.gameState == 0 && !(level.paused)) {
            for (int i = keyHistory.length - 1; i > 0; i--)
                keyHistory[i] = keyHistory[i - 1];

            keyHistory[0] = keyCode;
        }
        recordCheatKey(keyCode);

        if (level != null)
            level.handleEventInput(keyCode);

        // All down flags are cleared before the new one is set, so only the latest key's action
        // counts as pressed. Its press time is taken from the game clock.
        for (int i = 0; i < keyDownStates.length; i++)
            keyDownStates[i] = false;

        keyDownStates[getKeyAction(keyCode)] = true;
        keyPressTimes[getKeyAction(keyCode)] = currentTime();
    }

    protected void keyRepeated(int keyCode) {
        short action = getKeyAction(keyCode);
        keyRepeatStates[action] = true;
    }

    protected void keyReleased(int keyCode) {
        short action = getKeyAction(keyCode);
        keyUpStates[action] = true;
        keyDownStates[action] = false;
    }

    /**
     * Clears only the down flags; repeat and release flags keep their values.
     */
    public static void clearKeyStates() {
        for (int i = 0; i < keyDownStates.length; i++)
            keyDownStates[i] = false;

    }

    static boolean isKeyDown(int index) {
        return keyDownStates[index];
    }

    /**
     * Returns whether the action was down and clears it, so each press is handled once even if the
     * key stays held.
     */
    static boolean consumeKey(int index) {
        boolean pressed = keyDownStates[index];
        if (pressed) {
            keyDownStates[index] = false;
        }
        return pressed;
    }

    /**
     * Game time in ms, truncated to int.
     */
    protected static final int currentTime() {
        return (int) stateTime;
    }

    public static final void setTimeEnabled(boolean enabled) {
        timeEnabled = enabled;
    }

    // First line holds the line count, the rest are the lines themselves
    private String[] readTextLines(String path) {
        String lines[] = null;
        int expectedCount = -1;
        int linesRead = 0;

        StringBuffer buffer = new StringBuffer();
        try {
            DataInputStream stream = new DataInputStream(resourceClass.getResourceAsStream(path));
            while (linesRead != expectedCount) {
                boolean lineDone = false;
                buffer.setLength(0);

                while (!(lineDone)) {
                    byte readByte = stream.readByte();
                    switch (readByte) {
                        case 10:
                            lineDone = true;
                            break;

                        case 13:
                            break;

                        default:
                            buffer.append((char) (readByte & 0xff));
                            break;
                    }
                }
                if (expectedCount == -1) {
                    expectedCount = Integer.parseInt(buffer.toString().trim());
                    lines = new String[expectedCount];
                } else {
                    lines[linesRead++] = buffer.toString();
                }
            }

            stream.close();
            System.gc();
        } catch (Throwable error) {
            System.out.println((new StringBuffer()).append("ERROR in readTextFile() : ").append(error).toString());
        }
        return lines;
    }

    /**
     * Parses "code=action" lines into keyMap pairs. Blank lines are skipped and leave a zero pair
     * at the end of the array. With SOFTKEYSWAP set, actions 1 and 2 trade places, so "-6=1" is
     * stored as -6 mapped to 2.
     */
    private void loadKeyMap() {
        String lines[] = readTextLines("keys.properties");
        keyMap = new short[lines.length * 2];

        for (int lineIndex = 0, keyMapIndex = 0; lineIndex < lines.length; lineIndex++) {
            if (lines[lineIndex].length() <= 0)
                continue;

            int indexOf = lines[lineIndex].indexOf('=');
            String keyStr = lines[lineIndex].substring(0, indexOf).trim();
            String valueStr = lines[lineIndex].substring(indexOf + 1).trim();

            keyMap[keyMapIndex++] = Short.parseShort(keyStr);
            keyMap[keyMapIndex++] = Short.parseShort(valueStr);

            if (softKeysSwapped) {
                switch (keyMap[(keyMapIndex - 1)]) {
                    case 1:
                        keyMap[(keyMapIndex - 1)] = 2;
                        break;

                    case 2:
                        keyMap[(keyMapIndex - 1)] = 1;
                        break;

                    default:
                        break;
                }
            }
        }

        System.gc();
    }

    /**
     * Order matters. Loading the save may load the saved language's texts, so English is loaded
     * only when no language came from it. Cheat mode overrides the loaded cash and unlocks all 25
     * levels.
     */
    void initGame() {
        loadFromRms();
        if (cheatMode) {
            cashBonus = 100000;
            cash = 100000;
            unlockedLevel = 24;

            for (int i = 0; i < levelStars.length; i++)
                levelStars[i] = 1;

        }

        if (languageIndex == -1)
            loadLocalizedText("EN");
        initTextRenderer();

        loadHudImages();
    }

    /**
     * Opens without creating, so on first run the store is missing, the error is caught and false
     * is returned. Fields are read in exactly the order saveToRms writes them; reading the saved
     * language index also loads that language's texts and marks the language as chosen.
     */
    protected final boolean loadFromRms() {
        System.out.println("**** attempting load from RMS");
        try {
            if (recordStore == null)
                recordStore = RecordStore.openRecordStore("hollywood", false);
            if (recordStore != null) {
                byte[] record = recordStore.getRecord(1);
                DataInputStream stream = new DataInputStream(
                        new ByteArrayInputStream(record));
                System.out.println("loading rms data");
                saveVersion = stream.readInt();
                unlockedLevel = stream.readInt();
                for (int i = 0; i < 25; i++) {
                    levelBest[i] = stream.readInt();
                    levelStars[i] = stream.readInt();
                }

                cashBonus = stream.readInt();
                cash = stream.readInt();
                tutorialSeen = stream.readBoolean();
                for (int i = 0; i < saveStringCount; i++)
                    saveStrings[i] = stream.readUTF();

                for (int i = 0; i < 6; i++)
                    minigameActivated[i] = stream.readBoolean();

                languageChosen = stream.readBoolean();
                languageIndex = stream.readInt();
                setLanguage(languageIndex);
                stream.close();
                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
                System.out.println("rms data loaded!");
                System.out.println((new StringBuffer()).append("lanuage loaded was ").append(languageIndex).toString());
                return true;
            }
            System.out.println("no rms found to read");
        } catch (Exception error) {
            System.out.println((new StringBuffer()).append("ERROR in readRS() : ").append(error).toString());
        }
        return false;
    }

    /**
     * Resets progress to zero and writes it straight away. The chosen language is kept.
     */
    void clearAllSavedData() {
        System.out.println("** WARNING ** CLEARING ALL SAVED DATA!!!");
        saveVersion = 0;
        unlockedLevel = 0;
        for (int i = 0; i < 25; i++) {
            levelBest[i] = 0;
            levelStars[i] = 0;
        }
        cashBonus = 0;
        cash = 0;
        tutorialSeen = false;
        for (int i = 0; i < saveStringCount; i++)
            saveStrings[i] = "";

        for (int i = 0; i < 6; i++)
            minigameActivated[i] = false;

        saveToRms();
    }

    /**
     * Writes the progress record in the order loadFromRms reads it. The first save adds record 1;
     * later saves overwrite record 1, so the store always holds a single record.
     */
    protected void saveToRms() {
        System.out.println("Saving user data to RMS");
        try {
            if (recordStore == null)
                recordStore = RecordStore.openRecordStore("hollywood", true);
            if (recordStore != null) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteStream);
                System.out.println("performing save on data");
                dataOut.writeInt(saveVersion);
                dataOut.writeInt(unlockedLevel);
                for (int i = 0; i < 25; i++) {
                    dataOut.writeInt(levelBest[i]);
                    dataOut.writeInt(levelStars[i]);
                }
                dataOut.writeInt(cashBonus);
                dataOut.writeInt(cash);
                dataOut.writeBoolean(tutorialSeen);
                for (int i = 0; i < saveStringCount; i++)
                    dataOut.writeUTF(saveStrings[i]);

                for (int i = 0; i < 6; i++)
                    dataOut.writeBoolean(minigameActivated[i]);

                dataOut.writeBoolean(languageChosen);
                dataOut.writeInt(languageIndex);
                dataOut.flush();
                byte[] data = byteStream.toByteArray();
                dataOut.close();
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Exception error) {
            System.out.println((new StringBuffer()).append("ERROR in writeRS() : ").append(error.getMessage()).toString());
        }
        // The store is closed after every save, failed or not, and the reference is nulled, so
        // the next save or load reopens it.
        try {
            recordStore.closeRecordStore();
        } catch (Exception error) {
        }
        recordStore = null;
    }

    void loadHudImages() {
        arrowUpImage = loadImage("/arrow_up.png");
        arrowDownImage = loadImage("/arrow_down.png");
        pauseImage = loadImage("/pause.png");
    }

    /**
     * Releases the splash, menu background, level bar and slide images before a level loads; the
     * collector then runs so the memory can be reused.
     */
    void clearMenuImages() {
        System.out.println("CLEARING MENU IMAGES");
        companyLogo = null;
        otgSplashImage = null;
        zedLogoImage = null;
        backgroundImage = null;
        moreGamesImage = null;

        levelBottomImage = null;
        if (slideImages != null)
            for (int i = 0; i < slideImages.length; i++)
                slideImages[i] = null;

        System.gc();
    }

    /**
     * Uses the screen size read beforehand, so it must come after sizeChanged or readScreenSize.
     */
    void initTextRenderer() {
        hud = new TextRenderer();
        hud.setSize(screenWidth, screenHeight);
    }

    // Soft key actions (1 and 2) win over any other mapping of the same key
    public static final short getKeyAction(int keyCode) {
        short action = 0;
        for (int index = 0; index < keyMap.length; index += 2) {
            if (keyCode == keyMap[index]) {
                action = keyMap[index + 1];
                if (action == 1 || action == 2)
                    return action;

            }
        }

        return action;
    }

    protected void hideNotify() {
        pauseGame();
    }

    /**
     * During play the level pauses itself; elsewhere the music fades out. Both clocks stop until
     * something enables time again.
     */
    public void pauseGame() {
        if ((gameState == 0)) {
            if (level != null)
                level.pauseGame();

        } else {
            musicPlayer.stopFade();
        }
        setTimeEnabled(false);
    }

    /**
     * Menus restart their music if sound is on and the screen is in portrait, and the splash
     * states restart their clock. During play time stays stopped. The skipped frame and cleared
     * keys keep a press made during the interruption from acting.
     */
    protected void showNotify() {
        if (gameState != 0) {
            if ((gameState == 1)) {
                if (soundOn && !(landscape))
                    musicPlayer.startFade(1, 0, 1000, musicVolume);
            } else if ((gameState == 3 || gameState == 5)) {
                setTimeEnabled(true);
            }
        }
        skipFrame = true;
        clearKeyStates();
    }

    /**
     * Returns null when the image cannot be created, after logging the path.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
            System.out.println((new StringBuffer()).append("loaded image ").append(path).toString());
        } catch (Throwable error) {
            System.out.println((new StringBuffer()).append("*** exception loading image ").append(path).toString());
        }
        return image;
    }

    /**
     * Gives a value in 0 to |bound| - 1: nextInt() % bound may be negative, so it is made
     * positive, for example -7 % 5 = -2 gives 2. A bound of 0 returns 0 instead of dividing by
     * zero.
     */
    public final int randomInt(int bound) {
        if (bound == 0)
            return 0;

        return Math.abs(random.nextInt() % bound);
    }

    // Rebuilds a PNG by splicing the palette bytes into the image data at the stored offset
    protected static final Image loadImage(String dataPath,
            String palettePath) {
        Image image = null;
        try {
            System.out.println((new StringBuffer()).append("Open palette: ").append(palettePath).toString());
            DataInputStream paletteStream = new DataInputStream(
                    resourceClass.getResourceAsStream(palettePath));
            byte[] palette = new byte[paletteStream.readInt()];
            paletteStream.readFully(palette);
            paletteStream.close();

            System.out.println((new StringBuffer()).append("Open data: ").append(dataPath).toString());
            DataInputStream dataStream = new DataInputStream(
                    resourceClass.getResourceAsStream(dataPath));
            byte[] data = new byte[dataStream.readInt()];
            int headerLength = (dataStream.readInt());
            dataStream.readFully(data);
            dataStream.close();

            System.out.println((new StringBuffer()).append("Reconstruct PNG: ").append(data.length).append(" ")
                    .append(palette.length).toString());
            byte[] combined = new byte[data.length + palette.length];
            System.arraycopy(data, 0, combined, 0, headerLength);
            System.arraycopy(palette, 0, combined, headerLength, palette.length);
            System.arraycopy(data, headerLength, combined, headerLength
                    + palette.length, data.length - headerLength);
            image = Image.createImage(combined, 0, combined.length);
            System.gc();
        } catch (Throwable error) {
            System.out.println((new StringBuffer()).append("ERROR in loadImage(").append(dataPath).append(", ")
                    .append(palettePath).append(") : ").append(error).toString());
        }
        return image;
    }

    void paintMenuBackground(Graphics graphics) {
        paintBackground(graphics);
        switch (currentPage) {
            case 0:
            case 4:
            case 6:
            case 7:
            case 13:
                paintBackground(graphics);
                break;

            default:
                break;
        }
    }

    /**
     * Replaces only the first occurrence, and the token must occur in the text.
     */
    String replaceToken(String text, String token, String replacement) {
        int indexOf = text.indexOf(token);
        int length = token.length();
        return (new StringBuffer()).append(text.substring(0, indexOf))
                .append(replacement).append(text.substring(indexOf + length))
                .toString();
    }

    void paintMenuContent(Graphics graphics) {
        if (currentPage == 10) {
            // The about page is drawn only when the MIDlet-Version property exists; its value
            // replaces "<version>" in text 77.
            String appProperty = midlet.getAppProperty("MIDlet-Version");
            if (appProperty != null) {
                appVersion = appProperty.trim();
                String versionText = replaceToken(getText(77), "<version>",
                        appVersion);
                paintTextBox(graphics, getText(8), versionText, 0);
            }
        } else if (currentPage == 8) {
            paintTextBox(graphics, getText(33), getText(13), 0);
        } else if (currentPage == 9) {
            paintTextBox(graphics, getText(36), getText(10), 0);
        } else if (currentPage == 0) {
            paintMenuList(graphics, menuItems, selectedMenuItem, 150, "");
        } else if (currentPage == 19) {
            String subtitle = "";
            // The later checks win: GMG type 1 gives text 129 whatever the app state is.
            if (HHMidlet.gmgAppState == 1)
                subtitle = getText(127);
            if (HHMidlet.gmgAppState == 0)
                subtitle = getText(128);
            if (HHMidlet.gmgType == 1)
                subtitle = getText(129);
            paintTextBox(graphics, getText(35), subtitle, 0);
        } else if (currentPage == 2) {
            graphics.setColor(29, 57, 193);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Five levels per row: levelIndex 12 gives row 2, column 2, labelled "3 - 3".
            int column = (levelIndex % 5);
            int row = (levelIndex / 5);
            // Slots before the current row are released and the loop stops at the row, loading its
            // image if needed, so only that row's hospital image is reloaded here.
            for (int slot = 0; slot < hospitalImages.length;) {
                if (slot == row) {
                    if (hospitalImages[slot] == null)
                        hospitalImages[slot] = loadImage((("/hospital" + slot)
                                + ".png"));
                    break;
                }
                hospitalImages[slot] = null;
                slot++;
            }
            hud.selectFont(2);

            if (levelBottomImage == null)
                levelBottomImage = loadImage("/levelselect_bottom.png");

            graphics.drawImage(levelBottomImage, 0, 20
                    + hospitalImages[row].getHeight(), 0);
            graphics.drawImage(hospitalImages[row],
                    (screenWidth - hospitalImages[row].getWidth()) / 2,
                    20, 0);
            graphics.drawImage(leftArrowImage, 24, 195, 0);
            // The right arrow is hidden on the last level, index 24, since right cannot go
            // further.
            if (levelIndex < 24)
                graphics.drawImage(rightArrowImage, screenWidth - 24
                        - rightArrowImage.getWidth(), 195, 0);
            hud.drawCentered(graphics,
                    (new StringBuffer()).append(getText(63)).append(" ")
                            .append(row + 1).append(" - ")
                            .append(column + 1).toString(),
                    199, (screenWidth));
            for (int slotIndex = 0; slotIndex < 5; slotIndex++) {
                int levelIndex = (row * 5) + slotIndex;
                int bonusX = BonusTable.xPositions[slotIndex];
                int bonusY = 233;
                Image image = null;
                boolean locked = true;
                if ((levelIndex <= unlockedLevel))
                    locked = false;
                int stars = (levelStars[levelIndex]);
                // Image slot 1 marks a locked level, 0 an unlocked level without stars, and 2 to 4
                // one to three stars. The focused column uses the "on" set, so unlocked level 12
                // with 2 stars under focus draws levelOnImages[3].
                if ((slotIndex == column)) {
                    if (locked)
                        image = levelOnImages[1];
                    else if ((stars == 0))
                        image = levelOnImages[0];
                    else if ((stars == 1))
                        image = levelOnImages[2];
                    else if ((stars == 2))
                        image = levelOnImages[3];
                    else if ((stars == 3))
                        image = levelOnImages[4];
                } else if (locked)
                    image = levelOffImages[1];
                else if ((stars == 0))
                    image = levelOffImages[0];
                else if ((stars == 1))
                    image = levelOffImages[2];
                else if ((stars == 2))
                    image = levelOffImages[3];
                else if ((stars == 3))
                    image = levelOffImages[4];
                if ((image != null))
                    graphics.drawImage(image, bonusX, bonusY, 0);

                drawTopCentered(graphics, shopBar, 0);
                String cashText = (new StringBuffer()).append("$").append(cash)
                        .toString();
                hud.selectFont(3);
                hud.drawString(graphics, cashText, 160, 2);
            }
        } else if (currentPage != -1) {
            String title = "";
            if (pageTitleIds[currentPage] != -1)
                title = getText(pageTitleIds[currentPage]);
            else if (currentPage == 19)
                title = promptText;
            paintMenuList(graphics, menuItems, selectedMenuItem, 0, title);
        }
    }

    /**
     * Default labels are text 4 on the left and text 1 on the right. Blank labels hide the soft
     * key: page 13 has no right key, and a locked focused level or the text pages 8, 9 and 10 have
     * no left key. The first language choice has no right key, which matches goBack refusing to
     * leave page 17 then.
     */
    void paintMenuFooter(Graphics graphics) {
        hud.selectFont(0);
        String leftText = getText(4);

        String rightText = getText(1);
        if ((currentPage == 0)) {
            rightText = getText(17);
        } else if ((currentPage == 19)) {
            // Page 19's labels depend on GMG type and location. Type 1 always hides the left key,
            // while type 0 offers text 24 on the left with a location-dependent right label.
            if (HHMidlet.gmgType == 1
                    && HHMidlet.gmgLocation == 0) {
                System.out
                        .println("111111111111111111111111111111111111111111111111");
                leftText = "";
                rightText = getText(24);
            } else if (HHMidlet.gmgType == 1
                    && HHMidlet.gmgLocation == 1) {
                System.out
                        .println("22222222222222222222222222222222222222222222222222222");
                leftText = "";
                rightText = getText(1);
            } else if (HHMidlet.gmgType == 1
                    && HHMidlet.gmgLocation == 2) {
                System.out
                        .println("333333333333333333333333333333333333333333333333333333333");
                leftText = "";
                rightText = getText(17);
            } else if (HHMidlet.gmgType == 0
                    && HHMidlet.gmgLocation == 2) {
                System.out
                        .println("444444444444444444444444444444444444444444444444444444444444");
                leftText = getText(24);
                rightText = getText(17);
            } else if (HHMidlet.gmgType == 0
                    && HHMidlet.gmgLocation == 1) {
                System.out
                        .println("5555555555555555555555555555555555555555555555555555555555555");
                leftText = getText(24);
                rightText = getText(1);
            } else {
                System.out
                        .println("66666666666666666666666666666666666666666666666666666666666666666");
                leftText = getText(24);
                rightText = getText(3);
            }
        } else if ((currentPage == 13)) {
            System.out
                    .println("77777777777777777777777777777777777777777777777777777777777777777777");
            rightText = "";
        } else if ((currentPage == 2 && levelIndex > unlockedLevel)) {
            leftText = "";
        } else if ((currentPage == 9) || (currentPage == 8)
                || (currentPage == 10)) {
            leftText = "";
        } else if ((currentPage == 17 && !languageChosen)) {
            System.out
                    .println("888888888888888888888888888888888888888888888888888888888888888888");
            rightText = "";
        }

        drawSoftKeys(graphics, leftText, rightText);
    }

    void paintFrame(Graphics graphics) {
        paintMenuBackground(graphics);
        paintMenuContent(graphics);
        paintMenuFooter(graphics);
    }

    /**
     * With a title, the title wraps in the x range 93 to 231 from y 128, and the items start half
     * a line below its last line; otherwise the items start at topY. The selected row uses font 1
     * and the rest font 0.
     */
    void paintMenuList(Graphics graphics, int items[], int selected, int topY,
            String title) {
        paintBackground(graphics);
        hud.selectFont(0);
        int lineHeight = hud.lineHeight;
        graphics.setColor(255, 255, 255);
        int contentY = topY;
        if (!title.equals("")) {
            hud.selectFont(0);
            contentY = (hud.drawWrapped(graphics, title, 93, 128,
                    231, (screenHeight), 2) + hud.lineHeight * 2 / 4);
        }
        layoutMenuItems(graphics, items, selected, 1, 0, contentY);
    }

    /**
     * Draws each item wrapped in the 93 to 231 column and records its bounds for taps: x centred
     * by measured width, y at its top, height to its wrapped bottom. The next item starts a fifth
     * of a line lower; with lineHeight 15, an item spanning 128 to 143 puts the next at 146.
     * Returns the y after the last item.
     */
    int layoutMenuItems(Graphics graphics, int items[], int selectedIndex,
            int selectedFont, int normalFont, int top) {
        itemX = new int[items.length];
        itemY = new int[items.length];
        itemWidth = new int[items.length];
        itemHeight = new int[items.length];
        int length = items.length;
        for (int index = 0; index < length; index++) {
            if ((index == selectedIndex)) {
                hud.selectFont(selectedFont);
            } else {
                hud.selectFont(normalFont);
            }
            String text = getText(items[index]);
            int itemLeft = 93;
            int itemTop = top;
            int bottom = hud.drawWrapped(graphics, text, itemLeft, itemTop,
                    231, (screenHeight), 2);
            itemWidth[index] = hud.measureWidth(text);
            itemX[index] = itemLeft + (231 - itemLeft - itemWidth[index])
                    / 2;
            itemY[index] = itemTop;
            itemHeight[index] = bottom - itemTop;
            top = bottom + hud.lineHeight / 5;
        }
        return top;
    }

    /**
     * Called once a finished level is saved; its stats panel stays until the player confirms it.
     */
    void markLevelSaved() {
        levelSaved = true;
    }

    /**
     * Only flags the change; the next updateState drops the level and reloads the menu. true sends
     * the player to page 0 afterwards, unless tutorial mode sends them to page 1.
     */
    void endSession(boolean changed) {
        resetOnReturn = changed;
        pageChangePending = (true);
    }

    /**
     * The clip is set to the whole screen first, because earlier drawing, such as the loading
     * pulse, may have left a narrower clip.
     */
    void fillScreen(Graphics graphics, int r, int g, int b) {
        graphics.setColor(r, g, b);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    void fillBlack(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Down and up move both the selection, clamped to the item count, and the scroll offset, by 32
     * px clamped to 0 to listHeight - screenHeight. Scrolling only happens when the text is taller
     * than the screen: with listHeight 400 and a 320 px screen, three downs give offsets 32, 64,
     * 80. Left and right change the level only on page 2, staying within 0 to 24.
     */
    static void handleInput() {
        if (consumeKey(keyScrollDown)) {
            if ((listHeight > screenHeight)) {
                scrollOffset += 32;
                if ((scrollOffset < 0)) {
                    scrollOffset = 0;
                } else if ((scrollOffset > listHeight - screenHeight)) {
                    scrollOffset = listHeight - screenHeight;
                }
            }
            int length = menuItems.length;
            if (selectedMenuItem < length - 1) {
                selectedMenuItem++;
            }
        } else if (consumeKey(keyScrollUp)) {
            if ((listHeight > screenHeight)) {
                scrollOffset -= 32;
                if ((scrollOffset < 0)) {
                    scrollOffset = 0;
                } else if ((scrollOffset > listHeight - screenHeight)) {
                    scrollOffset = listHeight - screenHeight;
                }
            }
            selectedMenuItem--;
            if (selectedMenuItem < 0) {
                selectedMenuItem = 0;
            }
        } else if (consumeKey(8)) { // left
            if (currentPage == 2) {
                levelIndex--;
                if (levelIndex < 0) {
                    levelIndex = 0;
                }
            }
        } else if (consumeKey(9) && currentPage == 2) { // right
            levelIndex++;
            if (levelIndex >= 25) {
                levelIndex = 24;
            }
        }
    }

    /**
     * Setting state 0 with step 0 makes the next updateState run the loading sequence from
     * scratch. A cleared levelSaved lets the new level be saved when it finishes.
     */
    void restartLoading() {
        levelSaved = false;
        loadingComplete = false;
        loadingStep = 0;
        gameState = 0;
    }

    /**
     * Pages 11, 14, 15 and 16 are actions rather than screens. 11 exits, or opens page 19 for GMG
     * location 2 with a mode set. 14 tries to start the focused level and returns, keeping the
     * page. 15 starts the tutorial load. 16 shows the GMG prompt page, or opens the game link and
     * lands on page 0. A final page of -1 leaves the page state as it is.
     */
    void goToPage(int page) {
        // listHeight -1 makes paintTextBox measure the new page's text again.
        listHeight = -1;
        scrollOffset = 0;
        if ((page == 0)) {
            returnToMenu = true;
        }
        pageReset = 0;
        System.out.println((new StringBuffer())
                .append("going to page: ").append(page).toString());
        if ((page == 11)) {
            if (HHMidlet.gmgLocation == 2 && HHMidlet.gmgMode != 0) {
                page = 19;
            } else {
                exitGame();
            }
        }
        if ((page == 14)) {
            if ((currentPage == 2)) {
                startLevelIfUnlocked();
                return;
            }
        } else if ((page == 15)) {
            tutorialMode = (true);
            restartLoading();
        }
        if ((page == 16)) {
            promptText = midlet.getAppProperty("GMG-PROMPT");
            if (currentPage != 19 && promptText != null
                    && !promptText.equals(""))

            {
                page = 19;
            } else {
                if (gameUrl != null && !gameUrl.equals("")) {
                    openUrl(gameUrl);
                }
                page = 0;
            }
        }

        // The level select images are loaded on each visit, and every other page releases the
        // hospital and level icon images.
        if ((page == 2)) {
            leftArrowImage = loadImage("/levelselect_leftarrow_on.png");
            rightArrowImage = loadImage("/levelselect_rightarrow_on.png");
            levelOnImages = new Image[5];
            levelOffImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                levelOnImages[i] = loadImage((("/level_select" + (i + 1))
                        + "_on.png"));
                levelOffImages[i] = loadImage((("/level_select" + (i + 1))
                        + "_off.png"));
            }

            levelBottomImage = loadImage("/levelselect_bottom.png");
            if (shopBar == null)
                shopBar = loadImage("/shop_bar.png");
        } else {
            for (int i = 0; i < hospitalImages.length; i++)
                hospitalImages[i] = null;

            levelOnImages = null;
        }

        if ((page != -1)) {
            menuItems = pageMenus[(page)];
            if ((page == 4)) {
                if (isFullVersion) {
                    pageNextTargets[(4)] = menuEntryF;
                    menuItems = menuEntryE;
                } else {
                    pageNextTargets[(4)] = menuEntryH;
                    menuItems = menuEntryG;
                }
            } else if ((page == 0)
                    && (gameUrl == null || gameUrl.equals(""))) {
                int[] fullMenu = { 15, 16, 9, 8, 35 };
                int[] shortMenu = { 15, 16, 9, 8 };
                if (HHMidlet.gmgLocation == 1
                        && HHMidlet.gmgMode != 0)
                    menuItems = fullMenu;
                else
                    menuItems = shortMenu;

            }

            loadPageBackground(page);
            scrollIndex = 0;
            menuFocus = 0;
            selectedMenuItem = 0;
            currentPage = page;
            System.out
                    .println((new StringBuffer())
                            .append("set the actual page going to: ")
                            .append(currentPage).toString());
        }
    }

    /**
     * The page argument is not used. The star background and the menu button images are each
     * loaded once and kept.
     */
    void loadPageBackground(int ignoredPage) {
        if (backgroundImage == null) {
            backgroundImage = loadImage("/background_star.png");
        }
        loadMenuImages();
    }

    /**
     * The language page cannot be left by back until a language has been chosen.
     */
    void goBack() {
        int backPage = pageBackLinks[(currentPage)];
        if ((currentPage == 17 && !languageChosen)) {
            backPage = -1;
        }
        System.out
                .println((new StringBuffer()).append("back link is ")
                        .append(backPage).append(" current page is ")
                        .append(currentPage).toString());
        if ((backPage != -1))
            goToPage(backPage);

    }

    /**
     * Actions 7 and 10 select and 11 goes back. A tap on the right soft-key label also goes back;
     * consumeKey(10) covers the left label, which pointerPressed marks as action 10.
     */
    void processInput() {
        handleInput();
        if (consumeKey(7) || consumeKey(10)) {
            handleMenuSelect();
        } else if (consumeKey(11) || consumeRightSoftKey()) {
            goBack();
        }
    }

    /**
     * The next page comes from pageNextTargets[page][selected item], so that row needs an entry
     * for the selected index; page 0 item 3 leads to page 10. Page 6 item 1 erases saved data
     * first.
     */
    void handleMenuSelect() {
        System.out.println("menu link pressed");
        // On pages 5 and 13, item 0 sets musicVolume to 50 and item 1 calls turnSoundOff. Any other
        // item turns the sound on, or sets the volume if it is already on.
        if ((currentPage == 5 || currentPage == 13)) {
            if ((selectedMenuItem == 0)) {
                musicVolume = 50;
            }
            if ((selectedMenuItem == 1)) {
                turnSoundOff();
            } else if (!(soundOn)) {
                musicVolume = 50;
                turnSoundOn();
            } else {
                musicPlayer.setVolume(musicVolume);
            }
        }

        if ((currentPage == 6 && selectedMenuItem == 1))

        {
            clearAllSavedData();
        }
        int target = 0;
        // The selected row is the language index, which is saved at once. After the first visit to
        // page 0 the choice returns to page 0; before it, the choice continues to page 13.
        if ((currentPage == 17)) {
            setLanguage(selectedMenuItem);
            saveToRms();
            if (returnToMenu) {
                target = 0;
            } else {
                target = pageNextTargets[currentPage][(selectedMenuItem)];
            }
        } else if ((currentPage != -1)) {
            target = pageNextTargets[currentPage][(selectedMenuItem)];
        }

        clearInput();
        goToPage(target);
    }

    /**
     * Does nothing while sound is already on, so a running track is not restarted.
     */
    void turnSoundOn() {
        if (!(soundOn)) {
            soundOn = (true);
            musicPlayer.startFade(1, 0, 1000, musicVolume);
        }
    }

    void turnSoundOff() {
        soundOn = false;
        musicPlayer.stopFade();
    }

    void setLanguage(int language) {
        System.out.println((new StringBuffer())
                .append("setting the language to ").append(language).toString());
        languageIndex = language;
        languageChosen = true;
        loadLocalizedText(languageCodes[(languageIndex)]);
    }

    /**
     * Only the intro and menu states read keys here; during loading and play the level receives
     * keys through handleEventInput.
     */
    void handleStateInput() {
        if ((gameState == 5)) {
            if (consumeKey(7))
                skipIntro = (true);

        } else if ((gameState == 1)) {
            processInput();
        }
    }

    void exitGame() {
        musicPlayer.stopFade();
        midlet.destroyApp(true);
    }

    /**
     * The title is placed one blank line down, three line breaks above the body. The scroll range
     * is measured once per page with a drawing-free pass plus a quarter screen of slack: 500 px of
     * text on a 320 px screen gives listHeight 580 and up to 260 px of scroll. The arrows show
     * when more text lies below or above.
     */
    void paintTextBox(Graphics graphics, String title, String body, int topY) {
        int buttonBand = (arrowDownImage.getHeight()) * 3 / 2;
        String text = (new StringBuffer()).append("\n").append(title)
                .append("\n\n\n").append(body).toString();
        hud.selectFont(2);
        int textY = topY - scrollOffset;
        int margin = 2;
        if ((listHeight == -1)) {
            listHeight = (hud.drawWrapped(null, text, margin, 0, (screenWidth)
                    - margin, 9000, 2))
                    + (screenHeight) / 4;
        }
        hud.drawWrapped(graphics, text, margin, textY, (screenWidth) - margin,
                ((screenHeight - buttonBand)), 2);
        if ((scrollOffset < listHeight - screenHeight)) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawTopCentered(graphics, arrowDownImage, screenHeight
                    - arrowDownImage.getHeight());
        }
        if ((scrollOffset > 0)) {
            graphics.setClip(0, 0, screenWidth, buttonBand);
            // Repaints the background in the top band before the up arrow, so scrolled text does
            // not show behind it.
            paintBackground(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawTopCentered(graphics, arrowUpImage, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Cheat sequences start and end with '*' (42), so only check on that key
    private void recordCheatKey(int key) {
        int matchIndex;

        int match;
        for (matchIndex = 1; matchIndex < cheatCodeBuffer.length; matchIndex++)
            cheatCodeBuffer[matchIndex - 1] = cheatCodeBuffer[matchIndex];

        cheatCodeBuffer[cheatCodeBuffer.length - 1] = key;
        if (key == KEY_STAR && cheatMode) {
            match = -1;
            for (int candidate = 0; candidate < cheatCodes.length; candidate++) {
                boolean matches = true;
                for (int position = 0; position < cheatCodes[candidate].length; position++)
                    if (cheatCodeBuffer[position] != cheatCodes[candidate][position])
                        matches = false;

                if (matches) {
                    match = candidate;
                    System.out
                            .println((new StringBuffer())
                                    .append("match is: ").append(match)
                                    .append("!!!!!!!!!!!!!!!!!").toString());
                    break;
                }
            }

            switch (match) {
                case 0:
                    cashBonus = 100000;
                    cash = 100000;
                    break;
                case 1:
                    unlockedLevel = 24;
                    for (int i = 0; i < levelStars.length; i++)
                        levelStars[i] = 1;
                    break;
                case 2:
                    if (level != null) {
                        level.money = 50000;
                        level.completeLevel();
                    }
                    break;

            }
        }

    }

    /**
     * Runs the collector, then reads free memory without using the value.
     */
    static final void collectGarbage() {
        System.gc();
        Runtime runtime = Runtime.getRuntime();
        runtime.freeMemory();
    }

    /**
     * The file holds a short count followed by that many UTF strings. They are joined into one
     * buffer with offset and length tables: "Play", "Options" give offsets 0 and 4 and lengths 4
     * and 7. The returned array is never filled.
     */
    public String[] loadLocalizedText(String name) {
        System.out.println((new StringBuffer()).append("loading text ")
                .append(name).toString());
        int offset = 0;
        textBuffer = new StringBuffer();
        String[] texts = null;
        try {
            DataInputStream stream = openResource((("/" + name) + ".bin"));
            short readShort = stream.readShort();
            System.out.println((new StringBuffer())
                    .append("textcount is ").append(readShort).toString());
            textOffsets = new int[readShort];
            textLengths = new int[readShort];
            for (int i = 0; i < readShort; i++) {
                String text = stream.readUTF();
                int length = text.length();
                textBuffer.append(text);
                textOffsets[i] = offset;
                textLengths[i] = length;
                offset += length;
            }
            stream.close();
        } catch (Throwable error) {
            System.out.println((new StringBuffer()).append("LANG ").append(name)
                    .toString());
            System.out.println((new StringBuffer())
                    .append("ERROR : loading  text -> ").append(error)
                    .toString());
        }
        return texts;
    }

    /**
     * Cuts text index out of the joined buffer; an index outside the tables, or texts that never
     * loaded, yield "" after a log line.
     */
    String getText(int index) {
        String text = "";
        try {
            int start = textOffsets[(index)];
            int end = start + textLengths[(index)];
            text = textBuffer.toString().substring(start, end);
        } catch (Exception error) {
            System.out.println((new StringBuffer())
                    .append("exception in getMenuText(").append(index)
                    .append(")").toString());
        }
        return text;
    }

    public static DataInputStream openResource(String path) {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    static void resetKeys() {
        for (int i = 0; i < keyDownStates.length; i++)
            keyDownStates[i] = false;

    }

    /**
     * Stores the bottom-left and bottom-right soft-key hit areas at the back button image's size,
     * for pointerPressed. Labels sit 2 px from the side edges and lineHeight + 4 px above the
     * bottom; empty labels are not drawn.
     */
    void drawSoftKeys(Graphics graphics, String leftText, String rightText) {
        softKeyLeftX = 0;
        softKeyY = screenHeight - backButtonImage.getHeight();
        softKeyWidth = backButtonImage.getWidth();
        softKeyHeight = backButtonImage.getHeight();
        softKeyRightX = screenWidth - backButtonImage.getWidth();
        softKeyTopY = screenHeight - backButtonImage.getHeight();
        softKeyBtnWidth = backButtonImage.getWidth();
        softKeyBtnHeight = backButtonImage.getHeight();
        hud.selectFont(2);
        if (leftText.length() > 0) {
            hud.drawString(graphics, leftText, 2, screenHeight
                    - hud.lineHeight - 4);
        }
        if (rightText.length() > 0) {
            hud.drawString(graphics, rightText, screenWidth
                    - hud.measureWidth(rightText) - 2, screenHeight
                    - hud.lineHeight - 4);
        }
    }

    /**
     * Shifts the target x left by (screenWidth - 35) / 2, then pans from the current camera over
     * 500 ms. On a 240 px screen the shift is 102, so x 300 becomes 198.
     */
    public void panCamera(int targetX, int targetY) {
        targetX += 0 - (screenWidth - 35) / 2;
        setPan(System.currentTimeMillis(), System.currentTimeMillis() + 500L,
                cameraX, cameraY, targetX, targetY);
    }

    void loadMenuImages() {
        if (mainMenuImage == null) {
            mainMenuImage = loadImage("/mainmenu.png");
            backButtonImage = loadImage("/back_button.png");
            tickButtonImage = loadImage("/button_tick.png");
            topLeftButtonImage = loadImage("/button_topleft.png");
            crossButtonImage = loadImage("/button_cross.png");
            menuBarImage = loadImage("/mainmenu_bar.png");
        }
    }

    // Returns the original indices of the values in ascending order
    static int[] sortIndices(int values[]) {
        int sorted[] = null;

        int stage = 0;
        try {
            stage = 1;
            Vector pending = new Vector();
            Vector pendingIdx = new Vector();
            for (int i = 0; i < values.length; i++) {
                pending.addElement(new Integer(values[i]));
                pendingIdx.addElement(new Integer(i));
            }

            Vector sortedVals = new Vector();
            Vector sortedIdx = new Vector();
            stage = 2;
            while (pending.size() > 0) {
                int value = ((Integer) pending.elementAt(0)).intValue();
                int index = ((Integer) pendingIdx.elementAt(0)).intValue();
                boolean inserted = false;
                stage = 3;

                for (int slot = 0; slot < sortedVals.size(); slot++) {
                    stage = 4;
                    int sortedValue = ((Integer) sortedVals.elementAt(slot))
                            .intValue();
                    stage = 5;
                    if (value < sortedValue && !(inserted)) {
                        stage = 6;
                        sortedVals.insertElementAt(new Integer(value), slot);
                        sortedIdx.insertElementAt(new Integer(index), slot);
                        stage = 7;
                        pending.removeElementAt(0);
                        pendingIdx.removeElementAt(0);
                        inserted = true;
                        stage = 9;
                    }
                }

                stage = 10;
                if (!(inserted)) {
                    stage = 11;
                    sortedVals.insertElementAt(new Integer(value), sortedVals
                            .size());
                    stage = 12;
                    sortedIdx.insertElementAt(new Integer(index), sortedIdx
                            .size());
                    stage = 13;
                    pending.removeElementAt(0);
                    stage = 14;
                    pendingIdx.removeElementAt(0);
                    stage = 15;
                }
            }
            stage = 16;
            sorted = new int[sortedIdx.size()];
            stage = 17;
            for (int i = 0; i < sortedIdx.size(); i++)
                sorted[i] = ((Integer) sortedIdx.elementAt(i)).intValue();

            stage = 18;
        } catch (Exception error) {
            System.out
                    .println((new StringBuffer())
                            .append(" exception in sort: ").append(error)
                            .toString());
            System.out
                    .println((new StringBuffer()).append("a = ").append(stage)
                            .toString());
        }
        return sorted;
    }

    /**
     * Asks the platform to open the link; a failure is only logged.
     */
    void openUrl(String url) {
        System.out.println((new StringBuffer())
                .append("shelling out to web/wap link: ").append(url)
                .toString());
        try {
            midlet.platformRequest(url);
        } catch (Exception error) {
            System.out.println((new StringBuffer())
                    .append("exception in gotoURL ").append(url).append(": ")
                    .append(error).toString());
        }
    }

    public void pointerPressed(int x, int y) {
        // A press on a soft-key label (laid out by drawSoftKeys) acts as that soft key: the right
        // one is read everywhere through rightSoftPressed, the left one is read as a key by the
        // menus and the pause menu (and by every reader of leftSoftPressed too), so it is set as
        // the key alone and acts once. A press on an item of a menu page picks and selects it. Any
        // other press is kept in pointerX/pointerY for the level's hit tests.
        clearInput();
        pressX = x;
        pressY = y;
        dragStartX = x;
        dragStartY = y;
        lastPointerX = x;
        lastPointerY = y;
        // The soft-key widths stay 0 until drawSoftKeys has run, so until then a tap near the
        // bottom is treated as a menu or game tap.
        if (softKeyWidth > 0 && y >= softKeyY && x < softKeyLeftX + softKeyWidth) {
            keyDownStates[10] = true;
        } else if (softKeyBtnWidth > 0 && y >= softKeyTopY && x >= softKeyRightX) {
            rightSoftPressed = true;
        } else if (gameState == 1 && itemX != null) {
            for (int i = 0; i < itemX.length; i++) {
                // Each item is tested with inclusive bounds. If bounds overlap, the last matching
                // item is the one selected.
                if (x >= itemX[i] && x <= itemX[i] + itemWidth[i] && y >= itemY[i]
                        && y <= itemY[i] + itemHeight[i]) {
                    selectedMenuItem = i;
                    keyDownStates[7] = true;
                }
            }
        } else {
            pointerX = x;
            pointerY = y;
        }
    }

    public void pointerReleased(int x, int y) {
        // Lets go of the keys a press may hold, and ends the tap or the drag.
        keyDownStates[7] = false;
        keyDownStates[10] = false;
        clearInput();
    }

    public void pointerDragged(int x, int y) {
        // Once the pointer has moved more than 5 px it is a drag, not a tap: the map scrolls by
        // each step, against the pointer's move, and any camera pan ends so the scroll stays.
        panEndTime = panStartTime;
        // swipeDelta is the step since the previous event, positive when the pointer moves left or
        // up: 120 to 110 gives swipeDeltaX 10. dragDelta is the total from the press.
        swipeDeltaX = lastPointerX - x;
        swipeDeltaY = lastPointerY - y;
        dragDeltaX = x - dragStartX;
        dragDeltaY = y - dragStartY;
        lastPointerX = x;
        lastPointerY = y;
        if (Math.abs(dragDeltaX) > 5 || Math.abs(dragDeltaY) > 5) {
            pointerX = -100;
            pointerY = -100;
        }
    }

    /**
     * Inclusive test of the pending tap against the rectangle grown by margin; with margin 4, left
     * 10 and right 50 accept x from 6 to 54. A hit consumes the tap so it acts once.
     */
    boolean hitTest(int left, int top, int right, int bottom,
            int margin) {
        if ((pointerX >= left - margin && pointerX <= right + margin
                && pointerY >= top - margin && pointerY <= bottom + margin)) {
            clearInput();
            return true;
        }
        return false;
    }

    /**
     * A locked level does nothing; an unlocked one starts a normal, non-tutorial load.
     */
    void startLevelIfUnlocked() {
        boolean locked = true;
        if ((levelIndex <= unlockedLevel))
            locked = false;
        if (!(locked)) {
            tutorialMode = (false);
            restartLoading();
            return;
        }
    }

    private void paintLetterbox(Graphics g) {
        g.setClip(0, 0, 500, 500);
        g.setColor(0, 0, 0);
        g.fillRect(screenWidth, 0, 500, 500);
        g.fillRect(0, screenHeight, 500, 500);
    }

    /**
     * Returns whether a tap was pending and consumes it.
     */
    public boolean consumePointer() {
        if (hasPointerInput()) {
            clearInput();
            return true;
        }
        return false;
    }

    public boolean hasPointerInput() {
        if ((pointerX != -100 && pointerY != -100)) {
            return true;
        }
        return false;
    }

    /**
     * Reports one left soft-key tap and clears all pointer input, so it is seen only once.
     */
    public boolean consumeLeftSoftKey() {
        if (leftSoftPressed) {
            System.out.println("LSK touched");
            leftSoftPressed = false;
            clearInput();
            return true;
        }
        return false;
    }

    public boolean consumeRightSoftKey() {
        if (rightSoftPressed) {
            System.out.println("rsk touched");
            rightSoftPressed = false;
            clearInput();
            return true;
        }
        return false;
    }

    /**
     * Puts every pointer field back to "no input": -100 for positions and 0 for deltas and drag
     * starts.
     */
    public void clearInput() {
        dragStartX = 0;
        dragStartY = 0;
        pressX = -100;
        pressY = -100;
        rightSoftPressed = false;
        leftSoftPressed = false;
        swipeDeltaX = 0;
        swipeDeltaY = 0;
        dragDeltaX = 0;
        dragDeltaY = 0;
        pointerX = -100;
        pointerY = -100;
        lastPointerX = -100;
        lastPointerY = -100;
    }
}
