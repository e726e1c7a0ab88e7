/*
 * Holds the host and path for a create-folder call. Both values can be replaced after
 * construction.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Represents the request for create folder service call.
 */
public class CreateFolderRequest {

    private HostInfo hostInfo;

    private String path;

    public CreateFolderRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * Returns this so that calls can be chained, for example new CreateFolderRequest(h,
     * p).setPath(q).
     */
    public CreateFolderRequest setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getPath() {
        return path;
    }

    public CreateFolderRequest setPath(String path) {
        this.path = path;
        return this;
    }

}
