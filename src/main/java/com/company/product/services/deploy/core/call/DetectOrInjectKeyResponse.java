/*
 * Reports a key provisioning result together with either an exit code or a key string, depending
 * on which constructor is used.
 */
package com.company.product.services.deploy.core.call;

/**
 * SSL key provisioning response
 */
public class DetectOrInjectKeyResponse {

    public enum RESULT {
        INJECTED,
        ALREADY_EXIST,
        NOT_EXIST,
        FAILURE
    }

    private int exitCode;
    private RESULT result;
    private String key;

    public DetectOrInjectKeyResponse(RESULT result, int exitCode) {
        this.result = result;
        this.exitCode = exitCode;
    }

    /**
     * Leaves exitCode at 0, just as the other constructor leaves key null.
     */
    public DetectOrInjectKeyResponse(RESULT result, String key) {
        this.result = result;
        this.key = key;
    }

    public int getExitCode() {
        return exitCode;
    }

    public RESULT getResult() {
        return result;
    }

    public String getKey() {
        return key;
    }
}
