/*
 * Holds the inputs for a download call: an open Connection, a remote path, a local target File and
 * a ProgressListener. Every setter returns this, so a request can be built in one chain, for
 * example new DownloadRequest().setConnection(c).setRemotePath(p).setTargetFile(f). Any field that
 * is never set stays null, and nothing here checks the values.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

public class DownloadRequest {

    private Connection connection;

    private File targetFile;

    private String remotePath;

    private ProgressListener progressListener;

    public Connection getConnection() {
        return connection;
    }

    public DownloadRequest setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public DownloadRequest setTargetFile(File targetFile) {
        this.targetFile = targetFile;
        return this;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public DownloadRequest setRemotePath(String remotePath) {
        this.remotePath = remotePath;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DownloadRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
