/*
 * An immutable pair of flags from a service status query: whether the service exists and whether
 * it runs. A missing service reports both as false.
 */
package com.company.product.services.deploy.smb.call.response;

/**
 * Represents the response for query service status service call.
 */
public class QueryServiceStatusResponse {

    private boolean installed;

    private boolean running;

    public QueryServiceStatusResponse(boolean installed, boolean running) {
        this.installed = installed;
        this.running = running;
    }

    public boolean isInstalled() {
        return installed;
    }

    public boolean isRunning() {
        return running;
    }
}
