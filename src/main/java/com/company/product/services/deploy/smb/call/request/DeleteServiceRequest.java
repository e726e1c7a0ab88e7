/*
 * A service-management request for deleting a named service. A flag says whether an absent service
 * may be ignored.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

public class DeleteServiceRequest extends ManageServiceRequest {

    private boolean ignoreIfNotPresent;

    /**
     * This form leaves ignoreIfNotPresent at its default of false.
     */
    public DeleteServiceRequest(HostInfo hostInfo, String name) {
        super(hostInfo, name);
    }

    public DeleteServiceRequest(HostInfo hostInfo, String name, boolean ignoreIfNotPresent) {
        super(hostInfo, name);
        this.ignoreIfNotPresent = ignoreIfNotPresent;
    }

    public boolean isIgnoreIfNotPresent() {
        return ignoreIfNotPresent;
    }

}
