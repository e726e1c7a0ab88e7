/*
 * Checked exception for Linux deployment failures, with four constructors for the message and
 * cause combinations.
 */
package com.company.product.services.deploy.linux;

public class LinuxDeploymentServiceException extends Exception {
    /**
     * Leaves both message and cause null.
     */
    public LinuxDeploymentServiceException() {
    }

    public LinuxDeploymentServiceException(String message) {
        super(message);
    }

    public LinuxDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LinuxDeploymentServiceException(Throwable cause) {
        super(cause);
    }
}
