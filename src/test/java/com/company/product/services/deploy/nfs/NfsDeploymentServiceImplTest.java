package com.company.product.services.deploy.nfs;

import com.company.product.LoopbackHosts;
import com.company.product.services.deploy.nfs.call.CreateFileRequest;
import com.company.product.services.deploy.nfs.call.CreateFolderRequest;
import com.company.product.services.deploy.nfs.call.DeleteFileRequest;
import com.company.product.services.deploy.nfs.call.UploadFileRequest;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** NfsDeploymentServiceImpl against the loopback nfs-ganesha export, whose folder is on this machine. */
class NfsDeploymentServiceImplTest {

    private final NfsDeploymentService service = new NfsDeploymentServiceImpl();
    /**
     * The nanoTime suffix keeps folders from this run or an earlier run from colliding, since the
     * top folder is left on the export afterwards.
     */
    private final String folder = "nfs-test-" + System.nanoTime();
    private final String url = LoopbackHosts.HOST + LoopbackHosts.NFS_EXPORT + "/" + folder;
    /**
     * The same folder seen through the local file system, which the assertions read directly.
     */
    private final Path local = Path.of(LoopbackHosts.NFS_EXPORT, folder);

    @Test
    void writesFilesInNestedFoldersAndDeletesThem() throws Exception {
        // the yanfs client's mkdir answers false even when it made the folder, so its mkdirs stops after the
        // first missing level: the levels are made one call each
        service.createFolder(new CreateFolderRequest(url));
        service.createFolder(new CreateFolderRequest(url + "/a"));
        service.createFolder(new CreateFolderRequest(url + "/a/b"));
        // This creates a folder that already exists, this time with the prefix, so it must neither
        // throw nor create a second tree.
        service.createFolder(new CreateFolderRequest("nfs://" + url + "/a/b"));
        assertTrue(Files.isDirectory(local.resolve("a/b")));

        service.uploadFile(new UploadFileRequest(url + "/a/b/uploaded.txt", new ByteArrayInputStream("uploaded".getBytes(StandardCharsets.UTF_8))));
        // The text is on disk only after try-with-resources closes the stream, which is why the
        // checks come after the block.
        try (OutputStream out = service.createFile(new CreateFileRequest("nfs://" + url + "/a/created.txt"))) {
            out.write("created".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("uploaded", Files.readString(local.resolve("a/b/uploaded.txt")));
        assertEquals("created", Files.readString(local.resolve("a/created.txt")));

        service.deleteFile(new DeleteFileRequest("nfs://" + url + "/a/b/uploaded.txt"));
        // Deleting a file that does not exist returns quietly.
        service.deleteFile(new DeleteFileRequest(url + "/a/missing.txt"));
        // deleteFile on a folder does not throw and leaves the folder in place, as the last
        // assertion checks.
        service.deleteFile(new DeleteFileRequest(url + "/a/b"));
        assertFalse(Files.exists(local.resolve("a/b/uploaded.txt")));
        assertTrue(Files.isDirectory(local.resolve("a/b")));
    }

    @Test
    void unreachableServerFails() {
        // A name under the reserved ".invalid" top-level domain never resolves, so the failure
        // comes from the network layer and not from the path.
        assertThrows(NfsDeploymentServiceException.class,
                () -> service.uploadFile(new UploadFileRequest("nkv-no-such-host.invalid/export/x.txt", new ByteArrayInputStream(new byte[1]))));
    }
}
