import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main menu. While GameScreen.isOnlineMode is set, run() hands it every frame (update), the
 * screen paints through it (paintOnline) and keys go to it. Pages: 0 main, 1 options, 2 records,
 * 3 help, 4 waiting for the link.
 */
public final class GameContext {
    public static BitmapFont font;
    public static BitmapFont defaultFont;
    public static BitmapFont smallFont;
    public static Font systemFont;
    public static int textColor = 0xFFFFFF;
    // The player's name (getEntryName), set when a game starts: initialize writes it as the
    // player's entry in the records.
    public static String levelName = "";
    public static boolean overlayActive;
    public static boolean replayMode;
    public static boolean tutorialMode;
    public static boolean useCustomLevel;
    public static boolean resumePending;
    public static boolean saveLocked;
    public static boolean scoreLocked;
    // Main entries in labels[3]: play, host, join, options, records, help, exit.
    static final int ENTRIES = 7;
    static int page;
    static int cursor;
    static int top;

    public GameScreen screen;
    public int keyCode;
    // keyIdle: the key in keyCode has been acted on; keyHeld: it is still down.
    public boolean keyIdle = true;
    public boolean keyHeld;
    public boolean needsRepaint = true;
    public BitmapFont headerFont;
    // The background with the title, the labels of the list page and the lines of a text page.
    public Image imageCache;
    public String[] itemCache;
    public String[] textCache;

    public GameContext(GameScreen screen) {
        this.screen = screen;
        // Takes font as it is now: a context made before loadFonts keeps a null header font.
        headerFont = font;
    }

    public static void loadFonts() {
        font = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        smallFont = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    // Called first in run(): fonts, and the main menu is up from the start.
    public static void initialize() {
        systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadFonts();
        defaultFont = new BitmapFont(systemFont);
        MenuScreen.font = defaultFont;
        // Records lines wrap 4 pixels in from each edge; NET_Lizard.screen must already exist.
        MenuScreen.lineWidth = NET_Lizard.screen.screenWidth - 8;
        GameScreen.isOnlineMode = true;
    }

    // Back to the first page when openMenu finds the menu already made.
    public static void reset() {
        page = 0;
        cursor = 0;
        top = 0;
        // The list labels are rebuilt on the next paint.
        NET_Lizard.screen.helper.itemCache = null;
        NET_Lizard.screen.helper.needsRepaint = true;
    }

    public final void update() {
        long start = System.currentTimeMillis();
        screen.tickStage();
        if (needsRepaint) {
            needsRepaint = false;
            screen.repaint();
            screen.serviceRepaints();
        }
        // Frames are paced to 77 ms: a 30 ms tick and paint sleeps 47 ms, and anything past 70 ms
        // still sleeps 7 ms.
        long rest = 77L - (System.currentTimeMillis() - start);
        try {
            Thread.sleep(rest > 7L ? rest : 7L);
        } catch (Exception e) {
        }
    }

    public final void keyPressed(int code) {
        keyCode = code;
        // A new press is acted on once by the next tick, even if it is released before then.
        keyIdle = false;
        keyHeld = true;
    }

    // A key already acted on is cleared now; otherwise tick clears it after acting.
    public final void keyReleased() {
        keyHeld = false;
        if (keyIdle) {
            keyCode = 0;
        }
    }

    public final void tick() {
        if (page == 4) {
            // While the host waits, the link's messages change: each frame is drawn.
            needsRepaint = true;
            if (GameScreen.config.connected) {
                GameScreen.resetMenu();
                return;
            }
        }
        // Nothing to act on: no key, or the press was already handled.
        if (keyCode == 0 || keyIdle) {
            return;
        }
        int key = keyCode;
        keyIdle = true;
        // Each press is handled once; holding a key does not repeat it.
        if (!keyHeld) {
            keyCode = 0;
        }
        needsRepaint = true;
        // Up and down move the cursor on the main page (7 rows) and on options (4); on text pages
        // they scroll top instead.
        int rows = page == 0 ? ENTRIES : page == 1 ? 4 : 0;
        // Each move takes the standard key or its digit: 2 up, 8 down, 4 left, 6 right, 5 fire;
        // '#' (35) is back.
        if (key == -1 || key == 50) {
            if (rows > 0) {
                // Adding rows before the modulo keeps it non-negative: from row 0, up goes to row
                // 6 on the main page.
                cursor = (cursor + rows - 1) % rows;
            } else if (top > 0) {
                top--;
            }
        } else if (key == -2 || key == 56) {
            if (rows > 0) {
                cursor = (cursor + 1) % rows;
            } else if (textCache != null && top < textCache.length - 1) {
                top++;
            }
        } else if (key == -7 || key == 35) {
            back();
        } else if (page == 1 && (key == -3 || key == 52)) {
            change(-1);
        } else if (key == -5 || key == -6 || key == 53 || page == 1 && (key == -4 || key == 54)) {
            if (page == 0) {
                select();
            } else if (page == 1) {
                change(1);
            }
        }
    }

    private void select() {
        // Text pages start at their first line.
        top = 0;
        if (cursor == 0) {
            // Against the computer: run() leaves the menu and initLevel deals or continues.
            GameScreen.demoMode = false;
            Resources.currentLevel = Resources.level;
            String name = GameScreen.getEntryName(Resources.level);
            if (name != null) {
                levelName = name;
            }
            GameScreen.resetMenu();
        } else if (cursor == 1 || cursor == 2) {
            if (GameScreen.config == null) {
                GameScreen.config = new Link();
            }
            GameScreen.demoMode = true;
            // A link game is two players (both phones keep the game in the same slot) and is
            // always dealt at level 1 (initLevel, fillSaveData).
            GameScreen.compact = false;
            Resources.currentLevel = 1;
            // This side's name goes to the other (sendName); the other's comes as hintText.
            GameScreen.name = GameScreen.nameLeft = levelName.length() > 0 ? levelName : GameScreen.labels[14][0];
            GameScreen.hintText = null;
            screen.applyDefaultKey();
            page = 4;
            // The host opens its server (startNetworkGame), the guest connects to it; both then
            // wait in waitForSession until the other side answers or the wait is cancelled.
            screen.statusLines = null;
            if (cursor == 1) {
                screen.startNetworkGame();
            } else {
                // With saveReady false, connect opens the guest's socket, not a server.
                GameScreen.config.saveReady = false;
                GameScreen.config.connect();
            }
            screen.repaint();
            screen.serviceRepaints();
            // True means the other side answered, so the menu closes for the link game.
            if (screen.waitForSession()) {
                GameScreen.resetMenu();
                return;
            }
            // Not left by the back key (which waitForSession reads): no other phone answered, and
            // the page says so until it is left.
            if (keyCode != 35 && keyCode != -7) {
                screen.setMessage(6);
                return;
            }
            GameScreen.demoMode = false;
            page = 0;
        } else if (cursor == 3) {
            page = 1;
            cursor = 0;
            itemCache = null;
        } else if (cursor == 4) {
            page = 2;
            textCache = records();
        } else if (cursor == 5) {
            page = 3;
            textCache = screen.introLines;
        } else {
            // The end of run() saves the settings and quits.
            screen.running = false;
        }
    }

    private void back() {
        // Leaving the link page first asks tryExit; if it declines, the page stays.
        if (page == 4 && !screen.tryExit()) {
            return;
        }
        if (page == 4) {
            GameScreen.demoMode = false;
        }
        // With page + 2 below, records (page 2) returns to entry 4 and help (page 3) to entry 5,
        // as select opened them.
        if (page != 0) {
            // Back on the entry that opened the page; the link page keeps host or join.
            cursor = page == 1 ? 3 : page == 4 ? cursor : page + 2;
            page = 0;
            itemCache = null;
        }
    }

    // Options: players (compact is the three-player game), level, sound, vibration.
    private void change(int step) {
        if (cursor == 0) {
            GameScreen.compact = !GameScreen.compact;
        } else if (cursor == 1) {
            // A maxLevel below 1 counts as 1, so the modulo never divides by zero.
            int max = Resources.maxLevel < 1 ? 1 : Resources.maxLevel;
            // Levels wrap within 1..max: with max 5, level 5 plus one gives 1 and level 1 minus
            // one gives 5.
            Resources.level = (Resources.level - 1 + step + max) % max + 1;
        } else if (cursor == 2) {
            Resources.soundEnabled = !Resources.soundEnabled;
        } else {
            Resources.vibrationOn = !Resources.vibrationOn;
        }
        // The labels show the new values on the next paint.
        itemCache = null;
    }

    // The records: the named entries ("name!values", buildMessages) and the best score of each
    // level that has one (readSlotValue), as "level!score".
    static String[] records() {
        // Each named entry is a line ended by '\r'.
        String[] entries = split(GameScreen.buildMessages());
        java.util.Vector lines = new java.util.Vector();
        for (int i = 0; i < entries.length; i++) {
            lines.addElement(entries[i]);
        }
        for (int level = 1; level <= GameScreen.stageCount; level++) {
            // Slots are counted from 0, levels from 1.
            int best = GameScreen.readSlotValue(level - 1);
            if (best > 0) {
                lines.addElement(GameScreen.labels[7][1] + level + "!" + best);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String[] split(String text) {
        java.util.Vector lines = new java.util.Vector();
        int from = 0;
        // Text after the last '\r' is dropped, and null text gives no lines.
        for (int i = 0; text != null && i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                lines.addElement(text.substring(from, i));
                from = i + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void paintOnline(Graphics g) {
        screen.drawStage(g);
    }

    public final void paint(Graphics g) {
        String[] row = GameScreen.labels[3];
        int w = screen.screenWidth;
        int h = screen.screenHeight;
        // The background and logo are drawn once into imageCache; 17 is TOP | HCENTER.
        if (imageCache == null) {
            imageCache = Image.createImage(w, h);
            Graphics ig = imageCache.getGraphics();
            screen.paintBackground(ig);
            if (screen.logoImage != null) {
                ig.drawImage(screen.logoImage, w >> 1, 4, 17);
            }
        }
        g.setClip(0, 0, w, h);
        g.drawImage(imageCache, 0, 0, 20);
        int y = h >> 2;
        if (page != 0) {
            // The header names the page: options uses label 3, the link page its host or join
            // label, records and help labels 4 and 5.
            y = drawHeader(g, row[page == 1 ? 3 : page == 4 ? cursor : page + 2], h >> 3, true) + 4;
        }
        int lineH = font.getHeight() + 4;
        if (page <= 1) {
            if (itemCache == null) {
                itemCache = page == 0 ? row : options();
            }
            int rows = page == 0 ? ENTRIES : 4;
            // The list scrolls when the rows would run into the soft keys.
            int fit = (h - y - defaultFont.getHeight() - 6) / lineH;
            // top follows the cursor so the selected row is among those drawn.
            if (cursor < top) {
                top = cursor;
            }
            if (cursor >= top + fit) {
                top = cursor - fit + 1;
            }
            // The box is 7/8 of the width, centred: w 176 gives boxW 154 at x 11, since minus
            // binds before the shift.
            int boxW = w * 7 >> 3;
            for (int i = top; i < rows && i < top + fit; i++, y += lineH) {
                if (i == cursor) {
                    g.setColor(GameScreen.selectionColor);
                    g.fillRect(w - boxW >> 1, y, boxW, lineH - 1);
                    g.setColor(GameScreen.highlightColor);
                    g.drawRect(w - boxW >> 1, y, boxW - 1, lineH - 2);
                }
                g.setColor(textColor);
                drawMenuText(g, font, itemCache[i], w - boxW >> 1, 0, boxW, h, i == cursor, w >> 1, y + 2, 17);
            }
        } else {
            String[] lines = page == 4 ? screen.messageLines : textCache;
            g.setColor(textColor);
            // Text stops two list lines above the bottom, leaving the soft keys clear.
            for (int i = top; lines != null && i < lines.length && y < h - 2 * lineH; i++, y += defaultFont.getHeight()) {
                // Only records lines split at '!'; on other pages '!' is printed.
                int bang = page == 2 ? lines[i].indexOf('!') : -1;
                if (bang >= 0) {
                    // A records line: the name on the left, its values on the right.
                    defaultFont.drawString(g, lines[i].substring(0, bang), 4, y, 20);
                    defaultFont.drawString(g, lines[i].substring(bang + 1), w - 4, y, 24);
                } else {
                    defaultFont.drawString(g, lines[i], w >> 1, y, 17);
                }
            }
        }
        drawSoftKeys(g, page <= 1 ? 59 : 74, page == 0 ? 74 : 58, true);
    }

    private String[] options() {
        String[] row = GameScreen.labels[2];
        return new String[]{
                GameScreen.labels[7][0] + (GameScreen.compact ? 3 : 2),
                GameScreen.labels[7][1] + Resources.level,
                row[Resources.soundEnabled ? 1 : row.length - 3],
                row[Resources.vibrationOn ? 3 : row.length - 1]};
    }

    // Draws text at (y) from its top, a shaded band behind it; returns the y below it.
    public final int drawHeader(Graphics g, String text, int y, boolean shade) {
        // The band height is returned even when nothing is drawn, so the layout stays the same.
        int bandH = headerFont.getHeight() + 4;
        if (g != null && text != null) {
            int w = screen.screenWidth;
            g.setClip(0, 0, w, screen.screenHeight);
            if (shade) {
                BaseCanvas.fillTranslucent(g, 0, y, w, bandH, 0, 128);
            }
            g.setColor(textColor);
            headerFont.drawString(g, text, w >> 1, y + 2, 17);
        }
        return y + bandH;
    }

    // Draws the soft key labels, rows left and right of the text table, along the bottom.
    public static void drawSoftKeys(Graphics g, int left, int right, boolean shade) {
        int w = NET_Lizard.screen.screenWidth;
        int h = NET_Lizard.screen.screenHeight;
        // The band is one soft key line plus 2 pixels; labels sit 1 pixel below its top and 2
        // pixels in from each side.
        int bandH = defaultFont.getHeight() + 2;
        g.setClip(0, 0, w, h);
        if (shade) {
            BaseCanvas.fillTranslucent(g, 0, h - bandH, w, bandH, 0, 128);
        }
        g.setColor(textColor);
        defaultFont.drawString(g, GameScreen.labels[left][0], 2, h - bandH + 1, 20);
        defaultFont.drawString(g, GameScreen.labels[right][0], w - 2, h - bandH + 1, 24);
    }

    /**
     * Draws text clipped to the given box; a selected text wider than the box scrolls through it
     * with time, an unselected one shows its start.
     */
    public static void drawMenuText(Graphics g, BitmapFont f, String text, int boxX, int boxY, int boxW,
                                    int boxH, boolean selected, int x, int y, int anchor) {
        // The caller's clip is saved and put back after the box clip narrows it.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(boxX, boxY, boxW, boxH);
        int over = f.stringWidth(text) - boxW;
        if (over > 0) {
            // The offset steps one pixel every 50 ms through 0..over and restarts: over 30 gives a
            // 1.55 s cycle.
            x = boxX - (selected ? (int) (System.currentTimeMillis() / 50L % (over + 1)) : 0);
            // x is now the box's left edge, so the anchor becomes LEFT.
            anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
        }
        f.drawString(g, text, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawSplash(Graphics g) {
        GameScreen s = NET_Lizard.screen;
        s.paintBackground(g);
        if (s.logoImage != null) {
            g.drawImage(s.logoImage, s.screenWidth >> 1, s.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // A centred box with the wrapped text; dim shades the screen behind it first.
    public static void drawMessage(Graphics g, String text, boolean dim) {
        int w = NET_Lizard.screen.screenWidth;
        int h = NET_Lizard.screen.screenHeight;
        g.setClip(0, 0, w, h);
        if (dim) {
            BaseCanvas.fillTranslucent(g, 0, 0, w, h, 0, 128);
        }
        // Lines wrap to the box's inner width, 16 pixels less than the screen.
        String[] lines = Resources.textReader.wrapText(text, font, w - 16, true);
        int lineH = font.getHeight();
        int boxH = lines.length * lineH + 8;
        // Centred: h 208 and boxH 48 put the box at y 80.
        int y = h - boxH >> 1;
        g.setColor(GameScreen.panelColor);
        g.fillRect(4, y, w - 8, boxH);
        g.setColor(GameScreen.highlightColor);
        g.drawRect(4, y, w - 9, boxH - 1);
        g.setColor(textColor);
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], w >> 1, y + 4 + i * lineH, 17);
        }
    }
}
