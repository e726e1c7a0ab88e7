/*
 * Checked exception for SmbDeploymentService operations. Each constructor passes straight to
 * Exception, including the variant that controls suppression and whether the stack trace is
 * writable.
 */
package com.company.product.services.deploy.smb.services;

public class SmbDeploymentServiceException extends Exception {

    public SmbDeploymentServiceException() {
        super();
    }

    public SmbDeploymentServiceException(String message) {
        super(message);
    }

    public SmbDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmbDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public SmbDeploymentServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
