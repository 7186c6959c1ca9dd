/*
 * Runs a card game with a trump suit, in which one side attacks and the other beats the attacking
 * cards or takes them, played against computer sides or against another phone over a link. A
 * thread started by startGame loops in run(). For each game it calls initLevel, then calls tick
 * once a frame to turn keys and touches into moves, slide the cards, let the computer play, and
 * repaint through paint, paintFrame and paintHud. All cards live in cellGrid, one column per card,
 * and cellCounts counts the cards in each zone; the deal, the moves and the end check all work on
 * these two tables. Keys flow from keyPressed or handleKey through processKeys into handleInput
 * and navigateMenu, while touches are stored by handlePointer and taken by hit tests inside the
 * drawing code. A link game queues four-byte commands in outBuffer with sendRequest and applies
 * the other side's commands in processCommands, and fillSaveData and readState move the whole game
 * to and from Resources.data or saveData.
 */
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas and its game thread are the same object: run() is the Runnable body that startGame
 * starts, and the canvas's key, pointer and show/hide callbacks write the same fields that the
 * thread reads on its next loop turn, without locking.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Six palette colours, each built as red·65536 + green·256 + blue by packRgb in the static
     * block; the other final colour fields further down are set to these six.
     */
    public static final int COLOR_BRIGHT;
    public static final int COLOR_LIGHT;
    public static final int COLOR_MID;
    public static final int COLOR_PALE;
    public static final int COLOR_DARK;
    public static final int COLOR_DARKEST;
    public int screenHeight;
    public int selection;
    public int rowSpacing;
    public int screenWidth;
    public int scrollOffset;
    /**
     * Set during a game over the link. While it is false, sendRequest, transmit, disconnect,
     * tryExit, processCommands and waitForSession return at once, and saves go to Resources.data
     * rather than saveData.
     */
    public static boolean demoMode;
    /**
     * The card-back style, 0 or 1. loadDifficulty and readState clamp it to that range,
     * changeLevel toggles it from menu entry 5, and getImagePath picks between the bl and br
     * pictures by it.
     */
    public static int difficulty;
    /**
     * Number of queued bytes at the front of outBuffer. appendToBuffer and prependToBuffer add to
     * it, processCommands takes off what it copied into the link's packet, and the drain loops
     * wait for it to reach 0.
     */
    public int bufferLength;
    public String[] menuItems;
    public boolean[] menuEnabled;
    public static String[][] textTable;
    public boolean menuOpen;
    public Image backgroundImage;
    public long startTime;
    public long seed;
    public static boolean firstRun;
    public String[] statusLines;
    public Image[] statusIcons;
    public int iconFrameTimer;
    public int iconScrollStep;
    public int iconFrame;
    public int iconScrollOffset;
    public byte[] packet;
    /**
     * The link game's save image of saveSize bytes. fillSaveData fills it on the dealing side,
     * beginDeal streams it with command 22, and loadRecords and saveSharedGame keep it in the
     * store named saveStoreName.
     */
    public static byte[] saveData;
    public byte[] receivedData;
    public static boolean soundEnabled;
    public boolean musicEnabled;
    public boolean keyHeld;
    public boolean fireHeld;
    public byte[][] glyphData;
    public boolean levelComplete;
    public int messageDelay;
    /**
     * The outgoing command queue. Each command is a type byte, two argument bytes and a length
     * byte; types 1 to 4 and 22 are followed by that many payload bytes. prependToBuffer and
     * processCommands may replace the array, so code must read the field again rather than keep an
     * old reference.
     */
    public static byte[] outBuffer;
    public int messageTimer;
    public boolean gameOver;
    public boolean showHud;
    public boolean pendingLinkSound;
    public boolean victory;
    public static int mapWidth;
    public static int mapHeight;
    public short[][] mapLayers;
    public int levelIndex;
    public boolean editing;
    public boolean dragging;
    public boolean scrolling;
    public boolean selecting;
    public int dragX;
    public int dragY;
    public int pressX;
    public int zoomLevel;
    public static byte minValue;
    public static byte maxValue;
    public static boolean showIntro;
    public Image logoImage;
    public boolean loading;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public String[] helpLines;
    public String[] aboutLines;
    public boolean confirmExit;
    public int confirmIndex;
    public boolean touchActive;
    public boolean touchMoved;
    public static int playerLimit;
    public static int menuStyle;
    public static int currentPlayers;
    public static int defaultPlayers;
    public long lastTouchTime;
    public int touchX;
    public int touchedItem;
    public int touchY;
    public int releaseX;
    public int releaseY;
    public int touchStartX;
    public int touchStartY;
    public boolean splashShown;
    public int fadeLevel;
    public int alphaHigh;
    public int alphaMid;
    public int alphaLow;
    public String scoreText;
    public boolean scoreDirty;
    public int viewBottom;
    public Graphics bufferGraphics;
    public int progressLimit;
    public boolean initialized;
    public static int gameSpeed;
    public boolean exitRequested;
    public boolean resumed;
    public static boolean sandboxMode;
    public static boolean cheatsUsed;
    public Image cursorImage;
    public int cursorFrame;
    public int footerTop;
    public Image panelImage;
    public int panelY;
    public Image arrowImage;
    public Image frameImage;
    public boolean hintShown;
    public static boolean trialMode;
    public boolean swapRoles;
    public Image[] digitImages;
    public int digitOffset;
    public boolean menuChanged;
    public boolean menuReady;
    public static int soundVolume;
    public int blinkTimer;
    public int maxCount;
    public int maxIndex;
    public int historySize;
    public int historyCount;
    public int historyIndex;
    public boolean blinkState;
    public boolean canUndo;
    public boolean canRedo;
    public boolean modified;
    public boolean placing;
    public int placeX;
    public boolean rotating;
    public int rotation;
    public int rotationStep;
    public boolean slowBlink;
    public boolean slowerBlink;
    public int[] history;
    public int slotCount;
    public int slotHeight;
    public int slotScroll;
    public static int maxNameLength;
    public int titleOffset;
    public int titleFrame;
    public int linkState;
    public boolean linkLost;
    public static int saveSize;
    public static int savedLevels;
    public static int stageCount;
    public static String[][] localizedTexts;
    public String[] promptLines;
    public static byte language;
    public boolean promptVisible;
    public String playerName;
    public boolean nameEditing;
    public int[][] highScores;
    public static int highScoreCount;
    public static boolean scoresLoaded;
    public static boolean suspended;
    public int messageX;
    public int messageY;
    public int messageWidth;
    public boolean fastBlink;
    public boolean shaking;
    public static boolean linkEnabled;
    /**
     * Used for the shuffle (findSpawnCell, pickRandom), the computer's chances through
     * randomPercent, the choice of tip in initLevel and the first background.
     */
    private Random random;
    public static int gameMode;
    public static String errorMessage;
    public int hoverIndex;
    public int hoverTime;
    public int textScrollX;
    /**
     * The deck's spot is one card height above this value (baseY = frameCounter − cellHeight).
     * initLevel raises it until only a card's height plus 4 pixels is left below it.
     */
    public static int frameCounter;
    public int textScrollWidth;
    public static String storePrefix;
    public String settingsStoreName;
    public int visibleRows;
    public static boolean firstLaunch;
    public boolean tutorialShown;
    public static boolean showTips;
    public int visibleColumns;
    public Image[] toolIcons;
    public boolean[] slotUsed;
    public static boolean editorMode;
    public int pressedKey;
    public long lastSlowBlink;
    public long lastFastBlink;
    public long lastSlowerBlink;
    /**
     * Static, unlike pointerY, because drawMenu and drawScrollList read it to tell which half of a
     * row was tapped and how far a drag moved.
     */
    public static int pointerX;
    public int pointerY;
    public int pointerState;
    public static String statusMessage;
    /**
     * tick sleeps so that a frame lasts at least 77 ms, or frameDelay when that is longer.
     */
    public long frameDelay;
    public boolean imagesReady;
    public int animationFrame;
    public static int levelPack;
    public int scrollTarget;
    public int scrollVelocity;
    public long dragThreshold;
    public long longPressDelay;
    public long repeatDelay;
    public boolean autoScroll;
    public boolean snapping;
    public static int loadedSize;
    public static boolean musicPlaying;
    public static boolean soundLoaded;
    public static boolean musicLoaded;
    public boolean drawGrid;
    public static int targetFrameTime;
    public static boolean networkGame;
    public static boolean hostGame;
    public static byte[] header;
    public static byte linkCommand;
    public static byte linkReply;
    public int countdown;
    public boolean showCoordinates;
    public int selectedTool;
    public int toolCount;
    public static int mapSize;
    public boolean menuVisible;
    public boolean submenuVisible;
    public boolean dialogVisible;
    public boolean confirmVisible;
    public static boolean testMode;
    public String[] dialogLines;
    public int dialogScroll;
    public int dialogIndex;
    public int dialogPage;
    public int dialogTimer;
    public boolean dialogAnimated;
    public Image dialogImage;
    public int dialogImageId;
    public static int screenId;
    public byte[] levelBuffer;
    public boolean inputReady;
    public boolean prevInputReady;
    public static int pendingScreen;
    public static int previousScreen;
    public static boolean restartRequested;
    public Image previewImage;
    public static byte[] tileData;
    /**
     * Time at which tick first saw inputReady false; inputReady comes back 1700 ms after it.
     */
    public long inputBlockedTime;
    public static boolean saveEnabled;
    public static int defaultSetting;
    public static int unlockLevel;
    public int cellHeight;
    public int halfCellHeight;
    public int cellWidth;
    public int halfCellWidth;
    public int[] rotationMap;
    public int[] reverseRotationMap;
    public static final int saveDataLimit;
    public int maxUndo;
    public static int bufferCapacity;
    public int cursorSpeed;
    public int cursorAcceleration;
    public static boolean hardMode;
    public boolean inGame;
    public boolean zoomed;
    public boolean keyRepeat;
    public long keyRepeatTime;
    public boolean saving;
    public static boolean autoSave;
    public boolean exitConfirm;
    public long saveTime;
    public static int levelSlots;
    public Image[] tileImages;
    public static int levelDataSize;
    public Image splashImage;
    public Thread thread;
    public long frameStart;
    public long lastFrame;
    public int fpsCount;
    public long fpsTime;
    public int dragStartX;
    public int dragStartY;
    public long now;
    public static long totalPlayTime;
    public static long sessionStart;
    public long lastInputTime;
    public int[][] paths;
    public long hintTime;
    public long saveMessageTime;
    public static boolean levelLoaded;
    public boolean loadFailed;
    public int selectedSlot;
    public static boolean customLevel;
    public int hoveredSlot;
    public static boolean editorUnlocked;
    public static String[][] levelNames;
    public static boolean[] levelCompleted;
    public long promptTime;
    public boolean promptAccepted;
    public static boolean vibrationSupported;
    public long vibrationEnd;
    public boolean vibrating;
    public static boolean vibrationOn;
    public int footerHeight = 32;
    public int headerHeight;
    public boolean showMap;
    public boolean leftSoftPressed;
    public boolean rightSoftPressed;
    public boolean centerPressed;
    public boolean scoreSaved;
    public boolean scoreShown;
    public static byte controlScheme;
    public boolean[] softKeyStates;
    public long leftSoftTime;
    public long rightSoftTime;
    public int panX;
    public int panY;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public int panSpeed;
    public int panLimit;
    public int targetX;
    public int cursorOffset;
    public int cursorX;
    public int cursorMinX;
    public int cursorMaxX;
    public int cursorStep;
    public int cursorMinY;
    public static int viewOriginX;
    public static int viewOriginY;
    public int cursorMaxY;
    public int cursorTileX;
    public int targetY;
    public int cursorY;
    public int anchorY;
    public int centerY;
    public int cursorTileY;
    public boolean cursorVisible;
    public boolean showPreview;

    static {
        screenId = 0;
        showTips = true;
        networkGame = false;
        // From the start flushPending may stop a vibration that runs.
        sessionCommitted = true;
        trialMode = false;
        hostGame = false;
        showIntro = true;
        restartRequested = false;
        hardMode = false;
        minValue = 0;
        maxValue = 127;
        header = new byte[3];
        frameCounter = 0;
        pendingScreen = 0;
        linkEnabled = false;
        saveEnabled = true;
        // 77 ms is also the frame length that tick and run() keep, which is about 13 frames a
        // second.
        targetFrameTime = 77;
        defaultPlayers = 2;
        playerLimit = 3;
        currentPlayers = defaultPlayers;
        menuStyle = 2;
        levelPack = 1;
        levelSlots = 7;
        firstLaunch = true;
        // 3072 bytes: two game slots of 1024 bytes each (base 0 and base 1024 in fillSaveData and
        // readState), then the records from SCORE_TABLE_OFFSET at 2048.
        saveSize = 3072;
        storePrefix = "Dr3b";
        maxNameLength = 6;
        linkReply = 0;
        linkCommand = 0;
        stageCount = 9;
        sandboxMode = false;
        cheatsUsed = false;
        scoresLoaded = false;
        difficulty = 1;
        soundVolume = 1;
        // One flag per in-game menu entry. Set flags hide that entry only in a link game, in both
        // drawMenu and navigateMenu; with these values entries 4, 6, 7 and 8 disappear there.
        disabledOptions = new boolean[]{false, false, false, false, true, false, true, true, true};
        // Entries hidden in every game: 6 and 7 from the start. loadNoStrip and initLevel may also
        // hide entry 4, the hints entry.
        hiddenOptions = new boolean[]{false, false, false, false, false, false, true, true};
        autoSave = true;
        unlockLevel = 0;
        suspended = false;
        savedLevels = 0;
        editorUnlocked = false;
        levelLoaded = false;
        demoMode = false;
        editorMode = false;
        testMode = false;
        customLevel = false;
        soundLoaded = false;
        musicLoaded = false;
        musicPlaying = false;
        // saveData gets its full size here, before loadRecords replaces it with the stored record.
        saveData = new byte[saveSize];
        bufferCapacity = 2050;
        levelDataSize = bufferCapacity;
        loadedSize = levelDataSize;
        mapSize = 48;
        mapHeight = mapSize;
        mapWidth = mapSize;
        outBuffer = new byte[1024];
        errorMessage = null;
        statusMessage = null;
        // 256 bytes less than the save image.
        saveDataLimit = saveSize - 256;
        // The records follow the two game slots (0 and 1024, fillSaveData): the best score of each
        // level (one row of 10 shorts), the position of the player's entry, then the named entries.
        SCORE_TABLE_OFFSET = 2048;
        // The score rows start at the same offset as the records, so readSlotValue and setEntry
        // address the same rows.
        slotTableOffset = GameScreen.SCORE_TABLE_OFFSET;
        // A score row is 20 bytes: ten 16-bit values, read by readSlotValue and written by
        // setEntry.
        TABLE_SIZE = 20;
        // 2048 + 20 + 2 = 2070. The named entries follow one score row and a two-byte pointer;
        // buildMessages reads that pointer from the two bytes just below messageOffset, and
        // initialize writes it at dataLimit − 2, which is the same place.
        messageOffset = GameScreen.SCORE_TABLE_OFFSET + GameScreen.TABLE_SIZE + 2;
        minVisible = GameScreen.messageOffset;
        dataLimit = GameScreen.messageOffset;
        // readSlotValue and setEntry use row profileIndex − 1, so with 1 they use the first row.
        profileIndex = 1;
        // computeScore divides the level points by this, so level 9 of 9 adds the full extra 50 to
        // the score factor.
        scoreDivisor = stageCount;
        codeBytes = new byte[3];
        firstRun = false;
        gameSpeed = 1;
        // packRgb(68, 128, 118) gives 68·65536 + 128·256 + 118, a plain 0xRRGGBB value that
        // setColor accepts.
        COLOR_MID = packRgb(68, 128, 118);
        COLOR_DARK = packRgb(42, 100, 88);
        COLOR_PALE = packRgb(100, 182, 168);
        COLOR_BRIGHT = packRgb(80, 255, 224);
        COLOR_LIGHT = packRgb(26, 214, 181);
        COLOR_DARKEST = packRgb(17, 66, 62);
        // The drawing colours below all point at the six palette entries: drawMenu, drawMenuRow
        // and drawLoadingBar use them for panels, bars and highlights.
        highlightColor = COLOR_PALE;
        selectionColor = COLOR_MID;
        panelColor = COLOR_DARK;
        accentColor = COLOR_LIGHT;
        backgroundColor = COLOR_DARKEST;
        secondaryColor = COLOR_MID;
        barColorEmpty = COLOR_DARKEST;
        barColorFill = COLOR_LIGHT;
        frameColor = COLOR_DARK;
        colorBarLine = COLOR_BRIGHT;
        DEFAULT_MODE = 0;
        LAYOUT = 0;
        VARIANT = 0;
    }

    /**
     * Sets every field's starting value and creates the game thread without starting it; startGame
     * shows the canvas and starts the thread. Sizes come from getWidth and getHeight at this
     * moment, and all later layout uses that size, which drawOrientationWarning compares with the
     * canvas later.
     */
    public GameScreen() {
        inputReady = true;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        nameEditing = false;
        inGame = true;
        scrollTarget = 0;
        blinkState = false;
        blinkTimer = 0;
        slowBlink = false;
        loading = false;
        gameOver = false;
        fireHeld = false;
        soundEnabled = true;
        musicEnabled = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // 20 by 28 are only starting values: initLevel replaces them with the size of sprite 0
        // from the "cc" table before any card is drawn.
        cellWidth = 20;
        cellHeight = 28;
        halfCellWidth = cellWidth / 2;
        halfCellHeight = cellHeight / 2;
        cursorVisible = true;
        keyHeld = false;
        alphaLow = 0;
        alphaMid = 100;
        alphaHigh = 255;
        historySize = 10;
        // 36 cards; resetCells deals them as nine ranks in each of four suits.
        cellCount = 36;
        flags = new boolean[3];
        stageFlags = new boolean[stageCount];
        // Both point at the last card column. targetIndex is where the trump is swapped to
        // (moveToTarget, takeRecord), and lastSlot is where isMergeable and markAvailable begin
        // their backward search through the table cards.
        lastSlot = targetIndex = cellCount - 1;
        history = new int[historySize];
        historyIndex = -1;
        random = new Random();
        cursorStep = 0;
        viewBottom = screenHeight;
        slotHeight = 42;
        slotCount = 10;
        slotUsed = new boolean[slotCount];
        panelImage = null;
        showPreview = true;
        showMap = false;
        countdown = 3;
        levelIndex = 0;
        placing = false;
        rotating = false;
        editing = false;
        scrolling = false;
        rotation = 0;
        rotationStep = 1;
        panLimit = 300;
        headerHeight = 32;
        victory = false;
        messageTimer = 0;
        messageDelay = 10;
        dragX = 0;
        showHud = true;
        dragY = 0;
        hintTime = 0L;
        confirmIndex = 0;
        menuOpen = false;
        rotationMap = new int[]{0, 3, 1, 2};
        reverseRotationMap = new int[]{3, 0, 1, 2};
        dialogPage = 1;
        confirmExit = false;
        snapping = false;
        touchedItem = -1;
        exitConfirm = false;
        confirmVisible = false;
        submenuVisible = false;
        selectedSlot = -1;
        dialogImageId = -1;
        dialogImage = null;
        bufferGraphics = null;
        dialogIndex = 0;
        dialogScroll = 0;
        splashShown = false;
        // Vertical middle used by drawBlinkIcon; drawBoard moves it between the counters and the
        // deck label on every frame.
        centerY = screenHeight >> 1;
        leftSoftPressed = false;
        leftSoftTime = 0L;
        rightSoftPressed = false;
        rightSoftTime = 0L;
        lastInputTime = 0L;
        lastSlowBlink = 0L;
        lastSlowerBlink = 0L;
        slowerBlink = false;
        inputBlockedTime = 0L;
        prevInputReady = true;
        hoverIndex = -1;
        visibleColumns = 4;
        visibleRows = 4;
        textScrollX = screenWidth;
        fadeLevel = 0;
        lastTouchTime = 0L;
        touchActive = false;
        touchMoved = false;
        scoreShown = false;
        scoreDirty = false;
        promptVisible = false;
        promptTime = 0L;
        dragging = false;
        loadFailed = false;
        dragThreshold = 3L;
        longPressDelay = 70L;
        repeatDelay = 20L;
        // run()'s key repeat waits these in 3 ms steps: a held key fires again after the
        // long press, then at the repeat rate.
        resumeSleepTime = longPressDelay;
        normalSleepTime = repeatDelay;
        initialized = false;
        levelComplete = false;
        zoomLevel = 2;
        resumed = false;
        zoomed = false;
        pressedKey = -1;
        keyRepeatTime = 0L;
        now = 0L;
        saveMessageTime = 0L;
        keyRepeat = false;
        saveTime = 0L;
        maxUndo = 6;
        cursorAcceleration = 1;
        progressLimit = 50;
        animationFrame = 0;
        dialogTimer = 0;
        autoScroll = true;
        scoreSaved = false;
        tutorialShown = false;
        slotScroll = 0;
        centerPressed = false;
        drawGrid = true;
        selectedTool = 0;
        digitOffset = 0;
        cursorFrame = 0;
        cursorOffset = 0;
        cursorX = -halfCellWidth;
        cursorY = screenHeight / 2 - halfCellHeight;
        anchorY = cursorY;
        targetX = cursorX;
        targetY = cursorY;
        showCoordinates = false;
        seed = 777L;
        exitRequested = false;
        rowSpacing = 35;
        menuReady = false;
        menuChanged = false;
        historyCount = 0;
        modified = false;
        canUndo = true;
        canRedo = false;
        menuVisible = false;
        dialogAnimated = true;
        // Record store names are storePrefix followed by one letter: m for settings, n for the
        // names, r for the link game's save.
        settingsStoreName = new StringBuffer().append(storePrefix).append("m").toString();
        // The two names (saveNames) and the saved link game (saveData) have stores of their own.
        namesStoreName = new StringBuffer().append(storePrefix).append("n").toString();
        saveStoreName = new StringBuffer().append(storePrefix).append("r").toString();
        // 128 bytes in two halves of 64; saveNames writes one length-prefixed name into each half
        // and loadStrings reads them back.
        nameBuffer = new byte[128];
        // The in-game menu (navigateMenu, drawMenu): entries 0 to 10, opened and closed by the menu
        // key # (the right soft key folds into it); the static block marks the entries hidden in
        // every game (hiddenOptions) and in a link game (disabledOptions).
        itemCount = 11;
        // cursorRow holds 35, the '#' key code of MIDP's Canvas; keyPressed maps −7 to it, and
        // handleInput, navigateMenu and drawMenu treat it as the menu key.
        cursorRow = 35;
        softKeyStates = new boolean[3];
        shaking = false;
        footerTop = 96;
        titleOffset = -10;
        imagesReady = true;
        hoveredSlot = -1;
        swapRoles = false;
        bufferLength = 0;
        titleFrame = 0;
        iconScrollStep = 2;
        linkState = -1;
        pendingLinkSound = false;
        packet = new byte[128];
        playerName = "mnmn";
        saving = false;
        // Copies of the screen size under the names drawMenu, setMessage and flipBoard use.
        width = screenWidth;
        height = screenHeight;
        viewBottom = screenHeight;
        // The footer's top edge; paintHud recomputes footerHeight on each frame.
        footerTop = screenHeight - footerHeight;
        // The thread is only created here; startGame starts it, and Thread.start may be called
        // only once.
        thread = new Thread(this);
    }

    /**
     * Returns a cell-sized picture of the card in column tile, which drawBoard keeps as the dimmed
     * trump. It is the translucent version from createTranslucentImage when that returns one;
     * otherwise the card is drawn opaque on black with grey diagonal lines two pixels apart over
     * it.
     */
    private Image createDimmedImage(int tile) {
        Object previous = null;
        Image image;
        if ((image = createTranslucentImage(tile)) != null) {
            return image;
        }
        Image hatched;
        Graphics graphics;
        (graphics = (hatched = Image.createImage(cellWidth, cellHeight)).getGraphics()).setColor(0);
        graphics.fillRect(0, 0, hatched.getWidth(), hatched.getHeight());
        drawTile(graphics, tile, 0, 0);
        graphics.setColor(8355711);
        // diagonal hatching over the cell
        for (int x = 0; x < cellHeight + cellWidth; x += 2) {
            graphics.drawLine(x, 0, x - cellHeight, cellHeight);
        }
        imagesReady = hatched != null;
        return hatched;
    }

    /**
     * Draws the card once on black and once on white. A pixel that changes with the background is
     * background and becomes fully clear, while the card's own pixels keep their colour. On
     * displays with more than two alpha levels the kept pixels get the alpha byte of alphaMask;
     * otherwise every other pixel is cleared in a checkerboard to fake half transparency.
     */
    private Image createTranslucentImage(int tile) {
        int cellWidth = this.cellWidth;
        int cellHeight = this.cellHeight;
        Image onBlack = Image.createImage(cellWidth, cellHeight);
        Image onWhite = Image.createImage(cellWidth, cellHeight);
        Graphics blackGraphics;
        (blackGraphics = onBlack.getGraphics()).setColor(0);
        blackGraphics.fillRect(0, 0, cellWidth, cellHeight);
        drawTile(blackGraphics, tile, 0, 0);
        Graphics whiteGraphics;
        (whiteGraphics = onWhite.getGraphics()).setColor(16777215);
        whiteGraphics.fillRect(0, 0, cellWidth, cellHeight);
        drawTile(whiteGraphics, tile, 0, 0);
        int[] pixels = new int[cellWidth * cellHeight];
        onBlack.getRGB(pixels, 0, cellWidth, 0, 0, cellWidth, cellHeight);
        int[] whitePixels = new int[cellWidth * cellHeight];
        onWhite.getRGB(whitePixels, 0, cellWidth, 0, 0, cellWidth, cellHeight);
        int hasAlpha = 0;
        int alphaMask = -1694498816;
        try {
            // numAlphaLevels is MIDP's Display query; if it throws, hasAlpha stays 0 and the
            // checkerboard path is used.
            if (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
                hasAlpha = 1;
            }
        } catch (Exception e) {}
        // a pixel that is dark on black and light on white is background
        for (int index = 0; index < pixels.length; index++) {
            if ((pixels[index] & 0xffffff) <= 2105376 && (whitePixels[index] & 0xffffff) >= 14671839) {
                pixels[index] = 0;
            } else if (hasAlpha != 0) {
                // Clearing the top byte first lets the OR set the alpha from alphaMask alone,
                // keeping the RGB.
                pixels[index] &= 0xffffff;
                pixels[index] |= alphaMask;
            }
        }
        if (hasAlpha == 0) {
            // without alpha levels, clear every other pixel in a checkerboard
            int start = 0;
            for (int y = 0; y < cellHeight; y++) {
                for (int x = start; x < cellWidth; x += 2) {
                    int index;
                    if ((index = y * cellWidth + x) >= 0 && index < pixels.length) {
                        pixels[index] = 0;
                    }
                }
                if (start == 0) {
                    start = 1;
                } else {
                    start = 0;
                }
            }
        }
        // processAlpha true keeps the alpha bytes set above, including the fully clear background.
        return Image.createRGBImage(pixels, cellWidth, cellHeight, true);
    }

    /**
     * True on the side that deals and sends the game. config.saveReady marks the side that started
     * the link (startNetworkGame sets it), and swapRoles, false from the constructor, turns that
     * around when set.
     */
    private boolean canSend() {
        return config.saveReady ^ swapRoles;
    }

    /**
     * Reads big-endian pairs: bytes 1 and 2 give 258. A byte pair of 255, 255 gives 65535, which
     * the short cast turns into −1. An odd last byte is dropped, since the result has length >> 1
     * entries.
     */
    private static short[] bytesToShorts(byte[] bytes) {
        short[] shorts = new short[bytes.length >> 1];
        try {
            int position = 0;
            for (int index = 0; index < shorts.length; index++) {
                int high;
                if ((high = bytes[position]) < 0) {
                    high += 256;
                }
                position++;
                int low;
                if ((low = bytes[position]) < 0) {
                    low += 256;
                }
                position++;
                shorts[index] = (short) ((high << 8) + low);
            }
            return shorts;
        } catch (Exception e) {}
        return shorts;
    }

    /**
     * One frame of the game, called by run() while a level is loaded: hands on the queued touch
     * key, expires unused touches, runs the clocks, the on-screen buttons and link commands, then
     * one game step, repaints synchronously and sleeps out the rest of the frame.
     */
    private final void tick() {
        long currentTimeMillis = System.currentTimeMillis();
        frameStart = currentTimeMillis;
        now = currentTimeMillis;
        // While the canvas is suspended a frame only sleeps 33 ms, so no input, timer or card
        // moves happen.
        if (suspended) {
            try {
                Thread.sleep(33L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        // Order matters: pollKeys turns the key queued by the last paint's hit tests into an
        // action before handleKeys ages the pointer, so that key is not lost.
        pollKeys();
        handleKeys();
        updateTimers();
        handleTouchInput();
        updateState();
        // Set by run() once the text tables are loaded; until then no cursor, camera or blink work
        // is done.
        if (Resources.initialized) {
            if (inGame) {
                updateCursor();
                updateCamera();
                updatePanning();
            } else {
                // Three blink clocks with periods of 133, 333 and 555 ms; each flag flips when its
                // period has passed since its own last flip.
                if (now > lastFastBlink + 133L) {
                    lastFastBlink = now;
                    fastBlink = !fastBlink;
                }
                if (now > lastSlowBlink + 333L) {
                    lastSlowBlink = now;
                    slowBlink = !slowBlink;
                }
                if (now > lastSlowerBlink + 555L) {
                    lastSlowerBlink = now;
                    slowerBlink = !slowerBlink;
                }
                animateMenu(menuStyle);
            }
            finishFlush();
        }
        // blocked input is released again 1700 ms after it was blocked
        if (!inputReady) {
            // The first tick that sees input blocked records the time. The release check happens
            // on later ticks, so the 1700 ms counts from when the block was first noticed.
            if (prevInputReady != inputReady) {
                inputBlockedTime = currentTimeMillis;
                prevInputReady = inputReady;
            } else if (currentTimeMillis > inputBlockedTime + 1700L) {
                inputReady = true;
                prevInputReady = true;
            }
        }
        // prepareFrame hands the frame time to the drawing code before repaint; serviceRepaints
        // makes paint run now, so finishFrame counts a frame that was really shown.
        prepareFrame();
        repaint();
        serviceRepaints();
        finishFrame();
        long frameEnd = System.currentTimeMillis();
        now = frameEnd;
        long elapsed = frameEnd - currentTimeMillis;
        // The frame lasts at least 77 ms, or frameDelay when that is longer: a frame that took 30
        // ms to update and draw then sleeps 47 ms.
        long delay = 77L;
        if (77L < frameDelay) {
            delay = frameDelay;
        }
        if (elapsed < delay) {
            try {
                Thread.sleep(delay - elapsed);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Inverse of bytesToShorts: each short becomes its high byte then its low byte, so 258 becomes
     * 1, 2.
     */
    private static byte[] shortsToBytes(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        try {
            int position = 0;
            for (int index = 0; index < shorts.length; index++) {
                int value;
                // A negative short becomes value + 65536, its 16 bits unsigned: -1 is written as
                // 0xFF 0xFF and reads back as -1.
                if ((value = shorts[index]) < 0) {
                    value += 65536;
                }
                // value is now 0 to 65535, so high is 0 to 255 and low is what remains: 300 gives
                // 1 and 44.
                int high = value >> 8;
                int low = value - (high << 8);
                bytes[position] = (byte) high;
                position++;
                bytes[position] = (byte) low;
                position++;
            }
            return bytes;
        } catch (Exception e) {}
        return bytes;
    }

    /**
     * Each short becomes one char; a negative short becomes the char 65536 plus its value, so
     * together with stringToShorts any String survives the round trip through bytes.
     */
    private static String shortsToString(short[] shorts) {
        char[] chars = new char[shorts.length];
        for (int index = 0; index < shorts.length; index++) {
            chars[index] = (char) shorts[index];
        }
        return new String(chars);
    }

    private static short[] stringToShorts(String text) {
        short[] shorts = new short[text.length()];
        for (int index = 0; index < shorts.length; index++) {
            shorts[index] = (short) text.charAt(index);
        }
        return shorts;
    }

    /**
     * Adds one whole command at the end of the queue. When it would not fit in outBuffer's length,
     * it returns false and leaves the queue untouched; beginDeal then drains the queue through
     * processCommands and tries again.
     */
    private final boolean appendToBuffer(byte[] data) {
        byte[] buffer;
        int length = (buffer = outBuffer).length;
        try {
            if (this.bufferLength + data.length <= length) {
                int position = this.bufferLength;
                for (int index = 0; index < data.length; index++) {
                    buffer[position] = data[index];
                    position++;
                }
                this.bufferLength += data.length;
                return true;
            }
            return false;
        } catch (Exception e) {}
        return true;
    }

    /**
     * Puts a command in front of the queued ones by copying the old queue, shifted right by the
     * command's length, into a new array. Because bufferLength + data.length fits, the bytes cut
     * off at the end lie beyond the queued data. outBuffer is a new array afterwards.
     */
    private final boolean prependToBuffer(byte[] data) {
        byte[] buffer;
        int length = (buffer = outBuffer).length;
        try {
            if (bufferLength + data.length <= length) {
                byte[] shifted = new byte[length];
                System.arraycopy(buffer, 0, shifted, data.length, length - data.length);
                for (int index = 0; index < data.length; index++) {
                    shifted[index] = data[index];
                }
                outBuffer = shifted;
                bufferLength += data.length;
                return true;
            }
            return false;
        } catch (Exception e) {}
        return true;
    }

    /**
     * Turns a signed byte into 0 to 255: −1 becomes 255, 0 to 127 stay as they are.
     */
    private static int unsignedByte(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Draws the link's state during a link game: a dark translucent band with statusLines at the
     * top, and a connection icon in the top right corner. The band shows while there are lines,
     * unless the state is 5 or 6 with a link that is not searching. The icon shows when connected
     * or when the band is shown.
     */
    private void drawStatusOverlay(Graphics graphics, BitmapFont font) {
        boolean showIcon = config != null && config.connected;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (statusLines != null && statusLines.length > 0 && (linkState != 5 && linkState != 6 || config == null || config.searching)) {
            showIcon = true;
            int lineHeight = font.getHeight();
            int panelHeight = statusLines.length * lineHeight + 2;
            int x = 2;
            int y = 2;
            try {
                // glyphData's sprite 64 width and sprite 53 height give the insets when that table
                // is set; without it the catch leaves both insets at 2.
                x = 2 + glyphData[2][64];
                y = 2 + glyphData[3][53];
            } catch (Exception e) {}
            // Black at alpha 128 behind the lines, as tall as the lines plus the top inset.
            fillTranslucent(graphics, 0, 0, screenWidth, panelHeight + y, 0, 128);
            for (int line = 0; line < statusLines.length; line++) {
                if (statusLines[line] != null) {
                    font.drawString(graphics, statusLines[line], x, y, 20);
                }
                y += font.getHeight();
            }
        }
        if (statusIcons != null && statusIcons[0] != null && statusIcons[1] != null && showIcon) {
            // Icon 1 while connected. While searching in states 0 or 1 the icon alternates between
            // 0 and 1 every fourth call, since iconFrameTimer counts up to 3 before each change;
            // otherwise icon 0.
            int icon = 0;
            if (config != null) {
                if (config.connected) {
                    icon = 1;
                } else if ((linkState == 1 || linkState == 0) && config.searching) {
                    iconFrameTimer++;
                    if (iconFrameTimer > 3) {
                        iconFrameTimer = 0;
                        iconFrame++;
                        if (iconFrame > 1) {
                            iconFrame = 0;
                        }
                    }
                    icon = iconFrame;
                }
            }
            int x = screenWidth - statusIcons[icon].getWidth();
            if (icon == 0 && linkState == 5) {
                // slide the icon back and forth
                iconScrollOffset += iconScrollStep;
                // The offset bounces between 0 and the icon's width: when it passes either end,
                // the step's sign flips and the step is applied again. Since x grows by the
                // offset, the icon slides right off the screen and back.
                if (iconScrollOffset >= statusIcons[icon].getWidth()) {
                    iconScrollStep = -Math.abs(iconScrollStep);
                    iconScrollOffset += iconScrollStep;
                }
                if (iconScrollOffset < 0) {
                    iconScrollStep = Math.abs(iconScrollStep);
                    iconScrollOffset += iconScrollStep;
                }
                x += iconScrollOffset;
            }
            // An icon pushed fully past the right edge is not drawn.
            if (x < screenWidth) {
                graphics.drawImage(statusIcons[icon], x, 0, 20);
            }
        }
    }

    /**
     * packRgb(80, 255, 224) is 80·65536 + 255·256 + 224 = 5308384.
     */
    private static int packRgb(int red, int green, int blue) {
        return (red << 16) + (green << 8) + blue;
    }

    /**
     * Sums the best scores stored for stages 1 to stageCount (readSlotValue 0 to 8) into
     * scoreText. With the editor unlocked or in sandbox mode the text is instead (Resources.level
     * − 1)·10, at least 0: level 4 shows 30.
     */
    private final void updateScoreText() {
        int total = 0;
        for (int stage = 1; stage <= stageCount; stage++) {
            int index;
            if ((index = stage - 1) < 0) {
                index = 0;
            }
            total += readSlotValue(index);
        }
        scoreText = new StringBuffer().append("").append(total).toString();
        if (editorUnlocked || sandboxMode) {
            int score;
            if ((score = (Resources.level - 1) * 10) < 0) {
                score = 0;
            }
            scoreText = new StringBuffer().append("").append(score).toString();
        }
    }

    /**
     * Zeroes at most eight bytes of outBuffer just after the queued data, so a reader that stops
     * at a zero type byte finds the end: with bufferLength 10 it clears bytes 10 to 17.
     */
    private final void clearBufferTail() {
        byte[] buffer;
        int length = (buffer = outBuffer).length;
        if (bufferLength < length) {
            int position = bufferLength - 1;
            int count = -1;
            // zero up to 8 bytes past the written data
            while (++position < length && ++count < 8) {
                buffer[position] = 0;
            }
        }
    }

    /**
     * Ends a link game. If the link is up and this side did not start it (saveReady false), it
     * waits up to 777 ms, polling every 7 ms, until the link accepts data, then puts the close
     * code 125 into its output, which processCommands and runHandshake react to. Then both
     * packets' first bytes are cleared and closeLink runs; when the close code went out, the state
     * becomes −1, closed by this side.
     */
    public final void disconnect() {
        if (!demoMode) {
            return;
        }
        int sentClose = 0;
        if (config != null && config.connected && !config.saveReady) {
            long currentTimeMillis = System.currentTimeMillis();
            // wait up to 777 ms for a chance to send the closing code
            do {
                if (!config.connected) {
                    break;
                }
                if (config.dataReady && config.connected) {
                    config.outBuffer[0] = 125;
                    config.dataReady = false;
                    sentClose = 1;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {}
            } while (System.currentTimeMillis() - currentTimeMillis <= 777L);
        }
        if (config != null) {
            config.inBuffer[0] = 0;
            config.outBuffer[0] = 0;
        }
        closeLink();
        if (sentClose != 0) {
            changeState(-1);
        }
    }

    /**
     * Closes the link and drops its connection and stream. A link still connected first switches
     * to state 3, which sets pendingLinkSound, so sound 3 plays; with sound on, the thread then
     * waits 583 ms for it.
     */
    private void closeLink() {
        if (config != null) {
            if (config.connected) {
                changeState(3);
            }
            config.close();
            config.connection = null;
            config.stream = null;
        }
        if (pendingLinkSound) {
            playSound(3);
            if (Resources.soundEnabled) {
                try {
                    Thread.sleep(583L);
                } catch (Exception e) {}
            }
        }
        pendingLinkSound = false;
    }

    /**
     * The single link object, created in the static block at the end of the class; waitForSession,
     * processCommands and runHandshake read it without checking for null.
     */
    public static Link config;
    public static final int highlightColor;
    public static final int selectionColor;
    public static final int panelColor;
    public static final int accentColor;
    public int height;
    public int prevHeight;
    public static int screenMode;
    public int width;
    public int prevWidth;
    public static int lastSide;
    public boolean[] flags;
    public static String[][] labels;
    public String[] messageLines;
    public Image[] arrowImages;
    public boolean crossOutline;
    public boolean dimBackground;
    public boolean outlineText;
    public byte[][] cellData;
    public boolean enabled;
    public int menuItemCount;
    public static byte[] codeBytes;
    /**
     * Column of the hand's selected card, set by drawBoard from cols and by drawScrollList from a
     * touch; processMove plays that card. drawMenu uses a local of the same name for the menu's
     * focus.
     */
    public int selectedIndex;
    public static boolean paused;
    public boolean fullRedraw;
    public boolean visible;
    public static int statusCode;
    public static int statusValue;
    /**
     * The sprite table "cp", read by readTable in the same transposed layout as cellData but as
     * shorts; the result rows and the icons in drawBoard read it through loadContinueImages.
     */
    public short[][] pageTable;
    public int scrollY;
    public int menuWidth;
    public int initialMenuWidth;
    public int minWait;
    public static int firstSide;
    public int offsetX;
    public int offsetY;
    public int contentHeight;
    public int roundCount;
    public Image background2;
    public boolean hasBackground;
    public Image[] pieceImages;
    public int moveIndex;
    public int cellCount;
    public static int lastKey;
    public boolean busy;
    /**
     * Cards per zone, indexed like cellGrid row 2: 0 discard, 1 the player, 2 and 3 the other
     * sides, 4 the deck, 5 the table. placeBlock, placePiece and animateMoves keep it in step with
     * the moves.
     */
    public int[] cellCounts;
    public int levelImageCount;
    public int spriteCount;
    public int pendingKey;
    public String[] infoLines;
    /**
     * One column per card and ten rows (gridRowCount): 0 the suit, 1 the rank, 2 the zone it is
     * in, 3 the zone it is heading to, 4 and 5 its position, 6 and 7 the position it slides to, 8
     * the zone it came from or the side that played it, 9 a mark that placeBlock sets.
     */
    public int[][] cellGrid;
    /**
     * The menu screen object. While isOnlineMode is set, run() gives each loop turn to
     * helper.update, paintFrame draws through helper.paintOnline, and keys go to
     * helper.keyPressed.
     */
    public GameContext helper;
    public boolean wideMargin;
    public static String leftName;
    public int backgroundIndex;
    public int currentTick;
    public static boolean[] hiddenOptions;
    public static boolean[] disabledOptions;
    public int baseTick;
    public Image[] levelImages;
    public boolean[] levelMissing;
    public static String rightName;
    public static int secondSide;
    public int activeSide;
    public int touchTop;
    public int pendingSide;
    public static int difficultyOffset;
    public static boolean resourcesReady;
    public int oldCellHeight;
    public int oldCellWidth;
    public int menuScroll;
    public int startSide;
    public static int boardZone;
    public Image[] connectionImages;
    public int[][] tableData;
    public boolean clicked;
    public boolean autoPlay;
    public int baseX;
    public int posX;
    public int prevX;
    public int startX;
    public int contentTop;
    public int baseY;
    public int posY;
    public int startY;
    public int prevY;

    /**
     * Drops up to the first eight loaded sprite sheets so the memory can be reclaimed;
     * loadLevelImages reloads the null ones later, since their levelMissing flags are still false.
     */
    private void clearFrameCache() {
        if (levelImages != null) {
            for (int i = 0; i < 8 && i < levelImages.length; i++) {
                levelImages[i] = null;
            }
        }
    }

    private final void resetPositions() {
        posX = startX;
        prevX = posX;
        posY = startY;
        prevY = startY;
        moveIndex = 0;
        roundCount++;
    }

    /**
     * Draws the in-game menu as a framed box centred in the content area, and runs its touch hit
     * tests. A tap above or below the box acts as the 2 or 8 key, the footer's two labels as 5 and
     * #, and a released row takes the focus and acts as 4 on its left half or 5 on its right half.
     */
    private final void drawMenu(Graphics graphics) {
        // The entries and the focus are navigateMenu's (the field selectedIndex is the hand's card).
        int selectedIndex = focusIndex;
        int menuItemCount = itemCount;
        try {
            graphics.setClip(0, 0, this.width, height);
            int labelCount = labels[2].length;
            String messageText = labels[5][0];
            // The box is as wide as the widest entry label, measured only while menuWidth is 0,
            // and at least as wide as the footer's two labels with two spaces between them.
            if (this.menuWidth <= 0) {
                for (int i = 0; i < labelCount; i++) {
                    int textWidth;
                    if ((textWidth = GameContext.font.stringWidth(labels[2][i])) > this.menuWidth) {
                        this.menuWidth = textWidth;
                    }
                }
            }
            if (initialMenuWidth == 0) {
                initialMenuWidth = this.menuWidth;
            }
            int textWidth;
            if ((textWidth = GameContext.font.stringWidth(new StringBuffer().append(labels[11][0]).append(labels[11][1]).append("  ").toString())) > this.menuWidth) {
                this.menuWidth = textWidth;
            }
            int rowHeight = GameContext.font.getHeight() + 2;
            // visibleRows starts at the entry count and loses one for each hidden entry. hidden is
            // sized to the longest of the entry count and the two flag tables so the loop can
            // index all of them.
            int visibleRows = menuItemCount;
            int optionCount;
            if ((optionCount = disabledOptions.length) < visibleRows) {
                optionCount = visibleRows;
            }
            if (optionCount < hiddenOptions.length) {
                optionCount = hiddenOptions.length;
            }
            if (optionCount < visibleRows) {
                optionCount = visibleRows;
            }
            // options hidden from the menu
            boolean[] hidden = new boolean[optionCount];
            for (int index = 0; index < hidden.length; index++) {
                if (demoMode && index < disabledOptions.length && disabledOptions[index]) {
                    hidden[index] = true;
                }
                if (index < hiddenOptions.length && hiddenOptions[index]) {
                    hidden[index] = true;
                }
                if (hidden[index]) {
                    visibleRows--;
                }
            }
            // While a confirmation is pending a single row is shown, the question labels[5][0].
            if (confirmPending) {
                visibleRows = 1;
            }
            // The rows share eleven sixteenths of the height less 4, but a row grows to at most
            // twice the font's row. On a 320 pixel screen with 9 rows and an 18 pixel font row:
            // 320·11/16 − 4 = 216, and 216 / 9 = 24, which is under the cap of 36.
            int maxHeight = height * 11 >> 4;
            maxHeight -= 4;
            int maxRowHeight = rowHeight * 2;
            if (rowHeight * visibleRows < maxHeight) {
                rowHeight = maxHeight / visibleRows;
            }
            if (rowHeight > maxRowHeight) {
                rowHeight = maxRowHeight;
            }
            int rowsHeight = rowHeight * visibleRows;
            int boxWidth = this.menuWidth;
            int boxX = (this.width - boxWidth) / 2;
            // The dimming under the box is drawn only on a full redraw: translucent black when the
            // display blends colours, otherwise two sets of black diagonal lines two pixels apart.
            if (fullRedraw && dimBackground) {
                graphics.setColor(0);
                if (!checkPixelSupport()) {
                    int size;
                    if ((size = this.width) < height) {
                        size = height;
                    }
                    for (int pos = 0; pos < this.width; pos += 2) {
                        graphics.drawLine(pos, 0, pos + size, size);
                    }
                    for (int pos = 0; pos < height; pos += 2) {
                        graphics.drawLine(0, pos, size, pos + size);
                    }
                } else {
                    BaseCanvas.fillTranslucent(graphics, 0, 0, this.width, height, graphics.getColor(), 128);
                }
            }
            // Rows too tall for the content area fall back to the font's own row height.
            if (rowsHeight >= contentHeight) {
                rowsHeight = (rowHeight = GameContext.font.getHeight() + 2) * visibleRows;
            }
            int footerHeight = rowHeight;
            // The footer row is dropped when the rows, the 7 pixel padding above and below and the
            // footer would not fit in the content area.
            if (rowsHeight + 7 + 7 + footerHeight >= contentHeight) {
                footerHeight = 0;
            }
            int bodyHeight = rowsHeight;
            int totalHeight = rowsHeight + footerHeight;
            int rowY = contentTop + (contentHeight - totalHeight) / 2;
            graphics.setFont(GameContext.systemFont);
            graphics.setClip(0, contentTop, this.width, contentHeight);
            int savedColor = graphics.getColor();
            graphics.setColor(panelColor);
            // Panel fill, then a border in a fixed colour, then the footer strip with its top
            // quarter in the highlight colour, then an outer black rim one pixel wider on each
            // side.
            graphics.fillRect(boxX - 7, rowY - 7, boxWidth + 7 + 7, totalHeight + 7 + 7);
            graphics.setColor(255, 247, 36);
            int footerY = rowY + bodyHeight + 7 - 1;
            graphics.drawRect(boxX - 7, rowY - 7, boxWidth + 7 + 7 - 1, totalHeight + 7 + 7 - 1);
            if (footerHeight > 0) {
                int borderColor = graphics.getColor();
                graphics.setColor(selectionColor);
                graphics.fillRect(boxX - 7, footerY, boxWidth + 7 + 7 - 1, footerHeight);
                graphics.setColor(highlightColor);
                graphics.fillRect(boxX - 7, footerY, boxWidth + 7 + 7 - 1, footerHeight >> 2);
                graphics.setColor(borderColor);
                graphics.drawRect(boxX - 7, footerY, boxWidth + 7 + 7 - 1, footerHeight);
            }
            graphics.setColor(0);
            graphics.drawRect(boxX - 7 - 1, rowY - 7 - 1, boxWidth + 7 + 7 - 1 + 2, totalHeight + 7 + 7 - 1 + 2);
            int boxTop = rowY - 7 - 1;
            int boxBottom = rowY - 7 + totalHeight + 7 + 7 - 1 + 1;
            int boxOuterWidth = boxWidth + 7 + 7;
            int boxLeft = this.width - boxOuterWidth >> 1;
            // The taps above and below the box only act while no confirmation is pending;
            // isPointerPressed uses up the press it reports, so one tap moves the focus once.
            if (!confirmPending) {
                if (isPointerPressed(boxLeft, touchTop, boxOuterWidth, boxTop - touchTop)) {
                    handleKey(50);
                }
                int inset = 0;
                if (isPointerPressed(boxLeft, boxBottom, boxOuterWidth, height - boxBottom)) {
                    handleKey(56);
                }
            }
            graphics.setColor(GameContext.textColor);
            if (footerHeight > 0) {
                footerY += 2;
                GameContext.font.drawString(graphics, labels[11][0], boxX - 7 + 3,
                        footerY + (footerHeight - (GameContext.font.getHeight() - GameContext.font.descent + 2) >> 1), 20);
                GameContext.font.drawString(graphics, labels[11][1],
                        boxX - 7 + boxWidth + 7 + 7 - 3 - GameContext.font.stringWidth(labels[11][1]),
                        footerY + (footerHeight - (GameContext.font.getHeight() - GameContext.font.descent + 2) >> 1), 20);
                // Releasing on the left label sets clicked and acts as 5 (select); releasing on
                // the right label acts as #, which handleInput treats as closing the menu.
                if (isDragReleasedIn(boxX - 7 + 3, footerY, GameContext.font.stringWidth(labels[11][0]), footerHeight)) {
                    clicked = true;
                    handleKey(53);
                }
                if (isDragReleasedIn(boxX - 7 + boxWidth + 7 + 7 - 3 - GameContext.font.stringWidth(labels[11][1]), footerY,
                        GameContext.font.stringWidth(labels[11][1]), footerHeight)) {
                    handleKey(35);
                }
            }
            int inset = 2;
            if (wideMargin) {
                inset += 2;
            }
            // menuScroll is moved so that the focused entry is among the first visibleRows shown
            // entries: it drops to the focus if it is below it, then rises one step at a time.
            // With 3 rows, nothing hidden and focus 5, it settles at 3, showing entries 3, 4 and
            // 5.
            if (!confirmPending) {
                if (this.menuScroll > selectedIndex) {
                    this.menuScroll = selectedIndex;
                }
                this.menuScroll--;
                int drawn = 0;
                // scroll until the selected item is among the visible rows
                search: do {
                    this.menuScroll++;
                    int counted = 0;
                    for (int item = this.menuScroll; item < menuItemCount && counted < visibleRows; item++) {
                        if (item == selectedIndex) {
                            break search;
                        }
                        if (item < 0 || item > hidden.length || !hidden[item]) {
                            counted++;
                        }
                    }
                } while (this.menuScroll < menuItemCount);
            }
            int drawn = 0;
            int firstItem = this.menuScroll;
            if (confirmPending) {
                firstItem = 0;
            }
            for (int item = firstItem; item < menuItemCount && drawn < visibleRows; item++) {
                if (item < 0 || item > hidden.length || !hidden[item]) {
                    drawn++;
                    int labelIndex = item;
                    String suffix = "";
                    // Entries 1 to 4 show an alternate label from the end of labels[2] while their
                    // setting is off: sound uses the third from last, effects the fourth from
                    // last, vibration the last, and hints the second from last.
                    if (item == 1 && !Resources.soundEnabled) {
                        labelIndex = labelCount - 3;
                    }
                    if (item == 2 && !Resources.effectsOn) {
                        labelIndex = labelCount - 4;
                    }
                    if (item == 3 && !Resources.vibrationOn) {
                        labelIndex = labelCount - 1;
                    }
                    if (item == 4 && !Resources.hintsEnabled) {
                        labelIndex = labelCount - 2;
                    }
                    // Entry 5 appends the card-back style: for difficulty above 0 its number (one
                    // higher when labels[6] has no label for level zero), for difficulty 0 the
                    // label labels[6][difficultyOffset].
                    if (item == 5) {
                        int shownLevel = difficulty;
                        if (!hasLevelZero()) {
                            shownLevel++;
                        }
                        if (difficulty > 0) {
                            suffix = new StringBuffer().append("").append(shownLevel).toString();
                        } else {
                            suffix = labels[6][difficulty + difficultyOffset];
                        }
                    }
                    graphics.setColor(0);
                    String text = new StringBuffer().append(labels[2][labelIndex]).append(suffix).toString();
                    if (confirmPending) {
                        text = messageText;
                    }
                    // The outline draws the text eight times at one pixel offsets in black, or
                    // four times with no diagonals when crossOutline is set, before the text
                    // itself.
                    if (fullRedraw && outlineText) {
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                if ((dx != 0 || dy != 0) && (!crossOutline || dx == 0 || dy == 0)) {
                                    GameContext.font.drawString(graphics, text,
                                            (this.width >> 1) - (GameContext.font.stringWidth(text) >> 1) + dx, rowY + dy, 20);
                                }
                            }
                        }
                    }
                    if (item == selectedIndex && !confirmPending) {
                        graphics.setColor(selectionColor);
                        graphics.fillRect(boxX - 7 + inset, rowY - 1, boxWidth + 7 + 7 - inset - inset, rowHeight - 1);
                        graphics.setColor(highlightColor);
                        graphics.fillRect(boxX - 7 + inset, rowY - 1, boxWidth + 7 + 7 - inset - inset, rowHeight >> 1);
                        graphics.setColor(0);
                        graphics.drawRect(boxX - 7 + inset, rowY - 2, boxWidth + 7 + 7 - 1 - inset - inset, rowHeight);
                    }
                    graphics.setColor(GameContext.textColor);
                    GameContext.drawMenuText(graphics, GameContext.font, text, (this.width >> 1) - (boxWidth >> 1), 0, boxWidth,
                            height, item == selectedIndex, this.width >> 1,
                            rowY + (rowHeight - (GameContext.font.getHeight() - GameContext.font.descent + 2) >> 1), 17);
                    // A touch held over another row moves the focus there, setting both focusIndex
                    // and the local copy so the highlight follows in the same frame.
                    if (isPointerIn(boxLeft, rowY - 2 + 2, boxOuterWidth, rowHeight) && item != selectedIndex && !confirmPending) {
                        focusIndex = selectedIndex = item;
                    }
                    if (isDragReleasedIn(boxLeft, rowY - 2 + 2, boxOuterWidth, rowHeight)) {
                        clicked = true;
                        if (item != selectedIndex && !confirmPending) {
                            focusIndex = selectedIndex = item;
                        }
                        // The released row acts as 4 when the tap was on the left half of the
                        // screen and as 5 otherwise; navigateMenu selects the entry for either.
                        if (pointerX < this.width >> 1) {
                            handleKey(52);
                        } else {
                            handleKey(53);
                        }
                    }
                    rowY += rowHeight;
                }
            }
            graphics.setColor(savedColor);
            // fullRedraw is cleared so the dimming and outlines are drawn once per request, not
            // every frame.
            fullRedraw = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Starts the link's session and blocks, polling every 7 ms. It ends when the link reports
     * status 1 with success, when the player presses # or the −7 key (which disconnects and clears
     * the message), or when the status is −1. While the link asks for it, the screen is repainted
     * with a 33 ms pause. Returns the link's success flag.
     */
    public final boolean waitForSession() {
        if (!demoMode) {
            return false;
        }
        if (!config.disabled && config.connection != null) {
            config.finished = false;
            config.status = 0;
            config.start();
            if (!config.finished) {
                if (isOnlineMode && helper != null) {
                    helper.keyCode = 0;
                    helper.needsRepaint = true;
                    helper.keyHeld = false;
                } else {
                    clearKeys();
                }
                while (true) {
                    try {
                        Thread.sleep(7L);
                    } catch (Exception e) {}
                    if (config.status == 1 && config.success) {
                        if (isOnlineMode && helper != null) {
                            helper.keyCode = 0;
                            helper.needsRepaint = true;
                            helper.keyHeld = false;
                            break;
                        }
                        clearKeys();
                        break;
                    }
                    int key = this.lastKey;
                    if (isOnlineMode && helper != null) {
                        key = helper.keyCode;
                    }
                    if (key == 35 || key == -7) {
                        disconnect();
                        setMessage(-1);
                        return false;
                    }
                    if (config.status == -1) {
                        return false;
                    }
                    if (config.needsRepaint) {
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(33L);
                        } catch (Exception e) {}
                    }
                }
            }
        }
        return config.success;
    }

    /**
     * When neither slot holds side 1 and the active side is the second slot, the two slots trade
     * places so the active side comes first.
     */
    private final void swapSides() {
        if (firstSide != 1 && secondSide != 1 && activeSide == secondSide) {
            secondSide = firstSide;
            firstSide = activeSide;
        }
    }

    /**
     * Takes pendingSide as the active side when one is set, moves the turn on once (twice when the
     * active side holds no cards), sets the bout's two sides again with cycleSlots and records the
     * side in lastSide.
     */
    private final void applyPendingSide() {
        if (pendingSide > 0) {
            activeSide = pendingSide;
        }
        pendingSide = 0;
        advanceSide();
        if (cellCounts[activeSide] <= 0) {
            advanceSide();
        }
        cycleSlots(true);
        lastSide = activeSide;
        swapSides();
    }

    // Mirrors the board: remaps cell sides and positions and swaps the two players' data.
    private final void flipBoard() {
        for (int i = 0; i < cellCount; i++) {
            // flipIndex swaps sides 1 and 2 in the zone rows, so the cards the sender held are now
            // the other side's, as seen from here.
            cellGrid[2][i] = flipIndex(cellGrid[2][i]);
            cellGrid[3][i] = flipIndex(cellGrid[3][i]);
            cellGrid[8][i] = flipIndex(cellGrid[8][i]);
            // Table cards are rescaled from the sender's screen (prevWidth, prevHeight and the old
            // cell size) to this one, then mirrored top to bottom within the play area of height −
            // cellHeight − 4. With an area of 200 a centre at 50 lands at 100 − (50 − 100) = 150.
            if (cellGrid[2][i] == boardZone || cellGrid[3][i] == boardZone) {
                int centerX = cellGrid[4][i] + (oldCellWidth >> 1);
                int centerY = cellGrid[5][i] + (oldCellHeight >> 1);
                int scaledX = centerX * width / prevWidth;
                int scaledY = centerY * (height - cellHeight - 4) / (prevHeight - oldCellHeight - 4);
                int areaHeight;
                int mirroredY = ((areaHeight = height - cellHeight - 4) >> 1) - (scaledY - (areaHeight >> 1));
                cellGrid[4][i] = scaledX - (cellWidth >> 1);
                cellGrid[5][i] = mirroredY - (cellHeight >> 1);
            }
        }
        activeSide = flipIndex(activeSide);
        lastSide = flipIndex(lastSide);
        startSide = flipIndex(startSide);
        // The zone counts move with the sides: the count at index i goes to flipIndex(i).
        int[] counts = new int[cellCounts.length];
        for (int i = 0; i < cellCounts.length; i++) {
            counts[flipIndex(i)] = cellCounts[i];
        }
        cellCounts = counts;
        // The first two result counters trade places too, so each side's counter stays with that
        // side.
        byte first = codeBytes[0];
        codeBytes[0] = codeBytes[1];
        codeBytes[1] = first;
        // On the result screen the wipe to the next game runs only when side 1 is the active side.
        if (autoPlay && activeSide == 1) {
            startAutoPlay();
        }
        if (autoPlay && activeSide != 1) {
            stopAutoPlay();
        }
    }

    // Compares two characters, optionally ignoring case for Latin and Cyrillic letters.
    private static boolean charsMatch(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (ignoreCase) {
            // 'A' (65) matches 'a' (97) because 65 − 65 equals 97 − 97; the Cyrillic checks pair
            // U+0410 to U+042F with U+0430 to U+044F in the same way.
            if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && first - 65 == second - 97) {
                return true;
            }
            if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && first - 97 == second - 65) {
                return true;
            }
            if (first >= '\u0410' && first <= '\u042f' && second >= '\u0430' && second <= '\u044f' && first - 1040 == second - 1072) {
                return true;
            }
            if (first >= '\u0430' && first <= '\u044f' && second >= '\u0410' && second <= '\u042f' && first - 1072 == second - 1040) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps message row messageIndex + 60 into messageLines. A negative index clears the message.
     * pendingKey always records the index, even when it is negative.
     */
    public final void setMessage(int messageIndex) {
        // The two arrow images load on the first call only; one that fails to load stays null.
        if (arrowImages == null) {
            arrowImages = new Image[2];
            for (int j = 0; j < arrowImages.length; j++) try {
                arrowImages[j] = Resources.loadImage("/bt" + j + ".png");
            } catch (Exception ignored) {
            }
        }
        pendingKey = messageIndex;
        if (messageIndex < 0) {
            messageLines = null;
            return;
        }
        int labelRow = messageIndex + 60;
        byte margin = 4;
        try {
            // margin is sprite 64's width from cellData when that table is loaded, otherwise 4.
            margin = cellData[2][64];
        } catch (Exception ignored) {
        }
        try {
            // The wrap width is the smaller of (width − 4 − arrow width) and (width − 4 − margin),
            // less another 4 and the margin: 240 wide with a 16 pixel arrow and margin 4 gives
            // 220, then 212.
            int maxWidth = width - 4;
            if (arrowImages != null && arrowImages[0] != null) maxWidth -= arrowImages[0].getWidth();
            if (maxWidth > (width - 4) - margin) maxWidth = (width - 4) - margin;
            messageLines = Resources.textReader.wrapText(labels[labelRow][0], GameContext.font, (maxWidth - 4) - margin, true);
        } catch (Exception ignored) {
            messageLines = null;
        }
    }

    /**
     * Loads the sprite table "cc" once, seven bytes per sprite, stored transposed so
     * cellData[k][j] is field k of sprite j: 0 and 1 the source offset, 2 and 3 width and height,
     * 6 the sheet, as drawSprite reads them. Rows are data.length + 2 long, so a sprite index
     * beyond spriteCount reads zeros.
     */
    private final void loadCellData() {
        if (cellData != null) return;
        byte[] data = Resources.textReader.readBytes("cc", -1);
        spriteCount = data.length / 7;
        cellData = new byte[7][data.length + 2];
        int i = 0;
        for (int j = 0; j < spriteCount; j++)
            for (int k = 0; k < 7; k++) {
                cellData[k][j] = data[i];
                i++;
            }
    }

    private final void loadPageTable() {
        pageTable = readTable("cp");
    }

    /**
     * Same transposed layout as cellData, but as shorts. Fields 0 to 3 (offset, width, height) are
     * read unsigned and fields 4 to 6 keep their sign, so drawSpriteFrame's offsets in rows 4 and
     * 5 can be negative. A partial record at the end stops the loop.
     */
    private static short[][] readTable(String name) {
        byte[] data = Resources.textReader.readBytes(name, -1);
        int rows = data.length / 7;
        short[][] table = new short[7][rows];
        int pos = 0;
        try {
            for (int row = 0; row < rows; row++)
                for (int col = 0; col < 7; col++) {
                    table[col][row] = data[pos];
                    if (col >= 0 && col <= 3 && table[col][row] < 0) table[col][row] = (short) (table[col][row] + 256);
                    pos++;
                    if (pos >= data.length) return table;
                }

            return table;
        } catch (Exception ignored) {
        }
        return table;
    }

    // Writes a hex-normalized key over the tail of the session token.
    private static void applyHexKey(String s) {
        if (config != null && s != null && s.length() > 0) {
            char[] chars = new char[s.length()];
            for (int i = 0; i < chars.length; i++) {
                // Each char is forced into lowercase hex: below '0' becomes '0', 'A' to 'F' become
                // 'a' to 'f', anything above 'f' becomes 'f', and anything left between '9' and
                // 'a' becomes 'a'. So "z9" gives "f9".
                int ch = s.charAt(i);
                if (ch < 48) ch = 48;
                if (ch >= 65 && ch <= 70) ch = (ch - 65) + 97;
                if (ch > 102) ch = 102;
                if (ch > 57 && ch < 97) ch = 97;
                chars[i] = (char) ch;
            }

            String key = new String(chars);
            if (key.length() > 32) key = key.substring(0, 32);
            // The key replaces the same number of chars at the end of the token, at most 32.
            config.token = config.token.substring(0, config.token.length() - key.length()) + key;
        }
    }

    public final void applyDefaultKey() {
        applyHexKey("f109");
    }

    /**
     * Loads a background picture /sil<n>.png into background2, starting from a random n of 0 to 3
     * the first time, and scales it to the canvas size. After a success backgroundIndex moves on
     * by one, so the next call takes the next picture; a missing picture falls back to /sil0.png
     * once and then gives up.
     */
    public final void loadBackground() {
        try {
            if (background2 != null) {
                background2 = null;
            }
            if (backgroundIndex < 0) {
                backgroundIndex = Math.abs(random.nextInt() % 4);
            }
            while (background2 == null) {
                try {
                    background2 = Resources.tryLoadImage("/sil" + backgroundIndex + ".png");
                } catch (Exception ignored) {
                }
                if (background2 == null) {
                    if (backgroundIndex == 0) {
                        break;
                    }
                    backgroundIndex = 0;
                } else {
                    backgroundIndex++;
                }
            }
        } catch (OutOfMemoryError ignored) {
        }
        if (background2 != null) {
            try {
                // copyImage and then scaleImage each run in their own OutOfMemoryError guard, so
                // an image that cannot be copied or scaled is kept as it was.
                background2 = Resources.copyImage(background2);
            } catch (OutOfMemoryError ignored) {
            }
            try {
                if (background2.getWidth() != width || background2.getHeight() != height) {
                    background2 = Resources.scaleImage(background2, 0, 0, background2.getWidth(), background2.getHeight(),
                            width, height, 0, false, true);
                }
                return;
            } catch (OutOfMemoryError ignored) {
                return;
            }
        }
    }

    private final void loadPieceAssets() {
        if (pageTable == null) loadPageTable();
        if (pieceImages == null) pieceImages = loadImages(pieceImages, "p", 8);
    }

    /**
     * Fills only slots that are still null, so a second call retries the loads that failed.
     */
    private static Image[] loadImages(Image[] images, String prefix, int count) {
        if (images == null) images = new Image[count];
        for (int j = 0; j < images.length; j++) try {
            if (images[j] == null) images[j] = Resources.loadImage(Resources.imagePath(prefix + j + ".png"));
        } catch (Exception ignored) {
        }
        return images;
    }

    /**
     * Puts all 36 cards into the deck (zone 4) in order: columns 0 to 8 hold ranks 0 to 8 of suit
     * 0, the next nine suit 1, up to suit 3. All of them sit at, and head for, the deck's spot
     * baseX, baseY.
     */
    private final void resetCells() {
        cellCounts[0] = 0;
        cellCounts[1] = 0;
        cellCounts[2] = 0;
        cellCounts[3] = 0;
        cellCounts[4] = 36;
        cellCounts[5] = 0;
        cellCounts[6] = 0;
        cellCounts[7] = 0;
        byte col = 0;
        byte row = 0;
        for (int i = 0; i < cellCount; i++) {
            cellGrid[0][i] = row;
            cellGrid[1][i] = col;
            cellGrid[2][i] = 4;
            cellGrid[3][i] = 4;
            cellGrid[4][i] = baseX;
            cellGrid[5][i] = baseY;
            cellGrid[8][i] = 4;
            cellGrid[9][i] = 0;
            col++;
            if (col > 8) {
                col = 0;
                row++;
            }
            if (row > 3) row = 0;
        }
    }

    /**
     * Reloads the background and the logo and restarts the loading run: currentTick goes to 0 and
     * minWait to baseTick + 1. hasBackground records whether drawBackground has a picture to draw.
     */
    public final void restart() {
        // With resourcesReady the first eight sheets are dropped first to make room for the
        // pictures.
        if (resourcesReady) clearFrameCache();
        try {
            loadBackground();
            if (logoImage == null) try {
                logoImage = Resources.tryLoadImage("/il2.png");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        hasBackground = background2 != null;
        currentTick = 0;
        minWait = baseTick + 1;
    }

    /**
     * Builds the tip screen's line: each name cut by lastLine, quoted, joined by " vs " and
     * wrapped to the screen width less three spaces. Without both names, infoLines keeps its
     * value.
     */
    private final void buildTitleLines() {
        String quote = new StringBuffer().append("").append('"').toString();
        if (leftName != null && rightName != null) {
            infoLines = Resources.textReader.wrapText(new StringBuffer().append(quote).append(lastLine(leftName)).append(quote)
                    .append(" vs ").append(quote).append(lastLine(rightName)).append(quote).toString(), GameContext.font,
                    width - GameContext.font.stringWidth("   "), true);
        }
    }

    /**
     * Loads the sheet /l<i>.png for every slot that is null and not yet marked missing; a failed
     * load sets levelMissing so that sheet is not tried again.
     */
    private final void loadLevelImages() {
        loadCellData();
        if (levelImages == null) {
            levelImages = new Image[levelImageCount];
        }
        for (int i = 0; i < levelImages.length; i++) {
            if (levelImages[i] == null && !levelMissing[i]) {
                try {
                    levelImages[i] = Resources.loadImage(new StringBuffer().append("/l").append(i).append(".png").toString());
                } catch (Exception ignored) {
                }
                if (levelImages[i] == null) {
                    levelMissing[i] = true;
                }
            }
        }
    }

    /**
     * Loads con1 and con2 into slots 0 and 1 on every call; initSprites hands them on as
     * statusIcons.
     */
    private final void loadConnectionImages() {
        if (connectionImages == null) {
            connectionImages = new Image[2];
        }
        for (int i = 0; i < connectionImages.length; i++) {
            try {
                connectionImages[i] = Resources.loadImage(new StringBuffer().append("/con").append(i + 1).append(".png").toString());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads "tlkm" into three rows. Normally each record is three unsigned bytes; when the length
     * is not a multiple of three, records are four bytes with the first field a big-endian
     * two-byte value. A 12 byte file gives four 3-byte records; a 10 byte file gives two 4-byte
     * records and leaves 2 bytes unread.
     */
    private final void loadTableData() {
        if (tableData != null) return;
        byte[] data = Resources.textReader.readBytes("tlkm", -1);
        int i = data.length / 3;
        boolean flag = false;
        if (i * 3 != data.length) {
            i = data.length / 4;
            flag = true;
        }
        tableData = new int[3][i];
        int j = 0;
        for (int k = 0; k < tableData[0].length; k++) for (int l = 0; l < tableData.length; l++) {
            tableData[l][k] = unsignedByte(data[j]);
            j++;
            if (l == 0 && flag) {
                tableData[l][k] = tableData[l][k] * 256 + unsignedByte(data[j]);
                j++;
            }
        }

    }

    public static final int backgroundColor;
    public static final int secondaryColor;
    public int cursorRow;
    public static int currentPage;
    public int stepSize;
    public boolean wipeRunning;
    public long lastTick;
    public static boolean needsRepaint;
    public int counter;
    public int timer;
    public boolean loaded;
    public byte[][] levelData;
    public boolean running;
    public int itemCount;
    /**
     * The in-game menu's focused entry, moved by navigateMenu and by touches in drawMenu.
     */
    public int focusIndex;
    public boolean inMenu;
    /**
     * Set by a first select of entries 6 to 10; a second select acts. While it is set, 2 and 8 do
     * nothing and the menu key only clears it.
     */
    public boolean confirmPending;
    public boolean redrawAll;
    public boolean moveRight;
    public boolean moveFlag;
    public boolean dirty;
    public int cursorWidth;
    public int cursorHeight;
    public static byte savedMode;
    public static byte savedColor;
    public boolean hasSave;
    public boolean bossMode;
    public String[] menuLabels;
    public String[] hintStrings;
    public int introStep;
    public boolean hasMenu;
    public boolean helpPending;
    public static int itemKindA;
    public static int difficultyLevel;
    public static int pieceCount;
    public static int itemKindB;
    public int flashAlpha;
    public int flashColor;
    public int flashFill;
    public int flashHeight;
    public int anchorX;
    public int flashY;
    public int frameCount;
    public boolean actionPending;
    public int areaHeight;
    public boolean canInteract;
    public Image overlayImage;
    public int overlayY;
    public boolean waitingInput;
    public int speed;
    public boolean canPlay;
    public boolean canRestart;
    public int cols;
    public int actionCode;
    /**
     * True once the thread has handled the current key. keyReleased then clears actionCode; a
     * release before that sets keyPending instead, so the key still acts once.
     */
    public static boolean isSelected;
    public boolean keyPending;
    /**
     * True from a press until the key has acted once; run() then waits resumeSleepTime before a
     * repeat instead of normalSleepTime, and a new press ends a wait that is running.
     */
    public boolean isArmed;
    public boolean cursorMoved;
    public int bonus;
    /**
     * Stage count for the current mode: rowCount in the three-side game, screenMode otherwise, or
     * stageCount when that is 0 or less (setupGrid). randomDelay, tryComputerMove and the level
     * cap in updateGameLogic divide by it.
     */
    public static int bestStage;
    public static byte playerTwoMark;
    /**
     * Set while the menu screen (helper) runs instead of the game: keyPressed, keyReleased,
     * paintFrame and run() all hand over to helper while it is set.
     */
    public static boolean isOnlineMode;
    public static boolean hidden;
    public boolean canPause;
    public static String nameLeft;
    public static int launchCount;
    public boolean isOver;
    public static boolean hasNoStrip;
    public long inputTime;
    public static String hintText;
    public static int bestScore;
    /**
     * Remaining key-repeat wait in 3 ms units, since run() sleeps 3 ms per unit.
     */
    public long elapsed;
    public boolean actionDone;
    public boolean hasBonus;
    public int currentPageIndex;
    public boolean toolPending;
    public boolean canDraw;
    public int bonus2;
    public boolean isReady;
    public static int levelOffset;
    public static int hideCount;
    public static final int slotTableOffset;
    public boolean blocked;
    public static int emptyState;
    public Image cachedImage;
    public long introTime;
    public static boolean compact;
    public boolean flipped2;
    public boolean advanceFlag;
    public boolean skipTutorial;
    public static byte playerOneMark;
    public int fadeOffset;
    public int headerY;

    /**
     * Draws text lines into a new framed image just big enough for them. The lines are joined with
     * '\r' breaks and wrapped to three quarters of the screen less 4. Padding grows with screen
     * width (3 below 176, then 4, 5 from 240 and 6 from 360), and lines are 1 pixel apart, 2 from
     * 240 wide.
     */
    public final Image renderTextImage(String[] lines, BitmapFont font) {
        int ratio = 1;
        if (screenWidth >= 240) {
            ratio = 2;
        }
        String str = "";
        for (int i = 0; i < lines.length; i++) {
            str = str + lines[i];
            if (i < lines.length - 1)
                str = str + '\r';
        }
        String[] wrapped = Resources.textReader.wrapText(str, font, (screenWidth * 6 >> 3) - 4, true);
        int count = wrapped.length;
        int j = 0;
        int k = 3;
        int m = 3;
        if (screenWidth >= 176) {
            m++;
            k++;
        }
        if (screenWidth >= 240) {
            m++;
            k++;
        }
        if (screenWidth >= 360) {
            m++;
            k++;
        }
        // Text height: two 12 pixel lines with a 1 pixel gap and a descent of 2 give 2·13 − 1 − 2
        // = 23.
        int n = count * (font.getHeight() + ratio) - ratio - font.descent;
        for (int i1 = 0; i1 < count; i1++) {
            int i2 = font.stringWidth(wrapped[i1]);
            if (j < i2)
                j = i2;
        }
        Image image = Image.createImage(j + 2 * k, n + 2 * m);
        Graphics graphics = image.getGraphics();
        graphics.setColor(7519402);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(0);
        graphics.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
        int lineY = 0;
        for (int i3 = 0; i3 < count; i3++) {
            font.drawString(graphics, wrapped[i3], k, m + lineY, 20);
            lineY += font.getHeight() + ratio;
        }
        return image;
    }

    /**
     * Makes sure column unit holds a card of the side in difficultyLevel. If it does not, the
     * lowest-weight card of that side that is settled in its hand and has row 9 at 0 or below is
     * swapped into column unit, and unit is returned; with no such card, −1.
     */
    private final int findFreeUnit(int unit) {
        if (unit < 0 || cellGrid[2][unit] == difficultyLevel)
            return unit;
        int match = -1;
        int best = 100;
        for (int i = 0; i < cellCount; i++) {
            if (cellGrid[2][i] == difficultyLevel && cellGrid[3][i] == difficultyLevel && cellGrid[9][i] <= 0 && weightOf(i) < best) {
                best = weightOf(i);
                match = i;
            }
        }
        if (unit < 0 || match < 0) {
            return -1;
        }
        swapCells(unit, match);
        return unit;
    }

    /**
     * Checks for a resource "nostrp.png": when it exists and its first byte is above 32,
     * hasNoStrip is set and menu entry 4 is hidden. A missing resource leaves both unchanged
     * through the catch.
     */
    private static void loadNoStrip() {
        hasNoStrip = false;
        levelOffset = 0;
        try {
            byte[] data = Resources.textReader.readBytes("nostrp.png", -1);
            if (data.length > 0 && data[0] != 0 && data[0] > 32) {
                hasNoStrip = true;
                hiddenOptions[4] = true;
            }
            if (launchCount == 0 && isDemoMode())
                launchCount++;
        } catch (Exception error) {
        }
    }

    /**
     * 发送信息
     */
    private final void sendTurnUpdate() {
        // The move passes here first, then the other side is told with 49 (pass the move), 57 (who
        // moves, who was cut in, who opened the bout) and 52 (the attack flag, the thrown-in flag
        // and the take count).
        advanceTurn();
        sendRequest(49, 0, 0, 0);
        sendRequest(57, currentPageIndex, bonus2, currentPage);
        int b = 0;
        if (hasBonus) {
            b = 1;
        }
        int c = 0;
        if (flipped2) {
            c = 1;
        }
        sendRequest(52, b, c, bonus);
    }

    /**
     * Passes the move between the bout's two sides: resumeState may first give it back to side 1,
     * then currentPageIndex switches between difficultyLevel and bestScore and the attack flag
     * flips. The player's hand is sorted again, and flipped2 clears for the new move.
     */
    private final void advanceTurn() {
        resumeState();
        actionDone = true;
        if (currentPageIndex == difficultyLevel) {
            currentPageIndex = bestScore;
        } else {
            currentPageIndex = difficultyLevel;
        }
        hasBonus = !hasBonus;
        repaint();
        checkLevelProgress();
        if (hasMenu) {
            helpPending = true;
        }
        flipped2 = false;
    }

    private final void markBusy() {
        if (busy) {
            return;
        }
        busy = true;
    }


    /**
     * Draws the result screen, which paintFrame shows while autoPlay is set. First comes a wipe:
     * vertical stripes eight pixels apart widen by one pixel per step while wipeRunning is set,
     * and after eight steps hasSave is set. On the first frame after that the rows are built once,
     * then the background, soft keys and result panel are drawn on every frame.
     */
    private final void drawIntro(Graphics graphics) {
        graphics.setClip(0, headerY, screenWidth, areaHeight);

        try {
            if (hasSave) {
                // resultsMarker records that the rows were built for this result; initLevel clears
                // it for the next game.
                if (resultsMarker == null) {
                    resultsMarker = Image.createImage(1, 1);
                    introStep = 0;
                    if (actionPending) {
                    } else {
                        canDraw = false;
                    }
                    collectGarbage();
                    restart();
                    if (demoMode) {
                        // In demo mode the labels come from the last line of nameLeft and
                        // hintText, and the hints show playerOneMark and playerTwoMark.
                        menuLabels = (new String[]{lastLine(nameLeft), lastLine(hintText)});
                        hintStrings = (new String[]{"" + playerOneMark, "" + playerTwoMark});
                    } else {
                        String s5 = nameLeft;
                        if (s5 == null) {
                            // Without a name, buildMessages returns the records text, and lastLine
                            // takes the name of its last entry.
                            s5 = buildMessages();
                        }
                        // The three-side game shows a third row; the hint strings are the three
                        // result counters read unsigned.
                        if (compact) {
                            menuLabels = (new String[]{lastLine(s5), labels[4][4], labels[4][5]});
                        } else {
                            menuLabels = (new String[]{lastLine(s5), labels[4][4]});
                        }
                        hintStrings = (new String[]{"" + unsignedByte(codeBytes[0]),
                                "" + unsignedByte(codeBytes[1]),
                                "" + unsignedByte(codeBytes[2])});

                    }
                }
                drawBackground(graphics);
                // run() sets bossMode 777 ms after the wipe ends; only then does the left soft key
                // get label 59, and before that both keys show 74.
                if (bossMode) {
                    GameContext.drawSoftKeys(graphics, 59, 74, !hasBackground);
                } else {
                    GameContext.drawSoftKeys(graphics, 74, 74, !hasBackground);
                }
                drawInfoPanel(graphics);
                if (cachedImage != null) {
                    cachedImage = null;
                }
            }
            // A tap anywhere on the result screen acts as 5, which handleInput takes as going on
            // to the next game.
            if (isDragReleasedIn(0, 0, screenWidth, screenHeight))
                handleKey(53);
            if (!hasSave) {
                // Wipe-in of vertical stripes before the intro screen appears
                graphics.setColor(backgroundColor);
                int i = 0;
                if (actionPending) {
                } else {
                    for (int j = 0; j < screenWidth; j += 8)
                        graphics.fillRect(j, 0, introStep, screenHeight);
                }

                if (wipeRunning) {
                    introStep += 1;
                }
                // introStep above 8 means the stripes have filled their eight pixel gaps;
                // introTime starts the 777 ms wait in run().
                if (introStep > 8) {
                    introTime = System.currentTimeMillis();
                    hasSave = true;
                    canDraw = true;
                }
            }
        } catch (Exception error) {
        }
    }

    /**
     * Fills translucently when the display blends colours, otherwise with drawDither's lines;
     * empty or fully transparent areas draw nothing.
     */
    private void drawFlash(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        if (width <= 0 || height <= 0 || alpha <= 0) {
            return;
        }
        if (!checkPixelSupport()) {
            drawDither(graphics, x, y, width, height, color, alpha);
        } else {
            BaseCanvas.fillTranslucent(graphics, x, y, width, height, color, alpha);
        }
    }

    // Approximates a translucent fill with a grid of diagonal lines
    private static void drawDither(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        if (width <= 0 || height <= 0 || alpha <= 0) {
            return;
        }
        try {
            // The area is cut to the current clip first, and the clip is restored at the end.
            int i = graphics.getClipX();
            int j = graphics.getClipY();
            int k = graphics.getClipWidth();
            int m = graphics.getClipHeight();

            int i1 = x;
            int i2 = y;
            if (i1 < i) {
                width -= i - i1;
                i1 = i;
            }
            if (i2 < j) {
                height -= j - i2;
                i2 = j;
            }
            if (i1 + width > i + k) {
                width = i + k - i1;
            }
            if (i2 + height > j + m) {
                height = j + m - i2;
            }
            if (width <= 0 || height <= 0 || x < -width) {
                return;
            }
            graphics.setClip(i1, i2, width, height);
            x = i1;
            y = i2;
            int n = 0;
            int i3 = 0;
            // The parity of x and y picks the first line: when exactly one of them is odd, lines
            // start one pixel later, so the pattern lines up with areas drawn by other calls.
            if (((x == x >> 1 << 1 ? 0 : 1) ^ (y == y >> 1 << 1 ? 0 : 1)) != 0) {
                n++;
                i3++;
            }
            // d1, the shorter side, is how far each 45 degree line runs inside the clip.
            int d1 = width;
            if (width > height) {
                d1 = height;
            }
            graphics.setColor(color);
            for (int d2 = x + n; d2 < x + width; d2 += 2) {
                graphics.drawLine(d2, y, d2 + d1, y + d1);
            }

            for (int d3 = y + i3; d3 < y + height; d3 += 2) {
                graphics.drawLine(x, d3, x + d1, d3 + d1);
            }

            graphics.setClip(i, j, k, m);
        } catch (Exception error) {
        }
    }

    /**
     * Draws the background picture at the top left, or fills the screen with backgroundColor when
     * there is none.
     */
    public final void paintBackground(Graphics graphics) {
        graphics.setColor(backgroundColor);
        if (background2 != null) {
            graphics.drawImage(background2, 0, 0, 20);
        } else {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws a fading flash: blended when the display supports it, otherwise solid while alpha is
     * above 127 and dither lines below that. Each call takes 80 off flashAlpha, so from 255 it
     * shows at 255, 175, 95 and 15, then stops.
     */
    private final void drawFlashOverlay(Graphics graphics) {
        if (flashAlpha <= 0) {
            return;
        }
        try {
            if (checkPixelSupport()) {
                // The rectangle is x anchorY, y flashY, width anchorX and height flashHeight, in
                // that order.
                BaseCanvas.fillTranslucent(graphics, anchorY, flashY, anchorX, flashHeight, flashFill, flashAlpha);
            } else {
                int i = graphics.getColor();
                graphics.setColor(flashFill);
                if (flashAlpha > 127) {
                    graphics.fillRect(anchorY, flashY, anchorX, flashHeight);
                } else {
                    drawDither(graphics, anchorY, flashY, anchorX, flashHeight, flashFill, flashAlpha);
                }
                graphics.setColor(i);
            }
        } catch (Exception error) {
        }
        flashAlpha -= 80;
    }

    /**
     * In a link game: if the link is not busy, shows message 1 and shuts the link down, returning
     * true; if it is busy, shows message 5 and returns false. Outside a link game it returns
     * false.
     */
    public final boolean tryExit() {
        if (!demoMode) {
            return false;
        }
        if (!config.busy) {
            setMessage(1);
            config.active = false;
            config.remote = null;
            config.pending = null;
            config.closed = true;
            config.close();
            return true;
        }
        setMessage(5);
        return false;
    }

    /**
     * Blocks for about 580 ms, repainting each 7 ms while flashColor moves from white toward black
     * as a grey level n = 255*remaining/777.
     */
    private final void fadeIn() {
        flashColor = 16777215;
        long l1 = 777L;
        long l2 = System.currentTimeMillis();
        long l3 = l2 + l1;
        while (l2 < l3) {
            repaint();
            serviceRepaints();
            l2 = System.currentTimeMillis();
            try {
                Thread.sleep(7L);
                int n = 255 * (int) (l3 - l2) / 777;
                if (n < 0) {
                    n = 0;
                }
                if (n > 255) {
                    n = 255;
                }
                // Leaves the loop once n falls below 64, so grey levels under 64 are never shown.
                if (n < 64) {
                    break;
                }
                flashColor = 65536 * n + 256 * n + n;
            } catch (Exception error) {
                break;
            }
        }
        // −1 switches paintFrame's full-screen fill off again.
        flashColor = -1;
    }

    public static void resetMenu() {
        isOnlineMode = false;
    }

    /**
     * Shows this canvas and starts the game thread; a second call would throw, since a Thread
     * starts only once.
     */
    public final void startGame() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        running = true;
        thread.start();
    }

    /**
     * Frames the computer waits between moves, which updateState multiplies by 33 ms: 2 +
     * 5·level/bestStage plus a random 0 to one less than that. At level 3 of 9: 2 + 15/9 = 3, so 3
     * to 5 frames, 99 to 165 ms.
     */
    private final int randomDelay() {
        int v = 2 + 5 * Resources.level / bestStage + Math.abs(random.nextInt() % (2 + 5 * Resources.level / bestStage));
        if (v < 1) {
            v = 1;
        }
        return v;
    }



    /**
     * Sets the bout's two sides from the leader in currentPageIndex. Leader 1 gives bestScore 1
     * and difficultyLevel 2, or 3 in the three-side game when 2 has no cards; leader 2 gives
     * difficultyLevel 2 and bestScore 3, or 1 when 3 has no cards; leader 3 gives difficultyLevel
     * 3 and bestScore 1, or 2 when 1 has no cards. The replacements only apply with skipEmpty.
     */
    private final void cycleSlots(boolean skipEmpty) {
        if (currentPageIndex == 1) {
            bestScore = currentPageIndex;
            difficultyLevel = itemKindB;
            if ((cellCounts[difficultyLevel] <= 0) && (skipEmpty) && (compact)) {
                difficultyLevel = itemKindA;
            }
        }
        if (currentPageIndex == itemKindB) {
            difficultyLevel = currentPageIndex;
            bestScore = itemKindA;
            if ((cellCounts[bestScore] <= 0) && (skipEmpty)) {
                bestScore = 1;
            }
        }
        if (currentPageIndex == itemKindA) {
            difficultyLevel = currentPageIndex;
            bestScore = 1;
            if ((cellCounts[bestScore] <= 0) && (skipEmpty)) {
                bestScore = itemKindB;
            }
        }
    }


    /**
     * MIDP calls this when the canvas leaves the screen. It drops held keys here and in the menu
     * screen, opens the in-game menu if a game is showing, and closes the sound. hideCount 1 lets
     * showNotify and resetSession tell a later return from this hide.
     */
    public final void hideNotify() {
        hidden = true;
        try {
            hideCount = 1;
            actionCode = 0;
            isSelected = true;
            keyPending = false;
            // The nested try keeps a null helper from skipping the menu and session steps after it.
            try {
                helper.keyCode = 0;
                helper.keyIdle = true;
                helper.keyHeld = false;
            } catch (Exception innerError) {
            }
            if (!isOnlineMode && !inMenu) {
                inMenu = true;
                confirmPending = false;
            }
            closeSound();
        } catch (Exception error) {
        }
        super.hideNotify();
    }

    public static final String gameTitle() {
        return "aaaaaaaa";
    }

    // Reads a 16-bit big-endian value from the current slot's table
    public static final int readSlotValue(int index) {
        // Row profileIndex − 1, 20 bytes per row: index 3 in row 0 reads bytes 2054 and 2055.
        int slot = profileIndex - 1;
        int offset = slotTableOffset + slot * 20 + index * 2;
        int high;
        if ((high = Resources.data[offset]) < 0) {
            high += 256;
        }
        int low;
        if ((low = Resources.data[offset + 1]) < 0) {
            low += 256;
        }
        return high * 256 + low;
    }

    /**
     * Moves the turn to the next side, wrapping after playerCount back to 1: with two sides it
     * goes 1, 2, 1.
     */
    private final void advanceSide() {
        currentPageIndex += 1;
        if (currentPageIndex > playerCount) {
            currentPageIndex = 1;
        }
    }

    public final void drawStage(Graphics graphics) {
        if (this.helper != null) {
            this.helper.paint(graphics);
        }
    }

    public final void tickStage() {
        this.helper.tick();
    }

    private static byte toSignedByte(int value) {
        int j = value;
        if (value > 127) {
            j = value - 256;
        }
        return (byte) j;
    }

    /**
     * MIDP key callback. It maps the code, wakes the game from a hide, and lets the engine's
     * dialog, the pad handler and then the menu screen take the key first. Otherwise −1 to −4
     * become 2, 8, 4 and 6, −5 and −6 become 5, −7 becomes the menu key, and the result is stored
     * in actionCode for the thread.
     */
    public final void keyPressed(int keyCode) {
        try {
            keyCode = BaseCanvas.mapKey(keyCode);
        } catch (Exception error) {
        }
        resetSession();
        paused = false;
        hidden = false;
        if (GameEngine.handleKeyPressed(keyCode)) {
            return;
        }
        if (PadHandler.handleKeyPressed(keyCode)) {
            return;
        }
        if (isOnlineMode) {
            if (helper != null) {
                helper.keyPressed(keyCode);
            }
            return;
        }
        if (keyCode == -1) {
            keyCode = 50;
        }
        if (keyCode == -2) {
            keyCode = 56;
        }
        if (keyCode == -3) {
            keyCode = 52;
        }
        if (keyCode == -4) {
            keyCode = 54;
        }
        if ((keyCode == -6) || (keyCode == -5)) {
            keyCode = 53;
        }
        if (keyCode == -7) {
            keyCode = cursorRow;
        }
        // 5, *, 0, the menu key and any key in the menu act once (canPlay); other keys repeat
        // while held (canRestart), which run() honours.
        if ((keyCode == 53) || (keyCode == 42) || (keyCode == 48) || (keyCode == cursorRow) || (inMenu)) {
            canPlay = true;
            canRestart = false;
        } else {
            canRestart = true;
            canPlay = false;
        }
        isSelected = false;
        actionCode = keyCode;
        // A key press uses up any touch in progress, so a touch and a key never both act in the
        // same frame.
        resetInput();
        isArmed = true;
        elapsed = 0L;
    }

    /**
     * Injects an action as if its key had been pressed and already released, so it is consumed on
     * the next input pass; the touch that raised it is used up.
     */
    private final void handleKey(int action) {
        // A banner on screen is dropped first, and fadeOffset −16 records that it was dismissed.
        if (cachedImage != null) {
            cachedImage = null;
            fadeOffset = -16;
        }
        isSelected = false;
        actionCode = action;
        keyPending = true;
        isArmed = true;
        elapsed = 0L;
        canPlay = true;
        resetInput();
    }

    /**
     * If the thread already handled the key (isSelected), the key stops here. Otherwise keyPending
     * lets it act once and then clears it, so a quick tap between two loop turns is not lost.
     */
    public final void keyReleased(int keyCode) {
        if (GameEngine.handleKeyReleased()) {
            return;
        }
        if (PadHandler.handleKeyReleased()) {
            return;
        }
        if (isOnlineMode) {
            if (helper != null) {
                helper.keyReleased();
            }
            return;
        }
        if (isSelected) {
            actionCode = 0;
            elapsed = 0L;
        } else {
            keyPending = true;
        }
        isArmed = false;
        elapsed = 0L;
    }

    /**
     * Drops the current key as if it had been handled.
     */
    private final void clearKeys() {
        actionCode = 0;
        isSelected = true;
        keyPending = false;
    }

    /**
     * Handles a key while the in-game menu is open. 2 and 8 move the focus up and down, skipping
     * hidden entries and, in a link game, the disabled ones, and wrap at the ends; 4, 5 and 6 all
     * act on the focused entry.
     */
    private final void navigateMenu() {
        canInteract = false;
        // While a confirmation is pending, 2 and 8 do nothing and the entry stays as it is.
        if (!(confirmPending) || ((actionCode != 50) && (actionCode != 56))) {
            switch (actionCode) {
                case 50:
                    focusIndex -= 1;
                    while (demoMode) {
                        if (focusIndex >= 0 && focusIndex < disabledOptions.length && disabledOptions[focusIndex]) {
                            focusIndex -= 1;
                        } else {
                            break;
                        }
                    }
                    while (focusIndex >= 0 && focusIndex < hiddenOptions.length && hiddenOptions[focusIndex]) {
                        focusIndex -= 1;
                    }
                    if (focusIndex >= 0) {
                        break;
                    }
                    // Going up past entry 0 wraps to the last entry.
                    focusIndex = (itemCount - 1);

                    break;
                case 56:
                    focusIndex += 1;
                    while (demoMode) {
                        if (focusIndex >= 0 && focusIndex < disabledOptions.length && disabledOptions[focusIndex]) {
                            focusIndex += 1;
                        } else {
                            break;
                        }
                    }
                    while (focusIndex >= 0 && focusIndex < hiddenOptions.length && hiddenOptions[focusIndex]) {
                        focusIndex += 1;
                    }
                    if (focusIndex < itemCount) {
                        break;
                    }
                    // Going down past the last entry wraps to entry 0.
                    focusIndex = 0;
                    return;
                case 52:
                case 53:
                case 54:
                    isReady = true;
                    switch (focusIndex) {
                        // Entry 0 closes the menu and goes back to the game.
                        case 0:
                            inMenu = false;
                            playSound(1);
                            break;
                        // Entry 1 toggles the sound; turning it off also closes the player.
                        case 1:
                            Resources.soundEnabled = !Resources.soundEnabled;
                            if (!Resources.soundEnabled) {
                                closeSound();
                            }
                            break;
                        case 2:
                            Resources.effectsOn = !Resources.effectsOn;
                            stopSound();
                            break;
                        case 3:
                            Resources.vibrationOn = !Resources.vibrationOn;
                            stopSound();
                            break;
                        case 4:
                            Resources.hintsEnabled = !Resources.hintsEnabled;
                            stopSound();
                            break;
                        case 5:
                            changeLevel();
                            stopSound();
                            break;
                        // Entries 6 to 10 ask first and act on a second select: 6 saves and
                        // resumes, 7 starts the level again from its save, 8 clears the saved
                        // game's flag byte and deals a new game, 9 saves and fades to the menu
                        // screen, 10 saves and stops the thread.
                        case 6:
                            if (confirmPending) {
                                inMenu = false;
                                confirmPending = false;
                                saveGame();
                                inMenu = false;
                                break;
                            }
                            confirmPending = true;
                            break;
                        case 7:
                            if (confirmPending) {
                                inMenu = false;
                                confirmPending = false;
                                initLevel(false);
                                inMenu = false;
                                break;
                            }
                            confirmPending = true;
                            break;
                        case 8:
                            if (confirmPending) {
                                inMenu = false;
                                confirmPending = false;
                                // The flag byte of the slot in use is cleared, so loadState in
                                // initLevel finds no saved game.
                                Resources.lastSaveMode = 0;
                                byte[] d = Resources.data;
                                if (demoMode) {
                                    d = saveData;
                                }
                                int num = 0;
                                if (compact) {
                                    num = 1024;
                                }
                                d[8 + num] = 0;
                                initLevel(true);
                                inMenu = false;
                                break;
                            }
                            confirmPending = true;
                            break;
                        case 9:
                            if (confirmPending) {
                                inMenu = false;
                                confirmPending = false;
                                saveGame();
                                toolPending = false;
                                fadeIn();
                                openMenu();
                                return;
                            }
                            confirmPending = true;
                            break;

                        case 10:
                            if (confirmPending) {
                                inMenu = false;
                                confirmPending = false;
                                saveGame();
                                running = false;
                                return;
                            }
                            confirmPending = true;
                            break;

                    }
                    // Any entry that acted asks for the board to be drawn again.
                    canDraw = true;
                    break;
            }

        }
    }

    /**
     * Runs the key through handleInput; a key already released (keyPending) is then cleared so it
     * acts only once.
     */
    private final void processKeys() {
        handleInput();
        if (keyPending) {
            actionCode = 0;
            keyPending = false;
            elapsed = 0L;
        }
    }

    /**
     * Interprets actionCode once. In order: banners, the result screen, the * hold, the menu key
     * and the menu; then in play 4 and 6 move the hand's cursor, 2 ends an attack, 8 takes the
     * table, 5 plays the selected card, and the corner keys combine two moves.
     */
    private final void handleInput() {
        isSelected = true;
        Resources.idleTicks = 0;
        // The key that dismisses a banner does nothing else, unless the result screen is up, the
        // key is 2 while advanceFlag is set, or the key is the menu key.
        if (cachedImage != null) {
            cachedImage = null;
            fadeOffset = -16;
            if (!(!bossMode) || (actionCode == 50) && (advanceFlag)
                    || (actionCode == cursorRow)) {
            } else {
                return;
            }
        }
        // On the result screen only 5 and the menu key act. They first finish the engine's overlay
        // if one runs; otherwise they start the next game, or with skipTutorial and no pending
        // tool they open the menu screen. In a link game only 5 starts a new game.
        if (autoPlay) {
            if ((bossMode) && ((actionCode == 53) || (actionCode == cursorRow))) {
                if ((GameContext.overlayActive) && (!GameEngine.isFinished())) {
                    GameEngine.begin();
                    GameEngine.delay = 3L;
                    return;
                }
                canPause = false;
                if (demoMode) {
                    if (actionCode == 53)
                        initLevel(true);
                    return;
                }
                if (skipTutorial) {
                    if (!toolPending) {
                        openMenu();
                    } else {
                        initLevel(true);
                    }
                } else {
                    initLevel(true);
                }
            }
            return;
        }
        // * sets fireHeld, which stops play in run(); the next key clears it and does nothing
        // else.
        boolean wasHeld = fireHeld;
        if ((actionCode == 42) && (!fireHeld)) {
            fireHeld = true;
        } else {
            fireHeld = false;
            if (wasHeld) {
                return;
            }
        }
        // The menu key first cancels a pending confirmation without closing the menu.
        if ((actionCode == cursorRow) && (inMenu) && (confirmPending)) {
            confirmPending = false;
            return;
        }
        if (actionCode == cursorRow) {
            confirmPending = false;
            inMenu = (!inMenu);
            playSound(1);
        }
        if (inMenu) {
            navigateMenu();
            return;
        }
        canDraw = true;
        // 0 toggles vibration during play.
        if (actionCode == 48) {
            Resources.vibrationOn = (!Resources.vibrationOn);
            stopSound();
        }
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean fire = false;
        switch (actionCode) {
            case 52:
                left = true;
                break;
            case 54:
                right = true;
                break;
            case 50:
                up = true;
                break;
            case 56:
                down = true;
                break;
            case 53:
                fire = true;
                break;
            case 49:
                left = true;
                up = true;
                break;
            case 51:
                right = true;
                up = true;
                break;
            case 55:
                left = true;
                down = true;
                break;
            case 57:
                right = true;
                down = true;
        }
        // Moves need canInteract, which run() sets each turn, and a dealt game (blocked false).
        if ((canInteract) && (!blocked)) {
            // 4 and 6 step the hand's cursor; moveRight makes clampCursor wrap around the ends.
            if (left) {
                cols -= 1;
                inputTime = System.currentTimeMillis();
                cursorMoved = true;
                moveRight = true;
            }
            if (right) {
                cols += 1;
                inputTime = System.currentTimeMillis();
                cursorMoved = true;
                moveRight = true;
            }
            if (left || right) {
                clampCursor();
            }
            // 2, 8 and 5 act only on the player's move and while no card is sliding.
            if ((!isAnimating()) && (currentPageIndex == 1)) {
                // 2 while attacking: with advanceFlag set (the other side takes), it ends the
                // throwing-in, commits the take and passes the move, and a link game tells the
                // other side with 55. Otherwise, once a card was played this bout and none thrown
                // in since, the table is declared beaten (finishTurn), unless trySwitchTurn gives
                // the attack to the third side.
                if ((up) && (hasBonus)) {
                    if (advanceFlag) {
                        isOver = true;
                        advanceFlag = false;
                        commitScore();
                        sendTurnUpdate();
                        if (demoMode) sendRequest(55, 0, 0, 0);
                    } else if ((hasBonus) && (speed > 0) && (!flipped2) && (!trySwitchTurn())) {
                        finishTurn(1);
                    }
                }
                // 8 while defending takes the table. In a link game where the attacker may still
                // throw in (canMoveTo(2)), it declares the take with 54, shows the banner and
                // passes the move; otherwise the player takes at once through activateState(1).
                if ((down) && (!hasBonus)) {
                    if ((demoMode) && (canMoveTo(2))) {
                        sendRequest(54, 0, 0, 0);
                        loadBannerBottom();
                        sendTurnUpdate();
                        bonus = 0;
                        advanceFlag = true;
                    } else {
                        activateState(1);
                    }
                }
                // 5 plays the selected card. When that card was thrown in to a declared take and
                // the move has passed, a link game tells the other side with 56.
                if (fire) {
                    boolean wasAdvancing = (advanceFlag) && (hasBonus);
                    processMove(1);
                    if ((wasAdvancing) && (currentPageIndex != 1) && (!hasBonus) && (demoMode))
                        sendRequest(56, 0, 0, 0);
                }
            } else if ((fire) && (hasBonus) && (currentPageIndex != 1)) {
                if ((bestScore == 1) || (difficultyLevel == 1)) {
                } else {
                    if (cellCounts[emptyState] > 0) {
                        // Temporarily act as the first side, then restore the turn state
                        int m = currentPageIndex;
                        int n = bestScore;
                        int i1 = difficultyLevel;
                        currentPageIndex = 1;
                        difficultyLevel = bestScore;
                        bestScore = 1;
                        hasBonus = true;
                        processMove(1);
                        currentPageIndex = m;
                        bestScore = n;
                        difficultyLevel = i1;
                        hasBonus = true;
                        sendTurnUpdate();
                    }
                }
            }
            // An act restarts the turn clock.
            if ((up) || (down) || (fire))
                resetRound();
        }
    }

    public static final int DEFAULT_MODE;
    public int spacing;
    public int scrollX;
    public static boolean started;
    public static int pendingMode;
    public int queueLength;
    public boolean[] itemEnabled;
    public byte[] stateBuffer;
    public byte[][] layoutConfig;
    public static byte[] outQueue;
    public int selectedItem;
    public static int maxInLength;
    public static int maxOutLength;
    public boolean scrollUp;
    public boolean wrapCursor;
    public boolean scrollDown;
    public boolean scrolled;
    public int animFrame;
    public boolean flashOn;
    public boolean controlsShown;
    public boolean helpShown;
    public String[] titles;
    public String[] descriptions;
    public boolean redraw;
    public int selectedOption;
    public long lastFrameTime;
    public boolean touchControls;
    public boolean linkClosed;
    public boolean linkMode;
    public boolean remoteFinished;
    public Image stageImage;
    public boolean resetRequested;
    public static int activePlayer;
    public boolean keyLocked;
    public int cursor;
    public int keyCode;
    public boolean releasePending;
    public boolean repeatActive;
    public int scrollRow;
    public int[] columnValues;
    public int moveCount;
    public int sentLength;
    public static int stateBufferSize;
    public static int stageNumber;
    public int[][] grid;
    public static boolean keepImages;
    public boolean hasSavedGame;
    public static String playerOneName;
    public static int imageVariant;
    public boolean showHints;
    public Image[] tiles;
    public static String playerTwoName;
    public long remoteTime;
    public long repeatTime;
    public static int messageEnd;
    public static boolean touchScreen;
    public static boolean resetKeys;
    public boolean remoteReady;
    public boolean wasConnected;
    public boolean receivingState;
    public int modeOption;
    public int turnPlayer;
    public static int messageOffset;
    public int turnPhase;
    public static int messageStart;
    public long currentTime;
    public long secondStart;
    public int tenths;
    public int hours;
    public long lastTime;
    public int minutes;
    public int seconds;
    public long playTime;
    public boolean modeChanged;
    public boolean[] optionFlags;
    public boolean stateLoaded;

    /**
     * Runs every frame from tick. On touch screens the two bottom corner buttons act as 5 and #
     * while paused or while the controls are shown. resetKeys drops the held key and any touch,
     * and in a link game the other side's commands are processed here.
     */
    private final void handleTouchInput() {
        try {
            if (touchScreen) {
                touchControls = true;
            }
            if (touchControls) {
                // The buttons are a quarter of the screen wide and one font row plus 2 high,
                // unless layoutConfig gives sprite 67's width and height.
                int arrowSize = screenWidth >> 2;
                int buttonHeight = MenuScreen.font.getHeight() + 2;
                try {
                    if (layoutConfig[2][67] > 0) {
                        arrowSize = layoutConfig[2][67];
                    }
                    if (layoutConfig[3][67] > 0) {
                        buttonHeight = layoutConfig[3][67];
                    }
                } catch (Exception e) {
                }
                if (paused || controlsShown) {
                    // on-screen soft buttons act as the '5' and '#' keys
                    if (isPointerIn(0, screenHeight - buttonHeight, arrowSize, buttonHeight)) {
                        keyCode = 53;
                        handleKey(53);
                    }
                    if (isPointerIn(screenWidth - arrowSize, screenHeight - buttonHeight, arrowSize, buttonHeight)) {
                        keyCode = 35;
                        handleKey(35);
                    }
                }
            }
            if (resetKeys) {
                if (keyHeld) {
                    keyCode = 0;
                } else {
                    releasePending = true;
                }
                repeatTime = 0L;
                repeatActive = false;
                resetInput();
            }
        } catch (Exception e) {
        }
        if (demoMode && !paused) {
            processCommands();
        }
    }

    /**
     * Keeps cols within the hand of cellCounts[1] cards. After a key or touch move it wraps: −1
     * becomes the last card and one past the end becomes 0. Otherwise it is clamped: with 6 cards,
     * −1 becomes 0 and 6 becomes 5.
     */
    private final void clampCursor() {
        if (moveRight) {
            if (cols < 0) {
                cols = cellCounts[1] - 1;
            }
            if (cols >= cellCounts[1]) {
                cols = 0;
            }
        } else {
            if (cols < 0) {
                cols = 0;
            }
            if (cols >= cellCounts[1]) {
                cols = cellCounts[1] - 1;
            }
        }
        moveRight = false;
        scrolled = false;
        if (scrollUp) {
            scrollRow--;
            scrolled = true;
        }
        if (scrollDown) {
            scrollRow++;
            scrolled = true;
        }
    }

    public static final int getStage() {
        return stageNumber;
    }

    /**
     * Loads the stage picture for stage i once; stageImage keeps it until cleared. It frees the
     * first sprite sheets unless keepImages is set, tries getImagePath and steps back through
     * earlier stages for theme 0 or earlier themes down to 1 otherwise, at most 20 tries, then
     * copies and scales the picture to the screen and reloads the sheets.
     */
    public final void loadStageImage(int i) {
        if (stageImage != null) {
            return;
        }
        if (i < 0) {
            i = 0;
        }
        boolean rebuild = levelImages != null && !keepImages;
        if (rebuild) {
            clearFrameCache();
        }
        stageImage = null;
        // System.gc and a 30 ms sleep give the collector a chance before the large allocation.
        System.gc();
        try {
            Thread.sleep(30L);
        } catch (Exception e) {
        }
        Image loaded = null;
        int attempts = 0;
        int stageIdx = i;
        int typeIdx = imageVariant;
        // fall back to earlier stages or variants until an image is found
        do {
            String path = Resources.imagePath(getImagePath(stageIdx, typeIdx));
            try {
                if (loaded == null) {
                    loaded = Resources.loadImage(path);
                }
            } catch (Exception e) {
            }
            if (stageImage == null) {
                if (typeIdx == 0) {
                    if (stageIdx <= 0) {
                        break;
                    }
                    stageIdx--;
                } else {
                    if (typeIdx <= 1) {
                        break;
                    }
                    typeIdx--;
                }
            }
        } while (loaded == null && ++attempts < 20);
        try {
            if (loaded != null) {
                loaded = Resources.copyImage(loaded);
            }
        } catch (OutOfMemoryError e) {
        }
        try {
            if (loaded != null && (loaded.getWidth() != screenWidth || loaded.getHeight() != screenHeight)) {
                loaded = Resources.scaleImage(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), screenWidth, screenHeight, 0, false, true);
            }
        } catch (OutOfMemoryError e) {
        }
        stageImage = loaded;
        if (rebuild) {
            loadLevelImages();
        }
    }

    /**
     * Loads the link game's save into saveData from its own store.
     */
    private void loadRecords() {
        saveData = Resources.loadRecord(saveStoreName, saveData, false);
    }

    /**
     * Takes the saved game's level from byte 9 of the link save.
     */
    public static void applyRecords() {
        Resources.currentLevel = saveData[9];
    }

    /**
     * Reads the named record entries from Resources.data into text, one line per entry as
     * "name!v1/v2/v3", sorted by the entries' keys. Entries start at messageOffset: a name ending
     * in a zero byte, then three value bytes. An empty name ends the list and its position goes
     * into messageEnd. The pointer before messageOffset, written by initialize, gives
     * messageStart, which is at least messageOffset.
     */
    public static final String buildMessages() {
        byte[] data;
        if ((data = Resources.data).length <= messageOffset) {
            return null;
        }
        messageStart = decodeUnsignedShort(data[messageOffset - 2], data[messageOffset - 1]);
        if (messageStart < messageOffset) {
            messageStart = messageOffset;
        }
        String result = "";
        String name = "";
        String values = "";
        String lastName = "";
        int entry = 0;
        int[] sortKeys = new int[64];
        int readingName = 1;
        int nameEnd = 0;
        // entries are a zero-terminated name followed by three value bytes
        for (int pos = messageOffset; pos < data.length; pos++) {
            int value;
            if ((value = data[pos]) < 0) {
                value += 256;
            }
            if (readingName != 0) {
                if (value != 0) {
                    // map Windows-1251 Cyrillic letters to Unicode
                    if (value >= 192 && value <= 255) {
                        value += 848;
                    }
                    name = new StringBuffer().append(name).append((char) value).toString();
                } else {
                    if (name.length() <= 0) {
                        messageEnd = pos;
                        break;
                    }
                    readingName = 0;
                    nameEnd = pos;
                }
            } else {
                // A value byte of 255 is left out of the text, so an entry from a two-side game
                // shows two values.
                if (value < 255) {
                    values = new StringBuffer().append(values).append("").append(value).append("/").toString();
                }
                // Sort key: the first value, then for each later value ×100 minus that value.
                // Values 5, 2, 1 give 5, then 500 − 2 = 498, then 49800 − 1 = 49799. So lower
                // first values sort first, and ties go to the higher later values.
                sortKeys[entry] *= 100;
                if (sortKeys[entry] == 0) {
                    sortKeys[entry] += value;
                } else {
                    sortKeys[entry] -= value;
                }
                // The entry closes after its third value byte, three bytes past the name's
                // terminating zero.
                if (pos >= nameEnd + 3) {
                    if (entry < sortKeys.length - 1) {
                        entry++;
                    }
                    String trimmed = values.substring(0, values.length() - 1);
                    result = new StringBuffer().append(result).append(name).append("!").append(trimmed).append('\r').toString();
                    lastName = new String(name);
                    new String(trimmed);
                    name = new String("");
                    values = new String("");
                    readingName = 1;
                }
            }
        }
        if (lastName.length() > 0) {
            MenuScreen.lastEntry = lastName;
        }
        String[] lines;
        String[] sorted = new String[(lines = Resources.textReader.wrapText(result, MenuScreen.font, MenuScreen.lineWidth, false)).length];
        // order the lines by ascending sort key
        for (int i = 0; i < sorted.length; i++) {
            int lowest = Integer.MAX_VALUE;
            int lowestIndex = -1;
            for (int j = 0; j < lines.length; j++) {
                if (sortKeys[j] < lowest) {
                    lowest = sortKeys[j];
                    lowestIndex = j;
                }
            }
            if (lowestIndex >= 0) {
                sorted[i] = lines[lowestIndex];
                sortKeys[lowestIndex] = Integer.MAX_VALUE;
            }
        }
        String text = "";
        for (int i = 0; i < sorted.length; i++) {
            text = new StringBuffer().append(text).append(sorted[i]).append('\r').toString();
        }
        return text;
    }

    /**
     * Reads the card-back style from byte 21 of the data, clamped to 0 or 1.
     */
    private static void loadDifficulty() {
        difficulty = Resources.data[21];
        if (difficulty < 0) {
            difficulty = 0;
        }
        if (difficulty > 1) {
            difficulty = 1;
        }
    }

    /**
     * Restores a saved game from state. The result counters, marks, image variant and sides' flags
     * are always read; if byte 9 holds the current level and bit 0 of byte 8 is set, the whole
     * board is read too. Returns false when a board was restored, and true otherwise, including
     * for a null state.
     */
    private boolean readState(byte[] state) {
        if (state == null) {
            return true;
        }
        // The three-side game uses the second 1024-byte slot.
        int base = 0;
        if (compact) {
            base = 1024;
        }
        // A link game always saves and restores as level 1.
        byte version = (byte) Resources.currentLevel;
        if (demoMode) {
            version = 1;
        }
        codeBytes[0] = state[6 + base];
        codeBytes[1] = state[7 + base];
        codeBytes[2] = state[3 + base];
        // The image variant is read from byte 5 of the first slot in both modes; on the joining
        // side of a link game variant 0 becomes 1 (isAltMode).
        imageVariant = state[5];
        if (imageVariant == 0 && isAltMode()) {
            imageVariant++;
        }
        playerOneMark = state[17 + base];
        playerTwoMark = state[18 + base];
        setFlags(state[8 + base]);
        // only a saved game of the current level is restored
        if (state[9 + base] == version && (state[8 + base] & 1) != 0) {
            difficulty = state[20 + base];
            if (difficulty < 0) {
                difficulty = 0;
            }
            if (difficulty > 1) {
                difficulty = 1;
            }
            stateLoaded = true;
            // From byte 24: each card's ten rows as two-byte signed values, then the ten zone
            // counts, 740 bytes in all, so the single fields start at byte 764. The order must
            // match fillSaveData exactly.
            int index = 24 + base;
            for (int i = 0; i < cellCount; i++) {
                for (int j = 0; j < gridRowCount; j++) {
                    byte high = state[index];
                    index++;
                    byte low = state[index];
                    index++;
                    cellGrid[j][i] = decodeSignedShort(high, low);
                }
            }
            for (int i = 0; i < gridRowCount; i++) {
                byte high = state[index];
                index++;
                byte low = state[index];
                index++;
                cellCounts[i] = decodeSignedShort(high, low);
            }
            counterA = state[index];
            index++;
            cols = state[index];
            index++;
            gridSize = state[index];
            index++;
            currentPageIndex = state[index];
            index++;
            hasPending = state[index] > 0;
            cursorMoved = state[++index] > 0;
            blocked = state[++index] > 0;
            hasBonus = state[++index] > 0;
            index++;
            animFrame = unsignedByte(state[index]);
            index++;
            speed = state[index];
            index++;
            moveCount2 = state[index];
            index++;
            hintIndex = state[index];
            index++;
            byte high = state[index];
            index++;
            byte low = state[index];
            index++;
            exitX = decodeSignedShort(high, low);
            byte high2 = state[index];
            index++;
            byte low2 = state[index];
            index++;
            exitY = decodeSignedShort(high2, low2);
            bonus = state[index];
            // The pre-increment moves to the byte after bonus, so bonus and flipped2 take
            // consecutive bytes.
            flipped2 = state[++index] > 0;
            advanceFlag = state[++index] > 0;
            isOver = state[++index] > 0;
            pauseOnStage = state[++index] > 0;
            index++;
            currentPage = state[index];
            index++;
            // hintIndex is stored twice, and this second copy is the one kept.
            hintIndex = state[index];
            flipped = state[++index] > 0;
            index++;
            bestScore = state[index];
            index++;
            level = state[index];
            index++;
            playerOneMark = state[index];
            index++;
            playerTwoMark = state[index];
            index++;
            // The sender's screen size was saved divided by four in one byte, so 60 reads back as
            // 240.
            scrollX = state[index] << 2;
            if (scrollX < 0) {
                scrollX += 256;
            }
            index++;
            scrollY = state[index] << 2;
            if (scrollY < 0) {
                scrollY += 256;
            }
            index++;
            cellWidth = state[index];
            index++;
            cellHeight = state[index];
            index++;
            tenths = state[index];
            index++;
            seconds = state[index];
            index++;
            minutes = state[index];
            index++;
            hours = state[index];
            // A take pending at save time brings its banner back: the top banner when the player
            // is to move, the bottom one otherwise.
            if (advanceFlag && currentPageIndex == 1) {
                loadBannerTop();
            }
            if (advanceFlag && currentPageIndex != 1) {
                loadBannerBottom();
            }
            return false;
        }
        return true;
    }

    /**
     * Loads the records and restores the saved game: from Resources.data normally, or in a link
     * game from saveData when hasSavedGame is set and from nothing otherwise. Returns readState's
     * result, true when no board was restored.
     */
    private final boolean loadState() {
        Resources.load();
        byte[] state = Resources.data;
        if (demoMode) {
            imageVariant = saveData[5];
            if (hasSavedGame) {
                state = saveData;
            } else {
                state = null;
            }
        }
        return readState(state);
    }

    /**
     * Loads the two names from their store. Each half of nameBuffer starts with a two-byte length
     * followed by that many bytes of two-byte chars; a zero length gives an empty name.
     */
    private final void loadStrings() {
        nameBuffer = Resources.loadRecord(namesStoreName, nameBuffer, false);
        String[] names = new String[2];
        int index = 0;
        try {
            // each half of the data holds a length-prefixed string
            for (int i = 0; i < names.length; i++) {
                int size;
                if ((size = decodeUnsignedShort(nameBuffer[index], nameBuffer[index + 1])) > 0) {
                    index += 2;
                    byte[] chars = new byte[size];
                    for (int j = 0; j < chars.length; j++) {
                        chars[j] = nameBuffer[j + index];
                    }
                    names[i] = shortsToString(bytesToShorts(chars));
                } else {
                    names[i] = "";
                }
                index = nameBuffer.length >> 1;
            }
            playerOneName = names[0];
            playerTwoName = names[1];
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Bits 1, 2 and 3 of the saved flag byte are the three sides' flags; bit 0 is the saved-game
     * bit that readState tests. A byte of 6 gives true, true, false.
     */
    private void setFlags(int flags) {
        this.flags[0] = (flags & 2) != 0;
        this.flags[1] = (flags & 4) != 0;
        this.flags[2] = (flags & 8) != 0;
    }

    /**
     * Trades one packet with the link when it has data. It reads the other side's commands from
     * config.inBuffer and applies them, then copies as many whole queued commands from outBuffer
     * as fit into config.outBuffer and drops them from the queue. A link game whose connection
     * ended after success closes the link and goes to the menu screen.
     */
    private void processCommands() {
        if (!demoMode) {
            return;
        }
        if (demoMode && config.success && !config.connected) {
            closeLink();
            openMenu();
            changeState(3);
        }
        if (config.dataReady && config.connected) {
            // Code 125 in the first byte, while the link is closing, ends the game.
            if (config.inBuffer[0] == 125 && config.closing) {
                disconnect();
                return;
            }
            try {
                byte[] input;
                int length;
                if ((length = (input = config.inBuffer).length) > maxInLength) {
                    length = maxInLength;
                }
                byte command;
                // each command is a 4-byte header optionally followed by a payload
                for (int pos = 0; pos < length && (command = input[pos]) != 0 && command < 120; ) {
                    pos++;
                    int arg1 = input[pos];
                    pos++;
                    int arg2 = input[pos];
                    pos++;
                    int arg3 = input[pos];
                    pos++;
                    byte[][] targets = null;
                    byte[] target = stateBuffer;
                    // Command 1 carries a name: its payload goes into a new array of arg3 bytes.
                    if (command == 1) {
                        if (arg3 < 0) {
                            arg3 += 256;
                        }
                        target = new byte[arg3];
                    }
                    // Command 22 carries a piece of the dealt game for stateBuffer: the offset is
                    // arg1·256 + arg2, both read unsigned, so 1 and 4 give 260.
                    if (command == 22) {
                        (targets = new byte[1][])[0] = stateBuffer;
                        if (arg2 < 0) {
                            arg2 += 256;
                        }
                        if (arg1 < 0) {
                            arg1 += 256;
                        }
                        if (arg1 > 0) {
                            arg2 += arg1 * 256;
                        }
                    }
                    // 6 sets remoteTime and 20 sets maxOutLength, the other side's packet size,
                    // each from two bytes.
                    if (command == 6) {
                        remoteTime = toWord((byte) arg1, (byte) arg2);
                    }
                    if (command == 20) {
                        maxOutLength = toWord((byte) arg1, (byte) arg2);
                    }
                    // 21 asks this side to start its queue over: the counters reset, and the queue
                    // is zeroed unless saveData holds a game.
                    if (command == 21) {
                        resetRequested = true;
                        bufferLength = 0;
                        sentLength = 0;
                        if (!hasLevelData()) {
                            byte[] queue = outBuffer;
                            for (int i = 0; i < queue.length; i++) {
                                queue[i] = 0;
                            }
                        }
                    }
                    int payloadStart = pos;
                    // Commands below 20 that have a target get their payload copied in at offset
                    // arg2.
                    if (command < 20 && (targets != null || target != null)) {
                        if (arg1 < 0) {
                            arg1 += 256;
                        }
                        if (arg2 < 0) {
                            arg2 += 256;
                        }
                        if (arg3 < 0) {
                            arg3 += 256;
                        }
                        int column = arg1;
                        if (command == 1) {
                            column = 0;
                        }
                        for (; pos < payloadStart + arg3; pos++) {
                            int offset = arg2 + pos - payloadStart;
                            if (targets != null) {
                                targets[offset][column] = input[pos];
                            }
                            if (target != null) {
                                target[offset] = input[pos];
                            }
                        }
                    }
                    // A name with arg1 1 becomes hintText and one with arg1 2 becomes nameLeft;
                    // sendName and sendHintText use those values.
                    if (command == 1) {
                        if (arg1 == 1) {
                            setMessageTwo(target);
                        }
                        if (arg1 == 2) {
                            setMessageOne(target);
                        }
                    }
                    // 23 with arg1 0 opens a new stateBuffer; 23 with any other value reads it as
                    // the game, mirrors the board into this side's view and swaps the two marks.
                    if (command == 23) {
                        receivingState = arg1 == 0;
                        if (receivingState) {
                            stateBuffer = new byte[stateBufferSize];
                        }
                        if (!receivingState) {
                            readState(stateBuffer);
                            stateBuffer = null;
                            flipBoard();
                            byte mark = playerOneMark;
                            playerOneMark = playerTwoMark;
                            playerTwoMark = mark;
                        }
                    }
                    if (command == 22) {
                        for (; pos < payloadStart + arg3; pos++) {
                            targets[0][arg2 + pos - payloadStart] = input[pos];
                        }
                    }
                    // 43 is the trump card, 44 the turn fields, 45 a dealt card, 48 a played card;
                    // sides are passed through flipIndex, since each side calls itself 1.
                    if (command == 43) {
                        takeRecord(arg1, arg2);
                    }
                    if (command == 44) {
                        turnPlayer = arg1;
                        turnPhase = flipIndex(arg2);
                    }
                    if (command == 45) {
                        setState(arg1, arg2, arg3);
                    }
                    if (command == 46) {
                        gameMode = flipIndex(arg1);
                        pendingMode = flipIndex(arg2);
                        modeChanged = arg3 > 0;
                        // The same turn fields under the names that the rest of the game reads.
                        currentPageIndex = gameMode;
                        currentPage = pendingMode;
                        pauseOnStage = modeChanged;
                    }
                    if (command == 47) {
                        gameMode = flipIndex(arg1);
                        pendingMode = gameMode;
                        modeChanged = true;
                        // The host's chooseStartingPlayer: its side starts the first bout here too.
                        currentPageIndex = gameMode;
                        currentPage = pendingMode;
                        pauseOnStage = modeChanged;
                        startRound();
                    }
                    if (command == 48) {
                        placeAt(arg1, arg2);
                    }
                    // 49 passes the move, 50 is a take, 51 a beaten table, 52 the attack flag, 53
                    // the count of played cards.
                    if (command == 49) {
                        advanceTurn();
                    }
                    if (command == 50) {
                        applyState(flipIndex(arg1));
                    }
                    if (command == 51) {
                        commitMoves(flipIndex(arg1));
                    }
                    if (command == 52) {
                        remoteReady = arg1 > 0;
                        hasBonus = remoteReady;
                    }
                    if (command == 53) {
                        activePlayer = arg1;
                        speed = activePlayer;
                    }
                    // 54 is a declared take, 55 the end of throwing in, 56 a card thrown in to a
                    // take, 57 the turn fields.
                    if (command == 54) {
                        remoteTakes();
                    }
                    if (command == 55) {
                        triggerEvent();
                    }
                    if (command == 56) {
                        endSequence();
                    }
                    if (command == 57) {
                        gameMode = flipIndex(arg1);
                        modeOption = flipIndex(arg2);
                        pendingMode = flipIndex(arg3);
                        currentPageIndex = gameMode;
                        bonus2 = modeOption;
                        currentPage = pendingMode;
                    }
                    if (command == 59) {
                        remoteFinished = true;
                        // The other side has dealt: moves may go (processMove, finishTurn and
                        // activateState wait for forced over the link).
                        forced = remoteFinished;
                    }
                }
            } catch (Exception e) {
            }
            try {
                clearBufferTail();
            } catch (Exception e) {
            }
            try {
                byte[] output = config.outBuffer;
                byte[] queue = outBuffer;
                int sent = 0;
                int length;
                if ((length = output.length) > maxOutLength) {
                    length = maxOutLength;
                }
                int queueSize;
                // A queue array exactly the size of the packet is copied whole.
                if ((queueSize = queue.length) == length) {
                    sent = length;
                    for (int i = 0; i < length; i++) {
                        output[i] = queue[i];
                    }
                } else {
                    // copy only whole commands that fit into the output buffer
                    int remaining = 0;
                    for (int i = 0; i < length; i++) {
                        if (remaining == 0) {
                            if (queue[i] == 0 || queue[i] >= 120) {
                                sent = i;
                                break;
                            }
                            // Types 1 to 4 and 22 add their payload length from the fourth byte.
                            // With a 64 byte packet and queued commands of 4 and 70 bytes, only
                            // the first 4 bytes go.
                            if ((queue[i] >= 1 && queue[i] <= 4 || queue[i] == 22) && i + 3 < queue.length) {
                                remaining += unsignedByte(queue[i + 3]);
                            }
                            remaining += 4;
                            if (i + remaining > length) {
                                sent = i;
                                break;
                            }
                            sent = i + remaining;
                        }
                        output[i] = queue[i];
                        remaining--;
                    }
                }
                // Up to eight bytes after the copied commands are zeroed, then the rest of the
                // packet, so the reader stops at a zero type byte.
                int cleared = -1;
                for (int i = sent; i < length && ++cleared < 8; i++) {
                    output[i] = 0;
                }
                for (int i = sent; i < output.length; i++) {
                    output[i] = 0;
                }
                int left;
                // What was not sent moves to the front of a new queue array of the same size.
                if ((left = bufferLength - sent) > 0) {
                    byte[] rest = new byte[queueSize];
                    System.arraycopy(queue, sent, rest, 0, left);
                    outBuffer = rest;
                }
                if (sent == 0) {
                    bufferLength = 0;
                    sentLength = 0;
                }
                bufferLength -= sent;
                if (bufferLength < 0) {
                    bufferLength = 0;
                }
                sentLength -= sent;
                if (sentLength < 0) {
                    sentLength = 0;
                }
            } catch (Exception e) {
            }
            // The packet is handed back to the link for the next exchange.
            config.dataReady = false;
        }
    }

    /**
     * In a link game, throws away one waiting exchange in both directions.
     */
    public static void clearBuffers() {
        if (!demoMode) {
            return;
        }
        if (config.dataReady && config.connected) {
            byte[] input = config.inBuffer;
            for (int i = 0; i < input.length; i++) {
                input[i] = 0;
            }
            byte[] output = config.outBuffer;
            for (int i = 0; i < output.length; i++) {
                output[i] = 0;
            }
            config.dataReady = false;
            return;
        }
    }

    /**
     * Keeps the game clock. playTime adds each frame's time, ignoring gaps over 700 ms such as a
     * hide, and the shown clock counts tenths, seconds, minutes and hours from secondStart. A gap
     * over 1.8 s restarts the second without counting it; at 1250 ms secondStart moves on by 1000,
     * tenths becomes 2 and seconds goes up by one.
     */
    private final void updateTimer() {
        if (paused) {
            return;
        }
        long delta;
        if ((delta = currentTime - lastTime) > 700L) {
            delta = 0L;
        }
        playTime += delta;
        lastTime = currentTime;
        long sinceSecond;
        if ((sinceSecond = currentTime - secondStart) > 1800L) {
            sinceSecond = 0L;
            secondStart = currentTime;
        }
        if (sinceSecond >= 100L) {
            tenths = (int) (sinceSecond / 100L);
        }
        if (sinceSecond >= 1000L) {
            secondStart += 1000L;
            tenths = (int) ((currentTime - secondStart) / 100L);
            seconds++;
            if (seconds >= 60) {
                seconds -= 60;
                minutes++;
                if (minutes >= 60) {
                    minutes -= 60;
                    hours++;
                }
            }
        }
    }

    /**
     * Clears the shown clock for a new game.
     */
    private final void resetTimer() {
        hours = 0;
        minutes = 0;
        seconds = 0;
        tenths = 0;
    }

    // text of the line that holds the last '!', up to that '!'
    private static String lastLine(String text) {
        // For "Ann!3/2\rBob!1/4" the last '!' is at 11 and the last break before it at 7, giving
        // "Bob". Without a '!' the end is the text's end, so the last line is returned.
        if (text != null) {
            int start = 0;
            int end = text.length();
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '!') {
                    end = i;
                }
            }
            for (int i = 0; i < text.length(); i++) {
                if ((text.charAt(i) == '\n' || text.charAt(i) == '\r') && i < end) {
                    start = i + 1;
                }
            }
            if (end > start) {
                return text.substring(start, end);
            }
            return text;
        }
        return text;
    }

	/**
	 * Makes one move. For a computer side (currentPageIndex equals difficultyLevel, not a link
	 * game): while attacking it plays through tryComputerMove, and if it cannot, lets the player
	 * throw in or ends the bout as beaten; while defending it beats with autoMove, or declares or
	 * carries out a take. For the player, the selected card is played if the rules allow it. A
	 * played card then passes the move or counts toward the take, and a link game sends the new
	 * turn fields.
	 */
	private final void processMove(int moveDirection) {
		if (!demoMode || forced) {
			if (demoMode && moveDirection != 1) {
				return;
			} else {
				// gridSize, which feeds tryComputerMove's aggression, is divided by level + 1
				// while the player is neither attacker nor defender: a base of 24 at level 2
				// becomes 8.
				int divisor = Resources.level + 1;
				if (divisor < 1) {
					divisor = 1;
				}

				int i = 0;
				boolean movedStone = false;
				gridSize = baseGridSize;
				if (bestScore != 1 && difficultyLevel != 1 && hasBonus) {
					gridSize = gridSize / divisor;
				}
				if (isAnimating()) {
					return;
				}
				if (moveDirection == currentPageIndex || demoMode) {
					if (currentPageIndex == difficultyLevel && !demoMode) {
						i = 1;
						if (hasBonus) {
							// canKeepPlaying caps the bout: at most five attack cards in the first
							// bout, and no more than maxTurns for a computer.
							if (canKeepPlaying()) {
								movedStone = tryComputerMove();
							}
							if (!movedStone) {
								// With the player a bystander and the bout still open, the player
								// gets to throw in: the move goes to side 1 as attacker, the
								// banner shows, and bonus2 keeps the side that was attacking if it
								// is not set yet.
								if (difficultyLevel != 1 && bestScore != 1 && !isOver && cellCounts[1] > 0) {
									if (bonus2 <= 0) {
										bonus2 = currentPageIndex;
									}
									difficultyLevel = bestScore;
									bestScore = 1;
									currentPageIndex = 1;
									loadBannerTop();
								} else {
									finishTurn(difficultyLevel);
								}
							} else {
								speed++;
							}
						} else {
							// While defending and with no take declared yet, autoMove tries to
							// beat the open card.
							if (!isOver && !advanceFlag) {
								movedStone = autoMove();
							}
							if (!movedStone) {
								// If it cannot beat: while the player may still throw in
								// (canMoveTo(1)) it declares a take, keeping the attacker in
								// pendingScore; otherwise it takes the table now and the take
								// state clears.
								if (canMoveTo(1) && !isOver) {
									pendingScore = bestScore;
									bestScore = 1;
									advanceFlag = true;
									loadBannerTop();
									movedStone = true;
								} else {
									commitScore();
									activateState(difficultyLevel);
									bonus = 0;
									isOver = false;
									advanceFlag = false;
								}
							}
						}
					}
					// The player's card must sit in the player's hand (both zone rows equal
					// moveDirection). While attacking its rank must lie on the table; while
					// defending it must beat the newest open card.
					if (currentPageIndex == bestScore && i == 0 && cellCounts[moveDirection] > 0 && selectedIndex >= 0
							&& selectedIndex < cellCount) {
						if (cellGrid[2][selectedIndex] == cellGrid[3][selectedIndex]
								&& cellGrid[2][selectedIndex] == moveDirection) {
							i = 1;
							if (hasBonus) {
								if (canKeepPlaying() && isFirstOfKind(selectedIndex)) {
									dropBlock(selectedIndex);
									speed++;
									movedStone = true;
									if (demoMode) {
										advanceFlag = false;
									}
								}
							} else if (isMergeable(selectedIndex)) {
								dropBlock(selectedIndex);
								movedStone = true;
								markAvailable();
							}
						}
					}
					// After a card was played: with continueTurn set, a throw-in by side 1 counts
					// in bonus and keeps the move; otherwise an attack passes the move to the
					// defender, and a defence counts bonus down, passing the move back once it
					// reaches 0.
					if (movedStone) {
						if (currentPageIndex == 1 && hasBonus && continueTurn) {
							flipped2 = true;
							bonus++;
						} else {
							if (hasBonus) {
								sendTurnUpdate();
							} else {
								bonus--;
								if (bonus > 0) {
									flipped2 = true;
								} else {
									sendTurnUpdate();
									bonus = 0;
								}
							}
						}
					}
					// After a card of its own, a link game sends the new turn fields: 46 the
					// leader, 52 the attack state, 53 the played count, 57 the turn.
					if (demoMode && i != 0 && movedStone) {
						int flag3 = 0;
						if (pauseOnStage) {
							flag3 = 1;
						}
						sendRequest(46, currentPageIndex, currentPage, flag3);
						int flag4 = 0;
						if (hasBonus) {
							flag4 = 1;
						}
						int flag5 = 0;
						if (flipped2) {
							flag5 = 1;
						}
						sendRequest(52, flag4, flag5, bonus);
						sendRequest(53, speed, 0, 0);
						sendRequest(57, currentPageIndex, bonus2, currentPage);
					}
				} else if (!canMoveTo(1) || randomPercent() < 27) {
					trySwitchTurn();
				}
			}
		}
	}

	/**
	 * Prepares and starts a game at the current level. It resets all per-game state, lays out the
	 * board and restores a saved game unless alwaysShowIntro cleared its flag; in a link game it
	 * runs the handshake and the deal. It then runs the loading bar and the tip screen until a key
	 * or tap, deals if needed and starts the first bout.
	 */
	private final void initLevel(boolean alwaysShowIntro) {
		panelGap = 3;
		if (screenWidth >= 240) {
			panelGap = 5;
		}

		if (Resources.level < 1) {
			Resources.level = 1;
		}

		infoLines = null;
		if (labels != null && labels[12].length > 0) {
			if (labelShown == null) {
				labelShown = new boolean[labels[12].length];
			}
			int i = 0;
			int interval = 0;
			int n = 0;

			// Trailing entries of three chars or fewer do not count as tips.
			for (i = labels[12].length; i > 0 && (labels[12][i - 1] == null || labels[12][i - 1].length() <= 3); i--) {
			}

			// Picks a random tip line that has not been shown yet
			while (++n < 128) {
				if ((interval = Math.abs(random.nextInt() % i)) > i - 1) {
					interval = i - 1;
				}

				// After 100 tries every tip counts as unseen again, so the loop ends within 128
				// tries.
				if (n > 100) {
					for (int ix = 0; ix < labelShown.length; ix++) {
						labelShown[ix] = false;
					}
				}

				if (!labelShown[interval]) {
					labelShown[interval] = true;
					break;
				}
			}

			infoLines = Resources.textReader.wrapText(labels[12][interval], GameContext.font,
					screenWidth - GameContext.font.stringWidth("   "), true);
		}

		// Only a game against the computer at a level above 0 shows a tip; otherwise the tip is a
		// single empty line.
		if (demoMode || !isFirstLevel()) {
			infoLines = new String[] { "" };
		}

		actionCode = 0;
		needsRepaint = true;
		inputLocked = false;
		if (compact) {
			bestStage = rowCount;
		} else {
			bestStage = screenMode;
		}

		int m = dirX;
		if (m >= 16) {
			m -= 16;
		}

		int n = Resources.level;
		// A game is played at the level reached so far, also the next one started from the result
		// (updateBestEntry keeps its score in that level's place).
		if (!demoMode) Resources.currentLevel = Resources.level;
		if (GameContext.useCustomLevel) {
			n = moveCount;
		}

		if (demoMode) {
			n = 1;
		}
		// The level played is the one the game is saved with and restored at (fillSaveData,
		// readState), also when a result has moved Resources.level since the menu.
		Resources.currentLevel = n;

		if (!compact) {
			// gridSize grows by 18 per level and by 20 per step of m, from −24 with two sides or
			// −8 with three: level 3 with m 0 gives −24 + 36 = 12.
			gridSize = -24 + (n - 1) * 18;
			gridSize += m * 20;
			maxLevel = 9;
		} else {
			gridSize = -8 + (n - 1) * 18;
			gridSize += m * 20;
			maxLevel = 9;
		}

		if (demoMode) {
			gridSize = 0;
		}

		baseGridSize = gridSize;
		// speedDelay = 87·(9 − n)/9, at least 7: level 1 gives 77 and level 9 gives 7. setupGrid
		// turns it into switchChance = 100 − speedDelay.
		speedDelay = 87 * (maxLevel - n) / maxLevel;
		if (speedDelay < 7) {
			speedDelay = 7;
		}

		fadeOffset = 0;
		fadeStep = 0;
		if (GameContext.font == null || GameContext.smallFont == null) {
			GameContext.loadFonts();
		}

		statusText = null;
		bufferLength = 0;
		bufferPos = 0;
		dataLimit = minVisible;
		firstUnmatched = minVisible;
		roundOver = false;
		saving = false;

		for (int ix = 0; ix < stageFlags.length; ix++) {
			stageFlags[ix] = false;
		}

		scrollOffset = 0;
		firstFrame = true;
		img = null;
		highlightImage = null;
		talkTexts = null;
		cellGrid = null;
		cellCounts = null;
		hasLeftItems = false;
		hasRightItems = false;
		canInteract = false;
		canDraw = false;
		requestPending = false;
		toolPending = false;
		isReady = true;
		autoPlay = false;
		// drawIntro's wipe to the result waits for a key again (run() sets this on the key).
		wipeRunning = false;
		hasSave = false;
		bossMode = false;
		helpPending = false;
		hasMenu = false;
		skipTutorial = false;
		actionPending = false;
		bonusPending = false;
		forced = false;
		busy = false;
		introStep = 0;
		introTime = 0;
		resultsMarker = null;
		lastMoveTime = System.currentTimeMillis() + 999;
		Resources.reset();
		blocked = true;
		hasPending = false;
		cols = 0;
		cursorMoved = false;
		cellCounts = new int[gridRowCount];
		currentSlot = -1;
		hasBonus = true;
		currentPageIndex = 0;
		turnStartTime = 0;
		moveCount2 = 6;
		moveStep = 1;
		resetLayout();
		animFrame = 0;
		// Memory is only reclaimed when the level changes or no sheets are loaded.
		if (n != loadedLevel || frames == null) {
			collectGarbage();
			backgroundImage = null;
			loadedLevel = n;
		}

		loadCellData();
		// The card size comes from sprite 0 of "cc"; the fan step cellGap is half a card wide and
		// arrowOffsetX half a card high.
		cellWidth = cellData[2][0];
		cellHeight = cellData[3][0];
		cellGap = cellWidth / 2;
		arrowOffsetX = cellHeight / 2;
		// baseX, baseY is the deck's spot: one card width from the right edge and one card height
		// above frameCounter.
		baseX = screenWidth - cellWidth;
		baseY = frameCounter - cellHeight;
		cellGrid = new int[gridRowCount][cellCount];
		setupGrid();
		resetTimer();
		// A fresh game: the mask clears bits 0 and 7 of the flag byte, so readState finds no saved
		// board but keeps the sides' flags for chooseStartingPlayer.
		if (alwaysShowIntro) {
			byte[] buf = Resources.data;
			if (demoMode) {
				buf = saveData;
			}

			int offset = 0;
			if (compact) {
				offset = 1024;
			}

			buf[8 + offset] = (byte) (buf[8 + offset] & 0b01111110);
		}

		loadState();

		try {
			if (talkTexts == null) {
				backgroundImage = null;
				talkTexts = Resources.textReader.getTable("tlk");
			}

			if (talkShown == null) {
				talkShown = new boolean[talkTexts.length];
			}
		} catch (Exception e) {
		}

		// Without tip texts the hints entry is hidden and hints are switched off.
		if (talkTexts == null || talkTexts.length <= 1) {
			hiddenOptions[4] = true;
			Resources.hintsEnabled = false;
		}

		if (backgroundImage == null && useStageImages) {
			collectGarbage();
		}

		loadLevelImages();
		loadCellData();
		layoutBoard();
		if (m_BottomImage == null) {
			try {
				m_BottomImage = Image.createImage("/ar.png");
			} catch (Exception e) {
			}
		}

		int i = 0;
		// frameCounter moves down so that only a card's height plus 4 pixels is left below it.
		if (cellData[3][i] + 4 < screenHeight - frameCounter) {
			frameCounter = screenHeight - (cellData[3][i] + 4);
		}

		// pauseOnStage is true once the game is dealt, which after a restore is when blocked came
		// back false.
		pauseOnStage = !blocked;
		// A restored game keeps its side to move; currentPage is the side that opened the bout.
		currentPage = currentPageIndex;
		if (!hasBonus) {
			currentPage = difficultyLevel;
		} else if (bonus2 > 0) {
			currentPage = bonus2;
		}

		int level = n;
		// launchCount, when set, picks the animation frame instead of the level.
		if (launchCount > 0) {
			level = launchCount;
		}

		alignAnimation(level);
		collectGarbage();
		menuImages = null;
		backgroundImage = null;
		restart();
		if (demoMode && config.saveReady && canPause) {
			finishSave();
		}

		if (demoMode) {
			updateOnlineState();
		}

		// isRepainting makes paintFrame draw the loading bar while runHandshake repaints. Without
		// a connection and a finished handshake the menu screen opens and the game is abandoned.
		if (demoMode) {
			isRepainting = true;
			runHandshake();
			isRepainting = false;
			if (config.connected && handshakeDone) {
				loadLevel();
			} else {
				openMenu();
				return;
			}
		}

		if (demoMode) {
			updateOnlineState();
		}

		// The loading bar runs currentTick from 0 to totalTicks in frameTick steps: 100 / 5 = 20
		// frames of 1700 / 20 = 85 ms, about 1.7 s in all.
		while (currentTick <= totalTicks) {
			waitForFrame();
			repaintScreen();
		}

		actionCode = 0;
		needsRepaint = true;
		inputLocked = false;
		if (infoLines != null && infoLines.length > 0) {
			currentTick = totalTicks;
			waitForFrame();
		}

		// The tip screen waits, redrawing every 33 ms plus a frame, until a key or a tap; a link
		// lost meanwhile opens the menu screen.
		while (infoLines != null && infoLines.length > 0) {
			try {
				Thread.sleep(33);
			} catch (Exception e) {
			}

			handleTouchInput();
			if (actionCode != 0 || isDragReleasedIn(0, 0, screenWidth, screenHeight)) {
				break;
			}

			if (demoMode && !config.connected) {
				openMenu();
				return;
			}

			repaintScreen();
			currentTick = totalTicks;
			waitForFrame();
		}

		actionCode = 0;
		needsRepaint = true;
		inputLocked = false;
		introImage = null;
		if (demoMode && launchCount == 0) {
			launchCount++;
		}

		if (useStageImages) {
			loadStageImage(n - 1);
			hasImage = false;
		} else {
			hasImage = true;
		}

		// prepareRound returns at once for a restored game, since blocked is false, so only a
		// fresh game is dealt here.
		prepareRound();
		startRound();
		messageState = 1;
		setMessage(-1);
		actionCode = 0;
		clearKeys();
		resetInput();
		canDraw = true;
		canInteract = true;
		lastFrameTime = System.currentTimeMillis();
		lastTickTime = lastFrameTime;
		turnStartTime = lastFrameTime;
		lifeCount = 0;
		started = true;
		// In a link game the link's mode goes into byte 15, and 59 tells the other side that this
		// side's deal is done.
		if (demoMode) {
			if (config != null) {
				Resources.data[15] = (byte) config.mode;
			}

			sendRequest(59, 0, 0, 0);
		}
	}

	/**
	 * Leaves the game for the menu screen: frees images, ends a link game, stops the sound if the
	 * game was running, and creates or resets helper. isOnlineMode then routes keys, painting and
	 * run() to it.
	 */
	private final void openMenu() {
		effectImages = null;
		menuImages = null;
		backgroundImage = null;
		collectGarbage();
		if (config != null && config.connected) {
			disconnect();
		}

		if (isReady) {
			stopSound();
		}

		if (helper == null) {
			helper = new GameContext(this);
		} else {
			GameContext.reset();
		}

		isOnlineMode = true;
	}

	public static int zeroValue() {
		return 0;
	}

	/**
	 * Slides every card in the table zone one step toward its target, at most cellGap per axis per
	 * frame (a full card width from 176 pixels wide). On arrival the card's zone becomes its
	 * target zone and the counts follow. A card 50 pixels away with a 20 pixel step arrives in
	 * three frames: 20, 20, then 10.
	 */
	private final void animateMoves() {
		if (cellCounts[emptyState] <= 0) {
			animating = false;
			return;
		}

		boolean moved = false;
		int dBx = cellGap;
		if (screenWidth >= 176) {
			dBx = cellWidth;
		}

		int skipGroup = -1;
		for (int i = 0; i < cellCount; i++) {
			// While a card marked with the table zone in row 8 is still moving, cards coming from
			// the deck (row 8 = 4) wait, so the deal starts after those slides.
			if (cellGrid[8][i] == emptyState && cellGrid[2][i] == emptyState) {
				if (cellGrid[2][i] != cellGrid[3][i] || cellGrid[4][i] != cellGrid[6][i]
						|| cellGrid[5][i] != cellGrid[7][i]) {
					skipGroup = 4;
				}
			}
		}

		for (int i = 0; i < cellCount; i++) {
			if (cellGrid[8][i] == skipGroup || cellGrid[2][i] != emptyState
					|| cellGrid[2][i] == cellGrid[3][i] && cellGrid[4][i] == cellGrid[6][i]
							&& cellGrid[5][i] == cellGrid[7][i]) {
				continue;
			}

			moved = true;
			int dX = cellGrid[6][i] - cellGrid[4][i];
			int dY = cellGrid[7][i] - cellGrid[5][i];

			if (dX > 0) {
				if (dX > dBx) {
					dX = dBx;
				}
			} else if (dX < -dBx) {
				dX = -dBx;
			}

			if (dY > 0) {
				if (dY > dBx) {
					dY = dBx;
				}
			} else if (dY < -dBx) {
				dY = -dBx;
			}

			cellGrid[4][i] += dX;
			cellGrid[5][i] += dY;
			// On arrival: a change of zone moves the count, restarts the turn clock, and sound 0
			// plays when the card lands on the table.
			if (cellGrid[4][i] == cellGrid[6][i] && cellGrid[5][i] == cellGrid[7][i]) {
				int oldKind = cellGrid[2][i];
				cellGrid[2][i] = cellGrid[3][i];
				if (oldKind != cellGrid[2][i]) {
					cellCounts[oldKind]--;
					cellCounts[cellGrid[2][i]]++;
					resetRound();
				}

				if (cellGrid[3][i] == emptyState) {
					playSound(0);
				}
			}
		}

		if (!moved) {
			animating = false;
		}

		if (moved) {
			lastMoveTime = System.currentTimeMillis();
		}
	}

	/**
	 * Every 533 ms flips showArrow, advances menuCursor when it is not negative, and counts one
	 * more life each time the arrow shows. drawInfoPanel blinks rows by menuCursor and
	 * drawBlinkIcon reads lifeCount.
	 */
	private final void updateBlinkSlow() {
		long now = System.currentTimeMillis();
		if (now < slowBlinkTime + 533) {
			return;
		} else {
			slowBlinkTime = now;
			if (menuCursor >= 0) {
				menuCursor++;
			}

			showArrow = !showArrow;
			if (showArrow) {
				lifeCount++;
			}
		}
	}

	/**
	 * Flips fastBlink every 133 ms.
	 */
	private final void updateBlinkFast() {
		long now = System.currentTimeMillis();
		if (now < fastBlinkTime + 133) {
			return;
		} else {
			fastBlinkTime = now;
			fastBlink = !fastBlink;
		}
	}

	public static final void submitRandomScore() {
		try {
			// The points are a random value in 0..15; any failure, including an unset game, is
			// ignored.
			NET_Lizard.game.computeScore(Math.abs(NET_Lizard.game.random.nextInt() % 16));
		} catch (Exception e) {
		}
	}

	/**
	 * Plays only while the canvas is showing, no hide is pending (hideCount 0) and sound is on.
	 */
	private static void playLooseSound() {
		if (!hidden && hideCount == 0) {
			if (Resources.soundEnabled) {
				SoundPlayer.play("loose");
			}

			return;
		}
	}

	private static void playWinSound() {
		if (!hidden && hideCount == 0) {
			if (Resources.soundEnabled) {
				SoundPlayer.play("win");
			}

			return;
		}
	}

	/**
	 * Plays the card at column index. In a link game the card is first sent as 48 with its suit
	 * and rank, so the other side finds it with findEntry.
	 */
	private final void dropBlock(int index) {
		if (demoMode) {
			sendRequest(48, cellGrid[0][index], cellGrid[1][index], 0);
		}

		placeBlock(index);
	}

	/**
	 * The other side's played card, found by suit and rank.
	 */
	private final void placeAt(int x, int y) {
		int index = findEntry(x, y);
		placeBlock(index);
	}

	/**
	 * Moves a card from a hand onto the table and picks the spot it slides to. An attack card goes
	 * one card width to the right of the last one, starting a new row when the row is full; a
	 * defence card lies on the open attack card, shifted half a card height.
	 */
	private final void placeBlock(int index) {
		cellGrid[9][index] = emptyState;
		int sgn = arrowOffsetX;
		int oldKind = cellGrid[2][index];
		cellCounts[oldKind]--;
		cellCounts[emptyState]++;
		cellGrid[8][index] = oldKind;
		// Half a card down, or up when the card belongs to the side in difficultyLevel.
		if (cellGrid[2][index] == difficultyLevel) {
			sgn = -sgn;
		}

		if (hasBonus) {
			targetY = rowStartY;
			if (exitX < prevPrevIndex) {
				exitX = prevPrevIndex;
			}

			exitX += cellWidth;
			if (exitX >= screenWidth - cellWidth - cellGap) {
				// Row is full: start a new row and shift the placed blocks to keep them on the board
				exitX = targetIndex + cellWidth;
				int firstY = targetY;
				int lastY = targetY;

				for (int i = 0; i < cellCount; i++) {
					if (cellGrid[2][i] == emptyState && cellGrid[3][i] == emptyState) {
						if (firstY > cellGrid[5][i]) {
							firstY = cellGrid[5][i];
						}

						if (lastY < cellGrid[5][i]) {
							lastY = cellGrid[5][i];
						}
					}
				}

				// rowStep is a card and a half plus the margin: with 28 pixel cards the margin is
				// 4 and rowStep 46. The table cards shift up by rowStep, but not above labelY +
				// margin and not below the board's bottom, and the new row lies rowStep + shift
				// below the old one.
				int margin = (cellHeight >> 3) + 1;
				int rowStep = cellHeight + (cellHeight >> 1) + margin;
				int shift = -rowStep;
				int shiftedFirst = firstY + shift;
				int shiftedLast = lastY + shift;
				if (shiftedFirst < labelY + margin) {
					shift = (labelY + margin) - firstY;
				}

				if (shiftedLast > boardBottom - margin - cellHeight) {
					shift = (boardBottom - margin - cellHeight) - lastY;
				}

				int advance = rowStep + shift;

				for (int i = 0; i < cellCount; i++) {
					if (cellGrid[2][i] == emptyState && cellGrid[3][i] == emptyState) {
						cellGrid[5][i] += shift;
						cellGrid[7][i] += shift;
					}
				}

				targetY += advance;
				if (targetY > boardBottom - margin - cellHeight) {
					targetY = boardBottom - margin - cellHeight;
				}

				rowStartY = targetY;
			}

			prevPrevIndex = exitX;
		} else if (flipped2) {
			exitX -= cellWidth;
		} else {
			targetY += sgn;
		}

		cellGrid[2][index] = emptyState;
		cellGrid[3][index] = emptyState;
		cellGrid[6][index] = exitX;
		cellGrid[7][index] = targetY;

		// The card then moves past the later table cards to the last table column, so table cards
		// keep their play order for markAvailable and isMergeable.
		for (int i = index; i < cellCount; i++) {
			if (cellGrid[2][i] == emptyState && cellGrid[3][i] == emptyState && i > index) {
				swapCells(index, i);
				index = i;
			}
		}
	}

	/**
	 * Name of record i, from row i + 1 of nameTable when it is longer than one char, otherwise
	 * texts[14][0].
	 */
	public static final String getEntryName(int i) {
		String s = null;
		try {
			i++;
			if (nameTable[i][0].length() > 1) {
				s = nameTable[i][0];
			}
		} catch (Exception ex) {
		}

		try {
			if (s == null) {
				s = texts[14][0];
			}
		} catch (Exception ex) {
		}
		return s;
	}

	/**
	 * Theme 0 has a picture per stage, bl or br by the card-back style; other themes use
	 * /th<theme>.png.
	 */
	private String getImagePath(int imageRow, int theme) {
		if (isSpecialTheme(theme)) {
			if (difficulty == 0) {
				return "/bl" + imageRow + ".png";
			} else {
				return "/br" + imageRow + ".png";
			}
		} else {
			return "/th" + theme + ".png";
		}
	}

	/**
	 * Sprite 67's height when it is taller than the font, otherwise 10; the font's height when the
	 * table is missing.
	 */
	public final int getLineHeight() {
		try {
			if (cellData[3][67] <= GameContext.font.getHeight()) {
				return 10;
			} else {
				return cellData[3][67];
			}
		} catch (Exception ex) {
		}
		try {
			return GameContext.font.getHeight();
		} catch (Exception ex) {
			return 10;
		}
	}

	/**
	 * True with the nostrp resource present or in a link game.
	 */
	private static boolean isDemoMode() {
		if (!hasNoStrip && !demoMode) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * After each frame: a released pointer is no longer active, the drag and release flags clear,
	 * and painted is set.
	 */
	public static final void resetFlags() {
		if (pointerReleased) {
			pointerActive = false;
		}

		pointerDragging = false;
		pointerReleased = false;
		painted = true;
		if (autoDeactivate) {
			isActive = false;
		}
	}

	/**
	 * Declares the table beaten for side targetState. Over the link this waits until the other
	 * side has dealt (forced), and the other side is told with 51.
	 */
	private final void finishTurn(int targetState) {
		if (demoMode && !forced) {
			return;
		}

		commitMoves(targetState);
		if (demoMode) {
			sendRequest(51, targetState, 0, 0);
		}
	}

	/**
	 * Only for the side on the move: all table cards go to the discard (zone 0), the table layout
	 * restarts, every hand is refilled to six starting from the attacker, the attack state
	 * returns, and finishCommit gives the next bout to the defender.
	 */
	private final void commitMoves(int targetState) {
		if (targetState != currentPageIndex) {
			return;
		}

		for (int i = 0; i < cellCount; i++) {
			if (cellGrid[2][i] == emptyState && cellGrid[3][i] == emptyState) {
				moveItem(0, i);
			}
		}

		resetLayout();
		refillPieces(true);
		hasBonus = true;
		if (hasMenu) {
			helpPending = true;
		}

		finishCommit();
	}

	/**
	 * The player takes the table and the bout's take state clears.
	 */
	private final void resetSelection() {
		activateState(1);
		bonus = 0;
		isOver = false;
		advanceFlag = false;
	}

	/**
	 * MIDP paint. The first call decides on double buffering: an offscreen image on the phones
	 * isNokiaS60 detects when the canvas is not double buffered. Every frame then goes through
	 * renderFrame. While isInitialized is set nothing is drawn.
	 */
	public final void paint(Graphics g) {
		if (isInitialized) {
			return;
		}

		try {
			if (this.bufferMode < 0) {
				this.bufferMode = 0;
				if (isNokiaS60() && !isDoubleBuffered()) {
					this.bufferMode = 1;
				}
			}

			if (this.bufferMode > 0) {
				if (this.offscreenImage == null) {
					this.offscreenImage = Image.createImage(screenWidth, screenHeight);
				}

				if (this.graphics == null) {
					this.graphics = this.offscreenImage.getGraphics();
				}

				renderFrame(this.graphics);
				g.drawImage(this.offscreenImage, 0, 0, 20);
			} else {
				renderFrame(g);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * lastPageIndex keeps whose move was drawn; resetFlags then clears the pointer's per-frame
	 * flags, and a link game's status overlay goes on top.
	 */
	private void renderFrame(Graphics g) {
		paintFrame(g);
		lastPageIndex = currentPageIndex;
		resetFlags();
		if (demoMode) {
			try {
				drawStatusOverlay(g, GameContext.font);
			} catch (Exception e) {
			}
		}
	}
	public static final int DEFAULT_VALUE = 0;
	public static boolean isActive;
	public int bufferPos2;
	public boolean[] labelShown;
	public static String[][] texts;
	public boolean needsUpdate;
	public Image m_BottomImage;
	public long startTime2;
	public long frameStartTime;
	public int cursorCol;
	public boolean isLoaded;
	public boolean hasImage;
	public boolean needsRedraw;
	public static byte[] buffer;
	public boolean requestPending;
	public boolean active;
	public static int firstUnmatched;
	public static int dataLimit;
	public short[][] loadContinueImages;
	public static byte dirX;
	public Image resultsMarker;
	public String[] extraLines;
	public static int rowCount;
	public long pauseTime;
	public int animStep;
	public int panelX;
	public int panelWidth;
	public int panelHeight;
	public int menuCursor;
	public int panelIndex;
	public Graphics graphics;
	public int speedDelay;
	public boolean forced;
	public Image img;
	public Image introImage;
	public Image iconImage;
	public boolean roundOver;
	public Image[] menuImages;
	public static int messageState;
	/**
	 * Rows of cellGrid and entries of cellCounts; readState and fillSaveData write ten values per
	 * card.
	 */
	public int gridRowCount = 10;
	public int counterA;
	public int currentSlot;
	public boolean hasPending;
	public boolean inputLocked;
	public boolean hasLeftItems;
	public boolean hasRightItems;
	public int bufferPos;
	public static int maxLevel;
	public static String[][] nameTable;
	public boolean bonusPending;
	public boolean continueTurn;
	public int totalTicks;
	public int lifeCount;
	public Image[] frames;
	public static boolean painted;
	public int loadedLevel;
	public static String statusText;
	public int pendingScore;
	/**
	 * The computer's aggression base for the level, set in initLevel; processMove derives gridSize
	 * from baseGridSize on every move.
	 */
	public int gridSize;
	public int baseGridSize;
	public static boolean pointerActive;
	public static boolean pointerDragging;
	public static boolean pointerReleased;
	public int panelGap;
	public boolean animating;
	public int lastPageIndex;
	public static int minVisible;
	public boolean isRepainting;
	public static boolean autoDeactivate;
	public Image offscreenImage;
	public int bufferMode;
	public int arrowOffsetX;
	public int cellGap;
	public int moveCount2;
	public int moveStep;
	public static boolean isInitialized;
	public long turnStartTime;
	public Image[] effectImages;
	public Image highlightImage;
	public long lastTickTime;
	public static String[][] talkTexts;
	public static boolean[] talkShown;
	public long lastMoveTime;
	public boolean pauseOnStage;
	public boolean showArrow;
	public boolean[] stageFlags;
	public long slowBlinkTime;
	public long fastBlinkTime;
	public int exitX;
	public int prevPrevIndex;
	public int targetIndex;
	public int boardBottom;
	public int labelY;
	public int rowStartY;
	public int fadeStep;
	public boolean useStageImages;
	public boolean firstFrame;

   public static final int LAYOUT;
   public static final int VARIANT;
   public int originX;
   public int originY;
   public int layoutWidth;
   public static int volume;
   public boolean[] keyStates;
   public long frameTime;
   public int menuIndex;
   public int menuSize;
   public byte[] boardState;
   public static byte[] savedState;
   public byte[] moveBuffer;
   public boolean clearBackground;
   public byte[][] spriteMetrics;
   public boolean menuShown;
   public boolean hudPainted;
   public static int roundNumber;
   public int tickCount;
   public static int playerCount;
   public int scrollMax;
   public int cursorIndex;
   public int bgBlue;
   public int bgGreen;
   public int bgRed;
   public int switchLimit;
   public boolean hideHud;
   public static boolean blockSave;
   public static boolean blockLoad;
   public int animPage;
   public int minFooter;
   public static boolean translucentPanel;
   public int turnCount;
   public static int hudRows;
   public int pieceTotal;
   public int selectedPiece;
   public boolean selectionLocked;
   public boolean skipC;
   public static boolean suppressHints;
   public boolean locked;
   public static int turnOwner;
   public int attackBias;
   public boolean switchAllowed;
   public boolean pendingMessage;
   public boolean turnActive;
   public static int switchChance;
   public static byte[] defeats;
   public static byte lossesTotal;
   public static byte winsTotal;
   public int hudPadding;
   public boolean refilled;
   public int savedTurn;
   public boolean spawnVisible;
   public Image cornerIcons;
   public long spawnTime;
   public boolean pendingSplash;
   public static int focusKind;
   public long resultTime;
   public static boolean pointerUsed;
   public boolean touched;
   public long lastCheckTime;
   public boolean skipA;
   public int dividerY;
   public int iconRow;
   public boolean drawPanel;

   /**
    * Dibuja todos los elementos del canvas
    *
    */
   private void paintFrame(final Graphics graphics) {
      try {
         if (isInitialized) {
            return;
         }
         // The first layer that draws ends the frame: orientation warning, the engine's dialog,
         // the pad handler, a full-screen flash, then the menu screen. In game it draws the
         // loading bar, or the board, the menu and the result screen.
         if (drawOrientationWarning(graphics, 0, GameContext.font)) {
            return;
         }
         if (GameEngine.paint(graphics)) {
            return;
         }
         if (PadHandler.paint(graphics)) {
            return;
         }
         if (flashColor >= 0) {
            graphics.setColor(flashColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
         }
         // A splash or message asked for by requestRepaint draws once; the flags clear so the next
         // frame shows the game again, and during loading the frame goes on to the loading bar.
         if (pendingSplash || pendingMessage) {

            try {
               if (pendingSplash) {
                  GameContext.drawSplash(graphics);
               }
               if (pendingMessage) {
                  GameContext.drawMessage(graphics, labels[1][8], false);
               }
            } catch (Exception e) {}

            pendingSplash = false;
            pendingMessage = false;

            if (!isRepainting) {
               return;
            }
         }
         if (isOnlineMode) {
            try {
               helper.paintOnline(graphics);
               return;
            } catch (Exception e) {
               return;
            }
         }
         if (animating) {
            return;
         }

         if (isRepainting) {
            drawLoadingBar(graphics);
            return;
         }

         if (canDraw) {
            paintHud(graphics);
         }
         if (inMenu) {
            drawMenu(graphics);
         }
         if (autoPlay) {
            drawIntro(graphics);
         }
         if (hasSave) {
            markBusy();
         }
         if (bossMode) {
            clipToBounds(graphics);
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         // A banner is centred; releasing on it acts as 5.
         if (cachedImage != null) {
            final int X = (screenWidth - cachedImage.getWidth()) >> 1;
            final int Y = (screenHeight - cachedImage.getHeight()) >> 1;
            graphics.drawImage(cachedImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (isDragReleasedIn(X, Y, cachedImage.getWidth(), cachedImage.getHeight())) {
               handleKey(53);
            }
         }

         // Icono de 15x15 en la esquina sobre el pie
         final int X = screenWidth - 15;
         final int Y = screenHeight - footerHeight - GameContext.font.getHeight() - 1 - 15;
         try {
            graphics.setClip(X, Y, 15, 15);
            // The strip cornerIcons is cut into 15 pixel cells: column fadeOffset − 1 and row
            // iconRow − 1 show through the clip.
            graphics.drawImage(cornerIcons, X - ((fadeOffset - 1) * 15), Y - ((iconRow - 1) * 15), Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {}
         graphics.setClip(0, 0, screenWidth, screenHeight);
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Draws the pending message layer at once, synchronously.
    */
   private void requestRepaint() {
      pendingMessage = true;
      repaint();
      serviceRepaints();
   }

   /**
    * During the player's attack in a three-side game, may give the attack to the third side. It
    * tries with a switchChance percent chance, only when a computer defends against the player,
    * the other computer can throw in, and switching is still allowed this bout, then switches with
    * a switchLimit percent chance. At level 1 both are 23, so about 5 in 100. Returns true when
    * the move changed hands.
    */
   private final boolean trySwitchTurn() {
      if (currentPageIndex == 1 && hasBonus) {
         if (randomPercent() >= switchChance) {
            return false;
         }
         int opponent;
         if ((opponent = itemKindB) == difficultyLevel) {
            opponent = itemKindA;
         }
         if (difficultyLevel != 1 && bestScore == 1 && !locked && canPlayerMove(opponent) && switchAllowed) {
            switchAllowed = false;
            if (randomPercent() < switchLimit) {
               // bonus2 keeps the first interrupted turn player; later switches do not
               // overwrite it while it is positive.
               if (bonus2 <= 0) {
                  bonus2 = currentPageIndex;
               }
               bestScore = difficultyLevel;
               difficultyLevel = opponent;
               currentPageIndex = difficultyLevel;
               hasBonus = true;
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Chooses the attack card of the computer side in difficultyLevel and plays it; returns whether
    * a card went down.
    */
   private final boolean tryComputerMove() {
      boolean moved = false;
      int best = -1;
      int lowestScore = 100;
      byte[] forced;
      int forcedCount;
      // With cards on the table, only ranks already there may be played (restricted).
      final boolean restricted = (forcedCount = (forced = collectKindSlots()).length) > 0;
      int opponent;
      if ((opponent = itemKindB) == difficultyLevel) {
         opponent = itemKindA;
      }
      final byte[] ownerPieces = collectSlotsOfKind(bestScore);
      final byte[] playerPieces = collectSlotsOfKind(1);
      // Aggression drops by two per player piece and one per kind-4 piece; with gridSize 0, 3
      // player pieces and 4 kind-4 pieces it is 36 - 6 - 4 = 26.
      final int aggression = gridSize + 36 - cellCounts[1] * 2 - cellCounts[4];
      // safeChance, the chance of keeping trumps back through isSelectable's safe flag, is at
      // least switchChance.
      int safeChance;
      if ((safeChance = switchChance) < aggression) {
         safeChance = aggression;
      }
      int focus;
      // focus = 18 − deck cards + table cards, at least 0; guardChance = aggression·focus/18, at
      // most aggression. With aggression 26, 10 deck cards and an empty table: 26·8/18 = 11.
      if ((focus = 18 - cellCounts[4] + cellCounts[emptyState]) < 0) {
         focus = 0;
      }
      int guardChance;
      if ((guardChance = aggression * focus / 18) > aggression) {
         guardChance = aggression;
      }
      if (!compact && isFirstLevel()) {
         guardChance = guardChance * (20 + Resources.level) / 30;
      }
      if (compact) {
         guardChance = guardChance * (20 + Resources.level) / 16;
      }
      // With guard, pass −1 runs first. When the player defends, it skips cards for which the
      // player holds a higher card of the same suit; in the three-side game with the player
      // outside the bout, it skips ranks the player holds outside the trump suit.
      boolean guard = bestScore == 1 && aggression > 0 && randomPercent() < guardChance;
      if (compact && bestScore != 1 && difficultyLevel != 1 && aggression > 0 && randomPercent() < guardChance) {
         guard = true;
      }
      int firstPass = 0;
      if (guard) {
         firstPass = -1;
      }
      final boolean safe = randomPercent() < safeChance;
      int checked = 0;
      // La pasada -1 descarta las piezas que quedarían expuestas
      for (int pass = firstPass; pass < 2; pass++) {
         for (int piece = 0; piece < cellCount; piece++) {
            if (isSelectable(piece, safe, true)) {
               if (pass < 0 && compact && bestScore != 1 && difficultyLevel != 1) {
                  boolean blocked = false;
                  for (int n = 0; n < playerPieces.length; n++) {
                     if (cellGrid[1][playerPieces[n]] == cellGrid[1][piece] && (counterA < 0 || cellGrid[0][counterA] != cellGrid[0][playerPieces[n]])) {
                        blocked = true;
                        break;
                     }
                  }
                  if (blocked) {
                     continue;
                  }
               } else if (bestScore == 1 && pass < 0) {
                  boolean blocked = false;
                  for (int n = 0; n < ownerPieces.length; n++) {
                     if (cellGrid[0][ownerPieces[n]] == cellGrid[0][piece] && cellGrid[1][ownerPieces[n]] > cellGrid[1][piece]) {
                        blocked = true;
                        break;
                     }
                  }
                  if (blocked) {
                     continue;
                  }
               }
               int score;
               // Lower scores are better; lowestScore starts at 100, so a piece scoring 100 or more
               // is never chosen.
               if ((score = moveScore(piece)) < lowestScore) {
                  boolean allowed = !restricted;
                  if (restricted) {
                     for (int n = 0; n < forcedCount; n++) {
                        if (cellGrid[1][forced[n]] == cellGrid[1][piece]) {
                           allowed = true;
                           break;
                        }
                     }
                  }
                  if (allowed) {
                     lowestScore = score;
                     best = piece;
                  }
               }
            }
         }
         // When the pick is not a card held by the acting side, findFreeUnit swaps such a card
         // into that column.
         if (best >= 0 && (cellGrid[2][best] != difficultyLevel && cellGrid[2][best] != opponent || cellCounts[emptyState] <= 0 || cellGrid[2][best] == bestScore)) {
            best = findFreeUnit(best);
         }
         // best above 0 ends the passes; with nothing found, or a card in column 0, the next pass
         // runs.
         if (best > 0) {
            break;
         }
      }
      if (best >= 0) {
         // With more than one card on the table the computer may stop attacking. Against the
         // player the chance is 32·(bestStage − level)/bestStage − 1, so 20 at level 3 of 9.
         // Otherwise it is (table + level − 2)·32·weight/8, at most 85: 2 table cards, level 3 and
         // weight 5 give 60.
         if (cellCounts[emptyState] > 1) {
            int threshold = 30;
            try {
               if (bestScore == 1) {
                  threshold = 32 * (bestStage - Resources.level) / bestStage - 1;
               } else {
                  threshold = (cellCounts[emptyState] + Resources.level - 2) * 32;
                  if ((threshold = threshold * moveScore(best) / 8) > 85) {
                     threshold = 85;
                  }
               }
            } catch (Exception e) {}
            if (randomPercent() < threshold) {
               return false;
            }
         }
         makeMove(best);
         moved = true;
      }
      return moved;
   }

   /**
    * Renders labels[4][7] into cachedImage; paintFrame shows it centred until a key or tap
    * dismisses it.
    */
   private final void loadBannerTop() {
      cachedImage = null;
      try {
         cachedImage = renderTextImage(new String[]{labels[4][7]}, GameContext.font);
         return;
      } catch (Exception e) {
         return;
      }
   }

   private final void loadBannerBottom() {
      cachedImage = null;
      try {
         cachedImage = renderTextImage(new String[]{labels[4][6]}, GameContext.font);
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Shows hint number hint in the popup when hints are on, not suppressed and no hide is pending.
    * On first use, the game is repainted with the menu screen flag off before the popup is
    * attached and loaded.
    */
   private static void showHint(final int hint) {
      if (!Resources.hintsEnabled) {
         return;
      }
      if (!suppressHints && hideCount == 0) {
         if (HintPopup.canvas == null) {
            // Repinta sin el modo en línea antes de enlazar el aviso
            final boolean online = isOnlineMode;
            isOnlineMode = false;
            NET_Lizard.screen.requestRepaint();
            isOnlineMode = online;
            HintPopup.attach(NET_Lizard.screen);
            if (HintPopup.content == null) {
               HintPopup.load();
            }
         }
         HintPopup.show(hint);
         return;
      }
   }

   /**
    * The three MIDP pointer callbacks all feed handlePointer; a press also sets touched and
    * pointerUsed.
    */
   public final void pointerDragged(final int x, final int y) {
      handlePointer(x, y, false, false, true);
   }

   public final void pointerPressed(final int x, final int y) {
      touched = true;
      handlePointer(x, y, true, false, false);
      pointerUsed = true;
   }

   public final void pointerReleased(final int x, final int y) {
      handlePointer(x, y, false, true, false);
   }

   /**
    * Refills every hand to six cards from the deck in turn order, starting with the player, or
    * with side 2 when startWithActive is set and the mover is difficultyLevel. A hand of 4 draws
    * 2. Each card is a random deck card (findSpawnCell) that slides to the hand; over the link
    * only the side whose turn it is draws, and it sends each card as 45.
    */
   private final void refillPieces(final boolean startWithActive) {
      refilled = true;
      int playerPieces = 0;
      int kindBPieces = 0;
      int kindAPieces = 0;
      for (int i = 0; i < cellCount; i++) {
         if (cellGrid[3][i] == 1) {
            playerPieces++;
         }
         if (cellGrid[3][i] == itemKindB) {
            kindBPieces++;
         }
         if (cellGrid[3][i] == itemKindA) {
            kindAPieces++;
         }
      }
      // Cada lado se completa hasta 6 piezas
      final int[] missing = {6 - playerPieces, 6 - kindBPieces, 6 - kindAPieces};
      int side = 0;
      if (startWithActive && currentPageIndex == difficultyLevel) {
         side = 1;
      }
      for (int round = 0; round < 3; round++) {
         final int count = missing[side];
         if (side + 1 <= playerCount) {
            for (int n = 0; n < count; n++) {
               if (!demoMode || isLocalTurn()) {
                  spawnVisible = false;
                  spawnTime = System.currentTimeMillis();
                  int cell;
                  if ((cell = findSpawnCell(4, side + 1)) >= 0) {
                     placePiece(side + 1, cell);
                  }
                  if (demoMode && cell >= 0) {
                     sendRequest(45, side + 1, cellGrid[0][cell], cellGrid[1][cell]);
                  }
               }
            }
         }
         if (++side > 2) {
            side = 0;
         }
      }
   }

   /**
    * Whether the attack may add a card: not in the first bout (animFrame 0) once five were played,
    * not beyond maxTurns for a computer, and only while both bout sides hold cards.
    */
   private final boolean canKeepPlaying() {
      boolean result = true;
      if (animFrame == 0 && speed >= 5) {
         result = false;
      }
      if (currentPageIndex != 1 && !demoMode && speed >= maxTurns()) {
         result = false;
      }
      if (cellCounts[bestScore] <= 0 || cellCounts[difficultyLevel] <= 0) {
         result = false;
      }
      return result;
   }

   /**
    * Draws the game screen: the panel and footer strip, the other sides' icons once dealt, the
    * frame sprites, then the board, the hand's scroll arrows and the blinking menu icon.
    */
   private final void paintHud(final Graphics graphics) {
      if (hasSave) {
         return;
      }
      if (animating) {
         return;
      }
      hudPainted = true;
      if (inMenu) {
         canDraw = false;
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (clearBackground) {
         graphics.setColor(bgRed, bgGreen, bgBlue);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
      }
      if (drawPanel) {
         try {
            graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {}
         // The footer is a card's height plus paddings (8 more from 600 pixels), one more card for
         // each extra hand row, and at least screenHeight − minFooter; initLayout sets minFooter
         // to the screen height, so that minimum is 0.
         int footer = spriteMetrics[3][0] + 8 + hudPadding + 2;
         if (screenHeight >= 600) {
            footer += 8;
         }
         if (hudRows > 1) {
            footer += (hudRows - 1) * spriteMetrics[3][0];
         }
         final int minimum = screenHeight - minFooter;
         if (footer < minimum) {
            footer = minimum;
         }
         footerHeight = footer;
         // The strip has one fixed colour, or black when no level above 0 is being played.
         graphics.setColor(19, 150, 19);
         if (!isFirstLevel()) {
            graphics.setColor(0);
         }
         int stripHeight = 0;
         try {
            // Below the panel image the strip fills to the bottom, and the footer becomes the
            // taller of the strip and the computed footer.
            if ((stripHeight = screenHeight - panelImage.getHeight()) > 0) {
               graphics.fillRect(0, screenHeight - stripHeight, screenWidth, stripHeight);
            }
            if (footerHeight > stripHeight) {
               stripHeight = footerHeight;
            }
            footerHeight = stripHeight;
         } catch (Exception e) {}
         if (hideHud) {
            return;
         }
         if (translucentPanel) {
            BaseCanvas.fillShaded(graphics, 0, screenHeight - stripHeight, screenWidth, stripHeight, 0, 128);
         } else {
            drawDither(graphics, 0, screenHeight - stripHeight, screenWidth, stripHeight, graphics.getColor(), 155);
         }
         if (panelImage == null) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
         }
      }
      if (hideHud) {
         return;
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // After the deal (moveCount2 0) the icons of sides 2 and 3 show in the top corners, using
      // the next sprite when that side is to move.
      if (moveCount2 <= 0) {
         try {
            int leftIcon = 4;
            if (currentPageIndex == itemKindB) {
               leftIcon++;
            }
            if (cellCounts[itemKindB] > 0) {
               drawTileSprite(graphics, leftIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (compact) {
               int rightIcon = 7;
               if (currentPageIndex == itemKindA) {
                  rightIcon++;
               }
               if (cellCounts[itemKindA] > 0) {
                  drawTileSprite(graphics, rightIcon, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
               }
            }
         } catch (Exception e) {}
      }
      if (!translucentPanel) {
         graphics.setColor(87, 36, 36);
         graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
         graphics.drawRect(2, 2, screenWidth - 1 - 4, screenHeight - 1 - 4);
         int lineY;
         final int dividerTop = lineY = screenHeight - footerHeight;
         graphics.drawLine(0, lineY, screenWidth, lineY);
         lineY += 2;
         graphics.drawLine(0, lineY, screenWidth, lineY);
         graphics.setColor(255, 247, 36);
         graphics.drawRect(1, 1, screenWidth - 1 - 2, screenHeight - 1 - 2);
         lineY--;
         graphics.drawLine(0, lineY, screenWidth, lineY);
         dividerY = lineY;
         try {
            int frameOffset = 0;
            // Esquinas, bordes y remates del marco
            drawSprite(graphics, 48, 0, 0);
            drawSprite(graphics, 53, 0 + spriteMetrics[2][48], 0);
            drawSprite(graphics, 49, 0, screenHeight - spriteMetrics[3][49]);
            drawSprite(graphics, 53, 0 + spriteMetrics[2][49], screenHeight - spriteMetrics[3][53]);
            drawSprite(graphics, 50, screenWidth - spriteMetrics[2][50], 0);
            drawSprite(graphics, 54, screenWidth - spriteMetrics[2][50] - spriteMetrics[2][54], 0);
            drawSprite(graphics, 51, screenWidth - spriteMetrics[2][51], screenHeight - spriteMetrics[3][51]);
            drawSprite(graphics, 54, screenWidth - spriteMetrics[2][51] - spriteMetrics[2][54], screenHeight - spriteMetrics[3][54]);
            drawSprite(graphics, 55, 0, dividerTop - (spriteMetrics[3][55] - 3 >> 1));
            drawSprite(graphics, 53, 0 + spriteMetrics[2][55], dividerTop);
            drawSprite(graphics, 56, screenWidth - spriteMetrics[2][56], dividerTop - (spriteMetrics[3][56] - 3 >> 1));
            drawSprite(graphics, 54, screenWidth - spriteMetrics[2][56] - spriteMetrics[2][54], dividerTop);
            drawSprite(graphics, 52, screenWidth - spriteMetrics[2][52] >> 1, screenHeight - spriteMetrics[3][52]);
            graphics.setClip(0, 0, screenWidth, screenHeight);
         } catch (Exception e) {}
      }
      graphics.setColor(0, 150, 255);
      graphics.setColor(0);
      drawBoard(graphics);
      int rowOffset = 0;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawArrows(graphics);
      drawBlinkIcon(graphics);
   }

   /**
    * The other side's name as received; saveNames stores it.
    */
   private final void setMessageOne(byte[] blockData) {
      nameLeft = shortsToString(bytesToShorts(blockData));
      saveNames();
   }

   private final void setMessageTwo(byte[] blockData) {
      hintText = shortsToString(bytesToShorts(blockData));
      saveNames();
   }

   /**
    * Sends 33 up to three times, each time pumping processCommands every 3 ms until the queue is
    * empty. If a save is running, a message frame is drawn and the same repeats until the save
    * ends or the link dies.
    */
   private final void updateOnlineState() {

      int count = 3;

      for (int i = 0; i < count && !saving && config.alive; ++i) {
         sendRequest(33, 0, 0, 0);
         while (bufferLength > 0 && config.alive) {
            bufferPos = 1;
            processCommands();
            try {
               Thread.sleep(3);
            } catch (final Exception e) {}
         }
      }

      if (saving && config.alive) {
         requestRepaint();
      }

      while (saving && config.alive) {
         sendRequest(33, 0, 0, 0);
         while (bufferLength > 0 && config.alive) {
            bufferPos = 1;
            processCommands();
            try {
               Thread.sleep(3);
            } catch (final Exception e) {}
         }
      }

   }

   /**
    * Used on every side received over the link, since each phone sees itself as side 1; other
    * values such as the deck 4 and the table 5 stay.
    */
   private static int flipIndex(int side) {
      // Intercambia los lados 1 y 2
      if (side == 2) return 1;
      if (side == 1) return 2;
      return side;
   }

   /**
    * On the first key after a return from a hide (hideCount 2), clears the count so sounds play
    * again, and in the menu screen with a helper ends a link game.
    */
   private static void resetSession() {
      if (hideCount < 2) {
         return;
      }
      hideCount = 0;
      try {
         if (isOnlineMode && NET_Lizard.screen.helper != null) {
            NET_Lizard.screen.disconnect();
         }
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Determina si el juego se ha terminado y actualiza los datos necesarios
    *
    */
   private final void updateGameLogic() {
      if (cellGrid == null || cellCounts == null) {
         return;
      }

      // Checks at most every 355 ms, only after the deal, and never in the menu, on the result
      // screen or during slides.
      if (moveCount2 > 0) {
         return;
      }

      final long currentTimestamp = System.currentTimeMillis();
      if (currentTimestamp - lastCheckTime < 355) {
         return;
      }
      if (inMenu || autoPlay || animating) {
         return;
      }

      lastCheckTime = currentTimestamp;

      if (GameContext.tutorialMode && !GameEngine.isActive()) {
         if (animFrame > 2 && cellCounts[4] <= 1) {
            GameEngine.begin();
            GameEngine.delay = 3;
            return;
         }
      }

      int i = 0;
      int k = 0;
      int l = 0;

      int j = 0;

      boolean isBlocked = false;

      // En repetición se cuenta la tecla pulsada en lugar del tablero
      if ((GameContext.replayMode || blockSave) && (actionCode == 49 || actionCode == 51)) {
         j++;
         if (actionCode == 49) {
            i++;
         } else {
            k++;
         }
      } else {

         // The game can only end with the deck empty and from the third bout on (animFrame of 2 or
         // more).
         if (cellCounts[4] > 0 || animFrame < 2) return;

         // i, k and l mark whether the player, side 2 and side 3 still hold or are receiving
         // cards, and j counts those sides; a card still in the deck blocks the end.
         for (int i2 = 0; i2 < cellCount; i2++) {

            if ((cellGrid[2][i2] == 1 || cellGrid[3][i2] == 1) && i <= 0) {
               j++;
               i++;
            }
            if ((cellGrid[2][i2] == itemKindB || cellGrid[3][i2] == itemKindB) && k <= 0) {
               j++;
               k++;
            }
            if ((cellGrid[2][i2] == itemKindA || cellGrid[3][i2] == itemKindA) && l <= 0) {
               j++;
               l++;
            }
            if ((cellGrid[2][i2] == 4 || cellGrid[3][i2] == 4)) {
               isBlocked = true;
            }

         }

      }

      if (isBlocked) {
         return;
      }

      // The game ends when at most one side still has cards.
      if (((i > 0) && (k > 0) && (l > 0))) {
         return;
      }
      if (j > 1) {
         return;
      }

      // The first time the end is seen, hasMenu is set and the check waits; the end then comes 555
      // ms later, or at once when helpPending is set.
      if (i <= 1 && k <= 1 && l <= 1) {
         if (hasMenu) {
            if (!helpPending && currentTimestamp < startTime + 555) {
               // esperar un poco más
               return;
            }
         } else if (!helpPending) {
            hasMenu = true;
            startTime = currentTimestamp; // esperar un poco más
            return;
         }
      }

      this.resultTime = 0;

      // skipA: the player is out of cards while another side is not, which is a win; skipC: only
      // the player still holds cards, which is a loss.
      skipA = (k > 0 || l > 0) && i <= 0;
      skipC = i > 0 && k <= 0 && l <= 0;

      for (int f2 = 0; f2 < flags.length; f2++) {
         flags[f2] = false;
      }

      // Each side out of cards gets one more in its counter and a flag; the third side counts only
      // in the three-side game.
      if (i <= 0) {
         codeBytes[0]++;
         flags[0] = true;
      }
      if (k <= 0) {
         codeBytes[1]++;
         flags[1] = true;
      }
      if (compact) {
         if (l <= 0) {
            codeBytes[2]++;
            flags[2] = true;
         }
      }
      cursorIndex = -1;
      cursorVisible = false;
      finishSave();

      if (skipA || skipC) {
         cachedImage = null;
      }

      for (int j2 = 0; j2 < 17; j2++) {

         if (skipA) {
            showHint(3);
         }

         if (skipC) {
            showHint(4);
         }
      }

      menuShown = false;
      autoPlay = true;
      // A loss: the marks and losses count up and the level drops by one, not below 1.
      if (skipC) {
         playerTwoMark++;

         lossesTotal++;

         if (!demoMode && Resources.level > 1) Resources.level--;

         flushPending();
         if (isFirstLevel()) playLooseSound();
      } else if (skipA) {

         if (!demoMode) {
            computeScore(Resources.level);
         }

         playerOneMark++;
         winsTotal++;

         if (isFirstLevel()) playWinSound();

         if (!demoMode) {
            Resources.level++;
         }

         if (Resources.level > Resources.maxLevel) {
            Resources.maxLevel = Resources.level;
         }
         actionPending = false;
         toolPending = true;

         if (Resources.maxLevel > bestStage) {
            Resources.maxLevel = bestStage;
            Resources.level = Resources.maxLevel;
         } else {
            actionPending = false;
            toolPending = true;
         }
      } else
      {
         toolPending = true;
      }

      if (!demoMode) updateScoreText();
      // The player's entry in the records takes the new counts; saveGame stores them.
      if (!demoMode) initialize();

      if (!GameContext.replayMode && !blockSave && !blockLoad) Resources.recordReplay = true;
      else Resources.recordReplay = false;

      isReady = true;
      // With autoPlay set, fillSaveData stores only the header, so the result is kept but no board
      // is restored.
      saveGame();

   }


    public static final int barColorEmpty;
    public static final int barColorFill;
    public static final int frameColor;
    public static final int colorBarLine;
    public String[] introLines;
    public boolean[] lineFlags;
    public Image cachedIcon;
    public int animationStep;
    public boolean hasPlayerData;
    public int frameTick;
    public static boolean fast;
    public boolean isFullscreen;
    public int resolutionW;
    public int resolutionH;
    public Image titleImage;
    public Image barImage;
    public boolean useFullResources;
    public int arrowY;
    public boolean isCompactLayout;
    public String saveStoreName;
    public long resumeSleepTime;
    public long normalSleepTime;
    public static boolean needFullRepaint;
    public String[] orientationMessage;
    public int borderWidth;
    public int[] layoutA;
    public int[] altOptionIds;

    /**
     * Draws the rows of the result screen: a header, then one framed row per side with its icon
     * (sprites 1, 4 and 7 of "cp"), its label and its counter, centred vertically. Outside a link
     * game the status text and a title follow below.
     */
    private final void drawInfoPanel(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        try {
            int helperY = (screenHeight >> 3) + 4;
            int helperHeight = 0;
            if (helper != null && helper.headerFont == null)
                helper.headerFont = GameContext.defaultFont;
            if (helper != null)
                helperHeight = helper.drawHeader(graphics, labels[4][0], helperY, true);

            if (menuCursor < 0)
                menuCursor = 0;

            BitmapFont font = GameContext.defaultFont;
            // The panel is fifteen sixteenths of the screen less the borders: 240 wide with border
            // 2 gives (240 − 2 − 4)·15/16 = 219.
            int panelWidth = (screenWidth - 2 - 2 * borderWidth) * 15 >> 4;
            int panelX = screenWidth - panelWidth >> 1;
            int innerWidth = panelWidth - (2 + 2 * borderWidth);
            int textStart = panelX + 1 + borderWidth;
            int pad = 1 + (innerWidth >> 4);
            textStart += pad;
            int textEnd = textStart;
            try {
                textEnd += loadContinueImages[2][0] + pad;
            } catch (Exception e) {
            }
            int textBaseY = (screenWidth - panelWidth >> 1) + panelWidth - pad - font.stringWidth("00");

            String[] labelList = menuLabels;
            String[] hintList = hintStrings;
            int[] layout = layoutA;
            if (demoMode && !config.fullVersion) {
                layout = altOptionIds;
            }

            int rowCount = 3;
            if (demoMode || !compact) {
                rowCount = 2;
            }

            // a null Graphics only measures the row height
            int blockHeight = rowCount * (2 + drawMenuRow(null, font, layout[0], "", "", 0, panelWidth, textStart, textEnd, textBaseY)) - 2;
            int startY = screenHeight - blockHeight >> 1;
            int footerH = helper.drawHeader(null, "", 0, true);
            // In a game against the computer the rows move up to leave two header heights below
            // them.
            if (!demoMode && startY + blockHeight + footerH + footerH > screenHeight) {
                startY = screenHeight - footerH - footerH - blockHeight;
            }

            if (startY < helperHeight)
                startY = helperHeight;

            for (int row = 0; row < 3 && row < layoutA.length && row < labelList.length; row++) {
                // flagged rows blink with their text hidden on odd cursor values
                if (menuCursor >> 1 << 1 != menuCursor && menuCursor < 7 && flags[row]) {
                    startY = 2 + drawMenuRow(graphics, font, layout[row], "", "",
                            startY, panelWidth, textStart, textEnd, textBaseY);
                } else {
                    startY = 2 + drawMenuRow(graphics, font, layout[row], labelList[row],
                            hintList[row], startY, panelWidth, textStart, textEnd, textBaseY);
                }
            }

            if (demoMode)
                return;

            int listTop = startY;
            startY += 3;
            if (screenHeight >= 320)
                startY += 3;
            int titleTop = startY;
            int titleBottom = startY + font.getHeight();
            titleBottom += 3;
            if (screenHeight >= 320)
                titleBottom += 3;

            int minY = titleBottom;
            startY = (screenHeight - listTop - footerH >> 1) + listTop;
            if (startY < minY)
                startY = minY;
            helper.drawHeader(graphics, statusText, startY, true);

            // The title is centred between the rows and the status header, but not above titleTop.
            startY = (startY - 3 - listTop - (font.getHeight() - font.spacing) >> 1) + listTop;
            if (startY < titleTop)
                startY = titleTop;
            font.drawString(graphics, labels[0][1], screenWidth >> 1, startY, 17);
        } catch (Exception e) {
        }
    }

    /**
     * Draws one framed row (black, a coloured border, black again, then the panel fill) and
     * returns the y of the next row one pixel below it; with a null Graphics it only measures. The
     * height is the taller of text and icon, plus half of that, plus the borders: text 12 with
     * border 2 gives 12 + 4 + 4 + 2 + 6 = 28.
     */
    private final int drawMenuRow(Graphics graphics, BitmapFont font, int index, String label, String value, int y, int width, int spriteX, int labelX, int valueX) {
        int textH = font.getHeight() - font.spacing;
        int contentH = textH;

        if (loadContinueImages != null && index >= 0) {
            if (contentH < loadContinueImages[3][index]) {
                contentH = loadContinueImages[3][index];
            }
        }

        int outerMargin = 1;
        int innerMargin = 2 * borderWidth;
        int boxH = contentH + 4 + innerMargin + 2;
        boxH += contentH * 2 >> 2;

        int boxX = screenWidth - width >> 1;
        int startY = y;
        int totalH = boxH;

        if (graphics != null) {
            graphics.setColor(0);
            graphics.fillRect(boxX, y, width, boxH);
        }

        boxX += outerMargin;
        y += outerMargin;
        width -= outerMargin + outerMargin;
        boxH -= outerMargin + outerMargin;

        if (graphics != null) {
            graphics.setColor(247, 209, 0);
            graphics.fillRect(boxX, y, width, boxH);
        }

        boxX += borderWidth;
        y += borderWidth;
        width -= innerMargin;
        boxH -= innerMargin;

        if (graphics != null) {
            graphics.setColor(0);
            graphics.fillRect(boxX, y, width, boxH);
        }

        boxX += outerMargin;
        y += outerMargin;
        width -= outerMargin + outerMargin;
        boxH -= outerMargin + outerMargin;

        if (graphics != null) {
            graphics.setColor(GameScreen.panelColor);
            graphics.fillRect(boxX, y, width, boxH);
        }

        font.stringWidth(label);
        font.stringWidth(value);

        if (graphics != null) {
            try {
                drawTileSprite(graphics, index, spriteX, y + (boxH - loadContinueImages[3][index] >> 1), 20);
            } catch (Exception e) {
            }
            graphics.setColor(GameContext.textColor);
            GameContext.drawMenuText(graphics, font, label, labelX, 0, valueX - labelX - font.charWidth(' '), screenHeight, false, labelX, y + (boxH - textH >> 1), 20);
            font.drawString(graphics, value, valueX, y + (boxH - textH >> 1), 20);
        }

        return startY + totalH + 1;
    }

    private final void drawTile(Graphics graphics, int index, int x, int y) {
        try {
            // nine sprites per grid row, sprite 0 is reserved
            int spriteIndex = 1 + cellGrid[0][index] * 9 + cellGrid[1][index];
            drawSpriteClipped(graphics, spriteIndex, x, y);
        } catch (Exception e) {
        }
    }

    /**
     * One loading-bar frame: draws with isRepainting set so paintFrame shows the bar, then pads
     * the frame to 1700 ms divided by the number of frames, and advances currentTick by frameTick.
     */
    private final void waitForFrame() {
        try {
            long startMillis = System.currentTimeMillis();
            isRepainting = true;
            repaint();
            serviceRepaints();
            isRepainting = false;
            long targetMs = 1700L / (totalTicks / frameTick);
            Thread.sleep(2L);
            long endMillis = System.currentTimeMillis();
            long elapsedMs = endMillis - startMillis;
            if (elapsedMs < targetMs) {
                Thread.sleep(targetMs - elapsedMs);
            }
        } catch (Exception e) {
        }
        currentTick += frameTick;
    }

    /**
     * Draws the loading screen: background, soft key labels (the left one once a tip waits near
     * the end), a bar filled in proportion to currentTick, the level title above, a hint below and
     * the tip lines under it.
     */
    private final void drawLoadingBar(Graphics graphics) {
        drawBackground(graphics);

        if (infoLines != null && infoLines.length > 0 && currentTick >= totalTicks - 2) {
            GameContext.drawSoftKeys(graphics, 59, 74, !hasBackground);
        } else {
            GameContext.drawSoftKeys(graphics, 74, 74, !hasBackground);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        BitmapFont font = GameContext.defaultFont;

        int margin = 3 + (screenWidth >> 3);
        font.stringWidth(" ");
        int barWidth = screenWidth - margin - margin;
        int step = baseTick + 1;
        // barWidth is cut to a multiple of baseTick + 1, less one: 200 with a step of 10 becomes
        // 199.
        barWidth = barWidth / step * step - 1;
        int cur = currentTick;
        if (cur > totalTicks)
            cur = totalTicks;
        // filled = cur·barWidth/totalTicks: tick 50 of 100 fills 99 of 199 pixels.
        int filled = cur * barWidth / totalTicks;

        graphics.setColor(46, 76, 112);
        byte barHeight = 32;
        if (cellData != null && cellData[3][56] > 0)
            barHeight = cellData[3][56];
        int barX = screenWidth - barWidth >> 1;
        int barY = screenHeight >> 1;
        int textTop = 0;
        int lineH = GameContext.defaultFont.getHeight() + 1;
        int maxTextW = 0;

        // With a tip the bar moves up to a sixth of the height plus room for the title, and the
        // tip is kept clear of the bottom sprite 64.
        if (infoLines != null && infoLines.length > 0) {
            if (barY - 2 * font.getHeight() > screenHeight / 6 + 3)
                barY = screenHeight / 6 + 3 + 2 * font.getHeight();
            for (int line = 0; line < infoLines.length; line++) {
                if (infoLines[line] != null && infoLines[line].length() > 0) {
                    int lineW = GameContext.defaultFont.stringWidth(infoLines[line]);
                    if (maxTextW < lineW)
                        maxTextW = lineW;
                }
            }
            int linesH = lineH * infoLines.length;
            textTop = screenHeight - GameContext.defaultFont.getHeight() - linesH;
            int textX = screenWidth - maxTextW >> 1;
            int ratio = (cellData[2][64] - textX) * 8 / cellData[2][64];
            if (ratio < 0)
                ratio = 0;
            if (textTop + linesH >= screenHeight - cellData[3][64]) {
                int maxTop = screenHeight - linesH - cellData[3][64] / 3 - (cellData[3][64] * ratio >> 3);
                if (textTop > maxTop)
                    textTop = maxTop;
            }
            if (barY > textTop - barHeight - 2 * font.getHeight() - 3) {
                barY = textTop - barHeight - 2 * font.getHeight() - 3;
            } else {
                textTop = screenHeight - (barY + barHeight + 2 * font.getHeight() + 3) - linesH >> 1;
                textTop += barY + barHeight + 2 * font.getHeight() + 3;
                if (textTop + linesH >= screenHeight - cellData[3][64]) {
                    int maxTop = screenHeight - linesH - cellData[3][64] / 3 - (cellData[3][64] * ratio >> 3);
                    if (textTop > maxTop)
                        textTop = maxTop;
                }
            }
        }

        graphics.setColor(GameScreen.barColorFill);
        graphics.fillRect(barX, barY, barWidth, barHeight);
        graphics.setColor(GameScreen.colorBarLine);
        graphics.fillRect(barX, barY + 3, barWidth, 1);
        // The clip to the filled part limits the tiled bar image to it.
        graphics.setClip(barX, barY, filled, barHeight);

        if (barImage != null) {
            int tileX = barX;
            while (tileX < barX + filled) {
                graphics.drawImage(barImage, tileX, barY + (barHeight >> 1), 6);
                tileX += barImage.getWidth();
            }
        } else {
            graphics.setColor(GameScreen.barColorEmpty);
            graphics.fillRect(barX, barY, filled, barHeight);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        graphics.drawRect(barX + 2, barY + 2, barWidth - 1 - 4, barHeight - 1 - 4);
        graphics.setColor(244, 211, 0);
        graphics.drawRect(barX + 1, barY + 1, barWidth - 1 - 2, barHeight - 1 - 2);
        drawSprite(graphics, 56, barX - cellData[2][56] + 1, barY);
        drawSprite(graphics, 55, barX + barWidth - 1, barY);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // The title is labels[1][1] with the level, or labels[1][7] at level 0 or in a link game.
        String titleText = labels[1][1] + Resources.currentLevel;
        if (!isFirstLevel() || demoMode)
            titleText = labels[1][7] + Resources.currentLevel;
        if (!demoMode)
            font.drawString(graphics, titleText, screenWidth >> 1, barY - 2 * font.getHeight(), 17);

        String hintText = labels[1][6];
        if (!isFirstLevel() || demoMode)
            hintText = labels[1][0];
        font.drawString(graphics, hintText, screenWidth >> 1, barY + barHeight + font.getHeight(), 17);

        if (textTop > 0) {
            int lineY = textTop;
            int lineX = screenWidth - maxTextW >> 1;
            if (infoLines == null)
                return;
            for (int line = 0; line < infoLines.length; line++) {
                GameContext.defaultFont.drawString(graphics, infoLines[line], lineX, lineY, 20);
                lineY += lineH;
            }
        }
    }

    /**
     * Centres the background, filling behind it first when it is smaller than the screen. With
     * resourcesReady the image is dropped after drawing, so it is drawn only once.
     */
    public final void drawBackground(Graphics graphics) {
        if (hasBackground && background2 != null) {
            if (background2.getWidth() < screenWidth || background2.getHeight() < screenHeight) {
                graphics.setColor(142, 87, 154);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            graphics.drawImage(background2, screenWidth >> 1, screenHeight >> 1, 3);
        }

        if (resourcesReady)
            background2 = null;
    }

    /**
     * Draws sprite index from sheet cellData[6] by clipping to its width and height and shifting
     * the sheet by its source offset; the clip stays set, so callers reset it afterwards.
     */
    public final void drawSprite(Graphics graphics, int index, int x, int y) {
        try {
            graphics.setClip(x, y, cellData[2][index], cellData[3][index]);
            graphics.drawImage(frames[cellData[6][index]], x - unsignedByte(cellData[0][index]), y - unsignedByte(cellData[1][index]), 20);
        } catch (Exception e) {
        }
    }

    /**
     * Like drawSprite, but the sprite's box is intersected with the current clip and the clip is
     * restored afterwards.
     */
    private void drawSpriteClipped(Graphics graphics, int index, int x, int y) {
        if (graphics == null)
            return;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        try {
            int spriteW = cellData[2][index];
            int spriteH = cellData[3][index];
            int drawX = x;
            int drawY = y;

            if (drawX < clipX) {
                spriteW -= clipX - drawX;
                drawX = clipX;
            }

            if (drawY < clipY) {
                spriteH -= clipY - drawY;
                drawY = clipY;
            }

            if (drawX + spriteW > clipX + clipWidth) {
                spriteW = clipX + clipWidth - drawX;
            }

            if (drawY + spriteH > clipY + clipHeight) {
                spriteH = clipY + clipHeight - drawY;
            }

            if (spriteW > 0 && spriteH > 0) {
                graphics.setClip(drawX, drawY, spriteW, spriteH);
                graphics.drawImage(frames[cellData[6][index]], x - unsignedByte(cellData[0][index]), y - unsignedByte(cellData[1][index]), 20);
            }
        } catch (Exception e) {
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the scroll arrows (sprites 37 and 38) at the sides of the hand when cards lie off
     * screen.
     */
    private final void drawArrows(Graphics graphics) {
        int leftShift = 0;
        int rightShift = 0;
        if (isCompactLayout) {
            leftShift = -2;
            rightShift = 2;
        }

        int halfHeight = cellData[3][37] >> 1;
        try {
            if (hasLeftItems)
                drawSprite(graphics, 37, 0 + 5 + leftShift, arrowY + arrowOffsetX - halfHeight);
            if (hasRightItems)
                drawSprite(graphics, 38, screenWidth - cellData[2][38] - 5 + rightShift, arrowY + arrowOffsetX - halfHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    /**
     * 0 to 99.
     */
    public final int randomPercent() {
        return Math.abs(random.nextInt() % 100);
    }

    /**
     * When the canvas now reports a width and height closer to swapped than to the size laid out
     * at start, fills the screen and shows the rotation message centred, two font heights per
     * line, and returns true so nothing else is drawn.
     */
    private final boolean drawOrientationWarning(Graphics graphics, int bgColor, BitmapFont font) {
        int width = getWidth();
        int height = getHeight();
        // the device reports the canvas with width and height swapped
        boolean isRotated = Math.abs(getCanvasWidth() - height) < Math.abs(getCanvasWidth() - width) && Math.abs(getCanvasHeight() - width) < Math.abs(getCanvasHeight() - height);
        if (!isRotated)
            return false;

        if (!isOnlineMode && suspended)
            canDraw = true;

        int canvasW = getCanvasWidth();
        int canvasH = getCanvasHeight();

        if (orientationMessage == null || orientationMessage.length <= 0)
            try {
                orientationMessage = Resources.textReader.wrapText(Resources.textReader.getValue("rot_scr_err", '='), font, canvasW * 3 >> 2, true);
            } catch (Exception e) {
            }

        if (orientationMessage == null || orientationMessage.length <= 0)
            try {
                orientationMessage = Resources.textReader.wrapText("This screen orientation is not supported.  Please adjust your screen position to continue.", font, canvasW * 3 >> 2, true);
            } catch (Exception e) {
            }

        graphics.setClip(0, 0, canvasW, canvasH);
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, canvasW, canvasH);

        if (orientationMessage != null) {
            int lineGap = font.getHeight() * 2;
            int textY = canvasH - (lineGap * orientationMessage.length - (lineGap - (font.getHeight() - font.spacing))) >> 1;
            for (int line = 0; line < orientationMessage.length; line++) {
                int textX = canvasW - font.stringWidth(orientationMessage[line]) >> 1;
                font.drawString(graphics, orientationMessage[line], textX, textY, 20);
                textY += lineGap;
            }
            return true;
        }

        return true;
    }

    /**
     * Splits value into high and low bytes: 300 gives 1 and 44.
     */
    private static byte[] encodeShort(int value) {
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - high * 256;
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    /**
     * Bytes 1 and 44 give 300.
     */
    private static int decodeUnsignedShort(byte hi, byte lo) {
        return unsignedByte(hi) * 256 + unsignedByte(lo);
    }

    private static byte[] encodeShortCopy(int value) {
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - high * 256;
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    public static final int toWord(byte hi, byte lo) {
        return unsignedByte(hi) * 256 + unsignedByte(lo);
    }

    /**
     * Negative values wrap first: −1 gives 255, 255, stored as −1, −1 in signed bytes.
     */
    private static byte[] encodeUnsignedShort(int value) {
        if (value < 0)
            value = 65536 + value;
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - high * 256;
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    /**
     * Values above 32767 wrap to negative: −1, −1 gives −1, the inverse of encodeUnsignedShort.
     */
    private static int decodeSignedShort(byte hi, byte lo) {
        int value = unsignedByte(hi) * 256 + unsignedByte(lo);
        if (value > 32767)
            value -= 65536;
        return value;
    }

    // copies the first non-empty of the six animation frames (from slot 42 on) into slot 0
    private final void alignAnimation(int frame) {
        // Frame 7 wraps to index 0 (7 − 1 = 6); slots of zero size are skipped, so at least one of
        // the six must be non-empty for the loop to end.
        int index = frame - 1;
        while (index < 0)
            index += 6;
        while (index >= 6)
            index -= 6;
        while (cellData[2][42 + index] == 0 || cellData[3][42 + index] == 0) {
            index++;
            while (index >= 6)
                index -= 6;
        }
        for (int row = 0; row < 7; row++)
            cellData[row][0] = cellData[row][42 + index];
    }

    /**
     * The game thread. It loads fonts, texts, records and sprites once, then loops: it starts a
     * game, and on each turn handles key repeat and input, checks for the end of the game and
     * calls tick, or only repaints when no game runs. When running is cleared it saves the
     * settings and records, releases caches, ends the link and quits.
     */
    public final void run() {
        running = true;
        GameContext.initialize();

        try {
            if (screenWidth >= 240)
                GameContext.defaultFont.spacing = 2;
            if (screenWidth >= 360)
                GameContext.defaultFont.spacing++;
        } catch (Exception e) {
        }

        GameEngine.init(this, GameContext.defaultFont);
        GameContext.resumePending = GameEngine.checkResume(GameContext.resumePending);

        if (GameEngine.shouldExit()) {
            NET_Lizard.quit();
            return;
        }

        PadHandler.init(this, GameContext.defaultFont);
        loadNoStrip();
        GameEngine.pointerEnabled = checkPointerEvents();
        labels = Resources.textReader.getTable("st");
        // getEntryName takes the player's name from the same table (row 14).
        texts = labels;

        try {
            String definition = Resources.textReader.getValue("afr", '=');
            introLines = Resources.textReader.wrapText(definition, GameContext.defaultFont, screenWidth, false);
            lineFlags = new boolean[introLines.length];
        } catch (Exception e) {
        }

        Resources.initialized = true;
        Resources.load();
        loadRecords();
        loadDifficulty();
        buildMessages();
        isInitialized = false;
        // compact, the three-side game, comes from setting 11 and is written back there at exit.
        compact = Resources.settings[11] > 0;
        initLayout();
        initSprites();

        if (isOnlineMode) {
            isReady = false;
            openMenu();
            isReady = true;
            helper.update();
        }

        boolean wasOnline = isOnlineMode;

        while (running) {
            if (Resources.currentLevel >= 0)
                initLevel(false);

            if (GameContext.resumePending && Resources.currentLevel == 1)
                Resources.currentLevel = moveCount;

            long lastMillis = 0L;

            while (running) {
                if (GameContext.resumePending && GameEngine.shouldOpenMenu(isOnlineMode))
                    openMenu();

                // While the menu screen runs, its update is the whole loop turn; the switch back
                // to the game breaks the inner loop, so initLevel runs again.
                if (isOnlineMode) {
                    wasOnline = isOnlineMode;
                    helper.update();
                    continue;
                }

                if (isOnlineMode != wasOnline) {
                    wasOnline = isOnlineMode;
                    break;
                }

                try {
                    Thread.sleep(7L);
                } catch (Exception e) {
                }

                boolean keyFired = false;
                if (actionCode != 0) {
                    // key repeat: wait out the remaining delay unless the key is released
                    long sinceMs = System.currentTimeMillis() - lastMillis;
                    if (sinceMs >= 3L * elapsed) {
                        elapsed = 0L;
                    } else {
                        elapsed = (3L * elapsed - sinceMs) / 3L;
                    }

                    for (int sleepIndex = 0; sleepIndex < elapsed; sleepIndex++) {
                        try {
                            Thread.sleep(3L);
                        } catch (Exception e) {
                        }
                        // The wait ends early on release or on a new press.
                        if (actionCode == 0 || isArmed)
                            break;
                    }

                    if (actionCode != 0 && (canPlay || canRestart)) {
                        processKeys();
                        canPlay = false;
                        keyFired = true;
                    }

                    // After a key acts, the next repeat waits normalSleepTime units, or
                    // resumeSleepTime after the first press: 70 units, about 210 ms, then 20,
                    // about 60 ms.
                    elapsed = normalSleepTime;
                    if (isArmed) {
                        isArmed = false;
                        elapsed = resumeSleepTime;
                    }

                    lastMillis = System.currentTimeMillis();
                }

                if (GameEngine.isBusy())
                    continue;

                // On the result screen a key, or a forced repaint, starts the wipe.
                if (keyFired || needFullRepaint) {
                    if (autoPlay) {
                        wipeRunning = true;
                    }
                }

                updateGameLogic();
                canInteract = !suspended && !fireHeld;
                // Keys on the result screen act only once bossMode is set, 777 ms after the wipe
                // ended.
                if (hasSave) {
                    canInteract = false;
                    if (!bossMode && System.currentTimeMillis() > introTime + 777L) {
                        bossMode = true;
                    }
                }

                if (animating)
                    break;

                // With a game loaded and no dialog open, tick does the frame's work.
                if (Resources.currentLevel >= 0 && cellGrid != null && GameEngine.activeDialog == null) {
                    tick();
                    continue;
                }

                long startMs = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long endMs = System.currentTimeMillis();
                long frameElapsed = endMs - startMs;
                long targetMs = 77L;
                if (frameElapsed < targetMs) {
                    try {
                        Thread.sleep(targetMs - frameElapsed);
                    } catch (Exception e) {
                    }
                }
            }

            if (animating)
                break;
        }

        // On exit the link mode and the three-side setting go into the settings, and the save
        // store is written unless saving is locked.
        try {
            if (config != null) {
                Resources.settings[15] = (byte) config.mode;
            }
        } catch (Exception e) {
        }

        finishSave();
        if (compact) {
            Resources.settings[11] = 1;
        } else {
            Resources.settings[11] = 0;
        }

        if (helper != null) {
            helper.imageCache = null;
            helper.imageCache = null;
            helper.textCache = null;
            helper.itemCache = null;
        }

        clearFrameCache();
        restart();
        requestRepaint();

        try {
            Thread.sleep(7L);
        } catch (Exception e) {
        }

        if (config != null && config.stopRequested) {
            disconnect();
        }

        try {
            if (GameContext.saveLocked || blockSave || blockLoad) {
                Resources.saveEnabled = false;
            } else {
                Resources.saveEnabled = true;
            }
            Resources.saveSettings();
            Resources.writeRecord(saveStoreName, saveData);
        } catch (Exception e) {
        }

        disconnect();
        NET_Lizard.quit();
    }

    public static final int TABLE_SIZE;
    public int pendingSends;
    public Image[] composite;
    public int viewX;
    public int viewY;
    public int viewCount;
    public byte[] nameBuffer;
    public static byte[] receiveBuffer;
    public boolean flashRunning;
    public static int receivedCount;
    public static int packetSize;
    public Image cardImage;
    public String[] messages;
    public static int level;
    public int menuPosition;
    public int scroll;
    public Graphics offscreenGraphics;
    public int tick;
    public boolean dialogShown;
    public static int profileIndex;
    public boolean needsLayout;
    public static boolean scoringDisabled;
    public boolean waitingForPeer;
    public static int musicId = 4;
    public int syncState;
    public static int scoreDivisor;
    public String namesStoreName;
    public static int dealerMode;
    public boolean isDealer;
    public static String name;
    public boolean flipped;
    public int dealRound;
    public byte[] outgoingText;
    public static final int SCORE_TABLE_OFFSET;
    public int hintIndex;
    public boolean handshakeDone;
    public boolean[] activePlayers;
    public int exitY;

    // Serialises the current game state into the given buffer.
    private void fillSaveData(byte[] data) {
        if (data == null) {
            return;
        }
        byte levelByte = (byte) Resources.currentLevel;
        if (demoMode) {
            levelByte = 1;
        }
        int base = 0;
        if (compact) {
            base = 1024;
        }
        // The slot's board area from byte 24 is zeroed first, stopping before the records.
        for (int i = 24 + base; i < base + 1024 && i < Resources.dataSize && i < dataLimit - 2; i++) {
            data[i] = 0;
        }
        // Header: counters at 6, 7 and 3, level at 4 and 9, variant at 5 (first slot only), flag
        // byte at 8 with bit 0 for a saved game, the mode at 12, marks at 17 and 18, card-back
        // style at 20.
        data[6 + base] = codeBytes[0];
        data[7 + base] = codeBytes[1];
        data[3 + base] = codeBytes[2];
        data[4 + base] = levelByte;
        data[5] = (byte) imageVariant;
        data[8 + base] = 1;
        data[9 + base] = levelByte;
        if (compact) {
            data[12 + base] = 1;
        } else {
            data[12 + base] = 0;
        }
        data[17 + base] = playerOneMark;
        data[18 + base] = playerTwoMark;
        data[20 + base] = (byte) difficulty;
        // On the result screen only the header is written, and the flag byte holds just the sides'
        // flags with bit 0 clear, so no board is restored later.
        if (autoPlay) {
            data[8 + base] = playerFlags();
            if (!demoMode) {
                Resources.lastPlayedLevel = Resources.currentLevel;
                Resources.lastSaveMode = 0;
            }
            return;
        }
        // The board follows in readState's order; values go out as unsigned 16 bits, and
        // decodeSignedShort turns them back into negatives.
        int offset = 24 + base;
        for (int col = 0; col < this.cellCount; col++) {
            for (int row = 0; row < this.gridRowCount; row++) {
                byte[] encoded = encodeUnsignedShort(this.cellGrid[row][col]);
                data[offset] = encoded[0];
                offset++;
                data[offset] = encoded[1];
                offset++;
            }
        }
        for (int i = 0; i < this.gridRowCount; i++) {
            byte[] encoded = encodeUnsignedShort(this.cellCounts[i]);
            data[offset] = encoded[0];
            offset++;
            data[offset] = encoded[1];
            offset++;
        }
        data[offset] = (byte) this.counterA;
        offset++;
        data[offset] = (byte) this.cols;
        offset++;
        data[offset] = (byte) this.gridSize;
        offset++;
        data[offset] = (byte) this.currentPageIndex;
        offset++;
        if (this.hasPending) {
            data[offset] = 1;
        } else {
            data[offset] = 0;
        }
        offset++;
        if (this.cursorMoved) {
            data[offset] = 1;
        } else {
            data[offset] = 0;
        }
        offset++;
        if (this.blocked) {
            data[offset] = 1;
        } else {
            data[offset] = 0;
        }
        offset++;
        if (this.hasBonus) {
            data[offset] = 1;
        } else {
            data[offset] = 0;
        }
        offset++;
        data[offset] = (byte) this.animFrame;
        offset++;
        data[offset] = (byte) this.speed;
        offset++;
        data[offset] = (byte) this.moveCount2;
        offset++;
        data[offset] = (byte) this.hintIndex;
        offset++;
        byte[] exitXBytes = encodeUnsignedShort(this.exitX);
        data[offset] = exitXBytes[0];
        offset++;
        data[offset] = exitXBytes[1];
        offset++;
        byte[] exitYBytes = encodeUnsignedShort(this.exitY);
        data[offset] = exitYBytes[0];
        offset++;
        data[offset] = exitYBytes[1];
        offset++;
        data[offset] = (byte) this.bonus;
        offset++;
        if (this.flipped2) {
            data[offset] = 1;
        } else {
            data[offset] = 0;
        }
        offset++;
        if (this.advanceFlag) {
            data[offset] = 1;
        } else {
            data[offset] = 0;
        }
        offset++;
        if (this.isOver) {
            data[offset] = 1;
        } else {
            data[offset] = 0;
        }
        offset++;
        if (this.pauseOnStage) {
            data[offset] = 1;
        } else {
            data[offset] = 0;
        }
        offset++;
        data[offset] = (byte) currentPage;
        offset++;
        data[offset] = (byte) this.hintIndex;
        offset++;
        if (this.flipped) {
            data[offset] = 1;
        } else {
            data[offset] = 0;
        }
        offset++;
        data[offset] = (byte) bestScore;
        offset++;
        data[offset] = (byte) level;
        offset++;
        data[offset] = playerOneMark;
        offset++;
        data[offset] = playerTwoMark;
        offset++;
        // The screen size goes in one byte each, divided by four.
        data[offset] = (byte) (this.screenWidth >> 2);
        offset++;
        data[offset] = (byte) (this.screenHeight >> 2);
        offset++;
        data[offset] = (byte) this.cellWidth;
        offset++;
        data[offset] = (byte) this.cellHeight;
        offset++;
        data[offset] = (byte) this.tenths;
        offset++;
        data[offset] = (byte) this.seconds;
        offset++;
        data[offset] = (byte) this.minutes;
        offset++;
        data[offset] = (byte) this.hours;
        if (!demoMode) {
            Resources.lastPlayedLevel = Resources.currentLevel;
            Resources.lastSaveMode = 1;
        }
    }

    /**
     * Writes the game into Resources.data and commits it; a link game saves to saveData and its
     * own store instead.
     */
    private final void saveGame() {
        if (demoMode) {
            saveSharedGame();
            return;
        }
        byte[] data = Resources.data;
        if (demoMode) {
            data = null;
        }
        fillSaveData(data);
        Resources.commit();
        saving = false;
    }

    // Stores the name and the hint text, each in its own half of the buffer.
    private final void saveNames() {
        // Each half starts with a two-byte length and then the chars as two-byte values: "Ann" is
        // 0, 6, then 0, 'A', 0, 'n', 0, 'n'.
        byte[] text = shortsToBytes(stringToShorts(name));
        byte[] hint = shortsToBytes(stringToShorts(hintText));
        int offset = 0;
        for (int pass = 0; pass < 2; pass++) {
            byte[] length = encodeShortCopy(text.length);
            nameBuffer[offset] = length[0];
            offset++;
            nameBuffer[offset] = length[1];
            offset++;
            for (int i = 0; i < text.length; i++) {
                nameBuffer[offset] = text[i];
                offset++;
            }
            nameBuffer[offset] = 0;
            offset++;
            nameBuffer[offset] = 0;
            offset = nameBuffer.length >> 1;
            text = hint;
        }
        Resources.writeRecord(namesStoreName, nameBuffer);
    }

    /**
     * Only the dealing side writes the link game.
     */
    private void saveSharedGame() {
        byte[] data = saveData;
        if (!config.saveReady) {
            return;
        }
        fillSaveData(data);
        if (data != null) {
            Resources.writeRecord(saveStoreName, data);
        }
        saveNames();
    }

    public final void finishSave() {
        saving = false;
        Resources.commit();
    }

    /**
     * Writes the player's record entry. The pointer to messageStart goes just below dataLimit, and
     * at messageStart the name (chars from U+0350 up lose 848, so U+0410 becomes 192), a zero and
     * the three counters. In a two-side game the third counter's byte becomes 255, so
     * buildMessages shows two values.
     */
    public static final void initialize() {
        name = new String(GameContext.levelName);
        byte[] data = Resources.data;
        if (data.length <= dataLimit) {
            return;
        }
        byte[] encoded = encodeShortCopy(messageStart);
        data[dataLimit - 2] = encoded[0];
        data[dataLimit - 1] = encoded[1];
        int position = messageStart;
        for (int i = 0; i < GameContext.levelName.length(); i++) {
            int charCode = GameContext.levelName.charAt(i);
            // maps Cyrillic characters to their single-byte codes
            if (charCode >= 848) {
                charCode -= 848;
            }
            data[position] = (byte) charCode;
            position++;
        }
        data[position] = 0;
        position++;
        data[position] = codeBytes[0];
        position++;
        data[position] = codeBytes[1];
        position++;
        data[position] = codeBytes[2];
        if (!compact) {
            data[position] = -1;
        }
        Resources.data = data;
    }

    /**
     * Writes a 16-bit value into column column of row profileIndex − 1: 300 is stored as 1, 44.
     */
    private static void setEntry(int column, int value) {
        int row = profileIndex - 1;
        int offset = SCORE_TABLE_OFFSET + row * 20 + column * 2;
        int high = value >> 8;
        int low = value - high * 256;
        Resources.data[offset] = (byte) high;
        Resources.data[offset + 1] = (byte) low;
    }

    /**
     * Keeps the higher of the stored and the new score in the current level's place.
     */
    private final void updateBestEntry(int value) {
        int index = Resources.currentLevel - 1;
        if (index < 0) {
            index = 0;
        }
        int x = -1;
        if (readSlotValue(index) < value) {
            x = index;
        }
        if (x >= 0) {
            setEntry(x, value);
        }
    }

    /**
     * Inverse of setFlags: the three sides' flags in bits 1, 2 and 3, with bit 0 clear.
     */
    private byte playerFlags() {
        byte flags = 0;
        if (this.flags[0]) {
            flags = 2;
        }
        if (this.flags[1]) {
            flags |= 4;
        }
        if (this.flags[2]) {
            flags |= 8;
        }
        return flags;
    }

    /**
     * score = (50 + 50·points/scoreDivisor)·(120 + gridSize)·(60 + 4·points)·10 / time in tenths,
     * capped at 65000. Points 3, gridSize 12 and 2 minutes: (50 + 16)·132 = 8712, 8712·720/1200 =
     * 5227. A score above 0 goes into the records.
     */
    private final int computeScore(int points) {
        int seconds = this.seconds + minutes * 60 + hours * 60 * 60;
        int time = seconds * 10 + tenths;
        int factor = (50 + 50 * points / scoreDivisor) * (120 + gridSize);
        int score = factor * ((60 + points * 4) * 10) / time;
        if (score > 65000) {
            score = 65000;
        }
        if (score < 0) {
            score = 0;
        }
        if (GameContext.scoreLocked || scoringDisabled) {
            score = 0;
        }
        if (score > 0) {
            updateBestEntry(score);
        }
        return score;
    }

    /**
     * Column of the card with suit kind and rank value; 0 when none matches.
     */
    private final int findEntry(int kind, int value) {
        int[][] info = cellGrid;
        for (int i = 0; i < cellCount; i++) {
            if (info[0][i] == kind && info[1][i] == value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A plain substring search using charsMatch; on a mismatch it restarts one char after the last
     * start, so "aab" finds "ab".
     */
    private static boolean containsText(String text, String pattern, boolean ignoreCase) {
        if (text != null && pattern != null) {
            if (text.length() < pattern.length()) {
                return false;
            }
            int matched = 0;
            for (int i = 0; i < text.length() && matched < pattern.length(); i++) {
                if (charsMatch(text.charAt(i), pattern.charAt(matched), ignoreCase)) {
                    matched++;
                    if (matched >= pattern.length()) {
                        return true;
                    }
                } else {
                    i -= matched;
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The other side's trump: that card moves to targetIndex, and the deal can begin.
     */
    private final void takeRecord(int kind, int value) {
        swapCells(findEntry(kind, value), targetIndex);
        counterA = targetIndex;
        hasPending = true;
        blocked = false;
    }

    private final void moveToTarget(int index) {
        swapCells(index, targetIndex);
        counterA = targetIndex;
    }

    /**
     * Picks the trump once: a random deck card, moved to the last column, the bottom of the deck.
     * In a link game only the dealing side picks, and it sends the card as 43.
     */
    private final void pickRandom() {
        if (counterA >= 0) {
            return;
        }
        if (demoMode && !canSend()) {
            return;
        }
        int index;
        do {
            index = Math.abs(random.nextInt() % cellCount);
            if (index > targetIndex) {
                index = targetIndex;
            }
        } while (cellGrid[2][index] != 4);
        if (demoMode) {
            if (!canSend()) {
                return;
            }
            sendRequest(43, cellGrid[0][index], cellGrid[1][index], 0);
        }
        moveToTarget(index);
    }

    // Builds a packet: type, two arguments, payload length, then the payload.
    private final boolean transmit(int type, int arg1, int arg2, int length, boolean immediate) {
        if (!demoMode) {
            return true;
        }
        byte[][] sources = null;
        byte[] source = null;
        // Payload types are cut to fit the other side's packet together with its 4-byte header.
        if ((type >= 1 && type <= 4 || type == 22) && length > maxOutLength - 4) {
            length = maxOutLength - 4;
        }
        if (type == 1) {
            source = outgoingText;
            if (source == null) {
                length = 0;
            } else if (source.length < length) {
                length = source.length;
            }
        }
        // Type 22 sends from saveData at offset arg2; from 256 on, arg1 carries arg2/256 and the
        // byte cast keeps the low byte, so offset 300 goes as 1 and 44.
        if (type == 22) {
            sources = new byte[1][];
            sources[0] = saveData;
            if (arg2 >= 256) {
                arg1 = arg2 / 256;
            }
        }
        byte[] packet;
        if (length >= 0) {
            packet = new byte[4 + length];
        } else {
            packet = new byte[4];
        }
        if (type == 11) {
            packet = new byte[4];
        }
        // Other types are a bare 4-byte header, and their length byte carries a plain value.
        if ((type < 1 || type > 4) && type != 22) {
            packet = new byte[4];
        }
        // Type 20 sends receivedCount, the packet size measured in the handshake.
        if (type == 20) {
            byte[] count = encodeShort(receivedCount);
            arg1 = count[0];
            arg2 = count[1];
        }
        packet[0] = (byte) type;
        packet[1] = (byte) arg1;
        packet[2] = (byte) arg2;
        packet[3] = (byte) length;
        int column = arg1;
        if (type == 1) {
            column = 0;
        }
        if (type < 10) {
            if (sources != null) {
                for (int i = 0; i < length; i++) {
                    packet[4 + i] = sources[arg2 + i][column];
                }
            } else if (source != null) {
                for (int i = 0; i < length; i++) {
                    packet[4 + i] = source[arg2 + i];
                }
            }
        }
        if (type == 22) {
            for (int i = 0; i < length; i++) {
                packet[4 + i] = sources[0][arg2 + i];
            }
        }
        // immediate puts the command ahead of everything queued.
        if (immediate) {
            return prependToBuffer(packet);
        }
        return appendToBuffer(packet);
    }

    private final boolean sendRequest(int type, int arg1, int arg2, int length) {
        return transmit(type, arg1, arg2, length, false);
    }

    private final void sendName() {
        if (isDealer || dealerMode != 0) {
            if (!config.saveReady) {
                return;
            }
            sendHintText();
        }
        byte[] text = shortsToBytes(stringToShorts(name));
        outgoingText = text;
        sendRequest(1, 1, 0, text.length);
    }

    private final void sendHintText() {
        byte[] text = shortsToBytes(stringToShorts(hintText));
        outgoingText = text;
        sendRequest(1, 2, 0, text.length);
    }

    public final void showNotify() {
        super.showNotify();
        paused = false;
        try {
            if (hideCount == 1) {
                hideCount++;
            }
            if (!isOnlineMode && flashRunning) {
                canDraw = true;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final int weightOf(int index) {
        int weight = 1 + cellGrid[1][index];
        if (counterA >= 0 && cellGrid[0][index] == cellGrid[0][counterA]) {
            weight += 9;
        }
        return weight;
    }

    // Waits for the other side to answer, then exchanges names and starts the game.
    private final void runHandshake() {
        long started = System.currentTimeMillis();
        int cancelPresses = 0;
        handshakeDone = false;
        if (isOnlineMode && helper != null) {
            helper.keyCode = 0;
            helper.needsRepaint = true;
            helper.keyHeld = false;
        } else {
            resetInput();
        }
        while (!config.connected || !handshakeDone) {
            int key = this.actionCode;
            if (isOnlineMode && helper != null) {
                key = helper.keyCode;
            }
            boolean cancelled = false;
            if (key == 35 || key == -7) {
                if (++cancelPresses >= 2 && System.currentTimeMillis() > started + 2300L) {
                    cancelled = true;
                } else {
                    this.actionCode = 0;
                    if (isOnlineMode && helper != null) {
                        helper.keyCode = 0;
                    }
                }
            }
            if (cancelled || !config.alive || !config.connected) {
                if (!config.alive) {
                    changeState(3);
                } else {
                    changeState(-1);
                }
                if (config != null && config.connected) {
                    disconnect();
                }
                return;
            }
            if (autoPlay && !config.connected) {
                break;
            }
            if (config.connected && config.dataReady && config.connected) {
                for (int i = 0; i < receiveBuffer.length; i++) {
                    receiveBuffer[i] = 0;
                }
                for (int i = 0; i < config.outBuffer.length; i++) {
                    config.outBuffer[i] = 0;
                }
                config.outBuffer[0] = 127;
                for (int i = 0; i < config.outBuffer.length; i++) {
                    config.outBuffer[i] = 127;
                }
                if (config.inBuffer[0] == 127) {
                    handshakeDone = true;
                    receivedCount = config.inBuffer.length;
                    for (int i = 0; i < config.inBuffer.length; i++) {
                        if (config.inBuffer[i] != 127) {
                            receivedCount = i;
                            break;
                        }
                    }
                }
                if (config.connected && config.inBuffer[0] == 125 && config.saveReady) {
                    disconnect();
                    break;
                }
                config.dataReady = false;
            }
            updateNetwork();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(7L);
            } catch (Exception e) {}
        }
        if (isOnlineMode && helper != null) {
            helper.keyCode = 0;
            helper.needsRepaint = true;
            helper.keyHeld = false;
        } else {
            resetInput();
        }
        config.inBuffer[0] = 0;
        for (int i = 0; i < config.inBuffer.length; i++) {
            config.inBuffer[i] = 0;
        }
        receiveBuffer[0] = 0;
        for (int i = 0; i < receiveBuffer.length; i++) {
            receiveBuffer[i] = 0;
        }
        if (config.connected && receivedCount < maxInLength && !autoPlay) {
            sendRequest(20, 0, 0, 0);
            if (!config.saveReady) {
                sendRequest(21, 0, 0, 0);
                waitingForPeer = true;
            }
            syncState = 1;
        }
        if (config.connected && !autoPlay) {
            while (bufferLength > 0 && config.connected) {
                syncState = 1;
                processCommands();
                try {
                    Thread.sleep(3L);
                } catch (Exception e) {}
            }
            sendName();
            while (bufferLength > 0 && config.connected) {
                syncState = 1;
                processCommands();
                try {
                    Thread.sleep(3L);
                } catch (Exception e) {}
            }
        }
        if (config.connected && !autoPlay && isDealer) {
            beginDeal();
        }
        if (config.connected && !autoPlay && !isDealer && !config.saveReady) {
            waitForDeal();
        }
        try {
            Thread.sleep(47L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void sortByKind(int owner) {
        int[] order = {0, 1, 2, 3, 4};
        if (counterA >= 0) {
            order[cellGrid[0][counterA]] = 7;
        }
        for (int i = 0; i < cellCount; i++) {
            if (cellGrid[2][i] == owner) {
                int best = -1;
                int bestKey = 100000;
                for (int j = i; j < cellCount; j++) {
                    int key;
                    if (cellGrid[2][j] == owner && (key = order[cellGrid[0][j]] * 10 + cellGrid[1][j]) < bestKey) {
                        bestKey = key;
                        best = j;
                    }
                }
                if (best >= 0) {
                    swapCells(i, best);
                }
            }
        }
    }

    private final void sortByValue(int owner) {
        int[] order = {0, 1, 2, 3, 4};
        if (counterA >= 0) {
            order[cellGrid[0][counterA]] = 1000;
        }
        for (int i = 0; i < cellCount; i++) {
            if (cellGrid[2][i] == owner) {
                int best = -1;
                int bestKey = 100000;
                for (int j = i; j < cellCount; j++) {
                    int key;
                    if (cellGrid[2][j] == owner && (key = cellGrid[1][j] * 10 + order[cellGrid[0][j]]) < bestKey) {
                        bestKey = key;
                        best = j;
                    }
                }
                if (best >= 0) {
                    swapCells(i, best);
                }
            }
        }
    }

    private static void startSound(int id, boolean music) {
        if (!paused && hideCount <= 0) {
            if (Resources.currentLevel < 1 && id < musicId) {
                return;
            }
            // The in-game menu's effects entry silences the effects; its music entry every sound.
            if (!Resources.effectsOn && id < musicId) {
                return;
            }
            if (!music && id >= musicId) {
                return;
            }
            if (Resources.soundEnabled) {
                if (SoundPlayer.player == null) {
                    boolean online = isOnlineMode;
                    isOnlineMode = false;
                    NET_Lizard.instance.preparePlayback();
                    isOnlineMode = online;
                    SoundPlayer.init(NET_Lizard.instance);
                }
                if (music) {
                    id = musicId;
                }
                SoundPlayer.play(id);
            }
            return;
        }
    }

    public static final void playSound(int id) {
        startSound(id, false);
    }

    private static void stopSound() {
        SoundPlayer.stop();
    }

    public static void closeSound() {
        SoundPlayer.close();
    }

    // Picks the player holding the lowest record of the selected kind.
    private final void chooseStartingPlayer() {
        int kind = cellGrid[0][counterA];
        int players = playerCount;
        int[] lowest = new int[players];
        lowest[0] = 100;
        lowest[1] = 100;
        if (players >= 3) {
            lowest[2] = 100;
        }
        for (int player = 0; player < players; player++) {
            byte[] records = collectSlotsOfKind(player + 1);
            int length = records.length;
            for (int i = 0; i < length; i++) {
                byte index = records[i];
                int value;
                if (cellGrid[0][index] == kind && (value = cellGrid[1][index]) < lowest[player]) {
                    lowest[player] = value;
                }
            }
        }
        if (lowest[0] < lowest[1]) {
            currentPageIndex = 1;
        } else {
            currentPageIndex = 2;
        }
        if (3 <= playerCount && lowest[2] < lowest[0] && lowest[2] < lowest[1]) {
            currentPageIndex = 3;
        }
        if ((flags[0] || flags[1] || flags[2] && players >= 3)
                && (!flags[0] || !flags[1] || !flags[2] && players >= 3)) {
            if (players == 2) {
                if (!flags[0]) {
                    currentPageIndex = 2;
                }
                if (!flags[1]) {
                    currentPageIndex = 1;
                }
            }
            if (players == 3) {
                if (!flags[0]) {
                    currentPageIndex = 3;
                }
                if (!flags[1]) {
                    currentPageIndex = 1;
                }
                if (!flags[2]) {
                    currentPageIndex = 2;
                }
            }
        }
        dealRound = 0;
        markBusy();
        currentPage = currentPageIndex;
        startRound();
        currentPage = currentPageIndex;
        pauseOnStage = true;
        if (demoMode && canSend()) {
            sendRequest(47, currentPageIndex, currentPage, 0);
        }
    }

    public final void startNetworkGame() {
        if (!demoMode) {
            return;
        }
        if (!config.alive) {
            changeState(0);
            config.saveReady = true;
            config.connect();
            return;
        }
        changeState(5);
    }

    public int rows;
    public static int hintTarget;
    public int boardSize;
    public byte[] cellBytes;
    public byte[] rowBytes;
    public static boolean imagesLoaded;
    public boolean canCommit;
    public boolean hasLeftOverflow;
    public boolean selectionChanged;
    public boolean flagB;
    public boolean flagC;
    public boolean idleFlag;
    public static int rightPileKind;
    public static int leftPileKind;
    public int cachedX;
    public int lastSlot;
    public int pendingAction;
    public boolean actionFinished;
    public boolean redrawNeeded;
    public boolean actionRunning;
    public int scrollShift;
    public boolean hasBorder;
    public boolean autoPlace;
    public long actionStartTime;
    public boolean narrowLayout;
    public static boolean wideCells;
    public boolean hasPointerSupport;
    public static boolean needsFlush;
    public long nextFlushTime;
    public boolean wasFlushed;
    public static boolean sessionCommitted;
    public int maxRight;
    public int cellStride;
    public int minLeft;
    public int dragLimit;
    public int pileBottomY;
    public boolean dataReady;

    private final boolean canMoveTo(int t)
    {
        if(cellCounts[t] <= 0)
            return false;
        int source = currentPageIndex;
        if(hasBonus && (source = itemKindA) == currentPageIndex)
            source = difficultyLevel;
        if(source != t && cellCounts[source] <= 0)
            return false;
        if(source != t && cellCounts[source] <= speed * 2 - cellCounts[emptyState])
            return false;
        for(int k = 0; k < cellCount; k++)
        {
            if(cellGrid[2][k] == emptyState && cellGrid[3][k] == emptyState)
            {
                for(int other = 0; other < cellCount; other++)
                {
                    if(cellGrid[2][other] == t && cellGrid[3][other] == t && cellGrid[1][other] == cellGrid[1][k])
                        return true;
                }
            }
        }
        return false;
    }

    private final boolean isFirstOfKind(int t)
    {
        boolean flag = false;
        int j = 0;
        for(int i = 0; i < cellCount; i++)
            if(cellGrid[2][i] == emptyState && cellGrid[3][i] == emptyState)
            {
                if(cellGrid[1][i] == cellGrid[1][t])
                {
                    flag = true;
                    break;
                }
                j++;
            }

        if(j <= 0)
            flag = true;
        return flag;
    }

    private final boolean isMergeable(int t)
    {
        boolean flag = false;
        int i = -1;
        int j = lastSlot;
        do
        {
            if(j < 0)
                break;
            if(cellGrid[2][j] == emptyState && cellGrid[3][j] == emptyState && cellGrid[8][j] != currentPageIndex && cellGrid[8][j] != emptyState)
            {
                i = j;
                break;
            }
            j--;
        } while(true);
        if(i >= 0 && t >= 0 && weightOf(t) > weightOf(i))
            if(cellGrid[0][i] == cellGrid[0][t])
                flag = true;
            else
            if(cellGrid[0][t] == cellGrid[0][counterA])
                flag = true;
        return flag;
    }

    public static void flushPending()
    {
        if(Resources.vibrationOn && sessionCommitted)
            try
            {
                Vibration.stop();
            }
            catch(Exception ignored) { }
    }

    public final void finishFlush()
    {
        if(isNokiaS60())
            return;
        if(needsFlush)
        {
            isSelected = false;
            int i = 0;
            if(needsFlush)
                i = 36;
            if(Resources.vibrationOn && i > 0 && System.currentTimeMillis() > nextFlushTime)
                try
                {
                    Vibration.start(36);
                    nextFlushTime = System.currentTimeMillis() + 36 + 33L;
                }
                catch(Exception ignored) { }
            wasFlushed = false;
            clicked = false;
            needsFlush = false;
        }
    }

    private final byte[] collectSlotsOfKind(int t)
    {
        int count = cellCounts[t];
        byte slots[] = new byte[count];
        byte found = 0;
        for(byte slot = 0; slot < cellCount; slot++)
            if(cellGrid[2][slot] == t)
            {
                slots[found] = slot;
                found++;
                if(found >= count)
                    break;
            }

        return slots;
    }

    private final byte[] collectKindSlots()
    {
        int count = 0;
        int kind = emptyState;
        for(byte slot = 0; slot < cellCount; slot++)
            if(cellGrid[2][slot] == kind && cellGrid[3][slot] == kind)
                count++;

        byte slots[] = new byte[count];
        byte found = 0;
        for(byte slot = 0; slot < cellCount; slot++)
            if(cellGrid[2][slot] == kind && cellGrid[3][slot] == kind)
            {
                slots[found] = slot;
                found++;
                if(found >= count)
                    break;
            }

        return slots;
    }

    private final void drawTileSprite(Graphics g, int id, int x, int y, int anchor)
    {
        drawSpriteFrame(g, pieceImages, loadContinueImages, id, x, y, anchor);
    }

    private final void drawBoard(Graphics g)
    {
        int margin = panelGap + 3;
        int rightStart = screenWidth - this.cellWidth - this.cellGap - margin - 2;
        int rightEnd = screenWidth - this.cellWidth - margin - 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        int rightSpan = rightEnd - rightStart;
        int rightCount = cellCounts[4];
        int step = 2;
        int x = rightStart;
        int bottomY = screenHeight - footerHeight - this.cellHeight - 3;
        boolean drawCached = true;
        if(counterA >= 0 && hasPending && (cellGrid[2][counterA] == 4 || dataReady))
        {
            if(cellGrid[2][counterA] == 4)
            {
                drawCached = false;
                drawTile(g, counterA, x, bottomY);
                cellGrid[4][counterA] = x;
                cellGrid[5][counterA] = bottomY;
            }
            if(autoPlace && cachedIcon == null)
            {
                cachedIcon = createDimmedImage(counterA);
                cachedX = x;
            }
            x += this.cellGap;
            rightCount--;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if(drawCached && cachedIcon != null && (cellCounts[1] > 0 || cellCounts[4] > 0))
            g.drawImage(cachedIcon, cachedX, bottomY, 20);
        if(rightCount > 0)
        {
            if((step = rightSpan / rightCount) < 2)
                step = 2;
            int stackX;
            if((stackX = x + step * rightCount) > rightEnd)
                stackX = rightEnd;
            byte slot;
            for(slot = 0; slot < cellCount; slot++)
            {
                if(cellGrid[2][slot] != 4)
                    continue;
                if(x + step <= rightEnd && rightCount - 1 > 0)
                    g.setClip(x, 0, step + 3, screenHeight);
                else
                    g.setClip(0, 0, screenWidth, screenHeight);
                drawSpriteClipped(g, 0, x, bottomY);
                cellGrid[4][slot] = stackX;
                cellGrid[5][slot] = bottomY;
                x += step;
                rightCount--;
                if(x > rightEnd || rightCount <= 0)
                    break;
            }

            for(; slot < cellCount; slot++)
                if(cellGrid[2][slot] == 4)
                {
                    cellGrid[4][slot] = stackX;
                    cellGrid[5][slot] = bottomY;
                }

        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int labelTop = bottomY - 2 - GameContext.font.getHeight();
        if(cellCounts[4] > 0)
            GameContext.font.drawString(g, "" + cellCounts[4], x - step + this.cellGap, bottomY - 2, 33);
        int textBottom = bottomY - 2 - (GameContext.font.getHeight() - GameContext.font.spacing);
        int topY = margin;
        int leftStart = margin;
        int leftEnd = (3 * screenWidth >> 3) - this.cellWidth - 1;
        if(narrowLayout)
            leftEnd = leftStart + this.cellWidth + this.cellGap;
        int leftSpan = leftEnd - leftStart;
        int leftCount = cellCounts[leftPileKind];
        int leftX = leftStart;
        if(leftCount > 0)
        {
            int leftStep;
            if((leftStep = leftSpan / leftCount) < 2)
                leftStep = 2;
            if(narrowLayout && leftStep > 2)
                leftStep = 2;
            byte slot;
            for(slot = 0; slot < cellCount; slot++)
            {
                if(cellGrid[2][slot] != leftPileKind)
                    continue;
                if(leftX + leftStep <= leftEnd && leftCount - 1 > 0)
                    g.setClip(leftX, 0, leftStep + 3, screenHeight);
                else
                    g.setClip(0, 0, screenWidth, screenHeight);
                drawSpriteClipped(g, 0, leftX, topY);
                cellGrid[4][slot] = leftX;
                cellGrid[5][slot] = topY;
                leftX += leftStep;
                leftCount--;
                if(leftX > leftEnd || leftCount <= 0)
                    break;
            }

            for(; slot < cellCount; slot++)
                if(cellGrid[2][slot] == leftPileKind)
                {
                    cellGrid[4][slot] = leftStart;
                    cellGrid[5][slot] = topY;
                }

        }
        g.setClip(0, 0, screenWidth, screenHeight);
        pileBottomY = topY + this.cellHeight;
        int hintGap = this.cellWidth >> 2;
        int hintShift = -1;
        if(hasBorder)
            hintShift = 1;
        if(pauseOnStage && !flipped && hintTarget == leftPileKind && cellCounts[leftPileKind] > 0)
        {
            if(cellCounts[rightPileKind] <= 0 && cellCounts[4] <= 0 || !compact)
                drawSprite(g, 58, leftX + (this.cellWidth - cellData[2][58] >> 1), topY + this.cellHeight + hintGap + hintShift);
            else
                drawSprite(g, 61, leftX + this.cellWidth + hintGap + hintShift, topY + (this.cellHeight - cellData[3][61] >> 1));
        }
        int farStart = (5 * screenWidth >> 3) + this.cellGap;
        int farEnd = screenWidth - this.cellWidth - 1 - 3;
        if(narrowLayout)
            farStart = farEnd - this.cellWidth - this.cellGap;
        int farSpan = farEnd - farStart;
        int farCount = cellCounts[rightPileKind];
        int farX = farStart;
        g.setClip(0, 0, screenWidth, screenHeight);
        if(farCount > 0)
        {
            int farStep;
            if((farStep = farSpan / farCount) < 2)
                farStep = 2;
            if(narrowLayout && farStep > 2)
                farStep = 2;
            if(farStart < farEnd - farCount * farStep)
                farStart = farEnd - farCount * farStep;
            farX = farStart;
            byte slot;
            for(slot = 0; slot < cellCount; slot++)
            {
                if(cellGrid[2][slot] != rightPileKind)
                    continue;
                if(farX + farStep <= farEnd && farCount - 1 > 0)
                    g.setClip(farX, 0, farStep + 3, screenHeight);
                else
                    g.setClip(0, 0, screenWidth, screenHeight);
                drawSpriteClipped(g, 0, farX, topY);
                cellGrid[4][slot] = farX;
                cellGrid[5][slot] = topY;
                farX += farStep;
                farCount--;
                if(farX > farEnd || farCount <= 0)
                    break;
            }

            for(; slot < cellCount; slot++)
                if(cellGrid[2][slot] == rightPileKind)
                {
                    cellGrid[4][slot] = farStart;
                    cellGrid[5][slot] = topY;
                }

        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFlashOverlay(g);
        if(pauseOnStage && !flipped && hintTarget == rightPileKind && cellCounts[rightPileKind] > 0)
            drawSprite(g, 58, farX + (this.cellWidth - cellData[2][58] >> 1), (topY + this.cellHeight) - (cellData[3][58] >> 1) + hintShift);
        int icons[] = {
            76, 77
        };
        String score = (new StringBuffer()).append("").append(unsignedByte(codeBytes[0])).append("/").append(unsignedByte(codeBytes[1])).toString();
        int iconShift = 0;
        if(compact)
        {
            icons = (new int[] {
                76, 77, 78
            });
            score = (new StringBuffer()).append(score).append("/").append(unsignedByte(codeBytes[2])).toString();
            topY += (this.cellHeight - (cellData[3][58] >> 1)) + 2 + cellData[3][58];
        } else
        {
            int overlap;
            if((overlap = cellData[3][50] - topY) > 0)
            {
                topY += overlap;
                iconShift = overlap;
            }
        }
        int textY = topY + 2 + 2;
        if(!demoMode)
        {
            int textWidth = GameContext.font.stringWidth(score);
            int iconsWidth = 0;
            for(int i = 0; i < icons.length; i++)
                iconsWidth += cellData[2][icons[i]];

            int gap;
            if((gap = (textWidth - iconsWidth) / (icons.length - 1)) < 1)
                gap = 1;
            int rowWidth = iconsWidth + gap * (icons.length - 1);
            int blockWidth = rowWidth;
            if(rowWidth < textWidth)
                blockWidth = textWidth;
            int iconX;
            int textX = iconX = farEnd + this.cellWidth - blockWidth - iconShift;
            if(topY + cellData[3][icons[0]] + 2 + GameContext.font.getHeight() + 2 < labelTop)
            {
                for(int i = 0; i < icons.length; i++)
                {
                    drawSprite(g, icons[i], iconX, topY);
                    iconX += cellData[2][icons[i]] + gap;
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                if(textWidth < blockWidth)
                    textX += blockWidth - textWidth >> 1;
                int textTop = topY + (cellData[3][icons[0]] + 2);
                GameContext.font.drawString(g, score, textX, textTop, 20);
                textY = textTop + (GameContext.font.getHeight() - GameContext.font.spacing);
            }
        } else
        {
            int iconCount = 2;
            if(compact)
                iconCount = 3;
            int textWidth = GameContext.font.stringWidth(score);
            int iconsWidth = 0;
            for(int i = 0; i < iconCount; i++)
                iconsWidth += loadContinueImages[2][0];

            int gap;
            if((gap = (textWidth - iconsWidth) / (iconCount - 1)) < 2)
                gap = 2;
            int rowWidth = iconsWidth + gap * (iconCount - 1);
            int blockWidth = rowWidth;
            if(rowWidth < textWidth)
                blockWidth = textWidth;
            int iconIds[] = layoutA;
            if(demoMode && !config.fullVersion)
                iconIds = altOptionIds;
            if(loadContinueImages[3][0] + 2 + GameContext.font.getHeight() + 2 < labelTop)
            {
                int iconX = screenWidth - blockWidth;
                if(demoMode)
                    iconX -= arrowImages[0].getWidth() + 2;
                int textX = iconX;
                for(int i = 0; i < iconCount; i++)
                {
                    drawTileSprite(g, iconIds[i], iconX, 0, 20);
                    iconX += loadContinueImages[2][iconIds[i]] + gap;
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                if(textWidth < blockWidth)
                    textX += blockWidth - textWidth >> 1;
                int textTop = loadContinueImages[3][iconIds[0]] + 2;
                GameContext.font.drawString(g, score, textX, textTop, 20);
                textY = textTop + (GameContext.font.getHeight() - GameContext.font.spacing);
            }
        }
        centerY = (textBottom - textY >> 1) + textY;
        int handLeft = 2;
        int handRight = screenWidth - this.cellWidth - 2;
        int minStep = this.cellGap;
        if(wideCells)
        {
            handLeft = 2 + (this.cellWidth - 2);
            handRight -= this.cellWidth - 2;
            minStep = this.cellWidth;
        }
        int handSpan = handRight - handLeft;
        int handCount = cellCounts[1];
        int rowY = screenHeight - footerHeight + (footerHeight - this.cellHeight >> 1);
        arrowY = rowY;
        int baseY = rowY;
        int index = 0;
        int centerX = screenWidth / 2;
        int firstX = handLeft;
        dragLimit = rowY;
        hasLeftItems = false;
        hasRightItems = false;
        hasLeftOverflow = false;
        flagB = false;
        if(handCount > 0 && hasPointerSupport)
        {
            drawScrollList(g);
        } else
        if(handCount > 0)
        {
            hasLeftItems = false;
            hasRightItems = false;
            hasLeftOverflow = false;
            flagB = false;
            int edge = handLeft * 2 >> 2;
            int handStep = (handSpan - 2) / handCount;
            int slots = handCount;
            if(handStep < minStep)
            {
                handStep = minStep;
                // keep an odd number of slots so the hand stays centred
                if(this.cellWidth + handStep * (slots - 1) > screenWidth - this.cellWidth - edge - edge && 2 * (slots >> 1) != slots)
                    slots++;
            }
            int scroll = scrollOffset * handStep >> scrollShift;
            int cellX = (screenWidth - (this.cellWidth + handStep * (slots - 1)) >> 1) - scroll;
            boolean firstVisible = true;
            boolean pressed = false;
            int visibleLeft = -1;
            int visibleRight = -1;
            int drawnLeft = -1;
            int drawnRight = -1;
            cellStride = handStep;
            boolean firstDrawn = true;
            for(byte slot = 0; slot < cellCount; slot++)
            {
                if(cellGrid[2][slot] != 1)
                    continue;
                rowY = baseY;
                if(index == cols)
                {
                    selectedIndex = slot;
                    if(currentPageIndex == 1)
                        if(cursorMoved)
                            rowY -= 2;
                        else
                            rowY += 2;
                }
                if(cellX >= edge && cellX <= screenWidth - this.cellWidth - edge)
                {
                    if(visibleLeft < 0)
                        visibleLeft = cellX;
                    visibleRight = cellX;
                    if(cellX + handStep <= handRight && handCount - 1 > 0)
                    {
                        g.setClip(cellX, 0, handStep + 3, screenHeight);
                    } else
                    {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if(maxRight < cellX + this.cellWidth)
                            maxRight = cellX + this.cellWidth;
                    }
                    if(firstDrawn && minLeft > cellX)
                        minLeft = cellX;
                    firstDrawn = false;
                    if(drawnLeft < 0)
                        drawnLeft = cellX;
                    drawnRight = cellX;
                    drawTile(g, slot, cellX, rowY);
                    if(isPointerIn(cellX, rowY, this.cellWidth, this.cellHeight) && index != cols)
                    {
                        cols = index;
                        inputTime = System.currentTimeMillis();
                        cursorMoved = true;
                        selectionChanged = true;
                        clampCursor();
                        selectedIndex = slot;
                    }
                    if(isPointerPressed(cellX, rowY, this.cellWidth, this.cellHeight))
                    {
                        if(index != cols)
                        {
                            cols = index;
                            inputTime = System.currentTimeMillis();
                            cursorMoved = true;
                            selectionChanged = true;
                            clampCursor();
                            selectedIndex = slot;
                        }
                        pressed = true;
                    }
                    if(firstVisible)
                        firstX = cellX;
                    firstVisible = false;
                } else
                {
                    if(cellX < centerX)
                        hasLeftItems = true;
                    else
                        hasRightItems = true;
                    if(index == cols)
                        if(cellX < centerX)
                            hasLeftOverflow = true;
                        else
                            flagB = true;
                    if((hasLeftOverflow || flagB || flagC) && cellX + this.cellWidth >= edge && cellX <= screenWidth - edge)
                    {
                        g.setClip(minLeft, 0, maxRight - minLeft, screenHeight);
                        drawTile(g, slot, cellX, rowY);
                    }
                }
                cellGrid[4][slot] = cellX;
                cellGrid[5][slot] = rowY;
                cellX += handStep;
                index++;
                if(--handCount <= 0)
                    break;
            }

            if(drawnLeft >= 0 && drawnRight >= 0 && !hasLeftOverflow && !flagB)
            {
                if(drawnLeft >= edge + handStep && !hasLeftItems && hasRightItems)
                    flagB = true;
                if(drawnRight <= screenWidth - this.cellWidth - edge - handStep && !hasRightItems && hasLeftItems)
                    hasLeftOverflow = true;
            }
            if(pressed)
                setPendingAction(53);
            if(visibleLeft >= 0 && visibleRight >= 0)
            {
                if(isPointerPressed(0, rowY, visibleLeft, this.cellHeight))
                    setPendingAction(52);
                int rightEdge;
                if(isPointerPressed(rightEdge = visibleRight + this.cellWidth, rowY, screenWidth - rightEdge, this.cellHeight))
                    setPendingAction(54);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if(pauseOnStage && !flipped && hintTarget == 1 && cellCounts[1] > 0)
            drawSprite(g, 60, firstX + (this.cellWidth - cellData[2][60] >> 1), screenHeight - footerHeight - cellData[3][60] - hintGap - hintShift);
        g.setClip(0, 0, screenWidth, screenHeight);
        if(cellCounts[emptyState] > 0)
        {
            for(byte slot = 0; slot < cellCount; slot++)
            {
                if(cellGrid[2][slot] != emptyState)
                    continue;
                int cellX = cellGrid[4][slot];
                int cellY = cellGrid[5][slot];
                if(cellGrid[3][slot] == emptyState)
                {
                    drawTile(g, slot, cellX, cellY);
                    int padX = this.cellWidth;
                    int padY = this.cellHeight;
                    // the touch area is enlarged by half a cell on every side
                    if(isPointerPressed(cellX - (padX >> 1), cellY - (padY >> 1), this.cellWidth + padX, this.cellHeight + padY) && currentPageIndex == 1 && pendingAction == 0)
                    {
                        if(hasBonus)
                            pendingAction = 50;
                        else
                            pendingAction = 56;
                        actionFinished = false;
                        actionRunning = true;
                        actionStartTime = 0L;
                        redrawNeeded = true;
                        inputLocked = true;
                    }
                } else
                {
                    drawSprite(g, 0, cellX, cellY);
                }
            }

        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawSpriteFrame(Graphics g, Image images[], short params[][], int idx,
                                        int x, int y, int align)
    {
        if(g == null) return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        try
        {
            if((align & 8) != 0)  x -= params[2][idx];
            if((align & 32) != 0) y -= params[3][idx];
            if((align & 1) != 0)  x -= params[2][idx] >> 1;
            if((align & 2) != 0)  y -= params[3][idx] >> 1;
            x += params[4][idx]; y += params[5][idx];
            int w = params[2][idx]; int h = params[3][idx];
            int cx = x; int cy = y;
            if(cx < clipX) { w -= clipX - cx; cx = clipX; }
            if(cy < clipY) { h -= clipY - cy; cy = clipY; }
            if(cx + w > clipX + clipW) w = (clipX + clipW) - cx;
            if(cy + h > clipY + clipH) h = (clipY + clipH) - cy;
            if(w > 0 && h > 0 && x >= -w)
            {
                g.setClip(cx, cy, w, h);
                g.drawImage(images[params[6][idx]], x - params[0][idx], y - params[1][idx],
                            Graphics.TOP | Graphics.LEFT);
            }
        } catch(Exception ignored) {}
        g.setClip(clipX, clipY, clipW, clipH);
    }


    public byte[] saveBuffer;
    // sprite dimensions: row 2 holds widths, row 3 heights
    public byte[][] spriteData;
    public boolean ready;
    public int touchedCell;
    public int scrollDelta;
    public int lastScroll;
    public int scrollOffset2;
    public static boolean forceRedraw;
    public Image[] arrowImages2;
    public long nowTime;

    private final void drawScrollList(Graphics g) {
        int[][] grid = cellGrid;

        int n = 0;

        for (int i = 0; i < cellCount; i++) {
            if (grid[2][i] == 1) {
                n++;
            }
        }

        if (n <= 0) {
            return;
        }

        // margin kept free for the scroll arrows on each side
        int offset = 2 + 2 * spriteData[2][37];

        int listWidth = screenWidth - (offset << 1);
        int nCols = listWidth / cellWidth;
        int nListWidth = nCols * cellWidth;
        int xPos = (screenWidth - nListWidth) >> 1;
        int xPos0 = xPos;
        int yPos = screenHeight - footerHeight + ((footerHeight - (cellHeight * screenMode)) >> 1);

        int rows = screenMode;

        if (n <= nCols) {
            yPos += (cellHeight * screenMode >> 1) - (cellHeight >> 1);
            rows = 1;
        }

        int yPos0 = yPos;

        int xGap = cellWidth;

        if (n < nCols && n > 1) {
            xGap = (nListWidth - (n * cellWidth)) / (n - 1) + cellWidth;
        }

        if (n == 1) {
            xPos += (nListWidth - cellWidth >> 1);
        }

        boolean tapped = false;

        g.setClip(xPos0, 0, nListWidth, screenHeight);

        xPos -= scrollOffset2;

        int n2 = 0;

        for (int i = 0; i < cellCount; i++) {
            if (grid[2][i] != 1) {
                continue;
            }

            int xPos2 = xPos;
            int nListWidth2 = cellWidth;

            if (xPos2 < xPos0) {
                xPos2 = xPos0;
                nListWidth2 = cellWidth + xPos - xPos2;
            }

            if (xPos2 + nListWidth2 > xPos0 + nListWidth) {
                nListWidth2 = xPos0 + nListWidth - xPos2;
            }

            if (nListWidth2 > 0) {
                drawTile(g, i, xPos, yPos);

                if (isPointerIn(xPos2, yPos, nListWidth2, cellHeight)) {
                    touchedCell = i;
                    inputTime = System.currentTimeMillis();
                    cursorMoved = true;
                    moveRight = true;
                    clampCursor();
                    selectedIndex = i;
                }

                if (isDragReleasedIn(xPos2, yPos, nListWidth2, cellHeight)) {
                    touchedCell = i;
                    inputTime = System.currentTimeMillis();
                    cursorMoved = true;
                    moveRight = true;
                    clampCursor();
                    selectedIndex = i;
                    tapped = true;
                }
            }

            grid[4][i] = xPos;
            grid[5][i] = yPos;

            int wrapShift = 0;

            // a cell cut by the right edge is drawn again at the start of the next row
            if (xPos + cellWidth - 1 >= xPos0 + nListWidth) {
                i--;
                wrapShift = cellWidth;
            }

            xPos += xGap;
            if (xPos >= xPos0 + nListWidth) {
                xPos -= nListWidth + wrapShift;
                yPos += cellHeight;
                if (++n2 >= rows) {
                    break;
                }
            }
        }

        if (tapped) {
            handleKey(53);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        boolean dragging = false;

        if (isPointerIn(0, yPos0, screenWidth, cellHeight * screenMode)) {
            if (forceRedraw) {
                lastScroll = pointerX;
            } else {
                int deltaX = pointerX - lastScroll;

                dragging = true;

                if (deltaX != 0) {
                    scrollOffset2 -= deltaX;
                    scrollDelta = -deltaX;
                    lastScroll = pointerX;
                }
            }
        }

        int maxScroll = (n - rows * nCols) * cellWidth;

        if (maxScroll < 0) {
            maxScroll = 0;
        }

        // when not dragging, glide to the nearest cell boundary
        if (!dragging) {
            int snap = scrollOffset2 / cellWidth * cellWidth;
            if (scrollOffset2 != snap) {
                if (scrollDelta > 0) {
                    snap += cellWidth;
                }

                if (snap < 0) {
                    snap = 0;
                }

                if (snap > maxScroll) {
                    snap = maxScroll;
                }

                if (scrollOffset2 < snap) {
                    scrollOffset2 += cellGap;

                    if (scrollOffset2 > snap) {
                        scrollOffset2 = snap;
                    }
                }

                if (scrollOffset2 > snap) {
                    scrollOffset2 -= cellGap;

                    if (scrollOffset2 < snap) {
                        scrollOffset2 = snap;
                    }
                }
            }
        }

        if (scrollOffset2 != 0 && !dragging) {
            if (maxScroll >= 0 && scrollOffset2 > maxScroll) {
                scrollOffset2 -= cellGap;
                scrollDelta = -cellGap;
                if (scrollOffset2 < maxScroll) {
                    scrollOffset2 = maxScroll;
                }
            }

            if (scrollOffset2 < 0) {
                scrollOffset2 += cellGap;
                scrollDelta = cellGap;
                if (scrollOffset2 > 0) {
                    scrollOffset2 = 0;
                }
            }
        }

        if (n > nCols * screenMode) {
            ++screenMode;
        }

        if (n <= nCols * (screenMode - 1)) {
            screenMode--;
        }

        // taller screens allow more rows
        int nItems = 1;

        if (screenHeight >= 320) {
            nItems = 2;
        }

        if (screenHeight >= 400) {
            nItems = 3;
        }

        if (screenMode < 1) {
            screenMode = 1;
        }

        if (screenMode > nItems) {
            screenMode = nItems;
        }

        // scroll arrows when not all items fit
        if (n > nCols * screenMode) {
            int arrowY = yPos0 + (screenMode * cellHeight >> 1) - (spriteData[3][37] >> 1);
            int arrowX = (xPos0 - 2 >> 1) + 2;
            drawSprite(g, 37, arrowX - (spriteData[2][37] >> 1), arrowY);
            drawSprite(g, 38, screenWidth - arrowX - (spriteData[2][38] >> 1), arrowY);

            // The left arrow's hit zone is the whole margin left of the list. The right arrow's
            // zone mirrors it at the right edge. Each tap moves one cellGap step, limited to
            // 0..maxScroll.
            // Each arrow brings on the cards it points at: the right one the later cards.
            if (isDragReleasedIn(screenWidth - xPos0, yPos0, xPos0, cellHeight * screenMode)) {
                scrollOffset2 = scrollOffset2 + cellGap;
                if (scrollOffset2 > maxScroll) {
                    scrollOffset2 = maxScroll;
                }

                scrollDelta = cellGap;
            }

            if (isDragReleasedIn(0, yPos0, xPos0, cellHeight * screenMode)) {
                scrollOffset2 -= cellGap;
                if (scrollOffset2 < 0) {
                    scrollOffset2 = 0;
                }
                scrollDelta = -cellGap;
            }
        }
    }

    private final void drawBlinkIcon(Graphics g) {
        if (paused || autoPlay || !canDraw) {
            return;
        }
        if (!imagesLoaded) {
            return;
        }
        
        try {
            int n = 0;
            if ((nowTime - lastFrameTime <= 2500L) || (lifeCount <= 5)) {
            	n = 1;
            }

            Image image = arrowImages[n];

            if (image == null) {
            	if (n <= 0) n++;
            	else n--;
            	
                image = arrowImages[n];
            }

            int nMax = screenWidth - image.getWidth();
            int y = centerY - (image.getHeight() >> 1);
            
            if (n == 0 || (showArrow)) {
                g.drawImage(image, nMax, y, 20);
            }

            int hitWidth = image.getWidth() << 1;

            if (isPointerIn(screenWidth - hitWidth, y, hitWidth, image.getHeight())) {
                handleKey(35);
            }
        } catch (Exception e) {
            return;
        }
    }

    private final void resumeState() {
        if (hasBonus) {
            if (bonus2 == 1 && currentPageIndex != 1 && currentPageIndex == difficultyLevel) {
                currentPageIndex = bonus2;
                bonus2 = 0;
                cycleSlots(true);
            }
        }
    }

    private final void commitScore() {
        if (pendingScore > 0) {
            bestScore = pendingScore;
        }
        pendingScore = 0;
    }

    private final void remoteTakes() {
        advanceFlag = true;
        loadBannerTop();
    }

    private final void activateState(int state) {
        if (demoMode && !forced) {
            return;
        }
        applyState(state);
        if (demoMode) {
            sendRequest(50, state, 0, 0);
        }
    }

    private final void applyState(int state) {
        if (state != currentPageIndex) {
            return;
        }

        for (int i = 0; i < cellCount; i++) {
            if (cellGrid[2][i] == emptyState && cellGrid[3][i] == emptyState) {
                moveItem(state, i);
            }
        }

        if (currentPageIndex == 1) {
            flushPending();
        }

        resetLayout();
        refillPieces(false);

        hasBonus = true;

        if (bonus2 > 0) {
            bonus2 = currentPageIndex;
        }

        if (state == 1) {
            showHint(1);
        } else {
            showHint(2);
        }

        if (hasMenu) {
            helpPending = true;
        }

        rebuildCells();

    }

    private final void resetAndStart() {
        bonus = 0;
        isOver = false;
        advanceFlag = false;

        if (demoMode && canMoveTo(2)) {
            sendRequest(54, 0, 0, 0);
            loadBannerBottom();
            sendTurnUpdate();
            bonus = 0;
            advanceFlag = true;
            return;
        }

        activateState(1);
    }

    // Frame starts since the last pointer event (handleKeys drops an unread event after one frame).
    public int pointerAge;

    /**
     * The one pointer state: pointerX/pointerY hold the last point; pointerState is 1 while a
     * touch is down, 2 once it is released (until a hit test reads the release) and 0 when the
     * touch is used up; touched (set by pointerPressed) is a press no hit test has read yet;
     * forceRedraw marks a press not yet dragged, so a drag starts from the pressed point.
     */
    private final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
        // Once touched, the hand is laid out for the finger: a scrolling row (drawScrollList).
        hasPointerSupport = GameEngine.pointerEnabled;
        pointerX = x;
        pointerY = y;
        pointerAge = 0;
        if (pressed) {
            pointerState = 1;
            forceRedraw = true;
            // A press asks for a short pulse under the finger (finishFlush).
            needsFlush = true;
            // The hand's drag (drawScrollList) counts from here, even when the finger moves
            // before the next frame has seen the press.
            lastScroll = x;
        }
        if (dragged) {
            forceRedraw = false;
        }
        // The release of a touch already used up acts no more.
        if (released && pointerState == 1) {
            pointerState = 2;
        }
    }

    private final boolean pointerWithin(int x, int y, int width, int height) {
        return pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height;
    }

    // A touch is down inside the area.
    public final boolean isPointerIn(int x, int y, int width, int height) {
        return pointerState == 1 && pointerWithin(x, y, width, height);
    }

    // A press not read yet lies inside the area; reading it uses it up.
    public final boolean isPointerPressed(int x, int y, int width, int height) {
        if (touched && pointerWithin(x, y, width, height)) {
            touched = false;
            return true;
        }
        return false;
    }

    // A release not read yet lies inside the area; reading it uses it up.
    public final boolean isDragReleasedIn(int x, int y, int width, int height) {
        if (pointerState == 2 && pointerWithin(x, y, width, height)) {
            pointerState = 0;
            return true;
        }
        return false;
    }

    // The touch is used up: nothing it did so far acts again.
    private final void resetInput() {
        pointerState = 0;
        touched = false;
    }

    /**
     * Queues the key a touch on the hand asks for; pollKeys hands it on at the next frame. A touch
     * that moved the selection in this frame only selects.
     */
    private final void setPendingAction(int action) {
        if (pendingAction == 0 && !selectionChanged) {
            pendingAction = action;
        }
    }

    // Once a frame: the key a touch queued while the last frame was drawn goes into the key path.
    private final void pollKeys() {
        if (pendingAction != 0) {
            handleKey(pendingAction);
        }
        pendingAction = 0;
        selectionChanged = false;
    }

    // A press or release that no hit test took in the frame drawn after it acts no more.
    private final void handleKeys() {
        if (++pointerAge > 1) {
            touched = false;
            if (pointerState == 2) {
                pointerState = 0;
            }
        }
    }

    private final boolean checkPointerEvents() {
        return hasPointerEvents();
    }

    // The display blends pixels (more than on and off alpha levels), so fillTranslucent can be used.
    private final boolean checkPixelSupport() {
        return Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2;
    }

    /**
     * The screen's layout, set once at the start: the board has its panel (paintHud) over a footer as tall as it computes, the in-game
     * menu may use the whole height, the loading run takes totalTicks / frameTick frames of a bar
     * cut in steps of baseTick + 1 pixels, the result rows show the sides' icons (sprites 1, 4 and 7
     * of "cp") and no flash covers the screen until fadeIn sets one.
     */
    private final void initLayout() {
        drawPanel = true;
        minFooter = screenHeight;
        contentHeight = screenHeight;
        totalTicks = 100;
        frameTick = 5;
        baseTick = 9;
        layoutA = altOptionIds = new int[]{1, 4, 7};
        flashColor = -1;
    }

    /**
     * The sprites: the table "cc" cuts the sheets /l<i>.png (frames; column 6 names the sheet) and
     * "cp" the sheets p<i>.png (pieceImages); the pieces read the same tables and sheets under other
     * names. The link icons con1/con2 are statusIcons.
     */
    private final void initSprites() {
        loadCellData();
        spriteMetrics = spriteData = layoutConfig = cellData;
        for (int i = 0; i < spriteCount; i++) {
            if (cellData[6][i] >= levelImageCount) {
                levelImageCount = cellData[6][i] + 1;
            }
        }
        levelMissing = new boolean[levelImageCount];
        loadLevelImages();
        frames = levelImages;
        loadPieceAssets();
        loadContinueImages = pageTable;
        loadConnectionImages();
        statusIcons = connectionImages;
        imagesLoaded = true;
    }

    /**
     * The table, where the played cards lie (placeBlock), runs from below the top piles to the
     * deck's count label.
     */
    private final void layoutBoard() {
        labelY = panelGap + 3 + cellHeight;
        boardBottom = screenHeight - footerHeight - cellHeight - 5 - GameContext.font.getHeight();
        resetLayout();
    }

    // The next card played opens the table's first row again, which is centred for six cards.
    private final void resetLayout() {
        exitX = prevPrevIndex = (screenWidth >> 1) - 4 * cellWidth;
        targetY = rowStartY = labelY + boardBottom - cellHeight >> 1;
    }

    private static void collectGarbage() {
        System.gc();
    }

    private final void repaintScreen() {
        repaint();
        serviceRepaints();
    }

    private final void clipToBounds(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // The size the game was laid out for; drawOrientationWarning compares it with the canvas now.
    private final int getCanvasWidth() {
        return screenWidth;
    }

    private final int getCanvasHeight() {
        return screenHeight;
    }

    // Theme 0 has a picture for each stage (bl/br); the others one picture each (th).
    private static boolean isSpecialTheme(int theme) {
        return theme == 0;
    }

    // S60 phones name an S60 platform or give the Symbian server socket property.
    private static boolean isNokiaS60() {
        String platform = System.getProperty("microedition.platform");
        return platform != null && platform.startsWith("Nokia") && (platform.indexOf("S60") >= 0 || System.getProperty("com.symbian.midp.serversocket.support") != null);
    }

    // The drawing of this frame reads its time (drawBlinkIcon).
    private final void prepareFrame() {
        nowTime = now;
    }

    // The frame is shown: fpsCount counts the frames of the second that began at fpsTime.
    private final void finishFrame() {
        lastFrame = System.currentTimeMillis();
        if (lastFrame - fpsTime >= 1000L) {
            fpsTime = lastFrame;
            fpsCount = 0;
        }
        fpsCount++;
    }

    // The menu title slides in from titleOffset by style pixels a frame.
    private final void animateMenu(int style) {
        titleFrame++;
        titleOffset += style;
        if (titleOffset > 0) {
            titleOffset = 0;
        }
    }

    // The cursor moves to its target, one pixel a frame faster each frame; its tile is the cell under its centre.
    private final void updateCursor() {
        cursorSpeed += cursorAcceleration;
        if (cursorX == targetX && cursorY == targetY) {
            cursorSpeed = 0;
        }
        cursorX = stepTo(cursorX, targetX, cursorSpeed);
        cursorY = stepTo(cursorY, targetY, cursorSpeed);
        cursorTileX = (cursorX + halfCellWidth) / cellWidth;
        cursorTileY = (cursorY + halfCellHeight) / cellHeight;
    }

    // The view keeps the cursor's cell in the middle of the screen, moved by the pan.
    private final void updateCamera() {
        viewOriginX = cursorX + halfCellWidth - (screenWidth >> 1) + panX;
        viewOriginY = cursorY + halfCellHeight - (screenHeight >> 1) + panY;
    }

    // A pan stays within panLimit and eases back by panSpeed a frame.
    private final void updatePanning() {
        panX = stepTo(Math.max(-panLimit, Math.min(panLimit, panX)), 0, panSpeed);
        panY = stepTo(Math.max(-panLimit, Math.min(panLimit, panY)), 0, panSpeed);
    }

    private static int stepTo(int value, int target, int step) {
        if (value < target - step) {
            return value + step;
        }
        if (value > target + step) {
            return value - step;
        }
        return target;
    }

    static {
        config = new Link();
        maxInLength = Link.SIZE;
        maxOutLength = Link.SIZE;
        receiveBuffer = new byte[Link.SIZE];
        stateBufferSize = saveSize;
    }

    // Link state that drawStatusOverlay shows: -1 closed by this side, 0 searching, 3 link lost
    // (its sound plays in closeLink), 5 connected. The panel's lines are the state's message (the
    // link messages follow row 60 of the texts, as setMessage reads them).
    private final void changeState(int state) {
        linkState = state;
        pendingLinkSound = state == 3;
        statusLines = null;
        if (state >= 0) {
            try {
                statusLines = Resources.textReader.wrapText(labels[state + 60][0], GameContext.font, screenWidth - 8, true);
            } catch (Exception e) {}
        }
        requestRepaint();
    }

    private final void updateNetwork() {
        if (config.connected && linkState != 5) {
            changeState(5);
        }
    }

    // Request 45: the other side drew the card (kind, value) for its side.
    private final void setState(int side, int kind, int value) {
        placePiece(flipIndex(side), findEntry(kind, value));
    }

    // Request 55: the attacker threw in no more after this side said it takes (54): it takes
    // the table now (resetSelection, as processMove's computer does).
    private final void triggerEvent() {
        isOver = true;
        advanceFlag = false;
        commitScore();
        resetSelection();
    }

    // Request 56: the other side threw in a card to this side's take and the turn came here: the
    // take stays declared, the turn goes back while it may add more (54), else the table is taken.
    private final void endSequence() {
        resetAndStart();
    }

    // Over the link only the side whose turn it is draws, and sends each card with request 45;
    // the first six each are dealt by the host (no side is to move yet).
    private final boolean isLocalTurn() {
        return currentPageIndex == 1 || currentPageIndex == 0 && canSend();
    }

    // The joining side shows the other variant of the images.
    private final boolean isAltMode() {
        return demoMode && !canSend();
    }

    // The dealer sends its dealt game: 23 opens the state, 22 carries saveData in chunks, 23
    // with 1 makes the other side read it.
    private final void beginDeal() {
        fillSaveData(saveData);
        int chunk = maxOutLength - 4;
        sendRequest(23, 0, 0, 0);
        for (int offset = 0; offset < saveData.length && config.connected; ) {
            int length = Math.min(chunk, saveData.length - offset);
            if (sendRequest(22, 0, offset, length)) {
                offset += length;
            } else {
                processCommands();
                try {
                    Thread.sleep(3L);
                } catch (Exception e) {}
            }
        }
        sendRequest(23, 1, 0, 0);
        while (bufferLength > 0 && config.connected) {
            processCommands();
            try {
                Thread.sleep(3L);
            } catch (Exception e) {}
        }
    }

    // The guest takes commands until the dealer's state has been read (readState sets
    // stateLoaded) or the link drops.
    private final void waitForDeal() {
        stateLoaded = false;
        while (!stateLoaded && config.connected) {
            processCommands();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(7L);
            } catch (Exception e) {}
        }
    }

    // Sides, zones and the result marks of one level; cellGrid and cellCounts are new here.
    private final void setupGrid() {
        itemKindB = leftPileKind = 2;
        itemKindA = rightPileKind = 3;
        emptyState = focusKind = boardZone = 5;
        playerCount = defaultPlayers;
        if (compact) {
            playerCount = playerLimit;
        }
        if (flags == null) {
            flags = new boolean[playerLimit];
        }
        activePlayers = optionFlags = flags;
        switchChance = switchLimit = 100 - speedDelay;
        if (bestStage <= 0) {
            bestStage = stageCount;
        }
    }

    // A fresh game: the deck is shuffled by picking the trump, then six are dealt to each side.
    private final void prepareRound() {
        if (!blocked) {
            return;
        }
        resetCells();
        counterA = -1;
        pickRandom();
        // A chosen trump ends the wait for the deal (takeRecord does the same on the guest).
        blocked = counterA < 0;
        hasPending = true;
        speed = 0;
        bonus = 0;
        bonus2 = 0;
        animFrame = 0;
        refillPieces(false);
    }

    // The side to move starts its bout; the deal's end (moveCount2) is waited for in updateState.
    private final void startRound() {
        switchAllowed = true;
        cycleSlots(true);
    }

    private final void resetRound() {
        turnStartTime = System.currentTimeMillis();
    }

    private final void swapCells(int a, int b) {
        for (int row = 0; row < cellGrid.length; row++) {
            int v = cellGrid[row][a];
            cellGrid[row][a] = cellGrid[row][b];
            cellGrid[row][b] = v;
        }
        // The trump index follows its card.
        if (counterA == a) {
            counterA = b;
        } else if (counterA == b) {
            counterA = a;
        }
    }

    // A random card of the deck to deal next (the shuffle); the trump under the deck goes last.
    private final int findSpawnCell(int kind, int side) {
        int count = 0;
        for (int i = 0; i < cellCount; i++) {
            if (cellGrid[2][i] == kind && cellGrid[3][i] == kind && i != counterA) {
                count++;
            }
        }
        int pick = count > 0 ? Math.abs(random.nextInt() % count) : 0;
        for (int i = 0; i < cellCount; i++) {
            if (cellGrid[2][i] == kind && cellGrid[3][i] == kind && (i != counterA || count == 0) && pick-- == 0) {
                return i;
            }
        }
        return -1;
    }

    // A dealt card slides from the deck over the table zone into the side's hand (animateMoves).
    private final void placePiece(int side, int cell) {
        moveItem(side, cell);
        cellCounts[cellGrid[2][cell]]--;
        cellCounts[emptyState]++;
        cellGrid[2][cell] = emptyState;
    }

    // Sends card i to zone: it slides to a card already there (or the deck, the discard off screen).
    private final void moveItem(int zone, int i) {
        int x = baseX;
        int y = baseY;
        if (zone == 0) {
            x = screenWidth;
            y = cellGrid[5][i];
        }
        for (int j = 0; j < cellCount; j++) {
            if (j != i && cellGrid[2][j] == zone && cellGrid[3][j] == zone) {
                x = cellGrid[4][j];
                y = cellGrid[5][j];
                break;
            }
        }
        cellGrid[8][i] = cellGrid[2][i];
        cellGrid[3][i] = zone;
        cellGrid[6][i] = x;
        cellGrid[7][i] = y;
    }

    private final boolean isAnimating() {
        for (int i = 0; i < cellCount; i++) {
            if (cellGrid[2][i] != cellGrid[3][i] || cellGrid[2][i] == emptyState && (cellGrid[4][i] != cellGrid[6][i] || cellGrid[5][i] != cellGrid[7][i])) {
                return true;
            }
        }
        return false;
    }

    // A card of the acting computer's hand; when safe, trumps are kept while the deck lasts.
    private final boolean isSelectable(int piece, boolean safe, boolean attack) {
        if (cellGrid[2][piece] != difficultyLevel || cellGrid[3][piece] != difficultyLevel) {
            return false;
        }
        if (safe && counterA >= 0 && cellCounts[4] > 0 && cellGrid[0][piece] == cellGrid[0][counterA]) {
            return false;
        }
        return !attack || isFirstOfKind(piece);
    }

    private final int moveScore(int piece) {
        return weightOf(piece);
    }

    private final void makeMove(int piece) {
        dropBlock(piece);
    }

    // Can the side throw in: a card of a rank already on the table.
    private final boolean canPlayerMove(int side) {
        if (cellCounts[emptyState] <= 0) {
            return false;
        }
        for (int i = 0; i < cellCount; i++) {
            if (cellGrid[2][i] == side && cellGrid[3][i] == side && isFirstOfKind(i)) {
                return true;
            }
        }
        return false;
    }

    // Attack cards a bout may hold: what the defender held at its start, six at most.
    private final int maxTurns() {
        int defender = difficultyLevel;
        if (currentPageIndex == difficultyLevel) {
            defender = bestScore;
        }
        int n = cellCounts[defender];
        for (int i = 0; i < cellCount; i++) {
            if (cellGrid[2][i] == emptyState && cellGrid[3][i] == emptyState && cellGrid[8][i] == defender) {
                n++;
            }
        }
        if (n > 6) {
            n = 6;
        }
        return n;
    }

    // The computer beats the open attack card with its cheapest card that can.
    private final boolean autoMove() {
        int best = -1;
        for (int i = 0; i < cellCount; i++) {
            if (cellGrid[2][i] == difficultyLevel && cellGrid[3][i] == difficultyLevel && isMergeable(i) && (best < 0 || weightOf(i) < weightOf(best))) {
                best = i;
            }
        }
        if (best < 0) {
            return false;
        }
        dropBlock(best);
        markAvailable();
        return true;
    }

    // Marks the attack card just beaten (the newest one not of the mover) so isMergeable skips it.
    private final void markAvailable() {
        for (int j = lastSlot; j >= 0; j--) {
            if (cellGrid[2][j] == emptyState && cellGrid[3][j] == emptyState && cellGrid[8][j] != currentPageIndex && cellGrid[8][j] != emptyState) {
                cellGrid[8][j] = emptyState;
                return;
            }
        }
    }

    // The table was beaten: the defender leads the next bout.
    private final void finishCommit() {
        if (currentPageIndex == difficultyLevel) {
            currentPageIndex = bestScore;
        } else {
            currentPageIndex = difficultyLevel;
        }
        nextBout();
    }

    // The table was taken: the side after the taker leads the next bout.
    private final void rebuildCells() {
        advanceSide();
        nextBout();
    }

    private final void nextBout() {
        if (cellCounts[currentPageIndex] <= 0) {
            advanceSide();
        }
        speed = 0;
        bonus = 0;
        bonus2 = 0;
        isOver = false;
        advanceFlag = false;
        flipped2 = false;
        animFrame++;
        currentPage = currentPageIndex;
        startRound();
        sortByKind(1);
    }

    // One game step a frame: slides, the deal's end, the computer's move.
    private final void updateState() {
        if (cellGrid == null || cellCounts == null || autoPlay || inMenu) {
            return;
        }
        animateMoves();
        if (isAnimating()) {
            return;
        }
        // The guest's deal waits for the host's trump (takeRecord clears blocked).
        if (blocked) {
            return;
        }
        if (moveCount2 > 0) {
            moveCount2 = 0;
            sortByKind(1);
            if (!pauseOnStage) {
                chooseStartingPlayer();
            }
            return;
        }
        if (currentPageIndex == 1) {
            if (compact) {
                trySwitchTurn();
            }
            return;
        }
        // Over the link the other side's moves come as its commands (processCommands).
        if (demoMode) {
            return;
        }
        if (System.currentTimeMillis() < lastMoveTime + 33L * randomDelay()) {
            return;
        }
        if (currentPageIndex == bestScore) {
            bestScore = difficultyLevel;
            difficultyLevel = currentPageIndex;
        }
        processMove(currentPageIndex);
        lastMoveTime = System.currentTimeMillis();
    }

    private final void updateTimers() {
        currentTime = System.currentTimeMillis();
        updateTimer();
        updateBlinkSlow();
        updateBlinkFast();
    }

    // A level of the game against the computer is being played (the loading screen, tips, results).
    private final boolean isFirstLevel() {
        return Resources.currentLevel > 0;
    }

    // Menu entry 5: the card backs (getImagePath) step through their values.
    private final void changeLevel() {
        if (++difficulty > 1) {
            difficulty = 0;
        }
    }

    // On each change of turn the player's hand is kept in order (trumps last).
    private final void checkLevelProgress() {
        sortByKind(1);
    }

    // After the handshake the dealer (the side that picks the trump, pickRandom) sends its game;
    // the other side has waited for it in runHandshake (waitForDeal).
    private final void loadLevel() {
        // A fresh game: both sides hold the same ordered deck before the host deals it.
        if (blocked) {
            resetCells();
        }
        if (canSend()) {
            beginDeal();
        }
        // The tip screen shows the two names ("this" vs "other") once the other's has come.
        while (hintText == null && config.connected) {
            processCommands();
            try {
                Thread.sleep(7L);
            } catch (Exception e) {}
        }
        leftName = nameLeft;
        rightName = hintText;
        buildTitleLines();
    }

    // Level zero has its own label in labels[6] (drawMenu shows higher levels by number).
    private final boolean hasLevelZero() {
        return labels[6] != null && labels[6].length > difficultyOffset;
    }

    // The link game's buffer holds a game: the flag byte that readState tests.
    private final boolean hasLevelData() {
        int base = 0;
        if (compact) {
            base = 1024;
        }
        return (saveData[8 + base] & 1) != 0;
    }

    // The result screen goes on to the next game (drawIntro's wipe) on the side to move only.
    private final void startAutoPlay() {
        wipeRunning = true;
    }

    private final void stopAutoPlay() {
        wipeRunning = false;
    }
}
