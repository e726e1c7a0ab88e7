/*
 * Pairs a PEM string with a fingerprint byte array; both are set only in the constructor, and the
 * array is handed back by the same reference, not copied.
 */
package com.company.product.services.deploy.core.call;

/**
 * Holds a certificate PEM and fingerprint
 */
public class CertificatePair {

    private String pem;
    private byte[] fingerprint;

    public CertificatePair(String pem, byte[] fingerprint) {
        this.pem = pem;
        this.fingerprint = fingerprint;
    }

    public String getPem() {
        return pem;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }
}
