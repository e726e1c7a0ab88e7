/*
 * A checked exception that carries only a message.
 */
package com.company.product.services.deploy.ssh.exception;

public class InvalidCredentialsException extends Exception {

    public InvalidCredentialsException(String message) {
        super(message);
    }
}
