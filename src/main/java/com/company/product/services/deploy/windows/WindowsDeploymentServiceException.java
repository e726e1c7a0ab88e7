package com.company.product.services.deploy.windows;

/**
 * Checked exception declared by every WindowsDeploymentService method.
 */
public class WindowsDeploymentServiceException extends Exception {

    public WindowsDeploymentServiceException() {
    }

    public WindowsDeploymentServiceException(String message) {
        super(message);
    }

    public WindowsDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WindowsDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
