import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Vector;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Two phones over loopback: this JVM hosts through the main menu, a second JVM (main below) joins
 * through its menu. Both must see the same deal from their own side and the other's name, and the
 * first card played on one must arrive on the other's table.
 */
public class LinkTest {
    static GameScreen screen;

    @Test(timeout = 90000)
    public void aMoveOnOnePhoneArrivesOnTheOther() throws Exception {
        ServerSocket free = new ServerSocket(0);
        File jad = File.createTempFile("link", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("Link-Port: " + free.getLocalPort() + "\n");
        out.close();
        free.close();
        start(jad.getPath(), "Ann", 56);
        Process guest = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "LinkTest", jad.getPath()).redirectErrorStream(true).start();
        final Vector lines = new Vector();
        final BufferedReader in = new BufferedReader(new InputStreamReader(guest.getInputStream()));
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.addElement(line);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        try {
            assertTrue(play());
            assertEquals("Bob", GameScreen.hintText);
            // The guest's hand is the host's side 2 (or its first card already on the table), the
            // trump the same card.
            assertTrue(seen(lines, "DEAL " + cards(1, 1) + "/" + cards(2, 5) + " " + card(screen.counterA)));
            assertTrue(seen(lines, "NAME Ann"));
            if (screen.currentPageIndex == 1) {
                Emulator.press(screen, 53);
            }
            // The first card on the table, played here or there, is on both tables.
            assertTrue(Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return screen.cellCounts[5] > 0;
                }
            }));
            assertTrue(seen(lines, "TABLE " + cards(5, 5)));
        } finally {
            guest.destroy();
        }
    }

    /** The joining phone: reports its deal, the host's name and its table. */
    public static void main(String[] args) throws Exception {
        start(args[0], "Bob", 56, 56);
        play();
        System.out.println("DEAL " + cards(2, 2) + "/" + cards(1, 1) + " " + card(screen.counterA));
        System.out.println("NAME " + GameScreen.hintText);
        for (long end = System.currentTimeMillis() + 60000L; System.currentTimeMillis() < end; Thread.sleep(20L)) {
            if (screen.currentPageIndex == 1 && screen.hasBonus && screen.cellCounts[5] == 0) {
                Emulator.press(screen, 53);
            }
            if (screen.cellCounts[5] > 0) {
                Thread.sleep(300L);
                System.out.println("TABLE " + cards(5, 5));
                break;
            }
        }
        Thread.sleep(3000L);
        System.exit(0);
    }

    // The MIDlet with its own record stores and the link port of the jad, named, on its menu entry.
    static void start(String jad, String name, int... keys) {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "NET_Lizard"});
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return NET_Lizard.game != null && NET_Lizard.game.helper != null && NET_Lizard.game.helper.itemCache != null;
            }
        });
        screen = NET_Lizard.game;
        GameContext.levelName = name;
        for (int key : keys) {
            Emulator.press(screen, key);
        }
        Emulator.press(screen, 53);
    }

    // Past the tip screen (a key) until the deal has ended and a side is to move.
    static boolean play() {
        for (long end = System.currentTimeMillis() + 40000L; System.currentTimeMillis() < end; ) {
            if (!GameScreen.isOnlineMode && !screen.canInteract) {
                Emulator.press(screen, 53);
            } else if (screen.cellCounts != null && !screen.blocked && screen.moveCount2 == 0 && screen.currentPageIndex > 0) {
                return true;
            }
            Emulator.pause(50L);
        }
        return false;
    }

    // The cards in either zone as suit and rank, in deck order.
    static String cards(int zone, int other) {
        StringBuffer s = new StringBuffer();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 9; rank++) {
                for (int i = 0; i < screen.cellCount; i++) {
                    int z = screen.cellGrid[2][i];
                    if (screen.cellGrid[0][i] == suit && screen.cellGrid[1][i] == rank && (z == zone || z == other)) {
                        s.append(suit).append(rank).append(',');
                    }
                }
            }
        }
        return s.toString();
    }

    static String card(int i) {
        return "" + screen.cellGrid[0][i] + screen.cellGrid[1][i];
    }

    static boolean seen(final Vector lines, final String line) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return lines.contains(line);
            }
        });
    }
}
