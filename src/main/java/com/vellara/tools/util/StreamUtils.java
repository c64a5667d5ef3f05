package com.vellara.tools.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Close a stream, ignoring a null stream and any failure to close it.
     *
     * @param closeable the stream, or null
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only an IOException from close is swallowed; other exceptions still propagate.
            closeable.close();
        } catch (IOException ex) {
            // nothing to do: the stream is finished with
        }
    }

    /**
     * Copy everything that remains in a stream to another; neither is closed.
     *
     * @param in the source
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // An 8 KB buffer; its size affects speed only.
        byte[] buffer = new byte[8192];
        int count;
        // -1 marks the end of the stream. A partly filled buffer writes only the count bytes read.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
