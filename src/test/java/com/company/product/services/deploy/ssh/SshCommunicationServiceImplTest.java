/*
 * Tests the SSH service against loopback sshd ports, covering login by password, key and
 * keyboard-interactive, a wrong password and a closed port, reaching root through the sudo mode
 * the service detects, keeping the sudo password out of process command lines, logs and results,
 * stop listeners on commands and uploads, and file and stream transfers. Most tests open a
 * Connection with connectToSsh, build ExecuteRequest objects from a builder bound to that
 * connection, and close the connection in finally. Where sudo matters, configureBuilder fills the
 * builder from the connection info before the request is built.
 */
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.Connection;

import com.company.product.LoopbackHosts;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.utils.command.SshCommandExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SshCommunicationServiceImplTest {

    private final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
            LoggerFactory.getLogger("ssh"), LoggerFactory.getLogger("ssh.dump"));

    /**
     * Every test builds its target here, so connects to a closed port give up after two retries
     * 100 apart.
     */
    static SshConnectionInfo info(int port, EntranceCredentials credentials) {
        return new SshConnectionInfo(LoopbackHosts.HOST, port, SshConnectionInfo.TARGET_OS.LINUX, credentials)
                .setRetryCount(2).setRetryDelay(100);
    }

    /**
     * Returns the trimmed output of whoami. With sudo false, SUDO_MODE.SKIP runs it as the login
     * user. With sudo true, the mode set by configureBuilder applies, which the sudo test expects
     * to reach root.
     */
    private String whoAmI(SshConnectionInfo info, boolean sudo) throws Exception {
        Connection connection = ssh.connectToSsh(new ConnectRequest(info));
        try {
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(info, builder);
            ExecuteRequest request = sudo ? builder.reset().build("whoami") : builder.reset().setSudoMode(ExecuteRequest.SUDO_MODE.SKIP).build("whoami");
            return new SshCommandExecutor(ssh).execCmd(request).getResult().trim();
        } finally {
            // The connection is closed even when the command fails, so sessions do not pile up on
            // the server across tests.
            connection.close();
        }
    }

    @Test
    void connectsWithPasswordKeyAndKeyboardInteractive() throws Exception {
        assertEquals(LoopbackHosts.SUDO_USER, whoAmI(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD)), false));
        // The private key is passed as text read from LoopbackHosts.STATE/ssh/id_rsa.
        String key = Files.readString(Path.of(LoopbackHosts.STATE, "ssh", "id_rsa"));
        assertEquals(LoopbackHosts.ADMIN_USER, whoAmI(info(LoopbackHosts.SSH_PORT,
                new LinuxPkiCredentials(key, LoopbackHosts.ADMIN_USER)), false));
        // SSH_KBD_PORT is a second server where the same username and password have to succeed
        // through keyboard-interactive login.
        assertEquals(LoopbackHosts.SUDO_USER, whoAmI(info(LoopbackHosts.SSH_KBD_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD)), false));
    }

    @Test
    void refusesWrongPasswordAndTimesOutWhereNothingListens() throws Exception {
        assertThrows(InvalidCredentialsException.class, () -> ssh.connectToSsh(new ConnectRequest(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, "wrong")))));
        // After the refused login, no ESTABLISHED connection to the port may remain, so a failed
        // connect must close its socket.
        assertEquals(0, establishedConnectionsTo(LoopbackHosts.SSH_PORT));
        // Nothing listens on port 1, and the service reports that as TimeoutException.
        SshConnectionInfo closed = info(1, new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD));
        assertThrows(TimeoutException.class, () -> ssh.connectToSsh(new ConnectRequest(closed)));
        assertFalse(ssh.isSshEnabled(new ConnectRequest(closed)));
        // This answers true with null credentials, so isSshEnabled needs no login to decide.
        assertTrue(ssh.isSshEnabled(new ConnectRequest(info(LoopbackHosts.SSH_PORT, null))));
    }

    @Test
    void detectedSudoModeReachesRootWithAndWithoutPassword() throws Exception {
        // Both accounts must end up as root through the detected sudo mode, whether or not that
        // mode has to supply a password.
        assertEquals("root", whoAmI(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD)), true));
        assertEquals("root", whoAmI(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.ADMIN_USER, LoopbackHosts.PASSWORD)), true));
    }

    /** this machine's TCP connections to the port in the ESTABLISHED state (Java's sockets are IPv6 ones) */
    private static long establishedConnectionsTo(int port) throws IOException {
        long count = 0;
        // The header line's third field is "rem_address", which never matches, so it adds nothing
        // to the count.
        for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : Files.readAllLines(Path.of(table))) {
                // Field 2 is the remote address as hex "IP:PORT" and field 3 is the state, where
                // 01 means ESTABLISHED. Port 2222 is formatted as ":08AE", so the count is this
                // machine's outgoing connections to that port.
                String[] fields = line.trim().split("\\s+");
                count += fields[2].endsWith(String.format(":%04X", port)) && "01".equals(fields[3]) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    void sudoPasswordStaysOffCommandLinesLogsAndResults() throws Exception {
        StringBuilder logged = new StringBuilder();
        // The proxy records the arguments of every logger call. It answers true to the boolean
        // level checks, so every level counts as enabled and nothing goes unlogged, and it returns
        // null for the void logging methods.
        Logger logger = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Logger.class}, (proxy, method, args) -> {
            logged.append(args == null ? "" : Arrays.toString(args));
            return method.getReturnType() == boolean.class ? true : null;
        });
        // The same recording proxy serves as both loggers, so the password check covers both.
        RemoteConsoleCommunicationService service = new SshCommunicationServiceImpl(logger, logger);
        SshConnectionInfo info = info(LoopbackHosts.SSH_PORT, new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD));
        Connection connection = service.connectToSsh(new ConnectRequest(info));
        try {
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            service.configureBuilder(info, builder);
            String encoded = Base64.getEncoder().encodeToString(LoopbackHosts.PASSWORD.getBytes(StandardCharsets.UTF_8));
            // The password is sent base64-encoded so the command text never contains it. The shell
            // decodes it and prints it twice, and sleep 2 keeps the command running while /proc is
            // scanned.
            ExecuteRequest request = builder.reset().build("p=$(echo " + encoded + " | base64 -d); echo \"$(whoami) $p $p\"; sleep 2");
            // The command runs on the common pool so this thread can scan processes meanwhile.
            // Checked exceptions are wrapped, and running.get() reports them as
            // ExecutionException.
            CompletableFuture<ExecuteResponse> running = CompletableFuture.supplyAsync(() -> {
                try {
                    return service.execCmd(request);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
            boolean onACommandLine = false;
            // The loop rereads the cmdline of every numeric /proc entry until the command ends, so
            // any process started for it, sudo included, is checked. An IOException means the
            // process exited mid-read and is ignored.
            while (!running.isDone()) {
                try (Stream<Path> processes = Files.list(Path.of("/proc"))) {
                    for (Path process : processes.filter(path -> path.getFileName().toString().matches("\\d+")).toList()) {
                        try {
                            onACommandLine |= new String(Files.readAllBytes(process.resolve("cmdline")), StandardCharsets.UTF_8).contains(LoopbackHosts.PASSWORD);
                        } catch (IOException ended) {
                        }
                    }
                }
            }
            assertFalse(onACommandLine);
            // whoami ran as root, and both printed copies of the password come back masked.
            assertEquals("root ****** ******", running.get().getResult().trim());
            // Command output did reach the log, so the absence of the password below is
            // meaningful.
            assertTrue(logged.indexOf("root") >= 0);
            assertFalse(logged.toString().contains(LoopbackHosts.PASSWORD), logged.toString());
        } finally {
            connection.close();
        }
    }

    @Test
    void commandsEndWhenStoppedAndBlankOutputGivesTheDefaultNumber() throws Exception {
        Connection connection = ssh.connectToSsh(new ConnectRequest(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD))));
        try {
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection).setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
            // echo prints only a newline, so both parsers fall back to the given default, 7.
            ExecuteResponse blank = ssh.execCmd(builder.build("echo"));
            assertEquals(7, blank.getIntResult(7));
            assertEquals(7L, blank.getLongResult(7L));

            // The stop listener turns true after one second while the exec timeout is 60 seconds.
            // Ending within the 15-second guard with a failure response therefore shows the
            // listener stopped sleep 30.
            long stopAt = System.currentTimeMillis() + 1000;
            ExecuteRequest request = builder.setMaxExecTimeout(60_000).setStopListener(() -> System.currentTimeMillis() > stopAt).build("sleep 30");
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(15), () -> ssh.execCmd(request)).isFailure());
        } finally {
            connection.close();
        }
    }

    @Test
    void uploadsAndDownloads(@TempDir Path dir) throws Exception {
        File source = dir.resolve("upload.txt").toFile();
        Files.writeString(source.toPath(), "from a file");
        String remote = "/tmp/nkv-ssh-test-" + System.nanoTime();
        Connection connection = ssh.connectToSsh(new ConnectRequest(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD))));
        try {
            // Runs as the login user; the nanoTime suffix keeps the remote folder unique.
            ssh.execCmd(new ExecuteRequest.Builder().setConnection(connection).setSudoMode(ExecuteRequest.SUDO_MODE.SKIP).build("mkdir " + remote));
            // The uploaded file keeps its local name, upload.txt, as the later download path
            // shows.
            ssh.uploadFile(new UploadRequest().setConnection(connection).setSourceFile(source).setUploadPath(remote));
            ssh.uploadStream(new UploadStreamRequest().setConnection(connection).setUploadPath(remote).setFileName("stream.txt")
                    .setStream(new ByteArrayInputStream("from a stream".getBytes(StandardCharsets.UTF_8))));
            // A SequenceInputStream hands its bytes back in separate reads, one per inner stream,
            // so this passes only if the upload reads to end of stream rather than stopping after
            // the first partial read.
            ssh.uploadStream(new UploadStreamRequest().setConnection(connection).setUploadPath(remote).setFileName("sequence.txt")
                    .setStream(new SequenceInputStream(new ByteArrayInputStream("from a ".getBytes(StandardCharsets.UTF_8)),
                            new ByteArrayInputStream("sequence".getBytes(StandardCharsets.UTF_8)))));
            assertEquals("from a sequence", ssh.downloadText(new DownloadRequest().setConnection(connection).setRemotePath(remote + "/sequence.txt")));

            File target = dir.resolve("download.txt").toFile();
            ssh.downloadFile(new DownloadRequest().setConnection(connection).setRemotePath(remote + "/upload.txt").setTargetFile(target));
            assertEquals("from a file", Files.readString(target.toPath()));
            assertEquals("from a stream", ssh.downloadText(new DownloadRequest().setConnection(connection).setRemotePath(remote + "/stream.txt")));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // 11 is the byte length of "from a file".
            assertEquals(11, ssh.downloadFileToOutputStream(new DownloadRequest().setConnection(connection).setRemotePath(remote + "/upload.txt"), out));
            assertEquals("from a file", out.toString(StandardCharsets.UTF_8));
        } finally {
            connection.close();
        }
    }

    @Test
    void uploadStopsAfterTheBlockWhereAStopIsAsked(@TempDir Path dir) throws Exception {
        File source = dir.resolve("large.bin").toFile();
        // 4 MiB of zeros, so the upload takes more than one block.
        Files.write(source.toPath(), new byte[4 * 1024 * 1024]);
        AtomicInteger checks = new AtomicInteger();
        // isStopped is false on the first check and true from the second on, so the upload must
        // end with InterruptedIOException. The 20-second guard fails the test if the stop is
        // ignored.
        ProgressListener stopAfterFirstBlock = new ProgressListener() {
            @Override
            public void report(int percent) {
            }

            @Override
            public boolean isStopped() {
                return checks.incrementAndGet() > 1;
            }
        };
        Connection connection = ssh.connectToSsh(new ConnectRequest(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD))));
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(InterruptedIOException.class, () -> ssh.uploadFile(
                    new UploadRequest().setConnection(connection).setSourceFile(source).setUploadPath("/tmp").setProgressListener(stopAfterFirstBlock))));
        } finally {
            connection.close();
        }
    }
}
