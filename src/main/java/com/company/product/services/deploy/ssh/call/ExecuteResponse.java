/*
 * Carries the result of one remote command: its exit code, its text output and a success flag. The
 * constructor stores success as given and does not derive it from the exit code. The helper
 * getters parse or trim the text.
 */
package com.company.product.services.deploy.ssh.call;

import com.company.product.services.core.annotations.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ExecuteResponse {

    private int exitCode;

    private String result;

    private boolean success;

    public ExecuteResponse(int exitCode, String result, boolean success) {
        this.success = success;
        this.exitCode = exitCode;
        this.result = result;
    }

    public boolean isFailure() {
        return !success;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getResult() {
        return result;
    }

    /**
     * Blank or null text gives defaultValue; otherwise the text is stripped of surrounding
     * whitespace and parsed, so " 42\n" gives 42, and non-numeric text throws
     * NumberFormatException.
     */
    public Long getLongResult(@Nullable Long defaultValue) {
        return StringUtils.isNotBlank(result) ? Long.valueOf(StringUtils.strip(result)) : defaultValue;
    }

    public Integer getIntResult(@Nullable Integer defaultValue) {
        return StringUtils.isNotBlank(result) ? Integer.valueOf(StringUtils.strip(result)) : defaultValue;
    }

    /**
     * Returns at most length leading characters: "hello" with 3 gives "hel", and a negative length
     * gives an empty string.
     */
    public String getResult(int length) {
        return result == null ? null : StringUtils.left(result, length);
    }
}
