/*
 * Each public operation opens its own Channel: an SMB session, the svcctl pipe on the pipe share,
 * and a bind. It then opens the SC manager and service handles it needs and makes one call, and
 * try-with-resources closes every kept handle, the pipe, the share and the session. Channel.call
 * checks return codes against a per-call list of accepted codes, Channel.transact checks for fault
 * PDUs, and any throwable is wrapped in WindowsServiceControlException. Nothing is shared between
 * operations, so each one, including each poll of waitForServiceStop, connects and binds afresh.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.ManageServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.StopServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.dcerpc.messages.SvcctlBindMessage;
import com.company.product.services.deploy.smb.dcerpc.messages.SvcctlCreateServiceMessage;
import com.company.product.services.deploy.smb.dcerpc.messages.SvcctlMessage;
import com.company.product.services.deploy.smb.dcerpc.messages.SvcctlOpenSCManagerMessage;
import com.company.product.services.deploy.smb.dcerpc.messages.SvcctlOpenServiceMessage;
import com.company.product.services.deploy.smb.dcerpc.messages.SvcctlRequestMessage;
import com.company.product.services.deploy.smb.dcerpc.messages.SvcctlServiceHandleMessage;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.session.SmbSessionWrapper;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ImpersonationLevel;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.NamedPipe;
import com.hierynomus.smbj.share.PipeShare;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Map;

import jcifs.dcerpc.ndr.NdrBuffer;
import org.slf4j.Logger;

/**
 * Drives the Windows service control manager over DCE/RPC svcctl (MS-SCMR) on the svcctl pipe of IPC$.
 */
public class WindowsServiceControlImpl implements WindowsServiceControl {

    private static final String SVCCTL_PIPE = "svcctl";
    private static final int POLL_INTERVAL = 2000;

    /**
     * Rights are combined per operation so each handle asks only for what its call needs. For
     * example, createService opens the SC manager with 0x0001 | 0x0002 = 0x0003.
     */
    private static final int SC_MANAGER_CONNECT = 0x0001;
    private static final int SC_MANAGER_CREATE_SERVICE = 0x0002;
    private static final int SERVICE_QUERY_STATUS = 0x0004;
    private static final int SERVICE_START = 0x0010;
    private static final int SERVICE_STOP = 0x0020;
    private static final int DELETE = 0x00010000;
    /**
     * createService maps START_TYPE.AUTO to 2 and any other start type, null included, to 3.
     */
    private static final int SERVICE_AUTO_START = 2;
    private static final int SERVICE_DEMAND_START = 3;

    /**
     * Packet type values, read from byte 2 of each response PDU in transact.
     */
    private static final int RESPONSE = 2;
    private static final int FAULT = 3;
    /**
     * Codes that some calls accept as success: starting a running service, opening a missing
     * service when that may be ignored, and stopping a service that is not running.
     */
    private static final int ERROR_SERVICE_ALREADY_RUNNING = 0x420;
    private static final int ERROR_SERVICE_DOES_NOT_EXIST = 0x424;
    private static final int ERROR_SERVICE_NOT_ACTIVE = 0x426;
    /**
     * Names used by errorName. A code that is not listed gets no name, only its hex form.
     */
    private static final Map<Integer, String> ERROR_NAMES = Map.of(
            5, "WERR_ACCESS_DENIED",
            6, "WERR_INVALID_HANDLE",
            0x57, "WERR_INVALID_PARAMETER",
            ERROR_SERVICE_ALREADY_RUNNING, "WERR_SERVICE_ALREADY_RUNNING",
            ERROR_SERVICE_DOES_NOT_EXIST, "WERR_SERVICE_DOES_NOT_EXIST",
            ERROR_SERVICE_NOT_ACTIVE, "WERR_SERVICE_NOT_ACTIVE",
            0x430, "WERR_SERVICE_MARKED_FOR_DELETE",
            0x431, "WERR_SERVICE_EXISTS",
            0x1c010002, "nca_s_op_rng_error",
            0x1c010003, "nca_s_unk_if");

    private final Logger logger;
    /**
     * May be null, in which case transact writes no per-call debug line.
     */
    private final Logger loggerDump;

    public WindowsServiceControlImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
    }

    @Override
    public void createService(CreateServiceRequest request) throws WindowsServiceControlException {
        // Channel.close runs before the catch block, so the kept handles and the session are
        // released even when the call throws.
        try (Channel channel = open(request)) {
            byte[] scManager = channel.openScManager(SC_MANAGER_CONNECT | SC_MANAGER_CREATE_SERVICE);
            int startType = request.getStartType() == CreateServiceRequest.START_TYPE.AUTO ? SERVICE_AUTO_START : SERVICE_DEMAND_START;
            // The new service handle is kept only so that close releases it. Handles leave the
            // deque last in, first out, so it is closed before the SC manager handle that created
            // it.
            channel.keep(channel.call(new SvcctlCreateServiceMessage(scManager, request.getName(), request.getDisplayName(),
                    SERVICE_QUERY_STATUS | SERVICE_START | SERVICE_STOP | DELETE, startType, request.getBinPath(), request.getUsername()),
                    request.getName()).getHandle());
        } catch (Throwable t) {
            // Catches Throwable, so a rejected return code, a fault, an I/O error and a runtime
            // error all reach the caller as WindowsServiceControlException.
            throw new WindowsServiceControlException(t);
        }
    }

    @Override
    public void deleteService(DeleteServiceRequest request) throws WindowsServiceControlException {
        try (Channel channel = open(request)) {
            // With isIgnoreIfNotPresent, a missing service yields null and the delete is skipped
            // without error. Otherwise openService throws.
            byte[] service = channel.openService(request.getName(), DELETE, request.isIgnoreIfNotPresent());
            if (service != null) {
                channel.call(SvcctlServiceHandleMessage.delete(service), request.getName());
            }
        } catch (Throwable t) {
            throw new WindowsServiceControlException(t);
        }
    }

    @Override
    public QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request) throws WindowsServiceControlException {
        try (Channel channel = open(request)) {
            // Passing true lets a missing service be reported as neither installed nor running
            // instead of failing.
            byte[] service = channel.openService(request.getName(), SERVICE_QUERY_STATUS, true);
            if (service == null) {
                return new QueryServiceStatusResponse(false, false);
            }
            int state = channel.call(SvcctlServiceHandleMessage.queryStatus(service), request.getName()).getCurrentState();
            // Any state other than SERVICE_STOPPED (1) counts as running.
            return new QueryServiceStatusResponse(true, state != SvcctlServiceHandleMessage.SERVICE_STOPPED);
        } catch (Throwable t) {
            throw new WindowsServiceControlException(t);
        }
    }

    @Override
    public void startService(StartServiceRequest request) throws WindowsServiceControlException {
        try (Channel channel = open(request)) {
            byte[] service = channel.openService(request.getName(), SERVICE_START, false);
            // openService gets false, so a missing service throws there and service is never null
            // here. An already running service is accepted as success.
            channel.call(SvcctlServiceHandleMessage.start(service), request.getName(), ERROR_SERVICE_ALREADY_RUNNING);
        } catch (Throwable t) {
            throw new WindowsServiceControlException(t);
        }
    }

    @Override
    public void stopService(StopServiceRequest request) throws WindowsServiceControlException {
        try (Channel channel = open(request)) {
            byte[] service = channel.openService(request.getName(), SERVICE_STOP, false);
            // A service that is not running is accepted, so stopping it twice does not fail.
            channel.call(SvcctlServiceHandleMessage.stop(service), request.getName(), ERROR_SERVICE_NOT_ACTIVE);
        } catch (Throwable t) {
            throw new WindowsServiceControlException(t);
        }
    }

    /**
     * Polls the status of the service until it is stopped or gone, or the timeout (ms) has passed.
     */
    @Override
    public void waitForServiceStop(String serviceName, HostInfo hostInfo, int perCycleCheckTimeout) throws WindowsServiceControlException {
        // perCycleCheckTimeout is in milliseconds. The status is queried before the deadline is
        // checked, so at least one query always runs. With 5000, queries run near 0, 2000, 4000
        // and 6000 ms, and the loop ends after the last one whatever it answers.
        long deadline = System.currentTimeMillis() + perCycleCheckTimeout;
        QueryServiceStatusRequest request = new QueryServiceStatusRequest(hostInfo, serviceName);
        // Each query opens a new Channel. A missing service reads as not running and ends the
        // wait.
        while (queryServiceStatus(request).isRunning() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so callers can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                throw new WindowsServiceControlException(e);
            }
        }
    }

    /**
     * Logs the host and service name, then returns a Channel whose constructor has already
     * connected and bound.
     */
    private Channel open(ManageServiceRequest request) throws Exception {
        logger.info(LangRemoteDeploy.get("service.windows.svcctl.open", request.getHostInfo().getHost(), request.getName()));
        return new Channel(request.getHostInfo());
    }

    /**
     * The svcctl pipe of one SMB session, bound to the interface; closing it closes the handles it opened.
     */
    private class Channel implements AutoCloseable {

        private final SmbSessionWrapper session;
        private final PipeShare share;
        private final NamedPipe pipe;
        private final Deque<byte[]> handles = new ArrayDeque<>();
        /**
         * Pre-incremented for each PDU, so the bind gets call id 1 and later calls get 2, 3 and so
         * on.
         */
        private int callId;

        Channel(HostInfo hostInfo) throws Exception {
            // Created outside the try, so a failure here leaves nothing open. Any later failure in
            // the constructor closes the session and rethrows, because close never runs for a
            // half-built Channel.
            session = SmbSessionWrapper.create(hostInfo);
            try {
                share = session.connectPipeShare();
                // FILE_OPEN only opens an existing pipe and never creates one.
                pipe = share.open(SVCCTL_PIPE, SMB2ImpersonationLevel.Impersonation,
                        EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_WRITE_DATA, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.READ_CONTROL, AccessMask.SYNCHRONIZE),
                        null, EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE), SMB2CreateDisposition.FILE_OPEN, null);
                // The bind must precede any request on the pipe, and a nonzero context result
                // fails the constructor.
                SvcctlBindMessage bind = transact(new SvcctlBindMessage());
                if (bind.getResult() != 0) {
                    throw new IOException(LangRemoteDeploy.get("service.windows.svcctl.failed", "bind", SVCCTL_PIPE, bind.getResult()));
                }
            } catch (Throwable t) {
                session.close();
                throw t;
            }
        }

        byte[] openScManager(int access) throws Exception {
            // A null machine name targets the SC manager of the connected host. The empty string
            // only fills the service name in error messages.
            return keep(call(new SvcctlOpenSCManagerMessage(null, access), "").getHandle());
        }

        /**
         * @return the handle of the service, or null when there is no such service and that may be ignored
         */
        byte[] openService(String name, int access, boolean ignoreIfNotPresent) throws Exception {
            // Each openService opens and keeps a fresh SC manager handle, so a channel may hold
            // several. All of them are released in close.
            SvcctlOpenServiceMessage open = new SvcctlOpenServiceMessage(openScManager(SC_MANAGER_CONNECT), name, access);
            int[] accepted = ignoreIfNotPresent ? new int[]{ERROR_SERVICE_DOES_NOT_EXIST} : new int[0];
            // A nonzero code gets past call only when it is ERROR_SERVICE_DOES_NOT_EXIST and was
            // accepted, so null means the service is absent.
            if (call(open, name, accepted).getReturnCode() != 0) {
                return null;
            }
            return keep(open.getHandle());
        }

        byte[] keep(byte[] handle) {
            handles.push(handle);
            return handle;
        }

        /**
         * Runs the call; a return code other than success or one of those accepted fails it.
         */
        <T extends SvcctlRequestMessage> T call(T message, String serviceName, int... accepted) throws Exception {
            transact(message);
            int code = message.getReturnCode();
            // With no accepted codes, only 0 passes. For example, a stop answered with 0x426
            // passes because stopService lists it, while 5 fails with "WERR_ACCESS_DENIED
            // (0x00000005)".
            if (code != 0 && Arrays.stream(accepted).noneMatch(item -> item == code)) {
                throw new IOException(LangRemoteDeploy.get("service.windows.svcctl.failed", message.getOperation(), serviceName, errorName(code)));
            }
            return message;
        }

        private <T extends SvcctlMessage> T transact(T message) throws Exception {
            message.setCallId(++callId);
            byte[] response = pipe.transact(message.encode());
            String operation = message instanceof SvcctlRequestMessage ? ((SvcctlRequestMessage) message).getOperation() : "bind";
            // A fault PDU carries its status at offset 24, where a response's stub data would
            // start. This check also covers the bind.
            if (response[2] == FAULT) {
                int status = new NdrBuffer(response, 24).dec_ndr_long();
                throw new IOException(LangRemoteDeploy.get("service.windows.svcctl.fault", operation, errorName(status)));
            }
            // Only requests are held to the response type here, because the bind checks for
            // bind_ack in its own decodeResponse.
            if (message instanceof SvcctlRequestMessage && response[2] != RESPONSE) {
                throw new IOException(LangRemoteDeploy.get("service.windows.svcctl.fault", operation, "packet type " + response[2]));
            }
            // decodeResponse positions itself within the PDU, so it is given the whole buffer from
            // index 0.
            message.decodeResponse(new NdrBuffer(response, 0));
            if (loggerDump != null) {
                loggerDump.debug(LangRemoteDeploy.get("service.windows.svcctl.call", message.getClass().getSimpleName(), callId));
            }
            return message;
        }

        /**
         * Closes kept handles newest first through transact rather than call, so a nonzero return
         * code on a close is not raised. A fault or I/O error stops the remaining closes, skips
         * the pipe and share, and is printed. The finally block still closes the session.
         */
        @Override
        public void close() {
            try {
                while (!handles.isEmpty()) {
                    transact(SvcctlServiceHandleMessage.close(handles.pop()));
                }
                pipe.close();
                share.close();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                session.close();
            }
        }
    }

    private static String errorName(int code) {
        // For example, 5 gives "WERR_ACCESS_DENIED (0x00000005)", and an unlisted 0x1234 gives "
        // (0x00001234)" with a leading space.
        return ERROR_NAMES.getOrDefault(code, "") + String.format(" (0x%08x)", code);
    }
}
