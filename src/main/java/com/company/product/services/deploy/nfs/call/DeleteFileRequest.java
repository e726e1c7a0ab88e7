package com.company.product.services.deploy.nfs.call;

/**
 * Represents the request for NFS delete file service call; the path is an nfs:// URL, with or without its prefix.
 */
public class DeleteFileRequest {

    private String path;

    public DeleteFileRequest(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
