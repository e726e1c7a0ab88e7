/*
 * Holds the inputs for an upload of a local file: a Connection, the source File, the remote upload
 * path and a ProgressListener. Each setter returns this, so a request can be filled in one chain,
 * for example new UploadRequest().setConnection(c).setSourceFile(f).setUploadPath(p). Any field
 * left unset stays null, and the class does not check any value.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

public class UploadRequest {

    private Connection connection;

    private File sourceFile;

    private String uploadPath;

    private ProgressListener progressListener;

    public Connection getConnection() {
        return connection;
    }

    public UploadRequest setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public UploadRequest setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
        return this;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public UploadRequest setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public UploadRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }
}
