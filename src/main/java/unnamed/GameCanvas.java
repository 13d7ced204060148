package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen MIDP canvas with static music dispatch, key mapping
 * and lifecycle hooks.
 */
public class GameCanvas extends Canvas implements ScreenHandler {

    /**
     * Face 0, style 0, size 8: system face, plain, small.
     */
    public static final Font defaultFont = Font.getFont(0, 0, 8);

    static {
        Font.getFont(0, 0, 8);
    }

    public static int[]  sizes       = {1, 1};

    public static final Font[] fonts  = {
        Font.getFont(0, 0, 8),
        Font.getFont(0, 0, 8)
    };

    /**
     * Two rows of four ints, apparently one row per key layout.
     */
    public static final int[] actionKeys = {
        9, 3, 2, 0,
        12, 3, 2, 0
    };

    public static final int[] masks = {1, 0xFFFFFF, 1, -1};

    public static final int[] noKeys = {};

    public static final int[] toggles = {0, -1};

    public GameCanvas() {
        // Full-screen mode hides the soft-key labels so the whole display can be drawn.
        setFullScreenMode(true);
    }

    public static int dispatch(int type) {
        return dispatch(type, 0);
    }

    /**
     * Dispatch a play/stop command to the MIDI player.
     * case 1 → stop and deallocate the MIDI player
     * case 3 → play music track {@code arg}
     */
    public static int dispatch(int action, int arg) {
        switch (action) {
            case 3:
                MidiPlayer.play(arg);
                break;
            case 1:
                MidiPlayer.stop();
                break;
        }
        // Always returns 0; any other action does nothing.
        return 0;
    }

    /**
     * Yields the current thread when yielding is enabled.
     */
    public static void yieldIfNeeded() {
        if (AppHolder.yieldEnabled) {
            Thread.yield();
        }
    }

    // =========================================================================
    // MIDlet lifecycle hooks
    // =========================================================================

    /** Called by the platform when the app is backgrounded. */
    public void hideNotify() {
        // Music is stopped, not paused; it does not resume by itself when shown again.
        MidiPlayer.stop();
        AppHolder.paused = true;
        AppHolder.hidden = true;
    }

    /** Called by the platform when the app is foregrounded. */
    public void showNotify() {
        AppHolder.hidden = false;
        serviceRepaints();
        // serviceRepaints makes any pending repaint finish before the thread yields.
        Thread.yield();
    }

    /**
     * Map a key code to the corresponding input bit flag.
     */
    public static int keyToFlag(int keyCode) {
        // Negative codes are the usual device codes: -1..-4 for the arrows, -5 for fire, -6 and -7
        // for the left and right soft keys.
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
            return 16;
        }
        if (keyCode == -6) {
            /* soft keys swap when AppHolder.mirrored is set */
            if (AppHolder.mirrored) {
                return 128;
            }
            return 64;
        }
        if (keyCode == -7) {
            if (AppHolder.mirrored) {
                return 64;
            }
            return 128;
        }
        if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
            return 1;
        }
        if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
            return 2;
        }
        if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
            return 4;
        }
        if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
            return 8;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            return 256;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 512;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            return 1024;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            return 2048;
        }
        // In keyMode 100, both * and # act as up (bit 1).
        if (AppHolder.keyMode == 100 && keyCode == 42) { // 42 == '*'
            return 1;
        } else if (AppHolder.keyMode == 100 && keyCode == 35) { // 35 == '#'
            return 1;
        }
        // 8192 is the flag for a key with no mapping.
        return 8192;
    }

    /**
     * Empty on purpose: this canvas draws nothing itself.
     */
    public void paint(final Graphics g) { }

}
