/*
 * Describes one remote host to act on: hostname, port, endpoint type, OS, entrance credentials and
 * optional proxy details. The request classes hold it as their endpoint, and each setter returns
 * this so it can be built in one chain.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * A transport-specific endpoint information. To be used for every remote
 * deployment operations
 */
public class EndpointInfo {

    /**
     * Starts at the default SSH port constant, so a caller that never calls setPort gets that
     * value; the other fields start null.
     */
    private int port = RemoteDeployConstants.DEFAULT_SSH_PORT;
    private String hostname;
    private PackageDeploymentService.ENDPOINT_TYPE endpointType;
    private PackageDeploymentService.OS os;
    private EntranceCredentials credentials;
    /**
     * Several request classes also carry a field of this type; this class holds its own reference
     * and is not kept in step with theirs.
     */
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public int getPort() {
        return port;
    }

    /**
     * Stores any int unchecked, so values such as 0 or 70000 are kept as given.
     */
    public EndpointInfo setPort(int port) {
        this.port = port;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public EndpointInfo setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public PackageDeploymentService.ENDPOINT_TYPE getEndpointType() {
        return endpointType;
    }

    public EndpointInfo setEndpointType(PackageDeploymentService.ENDPOINT_TYPE endpointType) {
        this.endpointType = endpointType;
        return this;
    }

    public PackageDeploymentService.OS getOs() {
        return os;
    }

    public EndpointInfo setOs(PackageDeploymentService.OS os) {
        this.os = os;
        return this;
    }

    public EntranceCredentials getCredentials() {
        return credentials;
    }

    public EndpointInfo setCredentials(EntranceCredentials credentials) {
        this.credentials = credentials;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public EndpointInfo setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }
}
