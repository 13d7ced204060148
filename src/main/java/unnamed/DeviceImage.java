/*
 * Wraps a MIDP Image as a drawable frame, either decoded from PNG bytes that ResourceLoader
 * supplies or created blank and mutable. A palette can be swapped in first by overwriting the
 * PNG's PLTE chunk and rewriting its CRC. Frames made by split or by the region and transform
 * constructors share one Image and differ only in source rectangle, offsets and transform. The
 * draw methods pass these values to drawRegion or drawImage, and applyTransform recomputes the
 * offsets once a transform is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DeviceImage implements Constants {
    private Image image;
    public short width;
    public short height;
    /**
     * Signed bytes, so offsets and container sizes must stay within -128..127 or the casts wrap.
     */
    public byte offsetX;
    public byte offsetY;
    public byte containerWidth;
    public byte containerHeight;
    /**
     * Passed as the transform argument of drawRegion; it stays 0 unless the transform constructor
     * sets it.
     */
    public int transform;
    private static final int[] TRANSFORMS;
    /**
     * Built on demand by buildCrcTable and cleared after every checksum, so it holds no memory
     * between loads.
     */
    private static long[] CRC_TABLE;
    /**
     * Top-left of this frame's rectangle inside the shared image; it is 0,0 for a whole image.
     */
    private int srcX;
    private int srcY;

    public DeviceImage(final int resourceId, final String name) {
        super();
        this.loadImage(ResourceLoader.load(resourceId), name);
    }

    public DeviceImage(final int resourceId, final int paletteId, final String name) {
        super();
        // A paletteId of -1 means the resource is decoded as stored, with no palette swap.
        if (paletteId == -1) {
            this.loadImage(ResourceLoader.load(resourceId), name);
        }
        else {
            this.loadWithPalette(ResourceLoader.load(resourceId), ResourceLoader.load(paletteId), name);
        }
    }

    public DeviceImage(final int width, final int height) {
        super();
        this.width = (short)width;
        this.height = (short)height;
        this.image = Image.createImage(width, height);
    }

    /**
     * Only the width/height constructor yields a mutable image; MIDP throws on getGraphics for
     * images decoded from bytes.
     */
    public final Graphics getGraphics() {
        return this.image.getGraphics();
    }

    public DeviceImage(final byte[] data, final String name) {
        super();
        this.loadImage(data, name);
    }

    private void loadImage(final byte[] data, final String name) {
        try {
            this.image = Image.createImage(data, 0, data.length);
            this.width = (short)this.image.getWidth();
            this.height = (short)this.image.getHeight();
            return;
        }
        catch (Exception ex) {
            new StringBuffer().append("DeviceImage :: Error loading ").append(name);
            return;
        }
    }

    // Copies the palette into the PNG's PLTE chunk and rewrites the chunk CRC before decoding.
    private void loadWithPalette(final byte[] data, final byte[] palette, final String name) {
        try {
            int plteIndex;
            // Scans for the chunk type bytes; if none are found the index runs off the array and
            // the catch leaves image null.
            for (plteIndex = 0; data[plteIndex] != 80 || data[plteIndex + 1] != 76 || data[plteIndex + 2] != 84 || data[plteIndex + 3] != 69; ++plteIndex) {}
            // The four bytes before the chunk type hold the chunk length, so dividing by 3 gives
            // the number of RGB entries.
            final int colorCount = readInt(data, plteIndex - 4) / 3;
            final int paletteStart = plteIndex + 4;
            // palette[0] is the entry count and is followed by three bytes per entry.
            System.arraycopy(palette, 1, data, paletteStart, palette[0] * 3);
            // The CRC follows the chunk data and covers the type plus the data; for 16 colours it
            // sits 52 bytes after plteIndex.
            int crcOffset = paletteStart + colorCount * 3;
            final long crc = this.crc32(data, plteIndex, crcOffset);
            data[crcOffset++] = (byte)(crc >> 24);
            data[crcOffset++] = (byte)(crc >> 16);
            data[crcOffset++] = (byte)(crc >> 8);
            data[crcOffset] = (byte)crc;
            this.image = Image.createImage(data, 0, data.length);
            this.width = (short)this.image.getWidth();
            this.height = (short)this.image.getHeight();
            return;
        }
        catch (Exception ex) {
            new StringBuffer().append("DeviceImage :: Error loading ").append(name);
            return;
        }
    }

    /**
     * Shares the source Image without copying it and keeps only the sub-rectangle.
     */
    public DeviceImage(final DeviceImage source, final int srcX, final int srcY, final int width, final int height) {
        super();
        this.width = (short)width;
        this.height = (short)height;
        this.image = source.image;
        this.srcX = srcX;
        this.srcY = srcY;
    }

    public DeviceImage(final DeviceImage source, final int transform) {
        super();
        this.width = source.width;
        this.height = source.height;
        this.offsetX = source.offsetX;
        this.offsetY = source.offsetY;
        this.srcX = source.srcX;
        this.srcY = source.srcY;
        this.containerWidth = source.containerWidth;
        this.containerHeight = source.containerHeight;
        // transform must be 1..6, since it indexes the six-entry table at transform-1; 0 or 7
        // throws. Offsets are copied unchanged until applyTransform runs.
        this.transform = DeviceImage.TRANSFORMS[transform - 1];
        this.image = source.image;
    }

    /**
     * Cuts frames in row-major order and drops leftover pixels; a 50-pixel width with 16-pixel
     * frames gives 3 columns.
     */
    private DeviceImage[] split(final int frameWidth, final int frameHeight) {
        final int columns = this.width / frameWidth;
        final int rows = this.height / frameHeight;
        final DeviceImage[] frames = new DeviceImage[columns * rows];
        int index = 0;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                frames[index++] = new DeviceImage(this, j * frameWidth, i * frameHeight, frameWidth, frameHeight);
            }
        }
        return frames;
    }

    public final DeviceImage[] split(final int frameCount) {
        // Splits one row into equal frames; a 64x16 image with frameCount 4 gives four 16x16
        // frames at srcX 0, 16, 32 and 48. frameCount 0 throws ArithmeticException.
        return this.split(this.width / frameCount, this.height);
    }

    public final void draw(final Graphics graphics, final int x, final int y) {
        // Anchor 20 is TOP|LEFT; offsetX and offsetY shift the frame from (x, y).
        graphics.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, this.transform, x + this.offsetX, y + this.offsetY, 20);
    }

    public final void drawWithAnchor(final Graphics graphics, final int x, final int y) {
        graphics.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, this.transform, x + this.offsetX, y + this.offsetY, 20);
    }

    public final void drawSimple(final Graphics graphics, final int x, final int y) {
        // Draws the whole shared image, shifted back by srcX and srcY so the frame's corner lands
        // at (x + offsetX, y + offsetY); transform is ignored.
        graphics.drawImage(this.image, x - this.srcX + this.offsetX, y - this.srcY + this.offsetY, 20);
    }

    public final void drawAt(final Graphics graphics, final int x, final int y, final int anchor) {
        graphics.drawImage(this.image, x - this.srcX + this.offsetX, y - this.srcY + this.offsetY, anchor);
    }

    // Adjusts the drawing offsets to match the current transform.
    public final void applyTransform() {
        // Transforms 0 and 4 leave offsets alone. Case 2 mirrors offsetX inside the container:
        // containerWidth 32, width 10 and offsetX 4 give 18, and applying it again restores 4.
        switch (this.transform) {
            case 1: {
                this.offsetY = (byte)(-this.offsetY);
                return;
            }
            case 2: {
                this.offsetX = (byte)(this.containerWidth - (this.width + this.offsetX));
                return;
            }
            case 3: {
                this.offsetX = (byte)(this.width - this.offsetX - 1);
                this.offsetY = (byte)(this.height - this.offsetY - 1);
                return;
            }
            case 5: {
                final byte temp = this.offsetY;
                this.offsetY = (byte)(this.height - this.offsetX - 1);
                this.offsetX = (byte)(this.width - temp - 1);
                return;
            }
            case 6: {
                final byte temp = this.offsetY;
                this.offsetY = this.offsetX;
                this.offsetX = temp;
                return;
            }
            case 7: {
                this.offsetX = (byte)(this.containerWidth - (this.width + this.offsetX));
                this.offsetY = (byte)(this.containerHeight - (this.height + this.offsetY));
                break;
            }
            default: {}
        }
    }

    private long crc32(final byte[] data, final int start, final int end) {
        buildCrcTable();
        // Standard CRC-32 as used by PNG chunks: start with all ones, feed bytes through the
        // reflected table, then invert the result.
        long crc = 4294967295L;
        for (int i = start; i < end; ++i) {
            // Masking with 0xFF removes the sign extension of the byte before the table lookup.
            crc = (crc >> 8 ^ DeviceImage.CRC_TABLE[(int)((crc ^ data[i]) & 0xFFL)]);
        }
        freeCrcTable();
        return ~crc;
    }

    private static void buildCrcTable() {
        if (DeviceImage.CRC_TABLE == null) {
            DeviceImage.CRC_TABLE = new long[256];
            for (int i = 0; i < 256; ++i) {
                long value = i;
                for (int j = 0; j < 8; ++j) {
                    if ((value & 0x1L) == 1L) {
                        value = (0xEDB88320L ^ value >> 1);
                    }
                    else {
                        value >>= 1;
                    }
                }
                DeviceImage.CRC_TABLE[i] = value;
            }
        }
    }

    private static void freeCrcTable() {
        DeviceImage.CRC_TABLE = null;
    }

    private static int readInt(final byte[] data, final int offset) {
        // Reads a big-endian 32-bit value, which is the byte order PNG uses for chunk lengths.
        return (data[offset + 0] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    static {
        TRANSFORMS = new int[] { 2, 1, 6, 3, 5, 7 };
    }
}
