import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The main game state machine, board, input handling, save/load and rendering.
public final class GameScreen extends BaseCanvas implements Runnable {
    public static GameConfig config;
    public static final int TABLE_SIZE;
    public int screenHeight;
    public int screenWidth;
    public static int currentPage;
    public int pendingSends;
    public boolean initialized;
    public Image backgroundImage;
    public long lastFrameTime;
    public long startTime;
    public static boolean soundOn;
    public String[] menuItems;
    public Image[] composite;
    public int viewX;
    public int viewY;
    public int viewCount;
    public byte[] nameBuffer;
    public static byte[] saveData;
    public byte[] stateBuffer;
    public boolean loaded;
    public int frameCounter;
    public static byte[] receiveBuffer;
    public boolean flashRunning;
    public static int receivedCount;
    public static int packetSize;
    public int selection;
    public Image cardImage;
    public boolean autoPlay;
    public String[] messages;
    public static int level;
    public static int playerCount;
    public boolean menuOpen;
    public int menuPosition;
    public String statusText;
    public boolean showHints;
    public int scroll;
    public Graphics offscreenGraphics;
    public int tick;
    public boolean dialogShown;
    public static int profileIndex;
    public boolean keyLocked;
    public boolean needsLayout;
    public static boolean scoringDisabled;
    public int animFrame;
    public Image buffer;
    public boolean waitingForPeer;
    public int speed;
    public int cols;
    public int recordSize;
    public int targetIndex;
    public int style;
    public int actionCode;
    public int counterA;
    public boolean hasPending;
    public boolean cursorMoved;
    public int[] rowCount;
    public int bonus;
    public static int musicId;
    public int syncState;
    public static int scoreDivisor;
    public static byte colorIndex;
    public String saveKey;
    public int[][] info;
    public static int dealerMode;
    public static boolean isOnlineMode;
    public GameContext helper;
    public static boolean paused;
    public boolean isDealer;
    public static boolean demoMode;
    private Random random;
    public static String name;
    public static int version;
    public String saveKey2;
    public boolean isOver;
    public static String hintText;
    public static int bestScore;
    public int gridSize;
    public boolean hasBonus;
    public static byte[] codeBytes;
    public boolean flipped;
    public int currentPageIndex;
    public static int minVisible;
    public boolean canDraw;
    public int dealRound;
    public boolean saving;
    public static int difficulty;
    public byte[] outgoingText;
    public static int resumeCount;
    public int cellHeight;
    public int cellWidth;
    public static final int SCORE_TABLE_OFFSET;
    public int moveCount2;
    public static int dataLimit;
    public int hintIndex;
    public boolean blocked;
    public boolean handshakeDone;
    public static int dataEnd;
    public int fps;
    public int elapsedMinutes;
    public int elapsedSeconds;
    public int elapsedTicks;
    public static boolean compact;
    public boolean pauseOnStage;
    public boolean flipped2;
    public boolean advanceFlag;
    public static byte mode;
    public boolean[] activePlayers;
    public int exitX;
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
        for (int i = 24 + base; i < base + 1024 && i < Resources.dataSize && i < dataLimit - 2; i++) {
            data[i] = 0;
        }
        data[6 + base] = codeBytes[0];
        data[7 + base] = codeBytes[1];
        data[3 + base] = codeBytes[2];
        data[4 + base] = levelByte;
        data[5] = (byte) version;
        data[8 + base] = 1;
        data[9 + base] = levelByte;
        if (compact) {
            Resources.data[12 + base] = 1;
        } else {
            Resources.data[12 + base] = 0;
        }
        data[17 + base] = mode;
        data[18 + base] = colorIndex;
        data[20 + base] = (byte) difficulty;
        if (autoPlay) {
            data[8 + base] = playerFlags();
            if (!demoMode) {
                Resources.lastPlayedLevel = Resources.currentLevel;
                Resources.lastSaveMode = 0;
            }
            return;
        }
        int offset = 24 + base;
        for (int col = 0; col < this.recordSize; col++) {
            for (int row = 0; row < this.style; row++) {
                byte[] encoded = shortToBytes(this.info[row][col]);
                data[offset] = encoded[0];
                offset++;
                data[offset] = encoded[1];
                offset++;
            }
        }
        for (int i = 0; i < this.style; i++) {
            byte[] encoded = shortToBytes(this.rowCount[i]);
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
        byte[] exitXBytes = shortToBytes(this.exitX);
        data[offset] = exitXBytes[0];
        offset++;
        data[offset] = exitXBytes[1];
        offset++;
        byte[] exitYBytes = shortToBytes(this.exitY);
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
        data[offset] = mode;
        offset++;
        data[offset] = colorIndex;
        offset++;
        data[offset] = (byte) (this.screenWidth >> 2);
        offset++;
        data[offset] = (byte) (this.screenHeight >> 2);
        offset++;
        data[offset] = (byte) this.cellWidth;
        offset++;
        data[offset] = (byte) this.cellHeight;
        offset++;
        data[offset] = (byte) this.fps;
        offset++;
        data[offset] = (byte) this.elapsedTicks;
        offset++;
        data[offset] = (byte) this.elapsedSeconds;
        offset++;
        data[offset] = (byte) this.elapsedMinutes;
        if (!demoMode) {
            Resources.lastPlayedLevel = Resources.currentLevel;
            Resources.lastSaveMode = 1;
        }
    }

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
        Resources.writeRecord(saveKey, nameBuffer);
    }

    private void saveSharedGame() {
        byte[] data = saveData;
        if (!config.saveReady) {
            return;
        }
        fillSaveData(data);
        if (data != null) {
            Resources.writeRecord(saveKey2, data);
        }
        saveNames();
    }

    public final void finishSave() {
        saving = false;
        Resources.commit();
    }

    public static final void initialize() {
        name = new String(GameContext.levelName);
        byte[] data = Resources.data;
        if (data.length <= dataLimit) {
            return;
        }
        byte[] encoded = encodeShortCopy(dataEnd);
        data[dataLimit - 2] = encoded[0];
        data[dataLimit - 1] = encoded[1];
        int position = dataEnd;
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

    private static void setEntry(int column, int value) {
        int row = profileIndex - 1;
        int offset = SCORE_TABLE_OFFSET + row * 20 + column * 2;
        int high = value >> 8;
        int low = value - high * 256;
        Resources.data[offset] = (byte) high;
        Resources.data[offset + 1] = (byte) low;
    }

    private final void updateBestEntry(int value) {
        int index = Resources.currentLevel - 1;
        if (index < 0) {
            index = 0;
        }
        int x = -1;
        if (getBestEntry(index) < value) {
            x = index;
        }
        if (x >= 0) {
            setEntry(x, value);
        }
    }

    private byte playerFlags() {
        byte flags = 0;
        if (activePlayers[0]) {
            flags = 2;
        }
        if (activePlayers[1]) {
            flags |= 4;
        }
        if (activePlayers[2]) {
            flags |= 8;
        }
        return flags;
    }

    private final int computeScore(int points) {
        int seconds = elapsedTicks + elapsedSeconds * 60 + elapsedMinutes * 60 * 60;
        int time = seconds * 10 + fps;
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

    private final int findRecord(int kind, int value) {
        int[][] info = this.info;
        for (int i = 0; i < recordSize; i++) {
            if (info[0][i] == kind && info[1][i] == value) {
                return i;
            }
        }
        return 0;
    }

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

    private final void takeRecord(int kind, int value) {
        swapRecords(findRecord(kind, value), targetIndex);
        counterA = targetIndex;
        hasPending = true;
        blocked = false;
    }

    private final void moveToTarget(int index) {
        swapRecords(index, targetIndex);
        counterA = targetIndex;
    }

    private final void pickRandom() {
        if (counterA >= 0) {
            return;
        }
        if (demoMode && !canSend()) {
            return;
        }
        int index;
        do {
            index = Math.abs(random.nextInt() % recordSize);
            if (index > targetIndex) {
                index = targetIndex;
            }
        } while (info[2][index] != 4);
        if (demoMode) {
            if (!canSend()) {
                return;
            }
            sendCommand(43, info[0][index], info[1][index], 0);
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
        if ((type >= 1 && type <= 4 || type == 22) && length > packetSize - 4) {
            length = packetSize - 4;
        }
        if (type == 1) {
            source = outgoingText;
            if (source == null) {
                length = 0;
            } else if (source.length < length) {
                length = source.length;
            }
        }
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
        if ((type < 1 || type > 4) && type != 22) {
            packet = new byte[4];
        }
        if (type == 20) {
            byte[] count = splitShort(receivedCount);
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
        if (immediate) {
            return sendPacketNow(packet);
        }
        return queuePacket(packet);
    }

    private final boolean sendCommand(int type, int arg1, int arg2, int length) {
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
        sendCommand(1, 1, 0, text.length);
    }

    private final void sendHintText() {
        byte[] text = shortsToBytes(stringToShorts(hintText));
        outgoingText = text;
        sendCommand(1, 2, 0, text.length);
    }

    public final void showNotify() {
        super.showNotify();
        paused = false;
        try {
            if (resumeCount == 1) {
                resumeCount++;
            }
            if (!isOnlineMode && flashRunning) {
                canDraw = true;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final int recordWeight(int index) {
        int weight = 1 + info[1][index];
        if (counterA >= 0 && info[0][index] == info[0][counterA]) {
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
            helper.editing = false;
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
                    closeConnection();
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
                    closeConnection();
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
            helper.editing = false;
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
        if (config.connected && receivedCount < minVisible && !autoPlay) {
            sendCommand(20, 0, 0, 0);
            if (!config.saveReady) {
                sendCommand(21, 0, 0, 0);
                waitingForPeer = true;
            }
            syncState = 1;
        }
        if (config.connected && !autoPlay) {
            while (pendingSends > 0 && config.connected) {
                syncState = 1;
                flushOutgoing();
                try {
                    Thread.sleep(3L);
                } catch (Exception e) {}
            }
            sendName();
            while (pendingSends > 0 && config.connected) {
                syncState = 1;
                flushOutgoing();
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
            order[info[0][counterA]] = 7;
        }
        for (int i = 0; i < recordSize; i++) {
            if (info[2][i] == owner) {
                int best = -1;
                int bestKey = 100000;
                for (int j = i; j < recordSize; j++) {
                    int key;
                    if (info[2][j] == owner && (key = order[info[0][j]] * 10 + info[1][j]) < bestKey) {
                        bestKey = key;
                        best = j;
                    }
                }
                if (best >= 0) {
                    swapRecords(i, best);
                }
            }
        }
    }

    private final void sortByValue(int owner) {
        int[] order = {0, 1, 2, 3, 4};
        if (counterA >= 0) {
            order[info[0][counterA]] = 1000;
        }
        for (int i = 0; i < recordSize; i++) {
            if (info[2][i] == owner) {
                int best = -1;
                int bestKey = 100000;
                for (int j = i; j < recordSize; j++) {
                    int key;
                    if (info[2][j] == owner && (key = info[1][j] * 10 + order[info[0][j]]) < bestKey) {
                        bestKey = key;
                        best = j;
                    }
                }
                if (best >= 0) {
                    swapRecords(i, best);
                }
            }
        }
    }

    private static void startSound(int id, boolean music) {
        if (!paused && resumeCount <= 0) {
            if (Resources.currentLevel < 1 && id < musicId) {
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
        int kind = info[0][counterA];
        int players = playerCount;
        int[] lowest = new int[players];
        lowest[0] = 100;
        lowest[1] = 100;
        if (players >= 3) {
            lowest[2] = 100;
        }
        for (int player = 0; player < players; player++) {
            byte[] records = recordsOf(player + 1);
            int length = records.length;
            for (int i = 0; i < length; i++) {
                byte index = records[i];
                int value;
                if (info[0][index] == kind && (value = info[1][index]) < lowest[player]) {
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
        if ((activePlayers[0] || activePlayers[1] || activePlayers[2] && players >= 3)
                && (!activePlayers[0] || !activePlayers[1] || !activePlayers[2] && players >= 3)) {
            if (players == 2) {
                if (!activePlayers[0]) {
                    currentPageIndex = 2;
                }
                if (!activePlayers[1]) {
                    currentPageIndex = 1;
                }
            }
            if (players == 3) {
                if (!activePlayers[0]) {
                    currentPageIndex = 3;
                }
                if (!activePlayers[1]) {
                    currentPageIndex = 1;
                }
                if (!activePlayers[2]) {
                    currentPageIndex = 2;
                }
            }
        }
        dealRound = 0;
        setBusy(true);
        currentPage = currentPageIndex;
        startRound();
        currentPage = currentPageIndex;
        pauseOnStage = true;
        if (demoMode && canSend()) {
            sendCommand(47, currentPageIndex, currentPage, 0);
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
}
