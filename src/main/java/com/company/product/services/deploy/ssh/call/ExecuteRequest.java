/*
 * Describes one remote command: its text, the Connection to run it on, and options for sudo, bash,
 * wrapping, timeout, stdout handling and extra exit codes that count as success. The nested
 * Builder keeps a template request, and each build call copies that template into a fresh
 * ExecuteRequest with its own command. One builder can therefore issue many commands that share
 * the same settings. The private constructor means instances come only from the Builder. After
 * build, only the timeout and the sudo password can still change.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.progress.StopListener;

import java.util.HashSet;
import java.util.Set;

public class ExecuteRequest {

    private String command;

    private Connection connection;

    private StopListener stopListener;

    private boolean securitySensitiveCommand;
    private boolean ignoreStdout;

    /**
     * SKIP, USE_NO_PASSWORD and USE_WITH_PASSWORD are the three sudo choices; a new Builder starts
     * with USE_NO_PASSWORD.
     */
    public static enum SUDO_MODE {
        SKIP, USE_NO_PASSWORD, USE_WITH_PASSWORD
    }

    /**
     * This field initializer gives the builder's template true, and reset never touches it, so it
     * stays true until setSecuritySensitiveStdout changes it.
     */
    private boolean securitySensitiveStdout = true;

    private SUDO_MODE sudoMode;
    private String sudoPassword;

    private boolean useBash;
    private boolean useCommandWrap;

    private int maxExecTimeout;

    /**
     * Null means no extra exit codes; reset restores null.
     */
    private Set<Integer> additionalSuccessExitCodes;

    /**
     * Mutates the template request held in request; the setters that lack the Default suffix write
     * straight into it and return this for chaining.
     */
    public static class Builder {

        private final ExecuteRequest request;

        /**
         * The three Default fields are what reset copies into the template. They are initialized
         * before the constructor body runs, so the first reset already sees USE_NO_PASSWORD, a
         * null password and bash on.
         */
        private SUDO_MODE sudoModeDefault = SUDO_MODE.USE_NO_PASSWORD;
        private String sudoPasswordDefault = null;

        private boolean useBashDefault = true;

        public Builder() {
            this.request = new ExecuteRequest();
            reset();
        }

        /**
         * Restores the command flags, timeout, sudo settings, bash and wrap options and extra exit
         * codes to their defaults. It keeps the connection, the stop listener and
         * securitySensitiveStdout, so a reused builder still targets the same Connection.
         */
        public Builder reset() {
            request.securitySensitiveCommand = false;
            request.maxExecTimeout = RemoteDeployConstants.MAX_EXEC_TIMEOUT;
            request.sudoMode = sudoModeDefault;
            request.sudoPassword = sudoPasswordDefault;
            request.useBash = useBashDefault;
            request.useCommandWrap = true;
            request.ignoreStdout = false;
            request.additionalSuccessExitCodes = null;
            return this;
        }

        /**
         * The command is never stored in the template, so each call yields an independent request;
         * the Connection and StopListener are shared by reference.
         */
        public ExecuteRequest build(String command) {
            ExecuteRequest newRequest = new ExecuteRequest();

            newRequest.command = command;
            newRequest.securitySensitiveCommand = request.securitySensitiveCommand;
            newRequest.securitySensitiveStdout = request.securitySensitiveStdout;
            newRequest.connection = request.connection;
            newRequest.stopListener = request.stopListener;
            newRequest.useCommandWrap = request.useCommandWrap;
            newRequest.ignoreStdout = request.ignoreStdout;
            newRequest.sudoMode = request.sudoMode;
            newRequest.sudoPassword = request.sudoPassword;
            newRequest.useBash = request.useBash;
            newRequest.maxExecTimeout = request.maxExecTimeout;
            // Copies the set, so changes made later to the set passed to
            // setAdditionalSuccessExitCodes do not reach requests already built; a null set stays
            // null.
            newRequest.additionalSuccessExitCodes = request.additionalSuccessExitCodes == null ? null : new HashSet<>(request.additionalSuccessExitCodes);

            return newRequest;
        }

        /**
         * Changes only what the next reset applies; the current template keeps its sudo mode until
         * reset is called or setSudoMode is used.
         */
        public Builder setSudoModeDefault(SUDO_MODE sudoModeDefault) {
            this.sudoModeDefault = sudoModeDefault;
            return this;
        }

        public Builder setSudoPasswordDefault(String sudoPasswordDefault) {
            this.sudoPasswordDefault = sudoPasswordDefault;
            return this;
        }

        public Builder setUseBashDefault(boolean useBashDefault) {
            this.useBashDefault = useBashDefault;
            return this;
        }

        public Builder setUseCommandWrap(boolean useCommandWrap) {
            request.useCommandWrap = useCommandWrap;
            return this;
        }

        public Builder setSecuritySensitiveCommand(boolean securitySensitiveCommand) {
            request.securitySensitiveCommand = securitySensitiveCommand;
            return this;
        }

        public Builder setSecuritySensitiveStdout(boolean securitySensitiveStdout) {
            request.securitySensitiveStdout = securitySensitiveStdout;
            return this;
        }

        public Connection getConnection() {
            return request.connection;
        }

        public Builder setConnection(Connection connection) {
            request.connection = connection;
            return this;
        }

        public Builder setStopListener(StopListener stopListener) {
            request.stopListener = stopListener;
            return this;
        }

        public Builder setIgnoreStdout(boolean ignoreStdout) {
            request.ignoreStdout = ignoreStdout;
            return this;
        }

        public Builder setSudoMode(SUDO_MODE sudoMode) {
            request.sudoMode = sudoMode;
            return this;
        }

        public Builder setSudoPassword(String sudoPassword) {
            request.sudoPassword = sudoPassword;
            return this;
        }

        public Builder setUseBash(boolean useBash) {
            request.useBash = useBash;
            return this;
        }

        public Builder setMaxExecTimeout(int maxExecTimeout) {
            request.maxExecTimeout = maxExecTimeout;
            return this;
        }

        /**
         * Stores the caller's set itself; each build copies it.
         */
        public Builder setAdditionalSuccessExitCodes(Set<Integer> additionalSuccessExitCodes) {
            request.additionalSuccessExitCodes = additionalSuccessExitCodes;
            return this;
        }
    }

    private ExecuteRequest() {
    }

    public String getCommand() {
        return command;
    }

    public boolean isSecuritySensitiveCommand() {
        return securitySensitiveCommand;
    }

    public boolean isSecuritySensitiveStdout() {
        return securitySensitiveStdout;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isIgnoreStdout() {
        return ignoreStdout;
    }

    public boolean isUseCommandWrap() {
        return useCommandWrap;
    }

    public SUDO_MODE getSudoMode() {
        return sudoMode;
    }

    /**
     * One of only two setters on a built request, so the timeout can be adjusted after build
     * without going back through the Builder.
     */
    public void setMaxExecTimeout(int maxExecTimeout) {
        this.maxExecTimeout = maxExecTimeout;
    }

    public int getMaxExecTimeout() {
        return maxExecTimeout;
    }

    public Set<Integer> getAdditionalSuccessExitCodes() {
        return additionalSuccessExitCodes;
    }

    public boolean isUseBash() {
        return useBash;
    }

    public String getSudoPassword() {
        return sudoPassword;
    }

    public ExecuteRequest setSudoPassword(String sudoPassword) {
        this.sudoPassword = sudoPassword;
        return this;
    }
}
