/*
 * Chainable options for a transporter package, holding the package file, a port, two naming
 * strings, a key-injection flag and a dependency list. Each setter returns this, and
 * WindowsTransporterPackageOptions extends the class with its own chainable setters.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class TransporterPackageOptions implements PackageOptions {
    private File packageFile;
    private Integer port;
    private String companyFull;
    private String productName;
    /**
     * The explicit false matches the default, so key injection stays off unless setInjectKey(true)
     * is called.
     */
    private boolean injectKey = false;
    private List<Dependency> dependencies;

    @Override
    public File getPackageFile() {
        return packageFile;
    }

    @Override
    public List<Dependency> getDependencies() {
        // A null list, the state before setDependencies is called, reads as an empty immutable
        // list, so callers can iterate without a null check.
        return dependencies != null ? dependencies : Collections.emptyList();
    }

    public TransporterPackageOptions setDependencies(List<Dependency> dependencies) {
        // The list is kept by reference, so later edits by the caller are seen through
        // getDependencies.
        this.dependencies = dependencies;
        return this;
    }

    public TransporterPackageOptions setPackageFile(File packageFile) {
        this.packageFile = packageFile;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public TransporterPackageOptions setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getCompanyFull() {
        return companyFull;
    }

    public TransporterPackageOptions setCompanyFull(String companyFull) {
        this.companyFull = companyFull;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public TransporterPackageOptions setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public boolean isInjectKey() {
        return injectKey;
    }

    public TransporterPackageOptions setInjectKey(boolean injectKey) {
        this.injectKey = injectKey;
        return this;
    }
}
