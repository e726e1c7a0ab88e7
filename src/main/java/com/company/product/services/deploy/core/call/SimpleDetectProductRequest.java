/*
 * Asks for a lighter product check on one endpoint, holding the endpoint, a progress listener, the
 * folder to look in and optional proxy details. Setters return this for chaining, and every field
 * except the folder starts null.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * A transport-specific simple product detection request (Transporter). Must
 * contain transport-specific endpoint information.
 */
public class SimpleDetectProductRequest {

    /**
     * Named endpoint here, while DeployPackageRequest and DetectProductRequest call this kind of
     * field endpointInfo, so accessor names differ between request types.
     */
    private EndpointInfo endpoint;
    private ProgressListener progressListener;
    /**
     * Same default path literal as DeployPackageRequest.targetFolder, but declared separately, so
     * changing one default does not change the other.
     */
    private String targetFolder = "/opt/productvendor";
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public SimpleDetectProductRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public EndpointInfo getEndpoint() {
        return endpoint;
    }

    public SimpleDetectProductRequest setEndpoint(EndpointInfo endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public SimpleDetectProductRequest setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public SimpleDetectProductRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }
}
