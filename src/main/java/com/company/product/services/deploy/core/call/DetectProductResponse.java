/*
 * Carries the outcome of a full product detection: a success flag, an exit code and, when present,
 * the DetectionInfo gathered. Until set, success is false, exitCode is 0 and detectionInfo is
 * null.
 */
package com.company.product.services.deploy.core.call;

/**
 * Full product detection response.
 */
public class DetectProductResponse {

    private boolean success;
    private int exitCode;
    private DetectionInfo detectionInfo;

    public boolean isSuccess() {
        return success;
    }

    public DetectProductResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public int getExitCode() {
        return exitCode;
    }

    public DetectProductResponse setExitCode(int exitCode) {
        this.exitCode = exitCode;
        return this;
    }

    public DetectionInfo getDetectionInfo() {
        return detectionInfo;
    }

    public DetectProductResponse setDetectionInfo(DetectionInfo detectionInfo) {
        this.detectionInfo = detectionInfo;
        return this;
    }
}
