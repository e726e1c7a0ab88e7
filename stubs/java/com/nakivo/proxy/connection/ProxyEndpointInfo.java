/*
 * Stand-in for the proxy transporter client of the product's maker, which can't be had: only the members this
 * library calls. Where the proxy transporter is; the key, fingerprint and uuid with which the real one
 * authenticates the caller are taken and not used, since a plain HTTP proxy stands in for it.
 */
package com.nakivo.proxy.connection;

public class ProxyEndpointInfo {

    private final String host;
    private final int port;

    public ProxyEndpointInfo(String host, int port, byte[] key, byte[] fingerprint, String uuid, boolean activeDirectConnect) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
