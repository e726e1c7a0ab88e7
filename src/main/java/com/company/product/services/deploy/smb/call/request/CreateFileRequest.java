/*
 * Holds the host and path for a create-file call. There are no setters, so both values stay as set
 * at construction.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Represents the request for create file service call.
 */
public class CreateFileRequest {

    private HostInfo hostInfo;

    private String path;

    public CreateFileRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String getPath() {
        return path;
    }

}
