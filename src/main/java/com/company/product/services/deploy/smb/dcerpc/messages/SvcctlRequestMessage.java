package com.company.product.services.deploy.smb.dcerpc.messages;

import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;

/**
 * A svcctl call (request PDU): its response carries the call's output parameters and then its WERROR.
 */
public abstract class SvcctlRequestMessage extends SvcctlMessage {

    public static final int HANDLE_SIZE = 20;
    /** offset of the stub data in a response PDU */
    private static final int RESPONSE_STUB_OFFSET = 24;

    private final String operation;
    private int returnCode;

    protected SvcctlRequestMessage(int opNum, String operation) {
        super(0);
        this.opNum = opNum;
        this.operation = operation;
    }

    @Override
    public void decodeResponse(NdrBuffer src) throws NdrException {
        src.setIndex(RESPONSE_STUB_OFFSET);
        decodeOutput(src);
        returnCode = src.dec_ndr_long();
    }

    /**
     * Reads the output parameters that stand before the return code; most calls have none.
     */
    protected void decodeOutput(NdrBuffer src) throws NdrException {
    }

    public String getOperation() {
        return operation;
    }

    public int getReturnCode() {
        return returnCode;
    }

    protected static void encodeHandle(NdrBuffer dst, byte[] handle) {
        dst.align(4);
        dst.writeOctetArray(handle, 0, HANDLE_SIZE);
    }

    protected static byte[] decodeHandle(NdrBuffer src) {
        byte[] handle = new byte[HANDLE_SIZE];
        src.align(4);
        src.readOctetArray(handle, 0, HANDLE_SIZE);
        return handle;
    }

    /**
     * Writes a [unique, string] wchar_t* parameter: a null pointer, or a referent followed by the string.
     */
    protected static void encodeUniqueString(NdrBuffer dst, String value) {
        dst.enc_ndr_referent(value, 1);
        if (value != null) {
            dst.enc_ndr_string(value);
        }
    }
}
