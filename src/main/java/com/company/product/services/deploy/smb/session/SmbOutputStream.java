/*
 * Buffered stream over a remote SMB file that, when closed, also releases the file, its disk share
 * and the session that opened them, so callers close only this stream.
 */
package com.company.product.services.deploy.smb.session;

import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SmbOutputStream extends BufferedOutputStream {

    private File smbFile;
    private final DiskShare diskShare;
    private final SmbSessionWrapper smbSessionWrapper;

    public SmbOutputStream(OutputStream out, File smbFile, DiskShare diskShare, SmbSessionWrapper smbSessionWrapper) {
        super(out);
        this.smbFile = smbFile;
        this.diskShare = diskShare;
        this.smbSessionWrapper = smbSessionWrapper;
    }

    @Override
    public void close() throws IOException {
        // a failed flush of the buffered data is the caller's to know, once the rest is released
        Throwable flushFailure = null;
        try {
            // Flushes any buffered bytes and closes the wrapped stream first, while the file and
            // share are still open.
            super.close();
        } catch (Throwable t) {
            flushFailure = t;
        }
        // Each release sits in its own try so that one failure still lets the later ones run; the
        // order is file, then share, then session.
        try {
            smbFile.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            diskShare.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            smbSessionWrapper.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (flushFailure != null) {
            // Non-IOException failures are wrapped so close keeps its declared signature.
            throw flushFailure instanceof IOException ? (IOException) flushFailure : new IOException(flushFailure);
        }
    }
}
