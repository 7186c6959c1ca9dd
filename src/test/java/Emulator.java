import java.io.File;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host, as the README's headless command does. */
final class Emulator {
    interface Condition {
        boolean holds();
    }

    static GameScreen start() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        // The MIDlet runs in this JVM, and the tests read its static fields directly.
        Headless.main(new String[] {"--usesystemclassloader", "NET_Lizard"});
        // Headless.main returns before the screen exists; after 60 s without it start returns
        // null.
        waitFor(new Condition() {
            public boolean holds() {
                return NET_Lizard.game != null;
            }
        });
        return NET_Lizard.game;
    }

    /** Record stores left by an earlier test go: each test starts on empty ones. */
    static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        // Contents go first, as File.delete leaves a directory that is not empty.
        file.delete();
    }

    /** Waits up to 60 s for the condition; false when it never held. */
    static boolean waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return true;
                }
                // An exception from holds, such as a field not built yet, counts as not yet held.
                Thread.sleep(20L);
            } catch (Exception e) {
            }
        }
        return false;
    }

    /** A key goes down and, once the game has taken it (or after 2 s), up through the screen's own handlers. */
    static void press(final GameScreen screen, int keyCode) {
        screen.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 2000L;
        do {
            pause(20L);
        } while (!(GameScreen.isOnlineMode ? screen.helper == null || screen.helper.keyIdle
                : GameScreen.isSelected || screen.actionCode == 0) && System.currentTimeMillis() < end);
        screen.keyReleased(keyCode);
        // Lets the release be handled before the next key comes.
        pause(100L);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
