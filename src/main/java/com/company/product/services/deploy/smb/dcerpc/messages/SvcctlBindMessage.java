/*
 * Builds the bind request that must come before any svcctl call on the pipe, and reads the
 * server's answer from the bind_ack. encodeBody writes the fragment sizes and one presentation
 * context that pairs the svcctl abstract syntax with the NDR transfer syntax. decodeResponse
 * rejects any other packet type, walks past the variable-length fields and stores the first
 * context result, which getResult exposes.
 */
package com.company.product.services.deploy.smb.dcerpc.messages;

import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;

/**
 * The DCE/RPC bind PDU that binds the pipe to the svcctl interface (MS-SCMR) with the NDR transfer syntax.
 */
public class SvcctlBindMessage extends SvcctlMessage {

    private static final int BIND = 11;
    private static final int BIND_ACK = 12;
    private static final int MAX_FRAGMENT = 4280;
    /** svcctl 367abb81-9844-35f1-ad32-98f038001003 version 2.0 */
    private static final byte[] SVCCTL_UUID = uuid(0x367abb81, 0x9844, 0x35f1, 0xad32, 0x98f038001003L);
    /** NDR 8a885d04-1ceb-11c9-9fe8-08002b104860 version 2 */
    private static final byte[] NDR_UUID = uuid(0x8a885d04, 0x1ceb, 0x11c9, 0x9fe8, 0x08002b104860L);

    /**
     * Stays -1 until a bind_ack is decoded, so a bind that was never answered never reads as
     * accepted.
     */
    private int result = -1;

    public SvcctlBindMessage() {
        super(BIND);
    }

    @Override
    public void encodeBody(NdrBuffer dst) {
        // The maximum transmit and then receive fragment sizes, followed by association group 0.
        dst.enc_ndr_short(MAX_FRAGMENT);
        dst.enc_ndr_short(MAX_FRAGMENT);
        dst.enc_ndr_long(0);
        // one presentation context (id 0) with one transfer syntax
        dst.enc_ndr_small(1);
        dst.advance(3);
        dst.enc_ndr_short(0);
        dst.enc_ndr_small(1);
        dst.advance(1);
        dst.writeOctetArray(SVCCTL_UUID, 0, SVCCTL_UUID.length);
        // Abstract syntax version: major 2, minor 0.
        dst.enc_ndr_short(2);
        dst.enc_ndr_short(0);
        dst.writeOctetArray(NDR_UUID, 0, NDR_UUID.length);
        // Transfer syntax version 2, as one 32-bit value.
        dst.enc_ndr_long(2);
    }

    @Override
    public void decodeResponse(NdrBuffer src) throws NdrException {
        // Byte 2 of the common header is the packet type, so any answer other than a bind_ack
        // throws here.
        if (src.buf[2] != BIND_ACK) {
            throw new NdrException("bind refused, packet type " + src.buf[2]);
        }
        // The bind_ack body starts after the 16-byte common header.
        src.setIndex(16);
        src.dec_ndr_short();
        src.dec_ndr_short();
        src.dec_ndr_long();
        // The secondary address has a variable length, so it is skipped by its own count and the
        // reader is realigned before the result list.
        int secondaryAddressLength = src.dec_ndr_short();
        src.advance(secondaryAddressLength);
        src.align(4);
        src.dec_ndr_small();
        src.align(4);
        result = src.dec_ndr_short();
    }

    /**
     * @return 0 when the server accepted the presentation context
     */
    public int getResult() {
        return result;
    }

    /**
     * Writes the first three fields in NDR byte order and the last two high byte first. For
     * example, clockSeq 0xad32 gives byte 8 = 0xad and byte 9 = 0x32, and node 0x98f038001003
     * gives byte 10 = 0x98 through byte 15 = 0x03.
     */
    private static byte[] uuid(int timeLow, int timeMid, int timeHiAndVersion, int clockSeq, long node) {
        byte[] uuid = new byte[16];
        NdrBuffer buffer = new NdrBuffer(uuid, 0);
        buffer.enc_ndr_long(timeLow);
        buffer.enc_ndr_short(timeMid);
        buffer.enc_ndr_short(timeHiAndVersion);
        for (int i = 0; i < 2; i++) {
            uuid[8 + i] = (byte) (clockSeq >> (8 * (1 - i)));
        }
        for (int i = 0; i < 6; i++) {
            uuid[10 + i] = (byte) (node >> (8 * (5 - i)));
        }
        return uuid;
    }
}
