/*
 * Recognises ZIP files by their local header signature and streams their entries to a callback in
 * file order. startsWith does the prefix comparison for this class and for SevenZipUtils.
 */
package com.company.product.utils.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    private static final byte[] SIGNATURE = {'P', 'K', 3, 4};

    public interface EntryProcessor {
        void process(InputStream stream, ZipEntry entry) throws Exception;
    }

    public static boolean isZip(File file) throws IOException {
        return startsWith(file, SIGNATURE);
    }

    /**
     * Hands each entry to the processor in archive order, with a stream of that entry's content.
     */
    public static void processAllEntries(File file, EntryProcessor processor) throws Exception {
        try (ZipInputStream stream = new ZipInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                // The processor gets the shared stream positioned at this entry's data; unread
                // data is skipped on advance, and closing it would end the loop.
                processor.process(stream, entry);
            }
        }
    }

    public static boolean startsWith(File file, byte[] signature) throws IOException {
        byte[] head = new byte[signature.length];
        try (InputStream stream = Files.newInputStream(file.toPath())) {
            // A file shorter than the signature gives false because fewer bytes are read; an empty
            // signature gives true.
            return stream.readNBytes(head, 0, head.length) == head.length && Arrays.equals(head, signature);
        }
    }
}
