package com.company.product.services.deploy.smb.services;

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

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * Every method except checkConnection reports failure as SmbDeploymentServiceException.
 */
public interface SmbDeploymentService {

  long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException;

  /**
   * Throws no checked exception, so the outcome has to be read from the response.
   */
  CheckConnectionResponse checkConnection(CheckConnectionRequest request);

  boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException;
  boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException;

  /**
   * The caller writes the file content through the returned stream.
   */
  OutputStream createFile(CreateFileRequest request) throws SmbDeploymentServiceException;

  /**
   * Creates an empty file on file path in request
   *
   * @param request request with file details
   * @throws SmbDeploymentServiceException if the file cannot be created
   */
  void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException;

  void deleteFile(DeleteFileRequest request) throws SmbDeploymentServiceException;
  void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException;
  String [] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException;
  <T> T downloadFileByHandler(DownloadFileRequest request, Function<InputStream, T> handler) throws SmbDeploymentServiceException;
  /**
   * Holds the whole file in memory. Use the handler or stream variants for large files.
   */
  byte[] downloadFileAsByteArray(DownloadFileRequest request) throws SmbDeploymentServiceException;

  /**
   * Download a file from device to given {@link OutputStream}
   * @param request the download file request
   * @param outputStream the {@link OutputStream} to save the file
   * @return the file length
   * @throws SmbDeploymentServiceException if the download fails
   */
  int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException;
  void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException;
  void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException;
  /**
   * Reuses CheckFolderRequest, so it targets the same folder that checkFolder would.
   */
  boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException;
}
