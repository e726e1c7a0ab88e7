/*
 * Checked exception that only wraps a cause from service-control calls.
 */
package com.company.product.services.deploy.smb.services;

public class WindowsServiceControlException extends Exception{

    public WindowsServiceControlException(Throwable cause) {
        super(cause);
    }

}
