import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	private final void processMove(int moveDirection) {
		if (!demoMode || forced) {
			if (demoMode && moveDirection != 1) {
				return;
			} else {
				// Divisor is at least 1 so the grid size division below can never divide by zero,
				// even when the level is 0 or negative.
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
				// Input is ignored while blocks are still moving, but only after gridSize has been
				// recomputed for this move.
				if (isAnimating()) {
					return;
				}
				// Demo mode accepts only direction 1 and then acts for whichever side is current.
				if (moveDirection == currentPageIndex || demoMode) {
					if (currentPageIndex == difficultyLevel && !demoMode) {
						i = 1;
						if (hasBonus) {
							if (canPlaceUnit()) {
								movedStone = placeBestUnit();
							}
							if (!movedStone) {
								// When no unit can be placed, play passes to the other side once:
								// bonus2 records the first side that passed, and the previous
								// bestScore becomes the difficulty level.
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
							if (!isOver && !advanceFlag) {
								movedStone = autoMove();
							}
							if (!movedStone) {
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
					// A cell can only be dropped while it is at rest, i.e. its current kind (row
					// 2) equals its target kind (row 3) and matches the move direction.
					if (currentPageIndex == bestScore && i == 0 && cellCounts[moveDirection] > 0 && selectedIndex >= 0
							&& selectedIndex < cellCount) {
						if (cellGrid[2][selectedIndex] == cellGrid[3][selectedIndex]
								&& cellGrid[2][selectedIndex] == moveDirection) {
							i = 1;
							if (hasBonus) {
								if (canPlaceUnit() && isFirstOfKind(selectedIndex)) {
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
					if (movedStone) {
						if (currentPageIndex == 1 && hasBonus && continueTurn) {
							flipped2 = true;
							bonus++;
						} else {
							if (hasBonus) {
								sendTurnUpdate();
							} else {
								// Without a bonus each move uses up one bonus count; the turn
								// update is only sent once the count reaches zero, and the count
								// is then held at 0.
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
					tryRetreat();
				}
			}
		}
	}

	private final void initLevel(boolean alwaysShowIntro) {
		panelGap = 3;
		if (screenWidth >= 240) {
			panelGap = 5;
		}

		if (Resources.level < 1) {
			Resources.level = 1;
		}

		infoLines = null;
		if (labels != null && labels.length > 0) {
			int i = 0;
			int interval = 0;
			int n = 0;

			// Trims trailing labels that are null or at most three characters, so i counts only
			// the usable tip lines; if none qualify i ends at 0 and the modulo below divides by
			// zero.
			for (i = labels.length; i > 0 && (labels[i - 1] == null || labels[i - 1].length() <= 3); i--) {
			}

			// Picks a random tip line that has not been shown yet
			while (++n < 128) {
				// Java's % keeps the sign of the dividend, so nextInt() % i lies in (-i, i);
				// Math.abs maps it into 0..i-1. The clamp catches Math.abs(Integer.MIN_VALUE),
				// which stays negative, and keeps the index below i.
				if ((interval = Math.abs(random.nextInt() % i)) > i - 1) {
					interval = i - 1;
				}

				// After 100 tries every tip is likely shown already, so the shown flags are
				// cleared and later tries can succeed; the loop still stops at 128 tries and uses
				// the last index drawn.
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

			infoLines = Resources.text.wrap(labels[interval], GameContext.font,
					screenWidth - GameContext.font.stringWidth("   "), true);
		}

		if (demoMode || !isFirstLevel()) {
			infoLines = new String[] { "" };
		}

		counterA = 0;
		needsRepaint = true;
		inputLocked = false;
		if (compact) {
			bestStage = rowCount;
		} else {
			bestStage = screenMode;
		}

		// dirX values of 16 and above are folded back by 16 before they scale the grid size.
		int m = dirX;
		if (m >= 16) {
			m -= 16;
		}

		int n = Resources.level;
		if (GameContext.useCustomLevel) {
			n = moveCount;
		}

		if (demoMode) {
			n = 1;
		}

		if (!compact) {
			// Grid size grows 18 per level and 20 per dirX step; e.g. level 3 with m = 2 gives -24
			// + 36 + 40 = 52 in full layout, or 68 in compact layout.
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
		// Delay shrinks linearly with level and is floored at 7; e.g. level 1 of 9 gives 87*8/9 =
		// 77, and level 9 or higher gives 0 or less, which is raised to 7.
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
		bufferPos2 = 0;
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
		m_GridBackground = null;
		lastMoveTime = System.currentTimeMillis() + 999;
		Resources.reset();
		blocked = true;
		hasPending = false;
		cols = 0;
		cursorMoved = false;
		cellCounts = new int[rowCount3];
		currentSlot = -1;
		hasBonus = true;
		currentPageIndex = 0;
		turnStartTime = 0;
		moveCount2 = 6;
		moveStep = 1;
		resetLayout();
		animFrame = 0;
		// Cached frames are only dropped when the level changes or none are loaded, so replaying a
		// level reuses them.
		if (n != loadedLevel || frames == null) {
			collectGarbage();
			backgroundImage = null;
			loadedLevel = n;
		}

		loadMetrics();
		cellWidth = cellData[2][0];
		cellHeight = cellData[3][0];
		cellGap = cellWidth / 2;
		arrowOffsetX = cellHeight / 2;
		baseX = screenWidth - cellWidth;
		baseY = frameCounter - cellHeight;
		cellGrid = new int[rowCount3][cellCount];
		setupGrid();
		resetTimer();
		if (alwaysShowIntro) {
			byte[] buf = Resources.saveBuffer;
			if (demoMode) {
				buf = saveData;
			}

			int offset = 0;
			if (compact) {
				offset = 1024;
			}

			// Clears bit 0 and bit 7 of the flag byte at offset 8, keeping bits 1 to 6; the
			// compact layout keeps its save area 1024 bytes further into the buffer.
			buf[8 + offset] = (byte) (buf[8 + offset] & 0b01111110);
		}

		loadState();

		try {
			if (talkTexts == null) {
				backgroundImage = null;
				talkTexts = Resources.text.loadTable("tlk");
			}

			if (talkShown == null) {
				talkShown = new boolean[talkTexts.length];
			}
		} catch (Exception e) {
		}

		if (talkTexts == null || talkTexts.length <= 1) {
			s_menumax[4] = true;
			soundOn = false;
		}

		if (backgroundImage == null && useStageImages) {
			collectGarbage();
		}

		loadGraphics();
		loadMetrics();
		layoutBoard();
		if (m_BottomImage == null) {
			try {
				m_BottomImage = Image.createImage("/ar.png");
			} catch (Exception e) {
			}
		}

		int i = 0;
		// Lifts frameCounter so the board image from cellData row 3 plus 4 pixels fits above the
		// screen bottom.
		if (cellData[3][i] + 4 < screenHeight - frameCounter) {
			frameCounter = screenHeight - (cellData[3][i] + 4);
		}

		pauseOnStage = !blocked;
		currentPage = currentPageIndex;
		if (!hasBonus) {
			currentPageIndex = difficultyLevel;
		} else if (bonus2 > 0) {
			currentPage = bonus2;
		}

		int level = n;
		if (launchCount > 0) {
			level = launchCount;
		}

		alignAnimation(level);
		collectGarbage();
		menuImages = null;
		backgroundImage = null;
		restart();
		if (demoMode && config.hostReady && canPause) {
			syncSettings();
		}

		if (demoMode) {
			updateOnlineState();
		}

		if (demoMode) {
			isRepainting = true;
			runGameLoop();
			isRepainting = false;
			if (config.connected && exitRequested) {
				loadLevel();
			} else {
				openMenu();
				return;
			}
		}

		if (demoMode) {
			updateOnlineState();
		}

		// Plays the intro until the tick counter passes totalTicks; the tip screen that follows
		// then stays up until a key or a drag release over the whole screen.
		while (currentTick <= totalTicks) {
			waitForFrame();
			repaintScreen();
		}

		counterA = 0;
		needsRepaint = true;
		inputLocked = false;
		if (infoLines != null && infoLines.length > 0) {
			currentTick = totalTicks;
			waitForFrame();
		}

		while (infoLines != null && infoLines.length > 0) {
			try {
				Thread.sleep(33);
			} catch (Exception e) {
			}

			handleTouchInput();
			if (counterA != 0 || isDragReleasedIn(0, 0, screenWidth, screenHeight)) {
				break;
			}

			// In demo mode a lost connection ends the wait on the tip screen and goes back to the
			// menu.
			if (demoMode && !config.connected) {
				openMenu();
				return;
			}

			repaintScreen();
			currentTick = totalTicks;
			waitForFrame();
		}

		counterA = 0;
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

		prepareRound();
		startRound();
		messageState = 1;
		setMessage(-1);
		counterA = 0;
		clearKeys();
		resetInput();
		canDraw = true;
		canInteract = true;
		// Turn timing starts from the end of the intro, so time spent on the tip screen and intro
		// animation is not charged to the first turn.
		lastFrameTime = System.currentTimeMillis();
		lastTickTime = lastFrameTime;
		turnStartTime = lastFrameTime;
		lifeCount = 0;
		started = true;
		if (demoMode) {
			if (config != null) {
				Resources.saveBuffer[15] = (byte) config.mode;
			}

			sendRequest(59, 0, 0, 0);
		}
	}

	private final void openMenu() {
		effectImages = null;
		menuImages = null;
		backgroundImage = null;
		collectGarbage();
		if (config != null && config.connected) {
			stopGame();
		}

		if (isReady) {
			stopGame2();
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

	private final void animateMoves() {
		// With no blocks of the empty kind there is nothing to slide, so the animation ends at
		// once.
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
			// If any block of the empty kind is still sliding, blocks whose previous kind (row 8)
			// is 4 wait this frame, so those groups move after the others.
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

			// Each step moves at most dBx pixels per axis, so a block reaches its target (rows 6
			// and 7) over several frames and stops exactly on it.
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
			// The kind change and the count move from old kind to new kind happen only when the
			// block arrives, so cellCounts matches the kinds shown on screen.
			if (cellGrid[4][i] == cellGrid[6][i] && cellGrid[5][i] == cellGrid[7][i]) {
				int oldKind = cellGrid[2][i];
				cellGrid[2][i] = cellGrid[3][i];
				if (oldKind != cellGrid[2][i]) {
					cellCounts[oldKind]--;
					cellCounts[cellGrid[2][i]]++;
					resetRound();
				}

				if (cellGrid[3][i] == emptyState) {
					reportEvent(0);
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

	private final void updateBlinkSlow() {
		long now = System.currentTimeMillis();
		// Toggles about every 533 ms; each toggle that turns the arrow on counts one lifeCount
		// tick.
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

	private final void updateBlinkFast() {
		long now = System.currentTimeMillis();
		// Fast blink toggles about every 133 ms.
		if (now < fastBlinkTime + 133) {
			return;
		} else {
			fastBlinkTime = now;
			fastBlink = !fastBlink;
		}
	}

	public static final void submitRandomScore() {
		try {
			// The score is a random value in 0..15; any failure, including an unset game, is
			// ignored.
			submitScore(Math.abs(NET_Lizard.game.random.nextInt() % 16));
		} catch (Exception e) {
		}
	}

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

	private final void dropBlock(int index) {
		if (demoMode) {
			sendRequest(48, cellGrid[0][index], cellGrid[1][index], 0);
		}

		placeBlock(index);
	}

	private final void placeAt(int x, int y) {
		int index = findEntry(x, y);
		placeBlock(index);
	}

	private final void placeBlock(int index) {
		// Rows 8 and 9 record the old kind and mark the slot as empty before the counts shift, so
		// cellCounts always adds up to the same total.
		cellGrid[9][index] = emptyState;
		int sgn = arrowOffsetX;
		int oldKind = cellGrid[2][index];
		cellCounts[oldKind]--;
		cellCounts[emptyState]++;
		cellGrid[8][index] = oldKind;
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

				// Row step is 1.5 cell heights plus a margin of one eighth of a cell plus 1; e.g.
				// cellHeight 16 gives margin 3 and rowStep 27.
				int margin = (cellHeight >> 3) + 1;
				int rowStep = cellHeight + (cellHeight >> 1) + margin;
				int shift = -rowStep;
				int shiftedFirst = firstY + shift;
				int shiftedLast = lastY + shift;
				// Placed blocks move up one row step, but the shift is clamped so the highest
				// stays below labelY and the lowest stays above boardBottom.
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

		// Bubbles the placed block past later empty blocks, so empty blocks stay in placement
		// order at the end of the grid.
		for (int i = index; i < cellCount; i++) {
			if (cellGrid[2][i] == emptyState && cellGrid[3][i] == emptyState && i > index) {
				swapColumns(index, i);
				index = i;
			}
		}
	}

	public static final String getEntryName(int i) {
		String s = null;
		try {
			// Entry names are stored one row after the given index; names of length one or less, a
			// missing row and errors all fall back to texts[14][0], and the result is null if that
			// fails too.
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

	public final int getLineHeight() {
		try {
			// Uses the metric from cellData only when it is taller than the font; otherwise a
			// fixed 10 is returned.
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

	private static boolean isDemoMode() {
		if (!hasNoStrip && !demoMode) {
			return false;
		} else {
			return true;
		}
	}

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

	private final void finishTurn(int targetState) {
		// In demo mode a turn is only finished when forced, and the peer is told the target state
		// after the local commit.
		if (demoMode && !forced) {
			return;
		}

		commitMoves(targetState);
		if (demoMode) {
			sendRequest(51, targetState, 0, 0);
		}
	}

	private final void commitMoves(int targetState) {
		// Commits only when the target state is the side currently to move.
		if (targetState != currentPageIndex) {
			return;
		}

		for (int i = 0; i < cellCount; i++) {
			if (cellGrid[2][i] == emptyState && cellGrid[3][i] == emptyState) {
				moveItem(0, i);
			}
		}

		resetLayout();
		spawnWave(true);
		hasBonus = true;
		if (hasMenu) {
			helpPending = true;
		}

		finishCommit();
	}

	private final void resetSelection() {
		activateState(1);
		bonus = 0;
		isOver = false;
		advanceFlag = false;
	}

	public final void paint(Graphics g) {
		if (isInitialized) {
			return;
		}

		try {
			// Buffering is chosen once: an off-screen image is used only on Nokia S60 devices
			// without native double buffering; 20 means TOP | LEFT anchoring.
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

	private void renderFrame(Graphics g) {
		paintFrame(g);
		lastPageIndex = currentPageIndex;
		resetFlags();
		if (demoMode) {
			try {
				drawHud(g, GameContext.font);
			} catch (Exception e) {
			}
		}
	}
	public static GameConfig config;
	public static final int DEFAULT_VALUE = 0;
	public int screenHeight;
	public int screenWidth;
	public int itemCount;
	public static boolean isActive;
	public static int currentPage;
	public int bufferPos2;
	public String[] labels;
	public boolean[] labelShown;
	public static String[][] texts;
	public boolean needsUpdate;
	public Image m_BottomImage;
	public long startTime2;
	public long frameStartTime;
	public static boolean paused;
	public int cursorRow;
	public int cursorCol;
	public static byte[] saveData;
	public byte[] levelBuffer;
	public boolean isLoaded;
	public boolean hasImage;
	public byte[][] cellData;
	public boolean needsRedraw;
	public static byte[] buffer;
	public boolean requestPending;
	public boolean active;
	public boolean confirmPending;
	public static int firstUnmatched;
	public static int dataLimit;
	public short[][] loadContinueImages;
	public int selectedIndex;
	public boolean moveRight;
	public int moveCount;
	public static byte dirX;
	public static boolean soundOn;
	public Image m_GridBackground;
	public boolean autoPlay;
	public boolean hasSave;
	public boolean bossMode;
	public String[] menuLabels;
	public String[] extraLines;
	public boolean busy;
	public int introStep;
	public boolean hasMenu;
	public boolean helpPending;
	public static int rowCount;
	public static int difficultyLevel;
	public static int bestStage;
	public static int screenMode;
	public long pauseTime;
	public int animStep;
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	public int menuCursor;
	public int panelIndex;
	public boolean actionPending;
	public Graphics graphics;
	public int speedDelay;
	public boolean canInteract;
	public static int lastKey;
	public boolean forced;
	public Image backgroundImage;
	public int animFrame;
	public int frameCounter;
	public Image img;
	public Image introImage;
	public Image iconImage;
	public boolean enabled;
	public static boolean firstRun;
	public boolean roundOver;
	public Image[] menuImages;
	public int speed;
	public boolean dirty;
	public static int messageState;
	public int cols;
	public int cellCount;
	public int rowCount3;
	public int counterA;
	public int currentSlot;
	public boolean hasPending;
	public boolean needsRepaint;
	public boolean inputLocked;
	public boolean hasLeftItems;
	public boolean hasRightItems;
	public int scrollOffset;
	public boolean cursorMoved;
	public int[] cellCounts;
	public int bonus;
	public int bufferPos;
	public static int maxLevel;
	public static String[][] nameTable;
	public String[] infoLines;
	public boolean bonusPending;
	public boolean continueTurn;
	public int[][] cellGrid;
	public static boolean isOnlineMode;
	public GameContext helper;
	public static boolean hidden;
	public boolean canPause;
	public static boolean demoMode;
	private Random random;
	public int currentTick;
	public int totalTicks;
	public static int launchCount;
	public int lifeCount;
	public boolean isOver;
	public static boolean hasNoStrip;
	public static boolean[] s_menumax;
	public Image[] frames;
	public static boolean painted;
	public int loadedLevel;
	public static String statusText;
	public int pendingScore;
	public static int bestScore;
	public int gridSize;
	public int baseGridSize;
	public static boolean pointerActive;
	public static boolean pointerDragging;
	public static boolean pointerReleased;
	public boolean hasBonus;
	public int panelGap;
	public boolean animating;
	public int currentPageIndex;
	public int lastPageIndex;
	public static int minVisible;
	public boolean toolPending;
	public boolean canDraw;
	public boolean saving;
	public boolean isRepainting;
	public static boolean autoDeactivate;
	public int bonus2;
	public boolean isReady;
	public Image offscreenImage;
	public int bufferMode;
	public static int difficulty;
	public static int hideCount;
	public int cellHeight;
	public int arrowOffsetX;
	public int cellWidth;
	public int cellGap;
	public int moveCount2;
	public int moveStep;
	public boolean blocked;
	public boolean exitRequested;
	public boolean started;
	public long lastFrameTime;
	public static boolean isInitialized;
	public long turnStartTime;
	public static int emptyState;
	public Image[] effectImages;
	public Image highlightImage;
	public long lastTickTime;
	public long introTime;
	public static boolean compact;
	public static String[][] talkTexts;
	public static boolean[] talkShown;
	public long lastMoveTime;
	public boolean pauseOnStage;
	public boolean showArrow;
	public boolean fastBlink;
	public boolean flipped2;
	public boolean advanceFlag;
	public boolean skipTutorial;
	public boolean[] stageFlags;
	public long slowBlinkTime;
	public long fastBlinkTime;
	public int baseX;
	public int exitX;
	public int prevPrevIndex;
	public int targetIndex;
	public int fadeOffset;
	public int boardBottom;
	public int baseY;
	public int labelY;
	public int targetY;
	public int rowStartY;
	public int fadeStep;
	public boolean useStageImages;
	public boolean firstFrame;
}
