import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static Link link;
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
    public static boolean demoMode;
    public static int difficulty;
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
    public static byte[] saveData;
    public byte[] receivedData;
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean keyHeld;
    public boolean fireHeld;
    public byte[][] glyphData;
    public boolean levelComplete;
    public int messageDelay;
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
    public Scene scene;
    public static boolean suspended;
    public int messageX;
    public int messageY;
    public int messageWidth;
    public boolean fastBlink;
    public boolean shaking;
    public static boolean linkEnabled;
    private Random random;
    public static byte gameMode;
    public static String errorMessage;
    public int hoverIndex;
    public int hoverTime;
    public int textScrollX;
    public static int frameCounter;
    public int textScrollWidth;
    public static String storePrefix;
    public String settingsStoreName;
    public int visibleRows;
    public static boolean firstLaunch;
    public boolean tutorialShown;
    public static boolean showTips;
    public static boolean[] unlockedTools;
    public static boolean[] unlockedItems;
    public int visibleColumns;
    public Image[] toolIcons;
    public boolean[] slotUsed;
    public static boolean editorMode;
    public int pressedKey;
    public long lastSlowBlink;
    public long lastFastBlink;
    public long lastSlowerBlink;
    public int pointerX;
    public int pointerY;
    public int pointerState;
    public static String statusMessage;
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
    public long inputBlockedTime;
    public static boolean saveEnabled;
    public static int defaultSetting = Defaults.setting;
    public static int unlockLevel;
    public int cellHeight;
    public int halfCellHeight;
    public int gridColumns;
    public int cellWidth;
    public int halfCellWidth;
    public int gridRows;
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
    public int fps;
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
        vibrationOn = true;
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
        targetFrameTime = 77;
        defaultPlayers = 2;
        playerLimit = 3;
        currentPlayers = defaultPlayers;
        menuStyle = 2;
        levelPack = 1;
        levelSlots = 7;
        firstLaunch = true;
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
        unlockedItems = new boolean[]{false, false, false, false, true, false, true, true, true};
        unlockedTools = new boolean[]{false, false, false, false, false, false, true, true};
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
        // saveData is sized from saveSize when the class loads, so later changes to saveSize do
        // not resize it.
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
        // 256 bytes of saveData are kept in reserve above this limit.
        saveDataLimit = saveSize - 256;
        firstRun = false;
        gameSpeed = 1;
        COLOR_MID = packRgb(68, 128, 118);
        COLOR_DARK = packRgb(42, 100, 88);
        COLOR_PALE = packRgb(100, 182, 168);
        COLOR_BRIGHT = packRgb(80, 255, 224);
        COLOR_LIGHT = packRgb(26, 214, 181);
        COLOR_DARKEST = packRgb(17, 66, 62);
    }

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
        maxCount = 36;
        maxIndex = maxCount - 1;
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
        // The cursor starts half a cell left of the screen edge, vertically centred on the cell.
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
        // Settings are kept in a store named from the shared prefix followed by "m".
        settingsStoreName = new StringBuffer().append(storePrefix).append("m").toString();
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
        // Scene is initialised before its screen size is set, so the dimensions written next are
        // not overwritten by init.
        Scene.init();
        Scene.screenWidth = screenWidth;
        Scene.screenHeight = screenHeight;
        viewBottom = screenHeight;
        // Recomputed here because footerHeight is known only now; the 96 set earlier is always
        // replaced.
        footerTop = screenHeight - footerHeight;
        thread = new Thread(this);
    }

    private Image createDimmedImage(int tile) {
        Object previous = null;
        Image image;
        // The translucent version is tried first; the hatched image is built only when it returns
        // null.
        if ((image = createTranslucentImage(tile)) != null) {
            return image;
        }
        Image hatched;
        Graphics graphics;
        (graphics = (hatched = Image.createImage(cellWidth, cellHeight)).getGraphics()).setColor(0);
        graphics.fillRect(0, 0, hatched.getWidth(), hatched.getHeight());
        drawCell(graphics, tile, 0, 0);
        graphics.setColor(8355711);
        // diagonal hatching over the cell
        for (int x = 0; x < cellHeight + cellWidth; x += 2) {
            graphics.drawLine(x, 0, x - cellHeight, cellHeight);
        }
        // hatched is never null at this point, so this always sets imagesReady to true.
        imagesReady = hatched != null;
        return hatched;
    }

    private Image createTranslucentImage(int tile) {
        int cellWidth = this.cellWidth;
        int cellHeight = this.cellHeight;
        Image onBlack = Image.createImage(cellWidth, cellHeight);
        Image onWhite = Image.createImage(cellWidth, cellHeight);
        Graphics blackGraphics;
        (blackGraphics = onBlack.getGraphics()).setColor(0);
        blackGraphics.fillRect(0, 0, cellWidth, cellHeight);
        drawCell(blackGraphics, tile, 0, 0);
        Graphics whiteGraphics;
        (whiteGraphics = onWhite.getGraphics()).setColor(16777215);
        whiteGraphics.fillRect(0, 0, cellWidth, cellHeight);
        drawCell(whiteGraphics, tile, 0, 0);
        int[] pixels = new int[cellWidth * cellHeight];
        onBlack.getRGB(pixels, 0, cellWidth, 0, 0, cellWidth, cellHeight);
        int[] whitePixels = new int[cellWidth * cellHeight];
        onWhite.getRGB(whitePixels, 0, cellWidth, 0, 0, cellWidth, cellHeight);
        int hasAlpha = 0;
        // This mask sets the top byte of each kept pixel, giving it a fixed partial alpha while
        // the low 24 colour bits come from the black render.
        int alphaMask = -1694498816;
        try {
            // Only more than two alpha levels gets real translucency; with two or fewer, a partial
            // alpha would round to fully on or off, so the checkerboard below is used instead. Any
            // exception from the query leaves the checkerboard path selected.
            if (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
                hasAlpha = 1;
            }
        } catch (Exception e) {}
        // a pixel that is dark on black and light on white is background
        for (int index = 0; index < pixels.length; index++) {
            // A pixel counts as background when it stays near black over the black fill and near
            // white over the white fill; drawn pixels keep their colour in both renders, so
            // comparing the two renders separates the cell's shape from empty space.
            if ((pixels[index] & 0xffffff) <= 2105376 && (whitePixels[index] & 0xffffff) >= 14671839) {
                pixels[index] = 0;
            } else if (hasAlpha != 0) {
                // Clears the old alpha byte before applying the mask, so the result's alpha is
                // exactly the mask's top byte whatever the source pixel held.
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
                    // Bounds guard; with index built from y below cellHeight and x below cellWidth
                    // it always holds, but it keeps a mismatched pixel array from throwing.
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
        // The true flag makes the zeroed pixels fully transparent in the resulting image.
        return Image.createRGBImage(pixels, cellWidth, cellHeight, true);
    }

    private boolean isServerSide() {
        // Flipping swapRoles turns the link's server flag around, so this side acts as server when
        // exactly one of the two is true.
        return link.server ^ swapRoles;
    }

    /**
     * Reads big-endian pairs, high byte first. An odd trailing byte is dropped because the length
     * is halved; for {0x01, 0x02, 0xFF} the result is one short, 0x0102.
     */
    private static short[] bytesToShorts(byte[] bytes) {
        short[] shorts = new short[bytes.length >> 1];
        try {
            int position = 0;
            for (int index = 0; index < shorts.length; index++) {
                int high;
                // Java bytes are signed; adding 256 maps -128..-1 to 128..255 before shifting.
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
     * One frame: input, timers, state, then drawing. While suspended, it only sleeps 33 ms so the
     * thread idles without work or repainting.
     */
    private final void tick() {
        long currentTimeMillis = System.currentTimeMillis();
        frameStart = currentTimeMillis;
        now = currentTimeMillis;
        if (suspended) {
            try {
                Thread.sleep(33L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        pollKeys();
        handleKeys();
        updateTimers();
        updateMessages();
        updateState();
        if (initialized) {
            if (inGame) {
                updateCursor();
                updateCamera();
                updatePanning();
            } else {
                // Three independent blink flags toggle every 133, 333 and 555 ms; they run only on
                // menu screens, not during play.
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
            updateVibration();
        }
        // blocked input is released again 1700 ms after it was blocked
        if (!inputReady) {
            // The first tick that sees input blocked records the time. The release check happens
            // on later ticks, so the 1700 ms counts from when the block was first noticed.
            // prevInputReady is not set back to true here when input is released.
            if (prevInputReady != inputReady) {
                inputBlockedTime = currentTimeMillis;
                prevInputReady = inputReady;
            } else if (currentTimeMillis > inputBlockedTime + 1700L) {
                inputReady = true;
            }
        }
        prepareFrame();
        repaint();
        // serviceRepaints blocks until paint finishes, so finishFrame runs after the frame has
        // been drawn.
        serviceRepaints();
        finishFrame();
        long frameEnd = System.currentTimeMillis();
        now = frameEnd;
        long elapsed = frameEnd - currentTimeMillis;
        // The frame period is at least 77 ms, about 13 frames per second; a larger frameDelay
        // slows it further. A frame that already took longer than the period does not sleep.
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
     * Writes each short high byte first, the same order bytesToShorts reads back.
     */
    private static byte[] shortsToBytes(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        try {
            int position = 0;
            for (int index = 0; index < shorts.length; index++) {
                int value;
                // A negative short becomes value + 32768, not value + 65536, so it does not
                // round-trip. For example, -1 becomes 32767 and is written as 0x7F 0xFF, which
                // reads back as 32767. Only non-negative shorts survive a round trip.
                if ((value = shorts[index]) < 0) {
                    value += 32768;
                }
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
     * Each short becomes one char with the same 16-bit pattern, so a negative short maps to a char
     * at or above 0x8000.
     */
    private static String shortsToString(short[] shorts) {
        char[] chars = new char[shorts.length];
        for (int index = 0; index < shorts.length; index++) {
            chars[index] = (char) shorts[index];
        }
        return new String(chars);
    }

    /**
     * The inverse of shortsToString: each char is narrowed to 16 bits, which is lossless for every
     * char.
     */
    private static short[] stringToShorts(String text) {
        short[] shorts = new short[text.length()];
        for (int index = 0; index < shorts.length; index++) {
            shorts[index] = (short) text.charAt(index);
        }
        return shorts;
    }

    /**
     * Copies data to the end of the written part of outBuffer. It returns false and changes
     * nothing when the data would overflow the buffer; for example, 1000 bytes already written
     * plus 30 more exceeds 1024. If an exception is caught, it returns true.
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
     * Inserts data in front of the written bytes by building a new shifted buffer, so outBuffer is
     * replaced by a new array. The shift copies length - data.length bytes, which the size check
     * guarantees covers every written byte. As in appendToBuffer, a caught exception returns true.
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
     * Maps a signed byte to 0..255; for example, -1 becomes 255.
     */
    private static int unsignedByte(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    private void drawStatusOverlay(Graphics graphics, BitmapFont font) {
        boolean showIcon = link != null && link.connected;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The status panel shows unless linkState is 5 or 6 while a link exists and is not
        // searching.
        if (statusLines != null && statusLines.length > 0 && (linkState != 5 && linkState != 6 || link == null || link.searching)) {
            showIcon = true;
            int lineHeight = font.getHeight();
            int panelHeight = statusLines.length * lineHeight + 2;
            int x = 2;
            int y = 2;
            try {
                // glyphData supplies the text offsets; if it is missing or too short, the
                // exception leaves the default 2-pixel margins.
                x = 2 + glyphData[2][64];
                y = 2 + glyphData[3][53];
            } catch (Exception e) {}
            fillTranslucent(graphics, 0, 0, screenWidth, panelHeight + y, 0, 128);
            for (int line = 0; line < statusLines.length; line++) {
                if (statusLines[line] != null) {
                    font.drawString(graphics, statusLines[line], x, y, 20);
                }
                y += font.getHeight();
            }
        }
        if (statusIcons != null && statusIcons[0] != null && statusIcons[1] != null && showIcon) {
            int icon = 0;
            if (link != null) {
                if (link.connected) {
                    icon = 1;
                } else if ((linkState == 1 || linkState == 0) && link.searching) {
                    // While searching, the icon flips between frames 0 and 1 every 4 calls of this
                    // method, so its speed follows the frame rate.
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
            if (x < screenWidth) {
                graphics.drawImage(statusIcons[icon], x, 0, 20);
            }
        }
    }

    /**
     * Packs channels as 0xRRGGBB with no alpha. Each channel must be 0..255, or it spills into the
     * neighbouring channel.
     */
    private static int packRgb(int red, int green, int blue) {
        return (red << 16) + (green << 8) + blue;
    }

    private final void updateScoreText() {
        int total = 0;
        // index is stage - 1 and never negative, since stage starts at 1; stages 1..stageCount map
        // to indices 0..stageCount-1.
        for (int stage = 1; stage <= stageCount; stage++) {
            int index;
            if ((index = stage - 1) < 0) {
                index = 0;
            }
            total += stageScore(index);
        }
        scoreText = new StringBuffer().append("").append(total).toString();
        if (Scene.levelsUnlocked || sandboxMode) {
            int score;
            // When levels are unlocked or in sandbox mode, the total is replaced by ten per level
            // before the current one. Level 4 gives 30, and level 0 or below clamps to 0.
            if ((score = (Settings.level - 1) * 10) < 0) {
                score = 0;
            }
            scoreText = new StringBuffer().append("").append(score).toString();
        }
    }

    /**
     * Zeros at most 8 bytes starting right after bufferLength, stopping early at the array end.
     * For bufferLength 1020 in a 1024-byte buffer, only bytes 1020 to 1023 are cleared. Nothing is
     * done when the buffer is full.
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
     * Only a client sends the closing code 125. It polls every 7 ms for up to about 777 ms, sends
     * once when the link allows it, then keeps waiting until the time runs out or the link drops.
     */
    public final void disconnect() {
        if (!linkEnabled) {
            return;
        }
        int sentClose = 0;
        if (link != null && link.connected && !link.server) {
            long currentTimeMillis = System.currentTimeMillis();
            // wait up to 777 ms for a chance to send the closing code
            do {
                if (!link.connected) {
                    break;
                }
                if (link.canSend && link.connected) {
                    link.outgoing[0] = 125;
                    link.canSend = false;
                    sentClose = 1;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {}
            } while (System.currentTimeMillis() - currentTimeMillis <= 777L);
        }
        if (link != null) {
            // Clears the first command byte on both sides so a stale code is not acted on after
            // the link closes.
            link.incoming[0] = 0;
            link.outgoing[0] = 0;
        }
        closeLink();
        // Link state -1 is set only when the closing code was sent; it runs after closeLink so it
        // overrides the state 3 set there.
        if (sentClose != 0) {
            setLinkState(-1);
        }
    }

    private void closeLink() {
        if (link != null) {
            if (link.connected) {
                setLinkState(3);
            }
            link.close();
            link.connection = null;
            link.stream = null;
        }
        // The 583 ms sleep lets the sound play before the caller continues; it blocks the calling
        // thread.
        if (pendingLinkSound) {
            playSound(3);
            if (Settings.soundOn) {
                try {
                    Thread.sleep(583L);
                } catch (Exception e) {}
            }
        }
        pendingLinkSound = false;
    }
}
