/*
 * Asks for a full product detection on one endpoint, with an optional detection script path, a
 * progress listener and proxy details. Setters return this for chaining, and fields left unset
 * stay null.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * A transport-specific full product detection request.
 * Must contain Transport-specific endpoint information.
 */
public class DetectProductRequest {

    private EndpointInfo endpointInfo;
    // default null
    private String detectScriptPath;
    private ProgressListener progressListener;
    /**
     * Kept apart from the proxy field inside EndpointInfo; both may be set independently and this
     * class does not compare them.
     */
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    /**
     * Returns null if no listener was set.
     */
    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DetectProductRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public DetectProductRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    public String getDetectScriptPath() {
        return detectScriptPath;
    }

    /**
     * Passing null puts the field back to its starting value; any other string is stored
     * unchecked.
     */
    public DetectProductRequest setDetectScriptPath(String detectScriptPath) {
        this.detectScriptPath = detectScriptPath;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public DetectProductRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }
}
