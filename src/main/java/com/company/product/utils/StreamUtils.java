/*
 * Stream helpers: copying an input stream to an output stream in 64 KB blocks with an optional
 * stop check, and opening or reading class path resources, where a missing resource becomes a
 * FileNotFoundException instead of a null stream. readResourceAsString builds on
 * getResourceAsStream and closes the stream it opens; copyStream closes neither of its streams, so
 * the caller keeps ownership of both.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.Nullable;
import com.company.product.services.core.progress.StopListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {

    private static final int BUFFER_SIZE = 64 * 1024;

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        // No listener is passed, so this copy cannot be stopped and always runs to the end of the
        // input.
        return copyStream(in, out, null);
    }

    /**
     * Copies the stream until its end, checking the stop listener before each block.
     *
     * @throws InterruptedIOException when the listener asks to stop
     */
    public static long copyStream(InputStream in, OutputStream out, @Nullable StopListener stopListener) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while (true) {
            // The check comes before every read, including the one that finds the end, so a stop
            // seen after the last block still throws before the flush; bytes already written stay
            // in the output.
            if (stopListener != null && stopListener.isStopped()) {
                throw new InterruptedIOException("stop requested");
            }
            // A read may return fewer bytes than the buffer holds; only that count is written and
            // added, so a 100 000-byte input read as 65 536 and then 34 464 returns 100 000.
            if ((read = in.read(buffer)) == -1) {
                break;
            }
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }

    /**
     * @return the class path resource
     * @throws FileNotFoundException when there is none
     */
    public static InputStream getResourceAsStream(String path) throws FileNotFoundException {
        InputStream stream = StreamUtils.class.getClassLoader().getResourceAsStream(path);
        if (stream == null) {
            throw new FileNotFoundException("resource not found: " + path);
        }
        return stream;
    }

    public static String readResourceAsString(String path) throws IOException {
        // try-with-resources closes the stream even when reading fails; the bytes are decoded as
        // UTF-8.
        try (InputStream stream = getResourceAsStream(path)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
