/*
 * A checked exception that carries the failure an NFS deployment operation hit as its cause.
 */
package com.company.product.services.deploy.nfs;

public class NfsDeploymentServiceException extends Exception {

    public NfsDeploymentServiceException(Throwable e) {
        super(e);
    }

}
