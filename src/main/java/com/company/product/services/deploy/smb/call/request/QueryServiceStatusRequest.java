/*
 * A service-management request for querying a service's status. It adds nothing beyond the host
 * and name.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

public class QueryServiceStatusRequest extends ManageServiceRequest {
    public QueryServiceStatusRequest(HostInfo hostInfo, String name) {
        super(hostInfo, name);
    }
}
