package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The two bitmap fonts of the menus: 0 for the loading and pause texts, drawn from its PNG glyph
 * sheet (BitmapFont mode 3); 1 for menu rows and page text, drawn with the system font in the
 * Graphics colour (mode 0), so that a list can show its selected row.
 */
public final class FontManager {

    private static final String[] NAMES = { "font", "font" };

    private static final BitmapFont[] fonts = new BitmapFont[2];

    /** Line height of each font in pixels. */
    public static final int[] lineHeights = new int[2];

    /** Render mode of each font. */
    private static final int[] MODES = { 3, 0 };

    public static void load(int font) {
        fonts[font] = new BitmapFont(MODES[font], NAMES[font], MainCanvas.midlet);
        lineHeights[font] = fonts[font].lineHeight;
    }

    public static void drawString(int font, Graphics g, String string, int x, int y, int anchor) {
        fonts[font].drawString(g, string, x, y, anchor);
    }

    public static int stringWidth(int font, String string) {
        return fonts[font].stringWidth(string, 0, string.length());
    }

    private FontManager() {
    }
}
