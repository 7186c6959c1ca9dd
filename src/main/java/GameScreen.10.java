import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    public static GameConfig config;
    public static int backgroundColor;
    public int screenHeight;
    public int cursorRow;
    public int screenWidth;
    public static boolean isActive;
    public static int currentPage;
    public byte[] saveBuffer;
    public static byte[] buffer;
    public boolean running;
    public boolean animating;
    // sprite dimensions: row 2 holds widths, row 3 heights
    public byte[][] spriteData;
    public boolean canRestart;
    public static byte[] saveData;
    public boolean paused;
    public int selectedIndex;
    public boolean moveRight;
    public boolean hasImage;
    public boolean autoPlay;
    public boolean hasMenu;
    public boolean helpPending;
    public static int difficultyLevel;
    public int anchorX;
    public int anchorY;
    public boolean forced;
    public int speed;
    public boolean canPlay;
    public boolean ready;
    public static int screenMode;
    public int cols2;
    public int cellCount;
    public boolean cursorMoved;
    public int bonus;
    public int[][] cellGrid;
    public int scrollDelta;
    public int lastScroll;
    public int scrollOffset2;
    public static boolean demoMode;
    public int lifeCount;
    public boolean isOver;
    public long inputTime;
    public int pendingScore;
    public static int bestScore;
    public static boolean forceRedraw;
    public boolean hasBonus;
    public int currentPageIndex;
    public boolean canDraw;
    public int bonus2;
    public int cellHeight;
    public int cellWidth;
    public int cellGap;
    public long lastFrameTime;
    public static int emptyState;
    public Image[] arrowImages2;
    public long nowTime;
    public static boolean imagesLoaded;
    public int footerHeight;
    public boolean showArrow;
    public boolean advanceFlag;
    public static int pointerX;
    public int centerY;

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
        // The rows are centred inside the footer at the bottom of the screen. With a single row,
        // the lines below centre that row within the space reserved for screenMode rows.
        int yPos = screenHeight - footerHeight + ((footerHeight - (cellHeight * screenMode)) >> 1);

        int rows = screenMode;

        if (n <= nCols) {
            yPos += (cellHeight * screenMode >> 1) - (cellHeight >> 1);
            rows = 1;
        }

        int yPos0 = yPos;

        int xGap = cellWidth;

        // When fewer items than columns are shown, they are spread evenly across the list width. A
        // single item is centred instead, which also avoids dividing by n - 1 = 0.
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

            // A cell scrolled partly past the left edge keeps its drawing position, but its hit
            // box starts at the list edge and shrinks by the hidden part.
            if (xPos2 < xPos0) {
                xPos2 = xPos0;
                nListWidth2 = cellWidth + xPos - xPos2;
            }

            // Clip the visible width at the right edge of the list; a result of zero or less means
            // the cell is entirely outside the list and is skipped below.
            if (xPos2 + nListWidth2 > xPos0 + nListWidth) {
                nListWidth2 = xPos0 + nListWidth - xPos2;
            }

            if (nListWidth2 > 0) {
                drawTile(g, i, xPos, yPos);

                if (isPointerIn(xPos2, yPos, nListWidth2, cellHeight)) {
                    cols2 = i;
                    inputTime = System.currentTimeMillis();
                    cursorMoved = true;
                    moveRight = true;
                    clampCursor();
                    selectedIndex = i;
                }

                if (isDragReleasedIn(xPos2, yPos, nListWidth2, cellHeight)) {
                    cols2 = i;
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
                // Stepping i back makes the loop visit the same cell again, and wrapShift places
                // that second copy one cell width further left on the next row.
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

        // The action is raised after the loop, so a tap that lands on two overlapping copies of a
        // wrapped cell still fires only once.
        if (tapped) {
            setActionCode(53);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        boolean dragging = false;

        // A press over the whole list band counts as a drag. When forceRedraw is set, only the
        // pointer x is recorded, so a new press does not jump by the distance from the previous
        // drag.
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

        // Furthest scroll in pixels, counting one column of cellWidth for each item beyond a full
        // page. For example, 10 items in 2 rows of 4 columns with 40 pixel cells give (10 - 8) *
        // 40 = 80.
        int maxScroll = (n - rows * nCols) * cellWidth;

        if (maxScroll < 0) {
            maxScroll = 0;
        }

        // when not dragging, glide to the nearest cell boundary
        if (!dragging) {
            // Integer division truncates toward zero, so a negative offset snaps up to the
            // boundary above it. scrollDelta then picks the next boundary when the last movement
            // was positive.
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

                // The offset moves at most cellGap pixels per frame toward the snap target and
                // stops exactly on it, so the glide lasts several frames instead of jumping.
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
            // Outside a drag, an offset beyond either end is pulled back by cellGap per frame
            // until it is back in the range 0 to maxScroll.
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

        // The row count changes by at most one step per call, so the list grows or shrinks one row
        // per frame. The limits below keep it between 1 and the cap set by screen height.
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
            if (isDragReleasedIn(0, yPos0, xPos0, cellHeight * screenMode)) {
                scrollOffset2 = scrollOffset2 + cellGap;
                if (scrollOffset2 > maxScroll) {
                    scrollOffset2 = maxScroll;
                }

                scrollDelta = cellGap;
            }

            if (isDragReleasedIn(screenWidth - xPos0, yPos0, xPos0, cellHeight * screenMode)) {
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
            // Image 1 is used for 2.5 seconds after lastFrameTime, or while lifeCount is 5 or
            // less. If the chosen slot is empty, the other slot is used. Image 0 is always drawn;
            // image 1 is drawn only while showArrow is set.
            if ((nowTime - lastFrameTime <= 2500L) || (lifeCount <= 5)) {
            	n = 1;
            }

            Image image = arrowImages2[n];

            if (image == null) {
            	if (n <= 0) n++;
            	else n--;
            	
                image = arrowImages2[n];
            }

            int nMax = screenWidth - image.getWidth();
            int y = centerY - (image.getHeight() >> 1);
            
            if (n == 0 || (showArrow)) {
                g.drawImage(image, nMax, y, 20);
            }

            // The touch area is twice the image width, so it reaches left of the drawn icon.
            int hitWidth = image.getWidth() << 1;

            if (isPointerIn(screenWidth - hitWidth, y, hitWidth, image.getHeight())) {
                setActionCode(35);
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
        // A pending score of zero or less leaves bestScore as it is, but is still cleared.
        if (pendingScore > 0) {
            bestScore = pendingScore;
        }
        pendingScore = 0;
    }

    private final void markBusy2() {
        advanceFlag = true;
        loadBannerTop();
    }

    private final void activateState(int state) {
        // In demo mode, only a forced activation goes ahead, and it is then passed on with request
        // 50.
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
            // Only cells whose rows 2 and 3 both equal emptyState are moved to the new state.
            if (cellGrid[2][i] == emptyState && cellGrid[3][i] == emptyState) {
                moveItem(state, i);
            }
        }

        if (currentPageIndex == 1) {
            flushPending();
        }

        refreshBoard();
        spawnWave(false);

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

        // When demo mode can move to 2, the request path is taken instead of the local state 1
        // activation, and bonus and advanceFlag are set again after the calls.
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
}
