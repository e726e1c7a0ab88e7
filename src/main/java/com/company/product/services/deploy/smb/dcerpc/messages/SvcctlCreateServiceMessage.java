/*
 * Encodes a create-service request from an SC manager handle and the service settings, and on
 * reply stores the new service handle. The encoding places a fixed service type and error control
 * around the caller's access mask and start type, then writes null for each optional list.
 * Decoding skips the optional tag value before reading the handle.
 */
package com.company.product.services.deploy.smb.dcerpc.messages;

import jcifs.dcerpc.ndr.NdrBuffer;

/**
 * RCreateServiceW (opnum 12): creates a service of its own process that runs the binary path, under the given
 * account (LocalSystem when null). No password is sent.
 */
public class SvcctlCreateServiceMessage extends SvcctlRequestMessage {

    private static final int SERVICE_WIN32_OWN_PROCESS = 0x10;
    private static final int SERVICE_ERROR_NORMAL = 1;

    /**
     * Must be a handle of at least 20 bytes from an SC manager opened with create rights, because
     * encodeHandle writes HANDLE_SIZE bytes from it.
     */
    private final byte[] scManagerHandle;
    private final String serviceName;
    private final String displayName;
    private final int desiredAccess;
    private final int startType;
    private final String binaryPath;
    private final String account;
    /**
     * Null until a response is decoded.
     */
    private byte[] handle;

    public SvcctlCreateServiceMessage(byte[] scManagerHandle, String serviceName, String displayName, int desiredAccess,
            int startType, String binaryPath, String account) {
        super(12, "CreateServiceW");
        this.scManagerHandle = scManagerHandle;
        this.serviceName = serviceName;
        this.displayName = displayName;
        this.desiredAccess = desiredAccess;
        this.startType = startType;
        this.binaryPath = binaryPath;
        this.account = account;
    }

    @Override
    public void encodeBody(NdrBuffer dst) {
        encodeHandle(dst, scManagerHandle);
        dst.enc_ndr_string(serviceName);
        // Only the display name and the account go out as nullable pointers. The service name and
        // binary path are written as plain strings, so they are expected to be non-null.
        encodeUniqueString(dst, displayName);
        dst.enc_ndr_long(desiredAccess);
        dst.enc_ndr_long(SERVICE_WIN32_OWN_PROCESS);
        dst.enc_ndr_long(startType);
        dst.enc_ndr_long(SERVICE_ERROR_NORMAL);
        dst.enc_ndr_string(binaryPath);
        // no load order group, tag, dependencies
        dst.enc_ndr_long(0);
        dst.enc_ndr_long(0);
        dst.enc_ndr_long(0);
        dst.enc_ndr_long(0);
        encodeUniqueString(dst, account);
        // no password
        dst.enc_ndr_long(0);
        dst.enc_ndr_long(0);
    }

    @Override
    protected void decodeOutput(NdrBuffer src) {
        // The tag is a unique pointer. A nonzero referent is followed by its value, which is read
        // and dropped so that the handle is read at the right offset.
        if (src.dec_ndr_long() != 0) {
            src.dec_ndr_long();
        }
        handle = decodeHandle(src);
    }

    public byte[] getHandle() {
        return handle;
    }
}
