/*
 * Performs file operations on remote hosts over SMB2 using the smbj library. Most public methods
 * follow one pattern: open a session from the request's host info with SmbSessionWrapper.create,
 * connect a disk share, convert the request's SMB1-style path with SmbUtils, do one operation, and
 * let try-with-resources close the share and then the session. Any Throwable is wrapped in
 * SmbDeploymentServiceException, so callers see a single checked exception type. createFile is the
 * exception: it hands the session, share and open file to the returned SmbOutputStream, so they
 * stay open after the method returns. checkConnection instead tries a list of hosts and reports
 * either the first host that connected or a classified failure reason.
 */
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
import com.company.product.services.deploy.smb.exception.SmbAuthenticationException;
import com.company.product.services.deploy.smb.exception.SmbNotSupportedException;
import com.company.product.services.deploy.smb.exception.SmbTimeoutException;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.session.SmbOutputStream;
import com.company.product.services.deploy.smb.session.SmbSessionWrapper;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.StreamUtils;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;

import static com.company.product.services.deploy.smb.session.SmbUtils.convertSmb1PathToSmb2Path;

public class SmbDeploymentServiceImpl implements SmbDeploymentService {

    /**
     * checkEmptyFolder calls a folder empty only when its listing has exactly this many entries; a
     * listing of any other size, larger or smaller, counts as not empty.
     */
    private static final int SYSTEM_FOLDER_COUNT = 2;
    /**
     * Used to find the drive letter in a path: the character just before the first "$" is taken as
     * the drive.
     */
    private static final String DOLLAR_SIGN = "$";
    /**
     * Any path containing this text anywhere goes to the no-argument connectDiskShare; other paths
     * pick their share from the character before the first "$".
     */
    private static final String DEFAULT_SMB_DRIVE_LETTER = "C$";


    /**
     * Tries each host in order, trimming its name, and returns as soon as one opens a session and
     * a disk share, naming that host. An authentication failure or an ACCESS_DENIED status also
     * returns at once for that host without trying the rest. Other failures only record a reason
     * and move on to the next host. The reason is kept across hosts, so the final response carries
     * the last reason any host set, not the last host's: if host A times out and host B fails with
     * an unclassified error, the result is CONNECTION_TIMEOUT. An empty host list, or failures
     * that set no reason, give INVALID_OS_CONFIGURATION.
     */
    @Override
    public CheckConnectionResponse checkConnection(CheckConnectionRequest request) {
        CheckConnectionResponse.REASON reason = null;
        for (String single : request.getHosts()) {
            HostInfo hostInfo = new HostInfo(single.trim(), request.getUsername(), request.getPassword(), request.getTransporterHostProxyInfoDto());
            try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(hostInfo)) {
                // The block is empty: connecting and then closing the share is the whole test.
                try (DiskShare share = smbSessionWrapper.connectDiskShare()) {
                }
                return new CheckConnectionResponse(single);
            } catch (Throwable t) {
                t.printStackTrace();
                // The authentication exception may arrive directly or as the cause of another
                // exception, so both are checked.
                if (t instanceof SmbAuthenticationException || t.getCause() instanceof SmbAuthenticationException) {
                    return new CheckConnectionResponse(single, CheckConnectionResponse.REASON.INVALID_CREDENTIAL);
                }

                if (t.getCause() instanceof SMBApiException) {
                    NtStatus status = ((SMBApiException) t.getCause()).getStatus();
                    if (status == NtStatus.STATUS_ACCESS_DENIED) {
                        return new CheckConnectionResponse(single, CheckConnectionResponse.REASON.ACCESS_DENIED);
                    }
                }

                // Any SMBApiException cause other than ACCESS_DENIED reaches here, since
                // ACCESS_DENIED has already returned.
                if (t.getCause() instanceof SMBApiException) {
                    reason = CheckConnectionResponse.REASON.SHARES_DISABLED;
                }

                // These checks run after the SMBApiException check, so a timeout or not-supported
                // exception overrides SHARES_DISABLED if both apply; not-supported is checked last
                // and wins.
                if (t instanceof SmbTimeoutException) {
                    reason = CheckConnectionResponse.REASON.CONNECTION_TIMEOUT;
                }
                if (t instanceof SmbNotSupportedException) {
                    reason = CheckConnectionResponse.REASON.SMB2REQUIRED;
                }
            }
        }
        return new CheckConnectionResponse(reason == null ? CheckConnectionResponse.REASON.INVALID_OS_CONFIGURATION : reason);
    }

    /**
     * A path that names only the share counts as existing and returns true before any share is
     * connected. Otherwise the answer is the share's fileExists result for the converted path.
     */
    @Override
    public boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            String smb2Path = SmbUtils.convertSmb1PathToSmb2Path(request.getPath());
            if (SmbUtils.onlyHasShareName(smb2Path)) {
                return true;
            }
            try (DiskShare share = smbSessionWrapper.connectDiskShare()) {
                return share.fileExists(SmbUtils.convertSmb1PathToSmb2Path(request.getPath()));
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Same as checkFile, but tests for a folder, so a path naming a file returns false.
     */
    @Override
    public boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            String smb2Path = SmbUtils.convertSmb1PathToSmb2Path(request.getPath());
            if (SmbUtils.onlyHasShareName(smb2Path)) {
                return true;
            }
            try (DiskShare share = smbSessionWrapper.connectDiskShare()) {
                return share.folderExists(SmbUtils.convertSmb1PathToSmb2Path(request.getPath()));
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Reports the free space of the default disk share, whatever path the request may hold.
     */
    @Override
    public long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare share = smbSessionWrapper.connectDiskShare()) {
                return share.getShareInformation().getFreeSpace();
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Returns an open stream that owns the session, share and file, so the caller must close it to
     * release them. The file is created or truncated by createSmbFile. On failure only the session
     * is closed here before the error is wrapped.
     */
    @Override
    public OutputStream createFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        SmbSessionWrapper smbSessionWrapper = null;
        try {
            smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo());
            DiskShare share = smbSessionWrapper.connectDiskShare();
            File smbFile = createSmbFile(request.getPath(), share);

            return new SmbOutputStream(smbFile.getOutputStream(), smbFile, share, smbSessionWrapper);
        } catch (Throwable t) {
            if (smbSessionWrapper != null) {
                smbSessionWrapper.close();
            }
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Creates the file, or truncates an existing one, by opening it with overwrite-if and closing
     * the stream at once without writing. Share choice: "\\host\D$\dir\f.txt" has no "C$", its
     * first "$" follows "D", so connectDiskShare("D") is used. A path with no "$" gives indexOf of
     * -1, substring(-2, -1) throws, and the error is wrapped.
     */
    @Override
    public void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            DiskShare diskShare;
            String smb1Path = request.getPath();
            if (smb1Path.contains(DEFAULT_SMB_DRIVE_LETTER)) {
                diskShare = smbSessionWrapper.connectDiskShare();
            } else {
                int dollarSignIndex = smb1Path.indexOf(DOLLAR_SIGN);
                String driveLetter = smb1Path.substring(dollarSignIndex - 1, dollarSignIndex);
                diskShare = smbSessionWrapper.connectDiskShare(driveLetter);
            }
            // Java 9 form: the existing local variable is closed at the end of the block.
            try(diskShare) {
                File smbFile = createSmbFile(request.getPath(), diskShare);
                try (OutputStream outputStream = new SmbOutputStream(smbFile.getOutputStream(), smbFile, diskShare, smbSessionWrapper)) {
                    //nothing to Do, just close output stream
                }
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Deletes each path on the default share; paths that do not exist are skipped rather than
     * treated as errors. If one deletion fails, files removed earlier in the loop stay deleted and
     * the remaining paths are not attempted.
     */
    @Override
    public void deleteFile(DeleteFileRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare share = smbSessionWrapper.connectDiskShare()) {
                for (String path : request.getPaths()) {
                    path = SmbUtils.convertSmb1PathToSmb2Path(path);
                    if (share.fileExists(path)) {
                        share.rm(path);
                    }
                }
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    @Override
    public void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare share = smbSessionWrapper.connectDiskShare()) {

                // FILE_OVERWRITE_IF below creates a missing file and replaces an existing file's
                // contents. The share-access flags let other handles read and write the file while
                // it is open here.
                Set<AccessMask> accessMask = EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_WRITE_DATA, AccessMask.FILE_APPEND_DATA, AccessMask.FILE_WRITE_EA, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_WRITE_ATTRIBUTES,
                        AccessMask.SYNCHRONIZE, AccessMask.READ_CONTROL, AccessMask.DELETE, AccessMask.GENERIC_WRITE);
                Set<FileAttributes> fileAttributes = EnumSet.of(FileAttributes.FILE_ATTRIBUTE_ARCHIVE);
                Set<SMB2ShareAccess> shareAccesses = EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE);
                Set<SMB2CreateOptions> createOptions = EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);

                try (File smbFile = share.openFile(convertSmb1PathToSmb2Path(request.getPath()), accessMask, fileAttributes, shareAccesses, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions);
                     OutputStream out = smbFile.getOutputStream();
                     InputStream in = toStream(request)
                ) {
                    // The stop listener from the request is passed on, so the caller can end a
                    // long copy early through StreamUtils.
                    StreamUtils.copyStream(in, out, request.getStopListener());
                }
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Prefers the request's stream; when there is none, the text contents are encoded as UTF-8. If
     * both are null, getBytes throws and uploadFile wraps the error.
     */
    private InputStream toStream(UploadFileRequest request){
        return request.getInputStream() == null ?
                new ByteArrayInputStream(request.getContents().getBytes(StandardCharsets.UTF_8)) :
                request.getInputStream();
    }

    /**
     * Returns one string per requested path, in the same order, each read as UTF-8 text. FILE_OPEN
     * requires the file to exist, so one missing file fails the whole call and no partial result
     * is returned.
     */
    @Override
    public String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare share = smbSessionWrapper.connectDiskShare()) {

                Set<AccessMask> accessMask = EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_READ_EA, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.READ_CONTROL, AccessMask.SYNCHRONIZE);
                Set<FileAttributes> fileAttributes = EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL);
                Set<SMB2ShareAccess> shareAccesses = EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE);
                Set<SMB2CreateOptions> createOptions = EnumSet.of(SMB2CreateOptions.FILE_OPEN_NO_RECALL, SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);

                String[] result = new String[request.getPaths().length];
                int i = 0;
                for (String path : request.getPaths()) {
                    path = convertSmb1PathToSmb2Path(path);
                    try (File smbFile = share.openFile(path, accessMask, fileAttributes, shareAccesses, SMB2CreateDisposition.FILE_OPEN, createOptions);
                         InputStream in = smbFile.getInputStream();
                         BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));) {
                        String line;
                        StringBuilder content = new StringBuilder();
                        // readLine drops line endings and each line gets "\n" back, so CRLF
                        // becomes LF and a final newline is added even when the file lacked one:
                        // "a\r\nb" becomes "a\nb\n".
                        while ((line = br.readLine()) != null) {
                            content.append(line).append("\n");
                        }
                        result[i++] = content.toString();
                    }
                }

                return result;
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Requires exactly one path and checks this before opening a session. The handler runs while
     * the file is still open, and the stream is closed as soon as it returns, so the handler must
     * consume the data itself and not keep the stream. Runtime exceptions from the handler are
     * caught below and wrapped like any other failure.
     */
    @Override
    public <T> T downloadFileByHandler(DownloadFileRequest request, Function<InputStream, T> fileDownloadHandler) throws SmbDeploymentServiceException {
        if (request.getPaths().length != 1) {
            throw new SmbDeploymentServiceException(LangRemoteDeploy.get("service.smb.deploy.one.path"));
        }

        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare share = smbSessionWrapper.connectDiskShare()) {

                Set<AccessMask> accessMask = EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_READ_EA, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.READ_CONTROL, AccessMask.SYNCHRONIZE);
                Set<FileAttributes> fileAttributes = EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL);
                Set<SMB2ShareAccess> shareAccesses = EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE);
                Set<SMB2CreateOptions> createOptions = EnumSet.of(SMB2CreateOptions.FILE_OPEN_NO_RECALL, SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);

                String singlePath = convertSmb1PathToSmb2Path(request.getPaths()[0]);
                try (File smbFile = share.openFile(singlePath, accessMask, fileAttributes, shareAccesses, SMB2CreateDisposition.FILE_OPEN, createOptions);
                     InputStream inputStream = smbFile.getInputStream();) {
                    return fileDownloadHandler.apply(inputStream);
                }
            }

        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Reads the whole file into memory, so its size is limited by the heap.
     */
    @Override
    public byte[] downloadFileAsByteArray(DownloadFileRequest request) throws SmbDeploymentServiceException {
        return downloadFileByHandler(request,this::convertToByteArray);
    }

    /**
     * Function cannot throw checked exceptions, so the IOException travels as a RuntimeException
     * and is wrapped again by downloadFileByHandler's catch.
     */
    private byte[] convertToByteArray(InputStream inputStream){
        try {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the byte count from IOUtils.copy, which is -1 when more than Integer.MAX_VALUE bytes
     * were copied. The caller's stream is written but not closed.
     */
    @Override
    public int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException {
        return downloadFileByHandler(request, inputStream -> writeToOutputStream(inputStream, outputStream));
    }

    /**
     * Same RuntimeException wrapping as convertToByteArray, for the same reason.
     */
    private int writeToOutputStream(InputStream inputStream,OutputStream outputStream){
        try {
            return IOUtils.copy(inputStream,outputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Chooses the share the same way as createEmptyFile, then returns quietly if the folder
     * already exists, so repeated calls are not errors.
     */
    @Override
    public void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            DiskShare diskShare;

            String smb1Path = request.getPath();
            if (smb1Path.contains(DEFAULT_SMB_DRIVE_LETTER)) {
                diskShare = smbSessionWrapper.connectDiskShare();
            } else {
                int dollarSignIndex = smb1Path.indexOf(DOLLAR_SIGN);
                String driveLetter = smb1Path.substring(dollarSignIndex - 1, dollarSignIndex);
                diskShare = smbSessionWrapper.connectDiskShare(driveLetter);
            }
            try (diskShare) {
                String path = convertSmb1PathToSmb2Path(request.getPath());
                if (diskShare.folderExists(path)) {
                    return;
                }
                diskShare.mkdir(path);
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Chooses the share like createFolder. The second argument to rmdir makes the removal
     * recursive, so the folder's contents go too; a missing folder is not an error.
     */
    @Override
    public void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            DiskShare diskShare;

            String smb1Path = request.getPath();
            if (smb1Path.contains(DEFAULT_SMB_DRIVE_LETTER)) {
                diskShare = smbSessionWrapper.connectDiskShare();
            } else {
                int dollarSignIndex = smb1Path.indexOf(DOLLAR_SIGN);
                String driveLetter = smb1Path.substring(dollarSignIndex - 1, dollarSignIndex);
                diskShare = smbSessionWrapper.connectDiskShare(driveLetter);
            }
            try (diskShare) {
                String path = convertSmb1PathToSmb2Path(request.getPath());
                if (diskShare.folderExists(path)) {
                    diskShare.rmdir(path, true);
                }
            }
        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Returns false for a missing folder, because folderExists short-circuits before list is
     * called. Unlike createFolder, this always uses the default share, whatever drive letter the
     * path contains.
     */
    @Override
    public boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        try (SmbSessionWrapper smbSessionWrapper = SmbSessionWrapper.create(request.getHostInfo())) {
            try (DiskShare diskShare = smbSessionWrapper.connectDiskShare()) {
                String path = convertSmb1PathToSmb2Path(request.getPath());
                return diskShare.folderExists(path) && diskShare.list(path).size() == SYSTEM_FOLDER_COUNT;
            }

        } catch (Throwable t) {
            throw new SmbDeploymentServiceException(t);
        }
    }

    /**
     * Shared by createFile and createEmptyFile, with the same access, attribute, sharing and
     * overwrite-if settings as uploadFile. The caller owns the returned handle and must close it.
     */
    private File createSmbFile(final String path, DiskShare share) {
        String targetPath = SmbUtils.convertSmb1PathToSmb2Path(path);

        Set<AccessMask> accessMask = EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_WRITE_DATA, AccessMask.FILE_APPEND_DATA, AccessMask.FILE_WRITE_EA, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_WRITE_ATTRIBUTES,
                AccessMask.SYNCHRONIZE, AccessMask.READ_CONTROL, AccessMask.DELETE, AccessMask.GENERIC_WRITE);
        Set<FileAttributes> fileAttributes = EnumSet.of(FileAttributes.FILE_ATTRIBUTE_ARCHIVE);
        Set<SMB2ShareAccess> shareAccesses = EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE);
        Set<SMB2CreateOptions> createOptions = EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);

        return share.openFile(targetPath, accessMask, fileAttributes, shareAccesses, SMB2CreateDisposition.FILE_OVERWRITE_IF, createOptions);
    }


}
