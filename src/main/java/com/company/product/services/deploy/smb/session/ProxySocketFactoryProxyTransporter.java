/*
 * Hands the SMB client sockets that reach the target server through a transporter proxy rather
 * than by a direct connection. The proxy details and the connect and write timeouts are fixed at
 * construction. Each createSocket call builds a new proxy socket from them, applies both timeouts
 * and asks it to connect on to the requested address and port.
 */
package com.company.product.services.deploy.smb.session;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.hierynomus.protocol.commons.socket.ProxySocketFactory;
import com.nakivo.proxy.connection.ProxyConnectionSocket;
import com.nakivo.proxy.connection.ProxyEndpointInfo;

import java.io.IOException;
import java.net.Socket;

/**
 * Object for creating sockets within proxies.
 */
public class ProxySocketFactoryProxyTransporter extends ProxySocketFactory {

    private TransporterHostProxyInfoDto proxyInfoDto;
    /**
     * Protected, unlike the other fields, so subclasses can read or change the connect timeout
     * used by later createSocket calls.
     */
    protected long connectionTimeout;
    private long writeTimeout;

    /**
     * Constructor
     * @param transporterHostProxyInfoDto - transporterHostProxyInfoDto
     * @param connectTimeout - connectTimeout
     * @param writeTimeout - writeTimeout
     */
    public ProxySocketFactoryProxyTransporter(TransporterHostProxyInfoDto transporterHostProxyInfoDto, long connectTimeout, long writeTimeout) {
        this.proxyInfoDto = transporterHostProxyInfoDto;
        this.connectionTimeout = connectTimeout;
        this.writeTimeout = writeTimeout;

    }

    /**
     * Creates a Socket connected to the specified address.
     *
     * @param address
     *            server hostname
     * @param port
     *            server port number
     * @return a Socket
     * @throws IOException
     */
    @Override
    public Socket createSocket(String address, int port) throws IOException {
        // The address and port come from the SMB client, while the first hop comes from the stored
        // proxy info; a new socket per call means no two sockets share state.
        return new ProxyConnectionSocket(toProxyEndpointInfo(proxyInfoDto))
                .setConnectionTimeout(this.connectionTimeout)
                .setWriteTimeout(this.writeTimeout)
                .establishConnectionToServerBehindProxyTransporter(address, port);
    }

    private ProxyEndpointInfo toProxyEndpointInfo(TransporterHostProxyInfoDto proxyInfoDto) {
        if (null != proxyInfoDto) {
            return new ProxyEndpointInfo(proxyInfoDto.getProxyHost(), proxyInfoDto.getProxyPort(),
                    proxyInfoDto.getKey(), proxyInfoDto.getFingerprint(), proxyInfoDto.getUuid(), proxyInfoDto.isActiveDirectConnect());
        }
        return null;
    }
}
