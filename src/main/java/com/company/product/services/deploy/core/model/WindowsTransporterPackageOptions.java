/*
 * Extends the transporter options with Windows-specific settings: a data port range, company and
 * product identifiers, a website and support contact, a version string, excluded folders and the
 * skipVcRedist flag. Its setters return the subclass type, so chains keep access to these members.
 * Inherited setters such as setPort return the parent type and end the Windows chain unless they
 * are called last.
 */
package com.company.product.services.deploy.core.model;

import java.util.Collections;
import java.util.List;

public class WindowsTransporterPackageOptions extends TransporterPackageOptions {
    /**
     * Hides the parent's private dependencies field; the overrides below read and write only this
     * field, so the parent's field stays null for instances of this class.
     */
    private List<Dependency> dependencies;
    /**
     * Primitive ints default to 0 rather than null, so an unset range reads as 0 to 0.
     */
    private int dataPortRangeStart;
    private int dataPortRangeEnd;
    private String company;
    private String productUuid;
    private String productInstallTypeUuid;
    private String websiteUrl;
    private String supportEmail;
    private String version;
    private List<String> excludedFolders;
    private boolean skipVcRedist;

    public String getProductUuid() {
        return productUuid;
    }

    public WindowsTransporterPackageOptions setProductUuid(String productUuid) {
        this.productUuid = productUuid;
        return this;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public WindowsTransporterPackageOptions setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
        return this;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public WindowsTransporterPackageOptions setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public WindowsTransporterPackageOptions setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getProductInstallTypeUuid() {
        return productInstallTypeUuid;
    }

    public WindowsTransporterPackageOptions setProductInstallTypeUuid(String productInstallTypeUuid) {
        this.productInstallTypeUuid = productInstallTypeUuid;
        return this;
    }

    @Override
    public List<Dependency> getDependencies() {
        // Reads this class's field, not the parent's, and falls back to an empty immutable list
        // when it is null.
        return dependencies != null ? dependencies : Collections.emptyList();
    }

    @Override
    public WindowsTransporterPackageOptions setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
        return this;
    }

    public int getDataPortRangeStart() {
        return dataPortRangeStart;
    }

    public WindowsTransporterPackageOptions setDataPortRangeStart(int dataPortRangeStart) {
        this.dataPortRangeStart = dataPortRangeStart;
        return this;
    }

    public int getDataPortRangeEnd() {
        return dataPortRangeEnd;
    }

    public WindowsTransporterPackageOptions setDataPortRangeEnd(int dataPortRangeEnd) {
        this.dataPortRangeEnd = dataPortRangeEnd;
        return this;
    }

    public List<String> getExcludedFolders() {
        // May return null when never set, unlike getDependencies, which falls back to an empty
        // list.
        return excludedFolders;
    }

    public WindowsTransporterPackageOptions setExcludedFolders(List<String> excludedFolders) {
        this.excludedFolders = excludedFolders;
        return this;
    }

    public String getCompany() {
        return company;
    }

    public WindowsTransporterPackageOptions setCompany(String company) {
        this.company = company;
        return this;
    }

    public boolean isSkipVcRedist() {
        return skipVcRedist;
    }

    public WindowsTransporterPackageOptions setSkipVcRedist(boolean skipVcRedist) {
        this.skipVcRedist = skipVcRedist;
        return this;
    }
}
