/*
 * Holds the host and path for a delete-folder call. Both values can be replaced after
 * construction.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Represents the request for delete folder service call.
 */
public class DeleteFolderRequest {

    private HostInfo hostInfo;

    private String path;

    public DeleteFolderRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * Returns this so that calls can be chained, for example new DeleteFolderRequest(h,
     * p).setPath(q).
     */
    public DeleteFolderRequest setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getPath() {
        return path;
    }

    public DeleteFolderRequest setPath(String path) {
        this.path = path;
        return this;
    }
}
