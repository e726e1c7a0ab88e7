package com.company.product.services.deploy.nfs;

import com.company.product.services.deploy.nfs.call.CreateFileRequest;
import com.company.product.services.deploy.nfs.call.CreateFolderRequest;
import com.company.product.services.deploy.nfs.call.DeleteFileRequest;
import com.company.product.services.deploy.nfs.call.UploadFileRequest;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.StreamUtils;
import com.sun.xfile.XFile;
import com.sun.xfile.XFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NfsDeploymentServiceImpl implements NfsDeploymentService {

    private static final String NFS_PREFIX = "nfs://";

    @Override
    public OutputStream createFile(CreateFileRequest request) throws NfsDeploymentServiceException {
        try {
            // The stream is returned unclosed and unbuffered, so closing it is the caller's job.
            return new XFileOutputStream(this.constructPath(request.getPath()));
        } catch (Throwable t) {
            throw new NfsDeploymentServiceException(t);
        }
    }

    @Override
    public void deleteFile(DeleteFileRequest request) throws NfsDeploymentServiceException {
        try {
            XFile xFile = new XFile(this.constructPath(request.getPath()));

            // A missing path or a directory is skipped without error. Only a failed delete of an
            // existing file raises an IOException, which the catch below then wraps.
            if (xFile.exists() && xFile.isFile() && !xFile.delete()) {
                throw new IOException(LangRemoteDeploy.get("service.nfs.delete.failed", request.getPath()));
            }
        } catch (Throwable t) {
            throw new NfsDeploymentServiceException(t);
        }
    }

    @Override
    public void uploadFile(UploadFileRequest request) throws NfsDeploymentServiceException {
        // Try-with-resources closes the input first and then the output, and closing the
        // BufferedOutputStream flushes its buffer. This happens even when the copy throws.
        try (OutputStream out = new BufferedOutputStream(new XFileOutputStream(this.constructPath(request.getPath())));
                InputStream in = request.getInputStream()) {
            StreamUtils.copyStream(in, out);
        } catch (Throwable t) {
            throw new NfsDeploymentServiceException(t);
        }
    }

    @Override
    public void createFolder(CreateFolderRequest request) throws NfsDeploymentServiceException {
        try {
            XFile xFile = new XFile(this.constructPath(request.getPath()));

            // mkdirs also creates any missing parent folders, and its boolean result is not
            // checked here.
            xFile.mkdirs();
        } catch (Throwable t) {
            throw new NfsDeploymentServiceException(t);
        }
    }

    private String constructPath(String path) {
        if (path != null && !path.startsWith(NFS_PREFIX)) {
            path = NFS_PREFIX + path;
        }
        return path;
    }

}
