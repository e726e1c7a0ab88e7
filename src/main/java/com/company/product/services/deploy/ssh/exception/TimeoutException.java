/*
 * A checked exception that records the host and port of a timed-out connection together with its
 * cause. Optional proxy details, a detail message and a proxy-error flag are attached after
 * construction through setters that return the exception itself, so they can be chained inside a
 * throw statement.
 */
package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

public class TimeoutException extends Exception {

    private final String host;
    private final int port;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    private String causedDetailMessage;
    /**
     * False unless setProxyError(true) is called.
     */
    private boolean proxyError;

    public TimeoutException(String message, Throwable cause, String host, int port) {
        super(message, cause);
        this.host = host;
        this.port = port;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public TimeoutException setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }

    public TimeoutException setCausedDetailMessage(String causedDetailMessage) {
        this.causedDetailMessage = causedDetailMessage;
        return this;
    }

    public boolean isProxyError() {
        return proxyError;
    }

    public TimeoutException setProxyError(boolean proxyError) {
        this.proxyError = proxyError;
        return this;
    }
}
