package com.company.product.services.deploy.ssh.util;

import ch.ethz.ssh2.ServerHostKeyVerifier;

/**
 * Accepts the key of every host: the deployment targets are the hosts the user named, with no known-hosts store.
 */
public class HostKeyVerifierImpl implements ServerHostKeyVerifier {

    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) {
        // The host name, algorithm and key are not examined; every host key lets the connection
        // continue.
        return true;
    }
}
