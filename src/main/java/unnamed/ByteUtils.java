/*
 * Packs and unpacks 32-bit ints in big-endian byte order at a given offset of a byte array.
 */
package unnamed;

public final class ByteUtils {

    public static int readInt(byte[] data, int offset) {
        // Each byte is masked after shifting, so sign extension from a negative byte cannot spill
        // into the higher bytes.
        return (data[offset] << 24 & 0xFF000000) | (data[offset + 1] << 16 & 0xFF0000)
                | (data[offset + 2] << 8 & 0xFF00) | data[offset + 3] & 0xFF;
    }

    public static int writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24 & 0xFF);
        data[offset + 1] = (byte) (value >> 16 & 0xFF);
        data[offset + 2] = (byte) (value >> 8 & 0xFF);
        data[offset + 3] = (byte) (value & 0xFF);
        return value;
    }

}
