/*
 * Carries the inputs for removing a certificate from a remote host: the endpoint, the target file
 * path and optional proxy details. Each setter returns the same instance so calls can be chained.
 * No field is checked, so anything left unset stays null.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * SSL key de-provisioning request
 */
public class ClearCertificateRequest {

    private EndpointInfo endpointInfo;
    private String targetFile;
    /**
     * Kept apart from the proxy field inside EndpointInfo, which has the same type; this class
     * does not keep the two in step.
     */
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public ClearCertificateRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    public String getTargetFile() {
        return targetFile;
    }

    public ClearCertificateRequest setTargetFile(String targetFile) {
        this.targetFile = targetFile;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public ClearCertificateRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }
}
