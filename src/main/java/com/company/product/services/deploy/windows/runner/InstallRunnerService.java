/*
 * Runs a script on a remote Windows host by installing a bundled runner executable as a temporary
 * auto-start service, starting it, and waiting until it stops. uploadInstallRunner must place the
 * executable under the target path before runScript, whose service binary path is built from that
 * path and the runner file name; deleteInstallRunner removes it afterwards. runScript tags each
 * run with a random id, reads back the "<id>.log" and "<id>.txt" files the run leaves, parses the
 * exit-code text into an ExitCodeInfo, and in a finally block always tries to delete the service
 * and those two files.
 */
package com.company.product.services.deploy.windows.runner;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.annotations.Nullable;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlException;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.windows.runner.call.RunScriptRequest;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo.RESULT;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.slf4j.Logger;

public class InstallRunnerService {
	private final SmbDeploymentService deploymentService;
	private final WindowsServiceControl windowsServiceControl;
	private final Logger logger;
	private final Logger loggerDump;

	private static final String RESOURCE_BASE_FOLDER = "scripting/transporter/"; //$NON-NLS-1$
	private static final String INSTALL_RUNNER_FILE = "install-runner-x64.exe"; //$NON-NLS-1$
	private static final String INSTALL_RUNNER_SERVICE_NAME = "nkv-install-runner"; //$NON-NLS-1$
	private static final String INSTALL_RUNNER_FILE_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_RUNNER_FILE;
	private static final String INSTALL_RUNNER_UNDER_NETWORK_SERVICE = "NT AUTHORITY\\NetworkService"; //$NON-NLS-1$
	private static final String INSTALL_RUNNER_UNDER_LOCAL_SERVICE = "NT AUTHORITY\\LocalService"; //$NON-NLS-1$
	/**
	 * A null account name is passed through to CreateServiceRequest for LOCAL_SYSTEM, exactly as
	 * when no account is requested at all.
	 */
	private static final String INSTALL_RUNNER_UNDER_LOCAL_SYSTEM = null;
	private static final String INSTALL_RUNNER_LOG_EXT = ".log"; //$NON-NLS-1$
	private static final String INSTALL_RUNNER_EXIT_CODE_EXT = ".txt"; //$NON-NLS-1$
	private static final int PROCESSING_DELAY = 2000; // 2 secs //$NON-NLS-1$

	/**
	 * Lines of the exit-code file are matched by these prefixes case-insensitively; the value
	 * starts one character after the prefix, skipping a separator such as ':'.
	 */
	private static final String APP_EXIT_CODE = "app exit code"; //$NON-NLS-1$
	private static final String SCRIPT_EXIT_CODE = "command exit code"; //$NON-NLS-1$
	private static final String REASON = "reason"; //$NON-NLS-1$

	/**
	 * App exit codes: 0 maps to SUCCESS and -100001 to TIMEOUT; -100002 and any other value map to
	 * FAIL.
	 */
	private final static long EXIT_CODE_TIMEOUT = -100001;
	private final static long EXIT_CODE_FAIL = -100002;
	private final static long EXIT_CODE_SUCCESS = 0;

	public InstallRunnerService(Logger logger, Logger loggerDump, SmbDeploymentService deploymentService, WindowsServiceControl windowsServiceControl) {
		this.logger = logger;
		this.loggerDump = loggerDump;
		this.deploymentService = deploymentService;
		this.windowsServiceControl = windowsServiceControl;
	}

	/**
	 * targetPath is joined directly to the file name, so it needs a trailing separator; the
	 * resource stream is closed after the upload whether or not it succeeds.
	 */
	public void uploadInstallRunner(HostInfo hostInfo, String targetPath, @Nullable StopListener stopListener) throws IOException, SmbDeploymentServiceException {
		try (InputStream stream = StreamUtils.getResourceAsStream(INSTALL_RUNNER_FILE_RESOURCE)) {
			deploymentService.uploadFile(new UploadFileRequest(hostInfo, targetPath + INSTALL_RUNNER_FILE, stream, stopListener));
		}
	}

	/**
	 * Every Throwable is printed and swallowed, so callers never see a failed delete.
	 */
	public void deleteInstallRunner(HostInfo hostInfo, String targetPath) {
		try {
			final String fileName = targetPath + INSTALL_RUNNER_FILE;
			DeleteFileRequest deleteRequest = new DeleteFileRequest(hostInfo, fileName);
			deploymentService.deleteFile(deleteRequest);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public RunScriptResponse runScript(RunScriptRequest request) throws WindowsServiceControlException, InterruptedException, SmbDeploymentServiceException {
		// The random id keeps this run's log and exit-code file names distinct from earlier runs
		// in the same folder.
		final String requestId = UUID.randomUUID().toString();
		final String serviceDisplayName = MessageFormat.format(RemoteDeployConstants.INSTALL_SERVICE_DISPLAY_NAME_TEMPLATE, request.getProductName());

		// The service binary path needs the host-local form of the folder, while file checks and
		// downloads below keep using the SMB path.
		final String targetPathLocal = SmbUtils.convertSmbPathToLocalPath(request.getTargetPath());
		final String serviceBinaryPath = MessageFormat.format(RemoteDeployConstants.INSTALL_SERVICE_PATH_TEMPLATE, targetPathLocal, INSTALL_RUNNER_FILE, request.getTimeout(), requestId, request.getScriptName());

		final HostInfo hostInfo = request.getHostInfo();
		final CreateServiceRequest createServiceRequest = new CreateServiceRequest(hostInfo, INSTALL_RUNNER_SERVICE_NAME, serviceDisplayName, serviceBinaryPath, CreateServiceRequest.START_TYPE.AUTO,
				resolveUserAccount(request.getAccount()), null, request.getTimeout()); //$NON-NLS-1$
		try {
			logger.info(LangRemoteDeploy.get("service.package.windows.install.runner.run.start", serviceDisplayName, hostInfo.getHost(), createServiceRequest.getUsername(), createServiceRequest.getBinPath()));
			// Taken before createService, so the elapsed time logged covers creation, start and
			// the wait for stop.
			final Instant start = Instant.now();
			windowsServiceControl.createService(createServiceRequest);

			final StartServiceRequest startServiceRequest = new StartServiceRequest(hostInfo, INSTALL_RUNNER_SERVICE_NAME);
			windowsServiceControl.startService(startServiceRequest);
			// Blocks until the service stops, bounded by the request timeout; only then are the
			// result files read.
			windowsServiceControl.waitForServiceStop(INSTALL_RUNNER_SERVICE_NAME, hostInfo, request.getTimeout());

			final String logFileName = request.getTargetPath() + requestId + INSTALL_RUNNER_LOG_EXT;
			final String exitCodeFileName = request.getTargetPath() + requestId + INSTALL_RUNNER_EXIT_CODE_EXT;

			final boolean hasLogFile = deploymentService.checkFile(new CheckFileRequest(hostInfo, logFileName));
			RunScriptResponse response = null;
			if (hasLogFile) {
				// Both files are fetched in one call; the code relies on the returned array
				// following request order, log at index 0 and exit-code text at 1.
				final DownloadFileRequest downloadRequest = new DownloadFileRequest(hostInfo, logFileName, exitCodeFileName);
				final String[] files = deploymentService.downloadFile(downloadRequest);
				loggerDump.info(LangRemoteDeploy.get("service.package.windows.install.runner.logs1", String.valueOf(files[0]), String.valueOf(files[1])));

				final ExitCodeInfo exitCodeInfo = createExitCodeInfo(files[1]);
				response = new RunScriptResponse(exitCodeInfo, files[0]);
			} else {
				final boolean hasExitCodeFile = deploymentService.checkFile(new CheckFileRequest(hostInfo, exitCodeFileName));
				if (hasExitCodeFile) {
					final DownloadFileRequest downloadRequest = new DownloadFileRequest(hostInfo, exitCodeFileName);
					final String[] files = deploymentService.downloadFile(downloadRequest);
					loggerDump.info(LangRemoteDeploy.get("service.package.windows.install.runner.logs2", String.valueOf(files[0])));

					final ExitCodeInfo exitCodeInfo = createExitCodeInfo(files[0]);
					response = new RunScriptResponse(exitCodeInfo, null);
				} else {
					// Neither file exists, so the runner is treated as never having run and the
					// script exit code is 0.
					response = new RunScriptResponse(new ExitCodeInfo(RESULT.CANNOT_RUN_INSTALL_RUNNER, 0L, LangRemoteDeploy.get("service.package.windows.install.cannot.run.install.runner")), null); //$NON-NLS-1$
				}
			}

			// Integer division truncates, so 2999 ms is logged as 2 seconds.
			final long timeElapsed = Duration.between(start, Instant.now()).toMillis() / 1000;
			logger.info(LangRemoteDeploy.get("service.package.windows.install.runner.run.finish", hostInfo.getHost(), response.getExitCodeInfo(), timeElapsed));
			return response;
		} finally {
			try {
				windowsServiceControl.deleteService(new DeleteServiceRequest(hostInfo, INSTALL_RUNNER_SERVICE_NAME));
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				// Recomputed because the names built inside the try block are out of scope here.
				final String logFileName = request.getTargetPath() + requestId + INSTALL_RUNNER_LOG_EXT;
				final String exitCodeFileName = request.getTargetPath() + requestId + INSTALL_RUNNER_EXIT_CODE_EXT;
				DeleteFileRequest deleteRequest = new DeleteFileRequest(hostInfo, logFileName, exitCodeFileName);
				deploymentService.deleteFile(deleteRequest);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * A null account yields a null name; any enum constant outside the three handled ones throws
	 * FeatureNotSupportedException.
	 */
	private String resolveUserAccount(RunScriptRequest.RUN_AS account) {
		String accountName = null;
		if (account != null) {
			switch (account) {
			case LOCAL_SYSTEM:
				accountName = INSTALL_RUNNER_UNDER_LOCAL_SYSTEM;
				break;
			case NETWORK_SERVICE:
				accountName = INSTALL_RUNNER_UNDER_NETWORK_SERVICE;
				break;
			case LOCAL_SERVICE:
				accountName = INSTALL_RUNNER_UNDER_LOCAL_SERVICE;
				break;
			default:
				throw new FeatureNotSupportedException("unsupported account: " + account); //$NON-NLS-1$
			}
		}

		return accountName;
	}

	/**
	 * Parses the runner's exit-code text line by line; when a prefix repeats, the later line wins.
	 * A number that fails to parse is printed and left null. Example: "app exit code:
	 * -100001\ncommand exit code: 1\nreason: timed out" gives TIMEOUT, 1, "timed out".
	 */
	private ExitCodeInfo createExitCodeInfo(@Nullable String text) {
		ExitCodeInfo.RESULT result = null;
		Long scriptExitCode = null;
		String reason = ""; //$NON-NLS-1$

		if (text != null && !text.isEmpty()) {
			String[] lines = text.split("\n"); //$NON-NLS-1$
			for (String line : lines) {
				// Trimming also drops a trailing carriage return left by splitting Windows line
				// endings on '\n'.
				line = line.trim();
				if (line.toLowerCase().startsWith(APP_EXIT_CODE)) {
					try {
						final long exitCode = Long.parseLong(line.substring(APP_EXIT_CODE.length() + 1).trim());
						if (exitCode == EXIT_CODE_SUCCESS) {
							result = RESULT.SUCCESS;
						} else if (exitCode == EXIT_CODE_TIMEOUT) {
							result = RESULT.TIMEOUT;
						} else if (exitCode == EXIT_CODE_FAIL) {
							result = RESULT.FAIL;
						} else {
							result = RESULT.FAIL;
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				} else if (line.toLowerCase().startsWith(SCRIPT_EXIT_CODE)) {
					try {
						scriptExitCode = Long.valueOf(line.substring(SCRIPT_EXIT_CODE.length() + 1).trim());
					} catch (Throwable t) {
						t.printStackTrace();
					}
				} else if (line.toLowerCase().startsWith(REASON)) {
					reason = line.substring(REASON.length() + 1).trim();
				}
			}

			// Both codes are required; if either is missing or unparsable, any parsed values and
			// reason are discarded in favour of INTERNAL_ERROR with code 0.
			if (result == null || scriptExitCode == null) {
				result = RESULT.INTERNAL_ERROR;
				scriptExitCode = 0L;
				reason = LangRemoteDeploy.get("service.package.windows.install.cannot.process");
			}
		} else {
			result = RESULT.INTERNAL_ERROR;
			scriptExitCode = 0L;
			reason = LangRemoteDeploy.get("service.package.windows.install.no.reason");
		}

		return new ExitCodeInfo(result, scriptExitCode, reason);
	}
}
