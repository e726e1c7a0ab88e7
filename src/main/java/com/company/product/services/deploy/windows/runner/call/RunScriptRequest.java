/*
 * Holds the parameters for one script run as a mutable request built by chaining. The constructor
 * sets only the product name, and each setter stores one value and returns the same object. Fields
 * never set stay null, the timeout stays 0, and the account starts as LOCAL_SYSTEM.
 */
package com.company.product.services.deploy.windows.runner.call;

import com.company.product.services.deploy.smb.model.HostInfo;

public class RunScriptRequest {
    /**
     * The three accounts a request can name; LOCAL_SYSTEM is used whenever setAccount is never
     * called.
     */
    public enum RUN_AS {
        LOCAL_SYSTEM,
        NETWORK_SERVICE,
        LOCAL_SERVICE
    }

    private HostInfo hostInfo;
    private String targetPath;
    private String productName;
    /**
     * Stays 0 unless setTimeout is called; no unit or range is checked here.
     */
    private int timeout;
    private String scriptName;
    private RUN_AS account = RUN_AS.LOCAL_SYSTEM;

    public RunScriptRequest(String productName) {
        this.productName = productName;
    }

    public RUN_AS getAccount() {
        return account;
    }

    /**
     * Null is accepted and stored as is; returning this lets calls chain, as in new
     * RunScriptRequest(p).setScriptName(s).setTimeout(t).
     */
    public RunScriptRequest setAccount(RUN_AS account) {
        this.account = account;
        return this;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public RunScriptRequest setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public RunScriptRequest setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public RunScriptRequest setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public RunScriptRequest setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public String getScriptName() {
        return scriptName;
    }

    public RunScriptRequest setScriptName(String scriptName) {
        this.scriptName = scriptName;
        return this;
    }
}
