/*
 * Mutable options for building a full product package; each setter returns this so calls can be
 * chained. It implements PackageOptions but always reports an empty dependency list. The KIND enum
 * selects among three package kinds. The boxed Integer ports and the repository path stay null
 * until set, so readers must handle null.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class FullProductPackageOptions implements PackageOptions {
    private File packageFile;
    private KIND kind;
    private Integer directorUiPort;
    /**
     * The booleans default to false when their setters are never called.
     */
    private boolean autosendBundles;
    private boolean createLocalRepository;
    private String repositoryPath;
    private Integer transporterPort;
    /**
     * Start and end of a data transfer port range; nothing here checks that start is at most end
     * or that either lies within 1 to 65535.
     */
    private Integer transporterDataTransferPortRangeStart;
    private Integer transporterDataTransferPortRangeEnd;

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public FullProductPackageOptions setRepositoryPath(final String repositoryPath) {
        this.repositoryPath = repositoryPath;
        return this;
    }

    public Integer getTransporterDataTransferPortRangeStart() {
        return transporterDataTransferPortRangeStart;
    }

    public FullProductPackageOptions setTransporterDataTransferPortRangeStart(final Integer transporterDataTransferPortRangeStart) {
        this.transporterDataTransferPortRangeStart = transporterDataTransferPortRangeStart;
        return this;
    }

    public Integer getTransporterDataTransferPortRangeEnd() {
        return transporterDataTransferPortRangeEnd;
    }

    public FullProductPackageOptions setTransporterDataTransferPortRangeEnd(final Integer transporterDataTransferPortRangeEnd) {
        this.transporterDataTransferPortRangeEnd = transporterDataTransferPortRangeEnd;
        return this;
    }

    @Override
    public File getPackageFile() {
        return packageFile;
    }

    @Override
    public List<Dependency> getDependencies() {
        // Collections.emptyList is immutable, so calling add on the returned list throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    public FullProductPackageOptions setPackageFile(File packageFile) {
        this.packageFile = packageFile;
        return this;
    }

    public KIND getKind() {
        return kind;
    }

    public FullProductPackageOptions setKind(KIND kind) {
        this.kind = kind;
        return this;
    }

    public Integer getDirectorUiPort() {
        return directorUiPort;
    }

    public FullProductPackageOptions setDirectorUiPort(Integer directorUiPort) {
        this.directorUiPort = directorUiPort;
        return this;
    }

    public boolean isAutosendBundles() {
        return autosendBundles;
    }

    public FullProductPackageOptions setAutosendBundles(boolean autosendBundles) {
        this.autosendBundles = autosendBundles;
        return this;
    }

    public boolean isCreateLocalRepository() {
        return createLocalRepository;
    }

    public FullProductPackageOptions setCreateLocalRepository(boolean createLocalRepository) {
        this.createLocalRepository = createLocalRepository;
        return this;
    }

    public Integer getTransporterPort() {
        return transporterPort;
    }

    public FullProductPackageOptions setTransporterPort(Integer transporterPort) {
        this.transporterPort = transporterPort;
        return this;
    }

    /**
     * The constant names are used as they stand; KIND.valueOf accepts only ST, MT or TRANSPORTER.
     */
    public enum KIND {
        ST, MT, TRANSPORTER
    }
}
