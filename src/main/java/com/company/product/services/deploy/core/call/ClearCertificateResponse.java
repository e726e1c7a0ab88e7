/*
 * Reports the outcome of a certificate removal as one of two results, fixed at construction with
 * no setter.
 */
package com.company.product.services.deploy.core.call;

/**
 * SSL key de-provisioning response
 */
public class ClearCertificateResponse {

    public enum RESULT {
        CLEAR,
        FAILURE
    }

    private RESULT result;

    public ClearCertificateResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }

}
