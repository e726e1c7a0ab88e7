/*
 * Encodes the machine name and access mask of an open-SCM request, and keeps the 20-byte handle
 * from the reply for later calls.
 */
package com.company.product.services.deploy.smb.dcerpc.messages;

import jcifs.dcerpc.ndr.NdrBuffer;

/**
 * ROpenSCManagerW (opnum 15): opens the service control manager of the host.
 */
public class SvcctlOpenSCManagerMessage extends SvcctlRequestMessage {

    private final String machineName;
    private final int desiredAccess;
    /**
     * Null until a response is decoded.
     */
    private byte[] handle;

    public SvcctlOpenSCManagerMessage(String machineName, int desiredAccess) {
        super(15, "OpenSCManagerW");
        this.machineName = machineName;
        this.desiredAccess = desiredAccess;
    }

    @Override
    public void encodeBody(NdrBuffer dst) {
        // A null machine name is sent as a null pointer, which is how WindowsServiceControlImpl
        // calls it.
        encodeUniqueString(dst, machineName);
        // the active services database
        encodeUniqueString(dst, null);
        dst.enc_ndr_long(desiredAccess);
    }

    @Override
    protected void decodeOutput(NdrBuffer src) {
        handle = decodeHandle(src);
    }

    public byte[] getHandle() {
        return handle;
    }
}
