/*
 * Checked exception with the four standard Throwable constructors, taking an optional message and
 * cause; it adds no state of its own.
 */
package com.company.product.services.deploy.ssh.exception;

public class AuthenticationMethodFailed extends Exception {

    public AuthenticationMethodFailed() {
    }

    public AuthenticationMethodFailed(String message) {
        super(message);
    }

    public AuthenticationMethodFailed(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationMethodFailed(Throwable cause) {
        super(cause);
    }
}
