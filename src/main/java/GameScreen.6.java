import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   public static GameConfig config;
   public static final int LAYOUT;
   public static final int VARIANT;
   public int screenHeight;
   public int originX;
   public int originY;
   public int screenWidth;
   public int layoutWidth;
   public static boolean soundEnabled;
   public static int volume;
   public int bufferPos2;
   public boolean[] keyStates;
   public static String[][] labels;
   public boolean cursorVisible;
   public Image splashImage;
   public long frameTime;
   public String[] menuItems;
   public int menuIndex;
   public int menuSize;
   public byte[] boardState;
   public static byte[] savedState;
   public byte[] moveBuffer;
   public boolean loaded;
   public boolean clearBackground;
   public byte[][] spriteMetrics;
   public boolean menuShown;
   public boolean hudPainted;
   public static int roundNumber;
   public boolean paused;
   public int tickCount;
   public boolean animating;
   public boolean autoPlay;
   public boolean hasSave;
   public boolean bossMode;
   public String[] helpLines;
   public boolean hasMenu;
   public boolean helpPending;
   public static int itemKindA;
   public static int activePlayer;
   public static int playerCount;
   public static int itemKindB;
   public long startTime;
   public int flashFill;
   public int scrollX;
   public int scrollY;
   public int scrollMax;
   public int touchX;
   public int touchY;
   public boolean touchActive;
   public int cursorIndex;
   public int bgBlue;
   public int bgGreen;
   public int bgRed;
   public boolean actionPending;
   public int switchLimit;
   public boolean hideHud;
   public static boolean blockSave;
   public static boolean blockLoad;
   public Image panelImage;
   public int animPage;
   public int minFooter;
   public static boolean translucentPanel;
   public Image[] pieceImages;
   public int turnCount;
   public static int hudRows;
   public int pieceTotal;
   public int actionCode;
   public int selectedPiece;
   public boolean selectionLocked;
   public int[] cellCounts;
   public int bufferPos;
   public static int bestStage;
   public static byte flagA;
   public boolean skipC;
   public int[][] cellGrid;
   public static boolean isOnlineMode;
   public GameContext helper;
   public static boolean suppressHints;
   public static boolean demoMode;
   public static String nameLeft;
   public boolean locked;
   public static String hintText;
   public static int turnOwner;
   public int attackBias;
   public boolean switchAllowed;
   public boolean pendingMessage;
   public boolean turnActive;
   public static int switchChance;
   public static byte[] defeats;
   public static byte lossesTotal;
   public static byte winsTotal;
   public int hudPadding;
   public boolean refilled;
   public int turnPlayer;
   public boolean toolPending;
   public boolean canDraw;
   public boolean saving;
   public boolean isRepainting;
   public int savedTurn;
   public boolean isReady;
   public boolean spawnVisible;
   public Image cornerIcons;
   public long spawnTime;
   public static int hideCount;
   public int moveCount2;
   public static boolean isInitialized;
   public boolean pendingSplash;
   public static int focusKind;
   public Image cachedImage;
   public long resultTime;
   public static boolean pointerUsed;
   public boolean touched;
   public static boolean compact;
   public long lastCheckTime;
   public int footerHeight;
   public boolean skipA;
   public static byte mode;
   public boolean[] flags;
   public int fadeOffset;
   public int dividerY;
   public int iconRow;
   public boolean drawPanel;

   /**
    * Dibuja todos los elementos del canvas
    *
    */
   private void paintFrame(final Graphics graphics) {
      try {
         if (isInitialized) {
            return;
         }
         if (drawOrientationWarning(graphics, 0, GameContext.font)) {
            return;
         }
         if (GameEngine.paint(graphics)) {
            return;
         }
         if (PadHandler.paint(graphics)) {
            return;
         }
         if (flashFill >= 0) {
            graphics.setColor(flashFill);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
         }
         if (pendingSplash || pendingMessage) {

            try {
               if (pendingSplash) {
                  GameContext.drawSplash(graphics);
               }
               if (pendingMessage) {
                  GameContext.drawMessage(graphics, labels[1][8], false);
               }
            } catch (Exception e) {}

            pendingSplash = false;
            pendingMessage = false;

            // During a repaint request the frame continues after the message so the loading bar is
            // drawn in the same pass.
            if (!isRepainting) {
               return;
            }
         }
         if (isOnlineMode) {
            try {
               helper.paintOnline(graphics);
               return;
            } catch (Exception e) {
               return;
            }
         }
         if (animating) {
            return;
         }

         if (isRepainting) {
            drawLoadingBar(graphics);
            return;
         }

         if (canDraw) {
            paintHud(graphics);
         }
         if (menuShown) {
            paintMenu(graphics);
         }
         if (autoPlay) {
            drawIntro(graphics);
         }
         if (hasSave) {
            markBusy();
         }
         if (bossMode) {
            clipToBounds(graphics);
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         if (cachedImage != null) {
            // The image is drawn centred, and X and Y give the same top-left corner for the
            // release hit test.
            final int X = (screenWidth - cachedImage.getWidth()) >> 1;
            final int Y = (screenHeight - cachedImage.getHeight()) >> 1;
            graphics.drawImage(cachedImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (isDragReleasedIn(X, Y, cachedImage.getWidth(), cachedImage.getHeight())) {
               handleAction(53);
            }
         }

         // Icono de 15x15 en la esquina sobre el pie
         final int X = screenWidth - 15;
         final int Y = screenHeight - footerHeight - GameContext.font.lineHeight() - 1 - 15;
         try {
            graphics.setClip(X, Y, 15, 15);
            // cornerIcons is a sheet of 15x15 cells; fadeOffset picks the column and iconRow the
            // row, both counted from 1.
            graphics.drawImage(cornerIcons, X - ((fadeOffset - 1) * 15), Y - ((iconRow - 1) * 15), Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {}
         graphics.setClip(0, 0, screenWidth, screenHeight);
         return;
      } catch (Exception e) {
         return;
      }
   }

   private void requestRepaint() {
      pendingMessage = true;
      repaint();
      serviceRepaints();
   }

   private final boolean trySwitchTurn() {
      if (turnPlayer == 1 && turnActive) {
         // switchChance is a percentage; a roll at or above it keeps the current turn.
         if (randomPercent() >= switchChance) {
            return false;
         }
         int opponent;
         // The opponent is whichever of itemKindB and itemKindA is not the active player.
         if ((opponent = itemKindB) == activePlayer) {
            opponent = itemKindA;
         }
         if (activePlayer != 1 && turnOwner == 1 && !locked && canPlayerMove(opponent) && switchAllowed) {
            // switchAllowed is cleared before the second roll, so a failed roll still spends the
            // one chance to switch.
            switchAllowed = false;
            if (randomPercent() < switchLimit) {
               // savedTurn keeps the first interrupted turn player; later switches do not
               // overwrite it while it is positive.
               if (savedTurn <= 0) {
                  savedTurn = turnPlayer;
               }
               turnOwner = activePlayer;
               activePlayer = opponent;
               turnPlayer = activePlayer;
               turnActive = true;
               return true;
            }
         }
      }
      return false;
   }

   private final boolean tryComputerMove() {
      boolean moved = false;
      int best = -1;
      int bestScore = 100;
      byte[] forced;
      int forcedCount;
      final boolean restricted = (forcedCount = (forced = forcedPieces()).length) > 0;
      int opponent;
      if ((opponent = itemKindB) == activePlayer) {
         opponent = itemKindA;
      }
      final byte[] ownerPieces = piecesOf(turnOwner);
      final byte[] playerPieces = piecesOf(1);
      // Aggression drops by two per player piece and one per kind-4 piece; with attackBias 0, 3
      // player pieces and 4 kind-4 pieces it is 36 - 6 - 4 = 26.
      final int aggression = attackBias + 36 - cellCounts[1] * 2 - cellCounts[4];
      int safeChance;
      if ((safeChance = switchChance) < aggression) {
         safeChance = aggression;
      }
      int focus;
      // Focus is clamped at zero so guardChance never turns negative through this factor.
      if ((focus = 18 - cellCounts[4] + cellCounts[focusKind]) < 0) {
         focus = 0;
      }
      int guardChance;
      // guardChance scales aggression by focus/18 and is capped at aggression; aggression 26 with
      // focus 9 gives 13.
      if ((guardChance = aggression * focus / 18) > aggression) {
         guardChance = aggression;
      }
      if (!compact && isFirstLevel()) {
         // Outside compact mode on the first level, level 10 keeps guardChance unchanged (30/30);
         // lower levels reduce it.
         guardChance = guardChance * (20 + Resources.level) / 30;
      }
      if (compact) {
         // In compact mode level 12 doubles guardChance (32/16); percentages above 100 make the
         // guard pass certain.
         guardChance = guardChance * (20 + Resources.level) / 16;
      }
      boolean guard = turnOwner == 1 && aggression > 0 && randomPercent() < guardChance;
      if (compact && turnOwner != 1 && activePlayer != 1 && aggression > 0 && randomPercent() < guardChance) {
         guard = true;
      }
      int firstPass = 0;
      if (guard) {
         firstPass = -1;
      }
      final boolean safe = randomPercent() < safeChance;
      int checked = 0;
      // La pasada -1 descarta las piezas que quedarían expuestas
      for (int pass = firstPass; pass < 2; pass++) {
         for (int piece = 0; piece < pieceTotal; piece++) {
            if (isSelectable(piece, safe, true)) {
               if (pass < 0 && compact && turnOwner != 1 && activePlayer != 1) {
                  boolean blocked = false;
                  for (int n = 0; n < playerPieces.length; n++) {
                     if (cellGrid[1][playerPieces[n]] == cellGrid[1][piece] && (selectedPiece < 0 || cellGrid[0][selectedPiece] != cellGrid[0][playerPieces[n]])) {
                        blocked = true;
                        break;
                     }
                  }
                  if (blocked) {
                     continue;
                  }
               } else if (turnOwner == 1 && pass < 0) {
                  boolean blocked = false;
                  for (int n = 0; n < ownerPieces.length; n++) {
                     if (cellGrid[0][ownerPieces[n]] == cellGrid[0][piece] && cellGrid[1][ownerPieces[n]] > cellGrid[1][piece]) {
                        blocked = true;
                        break;
                     }
                  }
                  if (blocked) {
                     continue;
                  }
               }
               int score;
               // Lower scores are better; bestScore starts at 100, so a piece scoring 100 or more
               // is never chosen.
               if ((score = moveScore(piece)) < bestScore) {
                  boolean allowed = !restricted;
                  // When forcedPieces returns any entries, only pieces sharing a row with one of
                  // them may be chosen.
                  if (restricted) {
                     for (int n = 0; n < forcedCount; n++) {
                        if (cellGrid[1][forced[n]] == cellGrid[1][piece]) {
                           allowed = true;
                           break;
                        }
                     }
                  }
                  if (allowed) {
                     bestScore = score;
                     best = piece;
                  }
               }
            }
         }
         // After each pass the chosen piece is passed through resolveMove when it is not owned by
         // either current side, when no focus-kind pieces remain, or when it belongs to the turn
         // owner.
         if (best >= 0 && (cellGrid[2][best] != activePlayer && cellGrid[2][best] != opponent || cellCounts[focusKind] <= 0 || cellGrid[2][best] == turnOwner)) {
            best = resolveMove(best);
         }
         // The loop stops only when best is strictly positive, so a result of piece 0 still runs
         // the next pass and may be replaced.
         if (best > 0) {
            break;
         }
      }
      if (best >= 0) {
         // With more than one focus-kind piece left the move may be skipped by chance; a false
         // return means no move was made this call.
         if (cellCounts[focusKind] > 1) {
            int threshold = 30;
            try {
               if (turnOwner == 1) {
                  // For the turn owner the skip chance falls as the level nears bestStage;
                  // bestStage 10 at level 5 gives 32*5/10 - 1 = 15. A zero bestStage throws and
                  // leaves the threshold at 30.
                  threshold = 32 * (bestStage - Resources.level) / bestStage - 1;
               } else {
                  // For others the chance grows with focus-kind pieces and level and with the
                  // move's score, capped at 85.
                  threshold = (cellCounts[focusKind] + Resources.level - 2) * 32;
                  if ((threshold = threshold * moveScore(best) / 8) > 85) {
                     threshold = 85;
                  }
               }
            } catch (Exception e) {}
            if (randomPercent() < threshold) {
               return false;
            }
         }
         makeMove(best);
         moved = true;
      }
      return moved;
   }

   private final void loadOverlayImage() {
      cachedImage = null;
      try {
         cachedImage = renderTextImage(new String[]{labels[4][7]}, GameContext.font);
         return;
      } catch (Exception e) {
         return;
      }
   }

   private final void loadAlternateOverlayImage() {
      cachedImage = null;
      try {
         cachedImage = renderTextImage(new String[]{labels[4][6]}, GameContext.font);
         return;
      } catch (Exception e) {
         return;
      }
   }

   private static void popupHint(final int hint) {
      if (!Resources.hintsEnabled) {
         return;
      }
      // A hint shows only when hints are enabled, not suppressed and hideCount is zero.
      if (!suppressHints && hideCount == 0) {
         if (HintPopup.canvas == null) {
            // Repinta sin el modo en línea antes de enlazar el aviso
            final boolean online = isOnlineMode;
            isOnlineMode = false;
            NET_Lizard.screen.requestRepaint();
            isOnlineMode = online;
            HintPopup.attach(NET_Lizard.screen);
            if (HintPopup.content == null) {
               HintPopup.load();
            }
         }
         HintPopup.show(hint);
         return;
      }
   }

   public final void pointerDragged(final int x, final int y) {
      handlePointer(x, y, false, false, true);
   }

   public final void pointerPressed(final int x, final int y) {
      touched = true;
      handlePointer(x, y, true, false, false);
      pointerUsed = true;
   }

   public final void pointerReleased(final int x, final int y) {
      handlePointer(x, y, false, true, false);
   }

   private final void refillPieces(final boolean startWithActive) {
      refilled = true;
      int playerPieces = 0;
      int kindBPieces = 0;
      int kindAPieces = 0;
      for (int i = 0; i < pieceTotal; i++) {
         if (cellGrid[3][i] == 1) {
            playerPieces++;
         }
         if (cellGrid[3][i] == itemKindB) {
            kindBPieces++;
         }
         if (cellGrid[3][i] == itemKindA) {
            kindAPieces++;
         }
      }
      // Cada lado se completa hasta 6 piezas
      final int[] missing = {6 - playerPieces, 6 - kindBPieces, 6 - kindAPieces};
      int side = 0;
      // Refilling normally starts at side 0 (player 1); it starts at side 1 when requested and the
      // turn belongs to the active player.
      if (startWithActive && turnPlayer == activePlayer) {
         side = 1;
      }
      for (int round = 0; round < 3; round++) {
         final int count = missing[side];
         // Sides beyond playerCount are skipped, so with two players the third side gets no
         // pieces.
         if (side + 1 <= playerCount) {
            for (int n = 0; n < count; n++) {
               if (!demoMode || isLocalTurn()) {
                  spawnVisible = false;
                  spawnTime = System.currentTimeMillis();
                  int cell;
                  // findSpawnCell returning a negative value means no free cell; that piece is
                  // silently skipped and nothing is sent.
                  if ((cell = findSpawnCell(4, side + 1)) >= 0) {
                     placePiece(side + 1, cell);
                  }
                  // In demo mode each placed piece is also reported with its column and row so the
                  // other end can mirror it.
                  if (demoMode && cell >= 0) {
                     sendRequest(45, side + 1, cellGrid[0][cell], cellGrid[1][cell]);
                  }
               }
            }
         }
         if (++side > 2) {
            side = 0;
         }
      }
   }

   private final boolean canKeepPlaying() {
      boolean result = true;
      // On animation page 0 the game stops after five turns.
      if (animPage == 0 && turnCount >= 5) {
         result = false;
      }
      if (turnPlayer != 1 && !demoMode && turnCount >= maxTurns()) {
         result = false;
      }
      // The game cannot continue once the turn owner or the active player has no pieces left.
      if (cellCounts[turnOwner] <= 0 || cellCounts[activePlayer] <= 0) {
         result = false;
      }
      return result;
   }

   private final void paintHud(final Graphics graphics) {
      if (hasSave) {
         return;
      }
      if (animating) {
         return;
      }
      hudPainted = true;
      if (menuShown) {
         canDraw = false;
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (clearBackground) {
         graphics.setColor(bgRed, bgGreen, bgBlue);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
      }
      if (drawPanel) {
         try {
            graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {}
         // The footer is at least one sprite row plus padding, grows by 8 on screens 600 pixels or
         // taller and by one row per extra HUD row, and never ends above screenHeight - minFooter.
         int footer = spriteMetrics[3][0] + 8 + hudPadding + 2;
         if (screenHeight >= 600) {
            footer += 8;
         }
         if (hudRows > 1) {
            footer += (hudRows - 1) * spriteMetrics[3][0];
         }
         final int minimum = screenHeight - minFooter;
         if (footer < minimum) {
            footer = minimum;
         }
         footerHeight = footer;
         graphics.setColor(19, 150, 19);
         if (!isFirstLevel()) {
            graphics.setColor(0);
         }
         int stripHeight = 0;
         try {
            if ((stripHeight = screenHeight - panelImage.getHeight()) > 0) {
               graphics.fillRect(0, screenHeight - stripHeight, screenWidth, stripHeight);
            }
            // The footer height becomes the larger of the computed footer and the strip below the
            // panel image; if the panel image is missing the exception keeps the computed footer.
            if (footerHeight > stripHeight) {
               stripHeight = footerHeight;
            }
            footerHeight = stripHeight;
         } catch (Exception e) {}
         if (hideHud) {
            return;
         }
         if (translucentPanel) {
            BaseCanvas.fillShaded(graphics, 0, screenHeight - stripHeight, screenWidth, stripHeight, 0, 128);
         } else {
            fillBlended(graphics, 0, screenHeight - stripHeight, screenWidth, stripHeight, graphics.getColor(), 155);
         }
         if (panelImage == null) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
         }
      }
      if (hideHud) {
         return;
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (moveCount2 <= 0) {
         try {
            int leftIcon = 4;
            if (turnPlayer == itemKindB) {
               leftIcon++;
            }
            if (cellCounts[itemKindB] > 0) {
               drawSpriteAnchored(graphics, leftIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (compact) {
               int rightIcon = 7;
               if (turnPlayer == itemKindA) {
                  rightIcon++;
               }
               if (cellCounts[itemKindA] > 0) {
                  drawSpriteAnchored(graphics, rightIcon, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
               }
            }
         } catch (Exception e) {}
      }
      if (!translucentPanel) {
         graphics.setColor(87, 36, 36);
         graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
         graphics.drawRect(2, 2, screenWidth - 1 - 4, screenHeight - 1 - 4);
         int lineY;
         // Three divider lines are drawn at dividerTop, dividerTop+2 and, in a second colour,
         // dividerTop+1; dividerY keeps the middle one.
         final int dividerTop = lineY = screenHeight - footerHeight;
         graphics.drawLine(0, lineY, screenWidth, lineY);
         lineY += 2;
         graphics.drawLine(0, lineY, screenWidth, lineY);
         graphics.setColor(255, 247, 36);
         graphics.drawRect(1, 1, screenWidth - 1 - 2, screenHeight - 1 - 2);
         lineY--;
         graphics.drawLine(0, lineY, screenWidth, lineY);
         dividerY = lineY;
         try {
            int frameOffset = 0;
            // Esquinas, bordes y remates del marco
            drawSprite(graphics, 48, 0, 0);
            drawSprite(graphics, 53, 0 + spriteMetrics[2][48], 0);
            drawSprite(graphics, 49, 0, screenHeight - spriteMetrics[3][49]);
            drawSprite(graphics, 53, 0 + spriteMetrics[2][49], screenHeight - spriteMetrics[3][53]);
            drawSprite(graphics, 50, screenWidth - spriteMetrics[2][50], 0);
            drawSprite(graphics, 54, screenWidth - spriteMetrics[2][50] - spriteMetrics[2][54], 0);
            drawSprite(graphics, 51, screenWidth - spriteMetrics[2][51], screenHeight - spriteMetrics[3][51]);
            drawSprite(graphics, 54, screenWidth - spriteMetrics[2][51] - spriteMetrics[2][54], screenHeight - spriteMetrics[3][54]);
            // Side caps are centred on the divider; a 13-pixel cap is raised (13-3)/2 = 5 pixels.
            drawSprite(graphics, 55, 0, dividerTop - (spriteMetrics[3][55] - 3 >> 1));
            drawSprite(graphics, 53, 0 + spriteMetrics[2][55], dividerTop);
            drawSprite(graphics, 56, screenWidth - spriteMetrics[2][56], dividerTop - (spriteMetrics[3][56] - 3 >> 1));
            drawSprite(graphics, 54, screenWidth - spriteMetrics[2][56] - spriteMetrics[2][54], dividerTop);
            drawSprite(graphics, 52, screenWidth - spriteMetrics[2][52] >> 1, screenHeight - spriteMetrics[3][52]);
            graphics.setClip(0, 0, screenWidth, screenHeight);
         } catch (Exception e) {}
      }
      graphics.setColor(0, 150, 255);
      graphics.setColor(0);
      drawBoard(graphics);
      int rowOffset = 0;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawPieces(graphics);
      drawOverlay(graphics);
   }

   private final void setMessageOne(byte[] blockData) {
      nameLeft = shortsToString(bytesToShorts(blockData));
      storeProfile();
   }

   private final void setMessageTwo(byte[] blockData) {
      hintText = shortsToString(bytesToShorts(blockData));
      storeProfile();
   }

   private final void flushEvents() {

      int count = 3;

      // Up to three poll requests are sent, stopping early once saving starts; each drains the
      // command buffer with short sleeps.
      for (int i = 0; i < count && !saving && config.running; ++i) {
         sendRequest(33, 0, 0, 0);
         while (bufferPos2 > 0 && config.running) {
            bufferPos = 1;
            processCommands();
            try {
               Thread.sleep(3);
            } catch (final Exception e) {}
         }
      }

      if (saving && config.running) {
         requestRepaint();
      }

      // While saving, polling continues until saving is cleared or the game stops running.
      while (saving && config.running) {
         sendRequest(33, 0, 0, 0);
         while (bufferPos2 > 0 && config.running) {
            bufferPos = 1;
            processCommands();
            try {
               Thread.sleep(3);
            } catch (final Exception e) {}
         }
      }

   }

   private static int mirrorSide(int side) {
      // Intercambia los lados 1 y 2
      if (side == 2) return 1;
      if (side == 1) return 2;
      return side;
   }

   private static void resetSession() {
      // A session reset happens only after hideCount reaches 2; the counter is then cleared.
      if (hideCount < 2) {
         return;
      }
      hideCount = 0;
      try {
         if (isOnlineMode && NET_Lizard.screen.helper != null) {
            closeConnection();
         }
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Determina si el juego se ha terminado y actualiza los datos necesarios
    *
    */
   private final void updateGameLogic() {
      if (cellGrid == null || cellCounts == null) {
         return;
      }

      if (moveCount2 > 0) {
         return;
      }

      final long currentTimestamp = System.currentTimeMillis();
      // The end-of-game check runs at most once every 355 milliseconds.
      if (currentTimestamp - lastCheckTime < 355) {
         return;
      }
      if (menuShown || autoPlay || animating) {
         return;
      }

      lastCheckTime = currentTimestamp;

      if (GameContext.tutorialMode && !GameEngine.isActive()) {
         if (animPage > 2 && cellCounts[4] <= 1) {
            GameEngine.begin();
            GameEngine.delay = 3;
            return;
         }
      }

      int i = 0;
      int k = 0;
      int l = 0;

      int j = 0;

      boolean isBlocked = false;

      // En repetición se cuenta la tecla pulsada en lugar del tablero
      if ((GameContext.replayMode || blockSave) && (actionCode == 49 || actionCode == 51)) {
         j++;
         if (actionCode == 49) {
            i++;
         } else {
            k++;
         }
      } else {

         // Board scanning waits until no kind-4 pieces remain and animation page 2 is reached.
         if (cellCounts[4] > 0 || animPage < 2) return;

         for (int i2 = 0; i2 < pieceTotal; i2++) {

            // Each of i, k and l is raised at most once, so j counts how many sides still have a
            // piece.
            if ((cellGrid[2][i2] == 1 || cellGrid[3][i2] == 1) && i <= 0) {
               j++;
               i++;
            }
            if ((cellGrid[2][i2] == itemKindB || cellGrid[3][i2] == itemKindB) && k <= 0) {
               j++;
               k++;
            }
            if ((cellGrid[2][i2] == itemKindA || cellGrid[3][i2] == itemKindA) && l <= 0) {
               j++;
               l++;
            }
            if ((cellGrid[2][i2] == 4 || cellGrid[3][i2] == 4)) {
               isBlocked = true;
            }

         }

      }

      if (isBlocked) {
         return;
      }

      if (((i > 0) && (k > 0) && (l > 0))) {
         return;
      }
      // The round ends only when at most one side is left.
      if (j > 1) {
         return;
      }

      if (i <= 1 && k <= 1 && l <= 1) {
         // The first detection starts a 555 millisecond wait and a later check confirms it, unless
         // help is pending.
         if (hasMenu) {
            if (!helpPending && currentTimestamp < startTime + 555) {
               // esperar un poco más
               return;
            }
         } else if (!helpPending) {
            hasMenu = true;
            startTime = currentTimestamp; // esperar un poco más
            return;
         }
      }

      this.resultTime = 0;

      // skipA is a win: player 1 gone would not set it; it means another side remains and player 1
      // has none. skipC means only player 1 remains.
      skipA = (k > 0 || l > 0) && i <= 0;
      skipC = i > 0 && k <= 0 && l <= 0;

      for (int f2 = 0; f2 < flags.length; f2++) {
         flags[f2] = false;
      }

      if (i <= 0) {
         defeats[0]++;
         flags[0] = true;
      }
      if (k <= 0) {
         defeats[1]++;
         flags[1] = true;
      }
      if (compact) {
         if (l <= 0) {
            defeats[2]++;
            flags[2] = true;
         }
      }
      cursorIndex = -1;
      cursorVisible = false;
      buildResources();

      if (skipA || skipC) {
         cachedImage = null;
      }

      // The outcome hint is requested 17 times in a row.
      for (int j2 = 0; j2 < 17; j2++) {

         if (skipA) {
            showHint(3);
         }

         if (skipC) {
            showHint(4);
         }
      }

      menuShown = false;
      autoPlay = true;
      if (skipC) {
         flagA++;

         lossesTotal++;

         // A loss lowers the level but never below 1, and only outside demo mode.
         if (!demoMode && Resources.level > 1) Resources.level--;

         flushPending();
         if (isFirstLevel()) playLooseSound();
      } else if (skipA) {

         if (!demoMode) {
            awardLevel(Resources.level);
         }

         mode++;
         winsTotal++;

         if (isFirstLevel()) playWinSound();

         if (!demoMode) {
            Resources.level++;
         }

         if (Resources.level > Resources.maxLevel) {
            Resources.maxLevel = Resources.level;
         }
         actionPending = false;
         toolPending = true;

         // The reached level is capped at bestStage; when capped the current level is set to that
         // cap.
         if (Resources.maxLevel > bestStage) {
            Resources.maxLevel = bestStage;
            Resources.level = Resources.maxLevel;
         } else {
            actionPending = false;
            toolPending = true;
         }
      } else
      {
         toolPending = true;
      }

      if (!demoMode) updateScore();

      // A replay is recorded only for a normal game with saving and loading both allowed.
      if (!GameContext.replayMode && !blockSave && !blockLoad) Resources.recordReplay = true;
      else Resources.recordReplay = false;

      isReady = true;
      saveGame();

   }

}
