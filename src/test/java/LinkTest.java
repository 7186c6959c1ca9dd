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
 * first card played on one must arrive on the other's table. Then the game is played out (see
 * move): a card thrown in to a take goes to the taker with the rest of the table, both phones end
 * alike, and after the next deal the guest's counts are the host's mirrored.
 */
public class LinkTest {
    static GameScreen screen;

    @Test(timeout = 300000)
    public void aMoveOnOnePhoneArrivesOnTheOther() throws Exception {
        // Port 0 yields a free port, closed again so the hosting MIDlet can bind it.
        ServerSocket free = new ServerSocket(0);
        File jad = File.createTempFile("link", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("Link-Port: " + free.getLocalPort() + "\n");
        out.close();
        free.close();
        start(jad.getPath(), "Ann", 56);
        // The guest runs main in a second JVM with the same class path; its output and errors go
        // into lines.
        Process guest = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "LinkTest", jad.getPath()).redirectErrorStream(true).start();
        final Vector lines = new Vector();
        final BufferedReader in = new BufferedReader(new InputStreamReader(guest.getInputStream()));
        // Reading on a thread keeps the pipe from filling, and seen() polls lines meanwhile.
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
            // hintText holds the other phone's name.
            assertEquals("Bob", GameScreen.hintText);
            // The guest's hand is the host's side 2 (or its first card already on the table), the
            // trump the same card.
            assertTrue(seen(lines, "DEAL " + cards(1, 1) + "/" + cards(2, 5) + " " + card(screen.counterA)));
            assertTrue(seen(lines, "NAME Ann"));
            // When the host is to move, 53 plays its first card.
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
            // The game played out. A bout the host said take in ends with the table's cards in its hand
            // (more than one once a card was thrown in) and none discarded; both phones end alike.
            int throwIns = 0;
            for (long end = System.currentTimeMillis() + 150000L; !screen.autoPlay && System.currentTimeMillis() < end; move(true)) {
                // animFrame has changed since the take, so the bout of the take is over.
                if (took && screen.animFrame != bout) {
                    int taken = 0;
                    for (int i = 0; i < screen.cellCount; i++) {
                        // Every card in zone 0 now was already held or discarded before: the take
                        // discarded nothing.
                        assertTrue(screen.cellGrid[3][i] != 0 || before[i]);
                        taken += screen.cellGrid[3][i] == 1 && !before[i] && screen.cellGrid[8][i] == 5 ? 1 : 0;
                    }
                    assertTrue(taken > 0);
                    throwIns += taken > 1 ? 1 : 0;
                    took = false;
                }
            }
            assertTrue(throwIns > 0);
            // The host's hand is the guest's zone 2, and the discards match.
            assertTrue(seen(lines, "END " + cards(1, 1) + "/" + cards(0, 0)));
            // The guest won: after the next deal its counts are 1/0 and the host's 0/1, in the corner
            // (codeBytes) and on the Results panel (playerOneMark/playerTwoMark) alike.
            assertTrue(play());
            assertEquals("0/1 0/1", counts());
            assertTrue(seen(lines, "COUNTS 1/0 1/0"));
        } finally {
            guest.destroy();
        }
    }

    /**
     * The joining phone: reports its deal, the host's name and its table, plays the game out and
     * reports its end and its counts after the next deal.
     */
    public static void main(String[] args) throws Exception {
        start(args[0], "Bob", 56, 56);
        play();
        // The guest's zone 2 is the host's zone 1, so its line reads in the host's order.
        System.out.println("DEAL " + cards(2, 2) + "/" + cards(1, 1) + " " + card(screen.counterA));
        System.out.println("NAME " + GameScreen.hintText);
        for (long end = System.currentTimeMillis() + 60000L; System.currentTimeMillis() < end; Thread.sleep(20L)) {
            // Its turn with an empty table: 53 leads.
            if (screen.currentPageIndex == 1 && screen.hasBonus && screen.cellCounts[5] == 0) {
                Emulator.press(screen, 53);
            }
            if (screen.cellCounts[5] > 0) {
                // 300 ms for the table to settle before it is reported.
                Thread.sleep(300L);
                System.out.println("TABLE " + cards(5, 5));
                break;
            }
        }
        for (long end = System.currentTimeMillis() + 150000L; !screen.autoPlay && System.currentTimeMillis() < end; ) {
            move(false);
        }
        System.out.println("END " + cards(2, 2) + "/" + cards(0, 0));
        play();
        System.out.println("COUNTS " + counts());
        // Three seconds for the host to read the output before the JVM exits.
        Thread.sleep(3000L);
        System.exit(0);
    }

    static boolean took;
    static int bout;
    static boolean[] before = new boolean[36];

    // One key on this side's turn. The host ends its attacks and takes every attack, once a bout;
    // the guest beats what it can, leads a rank it holds twice and, after a take, throws in a card
    // of a rank on the table. From its first beaten card on the guest leads, and it wins.
    static void move(boolean host) {
        int table = screen.cellCounts[5];
        // Read before and after 100 ms: a change means the game is still moving.
        int state = state();
        Emulator.pause(100L);
        if (state != state() || screen.currentPageIndex != 1 || !screen.forced || screen.autoPlay || !settled()) {
            // not this side's turn, or a move not yet settled
        } else if (screen.cachedImage != null) {
            Emulator.press(screen, 53);
        } else if (!screen.hasBonus && host) {
            if (!took) {
                // What the host held or had discarded before the take, and the bout.
                for (int i = 0; i < screen.cellCount; i++) {
                    // Before the take: in zone 0 or 1.
                    before[i] = screen.cellGrid[3][i] <= 1;
                }
                bout = screen.animFrame;
                Emulator.press(screen, 56);
                // took only if the page left 1, showing the take went through.
                took = screen.currentPageIndex != 1;
            }
        } else if (!screen.hasBonus) {
            // For each card in hand, 53 tries to beat with it and 54 moves on, until the table
            // count changes.
            for (int k = screen.cellCounts[1]; k > 0 && screen.cellCounts[5] == table; k--) {
                Emulator.press(screen, 53);
                if (screen.cellCounts[5] == table) {
                    Emulator.press(screen, 54);
                }
            }
            // Nothing beat: take.
            if (screen.cellCounts[5] == table) {
                Emulator.press(screen, 56);
            }
        } else if (!host && (table == 0 || screen.advanceFlag) && select(table)) {
            // When the guest is attacking, on an empty table or with advanceFlag set, a card
            // picked by select.
            Emulator.press(screen, 53);
            if (screen.cellCounts[5] == table) {
                // The card was refused: 50 next.
                Emulator.press(screen, 50);
            }
        } else {
            Emulator.press(screen, table == 0 ? 53 : 50);
        }
    }

    // Moves the cursor to a card of a rank on the table or, with none on it, to one of a rank held
    // twice (else to the first); false when no card of this hand has a rank on the table.
    static boolean select(int table) {
        // On an empty table the first card is the fallback; otherwise no card unless a rank
        // matches.
        int want = table == 0 ? 0 : -1;
        for (int i = 0, at = 0; i < screen.cellCount; i++) {
            for (int j = 0; screen.cellGrid[2][i] == 1 && j < screen.cellCount; j++) {
                // A card of the same rank in hand for an empty table, on the table otherwise; the
                // last match wins.
                if (j != i && screen.cellGrid[1][j] == screen.cellGrid[1][i] && screen.cellGrid[2][j] == (table == 0 ? 1 : 5)) {
                    want = at;
                }
            }
            at += screen.cellGrid[2][i] == 1 ? 1 : 0;
        }
        // At most 40 steps, 54 right and 52 left.
        for (int k = 0; want >= 0 && screen.cols != want && k < 40; k++) {
            Emulator.press(screen, screen.cols < want ? 54 : 52);
        }
        return want >= 0;
    }

    // What a move changes: the side to move, the table, attacking, a take said.
    static int state() {
        // Page 1, three on the table and hasBonus give 1031.
        return screen.currentPageIndex * 1000 + screen.cellCounts[5] * 10 + (screen.hasBonus ? 1 : 0) + (screen.advanceFlag ? 2 : 0);
    }

    // No card slides (as the game's isAnimating tells).
    static boolean settled() {
        int[][] c = screen.cellGrid;
        for (int i = 0; i < screen.cellCount; i++) {
            // Moving while rows 2 and 3 differ, or on the table while row 4 differs from 6 or row
            // 5 from 7.
            if (c[2][i] != c[3][i] || c[2][i] == 5 && (c[4][i] != c[6][i] || c[5][i] != c[7][i])) {
                return false;
            }
        }
        return true;
    }

    // The corner's counts (codeBytes) and the Results panel's (playerOneMark, playerTwoMark), this side first.
    static String counts() {
        return GameScreen.codeBytes[0] + "/" + GameScreen.codeBytes[1] + " " + GameScreen.playerOneMark + "/" + GameScreen.playerTwoMark;
    }

    // The MIDlet with its own record stores and the link port of the jad, named, on its menu entry.
    static void start(String jad, String name, int... keys) {
        // --rms memory gives each JVM its own record stores in memory; the jad gives the port.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "NET_Lizard"});
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return NET_Lizard.game != null && NET_Lizard.game.helper != null && NET_Lizard.game.helper.itemCache != null;
            }
        });
        screen = NET_Lizard.game;
        // The name the other phone shows as hintText.
        GameContext.levelName = name;
        // No tips: no hint pops up at each take.
        Resources.hintsEnabled = false;
        for (int key : keys) {
            Emulator.press(screen, key);
        }
        // The keys then 53 pick the menu entry: one down for the host, two for the guest.
        Emulator.press(screen, 53);
    }

    // Past a result and the tip screen (a key) until the deal has ended, the other phone is in the
    // game too (forced) and a side is to move.
    static boolean play() {
        for (long end = System.currentTimeMillis() + 40000L; System.currentTimeMillis() < end; ) {
            // Outside the menus a result or the tip screen is showing: a key moves past it.
            if (!GameScreen.isOnlineMode && (!screen.canInteract || screen.autoPlay)) {
                Emulator.press(screen, 53);
            } else if (screen.cellCounts != null && !screen.blocked && screen.moveCount2 == 0 && screen.currentPageIndex > 0
                    && screen.forced && !screen.autoPlay) {
                return true;
            }
            Emulator.pause(50L);
        }
        return false;
    }

    // The cards in either zone (where they go, when they slide) as suit and rank, in deck order.
    static String cards(int zone, int other) {
        StringBuffer s = new StringBuffer();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 9; rank++) {
                for (int i = 0; i < screen.cellCount; i++) {
                    int z = screen.cellGrid[3][i];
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
