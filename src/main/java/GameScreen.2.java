import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static GameConfig config;
    public static final int highlightColor;
    public static final int selectionColor;
    public static final int panelColor;
    public static final int accentColor;
    public int height;
    public int prevHeight;
    public int screenMode;
    public int width;
    public int prevWidth;
    public static int lastSide;
    public boolean[] flags;
    public static String[][] labels;
    public String[] labels2;
    public Image[] arrowImages;
    public boolean crossOutline;
    public boolean dimBackground;
    public boolean outlineText;
    public byte[][] cellData;
    public boolean enabled;
    public int menuItemCount;
    public static byte[] codeBytes;
    public int selectedIndex;
    public boolean paused;
    public boolean fullRedraw;
    public boolean visible;
    public boolean messageOnly;
    public static int statusCode;
    public static int statusValue;
    public short[][] pageTable;
    public int scrollY;
    public int menuWidth;
    public int initialMenuWidth;
    public int minWait;
    public int frameCounter;
    public static boolean optionEnabled;
    public static int firstSide;
    public long startTime;
    public int offsetX;
    public int offsetY;
    public int contentHeight;
    public int roundCount;
    public Image background2;
    public Image logoImage;
    public boolean hasBackground;
    public static boolean optionToggled;
    public Image[] pieceImages;
    public int moveIndex;
    public int cellCount;
    public int lastKey;
    public boolean busy;
    public int[] cellCounts;
    public int levelImageCount;
    public int rowCount2;
    public int pendingKey;
    public String[] infoLines;
    public int[][] cellGrid;
    public static boolean helperActive;
    public GameContext helper;
    public boolean wideMargin;
    public static boolean sessionEnabled;
    private Random random;
    public static String leftName;
    public int backgroundIndex;
    public int currentTick;
    public static int difficulty;
    public static boolean[] hiddenOptions;
    public static boolean[] disabledOptions;
    public int baseTick;
    public Image[] levelImages;
    public boolean[] levelMissing;
    public static String rightName;
    public static int secondSide;
    public static byte[] sideBytes;
    public int activeSide;
    public int touchTop;
    public int pendingSide;
    public static int difficultyOffset;
    public static boolean resourcesReady;
    public int cellHeight;
    public int oldCellHeight;
    public int cellWidth;
    public int oldCellWidth;
    public int menuScroll;
    public int startSide;
    public static int boardZone;
    public Image[] connectionImages;
    public int[][] tableData;
    public boolean clicked;
    public boolean autoPlay;
    public static int pointerX;
    public int baseX;
    public int posX;
    public int prevX;
    public int startX;
    public int contentTop;
    public int baseY;
    public int posY;
    public int startY;
    public int prevY;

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

    private final void drawMenu(Graphics graphics) {
        try {
            graphics.setClip(0, 0, this.width, height);
            int labelCount = labels[2].length;
            String messageText = labels[5][0];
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
                if (sessionEnabled && index < disabledOptions.length && disabledOptions[index]) {
                    hidden[index] = true;
                }
                if (index < hiddenOptions.length && hiddenOptions[index]) {
                    hidden[index] = true;
                }
                if (hidden[index]) {
                    visibleRows--;
                }
            }
            if (messageOnly) {
                visibleRows = 1;
            }
            // Menu rows may fill at most 11/16 of the screen height, less 4 pixels; on a 320-pixel
            // screen that is 320 * 11 >> 4 = 220, minus 4 = 216.
            int maxHeight = height * 11 >> 4;
            maxHeight -= 4;
            int maxRowHeight = rowHeight * 2;
            // Rows stretch to spread over the available height but are capped at twice the
            // font-based height below. If every item is hidden, visibleRows is zero and this
            // division throws; the catch then ends the draw silently.
            if (rowHeight * visibleRows < maxHeight) {
                rowHeight = maxHeight / visibleRows;
            }
            if (rowHeight > maxRowHeight) {
                rowHeight = maxRowHeight;
            }
            int rowsHeight = rowHeight * visibleRows;
            int boxWidth = this.menuWidth;
            int boxX = (this.width - boxWidth) / 2;
            // Dimming happens only on a full redraw, so repeated frames do not darken the backdrop
            // further. Without alpha support, dense diagonal lines stand in for a 50% black
            // overlay.
            if (fullRedraw && dimBackground) {
                graphics.setColor(0);
                if (!supportsAlpha()) {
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
            // If the stretched rows would not fit the content area, fall back to the compact font
            // height plus 2.
            if (rowsHeight >= contentHeight) {
                rowsHeight = (rowHeight = GameContext.font.getHeight() + 2) * visibleRows;
            }
            int footerHeight = rowHeight;
            // The footer row is dropped when it plus the 7-pixel padding above and below would
            // overflow the content area.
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
            if (!messageOnly) {
                // Presses above the box act as key 50 and presses below it as key 56, so the list
                // can be moved with taps outside the panel.
                if (pressedInside(boxLeft, touchTop, boxOuterWidth, boxTop - touchTop)) {
                    handleKey(50);
                }
                int inset = 0;
                if (pressedInside(boxLeft, boxBottom, boxOuterWidth, height - boxBottom)) {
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
                if (tappedInside(boxX - 7 + 3, footerY, GameContext.font.stringWidth(labels[11][0]), footerHeight)) {
                    clicked = true;
                    handleKey(53);
                }
                if (tappedInside(boxX - 7 + boxWidth + 7 + 7 - 3 - GameContext.font.stringWidth(labels[11][1]), footerY,
                        GameContext.font.stringWidth(labels[11][1]), footerHeight)) {
                    handleKey(35);
                }
            }
            int inset = 2;
            if (wideMargin) {
                inset += 2;
            }
            if (!messageOnly) {
                // menuScroll is pulled back to the selection and then decremented, because the
                // loop below increments it before its first check.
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
                        // Indexes outside the hidden array count as visible. An index equal to
                        // hidden.length would still be read, so menuItemCount must not go past the
                        // hidden array's length.
                        if (item < 0 || item > hidden.length || !hidden[item]) {
                            counted++;
                        }
                    }
                } while (this.menuScroll < menuItemCount);
            }
            int drawn = 0;
            int firstItem = this.menuScroll;
            if (messageOnly) {
                firstItem = 0;
            }
            for (int item = firstItem; item < menuItemCount && drawn < visibleRows; item++) {
                if (item < 0 || item > hidden.length || !hidden[item]) {
                    drawn++;
                    int labelIndex = item;
                    String suffix = "";
                    // Items 1 to 4 swap to alternate labels stored at the end of labels[2]
                    // (labelCount - 4 to labelCount - 1) to show the off or toggled state.
                    if (item == 1 && !Resources.soundEnabled) {
                        labelIndex = labelCount - 3;
                    }
                    if (item == 2 && !Resources.vibrationEnabled) {
                        labelIndex = labelCount - 4;
                    }
                    if (item == 3 && optionToggled) {
                        labelIndex = labelCount - 1;
                    }
                    if (item == 4 && !optionEnabled) {
                        labelIndex = labelCount - 2;
                    }
                    // Item 5 appends the difficulty. Positive values are shown as numbers, shifted
                    // up by one when there is no level zero. Zero or negative values are used as
                    // an index into labels[6], offset by difficultyOffset.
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
                    if (messageOnly) {
                        text = messageText;
                    }
                    // The outline is drawn in black at the eight neighbouring offsets, or only the
                    // four edge neighbours when crossOutline is set, before the normal text goes
                    // on top.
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
                    if (item == selectedIndex && !messageOnly) {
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
                    // Hovering selects a row. A tap also selects it and sends key 52 or 53
                    // depending on which half of the screen pointerX is in.
                    if (pointerInside(boxLeft, rowY - 2 + 2, boxOuterWidth, rowHeight) && item != selectedIndex && !messageOnly) {
                        selectedIndex = item;
                    }
                    if (tappedInside(boxLeft, rowY - 2 + 2, boxOuterWidth, rowHeight)) {
                        clicked = true;
                        if (item != selectedIndex && !messageOnly) {
                            selectedIndex = item;
                        }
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
            fullRedraw = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Blocks the caller until the session started by config.start() reports status 1 with success,
     * fails with status -1, or is cancelled with key 35 or -7. It returns false when sessions are
     * off or the user cancels.
     */
    public final boolean waitForSession() {
        if (!sessionEnabled) {
            return false;
        }
        if (!config.disabled && config.connection != null) {
            config.finished = false;
            config.status = 0;
            config.start();
            // Key state is cleared first, so a key pressed before the wait does not cancel the
            // session straight away.
            if (!config.finished) {
                if (helperActive && helper != null) {
                    helper.lastKey = 0;
                    helper.repaintRequested = true;
                    helper.keyHeld = false;
                } else {
                    clearKeys();
                }
                // Polls every 7 ms. When config asks for a repaint, it repaints synchronously and
                // waits a further 33 ms.
                while (true) {
                    try {
                        Thread.sleep(7L);
                    } catch (Exception e) {}
                    if (config.status == 1 && config.success) {
                        if (helperActive && helper != null) {
                            helper.lastKey = 0;
                            helper.repaintRequested = true;
                            helper.keyHeld = false;
                            break;
                        }
                        clearKeys();
                        break;
                    }
                    // Keys come from the helper when it is active, because input is then routed to
                    // the helper rather than this canvas.
                    int key = this.lastKey;
                    if (helperActive && helper != null) {
                        key = helper.lastKey;
                    }
                    if (key == 35 || key == -7) {
                        stopSession();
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

    private final void swapSides() {
        // The sides are swapped only when neither stored side is side 1 and the side that has just
        // become active is secondSide.
        if (firstSide != 1 && secondSide != 1 && activeSide == secondSide) {
            secondSide = firstSide;
            firstSide = activeSide;
        }
    }

    private final void applyPendingSide() {
        if (pendingSide > 0) {
            activeSide = pendingSide;
        }
        pendingSide = 0;
        advanceSide();
        // A side with no cells left is skipped by advancing one more time. Only one extra skip is
        // made.
        if (cellCounts[activeSide] <= 0) {
            advanceSide();
        }
        refresh(true);
        lastSide = activeSide;
        swapSides();
    }

    // Mirrors the board: remaps cell sides and positions and swaps the two players' data.
    private final void flipBoard() {
        for (int i = 0; i < cellCount; i++) {
            cellGrid[2][i] = flipIndex(cellGrid[2][i]);
            cellGrid[3][i] = flipIndex(cellGrid[3][i]);
            cellGrid[8][i] = flipIndex(cellGrid[8][i]);
            // Only cells in boardZone are moved. Their centre is rescaled from the previous size
            // to the new size, then mirrored vertically about the middle of the play area (height
            // minus cell height minus 4). For example, with an area of 200 a centre at 50 becomes
            // 100 - (50 - 100) = 150.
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
        // The counts are rebuilt in a new array so that a flipped index cannot overwrite a count
        // that has not yet been moved.
        int[] counts = new int[cellCounts.length];
        for (int i = 0; i < cellCounts.length; i++) {
            counts[flipIndex(i)] = cellCounts[i];
        }
        cellCounts = counts;
        byte first = sideBytes[0];
        sideBytes[0] = sideBytes[1];
        sideBytes[1] = first;
        // Autoplay runs only while side 1 is active after the flip.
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
            if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && first - 65 == second - 97) {
                return true;
            }
            if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && first - 97 == second - 65) {
                return true;
            }
            // These checks cover the basic Cyrillic capital block (U+0410 to U+042F) and its
            // lowercase block (U+0430 to U+044F), which are 32 code points apart. Letters outside
            // those blocks are compared only exactly.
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
     * Wraps message row messageIndex + 60 into labels2. A negative index clears the message.
     * pendingKey always records the index, even when it is negative.
     */
    public final void setMessage(int messageIndex) {
        if (arrowImages == null) {
            arrowImages = new Image[2];
            for (int j = 0; j < arrowImages.length; j++) try {
                arrowImages[j] = Resources.loadImage("/bt" + j + ".png");
            } catch (Exception ignored) {
            }
        }
        pendingKey = messageIndex;
        if (messageIndex < 0) {
            labels2 = null;
            return;
        }
        int labelRow = messageIndex + 60;
        byte margin = 4;
        try {
            // The margin comes from a cell data entry when one is present; otherwise it stays at
            // 4, including when cellData is not yet loaded.
            margin = cellData[2][64];
        } catch (Exception ignored) {
        }
        try {
            int maxWidth = width - 4;
            if (arrowImages != null && arrowImages[0] != null) maxWidth -= arrowImages[0].getWidth();
            // The width is reduced by the arrow image width, and never allowed to be wider than
            // the screen minus 4 minus the margin.
            if (maxWidth > (width - 4) - margin) maxWidth = (width - 4) - margin;
            labels2 = Resources.textReader.wrapText(labels[labelRow][0], GameContext.font, (maxWidth - 4) - margin, true);
        } catch (Exception ignored) {
            labels2 = null;
        }
    }

    private final void loadCellData() {
        if (cellData != null) return;
        byte[] data = Resources.textReader.readBytes("cc", -1);
        // The data is stored as rows of 7 bytes transposed into 7 columns; trailing bytes that do
        // not make a full row are ignored. Each column has 2 spare slots beyond the byte count.
        rowCount2 = data.length / 7;
        cellData = new byte[7][data.length + 2];
        int i = 0;
        for (int j = 0; j < rowCount2; j++)
            for (int k = 0; k < 7; k++) {
                cellData[k][j] = data[i];
                i++;
            }
    }

    private final void loadPageTable() {
        pageTable = readTable("cp");
    }

    private static short[][] readTable(String name) {
        byte[] data = Resources.textReader.readBytes(name, -1);
        int rows = data.length / 7;
        short[][] table = new short[7][rows];
        int pos = 0;
        try {
            for (int row = 0; row < rows; row++)
                for (int col = 0; col < 7; col++) {
                    table[col][row] = data[pos];
                    // Columns 0 to 3 are read as unsigned 0 to 255, while columns 4 to 6 keep
                    // their signed byte value.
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
                // Each character is forced into lowercase hex. Characters below '0' become '0',
                // 'A' to 'F' become lowercase, anything above 'f' becomes 'f', and other
                // characters between '9' and 'a' become 'a'.
                int ch = s.charAt(i);
                if (ch < 48) ch = 48;
                if (ch >= 65 && ch <= 70) ch = (ch - 65) + 97;
                if (ch > 102) ch = 102;
                if (ch > 57 && ch < 97) ch = 97;
                chars[i] = (char) ch;
            }

            String key = new String(chars);
            if (key.length() > 32) key = key.substring(0, 32);
            // The key, at most 32 characters, replaces the same number of characters at the end of
            // the token. The token must be at least that long, or substring throws.
            config.token = config.token.substring(0, config.token.length() - key.length()) + key;
        }
    }

    public final void applyDefaultKey() {
        applyHexKey("f109");
    }

    public final void loadBackground() {
        try {
            if (background2 != null) {
                background2 = null;
            }
            if (backgroundIndex < 0) {
                // With no index chosen yet, one of 0 to 3 is picked at random. Math.abs handles
                // the negative remainders from nextInt.
                backgroundIndex = Math.abs(random.nextInt() % 4);
            }
            // On failure, loading falls back to index 0 and stops if that also fails. On success
            // the index is incremented, so the next call loads the following image.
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
                // A copy is made before scaling. Out-of-memory errors keep the image as it is
                // rather than failing the restart.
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

    private static Image[] loadImages(Image[] images, String prefix, int count) {
        if (images == null) images = new Image[count];
        for (int j = 0; j < images.length; j++) try {
            if (images[j] == null) images[j] = Resources.loadImage(Resources.imagePath(prefix + j + ".png"));
        } catch (Exception ignored) {
        }
        return images;
    }

    private final void resetCells() {
        cellCounts[0] = 0;
        cellCounts[1] = 0;
        cellCounts[2] = 0;
        cellCounts[3] = 0;
        // All 36 cells start on side 4. Grid coordinates run over 9 columns and 4 rows, then wrap.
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

    public final void restart() {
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

    private final void buildTitleLines() {
        String quote = new StringBuffer().append("").append('"').toString();
        if (leftName != null && rightName != null) {
            infoLines = Resources.textReader.wrapText(new StringBuffer().append(quote).append(shortenName(leftName)).append(quote)
                    .append(" vs ").append(quote).append(shortenName(rightName)).append(quote).toString(), GameContext.font,
                    width - GameContext.font.stringWidth("   "), true);
        }
    }

    private final void loadLevelImages() {
        loadCellData();
        if (levelImages == null) {
            levelImages = new Image[levelImageCount];
        }
        for (int i = 0; i < levelImages.length; i++) {
            // levelMissing records images that failed to load, so they are not requested again on
            // every call.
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

    private final void loadTableData() {
        if (tableData != null) return;
        byte[] data = Resources.textReader.readBytes("tlkm", -1);
        int i = data.length / 3;
        boolean flag = false;
        // If the byte count is not a multiple of 3, each record is 4 bytes and its first field is
        // a 16-bit big-endian value. For example, bytes 0x01 0x2C give 300.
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
}
