/*
 * Wraps the SshConnectionInfo that connectToSsh and isSshEnabled receive; it is set once in the
 * constructor and has no setter.
 */
package com.company.product.services.deploy.ssh.call;

import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

public class ConnectRequest {

    private SshConnectionInfo connectionInfo;

    public ConnectRequest(SshConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public SshConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }
}
