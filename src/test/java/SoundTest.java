import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.Clip;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The touch comes last: it lays the hand out for the finger.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /**
     * Shared by both tests. The name order makes the touch test run last, since it changes the
     * hand's layout.
     */
    static GameScreen screen;

    // A game against the computer from the main menu, as a player starts it.
    @BeforeClass
    public static void startAGame() {
        screen = Emulator.start();
        // Fixed waits, not conditions: the menu, the loading and the tip get 2.5 s, 2.5 s and 1.5
        // s.
        Emulator.pause(2500L);
        Emulator.press(screen, -5);
        Emulator.pause(2500L);
        Emulator.press(screen, 53);
        Emulator.pause(1500L);
    }

    @Test
    public void aCardOnTheTableStartsItsSoundAndNoneWithSoundOff() throws Exception {
        // The first card laid on the table plays sound 0 (animateMoves); its player is made on the
        // game's thread while the game goes on.
        assertTrue(playUntilACardLands());
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return SoundPlayer.player != null;
            }
        }));
        // The effects entry off: the last player started stays the last one.
        Resources.effectsOn = false;
        Emulator.pause(500L);
        Object player = SoundPlayer.player;
        // The clip is a private field of the player, read by reflection.
        java.lang.reflect.Field line = player.getClass().getDeclaredField("clip");
        line.setAccessible(true);
        final Clip clip = (Clip) line.get(player);
        // Started, its clip runs, and closes itself at the end of the sound; one never started
        // stays open.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return clip.isRunning() || !clip.isOpen();
            }
        }));
        // Still the same object: no new player was made with the effects off.
        assertTrue(SoundPlayer.player == player);

        // Cards land in silence with the effects entry off, then with the music entry off.
        GameScreen.closeSound();
        assertTrue(playUntilACardLands());
        assertNull(SoundPlayer.player);
        Resources.soundEnabled = false;
        Resources.effectsOn = true;
        assertTrue(playUntilACardLands());
        assertNull(SoundPlayer.player);
    }

    @Test
    public void aTouchAsksForOnePulseUnlessVibrationIsOff() {
        Resources.vibrationOn = false;
        screen.pointerPressed(1, 1);
        screen.pointerReleased(1, 1);
        Emulator.pause(300L);
        // With vibration off, no pulse is asked for and nextFlushTime stays 0.
        assertEquals(0L, screen.nextFlushTime);
        Resources.vibrationOn = true;
        screen.pointerPressed(1, 1);
        screen.pointerReleased(1, 1);
        // finishFlush sent the 36 ms pulse and holds the next one back.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return screen.nextFlushTime > 0L;
            }
        }));
    }

    // Plays by keys (a card with 5, the next one with 6, 2 ends an attack, 8 takes) until a card
    // more lies on the table; false when none lands in 20 s.
    private static boolean playUntilACardLands() {
        // Table count to beat. The min below lowers it when the table is cleared, so a card laid
        // afterwards still counts.
        int table = screen.cellCounts[5];
        long end = System.currentTimeMillis() + 20000L;
        int tries = 0;
        while (System.currentTimeMillis() < end) {
            if (screen.cellCounts[5] > table) {
                Emulator.pause(200L);
                return true;
            }
            table = Math.min(table, screen.cellCounts[5]);
            if (screen.currentPageIndex != 1) {
                Emulator.pause(40L);
            } else if (screen.cachedImage != null || tries++ % 2 == 0) {
                Emulator.press(screen, 53);
            } else {
                Emulator.press(screen, tries % 9 == 8 ? (screen.hasBonus ? 50 : 56) : 54);
            }
        }
        return false;
    }
}
