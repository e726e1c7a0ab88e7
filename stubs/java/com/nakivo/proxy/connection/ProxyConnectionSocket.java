/*
 * Stand-in for the proxy transporter client of the product's maker, which can't be had: only the members this
 * library calls. It reaches the server behind the proxy with an HTTP CONNECT, as Ganymed's HTTPProxyData does for
 * SSH, so one HTTP proxy serves both.
 */
package com.nakivo.proxy.connection;

import com.nakivo.proxy.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ProxyConnectionSocket extends Socket {

    private final ProxyEndpointInfo endpointInfo;
    private long connectionTimeout;
    private long writeTimeout;

    public ProxyConnectionSocket(ProxyEndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
    }

    public ProxyConnectionSocket setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    /**
     * @param writeTimeout how long the proxy may take to answer the CONNECT that was written to it
     */
    public ProxyConnectionSocket setWriteTimeout(long writeTimeout) {
        this.writeTimeout = writeTimeout;
        return this;
    }

    /**
     * Connects to the proxy and asks it for a tunnel to the server; the socket then carries the server's stream.
     */
    public Socket establishConnectionToServerBehindProxyTransporter(String address, int port) throws IOException {
        try {
            connect(new InetSocketAddress(endpointInfo.getHost(), endpointInfo.getPort()), (int) connectionTimeout);
        } catch (IOException e) {
            close();
            throw new IOException(Utils.PROXY_CONNECTION_SOCKET_ERRORS.get(0) + ": " + e.getMessage(), e);
        }
        setSoTimeout((int) writeTimeout);
        OutputStream out = getOutputStream();
        String target = address + ":" + port;
        out.write(("CONNECT " + target + " HTTP/1.0\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        String status = readHeader(getInputStream());
        String[] parts = status.split(" ", 3);
        if (parts.length < 2 || !parts[1].equals("200")) {
            close();
            throw new IOException(Utils.PROXY_CONNECTION_SOCKET_ERRORS.get(1) + ": " + status);
        }
        setSoTimeout(0);
        return this;
    }

    /**
     * @return the status line of the proxy's answer, after reading its header up to the blank line
     */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            header.write(c);
            byte[] bytes = header.toByteArray();
            int n = bytes.length;
            if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') {
                break;
            }
        }
        String text = header.toString(StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n");
        return end < 0 ? text : text.substring(0, end);
    }
}
