/*
 * Pairs the outcome of a script run, given as an ExitCodeInfo, with its captured output text; both
 * are set once in the constructor and only read after.
 */
package com.company.product.services.deploy.windows.runner.call;

import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;

public class RunScriptResponse {
    private ExitCodeInfo exitCodeInfo;
    private String output;

    public RunScriptResponse(ExitCodeInfo exitCodeInfo, String output) {
        this.exitCodeInfo = exitCodeInfo;
        this.output = output;
    }

    public ExitCodeInfo getExitCodeInfo() {
        return exitCodeInfo;
    }

    public String getOutput() {
        return output;
    }
}
