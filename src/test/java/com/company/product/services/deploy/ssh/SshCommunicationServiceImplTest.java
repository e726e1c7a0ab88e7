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
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.utils.command.SshCommandExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SshCommunicationServiceImplTest {

    private final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(
            LoggerFactory.getLogger("ssh"), LoggerFactory.getLogger("ssh.dump"));

    static SshConnectionInfo info(int port, EntranceCredentials credentials) {
        return new SshConnectionInfo(LoopbackHosts.HOST, port, SshConnectionInfo.TARGET_OS.LINUX, credentials)
                .setRetryCount(2).setRetryDelay(100);
    }

    private String whoAmI(SshConnectionInfo info, boolean sudo) throws Exception {
        Connection connection = ssh.connectToSsh(new ConnectRequest(info));
        try {
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(info, builder);
            ExecuteRequest request = sudo ? builder.reset().build("whoami") : builder.reset().setSudoMode(ExecuteRequest.SUDO_MODE.SKIP).build("whoami");
            return new SshCommandExecutor(ssh).execCmd(request).getResult().trim();
        } finally {
            connection.close();
        }
    }

    @Test
    void connectsWithPasswordKeyAndKeyboardInteractive() throws Exception {
        assertEquals(LoopbackHosts.SUDO_USER, whoAmI(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD)), false));
        String key = Files.readString(Path.of(LoopbackHosts.STATE, "ssh", "id_rsa"));
        assertEquals(LoopbackHosts.ADMIN_USER, whoAmI(info(LoopbackHosts.SSH_PORT,
                new LinuxPkiCredentials(key, LoopbackHosts.ADMIN_USER)), false));
        assertEquals(LoopbackHosts.SUDO_USER, whoAmI(info(LoopbackHosts.SSH_KBD_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD)), false));
    }

    @Test
    void refusesWrongPasswordAndTimesOutWhereNothingListens() throws Exception {
        assertThrows(InvalidCredentialsException.class, () -> ssh.connectToSsh(new ConnectRequest(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, "wrong")))));
        SshConnectionInfo closed = info(1, new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD));
        assertThrows(TimeoutException.class, () -> ssh.connectToSsh(new ConnectRequest(closed)));
        assertFalse(ssh.isSshEnabled(new ConnectRequest(closed)));
        assertTrue(ssh.isSshEnabled(new ConnectRequest(info(LoopbackHosts.SSH_PORT, null))));
    }

    @Test
    void detectedSudoModeReachesRootWithAndWithoutPassword() throws Exception {
        assertEquals("root", whoAmI(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD)), true));
        assertEquals("root", whoAmI(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.ADMIN_USER, LoopbackHosts.PASSWORD)), true));
    }

    @Test
    void uploadsAndDownloads(@TempDir Path dir) throws Exception {
        File source = dir.resolve("upload.txt").toFile();
        Files.writeString(source.toPath(), "from a file");
        String remote = "/tmp/nkv-ssh-test-" + System.nanoTime();
        Connection connection = ssh.connectToSsh(new ConnectRequest(info(LoopbackHosts.SSH_PORT,
                new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD))));
        try {
            ssh.execCmd(new ExecuteRequest.Builder().setConnection(connection).setSudoMode(ExecuteRequest.SUDO_MODE.SKIP).build("mkdir " + remote));
            ssh.uploadFile(new UploadRequest().setConnection(connection).setSourceFile(source).setUploadPath(remote));
            ssh.uploadStream(new UploadStreamRequest().setConnection(connection).setUploadPath(remote).setFileName("stream.txt")
                    .setStream(new ByteArrayInputStream("from a stream".getBytes(StandardCharsets.UTF_8))));

            File target = dir.resolve("download.txt").toFile();
            ssh.downloadFile(new DownloadRequest().setConnection(connection).setRemotePath(remote + "/upload.txt").setTargetFile(target));
            assertEquals("from a file", Files.readString(target.toPath()));
            assertEquals("from a stream", ssh.downloadText(new DownloadRequest().setConnection(connection).setRemotePath(remote + "/stream.txt")));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertEquals(11, ssh.downloadFileToOutputStream(new DownloadRequest().setConnection(connection).setRemotePath(remote + "/upload.txt"), out));
            assertEquals("from a file", out.toString(StandardCharsets.UTF_8));
        } finally {
            connection.close();
        }
    }

    @Test
    void uploadStopsAfterTheBlockWhereAStopIsAsked(@TempDir Path dir) throws Exception {
        File source = dir.resolve("large.bin").toFile();
        Files.write(source.toPath(), new byte[4 * 1024 * 1024]);
        AtomicInteger checks = new AtomicInteger();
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
