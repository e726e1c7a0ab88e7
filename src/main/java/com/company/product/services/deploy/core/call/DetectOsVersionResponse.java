/*
 * Holds an exit code together with the OS name and version found on an endpoint. All three are set
 * in the constructor, and each can still be replaced through setters that return this, so a
 * response can be adjusted after it is built.
 */
package com.company.product.services.deploy.core.call;

/**
 * OS version detection response
 */
public class DetectOsVersionResponse {

    private int exitCode;
    private String osName;
    private String osVersion;

    public DetectOsVersionResponse(int exitCode, String osName, String osVersion) {
        this.exitCode = exitCode;
        this.osName = osName;
        this.osVersion = osVersion;
    }

    public int getExitCode() {
        return exitCode;
    }

    public DetectOsVersionResponse setExitCode(int exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public String getOsName() {
        return osName;
    }

    public DetectOsVersionResponse setOsName(String osName) {
        this.osName = osName;
        return this;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public DetectOsVersionResponse setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }
}
