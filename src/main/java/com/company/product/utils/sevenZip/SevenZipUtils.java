/*
 * Recognises 7z archives by their six-byte signature, using the prefix check in ZipUtils, and
 * walks their entries through a callback. The archive stays open for the whole walk and is closed
 * afterwards, so a processor must read each entry's content inside process.
 */
package com.company.product.utils.sevenZip;

import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class SevenZipUtils {

    private static final byte[] SIGNATURE = {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C};

    public interface EntryProcessor {
        void process(SevenZFile archiveFile, SevenZArchiveEntry entry) throws Exception;
    }

    public static boolean is7Zip(File file) throws IOException {
        return ZipUtils.startsWith(file, SIGNATURE);
    }

    /**
     * Hands each entry to the processor, which reads it with {@link SevenZFile#getInputStream(SevenZArchiveEntry)}.
     */
    public static void processAllEntries(File file, EntryProcessor processor) throws Exception {
        try (SevenZFile archiveFile = SevenZFile.builder().setFile(file).get()) {
            // Entries come from the archive's header, in the order it lists them.
            for (SevenZArchiveEntry entry : archiveFile.getEntries()) {
                processor.process(archiveFile, entry);
            }
        }
    }
}
