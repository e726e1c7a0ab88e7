package com.company.product.services.deploy.nfs.call;

/**
 * Represents the request for NFS create folder service call; the path is an nfs:// URL, with or without its prefix.
 */
public class CreateFolderRequest {

    private String path;

    public CreateFolderRequest(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
