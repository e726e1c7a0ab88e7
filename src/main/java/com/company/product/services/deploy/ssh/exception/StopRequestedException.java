/*
 * Checked exception with the four standard Throwable constructors, carrying an optional message
 * and cause and no extra state.
 */
package com.company.product.services.deploy.ssh.exception;

public class StopRequestedException extends Exception {

    public StopRequestedException() {
    }

    public StopRequestedException(String message) {
        super(message);
    }

    public StopRequestedException(String message, Throwable cause) {
        super(message, cause);
    }

    public StopRequestedException(Throwable cause) {
        super(cause);
    }
}
