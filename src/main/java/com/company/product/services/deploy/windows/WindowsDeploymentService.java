/*
 * Contract for Windows deployment operations, each taking one request object and, except for
 * uninstall, returning a matching response. Every operation reports failure only as the checked
 * WindowsDeploymentServiceException, so callers handle a single exception type across deploy,
 * detection, uninstall, key and OS-version calls.
 */
package com.company.product.services.deploy.windows;

import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.DetectProductRequest;
import com.company.product.services.deploy.core.call.DetectProductResponse;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;

public interface WindowsDeploymentService {
	public DeployPackageResponse deploy(DeployPackageRequest request) throws WindowsDeploymentServiceException;

	/**
	 * Overloaded with the next method; the compile-time request type selects which detect runs.
	 */
	public DetectProductResponse detect(DetectProductRequest request) throws WindowsDeploymentServiceException;

	public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws WindowsDeploymentServiceException;

	/**
	 * Success is signalled only by returning without an exception, as there is no response object.
	 */
	public void uninstall(UninstallPackageRequest request) throws WindowsDeploymentServiceException;

	public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws WindowsDeploymentServiceException;

	public DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws WindowsDeploymentServiceException;

}
