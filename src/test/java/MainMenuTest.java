import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MainMenuTest {
    /**
     * Presses one key the given number of times, each through the emulator, so that every press
     * gets the same handling.
     */
    static void keys(GameScreen screen, int key, int times) {
        for (int i = 0; i < times; i++) {
            Emulator.press(screen, key);
        }
    }

    /** Options by keys, a game with them, back to the menu, exit: the options are stored. */
    @Test
    public void optionsHoldInTheGameAndAreSavedOnExit() throws Exception {
        final GameScreen screen = Emulator.start();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return screen.helper != null && screen.helper.itemCache != null;
            }
        }));
        // The key sequence from here to the asserts below must turn compact on and sound off. A
        // change in the menu's order breaks it.
        keys(screen, -2, 3);
        Emulator.press(screen, -5);
        Emulator.press(screen, -5);
        keys(screen, -2, 2);
        Emulator.press(screen, -5);
        assertTrue(GameScreen.compact);
        assertFalse(Resources.soundEnabled);
        Emulator.press(screen, -7);
        keys(screen, -1, 3);
        Emulator.press(screen, -5);
        GameTest.pastTheTip(screen);
        // three players: the second computer side is dealt too
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return screen.cellCounts != null && screen.cellCounts[3] > 0;
            }
        }));
        // in-game menu, entry 9 (to the main menu) on the second press
        Emulator.press(screen, 35);
        // Key '8' seven times moves the menu focus, then two presses of '5'. The first press marks
        // the entry and the second acts on it.
        keys(screen, 56, 7);
        keys(screen, 53, 2);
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
        // Opened with create false: the store must exist once the game thread has ended, or
        // openRecordStore throws.
        RecordStore store = RecordStore.openRecordStore(GameScreen.storePrefix + "m", false);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        // Bytes 0 and 11 of record 1 must hold what the key sequence set before the game.
        assertEquals(0, settings[0]);
        assertEquals(1, settings[11]);
    }
}
