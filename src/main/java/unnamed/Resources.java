/*
 * Loads numbered resources from /r/<id> on the classpath. openStream gives the raw stream,
 * loadBytes reads it whole into an array, and loadShorts reads that array as big-endian 16-bit
 * values.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

// Reads the numbered data files stored on the classpath under /r/.
final class Resources {
    private Resources() {
    }

    static DataInputStream openStream(int id) throws IOException {
        return new DataInputStream(Resources.class.getResourceAsStream("/r/" + id));
    }

    static byte[] loadBytes(int id) throws IOException {
        DataInputStream in = openStream(id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reads 1 KB at a time until read returns -1 (or 0), then closes the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static short[] loadShorts(int id) throws IOException {
        byte[] bytes = loadBytes(id);
        short[] values = new short[bytes.length / 2];
        for (int i = 0; i < values.length; i++) {
            // The high byte comes first. Only the low byte is masked, so the high byte's sign
            // carries into the short, and an odd final byte is ignored.
            values[i] = (short) ((bytes[2 * i] << 8) | (bytes[2 * i + 1] & 0xFF));
        }
        return values;
    }
}
