/*
 * Contract for operations on a Linux target: deploying and uninstalling packages, detecting an
 * installed product in a full or a simple form, detecting or injecting a key, detecting the OS
 * version and clearing a certificate. Each operation takes a request object and returns a matching
 * response, except uninstall, which returns nothing. Each method declares the checked
 * LinuxDeploymentServiceException.
 */
package com.company.product.services.deploy.linux;

import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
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

public interface LinuxDeploymentService {
    DeployPackageResponse deploy(DeployPackageRequest deployPackageRequest) throws LinuxDeploymentServiceException;
    /**
     * The two detect overloads are chosen at compile time by the static request type, so a bare
     * null argument must be cast to pick one.
     */
    DetectProductResponse detect(DetectProductRequest detectProductRequest) throws LinuxDeploymentServiceException;
    SimpleDetectProductResponse detect(SimpleDetectProductRequest detectProductRequest) throws LinuxDeploymentServiceException;
    /**
     * Returns void, so success is signaled only by not throwing.
     */
    void uninstall(UninstallPackageRequest uninstallPackageRequest) throws LinuxDeploymentServiceException;
    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest detectOrInjectKeyRequest) throws LinuxDeploymentServiceException;
    DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest detectOsVersionRequest) throws LinuxDeploymentServiceException;
    ClearCertificateResponse clearCertificate(ClearCertificateRequest clearCertificateRequest) throws LinuxDeploymentServiceException;
}
