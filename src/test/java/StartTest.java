import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToTheMainMenu() {
        final GameScreen screen = Emulator.start();
        // openMenu made the menu and run()'s loop hands it frames: its entries get painted.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.isOnlineMode && screen.helper != null && screen.helper.itemCache != null;
            }
        }));
        // One cached item per main-menu entry.
        assertTrue(screen.helper.itemCache.length == GameContext.ENTRIES);
    }
}
