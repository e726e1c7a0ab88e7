/*
 * Integration tests that run the Linux jobs of the deployment service over SSH against this
 * machine and read their results back from the local disk: product and OS detection, key
 * injection, certificate clearing, uninstall scripts and package deployment for each target.
 * Scripts are written into a JUnit temporary folder and made executable for every user so that the
 * SSH user can run them; the installer script records its arguments in the install log, which each
 * deploy deletes first, so assertions see only the latest run. One listener per test collects
 * every reported percent and never asks to stop. The deploy tests also write to fixed paths under
 * /tmp, /var/tmp and /opt outside the temporary folder.
 */
package com.company.product.services.deploy.linux;

import com.company.product.LoopbackHosts;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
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
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.FullProductPackageOptions;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Linux jobs of PackageDeploymentServiceImpl against the loopback SSH host; the host is this machine, so what a
 * job left there is read back from disk. The installer the tests hand in logs its arguments to /tmp/nkv-install.log
 * (the log the service downloads) and lays out the transporter folder; the host's nkv-bhsvc service logs its starts
 * and stops to /tmp/nkv-bhsvc.log.
 */
class LinuxJobsTest {

    /**
     * The installer and dependency scripts append here; installLog reads it back after a deploy.
     */
    private static final Path INSTALL_LOG = Path.of("/tmp/nkv-install.log");
    /**
     * Only the first transporter deploy test reads this log, and it deletes it first, so it sees
     * the restarts of that one deploy.
     */
    private static final Path SERVICE_LOG = Path.of("/tmp/nkv-bhsvc.log");
    /** where a physical transporter keeps the scripts its service runs */
    private static final Path SCRIPTS = Path.of("/opt/nakivo/transporter/scripts");

    private final PackageDeploymentService service = new PackageDeploymentServiceImpl(
            LoggerFactory.getLogger("deploy"), LoggerFactory.getLogger("deploy.dump"));
    /**
     * Percentages in the order the job reported them; tests read the last entry to check that a
     * job finished at 100.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * isStopped always answers false, so no job in this class is cut short.
     */
    private final ProgressListener listener = new ProgressListener() {
        @Override
        public void report(int percent) {
            progress.add(percent);
        }

        @Override
        public boolean isStopped() {
            return false;
        }
    };

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so the scripts, targets
     * and markers of one test never meet those of another.
     */
    @TempDir
    Path dir;

    /**
     * Logs in as the user whose sudo asks for a password, over the loopback SSH port.
     */
    static EndpointInfo endpoint() {
        return new EndpointInfo().setHostname(LoopbackHosts.HOST).setPort(LoopbackHosts.SSH_PORT)
                .setOs(PackageDeploymentService.OS.LINUX).setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setCredentials(new UsernamePasswordCredentials(LoopbackHosts.SUDO_USER, LoopbackHosts.PASSWORD));
    }

    private File script(String name, String body) throws Exception {
        Path file = dir.resolve(name);
        // The bash shebang lets the file run directly; the body is written as given, followed by a
        // newline.
        Files.writeString(file, "#!/bin/bash\n" + body + "\n");
        // The second argument false grants execute to every user, not only the owner, and the
        // folder gets the same, so the SSH user can reach and run a script in a folder it does not
        // own.
        file.toFile().setExecutable(true, false);
        dir.toFile().setExecutable(true, false);
        return file.toFile();
    }

    /**
     * The installer logs its whole command line, then reads -i target folder, -c certificate file
     * and -t id file; with a target it creates transporter/version holding 1.2.3, copies the
     * certificate to transporter/certificate.pem and the id file to transporter/bhsvc.id.given,
     * and ends with the given exit code, which lets tests force a failure.
     */
    private File installer(int exitCode) throws Exception {
        return script("installer.sh", String.join("\n",
                "echo \"args: $*\" >> /tmp/nkv-install.log",
                "while [ $# -gt 0 ]; do case \"$1\" in -i) target=$2; shift;; -c) cert=$2; shift;; -t) id=$2; shift;; esac; shift; done",
                "if [ -n \"$target\" ]; then mkdir -p \"$target/transporter\"; printf 1.2.3 > \"$target/transporter/version\"; fi",
                "[ -n \"$cert\" ] && cp \"$cert\" \"$target/transporter/certificate.pem\"",
                "[ -n \"$id\" ] && cp \"$id\" \"$target/transporter/bhsvc.id.given\"",
                "exit " + exitCode));
    }

    private DeployPackageResponse deploy(PackageDeploymentService.TARGET target, PackageOptions options, String targetFolder,
            boolean update, boolean force) throws Exception {
        // The temp folder defaults to /tmp, the folder on the host that the uploaded files go to.
        return deploy(target, options, targetFolder, "/tmp", update, force);
    }

    private DeployPackageResponse deploy(PackageDeploymentService.TARGET target, PackageOptions options, String targetFolder,
            String tempFolder, boolean update, boolean force) throws Exception {
        // Deleting the log first makes installLog hold only this deploy's lines, and its absence
        // afterwards shows the installer never ran.
        Files.deleteIfExists(INSTALL_LOG);
        // Every deploy in this class asks to elevate installer rights and reports progress to the
        // shared listener.
        return service.deploy(new DeployPackageRequest().setEndpointInfo(endpoint()).setTarget(target).setOptions(options)
                .setTargetFolder(targetFolder).setTempFolder(tempFolder).setUpdate(update).setForce(force)
                .setElevateInstallerRights(true).setProgressListener(listener));
    }

    private static String installLog() throws Exception {
        return Files.readString(INSTALL_LOG);
    }

    @Test
    void detectParsesTheScriptOutput() throws Exception {
        // The script prints key=value lines as a detect script does; upload_path is left empty to
        // check the fallback.
        File detect = script("detect.sh", String.join("\n", "cat <<EOF", "system=Linux synology 4.4", "version=10.8.1",
                "install_type=m", "port_transporter=9446", "port_director=4443", "range_start_transporter=9448",
                "range_end_transporter=10000", "uninstall=/opt/u1.sh,/opt/u2.sh", "addon_url=a1,a2", "med=1700000000000",
                "license_uuid=abc-123", "upload_path=", "EOF"));
        DetectProductResponse response = service.detect(new DetectProductRequest().setEndpointInfo(endpoint())
                .setDetectScriptPath(detect.getPath()).setProgressListener(listener));
        assertTrue(response.isSuccess());
        DetectionInfo info = response.getDetectionInfo();
        // A system line containing synology maps to the Synology NAS host type.
        assertEquals(RemoteDeployConstants.REMOTE_HOST_TYPE.SYNOLOGY_NAS, info.getRemoteHostType());
        assertEquals("10.8.1.0", info.getVersion());
        assertEquals("0", info.getBuild());
        // install_type m maps to MT; the second script's f maps to FULL.
        assertEquals(RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.MT, info.getInstalledProductType());
        assertEquals(9446, info.getTransporterPort());
        assertEquals(4443, info.getDirectorPort());
        assertEquals(9448, info.getTransporterPortRangeStart());
        assertEquals(10000, info.getTransporterPortRangeEnd());
        // Comma-separated values become arrays in the order given.
        assertArrayEquals(new String[]{"/opt/u1.sh", "/opt/u2.sh"}, info.getUninstallScripts());
        assertArrayEquals(new String[]{"a1", "a2"}, info.getRequiredAddons());
        assertEquals(1700000000000L, info.getMaintenanceEndDate());
        assertEquals("abc-123", info.getLicenseUuid());
        // An empty upload_path is reported as /tmp.
        assertEquals("/tmp", info.getUploadPath());
        assertEquals(100, progress.get(progress.size() - 1));

        File withBuild = script("build.sh", "echo version=10.8.1.345; echo install_type=f");
        info = service.detect(new DetectProductRequest().setEndpointInfo(endpoint())
                .setDetectScriptPath(withBuild.getPath()).setProgressListener(listener)).getDetectionInfo();
        assertEquals("10.8.1.345", info.getVersion());
        assertEquals("345", info.getBuild());
        assertEquals(RemoteDeployConstants.INSTALLED_PRODUCT_TYPE.FULL, info.getInstalledProductType());

        // A script that prints nothing and exits 0 still gives a failed detection.
        File silent = script("silent.sh", "exit 0");
        assertFalse(service.detect(new DetectProductRequest().setEndpointInfo(endpoint())
                .setDetectScriptPath(silent.getPath()).setProgressListener(listener)).isSuccess());
        // A non-zero exit fails the detection even when a version was printed, and the response
        // carries the exit code, here 5.
        File failing = script("failing.sh", "echo version=1.0; exit 5");
        DetectProductResponse failed = service.detect(new DetectProductRequest().setEndpointInfo(endpoint())
                .setDetectScriptPath(failing.getPath()).setProgressListener(listener));
        assertFalse(failed.isSuccess());
        assertEquals(5, failed.getExitCode());
    }

    @Test
    void simpleDetectSeesTheTransporterFolder() throws Exception {
        // Only transporter/version exists, so the folder counts as an installed transporter with
        // no director; trim allows for a line end in the version read back.
        Files.createDirectories(dir.resolve("transporter"));
        Files.writeString(dir.resolve("transporter/version"), "10.9.0");
        SimpleDetectProductResponse response = service.detect(new SimpleDetectProductRequest().setEndpoint(endpoint())
                .setTargetFolder(dir.toString()).setProgressListener(listener));
        assertTrue(response.isInstalled());
        assertTrue(response.isTransporterInstalled());
        assertFalse(response.isDirectorInstalled());
        assertEquals("10.9.0", response.getTransporterVersion().trim());
    }

    @Test
    void deployTransporterInjectsKeyAndRunsDependencies() throws Exception {
        Path target = dir.resolve("nkv");
        File dependency = script("dependency.sh", "echo \"dependency: $*\" >> /tmp/nkv-install.log");
        TransporterPackageOptions options = new TransporterPackageOptions().setPackageFile(installer(0)).setPort(9446)
                .setDependencies(List.of(new Dependency(dependency, new int[]{0}, false)));
        // Cleared so the log holds only the restarts of this one deploy.
        Files.deleteIfExists(SERVICE_LOG);

        DeployPackageResponse response = deploy(PackageDeploymentService.TARGET.TRANSPORTER, options, target.toString(), false, true);
        assertEquals(DeployPackageResponse.RESULT.DEPLOYED, response.getResult());
        // Transporter arguments: -p with the port, --eula-accept, -s, then -i with the target
        // folder.
        assertTrue(installLog().contains("args: -p 9446 --eula-accept -s -i " + target), installLog());
        // The dependency runs with --eula-accept -s and writes to the same log as the installer.
        assertTrue(installLog().contains("dependency: --eula-accept -s"), installLog());
        // The id file written after install holds 36 characters, a newline and then 64 raw key
        // bytes, 101 bytes in all; the response returns the same key bytes.
        byte[] idAndKey = Files.readAllBytes(target.resolve("transporter/bhsvc.id"));
        assertEquals(36 + 1 + 64, idAndKey.length);
        assertEquals('\n', idAndKey[36]);
        assertArrayEquals(Arrays.copyOfRange(idAndKey, 37, idAndKey.length), response.getKey());
        // The host's service is stopped and then started, exactly once each.
        assertEquals("stop\nstart\n", Files.readString(SERVICE_LOG));
        // The uploaded installer must be gone from the temp folder once the deploy ends.
        assertFalse(Files.exists(Path.of("/tmp/installer.sh")));
    }

    @Test
    void deployArgumentsOfTheOtherTargets() throws Exception {
        Path target = dir.resolve("nkv");
        TransporterPackageOptions transporter = new TransporterPackageOptions().setPackageFile(installer(0)).setPort(9446)
                .setProductName("Product");

        // AWS_TRANSPORTER with update set passes -u --eula-accept --pnp-cleanup.
        assertEquals(DeployPackageResponse.RESULT.DEPLOYED,
                deploy(PackageDeploymentService.TARGET.AWS_TRANSPORTER, transporter, target.toString(), true, false).getResult());
        assertTrue(installLog().contains("args: -u --eula-accept --pnp-cleanup"), installLog());

        FullProductPackageOptions full = new FullProductPackageOptions().setPackageFile(installer(0))
                .setKind(FullProductPackageOptions.KIND.TRANSPORTER).setTransporterPort(9446);
        assertEquals(DeployPackageResponse.RESULT.DEPLOYED,
                deploy(PackageDeploymentService.TARGET.FULL_PRODUCT, full, target.toString(), true, true).getResult());
        // FULL_PRODUCT with update and force passes -u --eula-accept -y.
        assertTrue(installLog().contains("args: -u --eula-accept -y"), installLog());

        // The physical transporter deploy needs the scripts folder to exist; the test creates it
        // and removes the tree after the permission check.
        Files.createDirectories(SCRIPTS);
        DeployPackageResponse physical = deploy(PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER, transporter, target.toString(), "/var/tmp", false, false);
        assertEquals(DeployPackageResponse.RESULT.DEPLOYED, physical.getResult());
        // Physical transporter: -s with the port, --pam-conf, -i with the target, then the id and
        // certificate files the service uploaded to the temp folder, here /var/tmp.
        assertTrue(installLog().contains("args: -s 9446 --pam-conf -i " + target + " -t /var/tmp/bhsvc.id -c /var/tmp/certificate.pem"), installLog());
        // After the deploy, other users may no longer write to the scripts folder.
        assertFalse(Files.getPosixFilePermissions(SCRIPTS).contains(PosixFilePermission.OTHERS_WRITE));
        FileUtils.deleteDirectory(new File("/opt/nakivo"));
        // The installer copied the certificate the service uploaded, so the target holds PEM text.
        assertTrue(Files.readString(target.resolve("transporter/certificate.pem")).contains("BEGIN CERTIFICATE"));
        // Bytes 37 to 100 of the given id file are the 64-byte key, which must match the key in
        // the response; the fingerprint has 20 bytes.
        assertArrayEquals(physical.getKey(), Arrays.copyOfRange(Files.readAllBytes(target.resolve("transporter/bhsvc.id.given")), 37, 101));
        assertEquals(20, physical.getFingerprint().length);
        // The uploaded certificate is removed from the temp folder after the install.
        assertFalse(Files.exists(Path.of("/var/tmp/certificate.pem")));
    }

    @Test
    void failingFullProductInstallerReportsFailure() throws Exception {
        Path target = dir.resolve("nkv");
        // Exit code 3 makes each install in this test fail; the arguments each kind builds are
        // still checked from the log.
        FullProductPackageOptions st = new FullProductPackageOptions().setPackageFile(installer(3))
                .setKind(FullProductPackageOptions.KIND.ST).setCreateLocalRepository(true).setRepositoryPath("/repo")
                .setAutosendBundles(true).setTransporterDataTransferPortRangeStart(9448).setTransporterDataTransferPortRangeEnd(10000)
                .setDirectorUiPort(4443).setTransporterPort(9446);
        DeployPackageResponse response = deploy(PackageDeploymentService.TARGET.FULL_PRODUCT, st, target.toString(), false, false);
        // A non-zero installer exit gives FAILURE, and the response carries the code.
        assertEquals(DeployPackageResponse.RESULT.FAILURE, response.getResult());
        assertEquals(3, response.getExitCode());
        // ST: -f, --eula-accept, -c with the repository path, -a for autosend bundles, -r
        // start-end of the port range, -d director UI port, -p transporter port, -i target.
        assertTrue(installLog().contains("args: -f --eula-accept -c /repo -a -r 9448-10000 -d 4443 -p 9446 -i " + target), installLog());

        FullProductPackageOptions mt = new FullProductPackageOptions().setPackageFile(installer(3))
                .setKind(FullProductPackageOptions.KIND.MT).setDirectorUiPort(4443);
        deploy(PackageDeploymentService.TARGET.FULL_PRODUCT, mt, target.toString(), false, true);
        // MT with force: -m, --eula-accept, -d director UI port, then -y before -i.
        assertTrue(installLog().contains("args: -m --eula-accept -d 4443 -y -i " + target), installLog());

        FullProductPackageOptions transporter = new FullProductPackageOptions().setPackageFile(installer(3))
                .setKind(FullProductPackageOptions.KIND.TRANSPORTER).setTransporterPort(9446);
        deploy(PackageDeploymentService.TARGET.FULL_PRODUCT, transporter, target.toString(), false, false);
        // TRANSPORTER kind without update or force: -t, --eula-accept, -p port, with no -y.
        assertTrue(installLog().contains("args: -t --eula-accept -p 9446 -i " + target), installLog());
    }

    @Test
    void journalServiceIsSkippedWhenItsVersionIsInstalled() throws Exception {
        Path target = dir.resolve("nkv");
        TransporterPackageOptions options = new TransporterPackageOptions().setPackageFile(installer(0));
        assertEquals(DeployPackageResponse.RESULT.DEPLOYED,
                deploy(PackageDeploymentService.TARGET.JOURNAL_SERVICE, options, target.toString(), false, false).getResult());
        // The journal service installer gets -u --eula-accept -s.
        assertTrue(installLog().contains("args: -u --eula-accept -s"), installLog());

        // With journalservice/version holding the first listed installer version, the second
        // deploy is skipped.
        Files.createDirectories(target.resolve("journalservice"));
        Files.writeString(target.resolve("journalservice/version"), RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.get(0));
        assertEquals(DeployPackageResponse.RESULT.ALREADY_EXIST,
                deploy(PackageDeploymentService.TARGET.JOURNAL_SERVICE, options, target.toString(), false, false).getResult());
        // deploy deleted the log before the call, so its absence proves the installer never ran.
        assertFalse(Files.exists(INSTALL_LOG));
        // Even when the install is skipped, others lose write access to the journalservice folder.
        assertFalse(Files.getPosixFilePermissions(target.resolve("journalservice")).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    void uninstallRunsScriptsAndFailsUnlessErrorsAreIgnored() throws Exception {
        Path marker = dir.resolve("uninstalled");
        // Each uninstall entry is a shell command; u1 appends one line to the marker and u2 exits
        // with 4.
        String first = "bash " + script("u1.sh", "echo one >> " + marker).getPath();
        String failing = "bash " + script("u2.sh", "exit 4").getPath();
        // With ignoreErrors the failing second script does not make the job throw, and the first
        // one has already run.
        service.uninstall(new UninstallPackageRequest().setEndpoint(endpoint()).setProgressListener(listener)
                .setUninstallScripts(new String[]{first, failing}).setIgnoreErrors(true));
        assertEquals("one\n", Files.readString(marker));
        // Without ignoreErrors the failing first script throws, and the script after it never
        // runs, so the marker still holds one line.
        assertThrows(Exception.class, () -> service.uninstall(new UninstallPackageRequest().setEndpoint(endpoint())
                .setProgressListener(listener).setUninstallScripts(new String[]{failing, first})));
        assertEquals("one\n", Files.readString(marker));
    }

    @Test
    void detectOrInjectKey() throws Exception {
        Path file = dir.resolve("bhsvc.id");
        DetectOrInjectKeyRequest detectOnly = new DetectOrInjectKeyRequest().setEndpointInfo(endpoint())
                .setTargetFile(file.toString()).setDetectOnly(true);
        // Detect-only on a missing file reports NOT_EXIST.
        assertEquals(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, service.detectOrInjectKey(detectOnly).getResult());

        // A 128-digit hex key: the hex of 64 zero bytes, with each 00 replaced by ab.
        String key = Hex.encodeHexString(new byte[64]).replace("00", "ab");
        DetectOrInjectKeyResponse injected = service.detectOrInjectKey(new DetectOrInjectKeyRequest().setEndpointInfo(endpoint())
                .setTargetFile(file.toString()).setKey(key));
        assertEquals(DetectOrInjectKeyResponse.RESULT.INJECTED, injected.getResult());
        assertEquals(key, injected.getKey());
        byte[] content = Files.readAllBytes(file);
        // After a 37-byte prefix the file holds the key as 64 raw bytes; the response returns it
        // as the hex given.
        assertEquals(key, Hex.encodeHexString(Arrays.copyOfRange(content, 37, content.length)));

        // the job reads the file through a copy in /tmp, which no other user may read
        AtomicBoolean copyWorldReadable = new AtomicBoolean();
        // Polls every 5 ms while the detect runs; compareAndSet keeps true once the copy has been
        // seen readable by others.
        ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor();
        watcher.scheduleWithFixedDelay(() -> {
            try {
                // A missing copy throws and is ignored, since the copy exists only while the job
                // runs.
                copyWorldReadable.compareAndSet(false, Files.getPosixFilePermissions(Path.of("/tmp/bhsvc.id")).contains(PosixFilePermission.OTHERS_READ));
            } catch (IOException absent) {
            }
        }, 0, 5, TimeUnit.MILLISECONDS);
        DetectOrInjectKeyResponse detected;
        try {
            detected = service.detectOrInjectKey(detectOnly);
        } finally {
            // shutdownNow stops the polling even when the job throws.
            watcher.shutdownNow();
        }
        assertEquals(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST, detected.getResult());
        assertEquals(key, detected.getKey());
        assertFalse(copyWorldReadable.get());
    }

    @Test
    void detectOsVersionAndClearCertificate() throws Exception {
        // This machine's os-release is the reference, because the SSH host is this machine.
        String osRelease = Files.readString(Path.of("/etc/os-release"));
        DetectOsVersionResponse os = service.detectOsVersion(new DetectOsVersionRequest().setEndpointInfo(endpoint()));
        // The newline before ID= keeps VERSION_ID and other keys ending in _ID from matching.
        assertTrue(osRelease.contains("\nID=" + os.getOsName()), os.getOsName());
        assertTrue(osRelease.contains("VERSION_ID=\"" + os.getOsVersion() + "\""), os.getOsVersion());

        Path certificate = dir.resolve("certificate.pem");
        Files.writeString(certificate, "pem");
        ClearCertificateRequest request = new ClearCertificateRequest().setEndpointInfo(endpoint()).setTargetFile(certificate.toString());
        // The first call deletes the file and reports CLEAR; the second, finding no file, reports
        // FAILURE.
        assertEquals(ClearCertificateResponse.RESULT.CLEAR, service.clearCertificate(request).getResult());
        assertFalse(Files.exists(certificate));
        assertEquals(ClearCertificateResponse.RESULT.FAILURE, service.clearCertificate(request).getResult());
    }
}
