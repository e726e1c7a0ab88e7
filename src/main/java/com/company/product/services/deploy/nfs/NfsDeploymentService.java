/*
 * Declares four NFS deployment operations: opening a new file as a writable stream, deleting a
 * file, uploading a stream's content and creating a folder. Each one reports failure as
 * NfsDeploymentServiceException.
 */
package com.company.product.services.deploy.nfs;

import com.company.product.services.deploy.nfs.call.CreateFileRequest;
import com.company.product.services.deploy.nfs.call.CreateFolderRequest;
import com.company.product.services.deploy.nfs.call.DeleteFileRequest;
import com.company.product.services.deploy.nfs.call.UploadFileRequest;

import java.io.OutputStream;

public interface NfsDeploymentService {
    /**
     * The returned stream is left open, so the caller writes into it and must close it.
     */
    OutputStream createFile(CreateFileRequest request) throws NfsDeploymentServiceException;

    void deleteFile(DeleteFileRequest request) throws NfsDeploymentServiceException;

    void uploadFile(UploadFileRequest request) throws NfsDeploymentServiceException;

    void createFolder(CreateFolderRequest request) throws NfsDeploymentServiceException;
}
