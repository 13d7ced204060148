/*
 * Each test starts the emulated game at its main menu with some property lines, drives it with key
 * presses, and checks the menu items, labels, exits and recorded platform requests. Expected text
 * is taken by position from the game's own string table, so the assertions follow whatever table
 * the game loads. For the soft-key test, the canvas is also painted off-screen to compare pixels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The demo, upsell and soft-key options read from the application properties. */
public class PropertiesTest {

    private static final String DEMO_URL = "ms-demoURL: http://localhost/buy";
    private static final String UPSELL_URL = "ms-upSellURL: http://localhost/more";

    /**
     * Builds the expected menu from string-table positions in the order given; an index past the
     * table throws ArrayIndexOutOfBoundsException.
     */
    private static String[] strings(Emulator game, int... indices) {
        String[] picked = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            picked[i] = game.strings()[indices[i]];
        }
        return picked;
    }

    @Test
    public void demoPlaysTheFirstActThenShowsTheDemoOverPage() throws Exception {
        Emulator game = Emulator.startToMainMenu("ms-demoMode: 1", DEMO_URL);
        assertArrayEquals(strings(game, 42, 6, 7, 8), game.menuItems());
        // Checks identity, not equality: under demo mode 1 both table slots must hold the same
        // String object.
        assertSame(game.strings()[53], game.strings()[24]);
        game.press(Emulator.FIRE);
        game.press(Emulator.DOWN);
        // Repeats FIRE until the state value reads 100, rather than relying on a fixed number of
        // presses.
        game.pressUntil(Emulator.FIRE, () -> game.state() == 100);
        // Waits with a limit of 15000 for board 2; level and act both 0 then show play began at
        // the first act.
        game.waitFor(() -> game.board() == 2, 15000);
        assertEquals(0, game.get("GameBoard", "levelId"));
        assertEquals(0, game.get("GameBoard", "currentAct"));

        // Presses SOFT_RIGHT until state 10, then the UP, FIRE, DOWN, FIRE sequence leads to state
        // 6, whose label must be table entry 47.
        game.pressUntil(Emulator.SOFT_RIGHT, () -> game.state() == 10);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForState(6);
        assertEquals(game.strings()[47], game.menuLabel());
        assertTrue(game.menuItems().length > 0);
        game.press(Emulator.SOFT_RIGHT);
        game.waitForExit();
        // Leaving from that page must record no platform request at all.
        assertEquals(Collections.emptyList(), game.requests);
    }

    @Test
    public void demoModeTwoBuysThroughThePlatformAndQuits() throws Exception {
        Emulator game = Emulator.startToMainMenu("ms-demoMode: 2", DEMO_URL);
        assertArrayEquals(strings(game, 41, 42, 6, 7, 8), game.menuItems());
        game.press(Emulator.FIRE);
        game.waitForExit();
        // The URL text after the key is the only request recorded, and the game exits after it.
        assertEquals(Arrays.asList("http://localhost/buy"), game.requests);
    }

    @Test
    public void upsellShowsItsPageOrOpensItsAddress() throws Exception {
        Emulator game = Emulator.startToMainMenu("ms-upSell: 1", UPSELL_URL);
        assertArrayEquals(strings(game, 5, 54, 6, 7, 8), game.menuItems());
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        // RIGHT moves to the second item, so FIRE opens the upsell page under mode 1.
        assertEquals(game.strings()[54], game.menuLabel());
        game.press(Emulator.SOFT_RIGHT);
        // The back key must restore the exact main menu object, read by reflection from the
        // canvas.
        assertSame(game.get("MainCanvas", "mainMenu"), game.menu());
        game.stop();

        game = Emulator.startToMainMenu("ms-upSell: 2", UPSELL_URL);
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        game.waitForExit();
        assertEquals(Arrays.asList("http://localhost/more"), game.requests);
    }

    @Test
    public void upsellAndDemoNeedTheirAddressAndAKnownMode() throws Exception {
        // Neither option gets an address here, so only the four default items appear.
        Emulator game = Emulator.startToMainMenu("ms-upSell: 1", "ms-demoMode: 1");
        assertArrayEquals(strings(game, 5, 6, 7, 8), game.menuItems());
        game.stop();
        // Mode 3 and the non-numeric mode x are both ignored even when their addresses are
        // present.
        game = Emulator.startToMainMenu("ms-upSell: 3", UPSELL_URL, "ms-demoMode: x", DEMO_URL);
        assertArrayEquals(strings(game, 5, 6, 7, 8), game.menuItems());
        game.stop();
    }

    /** The soft-key bar under the main menu, as drawn. */
    private static int[] softKeyBar(Emulator game) throws Exception {
        Image image = Image.createImage(128, 160);
        Object canvas = game.canvas();
        // The canvas comes back as Object, so paint is looked up and called by reflection.
        canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
        int[] bar = new int[128 * 25];
        // Copies the bottom 25 rows, 135 through 159, across the full 128-pixel width.
        image.getRGB(bar, 0, 128, 0, 135, 128, 25);
        return bar;
    }

    @Test
    public void softKeyPositionSwapsOrMirrorsTheSoftKeys() throws Exception {
        Emulator game = Emulator.startToMainMenu();
        int[] plain = softKeyBar(game);
        game.stop();

        int[][] bars = new int[2][];
        for (int position = 1; position <= 2; position++) {
            game = Emulator.startToMainMenu("ms-skPos: " + position);
            bars[position - 1] = softKeyBar(game);
            // The left soft key now goes back, under the Exit label, and the right one selects.
            game.press(Emulator.SOFT_LEFT);
            assertEquals(game.strings()[38], game.menuLabel());
            game.press(Emulator.SOFT_RIGHT);
            assertSame(game.get("MainCanvas", "mainMenu"), game.menu());
            game.stop();
        }
        // Position 1 must change the bar from the default, and position 2 must draw exactly the
        // same pixels as position 1.
        assertFalse(Arrays.equals(plain, bars[0]));
        assertArrayEquals(bars[0], bars[1]);
    }
}
