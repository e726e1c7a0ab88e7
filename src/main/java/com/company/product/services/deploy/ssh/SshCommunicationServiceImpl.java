/*
 * Opens SSH connections to remote hosts and uses them to copy files by SCP and to run shell
 * commands, optionally under sudo, collecting output and exit codes. connectToSsh reaches the host
 * through doConnect, which retries failed attempts, then logs in with a key or a password, picking
 * the method from what the server still offers; the returned Connection then travels inside each
 * upload, download and execute request. The configureBuilder methods run probe commands through
 * execCmd, checking for bash and testing sudo, and store the results as defaults on an
 * ExecuteRequest builder for later commands. The server's list of login methods is kept in an
 * instance field between connectToSsh and methodPossible, so all calls on one instance share it.
 */
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.annotations.Nullable;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.deploy.ssh.util.HostKeyVerifierImpl;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class SshCommunicationServiceImpl implements RemoteConsoleCommunicationService {

    /**
     * Receives connection progress and each stdout chunk while a command runs; execCmd skips its
     * own logging when this is null.
     */
    private Logger logger;
    /**
     * Receives one record per finished command with its exit code and full output; execCmd skips
     * it when null.
     */
    private Logger loggerDump;
    /**
     * Login methods the server still accepts for the user, filled only on the username/password
     * path of connectToSsh and read by methodPossible; it keeps its value from the last such call
     * on this instance.
     */
    private String[] remainingMethods;
    /**
     * Milliseconds between exit-status checks once stdout has reached its end, because the status
     * can arrive after the last output.
     */
    private static final int CONNECTION_POLL_RATE = 300;
    /**
     * Exit code a POSIX shell gives when a command cannot be found; detectSudoMode takes it to
     * mean sudo is not installed.
     */
    private static final int COMMAND_NOT_FOUND = 127;
    /**
     * Matched against the lowercased output of the sudo -l probe, so sudo's message matches in any
     * letter case.
     */
    private static final String SUDO_PASSWORD_IS_REQUIRED = "password is required";
    /**
     * Unix permission given to every uploaded file: read, write and execute for the owner only.
     */
    private static final String ACCESS_MODE = "0700";
    private static final String PASSWORD_METHOD_NAME = "password";
    private static final String KEYBOARD_INTERACTIVE_METHOD_NAME = "keyboard-interactive";
    /**
     * detectSudoMode maps exit 0 of this probe to sudo without password and exit 1 to sudo with
     * password; any other code leads to a second probe.
     */
    private static final String SUDO_N_TRUE_COMMAND = "sudo -n true";
    private static final int SUDO_WITHOUT_PASSWORD_EXIT_CODE = 0;
    private static final int SUDO_WITH_PASSWORD_EXIT_CODE = 1;
    private static final int CONNECTION_TIMEOUT = 60_000;
    /** ECHO (53) off, then TTY_OP_END: what is sent on stdin, the sudo password, is not echoed to stdout */
    private static final byte[] PTY_MODES_NO_ECHO = {53, 0, 0, 0, 0, 0};

    /**
     * When a stdout chunk contains this text, waitForCompletion writes it to the capture at once,
     * so the caller sees it in the result.
     */
    public static final String PASSWORD_EXPIRED = "Your password has expired";

    /**
     * Answers keyboard-interactive challenges from the server with the stored password. The cast
     * assumes UsernamePasswordCredentials, the only type connectToSsh passes in.
     */
    class InteractiveLogic implements InteractiveCallback {

        EntranceCredentials credentials;

        public InteractiveLogic(EntranceCredentials credentials) {
            this.credentials = credentials;
        }

        @Override
        public String[] replyToChallenge(
                String name, String instruction, int numPrompts,
                String[] prompt, boolean[] echo
        ) {
            // Only a single-prompt challenge gets the password; with zero prompts an empty array
            // is returned, with two or more an array of nulls of that length.
            String[] result = new String[numPrompts];
            if (numPrompts == 1) {
                result[0] = ((UsernamePasswordCredentials) credentials).getPassword();
            }
            return result;
        }
    }

    public SshCommunicationServiceImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
    }

    /**
     * Every failure path closes the connection before throwing, so a connection is returned only
     * after a successful login, and the caller then owns it.
     */
    @Override
    public Connection connectToSsh(ConnectRequest request) throws InterruptedException, TimeoutException, InvalidCredentialsException, SshCommunicationServiceException, AuthenticationMethodFailed {
        SshConnectionInfo connectionInfo = request.getConnectionInfo();
        Connection connection = doConnect(connectionInfo);
        EntranceCredentials credentials = connectionInfo.getCredentials();
        boolean authenticated = false;
        boolean isUsernamePasswordLogin = false;
        try {
            // Key login passes the key text as characters together with the passphrase taken from
            // getPassword.
            if (credentials instanceof LinuxPkiCredentials) {
                authenticated = connection.authenticateWithPublicKey(
                        ((LinuxPkiCredentials) credentials).getUser(),
                        ((LinuxPkiCredentials) credentials).getKeyMaterial().toCharArray(),
                        ((LinuxPkiCredentials) credentials).getPassword()
                );
            } else if (credentials instanceof UsernamePasswordCredentials) {
                isUsernamePasswordLogin = true;
                UsernamePasswordCredentials credential = (UsernamePasswordCredentials) credentials;
                // This call fills the field methodPossible reads; a null answer makes every method
                // look unavailable.
                remainingMethods = connection.getRemainingAuthMethods(credential.getUser());
                // An empty method list is treated like a server that accepts passwords. An empty
                // password tries the "none" method instead of sending an empty password.
                if (Objects.nonNull(remainingMethods) && remainingMethods.length == 0) {
                    if (credential.getPassword().isEmpty()) {
                        authenticated = connection.authenticateWithNone(credential.getUser());
                    } else {
                        authenticated = connection.authenticateWithPassword(
                                credential.getUser(),
                                credential.getPassword()
                        );
                    }
                } else if (methodPossible(PASSWORD_METHOD_NAME)) {
                    if (credential.getPassword().isEmpty()) {
                        authenticated = connection.authenticateWithNone(credential.getUser());
                    } else {
                        authenticated = connection.authenticateWithPassword(
                                credential.getUser(),
                                credential.getPassword()
                        );
                    }
                } else if (methodPossible(KEYBOARD_INTERACTIVE_METHOD_NAME)) {
                    InteractiveLogic interactiveLogic = new InteractiveLogic(credential);
                    authenticated = connection.authenticateWithKeyboardInteractive(
                            credential.getUser(), interactiveLogic
                    );
                } else {
                    // Neither password nor keyboard-interactive is offered, so no login is
                    // attempted; the finally block still closes the connection.
                    throw new AuthenticationMethodFailed(LangRemoteDeploy.get("service.ssh.password.keyboard.disabled"));
                }
            } else {
                throw new InvalidCredentialsException(
                        LangRemoteDeploy.get("service.ssh.auth.unsupported")
                );
            }
        } catch (IOException e) {
            // I/O errors from the library during login are reported as invalid credentials
            // carrying the original message.
            throw new InvalidCredentialsException(e.getMessage());
        } finally {
            // Runs on every exit from the try, thrown exceptions included, so an unauthenticated
            // connection is never left open.
            if (!authenticated) {
                connection.close();
            }
        }

        if (!authenticated) {
            // A failed login is blamed on the method when password was not offered. Example: a
            // server answering with an empty method list has no "password" entry, so a wrong
            // password there ends in AuthenticationMethodFailed rather than
            // InvalidCredentialsException; the same happens after a failed keyboard-interactive
            // login.
            if (isUsernamePasswordLogin && !methodPossible(PASSWORD_METHOD_NAME)) {
                throw new AuthenticationMethodFailed(LangRemoteDeploy.get("service.ssh.password.keyboard.disabled"));
            } else {
                throw new InvalidCredentialsException(LangRemoteDeploy.get(
                        "service.ssh.auth.failed",
                        connectionInfo.getHost(),
                        connectionInfo.getPort()
                ));
            }
        }

        return connection;
    }

    /**
     * Only checks that doConnect succeeds, without logging in, and closes the connection at once;
     * retries in the request can make this block for the retry delays.
     */
    @Override
    public boolean isSshEnabled(ConnectRequest request) throws InterruptedException {
        Connection connection = null;
        boolean isEnabled;
        try {
            connection = doConnect(request.getConnectionInfo());
            isEnabled = true;
        } catch (TimeoutException | SshCommunicationServiceException e) {
            e.printStackTrace();
            isEnabled = false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return isEnabled;
    }

    private Connection doConnect(SshConnectionInfo connectionInfo) throws InterruptedException, TimeoutException, SshCommunicationServiceException {
        // Counts failed attempts: with a retry count of 3, attempts one and two fail and sleep the
        // retry delay, and a third failure throws; a retry count of 0 or 1 gives a single attempt.
        int tried = 0;
        String hostname = connectionInfo.getHost();
        int port = connectionInfo.getPort();

        // Rejected before any network attempt or retry.
        if (null == hostname || hostname.isEmpty()) {
            throw new SshCommunicationServiceException(LangRemoteDeploy.get(
                    "service.ssh.conn.failed.invalid.host",
                    hostname
            ));
        }

        while (true) {
            try {
                logger.info(LangRemoteDeploy.get("service.ssh.connecting", hostname, port));
                Connection conn = new Connection(hostname, port,
                        TransporterHostProxyInfoDto.toHTTPProxyData(
                                connectionInfo.getTransporterHostProxyInfoDto())
                );
                // The monitor logs a lost connection with its reason for the whole life of the
                // connection.
                conn.addConnectionMonitor(reason -> logger.info(LangRemoteDeploy.get("service.ssh.conn.lost", hostname, reason.getMessage())));
                // With a proxy set, the connect timeout passed here is doubled, for example 15000
                // becomes 30000.
                conn.connect(new HostKeyVerifierImpl(), connectionInfo.getReadTimeout(), Objects.nonNull(connectionInfo.getTransporterHostProxyInfoDto()) ? connectionInfo.getConnectTimeout()*2
                        : connectionInfo.getConnectTimeout());
                // The first success ends the loop; only IOException leads to a retry, other
                // exceptions propagate at once.
                return conn;
            } catch (IOException e) {
                tried++;
                logger.warn(LangRemoteDeploy.get("service.ssh.conn.failed", hostname, port, Utils.getDescription(e)));
                if (tried < connectionInfo.getRetryCount()) {
                    logger.info(LangRemoteDeploy.get("service.ssh.conn.retry"));
                    // An interrupt during the delay propagates as InterruptedException and ends
                    // the retries.
                    Thread.sleep(connectionInfo.getRetryDelay());
                } else {
                    // With a proxy set, the timeout's text names the proxy host and port, and it
                    // carries the proxy settings, the raw message and whether that message matches
                    // a known proxy socket error.
                    if(Objects.nonNull(connectionInfo.getTransporterHostProxyInfoDto())){
                        TimeoutException timeoutException = new TimeoutException(
                                LangRemoteDeploy.get("service.ssh.conn.failed.proxy.timeout", hostname, port ,
                                        Objects.nonNull(connectionInfo.getTransporterHostProxyInfoDto()) ?
                                                connectionInfo.getTransporterHostProxyInfoDto().getProxyHost() +
                                                        ":" + connectionInfo.getTransporterHostProxyInfoDto().getProxyPort() : ""
                                ),
                                e.getCause(), hostname, port
                        );
                        timeoutException.setTransporterHostProxyInfoDto(connectionInfo.getTransporterHostProxyInfoDto());
                        timeoutException.setCausedDetailMessage(e.getMessage());
                        timeoutException.setProxyError(com.nakivo.proxy.utils.Utils.PROXY_CONNECTION_SOCKET_ERRORS.stream()
                                .anyMatch(item -> e.getMessage().contains(item)));
                        throw timeoutException;
                    } else {
                        throw new TimeoutException(
                                LangRemoteDeploy.get("service.ssh.conn.failed.timeout", hostname, port),
                                e.getCause(), hostname, port
                        );
                    }
                }
            }
        }
    }

    @Override
    public void configureBuilder(
            SshConnectionInfo connectionInfo,
            ExecuteRequest.Builder builder,
            boolean useCredentials
    ) throws IOException, InterruptedException {
        // With useCredentials the sudo mode comes from the credentials without probing sudo: a
        // non-empty password means sudo with password; an empty or null password, or key
        // credentials, mean sudo without password. Both paths first ask the host whether bash
        // exists.
        if (!useCredentials) {
            configureBuilder(connectionInfo, builder);
        } else {
            boolean bashSupported = isBashSupported(builder);
            ExecuteRequest.SUDO_MODE sudoMode;
            EntranceCredentials credentials = connectionInfo.getCredentials();
            if (credentials instanceof UsernamePasswordCredentials) {
                String password = ((UsernamePasswordCredentials) credentials).getPassword();
                if (null == password || password.isEmpty()) {
                    sudoMode = ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD;
                } else {
                    sudoMode = ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD;
                }
                // The password, possibly empty or null, becomes the builder's default so execCmd
                // can feed it to sudo.
                builder.setSudoPasswordDefault(password);
            } else {
                sudoMode = ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD;
            }
            builder.setSudoModeDefault(sudoMode).setUseBashDefault(bashSupported);
        }
    }

    @Override
    public void configureBuilder(
            SshConnectionInfo connectionInfo,
            ExecuteRequest.Builder builder
    ) throws IOException, InterruptedException {
        // Runs two probes through execCmd on the builder's connection, which bypass sudo wrapping:
        // first which bash, then detectSudoMode. The bash default is set before the sudo probe and
        // again at the end, together with the sudo mode.
        boolean bashSupported = isBashSupported(builder);
        ExecuteRequest.SUDO_MODE sudoMode = detectSudoMode(builder.setUseBashDefault(bashSupported));
        if (sudoMode == ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD) {
            EntranceCredentials credentials = connectionInfo.getCredentials();
            if (credentials instanceof UsernamePasswordCredentials) {
                builder.setSudoPasswordDefault(((UsernamePasswordCredentials) credentials).getPassword());
            } else {
                // Key credentials have no password to give sudo, so commands fall back to sudo
                // without password even though the probe found one is needed.
                sudoMode = ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD;
            }
        }
        builder.setSudoModeDefault(sudoMode).setUseBashDefault(bashSupported);
    }

    @Override
    public void uploadFile(UploadRequest request) throws IOException {
        // The file is sent under its own name into the upload path with mode 0700; its length is
        // read before sending and scp expects exactly that many bytes. Progress goes to the
        // request's listener.
        SCPClient scp = request.getConnection().createSCPClient();
        File sourceFile = request.getSourceFile();
        try (SCPOutputStream streamOut = scp.put(sourceFile.getName(), sourceFile.length(), request.getUploadPath(), ACCESS_MODE)) {
            try (BufferedInputStream streamIn = new BufferedInputStream(Files.newInputStream(sourceFile.toPath()))) {
                StreamUtils.copyStream(
                        streamIn,
                        streamOut,
                        request.getProgressListener()
                );
            } catch (IOException e) {
                // closing the stream would wait for the remote scp to confirm bytes that were never sent
                request.getConnection().close();
                throw e;
            }
        }
    }

    @Override
    public void uploadStream(UploadStreamRequest request) throws IOException {
        // The whole stream is read into memory before sending, so a 50 MB stream needs a 50 MB
        // array; the source stream is closed once read, and available() on the in-memory copy
        // returns its full size.
        SCPClient scp = request.getConnection().createSCPClient();
        InputStream inputStream;
        try (InputStream source = request.getStream()) {
            // scp is told the whole length first, which available() need not be
            inputStream = new ByteArrayInputStream(IOUtils.toByteArray(source));
        }
        try (SCPOutputStream streamOut = scp.put(request.getFileName(), inputStream.available(), request.getUploadPath(), ACCESS_MODE)) {
            try (BufferedInputStream streamIn = new BufferedInputStream(inputStream)) {
                StreamUtils.copyStream(
                        streamIn,
                        streamOut
                );
            }
        }
    }

    @Override
    public void downloadFile(DownloadRequest request) throws IOException {
        // Writes to the target file, creating it or truncating an existing one, and reports
        // progress to the request's listener.
        SCPClient scp = request.getConnection().createSCPClient();
        try (SCPInputStream streamIn = scp.get(request.getRemotePath())) {
            try (BufferedOutputStream streamOut = new BufferedOutputStream(Files.newOutputStream(request.getTargetFile().toPath()))) {
                StreamUtils.copyStream(
                        streamIn,
                        streamOut,
                        request.getProgressListener()
                );
            }

        }
    }

    @Override
    public String downloadText(DownloadRequest request) throws IOException {
        // Reads the whole remote file into memory and decodes it as UTF-8.
        SCPClient scp = request.getConnection().createSCPClient();
        try (SCPInputStream streamIn = scp.get(request.getRemotePath())) {
            return IOUtils.toString(streamIn, StandardCharsets.UTF_8);
        }
    }

    @Override
    public int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) throws IOException {
        // The caller's stream is written to but not closed. IOUtils.copy returns the byte count,
        // or -1 when more than Integer.MAX_VALUE bytes were copied.
        SCPClient scp = request.getConnection().createSCPClient();
        try (SCPInputStream streamIn = scp.get(request.getRemotePath())) {
            return IOUtils.copy(streamIn, outputStream);
        }
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException {

        Utils.sleepPeacefully(RemoteDeployConstants.SLEEP_SESSION_INIT);

        Session session = request.getConnection().openSession();

        Integer exitCode;
        String resultDump;

        try {
            // A "dumb" pseudo-terminal of 120 by 24 characters; under a terminal the remote
            // program's error output goes to it too and arrives on stdout, the only stream read
            // here.
            session.requestPTY("dumb", 120, 24, 1024, 768, PTY_MODES_NO_ECHO);
            session.getStderr().close();
            String shell = request.isUseBash() ? "bash" : "sh";
            // The bash prefix stops the command at the first failing step, including a failing
            // stage of a pipe. Example: "false | true" exits 1 with pipefail but 0 under plain sh.
            String shellCommandWrapPrefix = request.isUseBash() ? " -c 'set -e && set -o pipefail && " : " -c '";
            String realCmd;
            String command = request.getCommand();
            if (request.isUseCommandWrap()) {
                switch (request.getSudoMode()) {
                    case SKIP:
                        // The command sits inside single quotes, so escapeSingleQuote rewrites
                        // each quote in it. Example: echo 'a' becomes sh -c 'echo '\''a'\'''.
                        realCmd = shell + shellCommandWrapPrefix + escapeSingleQuote(command) + "'";
                        break;
                    case USE_NO_PASSWORD:
                        realCmd = "sudo " + shell + shellCommandWrapPrefix + escapeSingleQuote(command) + "'";
                        break;
                    case USE_WITH_PASSWORD:
                        // the password goes on stdin, not on the command line that every user of the host can list
                        realCmd = "head -n 1 | sudo -p \"\" -S " + shell + shellCommandWrapPrefix + escapeSingleQuote(command) + "'";
                        break;
                    default:
                        // Any other sudo mode value is rejected before a command is sent.
                        throw new FeatureNotSupportedException("unsupported sudo mode: " + request.getSudoMode());
                }
            } else {
                // Unwrapped commands run as given, with no shell options or sudo, and no password
                // is written to stdin.
                realCmd = command;
            }

            if (null != logger) {
                // a command may carry the password, also in its quote-escaped form
                String sudoPassword = request.getSudoPassword();
                logger.info(LangRemoteDeploy.get(
                        request.isSecuritySensitiveCommand() ? "service.ssh.cmd.out1" : "service.ssh.cmd.out2",
                        hideSensitiveString(hideSensitiveString(realCmd, sudoPassword),
                                sudoPassword == null ? null : escapeSingleQuote(sudoPassword))
                ));
            }

            session.execCommand(realCmd);
            if (request.isUseCommandWrap() && request.getSudoMode() == ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD) {
                // The password plus a newline forms the single line that head forwards to sudo.
                session.getStdin().write((request.getSudoPassword() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // Closing stdin in every case gives the remote command end of input, so a command
            // reading stdin does not wait for more.
            session.getStdin().close();

            StringWriter stdoutCapture = null;

            // The capture writer exists only when output is wanted; with ignoreStdout, stdout is
            // still drained but nothing is kept or logged per chunk. The password is masked in
            // logged chunks only for security-sensitive stdout.
            exitCode = waitForCompletion(
                    session,
                    request.getConnection(),
                    request.getMaxExecTimeout(),
                    request.isIgnoreStdout() ? null : (stdoutCapture = new StringWriter(1024)),
                    logger,
                    request.getStopListener(),
                    request.isSecuritySensitiveStdout() ? request.getSudoPassword() : null
            );

            resultDump = stdoutCapture != null ? stdoutCapture.toString() : null;

            resultDump = postprocessResult(
                    request.isSecuritySensitiveStdout(),
                    request.getSudoPassword(),
                    resultDump
            );

        } finally {
            session.close();
        }

        // The exit code is logged before a timeout is mapped to a code, so it shows null after a
        // timeout; blank output is logged as the common.na text.
        if (null != loggerDump) {
            loggerDump.info(LangRemoteDeploy.get(
                    "service.ssh.cmd.in",
                    exitCode,
                    (resultDump != null && !resultDump.trim().isEmpty()) ? (RemoteDeployConstants.LINE_BREAK + resultDump) : LangRemoteDeploy.get(
                            "common.na")
            ));
        }

        // Success means exit code 0 or one of the request's extra codes; for example, with extra
        // codes {1}, a grep that finds no match and exits 1 still counts as success.
        exitCode = exitCode == null ? RemoteDeployConstants.EXIT_CODE_TIMEOUT_READ : exitCode;
        Set<Integer> additionalSuccessExitCodes = request.getAdditionalSuccessExitCodes();
        return new ExecuteResponse(
                exitCode,
                resultDump,
                exitCode == 0 || (
                        additionalSuccessExitCodes != null &&
                                additionalSuccessExitCodes.contains(exitCode)
                )
        );

    }

    /**
     * Each check removes at most one leading line and they run in order, so output starting with
     * the host-resolve warning and then the chdir warning loses both lines. Example: "W\nresult"
     * becomes "result" and "W\n" becomes an empty string.
     */
    private String postprocessResult(boolean securitySensitiveStdout, String sensitiveString, String resultDump) {

        // strip leading warning lines emitted by sudo or the login shell

        if (resultDump != null && resultDump.startsWith(RemoteDeployConstants.SUDO_UNABLE_TO_RESOLVE_HOST)) {
            int firstLineEnd = resultDump.indexOf("\n");
            // No newline (index -1) or a newline at index 0 leaves the output untouched.
            if (firstLineEnd > 0) {
                if (firstLineEnd == resultDump.length() - 1) {
                    resultDump = "";
                } else {
                    resultDump = resultDump.substring(firstLineEnd + 1);
                }
            }
        }

        if (resultDump != null && resultDump.startsWith(RemoteDeployConstants.SSH_CHDIR_FAILED)) {
            int firstLineEnd = resultDump.indexOf("\n");
            // Without a newline indexOf gives -1 and substring(0) keeps the whole text.
            resultDump = resultDump.substring(firstLineEnd + 1);
        }

        // Masking runs on the cleaned output; a null or empty sensitive string leaves it as is.
        if (securitySensitiveStdout) {
            resultDump = hideSensitiveString(resultDump, sensitiveString);
        }

        return resultDump;
    }

    /**
     * LITERAL makes the password match as plain text, so "a.b" masks only "a.b" and not "axb".
     * Every match becomes six asterisks whatever its length; a null source, or a null or empty
     * sensitive string, returns the source unchanged.
     */
    private String hideSensitiveString(String source, String sensitiveString) {
        if (source != null && sensitiveString != null && !sensitiveString.isEmpty()) {
            Pattern pattern = Pattern.compile(sensitiveString, Pattern.LITERAL);
            source = pattern.matcher(source).replaceAll("******");
        }
        return source;
    }

    /**
     * Polls the session until the exit status arrives after end of output, or until, after end of
     * output, the connection is found dead or the stop listener fired, in which case the status
     * may be null; running out of time returns null. Stdout passes through a 1024-byte buffer
     * copied to the capture each time it fills and once more at the end, while each chunk is
     * logged on arrival.
     */
    private Integer waitForCompletion(
            Session session,
            Connection connection,
            int timeout,
            @Nullable StringWriter stdoutCapture,
            @Nullable Logger logger,
            @Nullable StopListener stopListener,
            @Nullable String sensitiveString
    ) throws IOException, InterruptedException {
        int bufferOffset = 0;
        byte[] buffer = new byte[1024];

        long waitStart = System.currentTimeMillis();
        long spent = 0;

        boolean isEof = false;
        boolean isConnectionDead = false;
        boolean wasClosedOnStop = false;

        int conditions;

        InputStream stdout = session.getStdout();

        // The limit is in milliseconds; spent is updated only after the end-of-output check, so
        // the loop can overrun by one wait period and one poll sleep.
        while (spent < timeout) {
            // A stop closes the session once; the loop keeps running afterwards so output already
            // read is still returned.
            if (!wasClosedOnStop && stopListener != null && stopListener.isStopped()) {
                wasClosedOnStop = true;
                try {
                    session.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            if (!isEof) {
                // Waits at most TIMEOUT_SESSION_WAIT for output or end of stream; a result with
                // the TIMEOUT bit means neither arrived and nothing is read this round.
                conditions = session.waitForCondition(
                        ChannelCondition.STDOUT_DATA | ChannelCondition.EOF,
                        RemoteDeployConstants.TIMEOUT_SESSION_WAIT
                );
                if ((conditions & ChannelCondition.TIMEOUT) == 0) {
                    if ((conditions & ChannelCondition.EOF) != 0) {
                        isEof = true;
                    }
                    if ((conditions & ChannelCondition.STDOUT_DATA) != 0) {
                        while (stdout.available() > 0) {
                            // Reads never exceed the space left in the buffer, so bufferOffset
                            // stays between 0 and 1024. Example: 1500 bytes available at offset 0
                            // gives a 1024-byte read, a flush and a reset, then a 476-byte read.
                            int readLength = Math.min(stdout.available(), buffer.length - bufferOffset);
                            int readResult = stdout.read(buffer, bufferOffset, readLength);
                            if (readResult == -1) {
                                isEof = true;
                            } else {
                                if (null != stdoutCapture) {
                                    // Logging decodes and trims only this chunk; the capture
                                    // receives the raw bytes later when the buffer is flushed.
                                    String text = new String(buffer, bufferOffset, readResult, StandardCharsets.UTF_8).trim();
                                    if (!text.isEmpty() && logger != null) {
                                        if (text.contains(PASSWORD_EXPIRED)) {
                                            stdoutCapture.write(text);
                                        }
                                        logger.info(LangRemoteDeploy.get(
                                                "service.ssh.cmd.in.dump",
                                                hideSensitiveString(text, sensitiveString)
                                        ));
                                    }
                                }
                                bufferOffset += readResult;
                            }
                            // A full buffer is moved to the capture and reused from its start.
                            if (bufferOffset == buffer.length) {
                                if (null != stdoutCapture) {
                                    String text = new String(buffer, 0, bufferOffset, StandardCharsets.UTF_8);
                                    stdoutCapture.write(text);
                                }
                                bufferOffset = 0;
                            }
                        }
                    }
                }
            }

            // End of output can come before the exit status, so the status is polled every
            // CONNECTION_POLL_RATE ms; a dead connection or a stop ends the wait with whatever
            // status there is.
            if (isEof) {
                Integer exitCode = session.getExitStatus();
                if (exitCode == null && !isConnectionDead && !wasClosedOnStop) {
                    Thread.sleep(CONNECTION_POLL_RATE);
                } else {
                    if (bufferOffset > 0) {
                        if (null != stdoutCapture) {
                            String text = new String(buffer, 0, bufferOffset, StandardCharsets.UTF_8);
                            stdoutCapture.write(text);
                        }
                    }
                    return exitCode;
                }
            }

            // Measured after any poll sleep, so sleeps count toward the limit.
            spent = System.currentTimeMillis() - waitStart;

            try {
                // An ignore packet has no effect on the server; a failure whose message contains
                // GANYMED_LIB_CLOSED marks the connection dead so the wait ends after end of
                // output, while other failures are only printed.
                connection.sendIgnorePacket();
            } catch (IOException e) {
                String msg = e.getMessage();
                if (msg != null && msg.contains(RemoteDeployConstants.GANYMED_LIB_CLOSED)) {
                    isConnectionDead = true;
                }
                e.printStackTrace();
            }

        }

        // Time ran out; execCmd turns this null into the timeout exit code.
        return null;
    }

    private ExecuteRequest.SUDO_MODE detectSudoMode(ExecuteRequest.Builder builder) throws IOException, InterruptedException {
        ExecuteRequest.SUDO_MODE sudoMode;
        ExecuteResponse out;
        // Probes run with the builder reset and without sudo wrapping, so they test sudo directly.
        ExecuteRequest request = builder.reset().setMaxExecTimeout(RemoteDeployConstants.MAX_COMMAND_EXECUTION_TIMEOUT).setSudoMode(ExecuteRequest.SUDO_MODE.SKIP).build(SUDO_N_TRUE_COMMAND);
        out = execCmd(request);
        int exitCode = out.getExitCode();
        if (exitCode == SUDO_WITH_PASSWORD_EXIT_CODE) {
            sudoMode = ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD;
        } else if (exitCode == SUDO_WITHOUT_PASSWORD_EXIT_CODE) {
            sudoMode = ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD;
        } else {
            // Counts "Defaults" lines from a non-interactive sudo -l: with none it runs sudo -l,
            // otherwise sudo -l -n. If sudo is missing, grep -c prints 0 for the empty input, the
            // test passes and sudo -l fails with 127.
            String suCommand = "[ $(sudo -l -n 2>/dev/null | grep \"Defaults\" -c) -eq 0 ] && sudo -l || sudo -l -n";
            request = builder.reset().setMaxExecTimeout(RemoteDeployConstants.MAX_COMMAND_EXECUTION_TIMEOUT).setSudoMode(ExecuteRequest.SUDO_MODE.SKIP).build(suCommand);
            out = execCmd(request);
            String outText = out.getResult();
            // 127 means sudo is absent, so commands run without it; output saying a password is
            // required gives sudo with password; anything else, including no output, gives sudo
            // without password.
            if (out.getExitCode() == COMMAND_NOT_FOUND) {
                sudoMode = ExecuteRequest.SUDO_MODE.SKIP;
            } else if (outText != null && outText.toLowerCase().contains(SUDO_PASSWORD_IS_REQUIRED)) {
                sudoMode = ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD;
            } else {
                sudoMode = ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD;
            }
        }
        return sudoMode;
    }

    private boolean isBashSupported(ExecuteRequest.Builder builder) throws IOException, InterruptedException {
        ExecuteResponse out;
        // which exits 0 when bash is on the PATH; the result comes from isSuccess, which also
        // accepts the request's extra success codes.
        final String suCommand = "which bash";
        ExecuteRequest request = builder.reset().setMaxExecTimeout(RemoteDeployConstants.MAX_COMMAND_EXECUTION_TIMEOUT).setSudoMode(ExecuteRequest.SUDO_MODE.SKIP).build(suCommand);
        out = execCmd(request);
        return out.isSuccess();
    }

    private static String escapeSingleQuote(String input) {
        // Example: it's becomes it'\''s: the quote ends the single-quoted text, an escaped quote
        // follows, and new single-quoted text opens. The double backslash in the replacement
        // yields one literal backslash.
        return input.replaceAll("'", "'\\\\''");
    }

    /**
     * Exact, case-sensitive match against the list from the last username/password login on this
     * instance; a null list means no method is possible.
     */
    private boolean methodPossible(String methodName) {
        if (remainingMethods == null) {
            return false;
        }
        for (String remainingMethod : remainingMethods) {
            if (remainingMethod.compareTo(methodName) == 0) {
                return true;
            }
        }
        return false;
    }
}
