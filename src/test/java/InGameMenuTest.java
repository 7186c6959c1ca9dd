import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InGameMenuTest {
    /** Pixels of the screen's middle column in the menu panel's colour, as paint draws them. */
    static int panel(GameScreen screen) {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        int[] column = new int[image.getHeight()];
        image.getRGB(column, 0, 1, image.getWidth() / 2, 0, 1, column.length);
        int count = 0;
        for (int y = 0; y < column.length; y++) {
            if ((column[y] & 0xffffff) == GameScreen.panelColor) {
                count++;
            }
        }
        return count;
    }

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

        // Save: the first press only asks, in one row instead of the list; the menu key takes the
        // question back; two presses save.
        Emulator.press(screen, 56);
        int list = panel(screen);
        Emulator.press(screen, 53);
        assertTrue(screen.inMenu && screen.confirmPending);
        assertTrue(panel(screen) < list / 2);
        assertEquals(0, Resources.lastSaveMode);
        Emulator.press(screen, 35);
        assertTrue(screen.inMenu);
        assertFalse(screen.confirmPending);
        assertEquals(list, panel(screen));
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
