/*
 * Base class for the service requests. It holds the host and service name that the create, delete,
 * query, start and stop requests pass up through their constructors.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Represents the request for management service call.
 */
public class ManageServiceRequest {

    private HostInfo hostInfo;

    private String name;

    public ManageServiceRequest(HostInfo hostInfo, String name) {
        this.hostInfo = hostInfo;
        this.name = name;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String getName() {
        return name;
    }
}
