import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchTest {
    private GameScreen screen;

    @Test
    public void aTouchedCardIsSelectedAndPlayed() {
        screen = Emulator.start();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.isOnlineMode && screen.helper != null && screen.helper.itemCache != null;
            }
        }));
        Emulator.press(screen, -5); // the main menu's first entry: play
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameScreen.isOnlineMode && screen.cellGrid != null;
            }
        });
        Emulator.pause(1500L);
        // The screen's centre, >> 1 halving width and height.
        tap(screen.screenWidth >> 1, screen.screenHeight >> 1); // the loading screen waits for a key or a touch
        // Each card of the hand is touched on the player's turn until one is played; when none can
        // be, a touch on the table takes it.
        long end = System.currentTimeMillis() + 60000L;
        int tries = 0;
        while (System.currentTimeMillis() < end) {
            if (screen.cachedImage != null) {
                tap(screen.screenWidth >> 1, screen.screenHeight >> 1); // a release over a message closes it
                continue;
            }
            if (!playersTurn()) {
                Emulator.pause(100L);
                continue;
            }
            assertTrue(screen.hasPointerSupport); // once touched, the hand is the touch row
            Emulator.pause(100L);
            // tries picks the next card of the hand each round and is reset after the table is
            // taken.
            int slot = handCard(tries++);
            if (slot < 0) {
                tapTable();
                tries = 0;
                continue;
            }
            int inHand = screen.cellCounts[1];
            // Rows 4 and 5 hold the card's x and y. The tap lands in the card's centre.
            tap(screen.cellGrid[4][slot] + (screen.cellWidth >> 1), screen.cellGrid[5][slot] + (screen.cellHeight >> 1));
            // A smaller hand means the touched card was played. Otherwise the next card is tried.
            if (screen.cellCounts[1] < inHand) {
                assertEquals(slot, screen.selectedIndex);
                assertEquals(5, screen.cellGrid[3][slot]); // the touched card is on its way to the table
                return;
            }
        }
        assertTrue("no card was played by touch", false);
    }

    // The player's turn, with no card sliding, so that the hand lies where it was drawn last.
    private boolean playersTurn() {
        for (int i = 0; i < screen.cellCount; i++) {
            if (screen.cellGrid[2][i] != screen.cellGrid[3][i]) {
                return false;
            }
        }
        return screen.currentPageIndex == 1 && screen.canInteract && !screen.blocked && !screen.autoPlay;
    }

    // The n-th card of the hand, or -1; the first six always lie in the touch row unscrolled.
    private int handCard(int n) {
        for (int i = 0; i < screen.cellCount; i++) {
            // n counts down over the cards in hand (zone 1). Only the first six are touched.
            if (screen.cellGrid[2][i] == 1 && n < 6 && n-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private void tapTable() {
        for (int i = 0; i < screen.cellCount; i++) {
            // A card at rest on the table (zone and target zone 5), touched 2 px inside its
            // corner.
            if (screen.cellGrid[2][i] == 5 && screen.cellGrid[3][i] == 5) {
                tap(screen.cellGrid[4][i] + 2, screen.cellGrid[5][i] + 2);
                Emulator.pause(600L);
                return;
            }
        }
    }

    private void tap(int x, int y) {
        screen.pointerPressed(x, y);
        // 120 ms between press and release, then 300 ms for the game to act.
        Emulator.pause(120L);
        screen.pointerReleased(x, y);
        Emulator.pause(300L);
    }
}
