/*
 * Collects the settings for installing or updating a package on a remote endpoint, built with
 * chained setters that each return this. Folder paths and installer elevation start with defaults,
 * and update and force start false. The target, listener, options, endpoint and proxy details stay
 * null until set.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.model.PackageOptions;

/**
 * Package deployment request
 */
public class DeployPackageRequest {

    private EndpointInfo endpointInfo;
    /**
     * Default install folder, used unless setTargetFolder replaces it; the value is a Unix-style
     * absolute path.
     */
    private String targetFolder = "/opt/productvendor";
    /**
     * This default does not depend on the OS held in the endpoint, so it applies to every target
     * until setTempFolder changes it.
     */
    private String tempFolder = RemoteDeployConstants.PATH_LINUX_TEMP;
    private boolean update;
    /**
     * Stays null until set; nothing in this class checks that a target was given before the
     * request is used.
     */
    private PackageDeploymentService.TARGET target;
    /**
     * Optional; a getter call returns null when no listener was set.
     */
    private ProgressListener progressListener;
    private boolean force;
    private PackageOptions options;
    private boolean elevateInstallerRights;
    /**
     * Separate from the proxy field inside EndpointInfo; this class does not reconcile the two, so
     * each may hold a different value.
     */
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    /**
     * Installer elevation is on by default, so a caller that wants an unelevated install must call
     * setElevateInstallerRights(false) explicitly.
     */
    public DeployPackageRequest() {
        this.elevateInstallerRights = true;
    }

    public String getTempFolder() {
        return tempFolder;
    }

    public DeployPackageRequest setTempFolder(String tempFolder) {
        this.tempFolder = tempFolder;
        return this;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public DeployPackageRequest setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
        return this;
    }

    public boolean isUpdate() {
        return update;
    }

    public DeployPackageRequest setUpdate(boolean update) {
        this.update = update;
        return this;
    }

    public PackageDeploymentService.TARGET getTarget() {
        return target;
    }

    public DeployPackageRequest setTarget(PackageDeploymentService.TARGET target) {
        this.target = target;
        return this;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public DeployPackageRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    public boolean isForce() {
        return force;
    }

    public DeployPackageRequest setForce(boolean force) {
        this.force = force;
        return this;
    }

    public PackageOptions getOptions() {
        return options;
    }

    public DeployPackageRequest setOptions(PackageOptions options) {
        this.options = options;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DeployPackageRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public boolean isElevateInstallerRights() {
        return elevateInstallerRights;
    }

    public DeployPackageRequest setElevateInstallerRights(boolean elevateInstallerRights) {
        this.elevateInstallerRights = elevateInstallerRights;
        return this;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public DeployPackageRequest setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }
}
