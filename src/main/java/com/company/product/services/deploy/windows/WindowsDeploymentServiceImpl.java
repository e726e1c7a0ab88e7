/*
 * Installs, updates and removes a Windows transporter service on a remote host over SMB (CIFS),
 * and writes or reads the identifier-and-key file the service uses. A deploy checks the target,
 * optionally runs the uninstall script, uploads dependencies, the unpacked package, generated
 * scripts, a registry file, an icon and optionally a certificate, then runs the install script
 * through an uploaded install runner. After a successful fresh install, or when key injection is
 * requested, a new key is written into the id file and the service is restarted. OS version
 * detection uses the same upload-and-run path in a temporary folder. One SMB service and one
 * service-control object are shared by every call.
 */
package com.company.product.services.deploy.windows;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.annotations.Nullable;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.DetectProductRequest;
import com.company.product.services.deploy.core.call.DetectProductResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.StopServiceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlException;
import com.company.product.services.deploy.smb.services.WindowsServiceControlImpl;
import com.company.product.services.deploy.windows.runner.InstallRunnerService;
import com.company.product.services.deploy.windows.runner.call.RunScriptRequest;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.encryption.EncryptionUtils;
import com.company.product.utils.sevenZip.SevenZipUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class WindowsDeploymentServiceImpl implements WindowsDeploymentService {

    /**
     * Main log passed on to the service control and each InstallRunnerService; the second logger
     * is handed to the same objects alongside it.
     */
    private Logger logger;
    private Logger loggerDump;
    /**
     * Remote Windows service control, built in the constructor and shared with every
     * InstallRunnerService this class creates.
     */
    private WindowsServiceControl windowsServiceControl;
    /**
     * SMB file operations (folders, files, free space) used for every upload, check and delete
     * against the remote host.
     */
    private SmbDeploymentService deploymentService;

    /**
     * Classpath folder holding the transporter script templates, registry template, header and
     * icon that are filled in and uploaded.
     */
    private static final String RESOURCE_BASE_FOLDER = "scripting/transporter/";
    private static final String INSTALL_BAT = "install.bat";
    private static final String INSTALL_SCRIPT = "install.ps1";
    private static final String REGISTRY_FILE = "install.reg";
    private static final String UNINSTALL_BAT = "uninstall.bat";
    private static final String UNINSTALL_SCRIPT = "uninstall.ps1";
    private static final String ICON_FILE = "icon.ico";
    /**
     * Remote service name used to query, delete, stop and start the transporter, and passed into
     * the script header as argument 14.
     */
    private static final String TRANSPORTER_SERVICE = "bhsvc";
    private static final String TRANSPORTER_SERVICE_BINARY = "bhsvc.exe";
    private static final String RESOURCE_SCRIPTING_PHYSICAL_FOLDER = "scripting/physical/";
    private static final String DETECT_OS_VERSION_BAT = "detectOsVersion.bat";
    private static final String DETECT_OS_VERSION_RESULTS_FILE = "detectOsVersion.log";
    private static final String INSTALL_BAT_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_BAT;
    private static final String INSTALL_SCRIPT_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_SCRIPT;
    private static final String INSTALL_REGISTRY_RESOURCE = RESOURCE_BASE_FOLDER + REGISTRY_FILE;
    private static final String UNINSTALL_BAT_RESOURCE = RESOURCE_BASE_FOLDER + UNINSTALL_BAT;
    private static final String UNINSTALL_SCRIPT_RESOURCE = RESOURCE_BASE_FOLDER + UNINSTALL_SCRIPT;
    private static final String SCRIPT_HEADER = RESOURCE_BASE_FOLDER + "header.ps1";
    private static final String ICON_FILE_RESOURCE = RESOURCE_BASE_FOLDER + ICON_FILE;
    /**
     * Runner timeout in milliseconds: 2 * 60 * 1000 = 120000, that is two minutes; OS version
     * detection uses it too.
     */
    private static final int INSTALL_TIMEOUT = 2 * 60 * 1000;
    /**
     * Runner timeout for the uninstall script: 60000 ms, one minute.
     */
    private static final int UNINSTALL_TIMEOUT = 60 * 1000;
    /**
     * Lower bound for toJavaPrefsName: characters below 32 are rejected.
     */
    private static final int CODE_SPACE = ' ';
    /**
     * Upper bound for toJavaPrefsName: characters above 127 are rejected, so 127 itself is still
     * accepted.
     */
    private static final int CODE_DELETE = 127;
    /**
     * Success-code list used in the script header when there are no dependencies; note it is bare,
     * unlike the quoted codes built from dependencies.
     */
    private static final String DEFAULT_SUCCESS_CODE = "0";

    /**
     * Both helper services are created here and live as long as this object, so all calls on one
     * instance share them.
     */
    public WindowsDeploymentServiceImpl(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
        this.windowsServiceControl = new WindowsServiceControlImpl(logger, loggerDump);
        this.deploymentService = new SmbDeploymentServiceImpl();
    }

    @Override
    public DeployPackageResponse deploy(DeployPackageRequest request) throws WindowsDeploymentServiceException {
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            // Only CIFS endpoints are handled; any other type is rejected before anything touches
            // the host.
            if (!PackageDeploymentService.ENDPOINT_TYPE.CIFS.equals(endpointInfo.getEndpointType())) {
                throw new FeatureNotSupportedException(LangRemoteDeploy.get("service.windows.deploy.non.cifs"));
            }

            String host = endpointInfo.getHostname();
            // Credentials must be UsernamePasswordCredentials; any other type throws
            // ClassCastException, which the catch below wraps.
            String username        = ((UsernamePasswordCredentials)endpointInfo.getCredentials()).getUser();
            String password        = ((UsernamePasswordCredentials)endpointInfo.getCredentials()).getPassword();

            DeployPackageResponse response;
            switch (request.getTarget()) {
                case TRANSPORTER:
                    // Plain transporter: never uploads a certificate, whether installing or
                    // updating.
                    response = deployWindowsTransporter(endpointInfo, username, password, request.getOptions(), request.isUpdate(), false, request.getProgressListener());
                    break;

                case PHYSICAL_TRANSPORTER:
                    // Physical transporter: a certificate is uploaded only on a fresh install
                    // (update false), so an update keeps whatever certificate is already there.
                    response = deployWindowsTransporter(endpointInfo, username, password, request.getOptions(), request.isUpdate(), !request.isUpdate(), request.getProgressListener());
                    break;

                default:
                    throw new WindowsDeploymentServiceException("target type is not supported: " + request.getTarget());
            }

            // A key is injected only when deployment actually ran (result DEPLOYED, not
            // ALREADY_EXIST) and either this is a fresh install or the options ask for injection;
            // for example, update=true with isInjectKey()=false keeps the existing key.
            if (response.getResult().equals(DeployPackageResponse.RESULT.DEPLOYED)
                && (!request.isUpdate() || ((WindowsTransporterPackageOptions)request.getOptions()).isInjectKey())) {
                DetectOrInjectKeyResponse injectKeyResponse = injectKey(endpointInfo, username, password, (WindowsTransporterPackageOptions)request.getOptions());
                if (injectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED)) {
                    // The injected key comes back hex-encoded from detectOrInjectKey and is
                    // decoded back to bytes for the response.
                    response.setKey(DeployUtils.decodeHex(injectKeyResponse.getKey()));
                }
            }

            return response;
        } catch (Throwable t) {
            throw new WindowsDeploymentServiceException(t);
        }
    }

    /**
     * Decides whether an uninstall must come first, then installs; returns ALREADY_EXIST without
     * changing anything if the service is installed and running and this is not an update.
     */
    private DeployPackageResponse deployWindowsTransporter(EndpointInfo endpointInfo, String username, String password, PackageOptions options, boolean update, boolean uploadCertificate, ProgressListener pl)
            throws WindowsDeploymentServiceException {

        try {
            String host = endpointInfo.getHostname();
            HostInfo hostInfo = new HostInfo(host, username, password);
            // Proxy settings from the endpoint travel with the HostInfo so every later SMB and
            // service call uses them.
            hostInfo.setTransporterHostProxyInfoDto(endpointInfo.getTransporterHostProxyInfoDto());

            boolean runUninstall = false;
            // Progress checkpoints in this flow run 5, 10, 15, 20 and 90; assertNotStopped lets a
            // cancelled operation abort between steps.
            pl.assertNotStopped().report(5);

            if (update) {
                // update should be performed regardless of installed service availability
                runUninstall = true;
            } else {
                // ensure transporter service does not exist
                QueryServiceStatusRequest statusRequest = new QueryServiceStatusRequest(hostInfo, TRANSPORTER_SERVICE);
                QueryServiceStatusResponse queryResponse = windowsServiceControl.queryServiceStatus(statusRequest);
                // Three cases without update: installed and running gives ALREADY_EXIST; installed
                // but not running is cleaned up by uninstall and then reinstalled; not installed
                // goes straight to install.
                if (queryResponse.isInstalled() && queryResponse.isRunning()) {
                    return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST, 0, null, null);
                } else if (queryResponse.isInstalled()) {
                    // removes failed installation
                    runUninstall = true;
                }
            }

            pl.assertNotStopped().report(10);

            // execute uninstallation
            if (runUninstall) {
                // Runs the uninstall script with the update flag so the script header tells it
                // whether this is part of an update.
                doUninstall(hostInfo, options, update, pl);
            }

            doInstall(hostInfo, options, uploadCertificate, pl);

            return new DeployPackageResponse(DeployPackageResponse.RESULT.DEPLOYED, 0, null, null);
        } catch (Throwable t) {
            throw new WindowsDeploymentServiceException(t);
        }
    }

    /**
     * Uploads all transporter files and runs install.bat on the host through the install runner;
     * throws if the runner or the script reports failure, after removing the transporter folder.
     */
    private void doInstall(HostInfo hostInfo, PackageOptions options, boolean uploadCertificate, ProgressListener pl) throws Exception {
        // Both checks run before any folder is created, so a host with no reachable share or too
        // little space is rejected without leaving files behind.
        assertUploadAvailable(hostInfo);
        assertHasFreeSpace(hostInfo);

        WindowsTransporterPackageOptions packageOptions = (WindowsTransporterPackageOptions) options;
        String productName = packageOptions.getProductName();
        String host = hostInfo.getHost();

        // The SMB path (forward slashes, used for uploads) and the local Windows path from
        // getTransporterFolder (backslashes, used inside scripts and by the runner) point at the
        // same folder.
        String targetFolderSmb = MessageFormat.format(RemoteDeployConstants.SMB_NAKIVO_BASE_FOLDER_TEMPLATE, host, productName);
        String transporterFolderSmb = targetFolderSmb + RemoteDeployConstants.PATH_WINDOWS_TRANSPORTER + "/";
        String transporterFolder = getTransporterFolder(productName);

        pl.assertNotStopped().report(15);

        logger.info(LangRemoteDeploy.get("service.windows.deploy.creating.folder", host, targetFolderSmb, transporterFolderSmb));
        // The product folder is created before the transporter subfolder inside it.
        deploymentService.createFolder(new CreateFolderRequest(hostInfo, targetFolderSmb));
        deploymentService.createFolder(new CreateFolderRequest(hostInfo, transporterFolderSmb));

        // Header built with update=false; it is prepended to both the install and uninstall
        // PowerShell scripts written below.
        String scriptHeader = createScriptHeader(packageOptions, false);

        // upload dependency files
        logger.info(LangRemoteDeploy.get("service.windows.deploy.upload.dependencies", host));
        uploadDependencyFiles(hostInfo, transporterFolderSmb, options.getDependencies(), pl);

        // upload package files
        logger.info(LangRemoteDeploy.get("service.windows.deploy.upload.package", host));
        // Excluded folders are matched against the first path segment of each archive entry; see
        // doSkipEntry.
        uploadPackageFiles(hostInfo, transporterFolderSmb, options.getPackageFile(), packageOptions.getExcludedFolders(), pl);

        // upload install/uninstall scripts
        logger.info(LangRemoteDeploy.get("service.windows.deploy.upload.scripts", host));
        createInstallationScript(hostInfo, transporterFolderSmb, scriptHeader, packageOptions);
        createUninstallationScript(hostInfo, transporterFolderSmb, scriptHeader, packageOptions);

        // upload icon
        uploadIcon(hostInfo, transporterFolderSmb, pl);

        if (uploadCertificate) {
            logger.info(LangRemoteDeploy.get("service.windows.deploy.upload.certificate", host));
            uploadCertificateFile(hostInfo, transporterFolderSmb, packageOptions, pl);
        }

        pl.assertNotStopped().report(20);

        // The runner gets the shared SMB and service-control objects; it is uploaded into the
        // product folder, not the transporter subfolder.
        InstallRunnerService installRunnerService = new InstallRunnerService(logger, loggerDump, deploymentService, windowsServiceControl);

        // upload install runner;
        String installRunnerFolderSmb = targetFolderSmb;
        try {
            logger.info(LangRemoteDeploy.get("service.windows.deploy.upload.install.runner", host));
            installRunnerService.uploadInstallRunner(hostInfo, installRunnerFolderSmb, pl);

            // The script is addressed by its local Windows path because the runner executes it on
            // the host, not through the share.
            RunScriptRequest runScriptRequest = new RunScriptRequest(packageOptions.getCompany())
                    .setScriptName(transporterFolder + "\\" + INSTALL_BAT)
                    .setTimeout(INSTALL_TIMEOUT)
                    .setProductName(productName)
                    .setHostInfo(hostInfo)
                    .setTargetPath(installRunnerFolderSmb);

            logger.info(LangRemoteDeploy.get("service.windows.deploy.run.install.runner", host));
            RunScriptResponse response = installRunnerService.runScript(runScriptRequest);
            // Progress jumps from 20 to 90 once the runner returns; the uploads and the run do not
            // report stages of their own here.
            pl.report(90);

            ExitCodeInfo exitCodeInfo = response.getExitCodeInfo();

            // Success needs both a SUCCESS runner result and script exit code 0; a non-zero script
            // code uses the command message, any other runner result uses the runner message.
            if (exitCodeInfo.getResult() != ExitCodeInfo.RESULT.SUCCESS || exitCodeInfo.getScriptExitCode() != 0) {

                String message;
                if (exitCodeInfo.getResult() == ExitCodeInfo.RESULT.SUCCESS) {
                    message = LangRemoteDeploy.get("service.package.windows.transporter.cannot.install.command", exitCodeInfo.getScriptExitCode(), exitCodeInfo.getReason());
                } else {
                    message = LangRemoteDeploy.get("service.package.windows.transporter.cannot.install.runner", exitCodeInfo.getResult(), exitCodeInfo.getReason());
                }
                // Removes the transporter folder and then the product folder if it is empty,
                // before the exception is thrown; the finally block still deletes the runner
                // afterwards.
                cleanupInstallFolder(hostInfo, targetFolderSmb);
                throw new WindowsDeploymentServiceException(message);
            }
        } finally {
            // Runs on success and on failure, so the install runner is removed from the product
            // folder either way.
            installRunnerService.deleteInstallRunner(hostInfo, installRunnerFolderSmb);
        }
    }

    /**
     * Writes a fresh key into the id file in the transporter folder through detectOrInjectKey,
     * with inject-only set so an existing id in the file is kept while its key is replaced.
     */
    private DetectOrInjectKeyResponse injectKey(EndpointInfo endpointInfoPrev, String username, String password, WindowsTransporterPackageOptions options) throws WindowsDeploymentServiceException {
        String host = endpointInfoPrev.getHostname();
        String productName = options.getProductName();
        String targetFolder = MessageFormat.format(RemoteDeployConstants.SMB_NAKIVO_BASE_FOLDER_TEMPLATE, host, productName);
        String transporterFolder = targetFolder + RemoteDeployConstants.PATH_WINDOWS_TRANSPORTER + "/";
        String bhsvcIdFilePath = transporterFolder + RemoteDeployConstants.BHSVC_ID_FILE_NAME;
        // A new endpoint is built with type CIFS so detectOrInjectKey's type check passes,
        // carrying the same host, credentials and proxy info.
        EndpointInfo endpointInfo = new EndpointInfo()
                .setOs(PackageDeploymentService.OS.WINDOWS)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                .setHostname(host)
                .setTransporterHostProxyInfoDto(endpointInfoPrev.getTransporterHostProxyInfoDto())
                .setCredentials(new UsernamePasswordCredentials(username, password));
        DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                .setEndpointInfo(endpointInfo)
                .setTargetFile(bhsvcIdFilePath)
                .setDetectOnly(false)
                .setInjectOnly(true);
        return detectOrInjectKey(detectOrInjectKeyRequest);
    }

    /**
     * Builds the local Windows path of the transporter folder from the base-folder template,
     * joined with a backslash.
     */
    private static String getTransporterFolder(String productName) {
        String targetFolder = MessageFormat.format(RemoteDeployConstants.NAKIVO_BASE_FOLDER_TEMPLATE, productName);
        return targetFolder + "\\" + RemoteDeployConstants.PATH_WINDOWS_TRANSPORTER;
    }

    /**
     * Runs uninstall.bat on the host through the install runner and then removes the product
     * folder if it is left empty; returns quietly when the transporter folder does not exist.
     */
    private void doUninstall(HostInfo hostInfo, PackageOptions options, boolean update, ProgressListener pl)
            throws WindowsServiceControlException, IOException, SmbDeploymentServiceException, InterruptedException, WindowsDeploymentServiceException {
        WindowsTransporterPackageOptions packageOptions = (WindowsTransporterPackageOptions) options;
        String productName = packageOptions.getProductName();

        String targetFolderSmb = MessageFormat.format(RemoteDeployConstants.SMB_NAKIVO_BASE_FOLDER_TEMPLATE, hostInfo.getHost(), productName);
        String transporterFolderSmb = targetFolderSmb + RemoteDeployConstants.PATH_WINDOWS_TRANSPORTER + "/";
        String transporterFolder = getTransporterFolder(productName);

        // If there is no transporter folder the method returns before deleting the service or
        // writing scripts, so a host without the folder is treated as already uninstalled.
        boolean hasTransporterFolder = deploymentService.checkFolder(new CheckFolderRequest(hostInfo, transporterFolderSmb));
        if (!hasTransporterFolder) {
            logger.info(LangRemoteDeploy.get("service.windows.deploy.folder.does.not.exist"));
            return;
        }

        // The service is deleted before the uninstall script runs.
        windowsServiceControl.deleteService(new DeleteServiceRequest(hostInfo, TRANSPORTER_SERVICE, true));

        String scriptHeader = createScriptHeader(packageOptions, update);
        // The uninstall scripts are rewritten with a header that carries this call's update flag,
        // replacing whatever copies were uploaded at install time.
        createUninstallationScript(hostInfo, transporterFolderSmb, scriptHeader, packageOptions);

        InstallRunnerService installRunnerService = new InstallRunnerService(logger, loggerDump, deploymentService, windowsServiceControl);

        // upload install runner;
        String installRunnerFolderSmb = targetFolderSmb;
        try {
            installRunnerService.uploadInstallRunner(hostInfo, installRunnerFolderSmb, pl);

            RunScriptRequest runScriptRequest = new RunScriptRequest(packageOptions.getCompany())
                    .setScriptName(transporterFolder + "\\" + UNINSTALL_BAT)
                    .setTimeout(UNINSTALL_TIMEOUT)
                    .setProductName(productName)
                    .setHostInfo(hostInfo)
                    .setTargetPath(installRunnerFolderSmb);

            RunScriptResponse response = installRunnerService.runScript(runScriptRequest);

            ExitCodeInfo exitCodeInfo = response.getExitCodeInfo();
            // Unlike install, a CANNOT_RUN_INSTALL_RUNNER result still counts as success when the
            // script exit code is 0; every other combination throws.
            if ((exitCodeInfo.getResult() == ExitCodeInfo.RESULT.SUCCESS || exitCodeInfo.getResult() == ExitCodeInfo.RESULT.CANNOT_RUN_INSTALL_RUNNER) && exitCodeInfo.getScriptExitCode() == 0) {
                // success
            } else {

                String message;
                if (exitCodeInfo.getResult() == ExitCodeInfo.RESULT.SUCCESS) {
                    message = LangRemoteDeploy.get("service.package.windows.transporter.cannot.uninstall.command", exitCodeInfo.getScriptExitCode(), exitCodeInfo.getReason());
                } else {
                    message = LangRemoteDeploy.get("service.package.windows.transporter.cannot.uninstall.runner", exitCodeInfo.getResult(), exitCodeInfo.getReason());
                }
                throw new WindowsDeploymentServiceException(message);
            }
        } finally {
            installRunnerService.deleteInstallRunner(hostInfo, installRunnerFolderSmb);
        }

        // Only reached when the script succeeded; a failure above throws before the product folder
        // is checked.
        deleteProductFolderIfEmpty(hostInfo, targetFolderSmb);
    }

    /**
     * Best-effort cleanup after a failed install: SMB errors are printed, not thrown, so the
     * install failure message is not replaced.
     */
    private void cleanupInstallFolder(HostInfo hostInfo, String targetFolderSmb) {
        try {
            String transporterFolderSmb = targetFolderSmb + RemoteDeployConstants.PATH_WINDOWS_TRANSPORTER + "/";
            deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, transporterFolderSmb));
            deleteProductFolderIfEmpty(hostInfo, targetFolderSmb);
        } catch (SmbDeploymentServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the product folder only when checkEmptyFolder says it is empty; SMB errors are
     * printed and swallowed.
     */
    private void deleteProductFolderIfEmpty(HostInfo hostInfo, String targetFolderSmb) {
        try {
            if (deploymentService.checkEmptyFolder(new CheckFolderRequest(hostInfo, targetFolderSmb))) {
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, targetFolderSmb));
            }
        } catch (SmbDeploymentServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * The icon upload is optional: any failure, including a missing resource, is printed and the
     * install continues.
     */
    private void uploadIcon(HostInfo hostInfo, String targetFolder, ProgressListener pl) {
        try {
            try (InputStream stream = StreamUtils.getResourceAsStream(ICON_FILE_RESOURCE)) {
                deploymentService.uploadFile(new UploadFileRequest(hostInfo, targetFolder + ICON_FILE, stream, pl));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Fills the header template with 23 positional arguments, {0} through {22}; reordering the
     * list below shifts every placeholder in header.ps1, so both must change together.
     */
    private String createScriptHeader(WindowsTransporterPackageOptions packageOptions, boolean update) throws IOException {
        String headerTemplate = StreamUtils.readResourceAsString(SCRIPT_HEADER);

        String productName = packageOptions.getProductName();
        String productUuid = packageOptions.getProductUuid();
        String support = packageOptions.getSupportEmail();
        String website = packageOptions.getWebsiteUrl();
        String version = packageOptions.getVersion();
        String company = packageOptions.getCompanyFull();

        String installLocation = MessageFormat.format(RemoteDeployConstants.NAKIVO_BASE_FOLDER_TEMPLATE, productName);
        String transporterInstallLocation = installLocation + "\\" + RemoteDeployConstants.PATH_WINDOWS_TRANSPORTER;
        // The port is turned into a String first, since MessageFormat would format a number with
        // locale grouping, for example 9446 as "9,446".
        String port = Integer.toString(packageOptions.getPort());

        String firewallPortRange = MessageFormat.format(RemoteDeployConstants.TRANSPORTER_PORTS_TEMPLATE,
                packageOptions.getPort(), packageOptions.getDataPortRangeStart(), packageOptions.getDataPortRangeEnd());

        String serviceDescription = LangRemoteDeploy.get("service.package.windows.transporter.service.description", productName);
        String transporterServiceDisplayName = MessageFormat.format(RemoteDeployConstants.TRANSPORTER_SERVICE_DISPLAY_NAME_TEMPLATE, productName);

        // Both values depend on the dependency list; see the two helpers below.
        String dependencySuccessCodes = collectDependencySuccessCodes(packageOptions);
        boolean optionalDependency = isOptionalDependency(packageOptions);

        // Arguments 10 and 11 are the product UUID and the hive root in Preferences-style
        // escaping, the same encoding used for the registry file.
        return MessageFormat.format(headerTemplate, productName, productUuid, support, website, version,
                company, installLocation, transporterInstallLocation,
                REGISTRY_FILE, UNINSTALL_SCRIPT, toJavaPrefsName(productUuid), toJavaPrefsName(RemoteDeployConstants.INSTALL_HIVE_ROOT),
                port, firewallPortRange, TRANSPORTER_SERVICE, transporterServiceDisplayName, TRANSPORTER_SERVICE_BINARY,
                serviceDescription, ICON_FILE, String.valueOf(update), String.valueOf(optionalDependency), dependencySuccessCodes, String.valueOf(packageOptions.isSkipVcRedist()));
    }

    /**
     * Builds a comma-separated list of quoted success codes from the first dependency only; with
     * codes {0, 1} the result is "0", "1" with quotes, and with no dependencies it is the unquoted
     * default "0".
     */
    private String collectDependencySuccessCodes(WindowsTransporterPackageOptions packageOptions) {
        String successCodes = DEFAULT_SUCCESS_CODE;

        List<Dependency> dependencies = packageOptions.getDependencies();
        if (dependencies != null && !dependencies.isEmpty()) {
            int[] successCodeArray = dependencies.get(0).getSuccessOn();
            successCodes = Arrays.stream(successCodeArray)
                    .mapToObj(s -> "\"" + s + "\"")
                    .collect(Collectors.joining(", "));
        }

        return successCodes;
    }

    /**
     * True when every dependency is optional or the list is empty; the loop stops at the first
     * non-optional one and returns false.
     */
    private boolean isOptionalDependency(WindowsTransporterPackageOptions packageOptions) {
        boolean optionalDependency =  true;

        List<Dependency> dependencies = packageOptions.getDependencies();
        for(Dependency dependency: dependencies) {
            if (!dependency.isOptional()) {
                optionalDependency = false;
                break;
            }
        }

        return optionalDependency;
    }

    /**
     * Writes uninstall.bat (template filled with the local transporter path as {0}) and
     * uninstall.ps1 (header followed by the script body) into the transporter folder.
     */
    private void createUninstallationScript(HostInfo hostInfo, String transporterFolderSmb, String scriptHeader, WindowsTransporterPackageOptions packageOptions) throws IOException, SmbDeploymentServiceException {
        try(OutputStream outputStream = deploymentService.createFile(new CreateFileRequest(hostInfo, transporterFolderSmb + UNINSTALL_BAT))) {
            String uninstallBatTemplate = StreamUtils.readResourceAsString(UNINSTALL_BAT_RESOURCE);
            String uninstallBat = MessageFormat.format(uninstallBatTemplate, getTransporterFolder(packageOptions.getProductName()));
            // getBytes without a charset uses the JVM's default charset, so the script bytes
            // depend on the platform this code runs on.
            outputStream.write(uninstallBat.getBytes());
        }

        try(OutputStream outputStream = deploymentService.createFile(new CreateFileRequest(hostInfo, transporterFolderSmb + UNINSTALL_SCRIPT))) {
            String uninstallScript = StreamUtils.readResourceAsString(UNINSTALL_SCRIPT_RESOURCE);
            outputStream.write(scriptHeader.getBytes());
            outputStream.write(uninstallScript.getBytes());
        }
    }

    /**
     * Writes install.bat, install.ps1 (header plus body) and the registry file into the
     * transporter folder; the registry file keys are built with toJavaPrefsName.
     */
    private void createInstallationScript(HostInfo hostInfo, String transporterFolderSmb, String scriptHeader,
                                          WindowsTransporterPackageOptions packageOptions) throws SmbDeploymentServiceException, IOException {
        try(OutputStream outputStream = deploymentService.createFile(new CreateFileRequest(hostInfo, transporterFolderSmb + INSTALL_BAT))) {
            String installBatTemplate = StreamUtils.readResourceAsString(INSTALL_BAT_RESOURCE);
            String installBat = MessageFormat.format(installBatTemplate, getTransporterFolder(packageOptions.getProductName()));
            outputStream.write(installBat.getBytes());
        }

        try(OutputStream outputStream = deploymentService.createFile(new CreateFileRequest(hostInfo, transporterFolderSmb + INSTALL_SCRIPT))) {
            String installScript = StreamUtils.readResourceAsString(INSTALL_SCRIPT_RESOURCE);
            outputStream.write(scriptHeader.getBytes());
            outputStream.write(installScript.getBytes());
        }

        String productName = packageOptions.getProductName();
        String productUuid = packageOptions.getProductUuid();
        String productVersion = packageOptions.getVersion();

        String registryFileTemplate = StreamUtils.readResourceAsString(INSTALL_REGISTRY_RESOURCE);
        // Registry root is the escaped hive root and the escaped product UUID joined by a
        // backslash; it fills {0}, and the install type UUID, install location, product name and
        // version fill {1} through {4}.
        String regFileRoot = toJavaPrefsName(RemoteDeployConstants.INSTALL_HIVE_ROOT) + "\\" + toJavaPrefsName(productUuid);
        String installLocation = MessageFormat.format(RemoteDeployConstants.NAKIVO_BASE_FOLDER_TEMPLATE, productName);
        String registryFileContent = MessageFormat.format(registryFileTemplate,
                regFileRoot,
                toJavaPrefsName(packageOptions.getProductInstallTypeUuid()),
                toJavaPrefsName(installLocation),
                toJavaPrefsName(productName),
                toJavaPrefsName(productVersion));

        try(OutputStream outputStream = deploymentService.createFile(new CreateFileRequest(hostInfo, transporterFolderSmb + REGISTRY_FILE))) {
            outputStream.write(registryFileContent.getBytes());
        }
    }

    /**
     * Chooses the extractor by archive format; anything that is neither zip nor 7z is rejected
     * with FeatureNotSupportedException before any entry is uploaded.
     */
    private void uploadPackageFiles(HostInfo hostInfo, String folder, File packageFile, @Nullable List<String> excludedFolders, ProgressListener pl) throws Exception {
        if (ZipUtils.isZip(packageFile)) {
            uploadZip(hostInfo, folder, packageFile, excludedFolders, pl);
        } else if (SevenZipUtils.is7Zip(packageFile)) {
            upload7Zip(hostInfo, folder, packageFile, excludedFolders, pl);
        } else {
            throw new FeatureNotSupportedException(LangRemoteDeploy.get("service.package.windows.transporter.unknown.archive", packageFile.getName()));
        }
    }

    /**
     * Streams each zip entry straight to the share: directories become folders, files are copied,
     * excluded top-level folders are skipped.
     */
    private void uploadZip(HostInfo hostInfo, String folder, File packageFile, List<String> excludedFolders, ProgressListener pl) throws Exception {
        ZipUtils.processAllEntries(packageFile, (stream, entry) -> {
            // Checked per entry, so cancellation takes effect between files even in a large
            // archive.
            pl.assertNotStopped();

            String entryName = entry.getName();
            if (doSkipEntry(excludedFolders, entry.isDirectory(), entryName)) {
                return;
            }

            // Validation happens before the entry is written, so a rejected entry aborts the
            // upload at that point.
            String smbPath = resolveEntryPath(folder, entryName);

            if (entry.isDirectory()) {
                deploymentService.createFolder(new CreateFolderRequest(hostInfo, smbPath));
            } else {
                try (OutputStream outputStream = deploymentService.createFile(new CreateFileRequest(hostInfo, smbPath))) {
                    StreamUtils.copyStream(new BufferedInputStream(stream), outputStream, pl);
                }
            }
        });
    }


    /**
     * Same per-entry flow as uploadZip, but each file's stream is opened from the 7z archive and
     * closed here after copying.
     */
    private void upload7Zip(HostInfo hostInfo, String folder, File packageFile, List<String> excludedFolders, ProgressListener pl) throws Exception {
        SevenZipUtils.processAllEntries(packageFile, (archiveFile, entry) -> {
            pl.assertNotStopped();

            String entryName = entry.getName();
            if (doSkipEntry(excludedFolders, entry.isDirectory(), entryName)) {
                return;
            }

            String smbPath = resolveEntryPath(folder, entryName);

            if (entry.isDirectory()) {
                deploymentService.createFolder(new CreateFolderRequest(hostInfo, smbPath));
            } else {
                try (OutputStream outputStream = deploymentService.createFile(new CreateFileRequest(hostInfo, smbPath))) {
                    try (InputStream sourceStream = new BufferedInputStream(archiveFile.getInputStream(entry))) {
                        StreamUtils.copyStream(sourceStream, outputStream, pl);
                    }
                }
            }
        });
    }

    /**
     * Rejects entry names that are absolute or contain a ".." segment, split on either slash, so
     * every upload path stays under folder; "lib/a.dll" becomes folder + "lib/a.dll", while
     * "lib/../x" or "/x" throws.
     */
    private static String resolveEntryPath(String folder, String entryName) {
        if (entryName.startsWith("/") || entryName.startsWith("\\")) {
            throw new FeatureNotSupportedException("archive entry is outside of the target folder: " + entryName);
        }
        for (String segment : entryName.split("[/\\\\]")) {
            // Segments are trimmed before the comparison, so " .. " is rejected as well.
            if ("..".equals(segment.trim())) {
                throw new FeatureNotSupportedException("archive entry is outside of the target folder: " + entryName);
            }
        }
        return folder + entryName;
    }

    /**
     * True only when the entry's top-level folder is listed; with excluded ["docs"],
     * "docs/readme.txt" and the directory "docs" are skipped, while the root file "readme.txt" is
     * kept.
     */
    private boolean doSkipEntry(List<String> excludedFolders, boolean isDirectory, String entryName) {
        if (excludedFolders == null || excludedFolders.isEmpty()) {
            return false;
        }

        String directEntryFolder = null;

        // Only a forward slash is treated as a separator here, so a name using backslashes counts
        // as a root-level entry.
        int firstSeparator = entryName.indexOf("/");
        if (firstSeparator < 0) {
            // file in root folder or root folder
            if (isDirectory) {
                directEntryFolder = entryName;
            }
        } else {
            // entry in subfolder
            directEntryFolder = entryName.substring(0, firstSeparator);
        }

        return ((directEntryFolder != null) && excludedFolders.contains(directEntryFolder));
    }

    /**
     * Copies each dependency file into folder under its own file name, with no subfolders; two
     * dependencies with the same file name would target the same path.
     */
    private void uploadDependencyFiles(HostInfo hostInfo, String folder, List<Dependency> dependencies, ProgressListener pl) throws SmbDeploymentServiceException, IOException {
        for (Dependency dependency : dependencies) {
            String smbPath = folder + dependency.getFile().getName();
            try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(dependency.getFile().toPath()))) {
                try (OutputStream outputStream = deploymentService.createFile(new CreateFileRequest(hostInfo, smbPath))) {
                    StreamUtils.copyStream(inputStream, outputStream, pl);
                }
            }
        }
    }

    /**
     * Generates a fresh certificate pair for the product's subject and issuer and uploads only the
     * PEM text as the transporter certificate file.
     */
    private void uploadCertificateFile(HostInfo hostInfo, String folder, WindowsTransporterPackageOptions packageOptions, ProgressListener pl) throws SmbDeploymentServiceException, WindowsServiceControlException {
        String subject = MessageFormat.format(RemoteDeployConstants.CERTIFICATE_SUBJECT_TEMPLATE, packageOptions.getProductName());
        String issuer = MessageFormat.format(RemoteDeployConstants.CERTIFICATE_ISSUER_TEMPLATE, packageOptions.getProductName());
        CertificatePair pair = DeployUtils.generateCertificate(subject, issuer);
        InputStream inputStream = new ByteArrayInputStream(pair.getPem().getBytes());
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, folder + RemoteDeployConstants.TRANSPORTER_CERTIFICATE_FILE_NAME, inputStream, pl));
    }

    /**
     * The boolean from checkFile is not examined; this only fails if checkFile throws for the
     * share root.
     */
    private void assertUploadAvailable(HostInfo hostInfo) throws SmbDeploymentServiceException {
        String smbPath = MessageFormat.format(RemoteDeployConstants.SMB_ROOT_FOLDER, hostInfo.getHost());
        deploymentService.checkFile(new CheckFileRequest(hostInfo, smbPath));
    }

    private void assertHasFreeSpace(HostInfo hostInfo) throws SmbDeploymentServiceException {
        String smbPath = MessageFormat.format(RemoteDeployConstants.SMB_ROOT_FOLDER, hostInfo.getHost());
        long freeSpace = deploymentService.getFreeSpace(new GetFreeSpaceRequest(hostInfo, smbPath));
        // Rejects the host when free space on the share root is below the configured minimum; both
        // sizes are rendered as readable byte counts in the message.
        if (freeSpace < RemoteDeployConstants.WINDOWS_MIN_FREE_SPACE_BYTES) {
            throw new SmbDeploymentServiceException(LangRemoteDeploy.get("service.package.windows.free.space", hostInfo.getHost(), RenderingUtils.prettyBytes(freeSpace), RenderingUtils.prettyBytes(RemoteDeployConstants.WINDOWS_MIN_FREE_SPACE_BYTES)));
        }
    }

    @Override
    public DetectProductResponse detect(DetectProductRequest request) throws WindowsDeploymentServiceException {
        // Detection is not supported on Windows; both detect overloads always throw.
        throw new FeatureNotSupportedException("Windows transporter detection is not supported");
    }

    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws WindowsDeploymentServiceException {
        throw new FeatureNotSupportedException("Windows transporter detection is not supported");
    }

    @Override
    public void uninstall(UninstallPackageRequest request) throws WindowsDeploymentServiceException {
        try {
            EndpointInfo endpointInfo = request.getEndpoint();
            String host                 = endpointInfo.getHostname();
            String username             = ((UsernamePasswordCredentials)endpointInfo.getCredentials()).getUser();
            String password             = ((UsernamePasswordCredentials)endpointInfo.getCredentials()).getPassword();

            HostInfo hostInfo = new HostInfo(host, username, password);
            hostInfo.setTransporterHostProxyInfoDto(endpointInfo.getTransporterHostProxyInfoDto());

            doUninstall(hostInfo, request.getOptions(), false, request.getProgressListener());
        } catch (Exception e) {
            throw new WindowsDeploymentServiceException(e);
        }
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws WindowsDeploymentServiceException {
        try {
            EndpointInfo endpointInfo = request.getEndpointInfo();
            if (!PackageDeploymentService.ENDPOINT_TYPE.CIFS.equals(endpointInfo.getEndpointType())) {
                throw new FeatureNotSupportedException("non-CIFS deployment is not supported");
            }

            String host             = endpointInfo.getHostname();
            String username         = ((UsernamePasswordCredentials)endpointInfo.getCredentials()).getUser();
            String password         = ((UsernamePasswordCredentials)endpointInfo.getCredentials()).getPassword();

            HostInfo hostInfo = new HostInfo(host, username, password);
            hostInfo.setTransporterHostProxyInfoDto(endpointInfo.getTransporterHostProxyInfoDto());

            byte[] id = null;
            byte[] key = null;
            DetectOrInjectKeyResponse.RESULT result = DetectOrInjectKeyResponse.RESULT.NOT_EXIST;
            String bhsvcIdFilePath = request.getTargetFile();
            // When the file is missing, id and key stay null: detect-only returns NOT_EXIST,
            // otherwise a new id and key are generated below.
            if (deploymentService.checkFile(new CheckFileRequest(hostInfo, bhsvcIdFilePath))) {
                byte[] fileContent = deploymentService.downloadFileAsByteArray(new DownloadFileRequest(hostInfo, bhsvcIdFilePath));
                // Normal mode reuses the stored key as ALREADY_EXIST if present, or keeps just the
                // id if only that is there; inject-only keeps the id and always writes a new key.
                if (!request.isInjectOnly()) {
                    if (DeployUtils.containsIdAndKey(fileContent)) {
                        key = DeployUtils.extractKey(fileContent);
                        result = DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST;
                    } else if (DeployUtils.containsId(fileContent)) {
                        id = DeployUtils.extractId(fileContent);
                    }
                } else {
                    id = DeployUtils.extractId(fileContent);
                }
            }

            // Writing happens only when no key was found and the request is not detect-only; an
            // ALREADY_EXIST result leaves the file and service untouched.
            if (key == null && !request.isDetectOnly()) {
                if (id == null) {
                    id = DeployUtils.generateId();
                }

                // The key is derived from the id's string form and a freshly generated password,
                // so reinjecting with the same id still yields a new key.
                key = EncryptionUtils.generatePresharedKey(DeployUtils.convertIdByteToString(id), DeployUtils.generatePassword());

                byte[] idAndKey = DeployUtils.concatIdAndKey(id, key);
                // The whole file is replaced with id followed by key; no progress listener is
                // passed for this small upload.
                deploymentService.uploadFile(new UploadFileRequest(hostInfo, bhsvcIdFilePath, new ByteArrayInputStream(idAndKey), null));

                result = DetectOrInjectKeyResponse.RESULT.INJECTED;

                // The service is stopped and started after every write, including during a fresh
                // deploy through injectKey.
                restartTransporterService(hostInfo);
            }

            // The key is returned hex-encoded; deploy decodes it back to bytes.
            return new DetectOrInjectKeyResponse(result, DeployUtils.encodeHex(key));
        } catch (Throwable t) {
            throw new WindowsDeploymentServiceException(t);
        }
    }

    @Override
    public DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws WindowsDeploymentServiceException {
        EndpointInfo endpointInfo = request.getEndpointInfo();

        String host         = endpointInfo.getHostname();
        // These casts run before the try block, so a wrong credential type surfaces as a
        // ClassCastException rather than being wrapped.
        String username     = ((UsernamePasswordCredentials)endpointInfo.getCredentials()).getUser();
        String password     = ((UsernamePasswordCredentials)endpointInfo.getCredentials()).getPassword();

        HostInfo hostInfo = new HostInfo(host, username, password);
        hostInfo.setTransporterHostProxyInfoDto(endpointInfo.getTransporterHostProxyInfoDto());

        // SMB path of the temp folder; the runner below addresses the same folder by its local
        // Windows path built from the root and temp constants.
        String targetFolderSmb = MessageFormat.format(RemoteDeployConstants.SMB_ROOT_FOLDER, host) + RemoteDeployConstants.WINDOWS_TEMP_FOLDER + "/";

        InstallRunnerService installRunnerService = new InstallRunnerService(logger, loggerDump, deploymentService, windowsServiceControl);

        try {
            assertUploadAvailable(hostInfo);
            assertHasFreeSpace(hostInfo);

            deploymentService.createFolder(new CreateFolderRequest(hostInfo, targetFolderSmb));

            // upload detect os version file
            String path = RESOURCE_SCRIPTING_PHYSICAL_FOLDER + DETECT_OS_VERSION_BAT;
            try (InputStream inputStream = StreamUtils.getResourceAsStream(path)) {
                deploymentService.uploadFile(new UploadFileRequest(hostInfo, targetFolderSmb + DETECT_OS_VERSION_BAT, inputStream, null));
            }

            // upload install runner
            installRunnerService.uploadInstallRunner(hostInfo, targetFolderSmb, null);

            RunScriptRequest runScriptRequest = new RunScriptRequest(request.getRequesterInfo().getCompany())
                    .setScriptName(RemoteDeployConstants.WINDOWS_ROOT_FOLDER + RemoteDeployConstants.WINDOWS_TEMP_FOLDER + "\\" + DETECT_OS_VERSION_BAT)
                    .setTimeout(INSTALL_TIMEOUT)
                    .setHostInfo(hostInfo)
                    .setTargetPath(targetFolderSmb);

            RunScriptResponse response = installRunnerService.runScript(runScriptRequest);
            ExitCodeInfo exitCodeInfo = response.getExitCodeInfo();

            if (exitCodeInfo.getResult() != ExitCodeInfo.RESULT.SUCCESS || exitCodeInfo.getScriptExitCode() != 0) {
                String message;
                if (exitCodeInfo.getResult() == ExitCodeInfo.RESULT.SUCCESS) {
                    message = LangRemoteDeploy.get("service.package.windows.transporter.cannot.detect.command", exitCodeInfo.getScriptExitCode(), exitCodeInfo.getReason());
                } else {
                    message = LangRemoteDeploy.get("service.package.windows.transporter.cannot.detect.runner", exitCodeInfo.getResult(), exitCodeInfo.getReason());
                }

                throw new WindowsDeploymentServiceException(message);
            }

            String[] result = deploymentService.downloadFile(new DownloadFileRequest(hostInfo, targetFolderSmb + DETECT_OS_VERSION_RESULTS_FILE));
            // Only the first element of the downloaded result is split, on any run of CR or LF; a
            // log of "lineA\r\nlineB\r\n" yields "lineA" and "lineB" as the two version values.
            String[] osVersions = result[0].split("[\\r\\n]+");
            // Fewer than two lines is treated as a failed detection, with the downloaded content
            // joined into the message.
            if (osVersions.length < 2) {
                String message = LangRemoteDeploy.get("service.package.windows.transporter.cannot.detect.command", exitCodeInfo.getScriptExitCode(), String.join(",", result));
                throw new WindowsDeploymentServiceException(message);
            }

            return new DetectOsVersionResponse(0, osVersions[0], osVersions[1]);
        } catch (Throwable t) {
            throw new WindowsDeploymentServiceException(t);
        } finally {
            // The temp folder is always deleted; on an SMB error the delete is retried once after
            // 15 seconds, and a second failure is only printed.
            try {
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, targetFolderSmb));
            } catch (SmbDeploymentServiceException e) {
                try {
                    Thread.sleep(15000);
                    deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, targetFolderSmb));
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the transporter service, waits two seconds, then starts it; an interrupt only cuts the
     * pause short and the start still follows.
     */
    private void restartTransporterService(HostInfo hostInfo) throws WindowsServiceControlException {
        StopServiceRequest stopServiceRequest = new StopServiceRequest(hostInfo, TRANSPORTER_SERVICE);
        windowsServiceControl.stopService(stopServiceRequest);

        try {
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {

        }

        StartServiceRequest startServiceRequest = new StartServiceRequest(hostInfo, TRANSPORTER_SERVICE);
        windowsServiceControl.startService(startServiceRequest);
    }

    /**
     * Escapes a name for registry use: backslash becomes "//", slash becomes a backslash, and each
     * uppercase letter gets a "/" prefix; for example "Ab/c\d" becomes "/Ab\c//d".
     */
    private static String toJavaPrefsName(String javaName) {
        StringBuilder windowsName = new StringBuilder();
        for (int i = 0; i < javaName.length(); i++) {
            char ch = javaName.charAt(i);
            // Characters outside 32..127 cannot be encoded this way and abort with
            // FeatureNotSupportedException.
            if (ch < CODE_SPACE || ch > CODE_DELETE) {
                throw new FeatureNotSupportedException("unable to convert to Windows name");
            }

            if (ch == '\\') {
                windowsName.append("//");
            } else if (ch == '/') {
                windowsName.append('\\');
            } else if (ch >= 'A' && ch <= 'Z') {
                windowsName.append('/').append(ch);
            } else {
                windowsName.append(ch);
            }
        }

        return windowsName.toString();
    }

}
