/*
 * Holds the host and path for a get-free-space call. Both values can be replaced after
 * construction.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Represents the request for get free space service call.
 */
public class GetFreeSpaceRequest {

    private HostInfo hostInfo;

    private String path;

    public GetFreeSpaceRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * Returns this so that calls can be chained, for example new GetFreeSpaceRequest(h,
     * p).setPath(q).
     */
    public GetFreeSpaceRequest setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getPath() {
        return path;
    }

    public GetFreeSpaceRequest setPath(String path) {
        this.path = path;
        return this;
    }
}
