/*
 * Checked exception with the four standard Throwable constructors; it carries only the message and
 * cause it is given, with no extra fields.
 */
package com.company.product.services.deploy.ssh.exception;

public class SshCommunicationServiceException extends Exception {

    public SshCommunicationServiceException() {
    }

    public SshCommunicationServiceException(String message) {
        super(message);
    }

    public SshCommunicationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SshCommunicationServiceException(Throwable cause) {
        super(cause);
    }
}
