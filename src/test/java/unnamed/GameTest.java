/*
 * Drives the game through the Emulator helper. Each test starts the MIDlet to the main menu and
 * enters an act with play(entry). It then holds or presses keys, and reads or overwrites static
 * fields of MainCanvas and GameBoard through the emulator's class loader. The tests treat
 * MainCanvas state 100 as play and 10 as a menu, and GameBoard progress 2 as the act in play.
 * Progress 5 is a cleared act, 6 the next act loading, and 3 or 4 the screens after a time over.
 * Each test ends with stop(), so the next start finds no game running.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The play menu and the acts, the in-game menu, the pause screen and the cheat keys. */
public class GameTest {

    /**
     * For play-menu entry i, the expected levelId and currentAct. With stagesPerLevel {2, 3, 1}
     * the six entries run zone 0 acts 0-1, zone 1 acts 0-2, then zone 2 act 0.
     */
    private static final int[][] ACTS = { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 2, 0 } };
    /**
     * Start cells of each entry, in 16-pixel cells: entry 0 starts at (4 * 16, 34 * 16) = (64,
     * 544) pixels, compared with playerX and playerY, which Emulator already shifts right by 7.
     */
    private static final int[][] STARTS = { { 4, 34 }, { 4, 44 }, { 3, 20 }, { 4, 48 }, { 5, 18 }, { 1, 10 } };

    /** The in-game menu's last item, then Yes: back to the main menu. */
    private static void quitToMenu(Emulator game) throws Exception {
        // The in-game menu cycles, so UP from its first row selects the last row. FIRE opens its
        // Yes/No prompt, DOWN moves from No to Yes, and FIRE confirms.
        game.pressUntil(Emulator.SOFT_RIGHT, () -> game.state() == 10);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitFor(() -> game.menu() == game.get("MainCanvas", "mainMenu"), 3000);
    }

    @Test
    public void eachPlayMenuEntryStartsItsActOnTheFloorAtItsStart() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        // Every entry ends in quitToMenu, because play() must begin at the main menu.
        for (int entry = 0; entry < 6; entry++) {
            game.play(entry);
            assertEquals(ACTS[entry][0], game.get("GameBoard", "levelId"));
            assertEquals(ACTS[entry][1], game.get("GameBoard", "currentAct"));
            assertEquals(STARTS[entry][0] * 16, game.playerX());
            assertEquals(STARTS[entry][1] * 16, game.playerY());
            // Y is sampled again half a second later: an unchanged Y shows the player did not
            // fall, so the start cell is on the floor.
            Thread.sleep(500);
            assertEquals("standing still on the floor", STARTS[entry][1] * 16, game.playerY());
            quitToMenu(game);
        }
        game.stop();
    }

    @Test
    public void runningToTheSignClearsTheActAndTheNextActLoads() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        // Entry 4 is zone 1's last act, so clearing it loads zone 2 act 0.
        game.play(4);
        game.hold(Emulator.RIGHT);
        game.waitFor(() -> game.board() == 5, 20000);
        game.release(Emulator.RIGHT);
        int rings = (Integer) game.get("GameBoard", "rings");
        assertEquals(21, rings);
        // 100 points per ring: 21 rings give 2100.
        assertEquals(rings * 100, game.get("GameBoard", "ringBonus"));
        assertEquals(50000, game.get("GameBoard", "timeBonus"));
        game.waitFor(() -> game.board() == 6, 6000);
        assertEquals(2, game.get("GameBoard", "levelId"));
        assertEquals(0, game.get("GameBoard", "currentAct"));
        // Nothing else is scored on the run, so the score is exactly 2100 + 50000 = 52100.
        assertEquals(rings * 100 + 50000, game.get("GameBoard", "score"));
        game.waitFor(() -> game.board() == 2, 5000);
        assertEquals(16, game.playerX());
        game.stop();
    }

    /** Runs right, jumping whenever something stops the player, until x passes the given pixel. */
    private static void runTo(Emulator game, int x) throws Exception {
        // RIGHT stays held for the whole run. Every 300 ms, x is compared with the previous
        // sample, and an unchanged x means something blocks the player, so UP is held 400 ms to
        // jump. last starts at -1, so the first sample never jumps. At the 30-second deadline the
        // loop stops and the assertion fails.
        game.hold(Emulator.RIGHT);
        long end = System.currentTimeMillis() + 30000;
        int last = -1;
        while (game.playerX() < x && System.currentTimeMillis() < end) {
            Thread.sleep(300);
            if (game.playerX() == last) {
                game.hold(Emulator.UP);
                Thread.sleep(400);
                game.release(Emulator.UP);
            }
            last = game.playerX();
        }
        game.release(Emulator.RIGHT);
        assertTrue(game.playerX() >= x);
    }

    /** The act's 20 minutes run out, a life goes and the act starts again. */
    private static void timeOverAndRestart(Emulator game) throws Exception {
        // One millisecond past 20 minutes (1 200 000 ms), so the next tick sees the time run out.
        // The board then passes through progress 3 or 4 before returning to 2.
        game.set("GameBoard", "elapsedMillis", 1200001L);
        game.waitFor(() -> game.board() == 3 || game.board() == 4, 5000);
        game.waitFor(() -> game.board() == 2, 8000);
    }

    @Test
    public void itemBoxGivesRingsAHitScattersThemAndTheCheckpointIsTheRestart() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        game.play(0);
        game.hold(Emulator.RIGHT);
        // Past pixel 190, DOWN is added while running, and the box lies between there and 250.
        game.waitFor(() -> game.playerX() > 190, 5000);
        // Rolling into the box from the side breaks it: the nine rings on the way, and ten more.
        game.hold(Emulator.DOWN);
        game.waitFor(() -> game.playerX() > 250, 5000);
        game.release(Emulator.DOWN);
        game.release(Emulator.RIGHT);
        // 9 rings collected on the way plus 10 from the box.
        assertEquals(19, game.get("GameBoard", "rings"));
        // Waiting by the enemy: its hit scatters the rings and costs no life.
        runTo(game, 500);
        game.waitFor(() -> (Integer) game.get("GameBoard", "rings") == 0, 10000);
        assertEquals(3, game.get("GameBoard", "lives"));
        assertTrue((Integer) game.get("GameBoard", "lostRingCount") > 0);
        // Passing pixel 720 goes past the checkpoint, so the restart after the time over puts the
        // player at 688 instead of entry 0's start at 64.
        runTo(game, 720);
        timeOverAndRestart(game);
        assertEquals(688, game.playerX());
        game.hold(Emulator.RIGHT);
        game.waitFor(() -> game.playerX() > 700, 3000);
        // 544 is 34 * 16, the same floor height as the act's start.
        assertEquals(544, game.playerY());
        game.stop();
    }

    @Test
    public void beatingTheBossShowsTheGameCompleteScreen() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        game.play(5);
        int held = 0;
        long end = System.currentTimeMillis() + 90000;
        // Loops while the act is in play, up to 90 seconds, steering the player once every 30 ms.
        while (game.state() == 100 && System.currentTimeMillis() < end) {
            // Five of the boss's six hits are taken as landed, again after a restart; the last one
            // is the player's.
            byte[] records = (byte[]) game.get("GameBoard", "cellData");
            // cellData is read as 9-byte records. Byte 5 of each record whose first byte is 80 is
            // rewritten from 6 to 1. This runs every pass, so a restart that reloads the records
            // is rewritten again.
            for (int r = 0; r < records.length; r += 9) {
                if (records[r] == 80 && records[r + 5] == 6) {
                    records[r + 5] = 1;
                }
            }
            int x = game.playerX();
            int bossX = (Integer) game.get("GameBoard", "bossX");
            int phase = (Integer) game.get("GameBoard", "bossPhase");
            // Without a case below, the target is the current x, which releases every key. Left of
            // 440 the player runs to 520. In phase 8 the player goes to bossX - 12 when that is at
            // least 460, else to bossX + 53.
            int target = x;
            if (x < 440) {
                target = 520;
            } else if (phase == 8) {
                // Out from under the boss while it comes down, to its side.
                target = bossX - 12 >= 460 ? bossX - 12 : bossX + 53;
            } else if (phase == 9 || phase == 10) {
                // Landed: run into its side.
                target = bossX + 24;
            }
            // Within 4 pixels no key is held. Otherwise the key points toward the target: x 500
            // and target 520 give RIGHT.
            int key = Math.abs(target - x) < 4 ? 0 : target < x ? Emulator.LEFT : Emulator.RIGHT;
            // Keys change only when the wanted key differs, and the old key is released before the
            // new one is held.
            if (key != held) {
                if (held != 0) {
                    game.release(held);
                }
                if (key != 0) {
                    game.hold(key);
                }
                held = key;
            }
            Thread.sleep(30);
        }
        // State 150 is what the loop left the play state for once the boss was beaten.
        assertEquals(150, game.state());
        game.stop();
    }

    @Test
    public void timeOverOnTheLastLifeEndsTheGameInTheMenu() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        game.play(2);
        timeOverAndRestart(game);
        assertEquals("a life is lost and the act starts again", 2, game.get("GameBoard", "lives"));
        // 48 is entry 2's start, 3 * 16: the restart without a checkpoint.
        assertEquals(48, game.playerX());

        // With one life left, timedOut is cleared and the clock is pushed past the limit again.
        // This time the board stops at progress 4 and then returns to the main menu.
        game.set("GameBoard", "lives", 1);
        game.set("GameBoard", "timedOut", false);
        game.set("GameBoard", "elapsedMillis", 1200001L);
        game.waitFor(() -> game.board() == 4, 5000);
        game.waitFor(() -> game.menu() == game.get("MainCanvas", "mainMenu") && game.state() == 10, 8000);
        game.stop();
    }

    @Test
    public void inGameMenuResumesOpensSettingsOrLeavesTheAct() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        game.play(2);
        game.pressUntil(Emulator.SOFT_RIGHT, () -> game.state() == 10);
        String[] strings = game.strings();
        // The in-game menu's three rows: strings 23, 7 and 24, the middle one the same settings
        // entry as on the main menu.
        assertArrayEquals(new String[] { strings[23], strings[7], strings[24] }, game.menuItems());
        // FIRE on the first row resumes play at once.
        game.press(Emulator.FIRE);
        assertEquals(100, game.state());

        game.pressUntil(Emulator.SOFT_RIGHT, () -> game.state() == 10);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals(strings[7], game.menuLabel());
        // SOFT_RIGHT leaves the settings page for the same in-game menu, whose object is kept to
        // check that the prompt's No returns to it.
        game.press(Emulator.SOFT_RIGHT);
        Object options = game.menu();
        assertArrayEquals(new String[] { strings[23], strings[7], strings[24] }, game.menuItems());

        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals(strings[39], game.menuLabel());
        // The prompt opens on No, so FIRE here cancels. The next FIRE, DOWN, FIRE reopens the
        // prompt and answers Yes.
        game.press(Emulator.FIRE);
        assertSame(options, game.menu());
        game.press(Emulator.FIRE);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitFor(() -> game.menu() == game.get("MainCanvas", "mainMenu"), 3000);
        // Leaving the act drops the board's cell records.
        assertNull(game.get("GameBoard", "cellData"));
        game.stop();
    }

    @Test
    public void pauseShowsThePauseScreenAndAKeyReturns() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        game.play(2);
        Object canvas = game.canvas();
        // hideNotify pauses play into state 4. showNotify alone does not leave it, as the check
        // 200 ms later shows. Only a key press returns to play with the board still at progress 2.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        game.waitForState(4);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        Thread.sleep(200);
        assertEquals(4, game.state());
        game.press(Emulator.FIRE);
        assertEquals(100, game.state());
        assertEquals(2, game.board());

        quitToMenu(game);
        Object midlet = game.midlet();
        // pauseApp from the main menu also shows the pause screen, and SOFT_LEFT leaves it for the
        // menu state 10.
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        game.waitForState(4);
        game.press(Emulator.SOFT_LEFT);
        assertEquals(10, game.state());
        game.stop();
    }

    @Test
    public void cheatKeysClearTheActOnlyWhenEnabled() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        game.play(2);
        // Key codes are the characters' values, the phone's digit keys.
        int[] keys = { '2', '2', '4', '2', '4', '4' };
        for (int key : keys) {
            game.press(key);
        }
        Thread.sleep(300);
        // Without cheatsEnabled the sequence changes nothing.
        assertEquals(2, game.board());

        // What Menu.load sets when the cheats property is true.
        game.set("Menu", "cheatsEnabled", true);
        for (int key : keys) {
            game.press(key);
        }
        // With cheats on, the same six keys clear the act within two seconds.
        game.waitFor(() -> game.board() == 5, 2000);
        game.stop();
    }
}
