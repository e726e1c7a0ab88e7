/*
 * Stand-in for the proxy transporter client of the product's maker, which can't be had: only the members this
 * library calls.
 */
package com.nakivo.proxy.utils;

import java.util.List;

public class Utils {

    /**
     * The messages with which a connection through the proxy fails at the proxy itself: it cannot be reached, or it
     * refuses the tunnel (the second is also how Ganymed's HTTPProxyData reports a refused CONNECT).
     */
    public static final List<String> PROXY_CONNECTION_SOCKET_ERRORS = List.of(
            "Cannot connect to the proxy transporter",
            "HTTP Proxy Error",
            "Connection refused");
}
