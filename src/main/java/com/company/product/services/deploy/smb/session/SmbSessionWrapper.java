/*
 * Opens an authenticated, encrypted SMB connection to one host and hands out shares on it. The
 * static create method builds the client config and, when the host has proxy info, routes sockets
 * through a transporter proxy. It then connects, splits the username into user and domain, and
 * authenticates. On any failure it closes whatever it opened and throws a specific SmbException
 * subtype. The resulting wrapper owns the client, connection and session, opens the C$, IPC$ or a
 * chosen drive share on demand, and releases everything in close.
 */
package com.company.product.services.deploy.smb.session;

import com.company.product.services.core.annotations.Nullable;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.exception.SmbAuthenticationException;
import com.company.product.services.deploy.smb.exception.SmbException;
import com.company.product.services.deploy.smb.exception.SmbNotSupportedException;
import com.company.product.services.deploy.smb.exception.SmbTimeoutException;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.PipeShare;
import com.hierynomus.smbj.share.Share;
import com.nakivo.proxy.utils.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class SmbSessionWrapper implements AutoCloseable {

    private static final String PIPE_SHARE_NAME = "IPC$";
    /**
     * Default disk share; connectDiskShare(String) builds other drive shares the same way, as a
     * letter followed by '$'.
     */
    private static final String DISK_SHARE_NAME = "C$";
    /**
     * char '@' as ASCII code point
     */
    private static final int CODE_POINT_AT_SIGN = '@';

    private static final int CODE_POINT_BACKSLASH = '\\';

    /**
     * Connect and write timeouts handed to the proxy socket factory, used only when the host has
     * proxy info.
     */
    private static final int PROXY_TIMEOUT = 120000;
    private static final int PROXY_WRITE_TIMEOUT = 600000;
    /**
     * Used only to fill in the port in the proxy timeout message when hostInfo has no port; the
     * connect call itself is given just the host.
     */
    private static final int SMB_PORT = 445;

    public static final int SMB_TIMEOUT = 300;

    private Session smbSession;
    private Connection connection;
    private SMBClient client;
    private final HostInfo hostInfo;

    private SmbSessionWrapper(Session smbSession, Connection connection, SMBClient client, HostInfo hostInfo) {
        this.smbSession = smbSession;
        this.connection = connection;
        this.client = client;
        this.hostInfo = hostInfo;
    }

    public static SmbSessionWrapper create(HostInfo hostInfo) throws SmbException {
        assertValidParameters(hostInfo);
        TransporterHostProxyInfoDto transporterHostProxyInfoDto = hostInfo.getTransporterHostProxyInfoDto();
        // Data encryption is turned on, and the BouncyCastle-based provider supplies the crypto
        // for every connection made here.
        SmbConfig.Builder builder = SmbConfig.builder()
                .withTimeout(SMB_TIMEOUT, TimeUnit.SECONDS)
                .withEncryptData(true)
                .withSecurityProvider(new BCSecurityProvider());
        if (!Objects.isNull(transporterHostProxyInfoDto)) {
            builder.withSocketFactory(new ProxySocketFactoryProxyTransporter(transporterHostProxyInfoDto, PROXY_TIMEOUT, PROXY_WRITE_TIMEOUT));
        }
        SmbConfig config = builder.build();

        SMBClient client = new SMBClient(config);
        Connection connection;
        try {
            connection = client.connect(hostInfo.getHost());
        } catch (IOException e) {
            // No wrapper will own the client after a failed connect, so it is closed here before
            // the error is classified.
            client.close();
            // Checks run in order: a socket timeout first, then an SMB2-only negotiation failure,
            // then any failure on a proxied host, which is reported through a proxy
            // TimeoutException, and otherwise a plain SmbException.
            if (e instanceof SocketTimeoutException) {
                throw new SmbTimeoutException(hostInfo.getHost(), e);
            }
            //TODO better to find non-hard code solution
            if (ExceptionUtils.getStackTrace(e).contains("com.hierynomus.smbj.connection.Connection.smb2OnlyNegotiate")) {
                throw new SmbNotSupportedException(hostInfo.getHost(), e);
            }
            if (Objects.nonNull(transporterHostProxyInfoDto)) {
                TimeoutException timeoutException = createTimeoutException(hostInfo, transporterHostProxyInfoDto, e);
                throw new SmbException(hostInfo.getHost(), timeoutException);
            }
            throw new SmbException(hostInfo.getHost(), e);
        }
        try {
            Session smbSession;
            try {
                smbSession = createSmbSession(hostInfo.getUsername(), hostInfo.getPassword(), connection);
            } catch (Exception e) {
                throw new SmbAuthenticationException(hostInfo.getHost(), e);
            }
            if (smbSession == null) {
                throw new SmbAuthenticationException(hostInfo.getHost(), LangRemoteDeploy.get("service.deploy.smbj.null.session"));
            }
            return new SmbSessionWrapper(smbSession, connection, client, hostInfo);

        } catch (Throwable t) {
            if (connection != null) {
                try {
                    connection.close(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                client.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (t instanceof SmbAuthenticationException) {
                throw (SmbAuthenticationException) t;
            }
            throw new SmbException(t.getMessage(), t);
        }
    }

    private static TimeoutException createTimeoutException(HostInfo hostInfo, TransporterHostProxyInfoDto transporterHostProxyInfoDto, IOException e) {
        // The message names the host, the port (445 when hostInfo has none) and the proxy
        // host:port; the attached cause is the IOException's own cause, not the IOException
        // itself.
        TimeoutException timeoutException =
                new TimeoutException(LangRemoteDeploy.get("service.ssh.conn.failed.proxy.timeout", hostInfo.getHost(),
                        Objects.isNull(hostInfo.getPort()) ? SMB_PORT : hostInfo.getPort(),
                        transporterHostProxyInfoDto.getProxyHost() + ":" + transporterHostProxyInfoDto.getProxyPort()),
                        e.getCause(),
                        hostInfo.getHost(),
                        Objects.isNull(hostInfo.getPort()) ? SMB_PORT : hostInfo.getPort());
        timeoutException.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);
        String message = e.getMessage();
        // Marks a proxy error when the IOException message contains any of the known proxy socket
        // error texts; a null message counts as no match.
        timeoutException.setProxyError(message != null && Utils.PROXY_CONNECTION_SOCKET_ERRORS.stream().anyMatch(item -> message.contains(item)));
        return timeoutException;
    }


    private static void assertValidParameters(@Nullable HostInfo hostInfo) {
        if (hostInfo == null) {
            throw new IllegalArgumentException("hostInfo is null");
        }
        if (hostInfo.getHost() == null) {
            throw new IllegalArgumentException("hostInfo.host is null");
        }
    }

    private static Session createSmbSession(String username, String password, Connection connection) {
        String domain = "";
        if (username != null) {
            int separatorIndex = username.indexOf(CODE_POINT_AT_SIGN);
            if (separatorIndex > 0) {
                domain = username.substring(separatorIndex + 1);
                username = username.substring(0, separatorIndex);
            } else {
                separatorIndex = username.indexOf(CODE_POINT_BACKSLASH);
                if (separatorIndex > 0) {
                    domain = username.substring(0, separatorIndex);
                    username = username.substring(separatorIndex + 1);
                }
            }
        }

        AuthenticationContext authContext = new AuthenticationContext(
                username,
                password == null ? new char[0] : password.toCharArray(),
                domain);
        return connection.authenticate(authContext);
    }


    public DiskShare connectDiskShare() throws SmbException {
        try {
            return (DiskShare) connectToShare(DISK_SHARE_NAME);
        } catch (Throwable t) {
            throw new SmbException(t);
        }
    }

    /**
     * The share name is the argument plus '$', so 'D' opens 'D$'; a share that is not a disk share
     * fails the cast and is reported as SmbException like any other error.
     */
    public DiskShare connectDiskShare(String driveLetter) throws SmbException {
        try {
            String diskShareName = driveLetter + "$";
            return (DiskShare) connectToShare(diskShareName);
        } catch (Throwable t) {
            throw new SmbException(t);
        }
    }

    public PipeShare connectPipeShare() throws SmbException {
        try {
            return (PipeShare) connectToShare(PIPE_SHARE_NAME);
        } catch (Throwable t) {
            throw new SmbException(t);
        }
    }

    /**
     * Shared by the three connect methods; a share that reports itself not connected is rejected
     * with the host named in the message.
     */
    private Share connectToShare(String shareName) throws SmbException {
        Share smbShare = smbSession.connectShare(shareName);
        if (!smbShare.isConnected()) {
            throw new SmbException(LangRemoteDeploy.get("service.deploy.smbj.not.connected", hostInfo.getHost()));
        }

        return smbShare;
    }

    @Override
    public void close() {

        // Fields are nulled only after a successful close, so a second close skips what is already
        // released; the session is dropped along with its connection.
        if (connection != null) {
            try {
                connection.close(true);
                connection = null;
                smbSession = null;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (client != null) {
            try {
                client.close();
                client = null;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
