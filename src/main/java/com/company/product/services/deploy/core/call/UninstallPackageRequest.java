/*
 * Collects the inputs for removing a package from an endpoint: the endpoint, a progress listener,
 * an ignore-errors flag, a list of uninstall script names and package options. Setters return this
 * for chaining; unset objects stay null and ignoreErrors starts false.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.model.PackageOptions;

/**
 * Package uninstall request
 */
public class UninstallPackageRequest {

    /**
     * Unlike most other requests here, this one has no separate proxy field, so only the proxy
     * data inside EndpointInfo travels with it.
     */
    private EndpointInfo endpoint;
    private ProgressListener progressListener;
    private boolean ignoreErrors;
    /**
     * The array is stored and returned by the same reference, not copied; it may be null or empty,
     * since nothing checks it.
     */
    private String[] uninstallScripts;
    private PackageOptions options;

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public UninstallPackageRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public EndpointInfo getEndpoint() {
        return endpoint;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public String[] getUninstallScripts() {
        return uninstallScripts;
    }

    public UninstallPackageRequest setEndpoint(EndpointInfo endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public UninstallPackageRequest setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
        return this;
    }

    public UninstallPackageRequest setUninstallScripts(String[] uninstallScripts) {
        this.uninstallScripts = uninstallScripts;
        return this;
    }

    public PackageOptions getOptions() {
        return options;
    }

    public UninstallPackageRequest setOptions(PackageOptions options) {
        this.options = options;
        return this;
    }
}
