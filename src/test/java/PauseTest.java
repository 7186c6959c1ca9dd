import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseAndResumeKeepTheMenuAndTheGame() {
        final GameScreen screen = Emulator.start();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.isOnlineMode && screen.helper != null && screen.helper.itemCache != null;
            }
        }));
        // In the main menu the emulator's pause and resume lead back to the menu, whose keys still act.
        NET_Lizard.instance.pauseApp();
        // The pauses give the game thread time to see the hide and the show before the menu keys
        // are checked.
        Emulator.pause(300L);
        NET_Lizard.instance.startApp();
        Emulator.pause(300L);
        assertTrue(GameScreen.isOnlineMode);
        Emulator.press(screen, -2);
        assertEquals(1, screen.helper.cursor);
        Emulator.press(screen, -1);

        // Play, then, once the loading has run, the tip screen's key: each side gets six cards.
        Emulator.press(screen, -5);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameScreen.isOnlineMode && screen.totalTicks > 0 && screen.currentTick >= screen.totalTicks;
            }
        }));
        Emulator.pause(200L);
        Emulator.press(screen, 53);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return screen.cellCounts != null && screen.cellCounts[1] == 6 && screen.cellCounts[4] == 24;
            }
        }));
        Emulator.pause(500L);

        // A key held as the game is hidden does not stay down.
        screen.keyPressed(54);
        NET_Lizard.instance.pauseApp();
        Emulator.pause(300L);
        // Board taken once the hide has settled. It must not change while paused or after the
        // show.
        String board = board(screen);
        // frameStart has to advance: the thread keeps looping while paused but moves no card.
        long frame = screen.frameStart;
        Emulator.pause(1000L);
        assertTrue(screen.inMenu);
        assertEquals(board, board(screen));
        assertTrue("the game thread idles on", screen.frameStart > frame);

        NET_Lizard.instance.startApp();
        Emulator.pause(500L);
        screen.keyReleased(54);
        Emulator.pause(500L);
        assertTrue(screen.inMenu);
        // 0 means the key held across the hide was dropped and not acted on after the show.
        assertEquals(0, screen.actionCode);
        assertEquals(board, board(screen));
        // The hide and the show are counted once each: the next key ends the pause's silence.
        assertEquals(2, GameScreen.hideCount);

        // The menu's first entry goes back to the same game.
        Emulator.press(screen, 53);
        assertFalse(screen.inMenu);
        // The resume key clears the count of two and the hidden flag together.
        assertEquals(0, GameScreen.hideCount);
        assertFalse(GameScreen.hidden);
    }

    /**
     * Suit, rank and zone rows plus the zone counts. Equal strings mean no card changed or moved.
     */
    private static String board(GameScreen screen) {
        return Arrays.toString(screen.cellGrid[0]) + Arrays.toString(screen.cellGrid[1])
                + Arrays.toString(screen.cellGrid[2]) + Arrays.toString(screen.cellCounts);
    }
}
