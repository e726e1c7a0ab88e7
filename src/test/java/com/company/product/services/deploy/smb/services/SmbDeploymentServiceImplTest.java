/*
 * Tests the SMB deployment service against a Samba host on loopback whose C$ share maps to
 * LoopbackHosts.SMB_ROOT, so results are checked through java.nio.file on the local side. Each
 * instance works in its own nanoTime-named folder under the share, and the tests that create it
 * delete it again through the service. The tests cover probing a list of hosts, existence and
 * emptiness checks, free space, writing and reading files in several forms, deleting several paths
 * in one request, and a created file whose close must fail once its server connection has been
 * killed.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.LoopbackHosts;
import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.CheckConnectionResponse;
import com.company.product.services.deploy.smb.exception.SmbAuthenticationException;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SmbDeploymentServiceImpl against the loopback Samba host; its share C$ is a folder on this machine. */
class SmbDeploymentServiceImplTest {

    static final HostInfo HOST = new HostInfo(LoopbackHosts.HOST, LoopbackHosts.ADMIN_USER, LoopbackHosts.PASSWORD);
    /**
     * The trailing slash lets the tests append the folder name directly and get one path level
     * under the share.
     */
    private static final String SHARE = "smb://" + LoopbackHosts.HOST + "/C$/";

    private final SmbDeploymentService service = new SmbDeploymentServiceImpl();
    private final String folder = "smb-test-" + System.nanoTime();
    private final Path local = Path.of(LoopbackHosts.SMB_ROOT, folder);

    @Test
    void checkConnectionReturnsTheFirstHostThatAnswersOrWhyNoneDid() {
        CheckConnectionResponse ok = service.checkConnection(new CheckConnectionRequest(
                List.of("127.0.0.2", LoopbackHosts.HOST), LoopbackHosts.ADMIN_USER, LoopbackHosts.PASSWORD, null));
        assertEquals(LoopbackHosts.HOST, ok.getHost());
        assertNull(ok.getReason());

        // A bad password is reported as a reason in the response rather than thrown.
        CheckConnectionResponse wrong = service.checkConnection(new CheckConnectionRequest(
                List.of(LoopbackHosts.HOST), LoopbackHosts.ADMIN_USER, "wrong", null));
        assertEquals(CheckConnectionResponse.REASON.INVALID_CREDENTIAL, wrong.getReason());
        // The same bad credential on an ordinary call throws instead, with
        // SmbAuthenticationException kept as the cause.
        SmbDeploymentServiceException refused = assertThrows(SmbDeploymentServiceException.class, () -> service.checkFile(
                new CheckFileRequest(new HostInfo(LoopbackHosts.HOST, LoopbackHosts.ADMIN_USER, "wrong"), SHARE + folder)));
        assertInstanceOf(SmbAuthenticationException.class, refused.getCause());

        // When no host answers at all, the host is null and the reason is
        // INVALID_OS_CONFIGURATION, not a network error.
        CheckConnectionResponse none = service.checkConnection(new CheckConnectionRequest(
                List.of("127.0.0.2"), LoopbackHosts.ADMIN_USER, LoopbackHosts.PASSWORD, null));
        assertNull(none.getHost());
        assertEquals(CheckConnectionResponse.REASON.INVALID_OS_CONFIGURATION, none.getReason());
    }

    @Test
    void foldersAndFreeSpace() throws Exception {
        String path = SHARE + folder;
        // The share root itself counts as an existing folder.
        assertTrue(service.checkFolder(new CheckFolderRequest(HOST, SHARE)));
        assertFalse(service.checkFolder(new CheckFolderRequest(HOST, path)));
        service.createFolder(new CreateFolderRequest(HOST, path));
        // Creating an existing folder a second time must not throw.
        service.createFolder(new CreateFolderRequest(HOST, path));
        assertTrue(Files.isDirectory(local));
        assertTrue(service.checkFolder(new CheckFolderRequest(HOST, path)));
        // The folder counts as empty when fresh and as non-empty after a single zero-byte file, so
        // any entry makes it non-empty, whatever its size.
        assertTrue(service.checkEmptyFolder(new CheckFolderRequest(HOST, path)));

        service.createEmptyFile(new CreateFileRequest(HOST, path + "/empty.txt"));
        assertEquals(0, Files.size(local.resolve("empty.txt")));
        assertTrue(service.checkFile(new CheckFileRequest(HOST, path + "/empty.txt")));
        assertFalse(service.checkEmptyFolder(new CheckFolderRequest(HOST, path)));

        long free = service.getFreeSpace(new GetFreeSpaceRequest(HOST, path));
        long real = local.toFile().getUsableSpace();
        // Free space can change between the two readings, so the allowed gap is 1% of the real
        // value plus 64L<<20 = 67,108,864 bytes. For example, with 100 GiB usable the gap may be
        // about 1 GiB plus 64 MiB, and the message shows both numbers when the check fails.
        assertTrue(Math.abs(free - real) < real / 100 + (64L << 20), free + " vs " + real);

        service.createFolder(new CreateFolderRequest(HOST, path + "/inner"));
        // The folder still holds empty.txt and the subfolder inner, so this passes only if
        // deleteFolder removes non-empty content.
        service.deleteFolder(new DeleteFolderRequest(HOST, path));
        assertFalse(Files.exists(local));
    }

    @Test
    void filesAreWrittenReadAndDeleted() throws Exception {
        String path = SHARE + folder;
        service.createFolder(new CreateFolderRequest(HOST, path));
        // The written text reaches the share only when the stream is closed at the end of the try
        // block.
        try (OutputStream out = service.createFile(new CreateFileRequest(HOST, path + "/created.txt"))) {
            out.write("created\n".getBytes(StandardCharsets.UTF_8));
        }
        service.uploadFile(new UploadFileRequest(HOST, path + "/stream.bin", new ByteArrayInputStream(new byte[]{0, 1, 2, (byte) 255})));
        service.uploadFile(new UploadFileRequest(HOST, path + "/text.txt", "line one\nline two", null));
        assertEquals("created\n", Files.readString(local.resolve("created.txt")));
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, Files.readAllBytes(local.resolve("stream.bin")));

        // downloadFile takes several paths and returns one string per path, in request order. The
        // text expected for text.txt ends with a newline that the uploaded string lacked.
        assertArrayEquals(new String[]{"created\n", "line one\nline two\n"},
                service.downloadFile(new DownloadFileRequest(HOST, path + "/created.txt", path + "/text.txt")));
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, service.downloadFileAsByteArray(new DownloadFileRequest(HOST, path + "/stream.bin")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The return value is the number of bytes copied, 4 for the four-byte stream.bin.
        assertEquals(4, service.downloadFileToOutputStream(new DownloadFileRequest(HOST, path + "/stream.bin"), out));
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, out.toByteArray());
        // The byte-array form refuses a request that names more than one path.
        assertThrows(SmbDeploymentServiceException.class, () -> service.downloadFileAsByteArray(
                new DownloadFileRequest(HOST, path + "/stream.bin", path + "/text.txt")));

        // The missing file in the middle does not stop the later delete: text.txt is gone
        // afterwards, and stream.bin, which was not listed, stays.
        service.deleteFile(new DeleteFileRequest(HOST, path + "/created.txt", path + "/missing.txt", path + "/text.txt"));
        assertFalse(Files.exists(local.resolve("created.txt")));
        assertFalse(Files.exists(local.resolve("text.txt")));
        assertTrue(Files.exists(local.resolve("stream.bin")));
        service.deleteFolder(new DeleteFolderRequest(HOST, path));
    }

    /**
     * Lists running smbd processes by command path. Processes whose command cannot be read count
     * as "" and are left out.
     */
    private static Set<ProcessHandle> smbdProcesses() {
        return ProcessHandle.allProcesses().filter(process -> process.info().command().orElse("").endsWith("/smbd")).collect(Collectors.toSet());
    }

    @Test
    void closingACreatedFileFailsWhenItsDataCannotBeWritten() throws Exception {
        service.createFolder(new CreateFolderRequest(HOST, SHARE + folder));
        // The snapshot is taken before createFile, so any smbd process that appears afterwards is
        // one serving the test's connection.
        Set<ProcessHandle> before = smbdProcesses();
        OutputStream out = service.createFile(new CreateFileRequest(HOST, SHARE + folder + "/lost.txt"));
        // The write returns without error, and the failure is only expected at close.
        out.write("buffered until closed".getBytes(StandardCharsets.UTF_8));
        // the connection drops: smbd serves each connection in a process of its own
        for (ProcessHandle connection : smbdProcesses()) {
            if (!before.contains(connection)) {
                connection.destroyForcibly();
                // Waiting for exit makes sure the connection is gone before close is tried.
                connection.onExit().get();
            }
        }
        // close must report the lost data as an IOException rather than return normally.
        assertThrows(IOException.class, out::close);
        service.deleteFolder(new DeleteFolderRequest(HOST, SHARE + folder));
    }
}
