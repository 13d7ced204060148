/*
 * Wraps one image, or a set of pre-transformed copies of it, and draws a rectangular frame of it
 * at a position with clipping, per-frame offsets and a transform. Images come from resources
 * through ResourceLoader: decoded as is, from the bytes SpriteFrames.getFrame returns for each
 * orientation code, or with a replacement palette patched into the PNG bytes before decoding.
 * Frames made by split or the copy constructors share the source's image references and differ
 * only in anchorX/anchorY (the frame's top-left in the sheet), size, offsets and transform.
 * applyTransform recomputes the offsets from transform, width, height and the container size, so
 * those must be set before it runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements GameConstants2 {

    private Image image;
    private Image imageFlipH;
    private Image imageFlipV;
    private Image imageRot90;
    private Image imageRot90Flip;
    private Image imageFlipHV;
    private Image imageRot90FlipV;
    private Image imageRot270;
    /**
     * Maps a 1-based transform index to a transform code used by drawInternal and applyTransform;
     * index 1 gives 2 and index 3 gives 6.
     */
    public static int[] transformMap = {2, 1, 6, 3, 5, 4};
    /**
     * Top-left of this frame inside the shared source image; drawInternal subtracts it so only the
     * frame falls inside the clip.
     */
    private int anchorX;
    private int anchorY;
    public short width;
    public short height;
    /**
     * Added to the draw position; as bytes they hold -128..127, and results of applyTransform
     * outside that range wrap.
     */
    public byte offsetX;
    public byte offsetY;
    /**
     * Size of the box the frame is placed in; applyTransform mirrors offsets against it.
     */
    public byte containerWidth;
    public byte containerHeight;
    /**
     * Chooses which image drawInternal uses; 0 is the plain image, and a code whose image was
     * never loaded draws nothing.
     */
    public int transform;

    /**
     * CRC-32 lookup table, built on demand by initCrcTable and dropped again after each crc call.
     */
    private static long[] crcTable;

    /**
     * On any failure image stays null and width and height stay 0.
     */
    private void loadImage(byte[] data) {
        try {
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception e) {
        }
    }

    /**
     * When frameCount is -1 the resource is decoded as is; otherwise frameCount is used as a
     * second resource id whose bytes supply the replacement palette.
     */
    public Sprite(int resourceId, int frameCount, String unused) {
        if (frameCount == -1) {
            loadImage(ResourceLoader.load(resourceId));
        } else {
            loadImages(ResourceLoader.load(resourceId), ResourceLoader.load(frameCount));
        }
    }

    public Sprite(int resourceId, String unused) {
        loadImage(ResourceLoader.load(resourceId));
    }

    public Sprite(int resourceId, int[] orientations) {
        loadImages(ResourceLoader.load(resourceId), orientations);
    }

    public Sprite(byte[] data, String unused) {
        loadImage(data);
    }

    /**
     * Decodes only the listed orientation codes. The size is then read from image, so if code 0 is
     * absent image is null, the exception is swallowed and width and height stay 0.
     */
    private void loadImages(byte[] data1, int[] orientations) {
        try {
            for (int i = 0; i < orientations.length; i++) {
                switch (orientations[i]) {
                case 0:
                    image = Image.createImage(data1, 0, data1.length);
                    break;
                case 1:
                    byte[] data3 = SpriteFrames.getFrame(data1, 1);
                    imageFlipV = Image.createImage(data3, 0, data3.length);
                    break;
                case 2:
                    byte[] data2 = SpriteFrames.getFrame(data1, 2);
                    imageFlipH = Image.createImage(data2, 0, data2.length);
                    break;
                case 7:
                    byte[] data4 = SpriteFrames.getFrame(data1, 7);
                    imageRot90Flip = Image.createImage(data4, 0, data4.length);
                case 3:
                    byte[] data5 = SpriteFrames.getFrame(data1, 3);
                    imageFlipHV = Image.createImage(data5, 0, data5.length);
                    break;
                case 4:
                    byte[] data6 = SpriteFrames.getFrame(data1, 4);
                    imageRot90 = Image.createImage(data6, 0, data6.length);
                    break;
                case 5:
                    byte[] data7 = SpriteFrames.getFrame(data1, 5);
                    imageRot270 = Image.createImage(data7, 0, data7.length);
                    break;
                case 6:
                    byte[] data8 = SpriteFrames.getFrame(data1, 6);
                    imageRot90FlipV = Image.createImage(data8, 0, data8.length);
                    break;
                }
            }
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception e) {
        }
    }

    // Writes a new palette into the PNG's PLTE chunk and recomputes the chunk CRC.
    private void loadImages(byte[] baseData, byte[] compressed) {
        try {
            int i = 0;
            // Scans for the PLTE chunk type; i ends on the 'P', and the four bytes before it hold
            // the chunk's data length.
            while (!(baseData[i] == 'P' && baseData[i + 1] == 'L' && baseData[i + 2] == 'T' && baseData[i + 3] == 'E')) {
                i++;
            }
            // A palette entry takes three bytes, so a chunk length of 48 gives 16 entries.
            int paletteSize = (readInt(baseData, i - 4) / 3);
            int dataStart = i + 4;
            // compressed[0] is the number of entries to replace, and the RGB triples follow from
            // compressed[1]; with 4 entries, 12 bytes overwrite the start of the palette and the
            // rest keep their colors.
            System.arraycopy(compressed, 1, baseData, dataStart, compressed[0] * 3);
            // Skips the whole palette, not just the replaced part, so dataStart lands on the
            // chunk's CRC field; with 16 entries that is i + 4 + 48.
            dataStart += paletteSize * 3;
            // The PNG chunk CRC covers the type and the data, which is why it starts at i rather
            // than at the data.
            long crc = crc(baseData, i, dataStart);
            // Stored most significant byte first, as PNG requires; only the low 32 bits of the
            // long are written.
            baseData[dataStart++] = (byte) (crc >> 24);
            baseData[dataStart++] = (byte) (crc >> 16);
            baseData[dataStart++] = (byte) (crc >> 8);
            baseData[dataStart] = (byte) crc;
            image = Image.createImage(baseData, 0, baseData.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a frame over other's images with the given size and (x, y) as its top-left in the
     * sheet; offsets and transform start at 0.
     */
    public Sprite(Sprite other, int x, int y, int frameWidth, int frameHeight) {
        width = (short) frameWidth;
        height = (short) frameHeight;
        image = other.image;
        imageFlipH = other.imageFlipH;
        imageFlipV = other.imageFlipV;
        imageRot90 = other.imageRot90;
        imageRot90Flip = other.imageRot90Flip;
        imageFlipHV = other.imageFlipHV;
        imageRot90FlipV = other.imageRot90FlipV;
        imageRot270 = other.imageRot270;
        anchorX = x;
        anchorY = y;
    }

    /**
     * Copies a frame's geometry and switches it to transformMap[transformIdx - 1]; transformIdx
     * outside 1..6 throws. The offsets are copied unchanged.
     */
    public Sprite(Sprite other, int transformIdx) {
        width = other.width;
        height = other.height;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        anchorX = other.anchorX;
        anchorY = other.anchorY;
        containerWidth = other.containerWidth;
        containerHeight = other.containerHeight;
        transform = transformMap[transformIdx - 1];
        image = other.image;
        imageFlipH = other.imageFlipH;
        imageFlipV = other.imageFlipV;
        imageRot90 = other.imageRot90;
        imageRot90Flip = other.imageRot90Flip;
        imageFlipHV = other.imageFlipHV;
        imageRot90FlipV = other.imageRot90FlipV;
        imageRot270 = other.imageRot270;
    }

    /**
     * Cuts the image into tiles of cols by rows pixels in row-major order; totalW and totalH count
     * tiles per row and per column. A 64 by 32 image with split(16, 16) gives 8 frames, the fifth
     * anchored at (0, 16). Pixels that do not fill a whole tile are dropped.
     */
    private Sprite[] split(int cols, int rows) {
        int totalW = width / cols;
        int totalH = height / rows;
        Sprite[] frames = new Sprite[totalW * totalH];
        int idx = 0;
        for (int yy = 0; yy < totalH; yy++) {
            for (int xx = 0; xx < totalW; xx++) {
                frames[idx++] = new Sprite(this, xx * cols, yy * rows, cols, rows);
            }
        }
        return frames;
    }

    /**
     * Splits into cols frames side by side at full height; a 64 by 16 strip with cols 4 yields
     * four 16 by 16 frames.
     */
    public final Sprite[] split(int cols) {
        return split(width / cols, height);
    }

    /**
     * Image.createImage(w, h) gives a blank mutable image, which getGraphics then draws into.
     */
    public Sprite(int w, int h) {
        width = (short) w;
        height = (short) h;
        image = Image.createImage(w, h);
    }

    public final Graphics getGraphics() {
        return image.getGraphics();
    }

    /**
     * Places the frame's top-left at (x + offsetX, y + offsetY) and shows only that frame.
     */
    public final void draw(Graphics g, int x, int y) {
        drawInternal(g, anchorX, anchorY, width, height, transform, x + offsetX, y + offsetY, 20);
    }

    /**
     * sx, sy, sw and sh give the frame rectangle in source coordinates. The method clips to the
     * frame's box on screen, draws the whole chosen image shifted so only that rectangle shows,
     * then restores the caller's clip.
     */
    private void drawInternal(Graphics g, int sx, int sy, int sw, int sh, int trans, int x, int y, int anchor) {
        // Saved because clipRect only narrows the clip; without the restore every later draw would
        // stay confined to this frame.
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
        // draw and drawWithAnchor pass 20 (Graphics TOP|LEFT), which matches no case, so x and y
        // stay the top-left; the cases shift them for centered, right or bottom anchors.
        switch (anchor) {
        case 3:
            x -= sw >> 1;
            y -= sh >> 1;
            break;
        case 6:
            y -= sh >> 1;
            break;
        case 10:
            x -= sw;
            y -= sh >> 1;
            break;
        case 17:
            x -= sw >> 1;
            break;
        case 24:
            x -= sw;
            break;
        case 33:
            x -= sw >> 1;
            y -= sh;
            break;
        case 36:
            y -= sh;
            break;
        case 40:
            x -= sw;
            y -= sh;
            break;
        }
        switch (trans) {
        case 0:
            if (image != null) {
                g.clipRect(x, y, sw, sh);
                g.drawImage(image, x - sx, y - sy, anchor);
            }
            break;
        // Row sy counted from the top sits at imgH - sh - sy in the vertically flipped image; with
        // imgH 64, sh 16 and sy 16 that is row 32.
        case 1:
            if (imageFlipV != null) {
                int imgH = imageFlipV.getHeight();
                int offY = imgH - sh - sy;
                g.clipRect(x, y, sw, sh);
                g.drawImage(imageFlipV, x - sx, y - offY, anchor);
            }
            break;
        // Mirrors the column the same way: imgW 64, sx 16 and sw 16 put the frame at column 32 of
        // the flipped image.
        case 2:
            if (imageFlipH != null) {
                int imgW = imageFlipH.getWidth();
                int offX = imgW - sx - sw;
                g.clipRect(x, y, sw, sh);
                g.drawImage(imageFlipH, x - offX, y - sy, anchor);
            }
            break;
        // Rotated images swap width and height, so the clip here and in cases 4, 5 and 6 is sh
        // wide and sw tall.
        case 7:
            if (imageRot90Flip != null) {
                int offX = sx;
                int offY = imageRot90Flip.getWidth() - sh - sy;
                int offH = imageRot90Flip.getHeight() - sw - offX;
                g.clipRect(x, y, sh, sw);
                g.drawImage(imageRot90Flip, (x - offY) - 1, (y - offH) - 1, anchor);
            }
            break;
        case 3:
            if (imageFlipHV != null) {
                int imgW = imageFlipHV.getWidth();
                int imgH = imageFlipHV.getHeight();
                int offX = imgW - sw - sx;
                int offY = imgH - sh - sy;
                g.clipRect(x, y, sw, sh);
                g.drawImage(imageFlipHV, x - offX, y - offY, anchor);
            }
            break;
        // In this rotation column sx becomes the row and row sy the column, so no image size is
        // needed.
        case 4:
            if (imageRot90 != null) {
                int ang = sx;
                int offX = sy;
                int offY = ang;
                g.clipRect(x, y, sh, sw);
                g.drawImage(imageRot90, x - offX, y - offY, anchor);
            }
            break;
        // The frame's row becomes a column counted from the right: imageRot270's width minus sy
        // minus sh.
        case 5:
            if (imageRot270 != null) {
                int offX = sy;
                int offY = sx;
                int offW = imageRot270.getWidth() - offX - sh;
                g.clipRect(x, y, sh, sw);
                g.drawImage(imageRot270, x - offW, y - offY, anchor);
            }
            break;
        // The frame's column counts up from the bottom: image height minus sw minus sx gives its
        // top row.
        case 6:
            if (imageRot90FlipV != null) {
                int offX = sx;
                int offY = sy;
                int offH = imageRot90FlipV.getHeight() - sw - offX;
                g.clipRect(x, y, sh, sw);
                g.drawImage(imageRot90FlipV, x - offY, y - offH, anchor);
            }
            break;
        }
        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    public final void drawWithAnchor(Graphics g, int x, int y) {
        drawInternal(g, anchorX, anchorY, width, height, transform, x + offsetX, y + offsetY, 20);
    }

    /**
     * Draws the whole image without clipping, shifted so the frame's top-left lands at (x +
     * offsetX, y + offsetY); transform is ignored.
     */
    public final void drawSimple(Graphics g, int x, int y) {
        g.drawImage(image, (x - anchorX) + offsetX, (y - anchorY) + offsetY, 20);
    }

    /**
     * Like drawSimple, but the caller's anchor is passed on to drawImage.
     */
    public final void drawAt(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, (x - anchorX) + offsetX, (y - anchorY) + offsetY, anchor);
    }

    /**
     * Changes the offsets in place. A second call undoes cases 1, 2, 3, 6 and 7, but undoes case 5
     * only when width equals height.
     */
    public final void applyTransform() {
        switch (transform) {
        case 1:
            offsetY = (byte) (-offsetY);
            break;
        case 2:
            // Keeps the gap to the opposite edge: with containerWidth 32, width 10 and offsetX 4
            // the 18-pixel right margin becomes offsetX 18.
            offsetX = (byte) (containerWidth - (width + offsetX));
            break;
        case 7:
            offsetX = (byte) (containerWidth - (width + offsetX));
            offsetY = (byte) (containerHeight - (height + offsetY));
            break;
        case 3:
            offsetX = (byte) (containerWidth - (width + offsetX));
            offsetY = (byte) (-offsetY);
            break;
        // Swaps the axes with a flip: width 10, height 20, offsetX 3 and offsetY 5 give offsetY 16
        // and offsetX 4.
        case 5: {
            byte oldY = offsetY;
            offsetY = (byte) (height - offsetX - 1);
            offsetX = (byte) (width - oldY - 1);
            break;
        }
        case 6: {
            byte oldY = offsetY;
            offsetY = offsetX;
            offsetX = oldY;
            break;
        }
        }
    }

    /**
     * CRC-32 as PNG uses it: reflected polynomial 0xEDB88320, register starting at all ones and
     * inverted at the end, over data[from] to data[to - 1].
     */
    private long crc(byte[] data, int from, int to) {
        initCrcTable();
        long crc = 0xFFFFFFFFL;
        for (int i = from; i < to; i++) {
            // A negative data[i] sign-extends in the xor, but the & 0xFF keeps only the low byte
            // as the table index.
            crc = (crc >> 8) ^ crcTable[((int) (crc ^ data[i]) & 0xFF)];
        }
        // Drops the 2 KB table after each checksum; the next call builds it again.
        clearCrcTable();
        return ~crc;
    }

    private static void initCrcTable() {
        if (crcTable == null) {
            crcTable = new long[256];
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1L) == 1L) {
                        c = 0xEDB88320L ^ (c >> 1);
                    } else {
                        c >>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
    }

    private static void clearCrcTable() {
        crcTable = null;
    }

    /**
     * Big-endian read giving the same result as ByteUtils.readInt.
     */
    private static int readInt(byte[] data, int offset) {
        int b1 = data[offset + 3] & 0xFF;
        int b2 = ((data[offset + 2] & 0xFF) << 8);
        int b3 = ((data[offset + 1] & 0xFF) << 16);
        int b4 = ((data[offset] & 0xFF) << 24);
        return b4 + b3 + b2 + b1;
    }

}
