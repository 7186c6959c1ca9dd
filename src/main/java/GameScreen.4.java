import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static Link link;
    public static final int DEFAULT_MODE;
    public int screenHeight;
    public int scrollY;
    public int spacing;
    public int screenWidth;
    public int scrollX;
    public static boolean started;
    public static int pendingMode;
    public int queueLength;
    public String[] menuItems;
    public boolean[] itemEnabled;
    public static String[][] textTable;
    public byte[] stringData;
    public static byte[] recordData;
    public byte[] stateBuffer;
    public boolean busy;
    public boolean dirty;
    public byte[][] layoutConfig;
    public static byte[] outQueue;
    public int selectedItem;
    public boolean paused;
    public static int maxInLength;
    public static int maxOutLength;
    public boolean scrollUp;
    public boolean wrapCursor;
    public boolean scrollDown;
    public boolean scrolled;
    public int animFrame;
    public Image overlayImage;
    public boolean flashOn;
    public boolean controlsShown;
    public boolean helpShown;
    public boolean menuOpen;
    public String[] titles;
    public String[] descriptions;
    public boolean redraw;
    public int selectedOption;
    public boolean running;
    public static int bonusCount;
    public long lastFrameTime;
    public int frameCount;
    public int offsetX;
    public int offsetY;
    public boolean touchControls;
    public boolean linkClosed;
    public boolean linkMode;
    public boolean remoteFinished;
    public Image stageImage;
    public int bonusLevel;
    public int blinkTimer;
    public boolean resetRequested;
    public int activePlayer;
    public boolean keyLocked;
    public static int lastKey;
    public int cursor;
    public int gridRows;
    public int gridColumns;
    public int keyCode;
    public int markerPosition;
    public boolean showGrid;
    public boolean keyHeld;
    public boolean releasePending;
    public boolean repeatActive;
    public int scrollRow;
    public boolean bonusActive;
    public int[] columnValues;
    public int moveCount;
    public int sentLength;
    public static int stateBufferSize;
    public static int stageNumber;
    public static byte playerTwoMark;
    public String stringFileName;
    public int[][] grid;
    public static boolean keepImages;
    public boolean hasSavedGame;
    public static boolean linkEnabled;
    public static String playerOneName;
    public static int imageVariant;
    public String recordName;
    public boolean showHints;
    public Image[] tiles;
    public static String playerTwoName;
    public long remoteTime;
    public static int aiLevel;
    public int lastMove;
    public long repeatTime;
    public static int messageEnd;
    public static boolean touchScreen;
    public static boolean resetKeys;
    public boolean remoteReady;
    public static byte[] settings;
    public boolean gameOver;
    public int gameMode;
    public boolean wasConnected;
    public boolean receivingState;
    public int modeOption;
    public static int difficulty;
    public int cellHeight;
    public int cellWidth;
    public int turnPlayer;
    public static int messageOffset;
    public int turnPhase;
    public boolean soundEnabled;
    public static int messageStart;
    public long currentTime;
    public long secondStart;
    public int tenths;
    public int hours;
    public long lastTime;
    public int minutes;
    public int seconds;
    public long playTime;
    public static boolean secondSlot;
    public boolean modeChanged;
    public boolean showTimer;
    public boolean showBanner;
    public static byte playerOneMark;
    public boolean[] optionFlags;
    public int scorePlayerOne;
    public int scorePlayerTwo;
    public boolean stateLoaded;

    private final void handleTouchInput() {
        try {
            if (touchScreen) {
                touchControls = true;
            }
            if (touchControls) {
                int arrowSize = screenWidth >> 2;
                int buttonHeight = MenuScreen.font.height() + 2;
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
                        pressKey(53);
                    }
                    if (isPointerIn(screenWidth - arrowSize, screenHeight - buttonHeight, arrowSize, buttonHeight)) {
                        keyCode = 35;
                        pressKey(35);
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
        if (linkMode && !paused) {
            syncLink();
        }
    }

    private final void clampCursor() {
        if (wrapCursor) {
            if (cursor < 0) {
                cursor = columnValues[1] - 1;
            }
            if (cursor >= columnValues[1]) {
                cursor = 0;
            }
        } else {
            if (cursor < 0) {
                cursor = 0;
            }
            if (cursor >= columnValues[1]) {
                cursor = columnValues[1] - 1;
            }
        }
        wrapCursor = false;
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

    public final void loadStageImage(int i) {
        if (stageImage != null) {
            return;
        }
        if (i < 0) {
            i = 0;
        }
        boolean rebuild = tiles != null && !keepImages;
        if (rebuild) {
            releaseImages();
        }
        stageImage = null;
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
            String path = Resources.resolvePath(getImagePath(stageIdx, typeIdx));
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
                loaded = Resources.prepareImage(loaded);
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
            restoreImages();
        }
    }

    private void loadRecords() {
        recordData = Resources.loadRecord(recordName, recordData, false);
    }

    public static void applyRecords() {
        Resources.formatVersion = recordData[9];
    }

    public static final String buildMessages() {
        byte[] data;
        if ((data = Resources.data).length <= messageOffset) {
            return null;
        }
        messageStart = toUnsignedShort(data[messageOffset - 2], data[messageOffset - 1]);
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
                if (value < 255) {
                    values = new StringBuffer().append(values).append("").append(value).append("/").toString();
                }
                sortKeys[entry] *= 100;
                if (sortKeys[entry] == 0) {
                    sortKeys[entry] += value;
                } else {
                    sortKeys[entry] -= value;
                }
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
        String[] sorted = new String[(lines = Resources.textWrapper.wrap(result, MenuScreen.font, MenuScreen.lineWidth, false)).length];
        // order the lines by ascending sort key
        for (int i = 0; i < sorted.length; i++) {
            int lowest = 20000;
            int lowestIndex = -1;
            for (int j = 0; j < lines.length; j++) {
                if (sortKeys[j] < lowest) {
                    lowest = sortKeys[j];
                    lowestIndex = j;
                }
            }
            if (lowestIndex >= 0) {
                sorted[i] = lines[lowestIndex];
                sortKeys[lowestIndex] = 32000;
            }
        }
        String text = "";
        for (int i = 0; i < sorted.length; i++) {
            text = new StringBuffer().append(text).append(sorted[i]).append('\r').toString();
        }
        return text;
    }

    private static void loadDifficulty() {
        difficulty = Resources.data[21];
        if (difficulty < 0) {
            difficulty = 0;
        }
        if (difficulty > 1) {
            difficulty = 1;
        }
    }

    private boolean readState(byte[] state) {
        if (state == null) {
            return true;
        }
        int base = 0;
        if (secondSlot) {
            base = 1024;
        }
        byte version = (byte) Resources.formatVersion;
        if (linkEnabled) {
            version = 1;
        }
        settings[0] = state[6 + base];
        settings[1] = state[7 + base];
        settings[2] = state[3 + base];
        imageVariant = state[5];
        if (imageVariant == 0 && isAltMode()) {
            imageVariant++;
        }
        playerOneMark = state[17 + base];
        playerTwoMark = state[18 + base];
        setFlags(state[8 + base]);
        // only a saved game of the current format is restored
        if (state[9 + base] == version && (state[8 + base] & 1) != 0) {
            difficulty = state[20 + base];
            if (difficulty < 0) {
                difficulty = 0;
            }
            if (difficulty > 1) {
                difficulty = 1;
            }
            stateLoaded = true;
            int index = 24 + base;
            for (int i = 0; i < gridRows; i++) {
                for (int j = 0; j < gridColumns; j++) {
                    byte high = state[index];
                    index++;
                    byte low = state[index];
                    index++;
                    grid[j][i] = toShort(high, low);
                }
            }
            for (int i = 0; i < gridColumns; i++) {
                byte high = state[index];
                index++;
                byte low = state[index];
                index++;
                columnValues[i] = toShort(high, low);
            }
            markerPosition = state[index];
            index++;
            cursor = state[index];
            index++;
            lastMove = state[index];
            index++;
            gameMode = state[index];
            index++;
            showGrid = state[index] > 0;
            bonusActive = state[++index] > 0;
            soundEnabled = state[++index] > 0;
            remoteReady = state[++index] > 0;
            index++;
            bonusLevel = unsignedByte(state[index]);
            index++;
            activePlayer = state[index];
            index++;
            turnPlayer = state[index];
            index++;
            turnPhase = state[index];
            index++;
            byte high = state[index];
            index++;
            byte low = state[index];
            index++;
            scorePlayerOne = toShort(high, low);
            byte high2 = state[index];
            index++;
            byte low2 = state[index];
            index++;
            scorePlayerTwo = toShort(high2, low2);
            moveCount = state[index];
            showTimer = state[++index] > 0;
            showBanner = state[++index] > 0;
            showHints = state[++index] > 0;
            modeChanged = state[++index] > 0;
            index++;
            pendingMode = state[index];
            index++;
            turnPhase = state[index];
            gameOver = state[++index] > 0;
            index++;
            aiLevel = state[index];
            index++;
            bonusCount = state[index];
            index++;
            playerOneMark = state[index];
            index++;
            playerTwoMark = state[index];
            index++;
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
            if (showBanner && gameMode == 1) {
                loadBannerTop();
            }
            if (showBanner && gameMode != 1) {
                loadBannerBottom();
            }
            return false;
        }
        return true;
    }

    private final boolean loadState() {
        Resources.load();
        byte[] state = Resources.data;
        if (linkEnabled) {
            imageVariant = recordData[5];
            if (hasSavedGame) {
                state = recordData;
            } else {
                state = null;
            }
        }
        return readState(state);
    }

    private final void loadStrings() {
        stringData = Resources.loadFile(stringFileName, stringData);
        String[] names = new String[2];
        int index = 0;
        try {
            // each half of the data holds a length-prefixed string
            for (int i = 0; i < names.length; i++) {
                int size;
                if ((size = toUnsignedShort(stringData[index], stringData[index + 1])) > 0) {
                    index += 2;
                    byte[] chars = new byte[size];
                    for (int j = 0; j < chars.length; j++) {
                        chars[j] = stringData[j + index];
                    }
                    names[i] = shortsToString(bytesToShorts(chars));
                } else {
                    names[i] = "";
                }
                index = stringData.length >> 1;
            }
            playerOneName = names[0];
            playerTwoName = names[1];
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void setFlags(int flags) {
        optionFlags[0] = (flags & 2) != 0;
        optionFlags[1] = (flags & 4) != 0;
        optionFlags[2] = (flags & 8) != 0;
    }

    private void processCommands() {
        if (!linkEnabled) {
            return;
        }
        if (linkMode && wasConnected && !link.connected) {
            closeLink();
            resetGame();
            switchMode(3);
        }
        if (link.dataReady && link.connected) {
            if (link.inBuffer[0] == 125 && link.closing) {
                quit();
                return;
            }
            try {
                byte[] input;
                int length;
                if ((length = (input = link.inBuffer).length) > maxInLength) {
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
                    if (command == 1) {
                        if (arg3 < 0) {
                            arg3 += 256;
                        }
                        target = new byte[arg3];
                    }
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
                    if (command == 6) {
                        remoteTime = toWord((byte) arg1, (byte) arg2);
                    }
                    if (command == 20) {
                        maxOutLength = toWord((byte) arg1, (byte) arg2);
                    }
                    if (command == 21) {
                        resetRequested = true;
                        queueLength = 0;
                        sentLength = 0;
                        if (!hasLevelData()) {
                            byte[] queue = outQueue;
                            for (int i = 0; i < queue.length; i++) {
                                queue[i] = 0;
                            }
                        }
                    }
                    int payloadStart = pos;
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
                    if (command == 1) {
                        if (arg1 == 1) {
                            setMessageTwo(target);
                        }
                        if (arg1 == 2) {
                            setMessageOne(target);
                        }
                    }
                    if (command == 23) {
                        receivingState = arg1 == 0;
                        if (receivingState) {
                            stateBuffer = new byte[stateBufferSize];
                        }
                        if (!receivingState) {
                            readState(stateBuffer);
                            stateBuffer = null;
                            applyState();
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
                    if (command == 43) {
                        handleKeyPress(arg1, arg2);
                    }
                    if (command == 44) {
                        turnPlayer = arg1;
                        turnPhase = normalizeValue(arg2);
                    }
                    if (command == 45) {
                        setState(arg1, arg2, arg3);
                    }
                    if (command == 46) {
                        gameMode = normalizeValue(arg1);
                        pendingMode = normalizeValue(arg2);
                        modeChanged = arg3 > 0;
                    }
                    if (command == 47) {
                        gameMode = normalizeValue(arg1);
                        pendingMode = gameMode;
                        modeChanged = true;
                    }
                    if (command == 48) {
                        selectButton(arg1, arg2);
                    }
                    if (command == 49) {
                        updateGameState();
                    }
                    if (command == 50) {
                        applyLevel(normalizeValue(arg1));
                    }
                    if (command == 51) {
                        applyScore(normalizeValue(arg1));
                    }
                    if (command == 52) {
                        remoteReady = arg1 > 0;
                    }
                    if (command == 53) {
                        activePlayer = arg1;
                    }
                    if (command == 54) {
                        beginSequence();
                    }
                    if (command == 55) {
                        triggerEvent();
                    }
                    if (command == 56) {
                        endSequence();
                    }
                    if (command == 57) {
                        gameMode = normalizeValue(arg1);
                        modeOption = normalizeValue(arg2);
                        pendingMode = normalizeValue(arg3);
                    }
                    if (command == 59) {
                        remoteFinished = true;
                    }
                }
            } catch (Exception e) {
            }
            try {
                clearBuffer();
            } catch (Exception e) {
            }
            try {
                byte[] output = link.outBuffer;
                byte[] queue = outQueue;
                int sent = 0;
                int length;
                if ((length = output.length) > maxOutLength) {
                    length = maxOutLength;
                }
                int queueSize;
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
                int cleared = -1;
                for (int i = sent; i < length && ++cleared < 8; i++) {
                    output[i] = 0;
                }
                for (int i = sent; i < output.length; i++) {
                    output[i] = 0;
                }
                int left;
                if ((left = queueLength - sent) > 0) {
                    byte[] rest = new byte[queueSize];
                    System.arraycopy(queue, sent, rest, 0, left);
                    outQueue = rest;
                }
                if (sent == 0) {
                    queueLength = 0;
                    sentLength = 0;
                }
                queueLength -= sent;
                if (queueLength < 0) {
                    queueLength = 0;
                }
                sentLength -= sent;
                if (sentLength < 0) {
                    sentLength = 0;
                }
            } catch (Exception e) {
            }
            link.dataReady = false;
        }
    }

    public static void clearBuffers() {
        if (!linkEnabled) {
            return;
        }
        if (link.dataReady && link.connected) {
            byte[] input = link.inBuffer;
            for (int i = 0; i < input.length; i++) {
                input[i] = 0;
            }
            byte[] output = link.outBuffer;
            for (int i = 0; i < output.length; i++) {
                output[i] = 0;
            }
            link.dataReady = false;
            return;
        }
    }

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

    private final void resetTimer() {
        hours = 0;
        minutes = 0;
        seconds = 0;
        tenths = 0;
    }

    // text of the line that holds the last '!', up to that '!'
    private static String lastLine(String text) {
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
}
