package com.company.product.services.deploy.smb.dcerpc.messages;

import jcifs.dcerpc.ndr.NdrBuffer;

/**
 * The svcctl calls that take a service handle: RStartServiceW (no arguments), RControlService, RQueryServiceStatus,
 * RDeleteService and RCloseServiceHandle. The control and the query answer with a SERVICE_STATUS.
 */
public class SvcctlServiceHandleMessage extends SvcctlRequestMessage {

    public static final int SERVICE_STOPPED = 1;
    private static final int SERVICE_CONTROL_STOP = 1;

    private final byte[] handle;
    private final Integer control;
    private int currentState;

    private SvcctlServiceHandleMessage(int opNum, String operation, byte[] handle, Integer control) {
        super(opNum, operation);
        this.handle = handle;
        this.control = control;
    }

    public static SvcctlServiceHandleMessage close(byte[] handle) {
        return new SvcctlServiceHandleMessage(0, "CloseServiceHandle", handle, null);
    }

    public static SvcctlServiceHandleMessage stop(byte[] handle) {
        return new SvcctlServiceHandleMessage(1, "ControlService", handle, SERVICE_CONTROL_STOP);
    }

    public static SvcctlServiceHandleMessage delete(byte[] handle) {
        return new SvcctlServiceHandleMessage(2, "DeleteService", handle, null);
    }

    public static SvcctlServiceHandleMessage queryStatus(byte[] handle) {
        return new SvcctlServiceHandleMessage(6, "QueryServiceStatus", handle, null);
    }

    public static SvcctlServiceHandleMessage start(byte[] handle) {
        return new SvcctlServiceHandleMessage(19, "StartServiceW", handle, null);
    }

    @Override
    public void encodeBody(NdrBuffer dst) {
        encodeHandle(dst, handle);
        if (control != null) {
            dst.enc_ndr_long(control);
        }
        if (opNum == 19) {
            // argc 0, argv null
            dst.enc_ndr_long(0);
            dst.enc_ndr_long(0);
        }
    }

    @Override
    protected void decodeOutput(NdrBuffer src) {
        if (opNum == 0) {
            decodeHandle(src);
        } else if (opNum == 1 || opNum == 6) {
            // SERVICE_STATUS: type, current state, accepted controls, exit codes, check point, wait hint
            src.dec_ndr_long();
            currentState = src.dec_ndr_long();
            src.advance(5 * 4);
        }
    }

    /**
     * @return the dwCurrentState of the SERVICE_STATUS, as SERVICE_STOPPED (1) or SERVICE_RUNNING (4)
     */
    public int getCurrentState() {
        return currentState;
    }
}
