/*
 * Extends the service-management request with the settings for creating a service: display name,
 * binary path, start type, account credentials and a timeout. The host and service name go to the
 * superclass, and every value is fixed at construction.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

public class CreateServiceRequest extends ManageServiceRequest {

    /**
     * AUTO and DEMAND are the only two start types a request can carry.
     */
    public enum START_TYPE {
        AUTO, DEMAND
    }

    private String displayName;

    private String binPath;

    private START_TYPE startType;

    private String username;

    private String password;

    /**
     * The timeout is stored exactly as given, with no unit or range applied by this class.
     */
    private int timeout;

    public CreateServiceRequest(HostInfo hostInfo, String name, String displayName, String binPath, START_TYPE startType,
            String username, String password, int timeout) {
        super(hostInfo, name);
        this.displayName = displayName;
        this.binPath = binPath;
        this.startType = startType;
        this.username = username;
        this.password = password;
        this.timeout = timeout;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getBinPath() {
        return binPath;
    }

    public START_TYPE getStartType() {
        return startType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getTimeout() {
        return timeout;
    }
}
