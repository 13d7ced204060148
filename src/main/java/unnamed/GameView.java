package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
Game canvas class
*/
public class GameView extends GameCanvas implements GameConstants {

    public static final Font FONT_BOLD;
    public static final Font FONT_PLAIN;
    public static final int FONT_HEIGHT;
    public static final int LINE_HEIGHT;

    public static int[] optionFlags = {
        1,
        1};
    public static final Font[] FONTS = new Font[2];

    public static final int[] EMPTY;
    public static final int[] LAYOUT_VALUES;
    public static final int[] STYLE_VALUES;
    public static final int[] PAIR_VALUES;

    static {
        // Face 0 is system, style 1 bold, size 8 small. FONTS[1] uses size 0, medium.
        FONT_BOLD = Font.getFont(0, 1, 8);

        FONT_PLAIN = Font.getFont(0, 0, 8);

        FONT_HEIGHT = GameView.FONT_PLAIN.getHeight();
        // Four pixels of spacing are added per line, e.g. a 12 px font gives 16.
        LINE_HEIGHT = GameView.FONT_HEIGHT + 4;

        FONTS[0] = Font.getFont(0, 1, 8);
        FONTS[1] = Font.getFont(0, 0, 0);
        LAYOUT_VALUES = new int[] {
            9, 3, 2, 0, 12, 3, 2, 0
        };
        STYLE_VALUES = new int[] {
            1,
            16777215, 1,
            -1
        };

        EMPTY = new int[0];
        PAIR_VALUES = new int[] {
            0,
            -1
        };
    }

    /*
     * Constructor
    */
    public GameView() {
        // Passing false keeps key events delivered to the canvas. Full screen mode hides the title
        // and soft-key bars.
        super(false);
        setFullScreenMode(true);
    }

    /*
     * Sound Setup! --> dispatch
    */
    public static int dispatch(int eventCode) {

        // Events without an index act on track 0.
        return dispatch(eventCode, 0); // se pasa parametro de la posición de la pista MIDI
    }


    /*
     * Sound event: 3 plays the track at index, 1 stops playback
    */
    public static int dispatch(int eventCode, int index) {
        // Only 3 and 1 have an effect. Every code returns 0.
        switch (eventCode) {


        case 3:
            MidiPlayer.play(index);

            break;

        case 1:
            MidiPlayer.stop();

            break;

        default:
            break;

        }

        return 0;
    }

    /*
     * Ceder tiempo de CPU si aplica
    */
    public static void yieldIfEnabled() {
        if (MainCanvas.optionEnabled) {
            Thread.yield();
        }
    }

    public void hideNotify() {
        // Music is cut when the canvas is hidden. Setting MainCanvas.paused blocks
        // MidiPlayer.resume() until showNotify clears it.
        MidiPlayer.stop();     // STOPS TRACK AND AUDIO
        MainCanvas.pausePending = true;
        MainCanvas.paused = true;



    }

    public void showNotify() {
        // Music is not restarted here; it needs a separate resume() call.
        MainCanvas.paused = false;
        try {
            serviceRepaints();
        } catch (NullPointerException e) {
            // MicroEmulator calls showNotify before the canvas is current, and its
            // serviceRepaints then has no displayable to measure on the first showing.
        }
        Thread.yield();
    }



    public void paint(Graphics g) {

    }

    // Maps a key code to a game action flag
    public static int keyFlag(int key) {

        // Checks run in order and the first match wins. Results are bit flags: 1 up, 2 down, 4
        // left, 8 right, 16 OK, 64 and 128 for the two soft-key groups, 256 to 2048 for keys 1, 3,
        // 7 and 9, and 8192 for any other key.
        if (( key != KEY_NUM5 ) && ( key != -5 ) && ( key != 5 )) {
            if (( key != -6 ) && ( key != 6 )) {
                if (( key != -7 ) && ( key != 7 )) {
                    if (( key != KEY_NUM2 ) && ( key != -1 ) && ( key != 1 )) {
                        if (( key != KEY_NUM8 ) && ( key != -2 ) && ( key != 2 )) {
                            if (( key != KEY_NUM4 ) && ( key != -3 ) && ( key != 3 )) {
                                if (( key != KEY_NUM6 ) && ( key != -4 ) && ( key != 4 )) {
                                    if ( key == KEY_NUM1 ) {
                                        return 256;
                                    }
                                    else if ( key == KEY_NUM3 ) {
                                        return 512;
                                    }
                                    else if ( key == KEY_NUM7 ) {
                                        return 1024;
                                    }
                                    else if ( key == KEY_NUM9 ) {
                                        return 2048;
                                    }

                                    else if ( MainCanvas.state == 100 ) {
                                        // Star and pound return the same flag as up, and only
                                        // while MainCanvas.state is 100.
                                        if ( key == KEY_STAR ) {
                                            return 0x0001; // STAR
                                        }
                                        if ( key == KEY_POUND ) {
                                            return 0x0001; // POUND
                                        }
                                    }

                                    return 8192;
                                }
                                else {
                                    return 8;
                                } // END 6 RIGHT
                            }
                            else {
                                return 4;
                            } // END 4 LEFT
                        }
                        else {
                            return 2;
                        } // END 8 DOWN
                    }
                    else {
                        return 1;
                    } // END 2 UP
                }
                else if ( MainCanvas.swapSoftkeys ) {
                    return 64;
                }
                else {
                    return 128;
                }
            }
            else if ( MainCanvas.swapSoftkeys ) {
                return 128;
            }
            else {
                return 64;
            }
        }
        else {
            return 16; // 5 OK
        }

    }


}
