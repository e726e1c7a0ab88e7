/*
 * Holds the host and path for a check-folder call. Both values can be replaced after construction.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Represents the request for check folder service call.
 */
public class CheckFolderRequest {

    private HostInfo hostInfo;

    private String path;

    public CheckFolderRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * Returns this so that calls can be chained, for example new CheckFolderRequest(h,
     * p).setHostInfo(h2).
     */
    public CheckFolderRequest setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getPath() {
        return path;
    }

    public CheckFolderRequest setPath(String path) {
        this.path = path;
        return this;
    }

}
