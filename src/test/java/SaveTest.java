import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.app.Common;

public class SaveTest {
    /** The cards (suit, rank, zone, target zone, who played, seen), zone counts, trump, turn, level. */
    static String state(GameScreen screen) {
        StringBuffer text = new StringBuffer();
        // Card rows in the javadoc's order, each over all 36 cards.
        int[] rows = {0, 1, 2, 3, 8, 9};
        for (int r = 0; r < rows.length; r++) {
            for (int i = 0; i < 36; i++) {
                text.append(screen.cellGrid[rows[r]][i]).append(',');
            }
            text.append('\n');
        }
        for (int zone = 0; zone < 6; zone++) {
            text.append(screen.cellCounts[zone]).append(',');
        }
        return text.append(" trump ").append(screen.counterA).append(" turn ").append(screen.currentPageIndex)
                .append(screen.hasBonus ? " attacks" : " defends").append(" level ").append(Resources.level).toString();
    }

    /** No card is on its way to another zone. */
    static boolean still(GameScreen screen) {
        for (int i = 0; i < 36; i++) {
            if (screen.cellGrid[2][i] != screen.cellGrid[3][i]) {
                return false;
            }
        }
        return true;
    }

    /** The in-game menu's entry, acted on by the second press. */
    static void menuEntry(GameScreen screen, int entry) {
        Emulator.press(screen, 35);
        // At most 20 steps, so a missing entry cannot loop forever.
        for (int i = 0; i < 20 && screen.focusIndex != entry; i++) {
            Emulator.press(screen, 56);
        }
        // Two presses: the entry is acted on by the second one.
        Emulator.press(screen, 53);
        Emulator.press(screen, 53);
    }

    /** A key ends the tip screen that follows the intro; then the game is on, the cards at rest. */
    static void pastTheTip(final GameScreen screen) {
        Emulator.Condition on = new Emulator.Condition() {
            public boolean holds() {
                return !screen.autoPlay && screen.canInteract && screen.currentPageIndex > 0 && still(screen);
            }
        };
        // Up to 150 rounds of 200 ms, about 30 s. A key is sent only once the loading ticks have
        // run out and the tip waits.
        for (int i = 0; i < 150 && !on.holds(); i++) {
            if (!GameScreen.isOnlineMode && !screen.canInteract && screen.currentTick >= screen.totalTicks) {
                Emulator.press(screen, 53);
            }
            Emulator.pause(200L);
        }
        assertTrue(Emulator.waitFor(on));
    }

    /**
     * A finished game moves the level and the next one is dealt afresh; that game, left by the
     * in-game menu's Main menu while the player is to beat a card, comes back by Play after the
     * program is closed and a new GameScreen started on the same record store.
     */
    @Test
    public void aGameLeftMidPlayComesBackAfterARestart() throws Exception {
        // From level 2 a win, a loss and a draw each give a different expected level.
        Resources.level = Resources.maxLevel = 2;
        final GameScreen screen = GameTest.startGame(false);
        GameTest.playUntil(screen, new Emulator.Condition() {
            public boolean holds() {
                return screen.autoPlay;
            }
        });
        // A win raises the level, a loss lowers it, a draw keeps it.
        assertEquals(screen.skipA ? 3 : screen.skipC ? 1 : 2, Resources.level);
        // At most 20 presses, 800 ms apart, to leave the result screen.
        for (int i = 0; i < 20 && screen.autoPlay; i++) {
            Emulator.press(screen, 53);
            Emulator.pause(800L);
        }
        pastTheTip(screen);
        // A fresh deal: no animation frame, 24 cards in zone 4, zone 0 empty.
        assertEquals(0, screen.animFrame);
        assertEquals(24, screen.cellCounts[4]);
        assertEquals(0, screen.cellCounts[0]);

        GameTest.playUntil(screen, new Emulator.Condition() {
            public boolean holds() {
                // The snapshot point: the player defends with cards on the table, the stock
                // already drawn from, nothing moving.
                return screen.currentPageIndex == 1 && !screen.hasBonus && screen.cellCounts[5] > 0
                        && screen.cellCounts[4] < 24 && still(screen);
            }
        });
        String saved = state(screen);
        menuEntry(screen, 9);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.isOnlineMode && screen.helper.itemCache != null;
            }
        }));
        // up from the first entry wraps to exit
        Emulator.press(screen, -1);
        Emulator.press(screen, -5);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !screen.thread.isAlive();
            }
        }));

        // Started again: the statics as a new run has them, the stores read anew.
        Resources.data = null;
        Resources.level = 0;
        Resources.currentLevel = -1;
        GameScreen.difficultyLevel = GameScreen.bestScore = GameScreen.currentPage = 0;
        GameContext.cursor = 0;
        NET_Lizard.game = null;
        // getInstance is not public, so it is reached by reflection. initMIDlet(true) starts the
        // MIDlet again.
        Method common = Common.class.getDeclaredMethod("getInstance");
        common.setAccessible(true);
        ((Common) common.invoke(null)).initMIDlet(true);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return NET_Lizard.game != null && NET_Lizard.game.helper != null && NET_Lizard.game.helper.itemCache != null;
            }
        }));
        GameScreen again = NET_Lizard.game;
        Emulator.press(again, -5);
        pastTheTip(again);
        // The whole state must match: cards, counts, trump, turn and level.
        assertEquals(saved, state(again));
    }
}
