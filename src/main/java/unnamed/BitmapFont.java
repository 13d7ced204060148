package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Font renderer loaded from a glyph table file ({@code .be}) and,
 * in modes 1 and 3, a PNG glyph sheet:
 *   Mode 0 — draws through javax.microedition.lcdui.Graphics (system font)
 *   Mode 3 — draws each glyph clipped out of the PNG glyph sheet
 */
public final class BitmapFont {

    /** Render mode (0 = system font, 3 = glyph sheet). */
    private int       renderMode;

    /** Glyph sprite sheet (PNG) — null in mode 0 */
    private Image     image;

    /** System font — used in mode 0 */
    private Font      font;

    /** Line height in pixels */
    public  int lineHeight;

    /**
     * Inter-glyph spacing (signed byte).
     */
    private int       spacing;

    /** Total glyph count of both tables */
    private int       glyphCount;

    /**
     * Character codes of both tables, merged in order.
     */
    private int[]     codes;

    /**
     * Mapping indices: positive = index into chars + 1, negative = -(second table index)-1.
     */
    private int[]     sources;

    /**
     * Character array of the first table in the font file.
     */
    public  char[]    chars;

    /**
     * Per-glyph source X offset within the sprite sheet.
     */
    private short[]   offsetX;

    /**
     * Per-glyph source Y offset within the sprite sheet.
     */
    private short[]   offsetY;

    /**
     * Per-glyph advance width (also the clip width when drawing).
     */
    private byte[]    advances;

    /**
     * Per-glyph draw height.
     */
    private byte[]    heights;

    /**
     * Per-glyph byte read from the font file.
     */
    private byte[]    leftBearings;

    /**
     * Per-glyph top offset added to the y position when drawing.
     */
    private byte[]    tops;

    /**
     * Per-glyph auxiliary byte.
     */
    private byte[]    glyphAux;

    /** Character → glyph-index hash table. */
    private Hashtable indexMap;

    /** Per-glyph byte pairs of the second character table. */
    private byte[]    altOffsetX;
    /**
     * Read as count2 byte pairs but never used when drawing; only chars2 takes part in the merge.
     */
    private byte[]    altOffsetY;

    /**
     * Load font from a serialized glyph file and optional PNG sprite sheet.
     *
     * @param mode     render method (0, 1, 2, 3)
     * @param filename base name; reads {@code /filename.be} and
     *                 {@code /filename.png}
     * @param midlet   used to open the font resource
     */
    public BitmapFont(int mode, String filename, MIDlet midlet) {
        renderMode = mode;

        try {
            DataInputStream in = new DataInputStream(
                    midlet.getClass().getResourceAsStream(
                            "/" + filename + ".be"));

            // The five header bytes are skipped; their values are not used.
            in.readUnsignedByte(); in.readUnsignedByte();
            in.readUnsignedByte(); in.readUnsignedByte();
            in.readUnsignedByte();

            lineHeight           = in.readUnsignedByte();
            spacing              = in.readByte();

            // One more header byte is skipped.
            in.readByte();

            int count1           = in.readUnsignedShort();
            int count2           = in.readUnsignedShort();
            glyphCount           = count1 + count2;

            codes        = new int[glyphCount];
            sources      = new int[glyphCount];
            offsetX      = new short[count1];
            offsetY      = new short[count1];
            advances     = new byte[count1];
            heights      = new byte[count1];
            leftBearings = new byte[count1];
            tops         = new byte[count1];
            glyphAux     = new byte[count1];

            altOffsetX   = new byte[count2];
            altOffsetY   = new byte[count2];

            // One character per first-table glyph, in order, so chars.length is expected to equal
            // count1.
            chars        = in.readUTF().toCharArray();
            indexMap     = new Hashtable(chars.length);

            for (int i = 0; i < chars.length; i++) {
                // Keys are one-character strings; a character that appears twice keeps the index
                // of its last occurrence.
                indexMap.put(String.valueOf(chars[i]),
                             new Integer(i));
            }

            for (int i = 0; i < count1; i++) {
                offsetX[i]      = in.readShort();
                offsetY[i]      = in.readShort();
                advances[i]     = in.readByte();
                heights[i]      = in.readByte();
                leftBearings[i] = in.readByte();
                tops[i]         = in.readByte();
                glyphAux[i]     = in.readByte();
                // Each record is 12 bytes: two shorts, five bytes and one padding byte.
                in.readByte();
            }

            char[] chars2 = in.readUTF().toCharArray();

            for (int i = 0; i < count2; i++) {
                altOffsetX[i] = in.readByte();
                altOffsetY[i] = in.readByte();
            }

            // Merges two sorted tables into codes. sources holds li+1 (1-based, so it never equals
            // 0) for the first table and -ri-1 for the second. Example: chars "ac" and chars2 "b"
            // give codes a,b,c and sources 1,-1,2. When the first table runs out, the li<count1
            // check sends the rest to the second.
            int mi = 0, li = 0, ri = 0;
            while (mi < glyphCount) {
                if (ri == count2 || (li < count1 && chars[li] < chars2[ri])) {
                    sources[mi] = li + 1;
                    codes[mi++] = chars[li++];
                } else {
                    sources[mi] = -ri - 1;
                    codes[mi++] = chars2[ri++];
                }
            }

            in.close();
        } catch (IOException e) { /* read error — keep what was loaded */ }

        // Mode 0 draws and measures with the system font; only modes 1 and 3 load the sheet.
        if (renderMode == 0) {
            font = Font.getDefaultFont();
        }
        if (renderMode == 1 || renderMode == 3) {
            try {
                image = Image.createImage(
                        "/" + filename + ".png");
            } catch (IOException e) {
                // If the image is missing, image stays null and drawChar in mode 3 draws with it
                // anyway.
                image = null;
            }
        }
    }

    /**
     * Draw {@code string} on {@code g} at ({@code x}, {@code y}) with the given
     * anchor (same semantics as Graphics.drawString).
     */
    public final void drawString(Graphics g, String string, int x, int y, int anchor) {
        char[] text = string.toCharArray();

        if ((anchor & 1) != 0) {
            // Anchor bits follow Graphics: 1 = HCENTER, 8 = RIGHT, 32 = BOTTOM, 64 = BASELINE, 2 =
            // VCENTER. BASELINE is treated the same as BOTTOM.
            x -= charsWidth(text, 0, text.length) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= charsWidth(text, 0, text.length);
        }

        if ((anchor & 32) != 0) {
            y -= lineHeight;
        } else if ((anchor & 64) != 0) {
            y -= lineHeight;
        } else if ((anchor & 2) != 0) {
            y -= lineHeight >> 1;
        }

        for (int i = 0; i < text.length; i++) {
            if (text[i] == ' ') {
                // A space is always 4 px, with no spacing added, and it never needs a glyph.
                x += 4;
            } else {
                // A character with no glyph falls back to glyph 0 instead of being skipped.
                int gi = glyphIndex(text[i]);
                // 20 is TOP|LEFT; the glyph's top offset has already been added to y.
                drawChar(g, text[i], x, y + tops[gi], 20);
                x += advances[gi] + spacing;
            }
        }
    }

    /**
     * Sub-string width.  In mode 0 delegates to {@code font.substringWidth()};
     * otherwise computes the sum of per-glyph advance widths.
     */
    public final int stringWidth(String string, int offset, int length) {
        if (renderMode == 0) {
            return font.substringWidth(string, offset, length);
        }
        return charsWidth(string.toCharArray(), offset, length);
    }

    private void drawChar(Graphics g, char c, int x, int y, int anchor) {
        if (renderMode == 0) {
            g.setFont(font);
            g.drawChar(c, x, y, anchor);
        } else if (renderMode == 3) {
            int gi   = glyphIndex(c);
            // The caller's clip is saved and put back, because clipRect can only make the clip
            // smaller.
            int cx   = g.getClipX();
            int cy   = g.getClipY();
            int cw   = g.getClipWidth();
            int ch   = g.getClipHeight();
            g.clipRect(x, y, advances[gi], heights[gi]);
            // The whole sheet is drawn, shifted so that this glyph lands at (x, y); the clip hides
            // the rest.
            g.drawImage(image, x - offsetX[gi], y - offsetY[gi], 0);
            g.setClip(cx, cy, cw, ch);
        }
    }

    private int glyphIndex(char c) {
        Integer idx = (Integer) indexMap.get(String.valueOf(c));
        return idx != null ? idx.intValue() : 0;
    }

    /**
     * Width of {@code length} characters from {@code offset}.
     */
    private int charsWidth(char[] str, int offset, int length) {
        if (renderMode == 0) {
            return font.charsWidth(str, offset, length);
        }
        int w = 0;
        for (int i = offset; i < offset + length; i++) {
            if (str[i] == ' ') {
                w += 4;
            } else {
                w += advances[glyphIndex(str[i])] + spacing;
            }
        }
        return w;
    }
}
