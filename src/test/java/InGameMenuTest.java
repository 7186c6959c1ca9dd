import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InGameMenuTest {
    /** Lines of text that paint draws on the menu panel (the soft keys' line is not on its colour). */
    static int lines(GameScreen screen) {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        // The strip is centred on the screen: 240 wide with menuWidth 200 reads 212 pixels from x
        // = 14.
        int[] row = new int[screen.menuWidth + 12];
        int lines = 0;
        boolean inText = false;
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(row, 0, row.length, image.getWidth() - row.length >> 1, y, row.length, 1);
            boolean panel = false;
            boolean text = false;
            for (int x = 0; x < row.length; x++) {
                // The mask drops the alpha byte, which getRGB includes.
                panel |= (row[x] & 0xffffff) == GameScreen.panelColor;
                text |= (row[x] & 0xffffff) == GameContext.textColor;
            }
            // Only the first of a run of rows holding both colours counts, so a line of text
            // several pixels high counts once.
            if (panel && text && !inText) {
                lines++;
            }
            inText = panel && text;
        }
        return lines;
    }

    @Test
    public void menuKeysToggleSettingsAndAskBeforeAnEntryActs() {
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
        // counterA kept to check that entry 0 returns to the same game.
        int trump = screen.counterA;

        Emulator.press(screen, 35);
        assertTrue(screen.inMenu);
        boolean music = Resources.soundEnabled;
        // One entry down, then 53 toggles the sound setting.
        Emulator.press(screen, 56);
        Emulator.press(screen, 53);
        assertEquals(!music, Resources.soundEnabled);

        // With no tips, entry 4 is passed over both ways; Save game and Load game (6, 7) are not
        // offered.
        GameScreen.hiddenOptions[4] = true;
        // From entry 1 three steps reach 5, skipping the hidden 4.
        Emulator.press(screen, 56);
        Emulator.press(screen, 56);
        Emulator.press(screen, 56);
        assertEquals(5, screen.focusIndex);
        // The next step skips 6 and 7 and lands on New game, 8.
        Emulator.press(screen, 56);
        assertEquals(8, screen.focusIndex);
        assertEquals(8, lines(screen));

        // New game: the first press only asks, in one row instead of the list; the menu key takes
        // the question back.
        Emulator.press(screen, 53);
        assertTrue(screen.inMenu && screen.confirmPending);
        assertEquals(1, lines(screen));
        Emulator.press(screen, 35);
        assertTrue(screen.inMenu);
        assertFalse(screen.confirmPending);
        assertEquals(8, lines(screen));

        // A link game (demoMode) offers no New game and no Tips either.
        GameScreen.hiddenOptions[4] = false;
        GameScreen.demoMode = true;
        // New game and Tips gone leave 7 lines.
        assertEquals(7, lines(screen));
        // Up from 8: 5, then 3, skipping 4.
        Emulator.press(screen, 50);
        Emulator.press(screen, 50);
        assertEquals(3, screen.focusIndex);
        // Down from 3: 5, then 9, skipping 6 to 8.
        Emulator.press(screen, 56);
        Emulator.press(screen, 56);
        assertEquals(9, screen.focusIndex);
        GameScreen.demoMode = false;
        Emulator.press(screen, 35);
        assertFalse(screen.inMenu);

        // The right soft key opens it as well; entry 0 goes back to the same game.
        Emulator.press(screen, -7);
        assertTrue(screen.inMenu);
        // At most 20 presses of 50 to reach entry 0.
        for (int i = 0; i < 20 && screen.focusIndex != 0; i++) {
            Emulator.press(screen, 50);
        }
        Emulator.press(screen, 53);
        assertFalse(screen.inMenu);
        assertEquals(trump, screen.counterA);
    }
}
