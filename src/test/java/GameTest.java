import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GameTest {
    /** From the main menu's first entry through the tip screen to a dealt game. */
    static GameScreen startGame(boolean threePlayers) {
        final GameScreen screen = Emulator.start();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return screen.helper != null && screen.helper.itemCache != null;
            }
        });
        // Set before the first key, so the game dealt next uses it.
        GameScreen.compact = threePlayers;
        Emulator.press(screen, -5);
        pastTheTip(screen);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Six cards in zone 1 and a page past 0 mark a finished deal.
                return screen.cellCounts != null && screen.cellCounts[1] == 6 && screen.currentPageIndex > 0;
            }
        }));
        return screen;
    }

    /** The loading screen runs, then its tip stays up until a key. */
    static void pastTheTip(final GameScreen screen) {
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameScreen.isOnlineMode && screen.currentTick >= screen.totalTicks;
            }
        }));
        // Half a second lets the tip screen settle before the key that closes it.
        Emulator.pause(500L);
        Emulator.press(screen, 53);
    }

    /** Each of the 36 cards once, and every zone's count right; a move half made is looked at again. */
    static void assertAllCards(GameScreen screen) {
        String fault = null;
        // Up to five looks 100 ms apart, as the game thread moves cards while this reads; only the
        // last look's fault fails.
        for (int look = 0; look < 5; look++) {
            fault = null;
            int[] seen = new int[36];
            int[] zones = new int[6];
            for (int i = 0; i < 36; i++) {
                // A card is suit * 9 + rank, 0 to 35: suit 2, rank 4 is 22. Row 2 is its zone, 0
                // to 5.
                seen[screen.cellGrid[0][i] * 9 + screen.cellGrid[1][i]]++;
                zones[screen.cellGrid[2][i]]++;
            }
            for (int card = 0; card < 36; card++) {
                if (seen[card] != 1) {
                    fault = "card " + card + " seen " + seen[card] + " times";
                }
            }
            for (int zone = 0; zone < 6; zone++) {
                if (zones[zone] != screen.cellCounts[zone]) {
                    fault = "zone " + zone + " holds " + zones[zone] + ", counted " + screen.cellCounts[zone];
                }
            }
            if (fault == null) {
                return;
            }
            Emulator.pause(100L);
        }
        fail(fault);
    }

    /** Plays by keys (attack and defend with the cards in hand in turn, end the attack, take) until done. */
    static void playUntil(GameScreen screen, Emulator.Condition done) {
        // After 150 s this returns without failing; callers assert their condition afterwards.
        long end = System.currentTimeMillis() + 150000L;
        int tries = 0;
        int lastState = -1;
        while (!done.holds() && System.currentTimeMillis() < end) {
            assertAllCards(screen);
            // Hand size and table count in one number: 6 in hand and 2 on the table give 602. A
            // new state starts the key cycle over.
            int state = screen.cellCounts[1] * 100 + screen.cellCounts[5];
            if (state != lastState) {
                tries = 0;
                lastState = state;
            }
            if (screen.currentPageIndex != 1) {
                Emulator.pause(100L);
                continue;
            }
            int key;
            // A hint image is up: 53 closes it.
            if (screen.cachedImage != null) {
                key = 53;
            } else if (screen.hasBonus) {
                // With cards on the table every third try is 50; the others alternate 53 and 54.
                key = screen.cellCounts[5] > 0 && tries % 3 == 0 ? 50 : tries % 2 == 0 ? 53 : 54;
            } else {
                // Two tries for each card in hand, alternating 53 and 54, then 56: six cards give
                // 12 tries before 56.
                key = tries < 2 * screen.cellCounts[1] ? (tries % 2 == 0 ? 53 : 54) : 56;
            }
            screen.keyPressed(key);
            Emulator.pause(60L);
            screen.keyReleased(key);
            Emulator.pause(150L);
            tries++;
        }
    }

    static boolean defending(GameScreen screen) {
        // One card on the table, not hasBonus, and no hint image up.
        return screen.currentPageIndex == 1 && !screen.hasBonus && screen.cellCounts[5] == 1 && screen.cachedImage == null;
    }

    /** The computer's moves are made in steps: a state is taken as settled when it lasts. */
    static boolean sleep() {
        // Returns true so it can stand between two checks in one condition: the state must hold
        // for 400 ms.
        Emulator.pause(400L);
        return true;
    }

    static int find(GameScreen screen, int suit, int rank) {
        for (int i = 0; i < 36; i++) {
            if (screen.cellGrid[0][i] == suit && screen.cellGrid[1][i] == rank) {
                return i;
            }
        }
        return -1;
    }

    /** Two cards trade faces, so the deck stays the same 36 cards. */
    static void trade(GameScreen screen, int a, int b) {
        for (int row = 0; row < 2; row++) {
            int face = screen.cellGrid[row][a];
            screen.cellGrid[row][a] = screen.cellGrid[row][b];
            screen.cellGrid[row][b] = face;
        }
    }

    /** Defence only by a higher card of the suit or a trump; then on by keys to the result, and a game of three. */
    @Test
    public void playsAGameAgainstTheComputerToItsResult() throws InterruptedException {
        final GameScreen screen = startGame(false);
        playUntil(screen, new Emulator.Condition() {
            public boolean holds() {
                return defending(screen) && sleep() && defending(screen);
            }
        });
        int attack = -1;
        int hand = -1;
        for (int i = 0; i < 36; i++) {
            // defending leaves one card in zone 5, so attack is that card; hand is the first card
            // in zone 1.
            if (screen.cellGrid[2][i] == 5) {
                attack = i;
            }
            if (screen.cellGrid[2][i] == 1 && hand < 0) {
                hand = i;
            }
        }
        // The suit after the trump's, so never trump: trump suit 3 gives suit 0.
        int suit = (screen.cellGrid[0][screen.counterA] + 1) % 4;
        // The attack becomes rank 5 and the first hand card rank 2 of that suit, a card that
        // cannot beat it.
        trade(screen, attack, find(screen, suit, 5));
        trade(screen, hand, find(screen, suit, 2));
        // cols is the cursor; this many 52 presses bring it to the first card in hand.
        for (int left = screen.cols; left > 0; left--) {
            Emulator.press(screen, 52);
        }
        Emulator.press(screen, 53);
        Emulator.pause(1000L);
        // The lower card stays in hand and the attack stays alone on the table.
        assertEquals(1, screen.cellGrid[2][find(screen, suit, 2)]);
        assertEquals(1, screen.cellCounts[5]);
        // Rank 7 of the same suit is higher than the attack, so this 53 must beat.
        trade(screen, find(screen, suit, 2), find(screen, suit, 7));
        Emulator.press(screen, 53);
        // Suit and rank packed as one card number: suit 1 gives 16, read back by / 9 and % 9.
        final int higher = suit * 9 + 7;
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return screen.cellGrid[2][find(screen, higher / 9, higher % 9)] != 1;
            }
        }));
        playUntil(screen, new Emulator.Condition() {
            public boolean holds() {
                return screen.autoPlay;
            }
        });
        assertTrue(screen.autoPlay);
        assertAllCards(screen);
        // The side left alone with cards loses; both out in the same bout is a draw (neither set).
        assertEquals(screen.cellCounts[2] > 0, screen.skipA);
        assertEquals(screen.cellCounts[1] > 0, screen.skipC);
        assertEquals(0, screen.cellCounts[4]);
        threePlayersKeepTheirRoles(screen);
    }

    /**
     * The next game with three players, by keys to its result: in every bout one side only beats
     * and the others only lead or add; the Results panel is this game's.
     */
    static void threePlayersKeepTheirRoles(final GameScreen screen) throws InterruptedException {
        Emulator.Condition panel = new Emulator.Condition() {
            public boolean holds() {
                return screen.hasSave;
            }
        };
        // A key brings up the first game's Results panel (built on the frame after), the next keys
        // deal a game of three. playUntil's last key may have come on the result and begun it.
        if (!screen.wipeRunning) {
            Emulator.press(screen, 53);
        }
        assertTrue(Emulator.waitFor(panel));
        Emulator.pause(500L);
        // Set before the keys that deal the next game, so it has three players.
        GameScreen.compact = true;
        // Keys until autoPlay is off and zone 4 holds cards again: a new game is dealt.
        while (screen.autoPlay || screen.cellCounts == null || screen.cellCounts[4] == 0) {
            Emulator.press(screen, 53);
        }
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return screen.cellCounts[3] > 0;
            }
        }));
        // One-element arrays, as the thread can only capture final locals but must report back.
        final String[] fault = new String[1];
        final boolean[] over = new boolean[1];
        Thread watch = new Thread() {
            public void run() {
                boolean[] onTable = new boolean[36];
                int marks = 0;
                int laid = 0;
                int beater = 0;
                boolean[] adder = new boolean[4];
                // Polls every 5 ms on its own thread while playUntil presses keys.
                while (!over[0] && fault[0] == null) {
                    int count = 0;
                    int marked = 0;
                    for (int i = 0; i < 36; i++) {
                        int card = screen.cellGrid[0][i] * 9 + screen.cellGrid[1][i];
                        boolean table = screen.cellGrid[2][i] == 5 && screen.cellGrid[3][i] == 5;
                        // A card new on the table and not marked 5 in row 8 was laid by the side
                        // in row 8.
                        if (table && !onTable[card] && screen.cellGrid[8][i] != 5) {
                            // The side that laid before, not found beating in between, led or
                            // added.
                            if (laid > 0) {
                                adder[laid] = true;
                            }
                            laid = screen.cellGrid[8][i];
                        }
                        onTable[card] = table;
                        if (table) {
                            count++;
                            if (screen.cellGrid[8][i] == 5) {
                                marked++;
                            }
                        }
                    }
                    // The card that beat is the one laid last before the count of beaten cards grew.
                    if (marked > marks && laid > 0) {
                        if (beater > 0 && beater != laid) {
                            fault[0] = "sides " + beater + " and " + laid + " beat in one bout";
                        }
                        beater = laid;
                        laid = 0;
                    }
                    marks = marked;
                    // The table cleared with a lay still pending: that lay was a lead or an
                    // addition.
                    if (count == 0 && laid > 0) {
                        adder[laid] = true;
                        laid = 0;
                    }
                    if (beater > 0 && adder[beater]) {
                        fault[0] = "side " + beater + " beat and led or added in one bout";
                    }
                    // A cleared table ends the bout, and the roles start over.
                    if (count == 0) {
                        beater = 0;
                        adder = new boolean[4];
                    }
                    Emulator.pause(5L);
                }
            }
        };
        watch.start();
        playUntil(screen, new Emulator.Condition() {
            public boolean holds() {
                return screen.autoPlay || fault[0] != null;
            }
        });
        over[0] = true;
        // join makes sure the watcher has stopped before fault is read.
        watch.join();
        assertEquals(null, fault[0]);
        assertTrue(screen.autoPlay);
        assertAllCards(screen);
        // The Results panel of this second game: a row for each of the three sides, its counts.
        Emulator.press(screen, 53);
        assertTrue(Emulator.waitFor(panel));
        Emulator.pause(500L);
        assertEquals(3, screen.menuLabels.length);
        // Each of the three rows shows that side's count from codeBytes.
        assertEquals(GameScreen.codeBytes[0] + "/" + GameScreen.codeBytes[1] + "/" + GameScreen.codeBytes[2],
                screen.hintStrings[0] + "/" + screen.hintStrings[1] + "/" + screen.hintStrings[2]);
    }
}
