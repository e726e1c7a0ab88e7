package com.company.product.services.deploy.nfs.call;

/**
 * Represents the request for NFS create file service call; the path is an nfs:// URL, with or without its prefix.
 */
public class CreateFileRequest {

    private String path;

    public CreateFileRequest(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
