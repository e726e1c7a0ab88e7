/*
 * Installs, detects, uninstalls and provisions keys for product packages on Linux hosts over SSH.
 * Every overridden operation first rejects endpoints whose type is not SSH; each method that talks
 * to the host then builds an SshConnectionInfo marked as Ubuntu, opens its own connection through
 * a new SshCommunicationServiceImpl, sends shell commands through an ExecuteRequest.Builder that
 * is reset before each command, and closes the connection in a finally block. deploy sends each
 * target to deployLinuxInstaller or deployJournalService. After a fresh install, or an update that
 * asks for key injection, it calls detectOrInjectKey on a second connection, which writes an
 * id-and-key file and restarts the transporter service. Remote paths built from request values are
 * wrapped by shellQuote, and failures are rethrown as LinuxDeploymentServiceException.
 */
package com.company.product.services.deploy.linux;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.DetectProductRequest;
import com.company.product.services.deploy.core.call.DetectProductResponse;
import com.company.product.services.deploy.core.call.DetectionInfo;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.FullProductPackageOptions;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.smb.services.WindowsServiceControlException;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.encryption.EncryptionUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;

/**
 * Holds no connection or host state between calls, only the two loggers it hands to every
 * SshCommunicationServiceImpl it creates, so each operation is independent and opens and closes
 * its own SSH connection.
 */
public class LinuxDeploymentServiceImpl implements LinuxDeploymentService {
    /**
     * Time in milliseconds to wait after service stop before start it back
     */
    private static final int WAIT_STOP_SERVICE = 10000;
    /**
     * Receives progress messages and the text of downloaded remote install and uninstall logs; it
     * is passed, together with loggerDump, to each SSH service instance.
     */
    private Logger logger;
    /**
     * Not written to directly in this class; it is only forwarded as the second logger of each
     * SshCommunicationServiceImpl.
     */
    private Logger loggerDump;

    /**
     * Only the exit status of this command is used: success selects the "start NAME"/"stop NAME"
     * form in generateStartStopServiceCommand, failure selects the "service NAME start|stop" form.
     */
    private static final String DETECT_SERVER_SUPPORTED_UPSTART_COMMAND = "initctl version";

    /**
     * Folder name under the install target folder; the id file path, the existence test in the
     * simple detect and the version file path are all built from it.
     */
    private static final String PATH_TRANSPORTER = "transporter";

    /**
     * Both loggers are kept as given and reused for every SSH service created by the methods
     * below.
     */
    public LinuxDeploymentServiceImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
    }

    /**
     * Sends the request to an installer routine chosen by its target, using a connection whose
     * read timeout is MAX_INSTALL_TIMEOUT. A successful result may then get a key through
     * detectOrInjectKey. Any failure, including the "not implemented" and "target type is not
     * supported" errors raised here, is rethrown wrapped by the catch at the end.
     */
    @Override
    public DeployPackageResponse deploy(DeployPackageRequest request) throws LinuxDeploymentServiceException {
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            // Only SSH endpoints are handled; any other endpoint type fails at once, before any
            // connection is opened.
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            //TODO verify os
            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(), request.getTransporterHostProxyInfoDto()).setReadTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT);

            // The temp folder gets a trailing slash because file names are appended to it
            // directly, e.g. "/tmp" becomes "/tmp/" so the package lands at "/tmp/pkg.run"; the
            // target folder is always joined with an explicit "/" instead.
            String targetFolder = request.getTargetFolder();
            String tempFolder = addTrailingSlash(request.getTempFolder());
            DeployPackageResponse response;
            switch (request.getTarget()) {
                case FULL_PRODUCT:
                case NAS_PRODUCT:
                case TRANSPORTER:
                case AWS_TRANSPORTER:
                    // These four targets share the generic installer with uploadCertificate false,
                    // so no certificate or id file is generated during installation and any key
                    // comes from the injection step below.
                    response = deployLinuxInstaller(
                            targetFolder,
                            tempFolder,
                            connectionInfo,
                            request.getProgressListener(),
                            request.isForce(),
                            request.isUpdate(),
                            request.isElevateInstallerRights(),
                            request.getOptions(),
                            request.getTarget(),
                            false);
                    break;
                case PHYSICAL_TRANSPORTER:
                    // Physical transporters are installed with uploadCertificate true, so on a
                    // fresh install a certificate and an id file are generated, uploaded and
                    // passed to the installer, and the key and fingerprint come back in the
                    // response.
                    response = deployLinuxInstaller(
                            targetFolder,
                            tempFolder,
                            connectionInfo,
                            request.getProgressListener(),
                            request.isForce(),
                            request.isUpdate(),
                            request.isElevateInstallerRights(),
                            request.getOptions(),
                            request.getTarget(),
                            true);
                    break;
                case JOURNAL_SERVICE:
                    // Returns directly instead of breaking, so a journal service deployment never
                    // reaches the key injection step below.
                    return deployJournalService(
                            targetFolder,
                            tempFolder,
                            connectionInfo,
                            request.getProgressListener(),
                            request.isForce(),
                            request.isUpdate(),
                            request.isElevateInstallerRights(),
                            request.getOptions(),
                            request.getTarget(),
                            false);
                default:
                    throw new LinuxDeploymentServiceException("target type is not supported: " + request.getTarget());
            }

            // Injection runs only after a successful DEPLOYED result and never for physical
            // transporters, whose id file was already created by deployLinuxInstaller on a fresh
            // install.
            if (response.getResult().equals(DeployPackageResponse.RESULT.DEPLOYED) && !request.getTarget().equals(PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER)) {
                // A fresh install always gets a key; an update gets one only when its options are
                // TransporterPackageOptions with injectKey set. For example, an update with
                // FullProductPackageOptions skips this block and the response keeps the key it
                // already had.
                if (!request.isUpdate() || (request.getOptions() instanceof TransporterPackageOptions && ((TransporterPackageOptions) request.getOptions()).isInjectKey())) {
                    String transporterFolder = targetFolder + "/" + PATH_TRANSPORTER;
                    String bhsvcIdFilePath = transporterFolder + "/" + RemoteDeployConstants.BHSVC_ID_FILE_NAME;

                    // Inject-only mode makes detectOrInjectKey reuse the id already in the file
                    // but ignore any key stored there, so a new key is written and the transporter
                    // service is restarted; no key is set on this request.
                    DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                            .setEndpointInfo(endpointInfo)
                            .setTargetFile(bhsvcIdFilePath)
                            .setDetectOnly(false)
                            .setTransporterHostProxyInfoDto(request.getTransporterHostProxyInfoDto())
                            .setInjectOnly(true);

                    // Opens a second SSH connection of its own; the installer's connection was
                    // already closed by deployLinuxInstaller.
                    DetectOrInjectKeyResponse injectKeyResponse = detectOrInjectKey(detectOrInjectKeyRequest);
                    // The key travels as hex in the inject response and is decoded back to bytes
                    // here; for any other result the response keeps its previous key.
                    if (injectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED)) {
                        response.setKey(DeployUtils.decodeHex(injectKeyResponse.getKey()));
                    }
                }
            }

            return response;
        } catch (Throwable t) {
            // Every Throwable, including the exceptions thrown above in this method, is wrapped
            // once more, so callers find the real failure as the cause.
            throw new LinuxDeploymentServiceException(t);
        }
    }

    /**
     * Uploads a local detect script to PATH_LINUX_TEMP, runs it with MAX_DETECT_SCRIPT_TIMEOUT and
     * turns its key=value output into DetectionInfo through parseResponse. Progress moves 20, 40,
     * 80 and, in the finally block, 100 even when the call fails.
     */
    @Override
    public DetectProductResponse detect(DetectProductRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        ProgressListener pl = request.getProgressListener();
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            // The listener is checked for a stop request at each checkpoint before progress is
            // reported.
            pl.assertNotStopped().report(20);

            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(), request.getTransporterHostProxyInfoDto());
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);
            // The builder holds the connection and the progress listener as stop listener;
            // configureBuilder adjusts it for this connection once, and each command below starts
            // with reset() before build.
            ssh.configureBuilder(connectionInfo, builder);

            pl.assertNotStopped().report(40);

            File detectScriptFile = new File(request.getDetectScriptPath());
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.detect", detectScriptFile.getName()));
            UploadRequest uploadRequest = new UploadRequest()
                    .setConnection(connection)
                    .setSourceFile(detectScriptFile)
                    .setUploadPath(RemoteDeployConstants.PATH_LINUX_TEMP);
            // The script keeps its local file name on the host, so the command below is just the
            // quoted remote path, PATH_LINUX_TEMP + "/" + name.
            ssh.uploadFile(uploadRequest);
            ExecuteRequest executeRequest = builder.reset()
                    .setMaxExecTimeout(RemoteDeployConstants.MAX_DETECT_SCRIPT_TIMEOUT)
                    .build(shellQuote(RemoteDeployConstants.PATH_LINUX_TEMP + "/" + detectScriptFile.getName()));
            ExecuteResponse runResult = ssh.execCmd(executeRequest);

            pl.report(80);

            DetectProductResponse response;
            // An empty or null output counts as failure even when the script exited successfully;
            // the exit code is still reported and no detection info is attached.
            if (!runResult.isSuccess() || (runResult.getResult() == null || runResult.getResult().isEmpty())) {
                response = new DetectProductResponse()
                        .setSuccess(false)
                        .setExitCode(runResult.getExitCode());
            } else {
                response = new DetectProductResponse()
                        .setSuccess(true)
                        .setExitCode(runResult.getExitCode());
                response.setDetectionInfo(parseResponse(runResult));
            }

            return response;
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            // Errors while closing are printed and dropped so they cannot replace the returned
            // response or the exception already in flight.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Reported in finally, so the listener reaches 100 on success and on failure alike.
            pl.report(100);
        }
    }

    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        ProgressListener pl = request.getProgressListener();
        try {
            EndpointInfo endpointInfo = request.getEndpoint();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            pl.assertNotStopped().report(10);

            //TODO verify os
            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(), request.getTransporterHostProxyInfoDto());
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);
            ssh.configureBuilder(connectionInfo, builder);

            pl.assertNotStopped().report(30);

            // A trailing slash is needed because PATH_LINUX_DIRECTOR and PATH_TRANSPORTER are
            // appended without a separator.
            String targetFolder = addTrailingSlash(request.getTargetFolder());
            // Only the exit status matters: 0 means the path exists, anything else is treated as
            // absent.
            ExecuteResponse directorResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(targetFolder + RemoteDeployConstants.PATH_LINUX_DIRECTOR)));
            ExecuteResponse transporterResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(targetFolder + PATH_TRANSPORTER)));

            // Stays empty when the transporter folder is missing or the cat command fails;
            // otherwise it holds the command output exactly as execCmd returns it.
            String version = "";
            if (transporterResult.isSuccess()) {
                ExecuteResponse versionResult = ssh.execCmd(builder.reset()
                        .build("cat " + shellQuote(targetFolder + PATH_TRANSPORTER + "/" + RemoteDeployConstants.VERSION_FILE_NAME)));
                if (versionResult.isSuccess()) {
                    version = versionResult.getResult();
                }
            }

            return new SimpleDetectProductResponse()
                    .setInstalled(directorResult.isSuccess() || transporterResult.isSuccess())
                    .setTransporterInstalled(transporterResult.isSuccess())
                    .setTransporterVersion(version)
                    .setDirectorInstalled(directorResult.isSuccess());
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            pl.report(100);
        }
    }

    @Override
    public void uninstall(UninstallPackageRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        ProgressListener pl = request.getProgressListener();
        try {
            EndpointInfo endpointInfo = request.getEndpoint();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            pl.assertNotStopped().report(10);

            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(), endpointInfo.getTransporterHostProxyInfoDto());
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(request.getProgressListener());
            ssh.configureBuilder(connectionInfo, builder);

            pl.assertNotStopped().report(40);

            try {
                for (String scriptPath : request.getUninstallScripts()) {
                    // Stays null when execCmd threw and errors are ignored, which makes the exit
                    // code check below skip that script.
                    ExecuteResponse out = null;
                    try {
                        ExecuteRequest executeRequest = builder.reset()
                                .setMaxExecTimeout(RemoteDeployConstants.MAX_UNINSTALL_SCRIPT_TIMEOUT)
                                .build(scriptPath);
                        out = ssh.execCmd(executeRequest);
                    } catch (Exception e) {
                        // With ignoreErrors off the exception is rethrown and ends the loop; the
                        // inner finally still downloads the log.
                        if (!request.isIgnoreErrors()) {
                            throw e;
                        }
                        e.printStackTrace();
                    }

                    // A script that ran but exited non-zero fails the whole uninstall with its
                    // exit code, unless errors are ignored.
                    if (out != null && out.isFailure()) {
                        if (!request.isIgnoreErrors()) {
                            throw new LinuxDeploymentServiceException(LangRemoteDeploy.get("service.package.ssh.uninstall.error", out.getExitCode()));
                        }
                    }
                }

                pl.report(80);
            } finally {
                // Kept in an inner finally so the log is read while the connection is still open;
                // downloadLogAndDumpToLog catches its own errors, so it cannot hide the original
                // exception.
                downloadLogAndDumpToLog(ssh, connection, RemoteDeployConstants.PATH_LINUX_UNINSTALL_LOG);
            }
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            pl.report(100);
        }
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            byte[] id = null;
            byte[] key = null;
            // Stays NOT_EXIST when nothing is written and no key is found, e.g. a detect-only call
            // on a host without the file.
            DetectOrInjectKeyResponse.RESULT result = DetectOrInjectKeyResponse.RESULT.NOT_EXIST;
            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(), request.getTransporterHostProxyInfoDto());
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            // Only the exit status is used: 0 means the file exists and its contents are read.
            ExecuteResponse checkResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(request.getTargetFile())));
            if (checkResult.isSuccess()) {
                //copy for read permission
                ssh.execCmd(builder.reset().build("cp " + shellQuote(request.getTargetFile()) + " " + RemoteDeployConstants.PATH_LINUX_TEMP_BHSVC_ID_FILE));
                // "${SUDO_USER:-$USER}" expands to the user who invoked sudo, or to the current
                // user without sudo, so the file can be downloaded over the same session, while
                // chmod 600 keeps others from reading the key.
                ssh.execCmd(builder.reset().build("chown \"${SUDO_USER:-$USER}\" " + RemoteDeployConstants.PATH_LINUX_TEMP_BHSVC_ID_FILE + " && chmod 600 " + RemoteDeployConstants.PATH_LINUX_TEMP_BHSVC_ID_FILE));

                //retrieve id (and key)
                byte[] fileContent = downloadRemoteFileAndGetContent(connection, ssh, RemoteDeployConstants.PATH_LINUX_TEMP_BHSVC_ID_FILE);
                // Inject-only mode takes the id straight from the file and never reads the key, so
                // key stays null and a new key is written below unless detectOnly is also set.
                if (!request.isInjectOnly()) {
                    // A file holding both id and key yields its key and ALREADY_EXIST; nothing is
                    // written and the service is not restarted.
                    if (DeployUtils.containsIdAndKey(fileContent)) {
                        key = DeployUtils.extractKey(fileContent);
                        result = DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST;
                    } else {
                        // A file holding only an id keeps that id, so the file written below has
                        // the same id with a new key.
                        if (DeployUtils.containsId(fileContent)) {
                            id = DeployUtils.extractId(fileContent);
                        }
                    }
                } else {
                    id = DeployUtils.extractId(fileContent);
                }

                //remove temporary file
                ssh.execCmd(builder.reset().build("rm -rf " + RemoteDeployConstants.PATH_LINUX_TEMP_BHSVC_ID_FILE));
            }

            //no key found: generate or take the given key and inject it
            if (key == null && !request.isDetectOnly()) {
                // Reached when the file is missing, holds no key, or inject-only mode was used; an
                // id is generated only when none could be read from the file.
                if (id == null) {
                    id = DeployUtils.generateId();
                }

                // An empty request key means a preshared key is generated from the id as a string
                // and a generated password; otherwise the given hex string is decoded, e.g. "0a1b"
                // becomes the two bytes 0x0a and 0x1b.
                if (StringUtils.isEmpty(request.getKey())) {
                    key = EncryptionUtils.generatePresharedKey(DeployUtils.convertIdByteToString(id),
                            DeployUtils.generatePassword());
                } else {
                    key = DeployUtils.decodeHex(request.getKey());
                }

                byte[] idAndKey = DeployUtils.concatIdAndKey(id, key);
                // The stream goes to the folder of PATH_LINUX_TEMP_BHSVC_ID_FILE under the target
                // file's name, and the cp below reads PATH_LINUX_TEMP_BHSVC_ID_FILE, so the target
                // file's name has to match that temp file's name.
                UploadStreamRequest uploadRequest = new UploadStreamRequest()
                        .setConnection(connection)
                        .setStream(new ByteArrayInputStream(idAndKey))
                        .setUploadPath(FilenameUtils.getFullPathNoEndSeparator(RemoteDeployConstants.PATH_LINUX_TEMP_BHSVC_ID_FILE))
                        .setFileName(FilenameUtils.getName(request.getTargetFile()));
                ssh.uploadStream(uploadRequest);
                ssh.execCmd(builder.reset().build("cp " + RemoteDeployConstants.PATH_LINUX_TEMP_BHSVC_ID_FILE + " " + shellQuote(request.getTargetFile())));
                result = DetectOrInjectKeyResponse.RESULT.INJECTED;
                // Runs only after a file was written, so the service restarts only on INJECTED; a
                // failed restart throws and fails the whole call.
                restartTransporterService(ssh, builder);
            }

            // The key is hex-encoded for the response; deploy decodes it back to bytes.
            return new DetectOrInjectKeyResponse(result, DeployUtils.encodeHex(key));
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Detects the Linux distribution name and version.
     * <p>
     * The commands first read /etc/os-release and fall back to lsb_release when that file is missing.
     * For CentOS the version is read from /etc/redhat-release; for Ubuntu the name is reported
     * as Ubuntu Desktop or Ubuntu Server depending on the installed packages.
     * </p>
     *
     * @param request includes connection details
     * @return exit code of the name query, the OS name and the OS version
     * @throws LinuxDeploymentServiceException
     */
    @Override
    public DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(), endpointInfo.getTransporterHostProxyInfoDto());
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            // Get OS name
            ExecuteResponse osNameResp = ssh.execCmd(builder.reset()
                    .build("[ -f \"/etc/os-release\" ] && cat /etc/os-release | grep '^ID=' | sed 's/[^=]*= *//' || lsb_release -a | grep \"Distributor ID\" | awk -F: '{print $2; exit}'"));

            // trimSudoPasswordText drops a leading sudo password prompt, then quotes, CR, LF and
            // tabs are removed, e.g. "\"centos\"\n" becomes centos.
            String osName = trimSudoPasswordText(osNameResp.getResult()).replaceAll("\"|\r|\n|\t", "");
            String osVersion;
            // Compared with equals on the cleaned text, so case must match the CENTOS constant
            // exactly.
            if (RemoteDeployConstants.CENTOS.equals(osName)) {
                ExecuteResponse osVersionResp = ssh.execCmd(builder.reset()
                        .build("cat /etc/redhat-release 2>/dev/null"));
                // Keeps only digits and dots from the release text, e.g. "CentOS Linux release
                // 7.9.2009 (Core)" becomes "7.9.2009"; this output is not passed through
                // trimSudoPasswordText.
                osVersion = osVersionResp.getResult().replaceAll("[^0-9.]*", "");

                // CentOS Stream reports itself as centos, tell it apart by the release text
                if (osVersionResp.getResult().toLowerCase().contains("stream")) {
                    osName = RemoteDeployConstants.CENTOS_STREAM;
                }
            } else {
                ExecuteResponse osVersionResp = ssh.execCmd(builder.reset()
                        .build("[ -f \"/etc/os-release\" ] && cat /etc/os-release | grep '^VERSION_ID=' | sed 's/[^=]*= *//' || lsb_release -a | grep \"Release\" | awk -F: '{print $2; exit}'"));
                // Cleaned the same way as the name, e.g. "VERSION_ID=\"22.04\"" is reduced by sed
                // to "\"22.04\"" and then to 22.04.
                osVersion = trimSudoPasswordText(osVersionResp.getResult()).replaceAll("\"|\r|\n|\t", "");
            }

            // Distinguish Ubuntu Desktop from Ubuntu Server
            if (osName.toLowerCase().equals(RemoteDeployConstants.UBUNTU)) {
                // The presence of any dpkg package line matching ubuntu-desktop or xserver-xorg
                // selects the quoted desktop label, otherwise the server label; the quotes are
                // removed when osName is rebuilt below.
                ExecuteResponse osNameUbuntuResp = ssh.execCmd(builder.reset()
                        .build("[ -n \"$(dpkg -l | grep -i -e \"ubuntu-desktop\" -e \"xserver-xorg\")\" ] && echo '\"Ubuntu Desktop\"' || echo '\"Ubuntu Server\"'\n"));
                osName = trimSudoPasswordText(osNameUbuntuResp.getResult()).replaceAll("\"|\r|\n|\t", "");
            }

            // Only the exit code of the OS name query is reported; the version and Ubuntu edition
            // queries do not affect it.
            return new DetectOsVersionResponse(osNameResp.getExitCode(), osName, osVersion);
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    @Override
    public ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws LinuxDeploymentServiceException {
        Connection connection = null;
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.SSH.equals(endpointInfo.getEndpointType())) {
                throw new LinuxDeploymentServiceException("not implemented");
            }

            ClearCertificateResponse.RESULT result = ClearCertificateResponse.RESULT.FAILURE;

            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials(), request.getTransporterHostProxyInfoDto());
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            ExecuteResponse checkResult = ssh.execCmd(builder.reset().build("test -e " + shellQuote(request.getTargetFile())));
            if (checkResult.isSuccess()) {
                ssh.execCmd(builder.reset().build("rm -rf " + shellQuote(request.getTargetFile())));
                result = ClearCertificateResponse.RESULT.CLEAR;
            }
            // Runs whether or not a file was removed.
            restartTransporterService(ssh, builder);

            return new ClearCertificateResponse(result);
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the transporter service, waits WAIT_STOP_SERVICE (10000 ms), starts it again and then
     * waits TRANSPORTER_STARTUP_WAIT. The style of service command is detected once and used for
     * both steps. Only the start result is checked, so a failing stop, e.g. when the service was
     * not running, does not stop the restart.
     */
    private void restartTransporterService(RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder) throws LinuxDeploymentServiceException {
        try {
            boolean isUpstartSupported = isUpstartSupported(ssh, builder);
            //stop service
            runStartStop(ssh, builder, true, isUpstartSupported);
            try {
                Thread.sleep(WAIT_STOP_SERVICE);
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short; the start command still runs.
                e.printStackTrace();
            }
            //start service
            ExecuteResponse out = runStartStop(ssh, builder, false, isUpstartSupported);
            // A failing start ends the restart with the exit code in the message, and the startup
            // wait below is skipped.
            if (out.isFailure()) {
                throw new LinuxDeploymentServiceException(LangRemoteDeploy.get("service.package.ssh.restart.failed", out.getExitCode()));
            }

            Utils.sleepPeacefully(RemoteDeployConstants.TRANSPORTER_STARTUP_WAIT);
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        }
    }

    /**
     * Builds the start or stop command for the detected service style, runs it on the shared
     * builder and returns its response unchecked; the caller decides what a failure means.
     */
    private ExecuteResponse runStartStop(RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder, boolean isStop, boolean isUpstartSupported) throws LinuxDeploymentServiceException {
        try {
            ExecuteRequest request = builder.reset()
                    .build(generateStartStopServiceCommand(isUpstartSupported, isStop));
            return ssh.execCmd(request);
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        }
    }

    /**
     * Treats a successful `initctl version` as proof that the upstart-style commands are
     * available; any non-zero exit selects the `service` command form.
     */
    private boolean isUpstartSupported(RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder) throws LinuxDeploymentServiceException {
        try {
            ExecuteRequest request = builder.reset()
                    .build(DETECT_SERVER_SUPPORTED_UPSTART_COMMAND);
            ExecuteResponse versionResponse = ssh.execCmd(request);
            return versionResponse.isSuccess();
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        }
    }

    /**
     * For example, with upstart and isStop true this yields "stop " + service name; without
     * upstart and isStop false it yields "service " + service name + " start".
     */
    private String generateStartStopServiceCommand(boolean isUseUpstart, boolean isStop) {
        if (isUseUpstart) {
            return MessageFormat.format("{0} {1}", isStop ? "stop" : "start", RemoteDeployConstants.LINUX_TRANSPORTER_SERVICE_NAME);
        } else {
            return MessageFormat.format("service {0} {1}", RemoteDeployConstants.LINUX_TRANSPORTER_SERVICE_NAME, isStop ? "stop" : "start");
        }
    }

    /**
     * Downloads one remote file into a local temp file and returns its bytes, or null when the
     * download left the file missing or empty. The temp file is deleted in every case; download
     * errors propagate as IOException or whatever downloadFile throws.
     */
    private byte[] downloadRemoteFileAndGetContent(Connection connection, RemoteConsoleCommunicationService ssh, String targetFile) throws IOException {
        byte[] fileContent = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile(RemoteDeployConstants.TEMP_FILE_PREFIX, RemoteDeployConstants.TEMP_FILE_SUFFIX);

            DownloadRequest downloadRequest = new DownloadRequest()
                    .setConnection(connection)
                    .setRemotePath(targetFile)
                    .setTargetFile(tempFile);
            ssh.downloadFile(downloadRequest);
            // An empty download is treated like a missing file, so the caller gets null rather
            // than a zero-length array.
            if (tempFile.exists() && tempFile.length() > 0) {
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.file", targetFile));
                fileContent = FileUtils.readFileToByteArray(tempFile);
            }
        } finally {
            FileUtils.deleteQuietly(tempFile);
        }

        return fileContent;
    }

    /**
     * Installs one package with its dependencies. It clears old uploads, uploads the package with
     * progress mapped to 20-80 and each dependency without progress, builds installer arguments
     * and runs the installer with MAX_INSTALL_TIMEOUT. On a physical fresh install it first
     * creates and uploads a certificate and an id file. If the installer succeeds it runs each
     * dependency installer and, when uploadCertificate is set, changes the mode of the transporter
     * script folder. It then dumps the install log, clears the uploads and returns DEPLOYED or
     * FAILURE with the installer's exit code.
     */
    private DeployPackageResponse deployLinuxInstaller(
            String targetFolder, String tempFolder,
            SshConnectionInfo connectionInfo,
            ProgressListener pl,
            boolean force,
            boolean update,
            boolean elevateInstallerRights,
            PackageOptions options,
            PackageDeploymentService.TARGET target,
            boolean uploadCertificate) throws LinuxDeploymentServiceException {
        Connection connection = null;
        try {
            File packageFile = options.getPackageFile();
            String fileName = packageFile.getName();

            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);

            pl.assertNotStopped().report(20);

            ssh.configureBuilder(connectionInfo, builder);

            // Clears leftovers of an earlier run, including id and certificate files, so stale
            // files are not uploaded over or passed to this installer.
            cleanUploadFiles(tempFolder, options, ssh, builder);

            DateTime now = DatetimeUtils.getCurrentDatetime();
            long packageSize = packageFile.length();
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.installer", fileName, RenderingUtils.prettyBytes(packageSize)));
            UploadRequest uploadRequest = new UploadRequest()
                    .setConnection(connection)
                    .setSourceFile(packageFile)
                    .setUploadPath(tempFolder)
                    .setProgressListener(pl.withSpan(20, 80));
            ssh.uploadFile(uploadRequest);
            int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
            // The divisor is raised to 1 when under a second passed, e.g. 50 MB uploaded in 0 s is
            // logged as 50 MB per second instead of dividing by zero.
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.installer.done", fileName, secondsSpent, RenderingUtils.prettyBytes(packageSize / (secondsSpent == 0 ? 1 : secondsSpent))));

            //upload dependencies
            for (Dependency dependency : options.getDependencies()) {
                now = DatetimeUtils.getCurrentDatetime();
                uploadRequest = new UploadRequest()
                        .setConnection(connection)
                        .setSourceFile(dependency.getFile())
                        .setUploadPath(tempFolder);
                ssh.uploadFile(uploadRequest);
                secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
                logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.dependency.done",
                        dependency.getFile().getName(),
                        secondsSpent,
                        RenderingUtils.prettyBytes(dependency.getFile().length() / (secondsSpent == 0 ? 1 : secondsSpent))));
            }

            pl.assertNotStopped().report(80);

            String args = constructFullInstallerArgs(options, targetFolder, update, force, target);
            byte[] key = null;
            byte[] fingerprint = null;
            // Only a fresh physical transporter install gets generated credentials; the cast needs
            // TransporterPackageOptions, and any other options type fails here and is wrapped by
            // the catch.
            if (uploadCertificate && !update) {
                CertificatePair certificate = createCertificateFile(connection, ssh, tempFolder, ((TransporterPackageOptions) options).getProductName());
                fingerprint = certificate.getFingerprint();
                key = createIdFile(connection, ssh, tempFolder);
                // tempFolder already ends with "/", so the paths become temp folder plus file
                // name, passed as the -t id file and -c certificate arguments.
                args += " -t " + shellQuote(tempFolder + RemoteDeployConstants.BHSVC_ID_FILE_NAME) + " -c " + shellQuote(tempFolder + RemoteDeployConstants.TRANSPORTER_CERTIFICATE_FILE_NAME);
            }
            // The command wrapper is used only when installer rights are to be elevated; the
            // package path is quoted, while the argument string is appended as built.
            ExecuteRequest executeRequest = builder.reset()
                    .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                    .setUseCommandWrap(elevateInstallerRights)
                    .build(RemoteDeployConstants.LINUX_EXECUTE_SCRIPT_SHELL + shellQuote(tempFolder + fileName) + " " + args);
            if (!elevateInstallerRights) {
                builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
            }
            ExecuteResponse installerRunResult = ssh.execCmd(executeRequest);
            // A failed installer is logged with its output and exit code but not thrown, so the
            // cleanup below still runs and the response carries FAILURE.
            if (installerRunResult.isFailure()) {
                logger.error(
                        LangRemoteDeploy.get(
                                "service.package.ssh.running.installer.failed",
                                fileName, installerRunResult.getResult(), installerRunResult.getExitCode()));
            } else {
                //install dependencies if installed installer successfully
                for (Dependency dependency : options.getDependencies()) {
                    executeRequest = builder.reset()
                            .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                            .setUseCommandWrap(elevateInstallerRights)
                            .build(RemoteDeployConstants.LINUX_EXECUTE_SCRIPT_SHELL + shellQuote(tempFolder + dependency.getFile().getName()) + " " + " --eula-accept -s");
                    ssh.execCmd(executeRequest);
                    logger.info(
                            LangRemoteDeploy.get(
                                    "service.package.ssh.running.dependency.done",
                                    dependency.getFile().getName(), targetFolder));
                }
                logger.info(LangRemoteDeploy.get("service.package.ssh.running.installer.done", fileName, targetFolder));

                // Runs on updates too, since only uploadCertificate is tested here; the permission
                // change targets the script folder under PATH_LINUX_TRANSPORTER_FULL.
                if (uploadCertificate) {
                    executeRequest = builder.reset()
                            .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                            .setUseCommandWrap(elevateInstallerRights)
                            .build("chmod 755 " + RemoteDeployConstants.PATH_LINUX_TRANSPORTER_FULL + "/" + RemoteDeployConstants.SCRIPT_FOLDER_NAME);
                    ssh.execCmd(executeRequest);
                }
            }

            pl.report(95);

            //download log file
            if (!PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER.equals(target)) {
                downloadLogAndDumpToLog(ssh, connection, RemoteDeployConstants.PATH_LINUX_INSTALL_LOG);
            }

            // The second cleanup runs only when nothing above threw; it removes the package,
            // dependencies and any generated id and certificate files from the temp folder.
            cleanUploadFiles(tempFolder, options, ssh, builder);
            // key and fingerprint stay null except on a fresh physical transporter install.
            return new DeployPackageResponse(installerRunResult.isFailure() ? DeployPackageResponse.RESULT.FAILURE : DeployPackageResponse.RESULT.DEPLOYED, installerRunResult.getExitCode(), key, fingerprint);
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            pl.report(100);
        }
    }

    /**
     * Removes the id file and the certificate file from the temp folder, then the package and
     * dependencies through cleanUploadFile. `rm -f` makes missing files harmless, and the exit
     * codes are not checked.
     */
    private void cleanUploadFiles(String tempFolder, PackageOptions packageOptions, RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder) throws IOException, InterruptedException {
        ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder + RemoteDeployConstants.BHSVC_ID_FILE_NAME)));
        ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder + RemoteDeployConstants.TRANSPORTER_CERTIFICATE_FILE_NAME)));

        cleanUploadFile(tempFolder, packageOptions, ssh, builder);
    }

    /**
     * Removes only the package file and every dependency file from the temp folder; the journal
     * service deployment uses this variant.
     */
    public void cleanUploadFile(String tempFolder, PackageOptions packageOptions, RemoteConsoleCommunicationService ssh, ExecuteRequest.Builder builder) throws IOException, InterruptedException {
        //remove older uploaded
        ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder + packageOptions.getPackageFile().getName())));

        //remove older uploaded dependencies
        for (Dependency dependency : packageOptions.getDependencies()) {
            ssh.execCmd(builder.reset().build("rm -f " + shellQuote(tempFolder + dependency.getFile().getName())));
        }
    }

    /**
     * Generates a combined id and key, uploads it to the folder under BHSVC_ID_FILE_NAME and
     * returns only the key, so the caller can report it while the id stays in the file on the
     * host.
     */
    private byte[] createIdFile(Connection connection, RemoteConsoleCommunicationService ssh, String folder) throws IOException {
        byte[] idAndKey = DeployUtils.generateIdAndKey();
        byte[] key = DeployUtils.extractKey(idAndKey);

        UploadStreamRequest request = new UploadStreamRequest()
                .setConnection(connection)
                .setStream(new ByteArrayInputStream(idAndKey))
                .setUploadPath(folder)
                .setFileName(FilenameUtils.getName(RemoteDeployConstants.BHSVC_ID_FILE_NAME));
        ssh.uploadStream(request);
        return key;
    }

    /**
     * Fills the subject and issuer templates with the product name, generates a certificate pair,
     * uploads its PEM text to the folder under TRANSPORTER_CERTIFICATE_FILE_NAME and returns the
     * pair so its fingerprint can be reported.
     */
    private CertificatePair createCertificateFile(Connection connection, RemoteConsoleCommunicationService ssh, String folder, String productName) throws IOException, WindowsServiceControlException {
        String subject = MessageFormat.format(RemoteDeployConstants.CERTIFICATE_SUBJECT_TEMPLATE, productName);
        String issuer = MessageFormat.format(RemoteDeployConstants.CERTIFICATE_ISSUER_TEMPLATE, productName);
        CertificatePair pair = DeployUtils.generateCertificate(subject, issuer);

        InputStream inputStream = new ByteArrayInputStream(pair.getPem().getBytes());
        UploadStreamRequest uploadRequest = new UploadStreamRequest()
                .setConnection(connection)
                .setStream(inputStream)
                .setUploadPath(folder)
                .setFileName(RemoteDeployConstants.TRANSPORTER_CERTIFICATE_FILE_NAME);
        ssh.uploadStream(uploadRequest);

        return pair;
    }

    /**
     * Splits the detect script output into lines, trims each line and splits it on "="; the
     * lowercased first part picks a DetectionInfo field and the second part is the value. Lines
     * without "=" give an empty value, and unknown keys, including empty lines, are only logged.
     * Non-numeric port, range or date values throw NumberFormatException, and an unknown install
     * type throws FeatureNotSupportedException; both end the detect call.
     */
    private DetectionInfo parseResponse(ExecuteResponse runResult) {
        DetectionInfo response = new DetectionInfo();
        String[] resultLines = runResult.getResult().split("\n");
        for (String line : resultLines) {
            line = line.trim();
            String[] properties = line.split("=");
            // An empty line splits into one empty part, so key and value are both empty and the
            // default branch logs it.
            String key = properties.length > 0 ? properties[0].toLowerCase() : "";
            String value = properties.length > 1 ? properties[1] : "";

            switch (key.toLowerCase()) {
                case "system":
                    response.setSystemFingerprint(value);
                    // The fingerprint is always stored, but the host type changes only when the
                    // value is empty (UNKNOWN) or contains one of the three NAS tokens; any other
                    // value leaves the host type as it was.
                    if (StringUtils.isEmpty(value)) {
                        response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.UNKNOWN);
                    } else {
                        if (value.toLowerCase().contains(RemoteDeployConstants.WD_NAS_TOKEN)) {
                            response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.WD_NAS);
                        } else if (value.toLowerCase().contains(RemoteDeployConstants.QNAP_NAS_TOKEN)) {
                            response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.QNAP_NAS);
                        } else if (value.toLowerCase().contains(RemoteDeployConstants.SYNOLOGY_NAS_TOKEN)) {
                            response.setRemoteHostType(RemoteDeployConstants.REMOTE_HOST_TYPE.SYNOLOGY_NAS);
                        }
                    }
                    break;
                case "supported_target":
                    // Only the exact text "1" marks the target as supported; "true" or "yes" count
                    // as not supported.
                    response.setTargetSupported("1".equals(value));
                    break;
                case "upload_path":
                    // An empty value falls back to PATH_LINUX_TEMP, so the upload path is never
                    // left empty by this key.
                    response.setUploadPath(StringUtils.isEmpty(value) ? RemoteDeployConstants.PATH_LINUX_TEMP : value);
                    break;
                case "install_path":
                    response.setInstallPath(value);
                    break;
                case "version":
                    if (!StringUtils.isEmpty(value)) {
                        // Removes letters, spaces and other text around the number, e.g. "v1.2.3"
                        // becomes "1.2.3", before the dots are counted.
                        value = value.replaceAll("[^0-9^.]", "");
                        int dotCount = value.length() - value.replace(".", "").length();
                        //"1.2.3.4" already contains the build number
                        if (dotCount == 3) {
                            response.setVersion(value)
                                    .setBuild(value.substring(value.lastIndexOf(".") + 1));
                        } else {
                            //otherwise build "0" is appended, e.g. "1.2.3" maps to "1.2.3.0"
                            response.setVersion(value + ".0")
                                    .setBuild("0");
                        }
                    }
                    break;
                case "uninstall":
                    if (!StringUtils.isEmpty(value)) {
                        // Comma-separated paths are stored as split, without trimming each entry.
                        String[] uninstallScripts = value.split(",");
                        response.setUninstallScripts(uninstallScripts);
                    }
                    break;
                case "addon_url":
                    if (!StringUtils.isEmpty(value)) {
                        String[] addons = value.split(",");
                        response.setRequiredAddons(addons);
                    }
                    break;
                case "install_type":
                    if (!StringUtils.isEmpty(value)) {
                        RemoteDeployConstants.INSTALLED_PRODUCT_TYPE type;
                        // Matched case-sensitively against the three install constants; any other
                        // text fails the whole detection.
                        switch (value) {
                            case RemoteDeployConstants.INSTALL_FULL:
                                type = RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.FULL;
                                break;
                            case RemoteDeployConstants.INSTALL_MT:
                                type = RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.MT;
                                break;
                            case RemoteDeployConstants.INSTALL_TRANSPORTER:
                                type = RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.TRANSPORTER;
                                break;
                            default:
                                throw new FeatureNotSupportedException("unknown installed product type: " + value);
                        }
                        response.setInstalledProductType(type);
                    }
                    break;
                case "port_transporter":
                    if (!StringUtils.isEmpty(value)) {
                        // Integer.valueOf accepts only a plain integer, so a value such as "8080 "
                        // would throw here.
                        response.setTransporterPort(Integer.valueOf(value));
                    }
                    break;
                case "port_director":
                    if (!StringUtils.isEmpty(value)) {
                        response.setDirectorPort(Integer.valueOf(value));
                    }
                    break;
                case "range_start_transporter":
                    if (!StringUtils.isEmpty(value)) {
                        response.setTransporterPortRangeStart(Integer.valueOf(value));
                    }
                    break;
                case "range_end_transporter":
                    if (!StringUtils.isEmpty(value)) {
                        response.setTransporterPortRangeEnd(Integer.valueOf(value));
                    }
                    break;
                case "repository":
                    response.setRepositoryPath(value);
                    break;
                case "repository_create":
                    if (!StringUtils.isEmpty(value)) {
                        // Boolean.valueOf gives true only for "true" in any letter case; every
                        // other value gives false.
                        response.setRepositoryCreate(Boolean.valueOf(value));
                    }
                    break;
                case "call_home":
                    if (!StringUtils.isEmpty(value)) {
                        response.setAutosendBundles(Boolean.valueOf(value));
                    }
                    break;
                case "med":
                    if (!StringUtils.isEmpty(value)) {
                        // Parsed as a long integer; an empty value leaves the end date unset.
                        response.setMaintenanceEndDate(Long.valueOf(value));
                    }
                    break;
                case "license_uuid":
                    response.setLicenseUuid(value);
                    break;
                default:
                    logger.info(LangRemoteDeploy.get("service.package.ssh.detect.unknown", line));
                    break;
            }
        }

        return response;
    }

    /**
     * Builds the installer's argument string from the options type, the target and the update and
     * force flags. Full product options choose UPDATE_ARGS or the kind's install args with
     * optional repository, bundle and port arguments, then add force and, for fresh installs, the
     * quoted target path. Transporter options choose args by target. Any other options type, full
     * product kind or transporter target throws.
     */
    private String constructFullInstallerArgs(PackageOptions packageOptions, String targetFolder, boolean update, boolean force, PackageDeploymentService.TARGET target) throws LinuxDeploymentServiceException {
        String args;
        if (packageOptions instanceof FullProductPackageOptions) {
            FullProductPackageOptions options = (FullProductPackageOptions) packageOptions;
            if (update) {
                args = RemoteDeployConstants.UPDATE_ARGS;
            } else {
                switch (options.getKind()) {
                    case ST:
                        args = RemoteDeployConstants.FULL_ST_INSTALL_ARGS;
                        if (options.isCreateLocalRepository()) {
                            // An empty or null repository path selects the no-path argument, e.g.
                            // createLocalRepository true with path "" appends
                            // ARG_CREATE_LOCAL_REPO_NO_PATH; a set path is quoted into
                            // ARG_CREATE_LOCAL_REPO.
                            if (options.getRepositoryPath() == null || options.getRepositoryPath().isEmpty()) {
                                args += " " + RemoteDeployConstants.ARG_CREATE_LOCAL_REPO_NO_PATH;
                            } else {
                                args += " " + MessageFormat.format(RemoteDeployConstants.ARG_CREATE_LOCAL_REPO, shellQuote(options.getRepositoryPath()));
                            }
                        } else {
                            args += " " + RemoteDeployConstants.ARG_DONT_CREATE_LOCAL_REPO;
                        }
                        if (options.isAutosendBundles()) {
                            args += " " + RemoteDeployConstants.ARG_AUTOSEND_BUNDLE;
                        }
                        // The port range is added only when both ends are set; a single end is
                        // ignored.
                        if (options.getTransporterDataTransferPortRangeStart() != null && options.getTransporterDataTransferPortRangeEnd() != null) {
                            args += " " + MessageFormat.format(RemoteDeployConstants.ARG_TRANSPORTER_PORT_RANGE,
                                    options.getTransporterDataTransferPortRangeStart(),
                                    options.getTransporterDataTransferPortRangeEnd());
                        }
                        if (options.getDirectorUiPort() != null) {
                            args += " " + MessageFormat.format(RemoteDeployConstants.ARG_DIRECTOR_UI_PORT, options.getDirectorUiPort());
                        }

                        if (options.getTransporterPort() != null) {
                            args += " " + MessageFormat.format(RemoteDeployConstants.ARG_TRANSPORTER_PORT, options.getTransporterPort());
                        }

                        break;
                    case MT:
                        args = RemoteDeployConstants.FULL_MT_INSTALL_ARGS;
                        if (options.isAutosendBundles()) {
                            args += " " + RemoteDeployConstants.ARG_AUTOSEND_BUNDLE;
                        }

                        if (options.getDirectorUiPort() != null) {
                            args += " " + MessageFormat.format(RemoteDeployConstants.ARG_DIRECTOR_UI_PORT, options.getDirectorUiPort());
                        }

                        if (options.getTransporterPort() != null) {
                            args += " " + MessageFormat.format(RemoteDeployConstants.ARG_TRANSPORTER_PORT, options.getTransporterPort());
                        }

                        break;
                    case TRANSPORTER:
                        args = RemoteDeployConstants.FULL_TRANSPORTER_INSTALL_ARGS;

                        if (options.getTransporterPort() != null) {
                            args += " " + MessageFormat.format(RemoteDeployConstants.ARG_TRANSPORTER_PORT, options.getTransporterPort());
                        }

                        break;
                    default:
                        throw new LinuxDeploymentServiceException("package type not supported: " + options.getKind());
                }
            }

            // Force is added after the kind-specific arguments, on updates as well as fresh
            // installs.
            if (force) {
                args += " " + RemoteDeployConstants.ARG_FORCE_FULL;
            }

            // Updates omit the path argument.
            if (!update) {
                args += " " + MessageFormat.format(RemoteDeployConstants.ARG_PATH, shellQuote(targetFolder));
            }
        } else if (packageOptions instanceof TransporterPackageOptions) {
            // For transporter options the request target, not the options, picks the argument set.
            switch (target) {
                case TRANSPORTER:
                case AWS_TRANSPORTER:
                    if (update) {
                        args = RemoteDeployConstants.UPDATE_ARGS;
                    } else {
                        TransporterPackageOptions options = (TransporterPackageOptions) packageOptions;
                        args = MessageFormat.format(RemoteDeployConstants.TRANSPORTER_INSTALL_ARGS, options.getPort());
                    }
                    // The cleanup argument is added for AWS transporters on updates and fresh
                    // installs alike.
                    if (target.equals(PackageDeploymentService.TARGET.AWS_TRANSPORTER)) {
                        args += " " + RemoteDeployConstants.ARG_PNP_CLEANUP;
                    }
                    if (force) {
                        args += " " + RemoteDeployConstants.ARG_FORCE_TRANSPORTER;
                    }
                    if (!update) {
                        args += " " + MessageFormat.format(RemoteDeployConstants.ARG_PATH, shellQuote(targetFolder));
                    }
                    break;
                case PHYSICAL_TRANSPORTER:
                    if (update) {
                        args = RemoteDeployConstants.PHYSICAL_UPDATE_ARGS;
                    } else {
                        TransporterPackageOptions options = (TransporterPackageOptions) packageOptions;
                        args = MessageFormat.format(RemoteDeployConstants.PHYSICAL_TRANSPORTER_INSTALL_ARGS, options.getPort());
                    }
                    // Unlike the other transporter targets, the physical transporter always gets
                    // the path argument, updates included.
                    args += " " + MessageFormat.format(RemoteDeployConstants.ARG_PATH, shellQuote(targetFolder));
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        } else {
            throw new LinuxDeploymentServiceException("package options type is not supported: " + packageOptions.getClass().getSimpleName());
        }

        return args;
    }

    /**
     * Downloads a remote log into a local temp file and writes its UTF-8 text to the logger
     * between start and end messages. An empty or missing log writes nothing, and every error is
     * printed and dropped, so reading the log never fails the calling operation. The temp file is
     * deleted in every case.
     */
    private void downloadLogAndDumpToLog(RemoteConsoleCommunicationService ssh, Connection connection, String remotePath) {
        File logFile = null;
        try {
            logFile = File.createTempFile(RemoteDeployConstants.TEMP_FILE_PREFIX, RemoteDeployConstants.TEMP_LOG_FILE_SUFFIX);

            DownloadRequest request = new DownloadRequest()
                    .setConnection(connection)
                    .setRemotePath(remotePath)
                    .setTargetFile(logFile);
            ssh.downloadFile(request);
            if (logFile.exists() && logFile.length() > 0) {
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.log", remotePath));
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.start"));
                logger.info(FileUtils.readFileToString(logFile, StandardCharsets.UTF_8));
                logger.info(LangRemoteDeploy.get("service.package.ssh.download.end"));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            FileUtils.deleteQuietly(logFile);
        }
    }

    /**
     * Adds "/" only when missing, e.g. "/opt" becomes "/opt/" and "/opt/" stays as it is.
     */
    private String addTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), e.g. it's becomes 'it'\''s', so the shell takes the whole value as one
     * literal word.
     */
    private String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * When output starts with a sudo password prompt, everything up to the first colon plus the
     * next character is dropped, e.g. "[sudo] password for u: ubuntu" becomes "ubuntu"; other
     * output is returned unchanged.
     */
    private String trimSudoPasswordText(String responseText) {
        if (responseText.startsWith("[sudo] password")) {
            responseText = responseText.substring(responseText.indexOf(":") + 2, responseText.length());
        }

        return responseText;
    }

    /**
     * Installs the journal service unless a listed version is already present, working on the
     * connection info it is given without an endpoint type check. It optionally creates
     * certificate and id files, reads the version file when the journal service folder exists and
     * returns ALREADY_EXIST for a version in VERSION_JOURNAL_SERVICE_INSTALLER. Otherwise it
     * uploads the package with progress 20-80, makes it executable and runs it with "-u
     * --eula-accept -s". It then removes the package and dependencies and returns DEPLOYED or
     * FAILURE.
     */
    public DeployPackageResponse deployJournalService(String targetFolder, String tempFolder,
                                                      SshConnectionInfo connectionInfo,
                                                      ProgressListener pl,
                                                      boolean force,
                                                      boolean update,
                                                      boolean elevateInstallerRights,
                                                      PackageOptions options,
                                                      PackageDeploymentService.TARGET target,
                                                      boolean uploadCertificate) throws LinuxDeploymentServiceException {
        Connection connection = null;
        try {
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, loggerDump);
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);

            // The options must be TransporterPackageOptions; any other type fails here and is
            // wrapped by the catch.
            TransporterPackageOptions packageOptions = (TransporterPackageOptions) options;

            byte[] key = null;
            byte[] fingerprint = null;
            // deploy passes uploadCertificate false, so on that path key and fingerprint stay
            // null.
            if (uploadCertificate && !update) {
                CertificatePair certificate = createCertificateFile(connection, ssh, tempFolder, packageOptions.getProductName());
                fingerprint = certificate.getFingerprint();
                key = createIdFile(connection, ssh, tempFolder);
            }
            File packageFile = packageOptions.getPackageFile();
            String fileName = packageFile.getName();

            pl.assertNotStopped().report(20);

            ssh.configureBuilder(connectionInfo, builder);

            //find version of installed journal service
            String version = "";
            // `test -d` only checks that the folder exists; the version file is read only when it
            // does.
            ExecuteRequest versionRequest = builder.reset()
                    .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                    .setUseCommandWrap(elevateInstallerRights)
                    .build("test -d " + shellQuote(targetFolder + "/" + RemoteDeployConstants.PATH_LINUX_JOURNAL_SERVICE));
            if (!elevateInstallerRights) {
                builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
            }
            ExecuteResponse versionResult = ssh.execCmd(versionRequest);
            if (versionResult.isSuccess()) {
                versionRequest = builder.reset()
                        .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                        .setUseCommandWrap(elevateInstallerRights)
                        .build("cat" + " " + shellQuote(targetFolder + "/" + RemoteDeployConstants.PATH_LINUX_JOURNAL_SERVICE + "/" + RemoteDeployConstants.VERSION_FILE_NAME));
                if (!elevateInstallerRights) {
                    builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
                }
                versionResult = ssh.execCmd(versionRequest);
                if (versionResult.isSuccess()) {
                    version = versionResult.getResult();
                }
            }
            //if right verson installed skip does not need to install again
            if (RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.contains(version)) {
                // The first listed version is the one named in the log message.
                logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.journal.service.already.exist", RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.get(0)));
                return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST, 0, null, null);
            }

            DateTime now = DatetimeUtils.getCurrentDatetime();
            long packageSize = packageFile.length();
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.journal.service", fileName, RenderingUtils.prettyBytes(packageSize)));
            UploadRequest uploadRequest = new UploadRequest()
                    .setConnection(connection)
                    .setSourceFile(packageFile)
                    .setUploadPath(tempFolder)
                    .setProgressListener(pl.withSpan(20, 80));
            ssh.uploadFile(uploadRequest);
            int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();
            logger.info(LangRemoteDeploy.get("service.package.ssh.uploading.journal.service.done", fileName, secondsSpent, RenderingUtils.prettyBytes(packageSize / (secondsSpent == 0 ? 1 : secondsSpent))));

            pl.assertNotStopped().report(80);

            ExecuteRequest executeRequest = builder.reset()
                    .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                    .setUseCommandWrap(elevateInstallerRights)
                    .build("chmod 755 " + shellQuote(tempFolder + fileName));
            if (!elevateInstallerRights) {
                builder.setSudoMode(ExecuteRequest.SUDO_MODE.SKIP);
            }
            // The chmod response is replaced by the installer run below, so only the installer's
            // result decides FAILURE or DEPLOYED.
            ExecuteResponse installerRunResult = ssh.execCmd(executeRequest);

            executeRequest = builder.reset()
                    .setMaxExecTimeout(RemoteDeployConstants.MAX_INSTALL_TIMEOUT)
                    .setUseCommandWrap(elevateInstallerRights)
                    .build(RemoteDeployConstants.LINUX_EXECUTE_SCRIPT_SHELL + shellQuote(tempFolder + fileName) + " -u --eula-accept -s");
            installerRunResult = ssh.execCmd(executeRequest);
            // Like the generic installer, a failure is logged and reported in the response rather
            // than thrown.
            if (installerRunResult.isFailure()) {
                logger.error(
                        LangRemoteDeploy.get(
                                "service.package.ssh.running.installer.failed",
                                fileName, installerRunResult.getResult(), installerRunResult.getExitCode()));
            } else {
                logger.info(LangRemoteDeploy.get("service.package.ssh.running.installer.done", fileName, targetFolder));
            }
            pl.report(95);
            // Removes only the package and its dependencies from the temp folder.
            cleanUploadFile(tempFolder, packageOptions, ssh, builder);
            return new DeployPackageResponse(installerRunResult.isFailure() ? DeployPackageResponse.RESULT.FAILURE : DeployPackageResponse.RESULT.DEPLOYED, installerRunResult.getExitCode(), key, fingerprint);
        } catch (Throwable t) {
            throw new LinuxDeploymentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            pl.report(100);
        }
    }
}
