/*
 * Holds the host and path for a check-file call. Both values can be replaced after construction.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Represents the request for check file service call.
 */
public class CheckFileRequest {

    private HostInfo hostInfo;

    private String path;

    public CheckFileRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * Returns this so that calls can be chained, for example new CheckFileRequest(h,
     * p).setPath(q).
     */
    public CheckFileRequest setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getPath() {
        return path;
    }

    public CheckFileRequest setPath(String path) {
        this.path = path;
        return this;
    }
}
