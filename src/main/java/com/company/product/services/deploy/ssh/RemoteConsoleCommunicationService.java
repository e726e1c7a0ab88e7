/*
 * Declares the SSH operations that deploy code uses, on top of the ch.ethz.ssh2 Connection type:
 * opening or probing a connection, preparing command builders, running commands, and moving files
 * or text in either direction. connectToSsh turns a ConnectRequest into a Connection. The upload,
 * download and execute requests each carry such a Connection, so a caller connects first and then
 * passes that Connection along. The failures each step can report are fixed only by its throws
 * clause.
 */
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.Connection;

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

import java.io.IOException;
import java.io.OutputStream;

public interface RemoteConsoleCommunicationService {

    Connection connectToSsh(ConnectRequest request) throws InterruptedException, InvalidCredentialsException, TimeoutException, SshCommunicationServiceException, AuthenticationMethodFailed;

    /**
     * Takes the same ConnectRequest as connectToSsh but answers with a boolean instead of
     * returning a Connection.
     */
    boolean isSshEnabled(ConnectRequest request) throws InterruptedException, TimeoutException;

    void configureBuilder(SshConnectionInfo sshConnectionInfo, ExecuteRequest.Builder builder) throws IOException, InterruptedException;

    /**
     * Overload of the two-argument form with an added forUpload flag.
     */
    void configureBuilder(SshConnectionInfo sshConnectionInfo, ExecuteRequest.Builder builder, boolean forUpload) throws IOException, InterruptedException;

    void uploadFile(UploadRequest request) throws IOException;

    void uploadStream(UploadStreamRequest request) throws IOException;

    void downloadFile(DownloadRequest request) throws IOException;

    /**
     * Takes the same DownloadRequest as downloadFile but returns a String instead of nothing.
     */
    String downloadText(DownloadRequest request) throws IOException;

    ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException;

    int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) throws IOException;

}
