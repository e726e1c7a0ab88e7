package com.company.product.services.deploy.smb.call.response;

/**
 * Represents the response for check connection service call: the host that answered, or why none did.
 */
public class CheckConnectionResponse {

    public enum REASON {
        INVALID_CREDENTIAL, ACCESS_DENIED, SHARES_DISABLED, CONNECTION_TIMEOUT, SMB2REQUIRED, INVALID_OS_CONFIGURATION
    }

    private String host;

    private REASON reason;

    public CheckConnectionResponse(String host) {
        this.host = host;
    }

    public CheckConnectionResponse(String host, REASON reason) {
        this.host = host;
        this.reason = reason;
    }

    public CheckConnectionResponse(REASON reason) {
        this.reason = reason;
    }

    public String getHost() {
        return host;
    }

    public REASON getReason() {
        return reason;
    }
}
