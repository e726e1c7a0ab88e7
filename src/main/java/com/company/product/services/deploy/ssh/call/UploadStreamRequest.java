/*
 * Holds the inputs for uploadStream: a Connection, an InputStream to send, a remote upload path
 * and a file name. It has no ProgressListener. Each setter returns this so the request can be
 * built in one chain. Any field left unset stays null. The stream is only stored here; nothing in
 * this class reads it or closes it.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.InputStream;

public class UploadStreamRequest {

    private Connection connection;

    private InputStream stream;

    private String uploadPath;

    private String fileName;

    public Connection getConnection() {
        return connection;
    }

    public UploadStreamRequest setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public InputStream getStream() {
        return stream;
    }

    public UploadStreamRequest setStream(InputStream stream) {
        this.stream = stream;
        return this;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public UploadStreamRequest setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public UploadStreamRequest setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
