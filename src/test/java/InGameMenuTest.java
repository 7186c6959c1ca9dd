import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void menuKeysToggleSettingsAndActOnTheSecondPress() {
        final GameScreen screen = Emulator.start();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.isOnlineMode && screen.helper != null && screen.helper.itemCache != null;
            }
        }));
        Emulator.press(screen, -5);
        // Play, then any key on the tip screen until the deal has begun.
        for (int i = 0; i < 100 && !GameScreen.started; i++) {
            Emulator.press(screen, 53);
        }
        assertTrue(GameScreen.started);
        int trump = screen.counterA;

        Emulator.press(screen, 35);
        assertTrue(screen.inMenu);
        boolean music = Resources.soundEnabled;
        Emulator.press(screen, 56);
        Emulator.press(screen, 53);
        assertEquals(!music, Resources.soundEnabled);

        // With no tips, entry 4 is passed over both ways.
        GameScreen.hiddenOptions[4] = true;
        Emulator.press(screen, 56);
        Emulator.press(screen, 56);
        Emulator.press(screen, 56);
        assertEquals(5, screen.focusIndex);

        // Save: the first press only asks; the menu key takes the question back; two presses save.
        Emulator.press(screen, 56);
        Emulator.press(screen, 53);
        assertTrue(screen.inMenu && screen.confirmPending);
        assertEquals(0, Resources.lastSaveMode);
        Emulator.press(screen, 35);
        assertTrue(screen.inMenu);
        assertFalse(screen.confirmPending);
        Emulator.press(screen, 53);
        Emulator.press(screen, 53);
        assertFalse(screen.inMenu);
        assertEquals(1, Resources.lastSaveMode);

        // The right soft key opens it as well; entry 0 goes back to the same game.
        Emulator.press(screen, -7);
        assertTrue(screen.inMenu);
        Emulator.press(screen, 50);
        Emulator.press(screen, 50);
        assertEquals(3, screen.focusIndex);
        Emulator.press(screen, 50);
        Emulator.press(screen, 50);
        Emulator.press(screen, 50);
        Emulator.press(screen, 53);
        assertFalse(screen.inMenu);
        assertEquals(trump, screen.counterA);
    }
}
