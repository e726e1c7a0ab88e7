/*
 * Holds the hosts, credentials and proxy details for an SMB connection check. There are no
 * setters, and the constructor stores each value as passed, without copying or validating it.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import java.util.List;

/**
 * Represents the check connection request.
 */
public class CheckConnectionRequest {

    /**
     * One request can name several hosts. The getter returns this same list, so changes made
     * through it show up in the request.
     */
    private List<String> hosts;

    private String username;

    private String password;

    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public CheckConnectionRequest(List<String> hosts, String username, String password,
            TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.hosts = hosts;
        this.username = username;
        this.password = password;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

}
