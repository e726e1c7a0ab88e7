package com.company.product.utils.certificate;

/**
 * A certificate with its private key, both PEM encoded in one text.
 */
public class Certificate {

    private final String pem;

    public Certificate(String pem) {
        this.pem = pem;
    }

    public String getPem() {
        return pem;
    }
}
