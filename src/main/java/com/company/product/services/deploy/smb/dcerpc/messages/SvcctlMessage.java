package com.company.product.services.deploy.smb.dcerpc.messages;

import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;

/**
 * Represents a generic message PDU. This will fill in the header then delegate
 * the body to encodeBody and decodeResponse of the implementing class.
 */
public abstract class SvcctlMessage {

    /**
     * Flags 1 and 2 (first and last fragment) set together, so each message is sent as a single
     * fragment.
     */
    protected final int pFlags = 3;
    protected int length;
    protected int allocHint;
    protected int pType;
    protected int opNum;
    private int callId;

  /**
   * Default constructor for SvcctlMessage.
   */
  public SvcctlMessage() {
  }

    /**
     *
     *  @param ncaPType the packet type of the message
     */
    public SvcctlMessage(int ncaPType) {

        this.pType = ncaPType;
        this.opNum = 0;
        this.callId = 0;

    }

    /**
     * Writes exactly 16 bytes with no alignment padding, matching the space encode reserves.
     */
    protected void encodeHeader(NdrBuffer dst) throws NdrException {
        // protocol version 5.0
        dst.enc_ndr_small(5);
        dst.enc_ndr_small(0);
        dst.enc_ndr_small(pType);
        dst.enc_ndr_small(pFlags);
        // data representation
        dst.enc_ndr_long(16);
        dst.enc_ndr_short(length);
        dst.enc_ndr_short(0);
        dst.enc_ndr_long(callId);
    }

    /**
     * Sets the data in the given {@link NdrBuffer}.
     *
     * @param dst the {@link NdrBuffer} to use when setting the data.
     * @throws NdrException
     */
    public abstract void encodeBody(NdrBuffer dst) throws NdrException;

    /**
     * Gets data from the given {@link NdrBuffer}.
     *
     * @param src the {@link NdrBuffer} to use when retrieving the data.
     * @throws NdrException
     */
    public abstract void decodeResponse(NdrBuffer src) throws NdrException;

  /**
   * Provide a stateful encode method for DCERPC messages.  The method will
   * call the abstract methods implemented in the extending class and process
   * the outcome in the appropriate fashion.
   */
    public byte[] encode() throws NdrException {

        // This fixed work buffer caps the encoded message at 128 KiB.
        final byte transData[] = new byte[131072];
        int start ;


        NdrBuffer buf = new NdrBuffer(transData, 0);
        start = buf.getIndex();
        // reserve space for the 16-byte header, written once the length is known
        buf.advance(16);
        // For requests (pType 0), an 8-byte block follows the header: an alloc hint placeholder
        // filled in below, context id 0, then opNum.
        int callIdOffset = 0;
        if (pType == 0){
            callIdOffset = buf.getIndex();
            buf.enc_ndr_long(0);
            buf.enc_ndr_short(0);
            buf.enc_ndr_short(opNum);
        }
        encodeBody(buf);
        // The length includes the 16-byte header, and the header stores it in a 16-bit field.
        length = buf.getIndex() - start;
        if (pType == 0) {
            buf.setIndex(callIdOffset);
            // Counts everything after the header. For example, a 40-byte body gives length 64 and
            // allocHint 48.
            allocHint = length - callIdOffset;
            buf.enc_ndr_long(allocHint);
        }
        // The header is written last because it needs the length.
        buf.setIndex(start);
        encodeHeader(buf);
        buf.setIndex(start + length);

        // Returns a fresh copy of buf.length bytes, not the work buffer.
        final byte msgData[] = new byte[buf.length];
        System.arraycopy(buf.getBuffer(), 0, msgData, 0, buf.length);
        return msgData;
    }

    /**
     * Takes effect only if called before encode.
     */
    public void setCallId(int callId) {
        this.callId = callId;
    }
}
