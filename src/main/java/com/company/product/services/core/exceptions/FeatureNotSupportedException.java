/*
 * An unchecked exception with an optional message, so callers need not declare it.
 */
package com.company.product.services.core.exceptions;

public class FeatureNotSupportedException extends RuntimeException {

    public FeatureNotSupportedException() {
    }

    public FeatureNotSupportedException(String message) {
        super(message);
    }
}
