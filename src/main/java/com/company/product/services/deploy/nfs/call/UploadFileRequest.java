package com.company.product.services.deploy.nfs.call;

import java.io.InputStream;

/**
 * Represents the request for NFS upload file service call; the path is an nfs:// URL, with or without its prefix.
 */
public class UploadFileRequest {

    private String path;

    private InputStream inputStream;

    public UploadFileRequest(String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

}
