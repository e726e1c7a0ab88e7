/*
 * Routes each deployment call by the endpoint's OS. It reads the OS from the request, builds a new
 * LinuxDeploymentServiceImpl or WindowsDeploymentServiceImpl with the two loggers for that call
 * only, and returns the delegate's result. Apart from the loggers, no state is kept between calls.
 * Every Throwable thrown inside, including unsupported-OS errors, runtime exceptions and Errors,
 * is wrapped as the cause of a new PackageDeploymentServiceException.
 */
package com.company.product.services.deploy.core;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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
import com.company.product.services.deploy.linux.LinuxDeploymentService;
import com.company.product.services.deploy.linux.LinuxDeploymentServiceImpl;
import com.company.product.services.deploy.windows.WindowsDeploymentService;
import com.company.product.services.deploy.windows.WindowsDeploymentServiceImpl;

import org.slf4j.Logger;

public class PackageDeploymentServiceImpl implements PackageDeploymentService {

    /**
     * Stored as given and passed unchanged to every per-call delegate, with loggerDump as the
     * second constructor argument.
     */
    private Logger logger;
    private Logger loggerDump;

    /**
     * No null check here; a null logger reaches the delegates as it is.
     */
    public PackageDeploymentServiceImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
    }

    @Override
    public DetectProductResponse detect(DetectProductRequest request) throws PackageDeploymentServiceException {
        try {
            OS os = request.getEndpointInfo().getOs();
            // A null OS makes this switch throw NullPointerException, which the catch below wraps
            // like any other failure.
            switch (os) {
                case LINUX:
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    return linuxDeploymentService.detect(request);

                case WINDOWS:
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    return windowsDeploymentService.detect(request);

                // OS has only WINDOWS and LINUX, so this branch runs only if OS gains a constant.
                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + os);
            }

        } catch (Throwable t) {
            // Wraps even a PackageDeploymentServiceException from the delegate. The new exception
            // has exit code 0, so isAccessDenied and DeployUtils.isAccessDeniedException return
            // false on it, and the original code is reachable only through getCause().
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException {
        try {
            // SimpleDetectProductRequest exposes its endpoint through getEndpoint(), not through
            // getEndpointInfo() as the full request does.
            OS os = request.getEndpoint().getOs();
            switch (os) {
                case LINUX:
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    return linuxDeploymentService.detect(request);

                case WINDOWS:
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    return windowsDeploymentService.detect(request);

                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + os);
            }

        } catch (Throwable t) {
            // Same wrapping as the other detect: the delegate's exception, with its exit code,
            // becomes the cause.
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException {
        try {
            OS os = request.getEndpointInfo().getOs();
            switch (os) {
                case LINUX:
                    // Built fresh for this call, so no delegate state carries over from an earlier
                    // detect to this deploy.
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    return linuxDeploymentService.deploy(request);

                case WINDOWS:
                    // The Windows delegate gets the same two loggers; the branches differ only in
                    // which class is built.
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    return windowsDeploymentService.deploy(request);

                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + os);
            }

        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public void uninstall(UninstallPackageRequest request) throws PackageDeploymentServiceException {
        try {
            // Same OS lookup through getEndpoint() as the simple detect.
            OS os = request.getEndpoint().getOs();
            switch (os) {
                case LINUX:
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    linuxDeploymentService.uninstall(request);
                    // break is needed because nothing is returned; without it, the LINUX case
                    // would fall through and also run the Windows uninstall.
                    break;

                case WINDOWS:
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    windowsDeploymentService.uninstall(request);
                    break;

                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + os);
            }

        } catch (Throwable t) {
            // A failed uninstall shows up only as this exception; a normal return means the
            // delegate threw nothing.
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException {
        try {
            // The OS getter is called again in the default branch to build the message, instead of
            // being read once into a local.
            switch (request.getEndpointInfo().getOs()) {
                case LINUX:
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    return linuxDeploymentService.detectOrInjectKey(request);

                case WINDOWS:
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    return windowsDeploymentService.detectOrInjectKey(request);

                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + request.getEndpointInfo().getOs());
            }
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws PackageDeploymentServiceException {
        try {
            switch (request.getEndpointInfo().getOs()) {
                case LINUX:
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    return linuxDeploymentService.detectOsVersion(request);

                case WINDOWS:
                    WindowsDeploymentService windowsDeploymentService = new WindowsDeploymentServiceImpl(logger, loggerDump);
                    return windowsDeploymentService.detectOsVersion(request);

                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + request.getEndpointInfo().getOs());
            }
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws PackageDeploymentServiceException {
        try {
            switch (request.getEndpointInfo().getOs()) {
                case LINUX:
                    LinuxDeploymentService linuxDeploymentService = new LinuxDeploymentServiceImpl(logger, loggerDump);
                    return linuxDeploymentService.clearCertificate(request);

                // WINDOWS lands here too, so a Windows endpoint fails with
                // FeatureNotSupportedException wrapped in PackageDeploymentServiceException.
                default:
                    throw new FeatureNotSupportedException("unsupported OS: " + request.getEndpointInfo().getOs());
            }
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

}
