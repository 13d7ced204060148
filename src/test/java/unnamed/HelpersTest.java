/*
 * Checks the checksum and big-endian helpers against the JDK's CRC32 and Adler32 and hand-built
 * byte arrays. patchBytes is then run on a real PNG, and a DeviceImage is rotated. Those two are
 * reached by reflection through the class loader of a started emulator, which is stopped before
 * the results are checked.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The public helpers: checksums, big-endian ints, the PNG palette patch and frame offsets. */
public class HelpersTest {

    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
        return data;
    }

    @Test
    public void crc32MatchesTheStandardAndChainsAcrossCalls() {
        byte[] data = bytes(1000);
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        assertEquals((int) crc.getValue(), Checksums.crc32(data, 0, data.length, 0));
        int first = Checksums.crc32(data, 0, 400, 0);
        // Passing the CRC of the first 400 bytes as the start value continues over the remaining
        // 600 to the CRC of all 1000.
        assertEquals((int) crc.getValue(), Checksums.crc32(data, 400, 600, first));
        assertEquals(0, Checksums.crc32(null, 0, 0, 0));
        // The same call again gives the same value, so no state is kept between calls.
        assertEquals((int) crc.getValue(), Checksums.crc32(data, 0, data.length, 0));
    }

    @Test
    public void adler32MatchesTheStandardPastTheReductionBlock() {
        // 20000 bytes is longer than the 5552-byte block Adler-32 runs before reducing its sums
        // modulo 65521.
        byte[] data = bytes(20000);
        Adler32 adler = new Adler32();
        adler.update(data, 0, data.length);
        assertEquals((int) adler.getValue(), Checksums.adler32(data, 0, data.length));
        // Empty input gives 1, Adler-32's start value.
        assertEquals(1, Checksums.adler32(data, 0, 0));
    }

    @Test
    public void intsAreWrittenAndReadBigEndian() {
        byte[] data = new byte[6];
        // -2 written at offset 1 is FF FF FF FE, leaving bytes 0 and 5 zero. The return value is
        // the int written.
        assertEquals(-2, ByteUtils.writeInt(data, 1, -2));
        assertArrayEquals(new byte[] { 0, -1, -1, -1, -2, 0 }, data);
        assertEquals(-2, ByteUtils.readInt(data, 1));
        // 0x80FF7F01 mixes bytes with the top bit set and clear, so any sign extension in reading
        // would show.
        ByteUtils.writeInt(data, 2, 0x80FF7F01);
        assertEquals(0x80FF7F01, ByteUtils.readInt(data, 2));
    }

    /** A PLTE chunk of the given colours, with its length and CRC. */
    private static byte[] plte(int... rgb) throws Exception {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(chunk);
        // The length field counts 3 bytes per colour.
        out.writeInt(rgb.length * 3);
        out.writeBytes("PLTE");
        for (int colour : rgb) {
            out.write(colour >> 16);
            out.write(colour >> 8);
            out.write(colour);
        }
        CRC32 crc = new CRC32();
        byte[] sofar = chunk.toByteArray();
        // The CRC skips the 4-byte length and covers the type and colour bytes.
        crc.update(sofar, 4, sofar.length - 4);
        out.writeInt((int) crc.getValue());
        return chunk.toByteArray();
    }

    @Test
    public void patchBytesReplacesThePaletteOfAPng() throws Exception {
        Emulator game = Emulator.start();
        InputStream in = getClass().getResourceAsStream("/as_rings.png");
        byte[] png = new byte[in.available()];
        in.read(png);
        // patchBytes is static, hence the null target.
        byte[] patched = (byte[]) game.canvas().getClass().getMethod("patchBytes", byte[].class, byte[].class)
                .invoke(null, png, plte(0x000000, 0x102030, 0x405060));
        game.stop();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(patched));
        // A width of 12 shows the patched bytes still decode as the ring image.
        assertEquals(12, image.getWidth());
        // The ring is drawn in palette entry 1.
        assertEquals(0x102030, image.getRGB(6, 0) & 0xFFFFFF);
    }

    @Test
    public void aFrameRotatedBy90MovesEachOffsetFromTheOtherOnesOldValue() throws Exception {
        Emulator game = Emulator.start();
        Class<?> image = game.canvas().getClass().getClassLoader().loadClass("unnamed.DeviceImage");
        Object piece = image.getConstructor(int.class, int.class).newInstance(16, 8);
        image.getField("offsetX").setByte(piece, (byte) 2);
        image.getField("offsetY").setByte(piece, (byte) 3);
        // Transform 5 in a frames file is the 90-degree rotation.
        Object rotated = image.getConstructor(image, int.class).newInstance(piece, 5);
        image.getMethod("applyTransform").invoke(rotated);
        game.stop();
        assertEquals(8 - 2 - 1, image.getField("offsetY").getByte(rotated));
        assertEquals(16 - 3 - 1, image.getField("offsetX").getByte(rotated));
    }
}
