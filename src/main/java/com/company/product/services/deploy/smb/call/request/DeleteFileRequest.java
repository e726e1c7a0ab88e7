/*
 * Holds a host and any number of paths for a delete-file call.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Represents the request for delete file service call.
 */
public class DeleteFileRequest {

    private HostInfo hostInfo;

    private String[] paths;

    /**
     * Callers can pass paths one by one or as an array, and the array is kept as given. Passing no
     * paths gives an empty array.
     */
    public DeleteFileRequest(HostInfo hostInfo, String... paths) {
        this.hostInfo = hostInfo;
        this.paths = paths;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String[] getPaths() {
        return paths;
    }

}
