/*
 * Integration tests that send SSH and SMB jobs through a loopback HTTP proxy and check both
 * success and failure. The success test proves the traffic went through the proxy by counting
 * CONNECT lines for the target port in the proxy's log before and after each job. The failure test
 * points the proxy info at a port with no proxy, then digs the TimeoutException out of each cause
 * chain and checks that it carries that same proxy info and is marked as a proxy error. Both tests
 * need the loopback hosts to be running.
 */
package com.company.product.services.deploy.core;

import com.company.product.LoopbackHosts;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.exception.SmbException;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.ssh.exception.TimeoutException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SSH and SMB jobs through the loopback tinyproxy standing in for the proxy transporter. */
class ProxyTransporterTest {

    /**
     * The proxy's log under the loopback state folder; connectsTo reads the whole file on every
     * call.
     */
    private static final Path PROXY_LOG = Path.of(LoopbackHosts.STATE, "proxy", "tinyproxy.log");

    private final PackageDeploymentService service = new PackageDeploymentServiceImpl(
            LoggerFactory.getLogger("deploy"), LoggerFactory.getLogger("deploy.dump"));
    private final SmbDeploymentService smb = new SmbDeploymentServiceImpl();

    /**
     * Proxy info for the loopback host at the given port, with zero-filled 64- and 20-byte arrays
     * whose content these tests never check.
     */
    private static TransporterHostProxyInfoDto proxy(int port) {
        return new TransporterHostProxyInfoDto(LoopbackHosts.HOST, port, new byte[64], new byte[20], "proxy-uuid", false, null);
    }

    /**
     * The Linux SSH endpoint as the sudo user, reached through the given proxy.
     */
    private static EndpointInfo ssh(TransporterHostProxyInfoDto proxy) {
        return new EndpointInfo().setHostname(LoopbackHosts.HOST).setPort(LoopbackHosts.SSH_PORT)
                .setOs(PackageDeploymentService.OS.LINUX).setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setCredentials(new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD))
                .setTransporterHostProxyInfoDto(proxy);
    }

    /**
     * Counts the CONNECT lines that name the port; the tests compare counts taken before and after
     * a job, so lines left by earlier runs do not matter.
     */
    private static long connectsTo(int port) throws Exception {
        return Files.readAllLines(PROXY_LOG).stream().filter(line -> line.contains("CONNECT") && line.contains(":" + port)).count();
    }

    @Test
    void sshAndSmbGoThroughTheProxy() throws Exception {
        long sshBefore = connectsTo(LoopbackHosts.SSH_PORT);
        String version = service.detectOsVersion(new DetectOsVersionRequest().setEndpointInfo(ssh(proxy(LoopbackHosts.PROXY_PORT)))).getOsVersion();
        // The detected version must equal VERSION_ID in this machine's os-release, which holds
        // because the SSH host is this machine.
        assertTrue(Files.readString(Path.of("/etc/os-release")).contains("VERSION_ID=\"" + version + "\""), version);
        assertTrue(connectsTo(LoopbackHosts.SSH_PORT) > sshBefore);

        // 445 is the SMB port; the connection check, upload, download and delete below must open
        // at least three tunnels between them.
        long smbBefore = connectsTo(445);
        assertEquals(LoopbackHosts.HOST, smb.checkConnection(new CheckConnectionRequest(List.of(LoopbackHosts.HOST),
                LoopbackHosts.ADMIN_USER, LoopbackHosts.PASSWORD, proxy(LoopbackHosts.PROXY_PORT))).getHost());
        HostInfo host = new HostInfo(LoopbackHosts.HOST, LoopbackHosts.ADMIN_USER, LoopbackHosts.PASSWORD, proxy(LoopbackHosts.PROXY_PORT));
        // nanoTime makes a new file name on each run, so a file left by an earlier run cannot
        // clash.
        String path = "smb://" + LoopbackHosts.HOST + "/C$/proxy-" + System.nanoTime() + ".txt";
        smb.uploadFile(new UploadFileRequest(host, path, "through the proxy", null));
        // The download returns the file's lines, and the single uploaded line comes back with a
        // trailing newline.
        assertArrayEquals(new String[]{"through the proxy\n"}, smb.downloadFile(new DownloadFileRequest(host, path)));
        smb.deleteFile(new DeleteFileRequest(host, path));
        assertTrue(connectsTo(445) >= smbBefore + 3);
    }

    @Test
    void proxyThatIsDownFailsWithItsInfo() {
        // The test relies on nothing listening on port 1 of the loopback host, so every connection
        // through this proxy fails.
        TransporterHostProxyInfoDto down = proxy(1);
        PackageDeploymentServiceException ssh = assertThrows(PackageDeploymentServiceException.class,
                () -> service.detectOsVersion(new DetectOsVersionRequest().setEndpointInfo(ssh(down))));
        // The TimeoutException must be third in the cause chain (index 2), so adding or removing a
        // wrapping layer in the SSH path breaks this line.
        TimeoutException sshTimeout = assertInstanceOf(TimeoutException.class, ExceptionUtils.getThrowableList(ssh).get(2));
        assertSame(down, sshTimeout.getTransporterHostProxyInfoDto());
        assertTrue(sshTimeout.isProxyError());

        SmbDeploymentServiceException smbFailure = assertThrows(SmbDeploymentServiceException.class, () -> smb.checkFile(
                new CheckFileRequest(new HostInfo(LoopbackHosts.HOST, LoopbackHosts.ADMIN_USER, LoopbackHosts.PASSWORD, down), "smb://x/C$/a")));
        // The SMB chain is checked step by step: the service exception, then the SmbException,
        // then the TimeoutException.
        SmbException smbException = assertInstanceOf(SmbException.class, smbFailure.getCause());
        TimeoutException smbTimeout = assertInstanceOf(TimeoutException.class, smbException.getCause());
        // assertSame, not equality: the exception must hold the very proxy object the request was
        // built with.
        assertSame(down, smbTimeout.getTransporterHostProxyInfoDto());
        assertTrue(smbTimeout.isProxyError());
    }
}
