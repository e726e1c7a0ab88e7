/*
 * Reports a package deployment outcome with its exit code plus key and fingerprint bytes, all
 * given to the constructor. Only the key can be replaced afterwards, through setKey, which returns
 * this for chaining.
 */
package com.company.product.services.deploy.core.call;

/**
 * Package deployment response
 */
public class DeployPackageResponse {

    public enum RESULT {
        DEPLOYED,
        ALREADY_EXIST,
        FAILURE
    }

    private int exitCode;
    private RESULT result;
    /**
     * Stored by reference; setKey may later replace it, unlike the fingerprint, which keeps its
     * constructor value.
     */
    private byte[] key;
    private byte[] fingerprint;

    public DeployPackageResponse(RESULT result, int exitCode, byte[] key, byte[] fingerprint) {
        this.result = result;
        this.exitCode = exitCode;
        this.key = key;
        this.fingerprint = fingerprint;
    }

    public int getExitCode() {
        return exitCode;
    }

    public RESULT getResult() {
        return result;
    }

    public byte[] getKey() {
        return key;
    }

    public DeployPackageResponse setKey(byte[] key) {
        this.key = key;
        return this;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }
}
