/*
 * Immutable record of how a script run ended: a RESULT category, the script's own exit code and a
 * reason text, all set once in the constructor.
 */
package com.company.product.services.deploy.windows.runner.dto;

public class ExitCodeInfo {
    public enum RESULT {
        SUCCESS,
        TIMEOUT,
        FAIL,
        CANNOT_RUN_INSTALL_RUNNER,
        INTERNAL_ERROR
    }

    private RESULT result;
    /**
     * A boxed Long, so a caller with no exit code to report can pass null.
     */
    private Long scriptExitCode;
    private String reason;

    public ExitCodeInfo(RESULT result, Long scriptExitCode, String reason) {
        this.result = result;
        this.scriptExitCode = scriptExitCode;
        this.reason = reason;
    }

    public RESULT getResult() {
        return result;
    }

    public Long getScriptExitCode() {
        return scriptExitCode;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Puts each field on its own line; null fields print as null, and the reason is wrapped in
        // single quotes.
        return "ExitCodeInfo{\n" +
                "result=" + result +
                ",\n scriptExitCode=" + scriptExitCode +
                ",\n reason='" + reason + '\'' +
                "\n}";
    }
}
