import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas; manages rendering, input, and game state.
public final class GameScreen extends BaseCanvas implements Runnable
{
    public static GameConfig config;
    public static int backgroundColor;
    public int screenHeight;
    public int frameCounter;
    public int screenWidth;
    public int rows;
    public static boolean firstRun;
    public static int hintTarget;
    public Image arrowImages[];
    public int boardSize;
    public byte cellBytes[];
    public static byte saveData[];
    public byte rowBytes[];
    public boolean imagesLoaded;
    public boolean canCommit;
    public byte cellData[][];
    public short loadContinueImages[][];
    public int selectedIndex;
    public boolean hasLeftOverflow;
    public boolean selectionChanged;
    public boolean flagB;
    public boolean flagC;
    public boolean idleFlag;
    public static int rightPileKind;
    public static int itemKindA;
    public static int leftPileKind;
    public int tickCount;
    public Image cachedIcon;
    public int cachedX;
    public Image pieceImages[];
    public int speed;
    public boolean inputLocked;
    public int cols;
    public int cellCount;
    public int lastSlot;
    public int pendingAction;
    public int cursorRow;
    public boolean hasPending;
    public boolean actionFinished;
    public boolean redrawNeeded;
    public boolean actionRunning;
    public boolean hasLeftItems;
    public int arrowY;
    public boolean hasRightItems;
    public int scrollOffset;
    public int scrollShift;
    public boolean cursorMoved;
    public int cellCounts[];
    public int cellGrid[][];
    public boolean hasBorder;
    public static boolean demoMode;
    public long inputTime;
    public boolean autoPlace;
    public static int difficultyLevel;
    public long actionStartTime;
    public boolean hasBonus;
    public static byte codeBytes[];
    public int panelGap;
    public boolean flipped;
    public int currentPageIndex;
    public boolean narrowLayout;
    public int cellHeight;
    public int cellWidth;
    public int cellGap;
    public int layoutA[];
    public int altOptionIds[];
    public static int emptyState;
    public static boolean wideCells;
    public boolean hasPointerSupport;
    public static boolean isSelected;
    public static boolean compact;
    public boolean clicked;
    public static boolean needsFlush;
    public long nextFlushTime;
    public boolean wasFlushed;
    public static boolean sessionCommitted;
    public int footerHeight;
    public boolean pauseOnStage;
    public int maxRight;
    public int cellStride;
    public int minLeft;
    public int dragLimit;
    public int pileBottomY;
    public int centerY;
    public boolean dataReady;

    /**
     * Tells whether cards can move onto pile t. The pile must be non-empty, the source pile must
     * hold more than speed*2 minus the empty-state count, and some empty-state cell must share a
     * value (row 1) with a card lying in pile t.
     */
    private final boolean canMoveTo(int t)
    {
        if(cellCounts[t] <= 0)
            return false;
        // With the bonus active, the source is itemKindA; if that equals the current page,
        // difficultyLevel is used instead.
        int source = currentPageIndex;
        if(hasBonus && (source = itemKindA) == currentPageIndex)
            source = difficultyLevel;
        if(source != t && cellCounts[source] <= 0)
            return false;
        // Example: speed 3 and 2 empty-state cards need a source with at least 5 cards.
        if(source != t && cellCounts[source] <= speed * 2 - cellCounts[emptyState])
            return false;
        // Empty-state cards are those with both row 2 and row 3 equal to emptyState. For pile t,
        // both rows must equal t.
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

    /**
     * True when cell t shares a value (row 1) with an empty-state cell. Also true when no
     * empty-state cells exist at all, so an empty set never blocks.
     */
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
                // Counts only non-matching empty-state cells. Once a match breaks the loop, the
                // count no longer matters.
                j++;
            }

        if(j <= 0)
            flag = true;
        return flag;
    }

    /**
     * Searches backwards from lastSlot for the newest empty-state cell. Its owner (row 8) must be
     * neither the current page nor emptyState. With no such cell, or t < 0, the result is false.
     */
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
        // Card t must outweigh the found cell. It then qualifies by sharing row 0 with that cell,
        // or with the cursor card.
        if(i >= 0 && t >= 0 && weightOf(t) > weightOf(i))
            if(cellGrid[0][i] == cellGrid[0][t])
                flag = true;
            else
            if(cellGrid[0][t] == cellGrid[0][cursorRow])
                flag = true;
        return flag;
    }

    /**
     * Stops vibration only after the session has been committed. Any failure from the vibration
     * call is swallowed.
     */
    public static void flushPending()
    {
        if(Resources.vibrationOn && sessionCommitted)
            try
            {
                Vibration.stop();
            }
            catch(Exception ignored) { }
    }

    /**
     * Does nothing on Nokia S60. Otherwise it sends at most one 36 ms pulse per pending request,
     * and clears the request even when the pulse is throttled.
     */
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
                    // Blocks the next pulse for the pulse length plus 33 ms, so 69 ms from now.
                    nextFlushTime = System.currentTimeMillis() + 36 + 33L;
                }
                catch(Exception ignored) { }
            wasFlushed = false;
            clicked = false;
            needsFlush = false;
        }
    }

    /**
     * The array is sized from cellCounts[t]. If fewer slots actually hold kind t, the tail stays
     * 0, which is also a valid slot index. Slot indices are bytes, so cellCount must stay below
     * 128.
     */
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

    /**
     * Two passes: the first counts empty-state cells so the second can fill an array of exactly
     * that size.
     */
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

    /**
     * Draws one frame from the piece atlas, positioned with the continue-image frame table.
     */
    private final void drawTileSprite(Graphics g, int id, int x, int y, int anchor)
    {
        drawSpriteFrame(g, pieceImages, loadContinueImages, id, x, y, anchor);
    }

    /**
     * Lays out and draws every pile, storing each card's screen position in rows 4 and 5 of
     * cellGrid. Hit tests and later drawing read these rows, so every card of a drawn kind gets a
     * position, even one that is not painted.
     */
    private final void drawBoard(Graphics g)
    {
        int margin = panelGap + 3;
        // The right pile occupies a single gap's width left of the last cell column, inset by the
        // margin.
        int rightStart = screenWidth - this.cellWidth - this.cellGap - margin - 2;
        int rightEnd = screenWidth - this.cellWidth - margin - 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        int rightSpan = rightEnd - rightStart;
        int rightCount = cellCounts[4];
        int step = 2;
        int x = rightStart;
        int bottomY = screenHeight - footerHeight - this.cellHeight - 3;
        boolean drawCached = true;
        // The cursor card is drawn first, at full width, when it lies in pile 4 or the data is
        // ready. It then takes one cellGap of space out of the pile.
        if(cursorRow >= 0 && hasPending && (cellGrid[2][cursorRow] == 4 || dataReady))
        {
            if(cellGrid[2][cursorRow] == 4)
            {
                drawCached = false;
                drawTile(g, cursorRow, x, bottomY);
                cellGrid[4][cursorRow] = x;
                cellGrid[5][cursorRow] = bottomY;
            }
            if(autoPlace && cachedIcon == null)
            {
                cachedIcon = buildTileImage(cursorRow);
                cachedX = x;
            }
            x += this.cellGap;
            rightCount--;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 20 is TOP|LEFT. The cached image shows only while the hand or pile 4 still holds
        // cards.
        if(drawCached && cachedIcon != null && (cellCounts[1] > 0 || cellCounts[4] > 0))
            g.drawImage(cachedIcon, cachedX, bottomY, 20);
        if(rightCount > 0)
        {
            // The fan step shrinks to fit the span but never goes below 2 px. Example: span 10
            // with 3 cards gives a step of 3, and span 10 with 8 cards is raised to 2.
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
                // Clipping each card to its step plus 3 px shows only an edge strip of the card
                // beneath. The last card, or one that would pass the end, is drawn unclipped.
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

            // Cards that did not fit are not drawn, but all of them are given the stack top
            // position.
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
        int textBottom = bottomY - 2 - (GameContext.font.getHeight() - GameContext.font.lineGap);
        int topY = margin;
        int leftStart = margin;
        // The left pile may extend to three eighths of the screen width. The narrow layout limits
        // it to one cell plus one gap.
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
            // The narrow layout always packs cards 2 px apart.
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
        // The stage hint arrow goes below the left pile. In compact mode, when the right pile or
        // pile 4 is non-empty, it goes to the pile's right instead.
        if(pauseOnStage && !flipped && hintTarget == leftPileKind && cellCounts[leftPileKind] > 0)
        {
            if(cellCounts[rightPileKind] <= 0 && cellCounts[4] <= 0 || !compact)
                drawSprite(g, 58, leftX + (this.cellWidth - cellData[2][58] >> 1), topY + this.cellHeight + hintGap + hintShift);
            else
                drawSprite(g, 61, leftX + this.cellWidth + hintGap + hintShift, topY + (this.cellHeight - cellData[3][61] >> 1));
        }
        // The far pile starts at five eighths of the width and is packed toward its right end, so
        // a short pile stays flush right.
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
            // Example: end 200, 4 cards, step 5. The start is pushed to 180 when it would
            // otherwise begin further left.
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
        // Score text is built from the unsigned code bytes as "a/b", with "/c" added in compact
        // mode.
        String score = (new StringBuffer()).append("").append(toUnsigned(codeBytes[0])).append("/").append(toUnsigned(codeBytes[1])).toString();
        int iconShift = 0;
        if(compact)
        {
            icons = (new int[] {
                76, 77, 78
            });
            score = (new StringBuffer()).append(score).append("/").append(toUnsigned(codeBytes[2])).toString();
            // In compact mode the text row moves below the piles and the hint sprite.
            topY += (this.cellHeight - (cellData[3][58] >> 1)) + 2 + cellData[3][58];
        } else
        {
            int overlap;
            // Pushes the row down when sprite 50 is taller than the current top, and shifts it
            // left by the same amount.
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
            // icons has 2 or 3 entries, so the divisor is never 0. The gap spreads the text width
            // across the icons, with a minimum of 1 px.
            if((gap = (textWidth - iconsWidth) / (icons.length - 1)) < 1)
                gap = 1;
            int rowWidth = iconsWidth + gap * (icons.length - 1);
            int blockWidth = rowWidth;
            if(rowWidth < textWidth)
                blockWidth = textWidth;
            int iconX;
            int textX = iconX = farEnd + this.cellWidth - blockWidth - iconShift;
            // The icon row and text are drawn only if they end above the pile-4 count label.
            // Otherwise textY keeps its default.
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
                textY = textTop + (GameContext.font.getHeight() - GameContext.font.lineGap);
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
            // Same layout as above, but icon widths come from frame 0 of the continue table and
            // the minimum gap is 2 px.
            if((gap = (textWidth - iconsWidth) / (iconCount - 1)) < 2)
                gap = 2;
            int rowWidth = iconsWidth + gap * (iconCount - 1);
            int blockWidth = rowWidth;
            if(rowWidth < textWidth)
                blockWidth = textWidth;
            int iconIds[] = layoutA;
            if(demoMode && !config.defaultLayout)
                iconIds = altOptionIds;
            if(loadContinueImages[3][0] + 2 + GameContext.font.getHeight() + 2 < labelTop)
            {
                int iconX = screenWidth - blockWidth;
                // In demo mode the block is moved left to leave room for the arrow image plus 2
                // px.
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
                textY = textTop + (GameContext.font.getHeight() - GameContext.font.lineGap);
            }
        }
        // Midpoint between the bottom of the score text and the top of the pile-4 label.
        centerY = (textBottom - textY >> 1) + textY;
        int handLeft = 2;
        int handRight = screenWidth - this.cellWidth - 2;
        int minStep = this.cellGap;
        // Wide cells reserve a cell-wide margin at each side of the hand and never let cards
        // overlap by more than their width.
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
        // With pointer support, drawHandScrolling draws the hand. The overflow flags stay cleared
        // here for it to set.
        if(handCount > 0 && hasPointerSupport)
        {
            drawHandScrolling(g);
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
            // When cards must overlap less than the span allows, spacing is fixed at minStep and
            // the hand becomes scrollable.
            if(handStep < minStep)
            {
                handStep = minStep;
                // keep an odd number of slots so the hand stays centred
                if(this.cellWidth + handStep * (slots - 1) > screenWidth - this.cellWidth - edge - edge && 2 * (slots >> 1) != slots)
                    slots++;
            }
            // scrollOffset is in fixed point. Example: offset 8, step 12, shift 2 gives a 24 px
            // scroll.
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
                // The selected card (index == cols) is raised or lowered by 2 px on page 1,
                // depending on whether the cursor moved.
                if(index == cols)
                {
                    selectedIndex = slot;
                    if(currentPageIndex == 1)
                        if(cursorMoved)
                            rowY -= 2;
                        else
                            rowY += 2;
                }
                // Only cards wholly inside the edges are drawn normally and can be touched.
                // Hovering or pressing moves the selection there.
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
                        // maxRight and minLeft track the painted extent, and the clip for overflow
                        // cards is built from them.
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
                    if(isPointerOver(cellX, rowY, this.cellWidth, this.cellHeight) && index != cols)
                    {
                        cols = index;
                        inputTime = System.currentTimeMillis();
                        cursorMoved = true;
                        selectionChanged = true;
                        onSelectionMoved();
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
                            onSelectionMoved();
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
                    // Records on which side the selected card went off screen, so the hand can
                    // scroll toward it.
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

            // With no selected card off screen, room at one end plus cards hidden only at the
            // other end still sets the scroll flag for that side.
            if(drawnLeft >= 0 && drawnRight >= 0 && !hasLeftOverflow && !flagB)
            {
                if(drawnLeft >= edge + handStep && !hasLeftItems && hasRightItems)
                    flagB = true;
                if(drawnRight <= screenWidth - this.cellWidth - edge - handStep && !hasRightItems && hasLeftItems)
                    hasLeftOverflow = true;
            }
            // A press on a card queues action 53. Presses on the empty areas left or right of the
            // visible cards queue 52 and 54.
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
        // Empty-state cards are drawn at positions stored earlier. Only those with row 3 also
        // equal to emptyState are face-up and touchable.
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
                        // A tap is accepted only on page 1 with no action pending. It starts
                        // action 50 with the bonus, or 56 without, and locks input.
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

    /**
     * Draws frame idx cut from atlas image params[6] at offset (params[0], params[1]). The frame
     * size is params[2] x params[3], shifted by params[4] and params[5].
     */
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
            // These are the MIDP anchor bits: 8 RIGHT, 32 BOTTOM, 1 HCENTER, 2 VCENTER.
            if((align & 8) != 0)  x -= params[2][idx];
            if((align & 32) != 0) y -= params[3][idx];
            if((align & 1) != 0)  x -= params[2][idx] >> 1;
            if((align & 2) != 0)  y -= params[3][idx] >> 1;
            x += params[4][idx]; y += params[5][idx];
            int w = params[2][idx]; int h = params[3][idx];
            int cx = x; int cy = y;
            // Crops the frame to the caller's clip so that setClip below can never widen it.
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
}
