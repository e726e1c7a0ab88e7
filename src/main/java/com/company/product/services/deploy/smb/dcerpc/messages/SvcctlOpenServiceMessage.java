/*
 * Sends an SC manager handle, a service name and an access mask, and keeps the service handle from
 * the reply.
 */
package com.company.product.services.deploy.smb.dcerpc.messages;

import jcifs.dcerpc.ndr.NdrBuffer;

/**
 * ROpenServiceW (opnum 16): opens a service by its name.
 */
public class SvcctlOpenServiceMessage extends SvcctlRequestMessage {

    private final byte[] scManagerHandle;
    private final String serviceName;
    private final int desiredAccess;
    private byte[] handle;

    public SvcctlOpenServiceMessage(byte[] scManagerHandle, String serviceName, int desiredAccess) {
        super(16, "OpenServiceW");
        this.scManagerHandle = scManagerHandle;
        this.serviceName = serviceName;
        this.desiredAccess = desiredAccess;
    }

    @Override
    public void encodeBody(NdrBuffer dst) {
        encodeHandle(dst, scManagerHandle);
        dst.enc_ndr_string(serviceName);
        dst.enc_ndr_long(desiredAccess);
    }

    @Override
    protected void decodeOutput(NdrBuffer src) {
        // The handle is read even when the call fails, because the return code follows it in the
        // stub. Callers should use it only after checking getReturnCode.
        handle = decodeHandle(src);
    }

    public byte[] getHandle() {
        return handle;
    }
}
