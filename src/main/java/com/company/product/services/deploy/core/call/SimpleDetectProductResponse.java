/*
 * Reports a lighter product check as three independent flags plus a transporter version string.
 * The class does not derive installed from the other two flags, so each must be set on its own;
 * all start false and the version starts null.
 */
package com.company.product.services.deploy.core.call;

/**
 * Simple product detection response (Transporter).
 */
public class SimpleDetectProductResponse {

    private boolean installed;
    private boolean transporterInstalled;
    private boolean directorInstalled;

    /**
     * Stays null unless setTransporterVersion is called, even when transporterInstalled is true.
     */
    private String transporterVersion;

    public boolean isInstalled() {
        return installed;
    }

    public SimpleDetectProductResponse setInstalled(boolean installed) {
        this.installed = installed;
        return this;
    }

    public boolean isTransporterInstalled() {
        return transporterInstalled;
    }

    public SimpleDetectProductResponse setTransporterInstalled(boolean transporterInstalled) {
        this.transporterInstalled = transporterInstalled;
        return this;
    }

    public boolean isDirectorInstalled() {
        return directorInstalled;
    }

    public SimpleDetectProductResponse setDirectorInstalled(boolean directorInstalled) {
        this.directorInstalled = directorInstalled;
        return this;
    }

    public String getTransporterVersion() {
        return transporterVersion;
    }

    public SimpleDetectProductResponse setTransporterVersion(String transporterVersion) {
        this.transporterVersion = transporterVersion;
        return this;
    }
}
