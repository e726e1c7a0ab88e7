/*
 * A deployment failure carrying an optional exit code, which only the message-and-code constructor
 * sets; isAccessDenied is true only when that code is 1.
 */
package com.company.product.services.deploy.core;

public class PackageDeploymentServiceException extends Exception {

    public static int MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE = 11;
    public static int NOT_ENOUGH_SPACE_EXIT_CODE = 12;
    private static final int ACCESS_DENIED_EXIT_CODE = 1;

    /**
     * Stays 0 for every other constructor, so exceptions built with those constructors never
     * report access denied.
     */
    private int exitCode;

    public PackageDeploymentServiceException() {
        super();
    }

    public PackageDeploymentServiceException(String message) {
        super(message);
    }

    public PackageDeploymentServiceException(String message, int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }
    
    public PackageDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public int getExitCode() {
        return exitCode;
    }
    
    public boolean isAccessDenied() {
        return exitCode == ACCESS_DENIED_EXIT_CODE;
    }
}
