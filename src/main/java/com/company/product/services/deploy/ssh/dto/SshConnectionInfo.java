/*
 * Immutable connection target (host, port, target OS, credentials) plus tunable retry and timeout
 * settings that start from RemoteDeployConstants defaults. A proxy description is optional: it is
 * null unless the five-argument constructor or its setter supplies it. The retry and read-timeout
 * setters return this so they can be chained after construction, while the connect-timeout and
 * proxy setters return void.
 */
package com.company.product.services.deploy.ssh.dto;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

public class SshConnectionInfo {

    /**
     * The OS choice is fixed at construction; no setter exists for it.
     */
    public enum TARGET_OS {UBUNTU, SLES, RHEL, LINUX};

    private TARGET_OS targetOs;
    private String host;
    private int port;
    private EntranceCredentials credentials;

    /**
     * These four fields keep their constants unless a setter overrides them, so both constructors
     * share the same defaults.
     */
    private int retryCount = RemoteDeployConstants.SSH_RETRY_COUNT_CONNECT;
    private int readTimeout = RemoteDeployConstants.DEFAULT_READ_TIMEOUT;
    private int retryDelay = RemoteDeployConstants.SSH_CONNECT_RETRY_DELAY;
    private int connectTimeout = RemoteDeployConstants.DEFAULT_CONNECT_TIMEOUT;

    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    /**
     * Leaves transporterHostProxyInfoDto null; callers reading it must allow for that.
     */
    public SshConnectionInfo(String host, int port, TARGET_OS targetOs, EntranceCredentials credentials) {
        this.host = host;
        this.port = port;
        this.targetOs = targetOs;
        this.credentials = credentials;
    }

    public SshConnectionInfo(String host, int port, TARGET_OS targetOs, EntranceCredentials credentials, TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.host = host;
        this.port = port;
        this.targetOs = targetOs;
        this.credentials = credentials;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }

    public TARGET_OS getTargetOs() {
        return targetOs;
    }

    /**
     * Returns this, e.g. new SshConnectionInfo(h, 22, os, c).setRetryCount(5).setRetryDelay(1000).
     */
    public SshConnectionInfo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public SshConnectionInfo setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    public SshConnectionInfo setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public EntranceCredentials getCredentials() {
        return credentials;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Unlike the retry setters this returns void, so it cannot end a chain.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public void setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }

}
