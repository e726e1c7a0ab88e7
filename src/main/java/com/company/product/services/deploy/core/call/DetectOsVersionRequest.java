/*
 * Pairs who is asking, through RequesterInfo, with the endpoint to query for its OS name and
 * version. Both start null and are set through chained setters that return this.
 */
package com.company.product.services.deploy.core.call;

/**
 * OS version detection request
 */
public class DetectOsVersionRequest {

    private RequesterInfo requesterInfo;
    private EndpointInfo endpointInfo;

    public RequesterInfo getRequesterInfo() {
        return requesterInfo;
    }

    public DetectOsVersionRequest setRequesterInfo(RequesterInfo requesterInfo) {
        this.requesterInfo = requesterInfo;
        return this;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public DetectOsVersionRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }
}
