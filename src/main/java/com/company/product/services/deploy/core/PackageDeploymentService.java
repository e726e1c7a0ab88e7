/*
 * Declares the operations a deployer offers for a remote endpoint: two detect variants told apart
 * by request type, deploy, uninstall, key detection or injection, OS version detection and
 * certificate clearing. Each takes one request object and reports any failure as
 * PackageDeploymentServiceException. uninstall returns nothing, so success is the absence of an
 * exception.
 */
package com.company.product.services.deploy.core;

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

/**
 * Detects, deploys and uninstalls product packages on remote endpoints
 *
 */
public interface PackageDeploymentService {

    enum TARGET {

        TRANSPORTER,

        AWS_TRANSPORTER,

        PHYSICAL_TRANSPORTER,

        FULL_PRODUCT,

        NAS_PRODUCT,
        JOURNAL_SERVICE
    }

    /**
     * PackageDeploymentServiceImpl switches on this value to choose the Linux or Windows service.
     */
    enum OS {
        WINDOWS,
        LINUX
    }

    enum ENDPOINT_TYPE {
        SSH,
        CIFS
    }

    /**
     * detect product
     *
     * @return Detection Response in case of success
     * @throws PackageDeploymentServiceException if detection fails
     */
    DetectProductResponse detect(DetectProductRequest request) throws PackageDeploymentServiceException;

    /**
     * The compiler picks this overload by request type; the implementation reads the OS from
     * getEndpoint() here rather than getEndpointInfo().
     */
    SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException;

    DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException;

    void uninstall(UninstallPackageRequest request) throws PackageDeploymentServiceException;

    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException;

    DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws PackageDeploymentServiceException;

    /**
     * PackageDeploymentServiceImpl handles only LINUX here; any other OS value fails with a
     * wrapped FeatureNotSupportedException.
     */
    ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws PackageDeploymentServiceException;

}
