package unnamed;

import java.util.Random;

/**
 * CRC32 and Adler32 checksum utilities using a lazily-initialized
 * polynomial table.
 */
public final class Checksums {

    /**
     * Built on the first call to crc32 and dropped again when crc32 is passed null data; the next
     * call rebuilds it.
     */
    private static int[] crcTable;

    static {
        // The Random instance is created and thrown away; nothing in this class keeps or reads it.
        new Random(System.currentTimeMillis());
    }

    /**
     * Computes CRC32 over {@code data[offset .. offset+length-1]}.
     * If {@code data} is null the internal table is reset (cleanup).
     *
     * @param data   input byte array (null = reset table and return 0)
     * @param offset start offset
     * @param length number of bytes to process
     * @param crc    initial CRC accumulator value
     * @return       final CRC32 value
     */
    public static int crc32(byte[] data, int offset, int length, int crc) {
        // A null array means cleanup: clear the table and return 0 without reading any other
        // argument.
        if (data == null) {
            crcTable = null;
            return 0;
        }

        if (crcTable == null) {
            crcTable = new int[0x100];
            for (int n = 0; n < 0x100; n++) {
                int c = n;
                int k = 8;
                while (--k >= 0) {
                    if ((c & 1) != 0) {
                        // 0xEDB88320 is the reflected CRC-32 polynomial, so bits are shifted
                        // right, least significant first.
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }

        // Inverting before and after makes chained calls work: pass the previous result as crc to
        // continue over more data, or 0 to start.
        crc = ~crc;
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }

    /**
     * Computes Adler-32 checksum over {@code data[offset .. offset+length-1]}.
     *
     * @param data   input bytes
     * @param offset start offset
     * @param length number of bytes
     * @return       Adler-32 checksum
     */
    public static int adler32(byte[] data, int offset, int length) {
        int s1 = 1;
        int s2 = 0;
        while (length > 0) {
            // 0x15B0 (5552) bytes is the longest run before s2 could overflow 32 unsigned bits, so
            // both sums are reduced at least that often.
            int chunk = (length < 0x15B0) ? length : 0x15B0;
            length -= chunk;
            while (chunk-- > 0) {
                s1 += data[offset++] & 0xFF;
                s2 += s1;
            }
            // 0xFFF1 is 65521, the Adler-32 modulus; an empty range returns 1. s2 may have passed
            // the int sign bit, so it is reduced as an unsigned value.
            s1 %= 0xFFF1;
            s2 = (int) ((s2 & 0xFFFFFFFFL) % 0xFFF1);
        }
        return (s2 << 16) | s1;
    }
}
