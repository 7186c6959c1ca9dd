import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class HintTest {
    @Test
    public void takingTheTablePopsItsHintAndAKeyClosesIt() {
        final GameScreen screen = Emulator.start();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Online mode with helper and itemCache built marks the main menu.
                return GameScreen.isOnlineMode && screen.helper != null && screen.helper.itemCache != null;
            }
        }));
        // The settings store is shared with other runs: the tips start on here.
        Resources.hintsEnabled = true;
        Emulator.press(screen, -5);
        // The loading screen holds its tip until a key.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // A tick strictly past totalTicks, with infoLines set, means the tip is up.
                return !GameScreen.isOnlineMode && screen.infoLines != null && screen.currentTick > screen.totalTicks;
            }
        }));
        Emulator.pause(300L);
        Emulator.press(screen, 53);

        takeTable(screen);
        // Hint 1, the table taken by the player: the lines of talk row 1.
        Image hint = screen.renderTextImage(HintPopup.content[1], GameContext.font);
        assertNotNull(screen.cachedImage);
        assertEquals(hint.getWidth(), screen.cachedImage.getWidth());
        assertEquals(hint.getHeight(), screen.cachedImage.getHeight());
        Emulator.press(screen, 53);
        // A single key closes the hint.
        assertNull(screen.cachedImage);

        // What the tips entry of the in-game menu switches off.
        Resources.hintsEnabled = false;
        takeTable(screen);
        // With tips off, taking the table shows no hint.
        assertNull(screen.cachedImage);
    }

    // Plays by keys until the player defends, then takes the table; returns once the cards are in hand.
    private static void takeTable(final GameScreen screen) {
        long end = System.currentTimeMillis() + 60000L;
        // After 60 s without a take, the AssertionError below fails the test.
        for (int tries = 0; System.currentTimeMillis() < end; tries++) {
            if (screen.cachedImage != null) {
                Emulator.press(screen, 53);
            } else if (screen.canInteract && screen.currentPageIndex == 1 && !screen.hasBonus && screen.cellCounts[5] > 0) {
                // 56 takes; the hand growing within 30 × 100 ms shows the take happened.
                final int hand = screen.cellCounts[1];
                Emulator.press(screen, 56);
                for (int wait = 0; wait < 30; wait++) {
                    if (screen.cellCounts[1] > hand) {
                        return;
                    }
                    Emulator.pause(100L);
                }
            } else if (screen.canInteract && screen.currentPageIndex == 1) {
                // The same key cycle as GameTest.playUntil.
                Emulator.press(screen, screen.cellCounts[5] > 0 && tries % 3 == 0 ? 50 : tries % 2 == 0 ? 53 : 54);
            } else {
                Emulator.pause(100L);
            }
        }
        throw new AssertionError("the player never took the table");
    }
}
