/*
 * Reads whole resources into byte arrays, addressed either by a path or by an index into
 * ResourcePaths.PATHS. It also offers views of those bytes as unsigned values, big-endian 16-bit
 * values or a DataInputStream. Every public method goes through readResource, which returns null
 * when the read fails.
 */
package unnamed;

import TALVORIA.TALVORIA_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader {

    public static byte[] load(int resourceId) {
        return readResource(ResourcePaths.PATHS[resourceId], false);
    }

    public static byte[] load(String path) {
        return readResource(path, false);
    }

    /**
     * Maps each signed byte to 0..255; for example -1 becomes 255 and 127 stays 127.
     */
    public static short[] loadUnsignedBytes(int resourceId) {
        byte[] raw = readResource(ResourcePaths.PATHS[resourceId], false);
        short[] out = new short[raw.length];
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] < 0) {
                out[i] = (short) (raw[i] + 256);
            } else {
                out[i] = raw[i];
            }
        }
        return out;
    }

    /**
     * Joins each pair of bytes big-endian into one short, so bytes 0x01, 0x02 give 258 and 0xFF,
     * 0xFE give -2; the result has half as many entries as there are bytes.
     */
    public static short[] loadShorts(int resourceId) {
        byte[] raw = readResource(ResourcePaths.PATHS[resourceId], false);
        short[] out = new short[raw.length / 2];
        for (int i = 0; i < raw.length; i += 2) {
            out[i / 2] = (short) ((raw[i] & 0xFF) << 8 | raw[i + 1] & 0xFF);
        }
        return out;
    }

    public static DataInputStream openStream(int resourceId) {
        return new DataInputStream(new ByteArrayInputStream(load(resourceId)));
    }

    private static byte[] readResource(String path, boolean skipHeader) {
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            is = TALVORIA_2.instance.getClass().getResourceAsStream(path);
            if (skipHeader) {
                is.skip(4L);
            }
            int b;
            // Copies one byte at a time until read returns -1 at the end of the stream.
            while ((b = is.read()) != -1) {
                baos.write(b);
            }
            // Set only after the whole read succeeds; any exception, including the one raised when
            // getResourceAsStream finds no resource and returns null, leaves data null.
            data = baos.toByteArray();
        } catch (Exception e) {
        } finally {
            // The closes have their own try, so a failed close or a null stream does not escape
            // the method.
            try {
                baos.close();
                is.close();
            } catch (Exception e) {
            }
        }
        return data;
    }

}
