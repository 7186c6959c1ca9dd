import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static GameConfig config;
    public static final int barColorEmpty;
    public static final int barColorFill;
    public static final int frameColor;
    public static final int colorBarLine;
    public static final int panelColor;
    public int screenHeight;
    public int originX;
    public int originY;
    public int screenWidth;
    public static int currentPage;
    public String[] introLines;
    public boolean[] lineFlags;
    public static String[][] labels;
    public boolean animating2;
    public Image cachedIcon;
    public long frameStartTime;
    public long lastFrameTime;
    public int animationStep;
    public static byte[] saveData;
    public boolean isLoaded;
    public byte[][] cellData;
    public boolean running;
    public boolean suspended;
    public static int dataLimit;
    public short[][] loadContinueImages;
    public boolean hasPlayerData;
    public int frameTick;
    public int moveCount;
    public static boolean fast;
    public boolean animating;
    public boolean autoPlay;
    public boolean hasSave;
    public boolean bossMode;
    public String[] menuLabels;
    public String[] hintStrings;
    public boolean isFullscreen;
    public int resolutionW;
    public int menuCursor;
    public int resolutionH;
    public int currentSlot;
    public String statusText;
    public boolean canInteract;
    public boolean fireHeld;
    public static boolean blockSave;
    public static boolean blockLoad;
    public Image titleImage;
    public Image background2;
    public Image barImage;
    public boolean hasBackground;
    public boolean canPlay;
    public boolean canRestart;
    public int actionCode;
    public boolean useFullResources;
    public boolean isArmed;
    public boolean hasLeftItems;
    public int arrowY;
    public boolean hasRightItems;
    public boolean isCompactLayout;
    public String[] infoLines;
    public int[][] cellGrid;
    public static boolean isOnlineMode;
    public GameContext helper;
    public static boolean demoMode;
    private Random random;
    public int currentTick;
    public int totalTicks;
    public String saveKey2;
    public int baseTick;
    public Image[] frames;
    public long elapsed;
    public long resumeSleepTime;
    public long normalSleepTime;
    public static boolean needFullRepaint;
    public boolean canDraw;
    public boolean isRepainting;
    public String[] orientationMessage;
    public int borderWidth;
    public boolean isReady;
    public static boolean resourcesReady;
    public int arrowOffsetX;
    public int[] layoutA;
    public int[] altOptionIds;
    public static boolean isInitialized;
    public long introTime;
    public static boolean compact;
    public boolean[] flags;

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

            Font font = GameContext.defaultFont;
            // The panel takes 15/16 of the width inside the borders. With a width of 240 and
            // borderWidth 2, that is (240 - 2 - 4) * 15 / 16 = 219.
            int panelWidth = (screenWidth - 2 - 2 * borderWidth) * 15 >> 4;
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;
            int panelX = screenWidth - spare1 - panelWidth >> 1;
            int innerWidth = panelWidth - (2 + 2 * borderWidth);
            int textStart = panelX + 1 + borderWidth;
            int pad = 1 + (innerWidth >> 4);
            textStart += pad;
            int textEnd = textStart;
            try {
                textEnd += loadContinueImages[2][0] + pad;
            } catch (Exception e) {
            }
            int textBaseY = (screenWidth - panelWidth >> 1) + panelWidth - spare2 - pad - font.stringWidth("00");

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
            // Outside demo mode the rows are lifted so that two footer heights fit below them. The
            // block never rises above the header.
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
            // The status header is centred between the menu rows and the footer, but never placed
            // above the title line.
            startY = (screenHeight - listTop - footerH >> 1) + listTop;
            if (startY < minY)
                startY = minY;
            helper.drawHeader(graphics, statusText, startY, true);

            startY = (startY - 3 - listTop - (font.getHeight() - font.spacing) >> 1) + listTop;
            if (startY < titleTop)
                startY = titleTop;
            font.drawString(graphics, labels[0][1], screenWidth >> 1, startY, 17);
        } catch (Exception e) {
        }
    }

    private final int drawMenuRow(Graphics graphics, Font font, int index, String label, String value, int y, int width, int spriteX, int labelX, int valueX) {
        int textH = font.getHeight() - font.spacing;
        int contentH = textH;

        if (loadContinueImages != null && index >= 0) {
            if (contentH < loadContinueImages[3][index]) {
                contentH = loadContinueImages[3][index];
            }
        }

        int outerMargin = 1;
        int innerMargin = 2 * borderWidth;
        // Box height is content plus two 1-pixel black edges, the yellow border on both sides and
        // 2 pixels of padding, plus half the content height. With contentH 16 and borderWidth 2
        // that gives 16 + 4 + 4 + 2 + 8 = 34.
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
            Resources.drawClippedText(graphics, font, label, labelX, 0, valueX - labelX - font.charWidth(' '), screenHeight, false, labelX, y + (boxH - textH >> 1), 20);
            font.drawString(graphics, value, valueX, y + (boxH - textH >> 1), 20);
        }

        // The 1 pixel added below the box is separate from the 2-pixel gap the caller adds.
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

    private final void waitForFrame() {
        try {
            long startMillis = System.currentTimeMillis();
            isRepainting = true;
            repaint();
            serviceRepaints();
            isRepainting = false;
            // Frame pacing: the 1700 ms loading run is split into totalTicks / frameTick steps, so
            // each step sleeps out the rest of its share. With totalTicks 100 and frameTick 5 that
            // is 20 steps of 85 ms each. Integer division throws if frameTick exceeds totalTicks
            // or frameTick is zero, and the catch then skips the sleep.
            long targetMs = 1700L / (totalTicks / frameTick);
            Thread.sleep(2L);
            long endMillis = System.currentTimeMillis();
            long elapsedMs = endMillis - startMillis;
            if (elapsedMs < targetMs) {
                Thread.sleep(targetMs - elapsedMs);
            }
        } catch (Exception e) {
        }
        // The tick advances even when repainting or sleeping threw, so the loading bar always
        // moves forward.
        currentTick += frameTick;
    }

    private final void drawLoadingBar(Graphics graphics) {
        drawBackground(graphics);

        if (infoLines != null && infoLines.length > 0 && currentTick >= totalTicks - 2) {
            GameContext.drawSoftKeys(graphics, 59, 74, !hasBackground);
        } else {
            GameContext.drawSoftKeys(graphics, 74, 74, !hasBackground);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        Font font = GameContext.defaultFont;

        int margin = 3 + (screenWidth >> 3);
        font.stringWidth(" ");
        int barWidth = screenWidth - margin - margin;
        int step = baseTick + 1;
        // Rounds the bar width down to a whole multiple of baseTick + 1, minus one pixel. With a
        // width of 200 and baseTick 9 this gives 200 / 10 * 10 - 1 = 199.
        barWidth = barWidth / step * step - 1;
        int cur = currentTick;
        if (cur > totalTicks)
            cur = totalTicks;
        // cur is capped at totalTicks first, so the filled part never exceeds barWidth. With cur
        // 50, barWidth 199 and totalTicks 100, 99 pixels are filled.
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
            // Scales on an eighths basis how far the text's left edge sits inside the width of
            // sprite 64: 8 when the text starts at 0, down to 0 once it starts at or beyond that
            // width. A larger ratio lifts the text further above the sprite.
            int ratio = (cellData[2][64] - textX) * 8 / cellData[2][64];
            if (ratio < 0)
                ratio = 0;
            if (textTop + linesH >= screenHeight - cellData[3][64]) {
                int maxTop = screenHeight - linesH - cellData[3][64] / 3 - (cellData[3][64] * ratio >> 3);
                if (textTop > maxTop)
                    textTop = maxTop;
            }
            // Pushes the bar up if it would overlap the text block. Otherwise the text is centred
            // in the space below the bar, title and hint rows, then clamped again above sprite 64.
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
        // Clipping to the filled width lets the bar image tiles below be drawn whole and still
        // stop exactly at the progress edge.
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
        // Two black outlines with a yellow one between them make a three-pixel frame. The widths
        // are reduced by one because drawRect covers width + 1 pixels.
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        graphics.drawRect(barX + 2, barY + 2, barWidth - 1 - 4, barHeight - 1 - 4);
        graphics.setColor(244, 211, 0);
        graphics.drawRect(barX + 1, barY + 1, barWidth - 1 - 2, barHeight - 1 - 2);
        drawSprite(graphics, 56, barX - cellData[2][56] + 1, barY);
        drawSprite(graphics, 55, barX + barWidth - 1, barY);
        graphics.setClip(0, 0, screenWidth, screenHeight);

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

    public final void drawBackground(Graphics graphics) {
        if (hasBackground && background2 != null) {
            if (background2.getWidth() < screenWidth || background2.getHeight() < screenHeight) {
                graphics.setColor(142, 87, 154);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            graphics.drawImage(background2, screenWidth >> 1, screenHeight >> 1, 3);
        }

        // Once resources are ready the background is drawn one last time and then dropped, so
        // later calls draw nothing.
        if (resourcesReady)
            background2 = null;
    }

    public final void drawSprite(Graphics graphics, int index, int x, int y) {
        try {
            graphics.setClip(x, y, cellData[2][index], cellData[3][index]);
            // Offsets are stored as bytes and read unsigned. The frame image is shifted by the
            // sprite's origin inside its sheet, and the clip cuts out just that sprite.
            graphics.drawImage(frames[cellData[6][index]], x - unsignedByte(cellData[0][index]), y - unsignedByte(cellData[1][index]), 20);
        } catch (Exception e) {
        }
    }

    private void drawSpriteClipped(Graphics graphics, int index, int x, int y) {
        if (graphics == null)
            return;

        // The caller's clip is saved and restored at the end. The sprite clip is intersected with
        // it, so drawing never widens the active clip.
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

            // A sprite lying wholly outside the current clip leaves a width or height of zero or
            // less and is skipped.
            if (spriteW > 0 && spriteH > 0) {
                graphics.setClip(drawX, drawY, spriteW, spriteH);
                graphics.drawImage(frames[cellData[6][index]], x - unsignedByte(cellData[0][index]), y - unsignedByte(cellData[1][index]), 20);
            }
        } catch (Exception e) {
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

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

    public final int randomPercent() {
        // Math.abs of a remainder by 100 keeps the result in 0..99. It is not uniform: 0 gets
        // roughly half the weight of the other values, since both signs fold onto it only once.
        return Math.abs(random.nextInt() % 100);
    }

    private final boolean drawOrientationWarning(Graphics graphics, int bgColor, Font font) {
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
                orientationMessage = Resources.text.wrapText(Resources.text.getString("rot_scr_err"), font, canvasW * 3 >> 2, true);
            } catch (Exception e) {
            }

        if (orientationMessage == null || orientationMessage.length <= 0)
            try {
                // Falls back to a fixed English message if the text resource is missing or fails
                // to wrap.
                orientationMessage = Resources.text.wrapText("This screen orientation is not supported.  Please adjust your screen position to continue.", font, canvasW * 3 >> 2, true);
            } catch (Exception e) {
            }

        graphics.setClip(0, 0, canvasW, canvasH);
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, canvasW, canvasH);

        if (orientationMessage != null) {
            int lineGap = font.getHeight() * 2;
            // The total block height counts lineGap for every line except the last, which only
            // adds its text height. The block is centred vertically.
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

    private static byte[] encodeShort(int value) {
        byte[] bytes = new byte[2];
        // Splits into big-endian high and low bytes. For 300, high is 1 and low is 44. Negative
        // input gives a negative high byte, so use encodeUnsignedShort for signed values.
        int high = value / 256;
        int low = value - high * 256;
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    private static int decodeUnsignedShort(byte hi, byte lo) {
        // Inverse of encodeShort for 0..65535: bytes 1 and 44 give 300.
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

    public static final int decodeInt(byte hi, byte lo) {
        return unsignedByte(hi) * 256 + unsignedByte(lo);
    }

    private static byte[] encodeUnsignedShort(int value) {
        // Maps negative values to their 16-bit two's complement form, so -1 becomes 65535 and
        // encodes as 255, 255.
        if (value < 0)
            value = 65536 + value;
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - high * 256;
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    private static int decodeSignedShort(byte hi, byte lo) {
        int value = unsignedByte(hi) * 256 + unsignedByte(lo);
        // Reverses encodeUnsignedShort: 65535 reads back as -1, and values up to 32767 stay
        // positive.
        if (value > 32767)
            value -= 65536;
        return value;
    }

    // copies the first non-empty of the six animation frames (from slot 42 on) into slot 0
    private final void alignAnimation(int frame) {
        // Frame numbers are 1-based and wrap modulo 6: frame 1 maps to index 0, and frame 7 also
        // maps to index 0. If all six frames have a zero size, the search below never ends.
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
        // All seven attribute rows are copied, so sprite 0 fully takes on the chosen frame,
        // including its image sheet.
        for (int row = 0; row < 7; row++)
            cellData[row][0] = cellData[row][42 + index];
    }

    public final void run() {
        running = true;
        GameContext.initialize();

        try {
            // Character spacing grows with screen width: 2 from 240 pixels and 3 from 360.
            if (screenWidth >= 240)
                GameContext.defaultFont.spacing = 2;
            if (screenWidth >= 360)
                GameContext.defaultFont.spacing++;
        } catch (Exception e) {
        }

        GameEngine.init(this, GameContext.defaultFont);
        // checkResume may change the resume flag. Exiting here must happen before any resource
        // loading.
        GameContext.resumePending = GameEngine.checkResume(GameContext.resumePending);

        if (GameEngine.shouldExit()) {
            NET_Lizard.quit();
            return;
        }

        PadHandler.init(this, GameContext.defaultFont);
        loadNoStrip();
        GameEngine.pointerEnabled = checkPointerEvents();
        labels = Resources.text.getTable("st");

        try {
            String definition = Resources.text.getValue("afr", '=');
            introLines = Resources.text.wrapText(definition, GameContext.defaultFont, screenWidth, false);
            lineFlags = new boolean[introLines.length];
        } catch (Exception e) {
        }

        Resources.initialized = true;
        Resources.load();
        loadRecords();
        loadDifficulty();
        buildMessages();
        // This is reset before layout and sprite setup. compact is read from setting 11 and
        // written back to it on exit.
        isInitialized = false;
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

            // When resuming, level 1 is replaced with the stored level held in moveCount.
            if (GameContext.resumePending && Resources.currentLevel == 1)
                Resources.currentLevel = moveCount;

            long lastMillis = 0L;

            while (running) {
                if (GameContext.resumePending && GameEngine.shouldOpenMenu(isOnlineMode))
                    openMenu();

                // While online, all work goes to helper.update. The offline loop breaks out once
                // the mode changes, so the level gets set up again.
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
                    // Key repeat: elapsed counts 3 ms sleep steps. Time already spent since the
                    // last fire is taken off. With elapsed 50 and 60 ms passed, 30 steps remain.
                    // Releasing the key or isArmed cuts the wait short.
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
                        if (actionCode == 0 || isArmed)
                            break;
                    }

                    if (actionCode != 0 && (canPlay || canRestart)) {
                        processKeys();
                        canPlay = false;
                        keyFired = true;
                    }

                    // After a fire, the next wait uses the normal delay, or resumeSleepTime when
                    // the key was armed.
                    elapsed = normalSleepTime;
                    if (isArmed) {
                        isArmed = false;
                        elapsed = resumeSleepTime;
                    }

                    lastMillis = System.currentTimeMillis();
                }

                if (GameEngine.isBusy())
                    continue;

                if (keyFired || needFullRepaint) {
                    if (autoPlay) {
                        animating2 = true;
                    }
                }

                updateGameLogic();
                canInteract = !suspended && !fireHeld;
                if (hasSave) {
                    canInteract = false;
                    // About 777 ms after introTime with a save present, boss mode is switched on
                    // once. Interaction stays blocked while hasSave is set.
                    if (!bossMode && System.currentTimeMillis() > introTime + 777L) {
                        bossMode = true;
                    }
                }

                if (animating)
                    break;

                // During a level, tick drives its own frame timing. The 77 ms paced repaint below
                // serves only menus and dialogs.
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

        try {
            if (config != null) {
                // Writing setting 15 before buildResources and releaseResources keeps the
                // configured value when settings are saved below.
                Resources.settings[15] = (byte) config.settingValue;
            }
        } catch (Exception e) {
        }

        buildResources();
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

        releaseResources();
        restart();
        requestRepaint();

        try {
            Thread.sleep(7L);
        } catch (Exception e) {
        }

        if (config != null && config.stopRequested) {
            stopGame();
        }

        try {
            // A save or load block, or a locked save, disables saving, but saveSettings and
            // writeRecord are still called after this.
            if (GameContext.saveLocked || blockSave || blockLoad) {
                Resources.saveEnabled = false;
            } else {
                Resources.saveEnabled = true;
            }
            Resources.saveSettings();
            Resources.writeRecord(saveKey2, saveData);
        } catch (Exception e) {
        }

        clearSession();
        NET_Lizard.quit();
    }
}
