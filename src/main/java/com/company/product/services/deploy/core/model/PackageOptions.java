/*
 * Common contract for package option types: the package file plus its dependencies.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.List;

public interface PackageOptions {
    File getPackageFile();
    List<Dependency> getDependencies();
}
