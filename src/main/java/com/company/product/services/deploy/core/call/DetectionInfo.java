/*
 * Gathers what a product detection found on a remote host: whether the target is supported, its
 * fingerprint and host type, install and upload paths, installed version and build, licence data,
 * ports and repository settings. Every setter returns this so a whole result can be filled in one
 * chain. Nothing is validated, and unset fields keep their Java defaults, except remoteHostType,
 * which starts as UNKNOWN.
 */
package com.company.product.services.deploy.core.call;

import com.company.product.constants.RemoteDeployConstants;

/**
 * Product detection info
 */

public class DetectionInfo {

    /**
     * Booleans default to false, targetSupported included, so a fresh instance reports an
     * unsupported target until told otherwise.
     */
    private boolean targetSupported;
    private String systemFingerprint;
    /**
     * Starts at UNKNOWN rather than null, so a reader that never set it still gets an enum value;
     * setRemoteHostType can still store null.
     */
    private RemoteDeployConstants.REMOTE_HOST_TYPE remoteHostType = RemoteDeployConstants.REMOTE_HOST_TYPE.UNKNOWN;
    private String installPath;
    private String uploadPath;
    /**
     * Both arrays are stored and returned by the same reference, so a caller that changes an array
     * after setting it also changes what the getters return.
     */
    private String[] uninstallScripts;
    private String[] requiredAddons;
    private String version;
    private String build;
    /**
     * Starts null, unlike remoteHostType, so readers must handle a null product type here.
     */
    private RemoteDeployConstants.INSTALLED_PRODUCT_TYPE installedProductType = null;
    /**
     * Boxed so it can be null when never set, which a primitive long could not express; unboxing a
     * null value here throws NullPointerException.
     */
    private Long maintenanceEndDate;
    private String licenseUuid;

    /**
     * All port fields default to 0 when unset, so 0 cannot be told apart from a port that was
     * never detected.
     */
    private int directorPort;
    private int transporterPort;
    /**
     * The range bounds are stored as given; nothing checks that start is at most end or that
     * either lies in the port range 0 to 65535.
     */
    private int transporterPortRangeStart ;
    private int transporterPortRangeEnd ;
    private String repositoryPath;
    private boolean repositoryCreate;
    private boolean autosendBundles;

    public boolean isTargetSupported() {
        return targetSupported;
    }

    public DetectionInfo setTargetSupported(boolean targetSupported) {
        this.targetSupported = targetSupported;
        return this;
    }

    public String getSystemFingerprint() {
        return systemFingerprint;
    }

    public DetectionInfo setSystemFingerprint(String systemFingerprint) {
        this.systemFingerprint = systemFingerprint;
        return this;
    }

    public String getInstallPath() {
        return installPath;
    }

    public DetectionInfo setInstallPath(String installPath) {
        this.installPath = installPath;
        return this;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public DetectionInfo setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
        return this;
    }

    public String[] getUninstallScripts() {
        return uninstallScripts;
    }

    public DetectionInfo setUninstallScripts(String[] uninstallScripts) {
        this.uninstallScripts = uninstallScripts;
        return this;
    }

    public String[] getRequiredAddons() {
        return requiredAddons;
    }

    public DetectionInfo setRequiredAddons(String[] requiredAddons) {
        this.requiredAddons = requiredAddons;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public DetectionInfo setVersion(String version) {
        this.version = version;
        return this;
    }

    public RemoteDeployConstants.INSTALLED_PRODUCT_TYPE getInstalledProductType() {
    	return installedProductType;
    }

    /**
     * Accepts null, which returns the field to its starting value.
     */
    public DetectionInfo setInstalledProductType(RemoteDeployConstants.INSTALLED_PRODUCT_TYPE installedProductType) {
        this.installedProductType = installedProductType;
        return this;
    }

    public int getDirectorPort() {
        return directorPort;
    }

    public DetectionInfo setDirectorPort(int directorPort) {
        this.directorPort = directorPort;
        return this;
    }

    public int getTransporterPort() {
        return transporterPort;
    }

    public DetectionInfo setTransporterPort(int transporterPort) {
        this.transporterPort = transporterPort;
        return this;
    }

    public int getTransporterPortRangeStart() {
        return transporterPortRangeStart;
    }

    public DetectionInfo setTransporterPortRangeStart(int transporterPortRangeStart) {
        this.transporterPortRangeStart = transporterPortRangeStart;
        return this;
    }

    public int getTransporterPortRangeEnd() {
        return transporterPortRangeEnd;
    }

    public DetectionInfo setTransporterPortRangeEnd(int transporterPortRangeEnd) {
        this.transporterPortRangeEnd = transporterPortRangeEnd;
        return this;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public DetectionInfo setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
        return this;
    }

    public boolean isRepositoryCreate() {
        return repositoryCreate;
    }

    public DetectionInfo setRepositoryCreate(boolean repositoryCreate) {
        this.repositoryCreate = repositoryCreate;
        return this;
    }

    public boolean isAutosendBundles() {
        return autosendBundles;
    }

    public DetectionInfo setAutosendBundles(boolean autosendBundles) {
        this.autosendBundles = autosendBundles;
        return this;
    }

    public String getBuild() {
        return build;
    }

    public DetectionInfo setBuild(String build) {
        this.build = build;
        return this;
    }

    public RemoteDeployConstants.REMOTE_HOST_TYPE getRemoteHostType() {
        return remoteHostType;
    }

    public DetectionInfo setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE remoteHostType) {
        this.remoteHostType = remoteHostType;
        return this;
    }

    /**
     * Returns null when no date was set.
     */
    public Long getMaintenanceEndDate() {
        return maintenanceEndDate;
    }

    public DetectionInfo setMaintenanceEndDate(Long maintenanceEndDate) {
        this.maintenanceEndDate = maintenanceEndDate;
        return this;
    }

    public String getLicenseUuid() {
        return licenseUuid;
    }

    public DetectionInfo setLicenseUuid(String licenseUuid) {
        this.licenseUuid = licenseUuid;
        return this;
    }
}
