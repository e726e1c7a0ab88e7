/*
 * Carries the details for reaching a transporter host through a proxy: host, port, key and
 * fingerprint bytes, an identifier, a direct-connect flag and an internal port. Every field is set
 * once in the constructor and read through getters. The static converter turns an instance into
 * the SSH library's HTTPProxyData using only host and port. toString renders the byte arrays
 * element by element.
 */
package com.company.product.services.deploy.core.dto;

import ch.ethz.ssh2.HTTPProxyData;

import java.util.Arrays;
import java.util.Objects;

public class TransporterHostProxyInfoDto {
    private final String proxyHost;
    private final int proxyPort;
    private final byte[] key;
    private final byte[] fingerprint;
    private final String uuid;
    private final boolean isActiveDirectConnect;
    /**
     * Boxed, so it can be null when no internal port is given.
     */
    private Integer internalPort;

    public TransporterHostProxyInfoDto(String proxyHost, int proxyPort, byte[] key, byte[] fingerprint, String uuid, boolean isActiveDirectConnect, Integer internalPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        // The arrays are stored as passed, so later changes by the caller show through getKey and
        // getFingerprint.
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.isActiveDirectConnect = isActiveDirectConnect;
        this.internalPort = internalPort;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isActiveDirectConnect() {
        return isActiveDirectConnect;
    }

    public Integer getInternalPort() {
        return internalPort;
    }

    public static HTTPProxyData toHTTPProxyData(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        // A null argument yields null instead of an exception, so callers must check the result.
        HTTPProxyData httpPProxyData = null;
        if (Objects.nonNull(transporterHostProxyInfoDto)) {
            // The three nulls leave proxy user, proxy password and extra request header lines
            // unset; key, fingerprint and the other fields are not carried over.
            httpPProxyData = new HTTPProxyData(transporterHostProxyInfoDto.getProxyHost(), transporterHostProxyInfoDto.getProxyPort(),
                    null, null, null);
        }
        return httpPProxyData;
    }

    @Override
    public String toString() {
        return "TransporterHostProxyInfo{" +
                "uuid='" + uuid + '\'' +
                ", proxyHost='" + proxyHost + '\'' +
                ", proxyPort=" + proxyPort +
                ", key=" + Arrays.toString(key) +
                ", fingerprint=" + Arrays.toString(fingerprint) +
                ", isActiveDirectConnect=" + isActiveDirectConnect +
                ", internalPort=" + internalPort +
                '}';
    }
}
