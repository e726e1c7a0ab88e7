/*
 * A service-management request for stopping a named service. It adds nothing beyond the host and
 * name.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

public class StopServiceRequest extends ManageServiceRequest {
    public StopServiceRequest(HostInfo hostInfo, String name) {
        super(hostInfo, name);
    }
}
