/*
 * Reads an entire input stream into a UTF-8 string; readStream is another name for the same call.
 */
package es.zalridex.modumapi.models.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamsHelper {

    /** Reads the whole stream as UTF-8 text. */
    public static String streamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes are collected whole and decoded only at the end, so a multi-byte character split
        // across two 4096-byte reads still decodes correctly; the stream is left open for the
        // caller.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String readStream(InputStream is) throws IOException {
        return streamToString(is);
    }
}
