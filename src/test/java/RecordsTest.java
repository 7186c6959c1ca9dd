import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void finishedGamesAreStoredAndShownInTheRecords() {
        GameScreen g = Emulator.start();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.isOnlineMode && NET_Lizard.game.helper != null && NET_Lizard.game.helper.itemCache != null;
            }
        });
        Emulator.press(g, -5);
        // Indices 1 and 2 count the games that ended with zone 1 or zone 2 empty. They make the
        // "a/b" text.
        int[] out = new int[3];
        // Indexed by level from 1 up, hence stageCount + 1 slots.
        int[] best = new int[GameScreen.stageCount + 1];
        // The first game plays its lowest cards, the second takes whatever comes.
        for (int game = 0; game < 2; game++) {
            nextDeal(g);
            int level = Resources.currentLevel;
            // Four minutes per game. Past that the assert below fails rather than hanging.
            long end = System.currentTimeMillis() + 240000L;
            while (!g.autoPlay && System.currentTimeMillis() < end) {
                move(g, game == 1);
            }
            assertTrue(g.autoPlay);
            out[1] += g.cellCounts[1] == 0 ? 1 : 0;
            out[2] += g.cellCounts[2] == 0 ? 1 : 0;
            // A best value is expected only with skipA. Its slot is level - 1, so level 1 reads
            // slot 0.
            if (g.skipA) {
                best[level] = GameScreen.readSlotValue(level - 1);
                assertTrue(best[level] > 0);
            }
        }
        // As after a restart: the records are read back from the record store.
        Resources.data = null;
        Resources.load();
        assertEquals(GameScreen.labels[14][0] + "!" + out[1] + "/" + out[2] + "\r", GameScreen.buildMessages());
        String[] shown = GameContext.records();
        int line = 0;
        assertEquals(GameScreen.labels[14][0] + "!" + out[1] + "/" + out[2], shown[line++]);
        for (int level = 1; level < best.length; level++) {
            if (best[level] > 0) {
                assertEquals(GameScreen.labels[7][1] + level + "!" + best[level], shown[line++]);
            }
        }
        // One header line plus one line per level with a best value, and nothing more.
        assertEquals(line, shown.length);
    }

    // Keys until a new game is dealt (the result and the loading screen wait for one).
    private static void nextDeal(GameScreen g) {
        // A null or empty zone 4 means no deal yet. Key '5' also leaves the result and the loading
        // screen.
        while (g.autoPlay || g.cellCounts == null || g.cellCounts[4] == 0) {
            Emulator.press(g, 53);
        }
    }

    // One turn of the player: the lowest card (by rank, trumps above) that the rules take, else
    // the attack ends (up) or the table is taken (down); with take, only a first attack is played.
    private static void move(GameScreen g, boolean take) {
        // Not the player's turn, or a card still on its way: wait 50 ms and let the caller retry.
        boolean moving = g.cellGrid == null || g.currentPageIndex != 1;
        for (int i = 0; !moving && i < g.cellCount; i++) {
            moving = g.cellGrid[2][i] != g.cellGrid[3][i];
        }
        if (moving) {
            Emulator.pause(50L);
            return;
        }
        // A shown message takes key '5' before any card can be played.
        if (g.cachedImage != null) {
            Emulator.press(g, 53);
            return;
        }
        int n = g.cellCounts[1];
        int[] weight = new int[n];
        for (int i = 0, k = 0; i < g.cellCount && k < n; i++) {
            if (g.cellGrid[2][i] == 1) {
                // Rank plus 9 when the suit is the trump card's (counterA). A trump of rank 2
                // weighs 11.
                weight[k++] = g.cellGrid[1][i] + (g.cellGrid[0][i] == g.cellGrid[0][g.counterA] ? 9 : 0);
            }
        }
        // Hand and table counts in one number: 6 in hand and 1 on the table give 601. Any change
        // means the card was taken.
        int state = n * 100 + g.cellCounts[5];
        if (g.cellCounts[5] == 0 || !g.hasBonus && !take) {
            for (int tried = 0; tried < n; tried++) {
                int p = 0;
                for (int k = 1; k < n; k++) {
                    p = weight[k] < weight[p] ? k : p;
                }
                // 99 marks the card as tried, so the next pass picks the next lowest.
                weight[p] = 99;
                // The game may end on the computer's move meanwhile: no key then acts on the result.
                while (g.cols != p && !g.autoPlay) {
                    // Key '6' while the cursor is within the hand, '4' otherwise.
                    Emulator.press(g, g.cols < n ? 54 : 52);
                }
                if (g.autoPlay) {
                    return;
                }
                Emulator.press(g, 53);
                // Stop once the counts or the turn change. Otherwise the card was refused and the
                // next lowest is tried.
                if (g.cellCounts[1] * 100 + g.cellCounts[5] != state || g.currentPageIndex != 1) {
                    return;
                }
            }
        }
        if (!g.autoPlay) {
            // When attacking (hasBonus), '2' ends the attack. When defending, '8' takes the table.
            Emulator.press(g, g.hasBonus ? 50 : 56);
        }
    }
}
