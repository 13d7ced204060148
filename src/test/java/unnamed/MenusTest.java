/*
 * Walks the screens before play through the Emulator helper: language menu, audio prompt, splash
 * screens, then the main menu's help, about, settings and quit pages. Rows and labels are compared
 * with entries of the loaded string table, and persistence is checked by starting a second game on
 * the same shared record store. The tests treat MainCanvas state 1 as the language menu, 50 as the
 * audio prompt and 5 as the splash screens.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The language menu, the audio prompt, the splash screens and the main menu's pages. */
public class MenusTest {

    @Test
    public void languageMenuMovesLoadsTheChosenLanguageOrQuits() throws Exception {
        Emulator game = Emulator.start();
        // The list wraps: UP from row 0 reaches 5, and DOWN twice goes 5 to 0 to 1, so it has six
        // rows.
        game.press(Emulator.UP);
        assertEquals(5, Emulator.field(game.canvas(), "menuIndex"));
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        assertEquals(1, Emulator.field(game.canvas(), "menuIndex"));
        game.press(Emulator.FIRE);
        game.waitForState(50);
        // Row 1 loads a table of 57 strings whose entry 5, the main menu's first row, is "Jouer".
        assertEquals(57, game.strings().length);
        assertEquals("Jouer", game.strings()[5]);
        game.stop();

        game = Emulator.start();
        // SOFT_RIGHT on the language menu ends the MIDlet.
        game.press(Emulator.SOFT_RIGHT);
        game.waitForExit();
        assertFalse(game.running());
    }

    @Test
    public void audioPromptSetsTheSoundThenShowsTheSplashScreens() throws Exception {
        Emulator game = Emulator.start();
        game.press(Emulator.FIRE);
        game.waitForState(50);
        // SOFT_LEFT answers yes and sets sound to 1. The second start answers with SOFT_RIGHT and
        // gets 0.
        game.press(Emulator.SOFT_LEFT);
        game.waitForState(5);
        assertEquals(1, game.get("MainCanvas", "soundSetting"));
        game.stop();

        game = Emulator.start();
        game.press(Emulator.FIRE);
        game.waitForState(50);
        game.press(Emulator.SOFT_RIGHT);
        game.waitForState(5);
        assertEquals(0, game.get("MainCanvas", "soundSetting"));
        game.stop();
    }

    /** The splash screens shown, in order, until the main menu opens. */
    private static List<Integer> splashes(Emulator game) throws Exception {
        game.press(Emulator.FIRE);
        game.waitForState(50);
        game.press(Emulator.SOFT_RIGHT);
        game.waitForState(5);
        List<Integer> shown = new ArrayList<Integer>();
        long start = System.currentTimeMillis();
        while (game.state() == 5) {
            // menuIndex counts from 1 during the splashes, hence the - 1. A screen is recorded
            // only when it differs from the last one, so each appears once per showing.
            int screen = (Integer) Emulator.field(game.canvas(), "menuIndex") - 1;
            if (shown.isEmpty() || shown.get(shown.size() - 1) != screen) {
                shown.add(screen);
            }
            Thread.sleep(50);
        }
        // The splashes take more than 3.8 seconds in all and end on the main menu.
        assertTrue(System.currentTimeMillis() - start > 3800);
        assertSame(game.get("MainCanvas", "mainMenu"), game.menu());
        game.stop();
        return shown;
    }

    @Test
    public void splashScreensFollowEachOtherAndTheCreditCanBeLeftOut() throws Exception {
        Emulator game = Emulator.start();
        assertEquals(java.util.Arrays.asList(0, 1, 2), splashes(game));
        game = Emulator.start("DevCreditDisable: true");
        // The DevCreditDisable property in the JAD leaves out screen 1.
        assertEquals(java.util.Arrays.asList(0, 2), splashes(game));
    }

    @Test
    public void mainMenuCyclesAndAsksBeforeQuitting() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        String[] strings = game.strings();
        // The main menu's four rows are strings 5 to 8, and it wraps: from row 1, LEFT twice goes
        // to 0, then 3.
        assertArrayEquals(new String[] { strings[5], strings[6], strings[7], strings[8] }, game.menuItems());
        game.press(Emulator.RIGHT);
        assertEquals(1, game.selected());
        game.press(Emulator.LEFT);
        game.press(Emulator.LEFT);
        assertEquals(3, game.selected());

        game.press(Emulator.SOFT_RIGHT);
        assertEquals(strings[38], game.menuLabel());
        // The selected row of a list is white and the other grey: No in rows 72 to 86, Yes below.
        game.waitFor(() -> game.whitest(72, 15) == 0xFF && game.whitest(87, 15) == 0x5A, 2000);
        game.press(Emulator.FIRE);
        assertSame(game.get("MainCanvas", "mainMenu"), game.menu());

        game.press(Emulator.SOFT_RIGHT);
        game.press(Emulator.DOWN);
        game.waitFor(() -> game.whitest(72, 15) == 0x5A && game.whitest(87, 15) == 0xFF, 2000);
        game.press(Emulator.FIRE);
        game.waitForExit();
        assertFalse(game.running());
    }

    @Test
    public void helpAndAboutPagesAreWrappedAndScrolled() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals(game.strings()[6], game.menuLabel());
        String[] lines = game.menuItems();
        assertTrue(lines.length > 3);
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // 124 pixels keeps every wrapped line inside the 128-pixel screen.
            assertTrue(line, fontWidth(game, line) <= 124);
            text.append(line).append(' ');
        }
        // Every word is kept, and each '|' starts a line of its own.
        assertEquals(game.strings()[36].replace('|', ' ') + " ", text.toString());
        assertTrue(java.util.Arrays.asList(lines).contains("Each act has 20"));
        // A held key scrolls a line a frame and stops with the last three lines shown.
        game.hold(Emulator.DOWN);
        Thread.sleep(100);
        game.release(Emulator.DOWN);
        assertTrue(game.selected() > 0);
        game.hold(Emulator.DOWN);
        // 60 ms per line plus 300 ms is enough to scroll to the end and stop. The last three lines
        // stay shown, so the selection stops at lines.length - 3.
        Thread.sleep(60 * lines.length + 300);
        game.release(Emulator.DOWN);
        assertEquals(lines.length - 3, game.selected());
        game.hold(Emulator.UP);
        Thread.sleep(60 * lines.length + 300);
        game.release(Emulator.UP);
        assertEquals(0, game.selected());
        game.press(Emulator.SOFT_RIGHT);
        assertSame(game.get("MainCanvas", "mainMenu"), game.menu());

        game.press(Emulator.LEFT);
        game.press(Emulator.LEFT);
        game.press(Emulator.FIRE);
        assertEquals(game.strings()[8], game.menuLabel());
        // The about page's first rows come from the MIDlet-Name and MIDlet-Version that Emulator
        // writes into the JAD.
        assertEquals("TALVORIA", game.menuItems()[0]);
        assertEquals("Version 1.0.0", game.menuItems()[1]);
        game.stop();
    }

    private static int fontWidth(Emulator game, String text) throws Exception {
        // Each start loads the game's classes anew, so FontManager must come from this game's
        // loader. Font 1 is the one that draws the menu rows.
        ClassLoader loader = game.canvas().getClass().getClassLoader();
        return (Integer) loader.loadClass("unnamed.FontManager").getMethod("stringWidth", int.class, String.class)
                .invoke(null, 1, text);
    }

    @Test
    public void settingsToggleTheSoundAndAreKeptForTheNextStart() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        int starts = (Integer) game.get("MainCanvas", "loadCounter");
        // From row 0, LEFT twice goes to 3 and then 2, the settings row.
        game.press(Emulator.LEFT);
        game.press(Emulator.LEFT);
        game.press(Emulator.FIRE);
        assertEquals(game.strings()[7], game.menuLabel());
        // assertSame shows the row is the table's own string. Each FIRE then toggles sound and
        // swaps the row between strings 10 and 11. Turning sound on sets MidiPlayer's currentTrack
        // to 0.
        assertSame(game.strings()[10], game.menuItems()[0]);
        game.press(Emulator.FIRE);
        assertEquals(1, game.get("MainCanvas", "soundSetting"));
        assertSame(game.strings()[11], game.menuItems()[0]);
        assertEquals(0, game.get("MidiPlayer", "currentTrack"));
        game.press(Emulator.FIRE);
        assertEquals(0, game.get("MainCanvas", "soundSetting"));
        game.press(Emulator.FIRE);
        game.set("MainCanvas", "optionEnabled", false);
        // The first SOFT_RIGHT goes back to the main menu, and the second opens the quit prompt,
        // where DOWN, FIRE answers Yes.
        game.press(Emulator.SOFT_RIGHT);
        game.press(Emulator.SOFT_RIGHT);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForExit();

        Emulator again = Emulator.start();
        assertNotSame(game.canvas(), again.canvas());
        // The shared STORE gives the next start the settings saved on quitting: sound 1 after
        // three toggles, optionEnabled false, and a loadCounter one higher.
        assertEquals(1, again.get("MainCanvas", "soundSetting"));
        assertEquals(starts + 1, again.get("MainCanvas", "loadCounter"));
        assertEquals(false, again.get("MainCanvas", "optionEnabled"));
        // optionEnabled is put back to true before stopping, since STORE carries settings into the
        // starts that follow.
        again.set("MainCanvas", "optionEnabled", true);
        again.stop();
    }
}
