import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static Connection config;
    public static final int backgroundColor;
    public static final int secondaryColor;
    public int screenHeight;
    public int offsetX;
    public int cursorRow;
    public int screenWidth;
    public int offsetY;
    public static int currentPage;
    public int stepSize;
    public static String[][] labels;
    public boolean animating2;
    public long lastTick;
    public static boolean needsRepaint;
    public int counter;
    public int timer;
    public static byte[] saveData;
    public boolean loaded;
    public byte[][] levelData;
    public boolean running;
    public int itemCount;
    public int focusIndex;
    public boolean inMenu;
    public boolean confirmPending;
    public boolean redrawAll;
    public boolean moveRight;
    public boolean moveFlag;
    public boolean dirty;
    public int cursorX;
    public int cursorY;
    public int cursorWidth;
    public int cursorHeight;
    public static byte savedMode;
    public static byte savedColor;
    public static boolean soundOn;
    public Image background;
    public boolean autoPlay;
    public boolean hasSave;
    public boolean bossMode;
    public String[] menuLabels;
    public String[] hintStrings;
    public boolean busy;
    public int introStep;
    public boolean hasMenu;
    public boolean helpPending;
    public static int itemKindA;
    public static int difficultyLevel;
    public static int pieceCount;
    public static int itemKindB;
    public long startTime;
    public int flashAlpha;
    public int flashColor;
    public int flashFill;
    public int flashHeight;
    public int anchorX;
    public int anchorY;
    public int flashY;
    public int frameCount;
    public int frameDelay;
    public boolean actionPending;
    public int areaHeight;
    public boolean canInteract;
    public static int slotIndex;
    public boolean fireHeld;
    public static boolean firstRun;
    public Image overlayImage;
    public int overlayY;
    public Image background2;
    public boolean hasBackground;
    public static boolean vibrate;
    public boolean waitingInput;
    public int speed;
    public boolean canPlay;
    public boolean canRestart;
    public int cols;
    public int cellCount;
    public int actionCode;
    public boolean keyRepeat;
    public boolean isSelected;
    public boolean keyPending;
    public boolean isArmed;
    public boolean cursorMoved;
    public int[] cellCounts;
    public int bonus;
    public static int bestStage;
    public static byte colorIndex;
    public int[][] cellGrid;
    public static boolean isOnlineMode;
    public GameContext kind;
    public static boolean hidden;
    public boolean canPause;
    public static boolean demoMode;
    private Random random;
    public static String nameLeft;
    public static int launchCount;
    public boolean isOver;
    public static boolean hasNoStrip;
    public static boolean[] hiddenOptions;
    public static boolean[] disabledOptions;
    public long inputTime;
    public static String hintText;
    public static int bestScore;
    public long elapsed;
    public boolean actionDone;
    public boolean hasBonus;
    public static byte[] codeBytes;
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
    public Thread thread;
    public long introTime;
    public boolean paused;
    public static boolean compact;
    public boolean flipped2;
    public boolean advanceFlag;
    public boolean skipTutorial;
    public static byte mode;
    public int fadeOffset;
    public int headerY;

    /**
     * Renders the given lines as one word-wrapped panel image: a filled box with a one-pixel black
     * border, text inset by k horizontally and m vertically.
     */
    private Image buildTextImage(String[] lines, BitmapFont font) {
        // Extra pixels between wrapped lines; screens 240 wide or more get 2 instead of 1.
        int ratio = 1;
        if (screenWidth >= 240) {
            ratio = 2;
        }
        // Lines are joined with '\r' so wrapText breaks at each original line boundary as well as
        // where the width runs out.
        String str = "";
        for (int i = 0; i < lines.length; i++) {
            str = str + lines[i];
            if (i < lines.length - 1)
                str = str + '\r';
        }
        // Text is wrapped to three quarters of the screen width minus 4; on a 240-wide screen that
        // is (240*6>>3)-4 = 176 pixels.
        String[] wrapped = Resources.loader.wrapText(str, font, (screenWidth * 6 >> 3) - 4, true);
        int count = wrapped.length;
        int j = 0;
        // Padding grows by one per width threshold passed: 3 below 176, 4 from 176, 5 from 240, 6
        // from 360.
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
        // Text block height is count lines of (height + ratio), minus the trailing gap and the
        // last line's descent; e.g. 3 lines of height 12 with ratio 1 give 3*13-1-descent.
        int n = count * (font.getHeight() + ratio) - ratio - font.descent;
        // The panel width follows the widest wrapped line; an empty lines array gives count 0 and
        // a panel of padding only.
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
     * Returns unit if it is negative or already belongs to the current side; otherwise swaps in
     * the lightest qualifying cell of that side and returns unit, or -1 if none qualifies.
     */
    private final int findFreeUnit(int unit) {
        if (unit < 0 || cellGrid[2][unit] == difficultyLevel)
            return unit;
        int match = -1;
        // Only cells with a weight below 100 can be picked; the first one with the lowest weight
        // wins ties.
        int best = 100;
        for (int i = 0; i < cellCount; i++) {
            // A candidate must belong to the current side in both rows 2 and 3 and have a
            // non-positive row-9 value.
            if (cellGrid[2][i] == difficultyLevel && cellGrid[3][i] == difficultyLevel && cellGrid[9][i] <= 0 && weightOf(i) < best) {
                best = weightOf(i);
                match = i;
            }
        }
        if (unit < 0 || match < 0) {
            return -1;
        }
        // swapCells runs only after both indexes are known to be non-negative.
        swapCells(unit, match);
        return unit;
    }

    /**
     * Flags resets first so a missing or unreadable file leaves hasNoStrip false and offset 0.
     */
    private static void loadNoStrip() {
        hasNoStrip = false;
        levelOffset = 0;
        try {
            byte[] data = Resources.loader.readFile("nostrp.png", -1);
            // The flag is set only when the file's first byte is above 32; the non-zero test is
            // implied by that.
            if (data.length > 0 && data[0] != 0 && data[0] > 32) {
                hasNoStrip = true;
                // Setting hasNoStrip also hides menu option 4.
                hiddenOptions[4] = true;
            }
            // In demo mode the launch counter is raised from 0 to 1 so a first launch is not
            // counted as zero; any read error skips this step too.
            if (launchCount == 0 && isDemoMode())
                launchCount++;
        } catch (Exception error) {
        }
    }

    /**
     * 发送信息
     */
    private final void sendTurnUpdate() {
        // The local turn state is switched before the three requests are sent, so they carry the
        // values after the change.
        advanceTurn();
        sendRequest(49, 0, 0, 0);
        sendRequest(57, currentPageIndex, bonus2, currentPage);
        // The two boolean flags are sent as 0 or 1 in the last request, followed by bonus.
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
     * Hands the turn to the other side: currentPageIndex alternates between difficultyLevel and
     * bestScore, and hasBonus is inverted.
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
        refreshView();
        checkLevelProgress();
        // With a menu present, help is shown again on each change of turn.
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
     * Everything is drawn inside the area below the header; exceptions are swallowed so a failed
     * frame does not stop the loop.
     */
    private final void drawIntro(Graphics graphics) {
        graphics.setClip(0, headerY, screenWidth, areaHeight);

        try {
            if (hasSave) {
                // The first frame after the wipe builds the board and menu texts once; the 1x1
                // image only marks that this setup is done.
                if (background == null) {
                    background = Image.createImage(1, 1);
                    introStep = 0;
                    if (actionPending) {
                    } else {
                        canDraw = false;
                    }
                    initBoard();
                    restart();
                    if (demoMode) {
                        // In demo mode the labels come from the last line of nameLeft and
                        // hintText, and the hints show mode and colorIndex.
                        menuLabels = (new String[]{lastLine(nameLeft), lastLine(hintText)});
                        hintStrings = (new String[]{"" + mode, "" + colorIndex});
                    } else {
                        String s5 = nameLeft;
                        if (s5 == null) {
                            // With no name set, the label falls back to the text from
                            // buildMessages.
                            s5 = buildMessages();
                        }
                        if (compact) {
                            menuLabels = (new String[]{lastLine(s5), labels[4][4], labels[4][5]});
                        } else {
                            menuLabels = (new String[]{lastLine(s5), labels[4][4]});
                        }
                        // The three code bytes are shown unsigned, 0 to 255.
                        hintStrings = (new String[]{"" + unsignedByte(codeBytes[0]),
                                "" + unsignedByte(codeBytes[1]),
                                "" + unsignedByte(codeBytes[2])});

                    }
                }
                drawBackground(graphics);
                if (bossMode) {
                    // The left soft-key code is 59 in boss mode and 74 otherwise; the right one is
                    // always 74.
                    GameContext.drawSoftKeys(graphics, 59, 74, !hasBackground);
                } else {
                    GameContext.drawSoftKeys(graphics, 74, 74, !hasBackground);
                }
                drawInfoPanel(graphics);
                if (cachedImage != null) {
                    cachedImage = null;
                }
            }
            // A release anywhere on screen acts like pressing key 53, the fire/select code.
            if (isDragReleasedIn(0, 0, screenWidth, screenHeight))
                triggerAction(53);
            if (!hasSave) {
                // Wipe-in of vertical stripes before the intro screen appears
                graphics.setColor(backgroundColor);
                int i = 0;
                if (actionPending) {
                } else {
                    // Stripes start every 8 pixels and widen by introStep, so when introStep
                    // passes 8 the screen is fully covered.
                    for (int j = 0; j < screenWidth; j += 8)
                        graphics.fillRect(j, 0, introStep, screenHeight);
                }

                if (animating2) {
                    introStep += 1;
                }
                // The intro screen starts on the frame after the stripes fill the screen, and its
                // start time is recorded for later timing.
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
     * Fills with alpha where the device supports pixel blending, otherwise falls back to the
     * dithered line pattern; empty sizes or zero alpha draw nothing.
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
            int i = graphics.getClipX();
            int j = graphics.getClipY();
            int k = graphics.getClipWidth();
            int m = graphics.getClipHeight();

            // The rectangle is cut to the current clip so the lines cannot paint past it, and the
            // old clip is put back afterwards.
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
            int n = 0;
            int i3 = 0;
            // Starts on odd positions when exactly one of x and y is odd, keeping the pattern
            // aligned to the screen grid whatever the origin.
            if (((x == x >> 1 << 1 ? 0 : 1) ^ (y == y >> 1 << 1 ? 0 : 1)) != 0) {
                n++;
                i3++;
            }
            // Each diagonal runs the length of the shorter side; the temporary clip cuts off
            // whatever goes past the rectangle.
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

    public final void paintBackground(Graphics graphics) {
        graphics.setColor(backgroundColor);
        if (background2 != null) {
            graphics.drawImage(background2, 0, 0, 20);
        } else {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * anchorY and flashY are the position and anchorX and flashHeight the size; without blending,
     * alpha above 127 is drawn solid and lower alpha dithered.
     */
    private final void drawFlashOverlay(Graphics graphics) {
        if (flashAlpha <= 0) {
            return;
        }
        try {
            if (checkPixelSupport()) {
                BaseCanvas.fillTranslucent(graphics, anchorY, flashY, anchorX, flashHeight, flashFill, flashAlpha);
            } else {
                // The caller's colour is put back after the fallback path.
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
        // Fades by 80 per frame, so alpha 255 takes four frames to reach zero or below, after
        // which nothing is drawn.
        flashAlpha -= 80;
    }

    /**
     * Only acts in demo mode; returns true only when the connection was idle and has been closed,
     * otherwise shows message 5.
     */
    public final boolean tryExit() {
        if (!demoMode) {
            return false;
        }
        if (!config.busy) {
            setMessage(1);
            // The connection's state is cleared before close() is called.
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
     * Blocks for about 777 ms, repainting each 7 ms while flashColor moves from black toward white
     * as a grey level n = 255*elapsed/777.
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
                int n = 255 * (int) (l1 - (l3 - l2)) / 777;
                if (n < 0) {
                    n = 0;
                }
                if (n > 255) {
                    n = 255;
                }
                // Leaves the loop once n falls below 64, so grey levels under 64 are never shown;
                // on the first pass n is near 0, so it usually exits at once.
                if (n < 64) {
                    break;
                }
                // Builds grey from n in each channel; n = 128 gives 0x808080.
                flashColor = 65536 * n + 256 * n + n;
            } catch (Exception error) {
                break;
            }
        }
        // -1 turns the flash off once the loop ends.
        flashColor = -1;
    }

    public static void resetMenu() {
        isOnlineMode = false;
    }

    public final void startGame() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        running = true;
        thread.start();
    }

    private final int randomDelay() {
        // Base delay rises with level relative to bestStage, plus a random extra up to base-1;
        // bestStage must not be zero. For level 4 and bestStage 2 the base is 12 and the result is
        // 12 to 23.
        int v = 2 + 5 * Resources.level / bestStage + Math.abs(random.nextInt() % (2 + 5 * Resources.level / bestStage));
        // Keeps the delay at least 1 in case the integer division goes negative.
        if (v < 1) {
            v = 1;
        }
        return v;
    }



    /**
     * Picks the side to act (difficultyLevel) and the other side (bestScore) from the current
     * page; with skipEmpty, a side with no cells left is replaced by the remaining one.
     */
    private final void cycleSlots(boolean skipEmpty) {
        if (currentPageIndex == 1) {
            bestScore = currentPageIndex;
            difficultyLevel = itemKindB;
            // Side 1 falls back from itemKindB to itemKindA only in compact mode.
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
     * On loss of display, held key state and the active action are cleared so no key remains
     * pressed on return, and offline play drops into the menu.
     */
    public final void hideNotify() {
        hidden = true;
        try {
            hideCount = 1;
            actionCode = 0;
            isSelected = true;
            keyPending = false;
            // The nested try keeps a null kind from skipping the menu and session steps after it.
            try {
                kind.keyCode = 0;
                kind.keyIdle = true;
                kind.keyHeld = false;
            } catch (Exception innerError) {
            }
            if (!isOnlineMode && !inMenu) {
                inMenu = true;
                confirmPending = false;
            }
            closeSession();
        } catch (Exception error) {
        }
        super.hideNotify();
    }

    public static final String gameTitle() {
        return "aaaaaaaa";
    }

    // Reads a 16-bit big-endian value from the current slot's table
    public static final int readSlotValue(int index) {
        int slot = slotIndex - 1;
        int offset = slotTableOffset + slot * 20 + index * 2;
        int high;
        // Bytes are signed in Java; adding 256 to negatives turns them to 0..255 before combining.
        if ((high = Resources.data[offset]) < 0) {
            high += 256;
        }
        int low;
        if ((low = Resources.data[offset + 1]) < 0) {
            low += 256;
        }
        return high * 256 + low;
    }

    private final void nextPhase() {
        // Pages cycle 1..pieceCount and wrap back to 1.
        currentPageIndex += 1;
        if (currentPageIndex > pieceCount) {
            currentPageIndex = 1;
        }
    }

    public final void drawStage(Graphics graphics) {
        if (this.kind != null) {
            this.kind.paint(graphics);
        }
    }

    public final void tickStage() {
        this.kind.tick();
    }

    /**
     * Maps 128..255 to -128..-1 so values read unsigned can go back into byte storage.
     */
    private static byte toSignedByte(int value) {
        int j = value;
        if (value > 127) {
            j = value - 256;
        }
        return (byte) j;
    }

    public final void keyPressed(int keyCode) {
        try {
            // A failed key mapping leaves the raw code in use.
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
            if (kind != null) {
                kind.keyPressed(keyCode);
            }
            return;
        }
        // Navigation and soft keys are folded into digit codes: up 50, down 56, left 52, right 54,
        // select 53, and the right soft key becomes cursorRow.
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
        // Select, '*', '0', the menu key or any key while in the menu sets canPlay; other keys set
        // canRestart.
        if ((keyCode == 53) || (keyCode == 42) || (keyCode == 48) || (keyCode == cursorRow) || (inMenu)) {
            canPlay = true;
            canRestart = false;
        } else {
            canRestart = true;
            canPlay = false;
        }
        isSelected = false;
        actionCode = keyCode;
        resetInput();
        isArmed = true;
        elapsed = 0L;
    }

    /**
     * Injects an action as if its key had been pressed and already released, so it is consumed on
     * the next input pass.
     */
    private final void triggerAction(int action) {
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
    }

    public final void keyReleased(int keyCode) {
        if (GameEngine.handleKeyReleased()) {
            return;
        }
        if (PadHandler.handleKeyReleased()) {
            return;
        }
        if (isOnlineMode) {
            if (kind != null) {
                kind.keyReleased();
            }
            return;
        }
        // A key that has already been handled is cleared now; otherwise it is flagged so
        // processKeys clears it after one pass.
        if (isSelected) {
            actionCode = 0;
            elapsed = 0L;
        } else {
            keyPending = true;
        }
        isArmed = false;
        elapsed = 0L;
    }

    private final void clearKeyState() {
        actionCode = 0;
        isSelected = true;
        keyPending = false;
    }

    private final void navigateMenu() {
        canInteract = false;
        // While a confirmation is pending, up and down do nothing so the focused item cannot
        // change.
        if (!(confirmPending) || ((actionCode != 50) && (actionCode != 56))) {
            switch (actionCode) {
                case 50:
                    focusIndex -= 1;
                    // Disabled entries are skipped only in demo mode; hidden ones always are.
                    // Moving up past the first entry wraps to the last.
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
                    // Moving down past the end wraps to 0; the early return leaves canDraw
                    // unchanged for this case.
                    if (focusIndex < itemCount) {
                        break;
                    }
                    focusIndex = 0;
                    return;
                case 52:
                case 53:
                case 54:
                    isReady = true;
                    switch (focusIndex) {
                        case 0:
                            inMenu = false;
                            reportEvent(1);
                            break;
                        case 1:
                            Resources.musicOn = !Resources.musicOn;
                            if (!Resources.musicOn) {
                                closeSession();
                            }
                            break;
                        case 2:
                            Resources.effectsOn = !Resources.effectsOn;
                            stopGame2();
                            break;
                        case 3:
                            vibrate = !vibrate;
                            stopGame2();
                            break;
                        case 4:
                            soundOn = !soundOn;
                            stopGame2();
                            break;
                        case 5:
                            changeLevel();
                            stopGame2();
                            break;
                        // Cases 6 to 10 need two presses: the first sets confirmPending, the
                        // second runs the action.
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
                                Resources.progress = 0;
                                byte[] d = Resources.data;
                                if (demoMode) {
                                    d = saveData;
                                }
                                int num = 0;
                                // The progress byte is at offset 8 of the chosen save buffer, or
                                // 8+1024 in compact mode.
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
                                // Leaving to the menu returns early so canDraw is not set on this
                                // screen.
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
                                // Clearing running ends the game loop after the state is saved.
                                running = false;
                                return;
                            }
                            confirmPending = true;
                            break;

                    }
                    canDraw = true;
                    break;
            }

        }
    }

    private final void processKeys() {
        handleInput();
        // A key marked by release is dropped after one pass, so one press acts only once.
        if (keyPending) {
            actionCode = 0;
            keyPending = false;
            elapsed = 0L;
        }
    }

    private final void handleInput() {
        isSelected = true;
        Resources.idleTicks = 0;
        // While a cached image is shown, a key first dismisses it; only some keys, depending on
        // bossMode, advanceFlag and the menu key, go on to act.
        if (cachedImage != null) {
            cachedImage = null;
            fadeOffset = -16;
            if (!(!bossMode) || (actionCode == 50) && (advanceFlag)
                    || (actionCode == cursorRow)) {
            } else {
                return;
            }
        }
        // In auto-play only select or the menu key in boss mode act; any running overlay sequence
        // is finished before the level can restart.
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
        // A held '*' acts on alternate passes: the first sets fireHeld and the next clears it and
        // returns.
        boolean wasHeld = fireHeld;
        if ((actionCode == 42) && (!fireHeld)) {
            fireHeld = true;
        } else {
            fireHeld = false;
            if (wasHeld) {
                return;
            }
        }
        // The menu key cancels a pending confirmation before it may close the menu.
        if ((actionCode == cursorRow) && (inMenu) && (confirmPending)) {
            confirmPending = false;
            return;
        }
        if (actionCode == cursorRow) {
            confirmPending = false;
            inMenu = (!inMenu);
            reportEvent(1);
        }
        if (inMenu) {
            navigateMenu();
            return;
        }
        canDraw = true;
        if (actionCode == 48) {
            vibrate = (!vibrate);
            stopGame2();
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
        // Left and right move the column regardless of turn; up, down and fire act only when not
        // animating and on page 1.
        if ((canInteract) && (!blocked)) {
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
            if ((!isAnimating()) && (currentPageIndex == 1)) {
                if ((up) && (hasBonus)) {
                    if (advanceFlag) {
                        isOver = true;
                        advanceFlag = false;
                        commitScore();
                        sendTurnUpdate();
                        if (demoMode) sendRequest(55, 0, 0, 0);
                    } else if ((hasBonus) && (speed > 0) && (!flipped2) && (!tryRetreat())) {
                        finishTurn(1);
                    }
                }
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
                if (fire) {
                    boolean wasAdvancing = (advanceFlag) && (hasBonus);
                    processMove(1);
                    if ((wasAdvancing) && (currentPageIndex != 1) && (!hasBonus) && (demoMode))
                        sendRequest(56, 0, 0, 0);
                }
            } else if ((fire) && (hasBonus) && (currentPageIndex != 1)) {
                // Acting for the other side needs both sides to differ from 1 and cells left in
                // the empty-state group.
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
            // Any up, down or fire input starts a new round state, even if the move did nothing.
            if ((up) || (down) || (fire))
                resetRound();
        }
    }
}
