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
        try {
            super.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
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
    }
}
