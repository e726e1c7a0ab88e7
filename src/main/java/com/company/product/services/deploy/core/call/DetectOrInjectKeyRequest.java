/*
 * Describes a key provisioning call against a remote file: the endpoint, the target file path, the
 * key text, optional proxy details and two mode flags. Setters return this so a request can be
 * built in one chained expression.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * SSL key provisioning request
 */
public class DetectOrInjectKeyRequest {

    private EndpointInfo endpointInfo;
    private String targetFile;
    /**
     * Both mode flags default to false; the class does not check the two flags against each other,
     * so a request may carry both set at once.
     */
    private boolean detectOnly = false;
    private boolean injectOnly = false;
    /**
     * Key text as a String; it stays null unless setKey is called, and no format is checked.
     */
    private String key;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public DetectOrInjectKeyRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    public String getTargetFile() {
        return targetFile;
    }

    public DetectOrInjectKeyRequest setTargetFile(String targetFile) {
        this.targetFile = targetFile;
        return this;
    }

    public boolean isDetectOnly() {
        return detectOnly;
    }

    public DetectOrInjectKeyRequest setDetectOnly(boolean detectOnly) {
        this.detectOnly = detectOnly;
        return this;
    }

    public boolean isInjectOnly() {
        return injectOnly;
    }

    public DetectOrInjectKeyRequest setInjectOnly(boolean injectOnly) {
        this.injectOnly = injectOnly;
        return this;
    }

    public String getKey() {
        return key;
    }

    public DetectOrInjectKeyRequest setKey(String key) {
        this.key = key;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public DetectOrInjectKeyRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }
}
