/*
 * Drives the Windows deployment jobs of the real deployment service end to end against a loopback
 * SMB host whose C$ share maps to a local folder, so each test checks the upload by reading plain
 * files. Each test builds a package or key request, runs a job that is expected to fail once it
 * asks the host to create a service, and then inspects what was left under a per-object program
 * folder. That folder is deleted after each test, and the helpers build the endpoint and options
 * and unwrap the root cause of the expected failure.
 */
package com.company.product.services.deploy.windows;

import com.company.product.LoopbackHosts;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.RequesterInfo;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Windows jobs of PackageDeploymentServiceImpl against the loopback Samba host: its share C$ is a folder on this
 * machine. Samba implements no CreateServiceW, so every job that runs the install runner stops there.
 */
class WindowsJobsTest {

    /**
     * One service per test object, built with two named loggers; JUnit creates a new object for
     * each test method.
     */
    private final PackageDeploymentService service = new PackageDeploymentServiceImpl(
            LoggerFactory.getLogger("deploy"), LoggerFactory.getLogger("deploy.dump"));
    /**
     * Ignores progress and never asks a job to stop, so each job runs until it fails on its own.
     */
    private final ProgressListener listener = new ProgressListener() {
        @Override
        public void report(int percent) {
        }

        @Override
        public boolean isStopped() {
            return false;
        }
    };
    /**
     * The nanoTime suffix gives each test object its own product name and therefore its own
     * program folder, so leftovers from an earlier run cannot satisfy or break the assertions.
     */
    private final String product = "Product" + System.nanoTime();
    /**
     * Local view of C:\Program Files\<product> on the share root; the generated scripts are
     * expected to contain exactly that Windows path.
     */
    private final Path programFolder = Path.of(LoopbackHosts.SMB_ROOT, "Program Files", product);
    private final Path transporter = programFolder.resolve("transporter");

    @TempDir
    Path dir;

    @AfterEach
    void removeProgramFolder() {
        // Runs after each test whether it passed or not; deleteQuietly also copes with a folder
        // that was never created, as in the uninstall test.
        FileUtils.deleteQuietly(programFolder.toFile());
    }

    private static EndpointInfo endpoint() {
        // Windows endpoint reached over CIFS with the loopback admin credentials, rebuilt for
        // every request.
        return new EndpointInfo().setHostname(LoopbackHosts.HOST).setOs(PackageDeploymentService.OS.WINDOWS)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                .setCredentials(new UsernamePasswordCredentials(LoopbackHosts.ADMIN_USER, LoopbackHosts.PASSWORD));
    }

    private WindowsTransporterPackageOptions options(File packageFile) throws Exception {
        // The dependency is written into the temp folder with the text "dependency", which
        // assertUploaded later expects to find copied into the transporter folder under the same
        // name.
        Path dependency = dir.resolve("vc_redist.x64.exe");
        Files.writeString(dependency, "dependency");
        // These values reappear in install.ps1: success codes {0, 3010} become @("0", "3010"),
        // optional=false becomes ToBoolean("false"), and port 9446 with the range 9448..10000
        // becomes @("9446","9448-10000").
        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions().setDataPortRangeStart(9448)
                .setDataPortRangeEnd(10000).setCompany("Company").setProductUuid("uuid-1234").setProductInstallTypeUuid("type-5678")
                .setVersion("10.9.0").setExcludedFolders(List.of("excluded"))
                .setDependencies(List.of(new Dependency(dependency.toFile(), new int[]{0, 3010}, false)));
        // The product name set here is also the name of the program folder the assertions read;
        // uninstall passes a null package file.
        options.setPackageFile(packageFile).setPort(9446).setCompanyFull("Company Inc.").setProductName(product);
        return options;
    }

    private String deployFailure(PackageDeploymentService.TARGET target, WindowsTransporterPackageOptions options) {
        // The service wraps the underlying SMB or RPC error, so the root cause is unwrapped and
        // only its message is returned for the tests to match.
        PackageDeploymentServiceException e = assertThrows(PackageDeploymentServiceException.class, () -> service.deploy(
                new DeployPackageRequest().setEndpointInfo(endpoint()).setTarget(target).setOptions(options).setProgressListener(listener)));
        return ExceptionUtils.getRootCause(e).getMessage();
    }

    /**
     * Checks what the upload leaves once the job has stopped at service creation: package files
     * copied with the excluded folder left out, the dependency and icon added, and the scripts and
     * registry file filled from the options.
     */
    private void assertUploaded() throws Exception {
        assertEquals("service", Files.readString(transporter.resolve("bin/bhsvc.exe")));
        assertEquals("readme", Files.readString(transporter.resolve("readme.txt")));
        assertFalse(Files.exists(transporter.resolve("excluded")));
        assertEquals("dependency", Files.readString(transporter.resolve("vc_redist.x64.exe")));
        assertTrue(Files.size(transporter.resolve("icon.ico")) > 0);
        String install = Files.readString(transporter.resolve("install.ps1"));
        // Each expected line is matched as a substring and passed as the message, so a failure
        // names the exact value missing.
        for (String value : new String[]{"$ProductName = \"" + product + "\"", "$ProductUuid = \"uuid-1234\"", "$CompanyName = \"Company Inc.\"",
                "$ProductVersion = \"10.9.0\"", "$TransporterPort = \"9446\"", "$FirewallPorts = @(\"9446\",\"9448-10000\")",
                "$DependencySuccessCodes = @(\"0\", \"3010\")", "$DependencyOptional = [System.Convert]::ToBoolean(\"false\")",
                "$TransporterInstallLocation = \"C:\\Program Files\\" + product + "\\transporter\"", "New-Service"}) {
            assertTrue(install.contains(value), value);
        }
        assertTrue(Files.readString(transporter.resolve("uninstall.ps1")).contains("$IsUpdate = [System.Convert]::ToBoolean(\"false\")"));
        assertTrue(Files.readString(transporter.resolve("install.bat")).contains("\"C:\\Program Files\\" + product + "\\transporter\\install.ps1\""));
        assertTrue(Files.readString(transporter.resolve("uninstall.bat")).contains("\\transporter\\uninstall.ps1\""));
        String registry = Files.readString(transporter.resolve("install.reg"));
        // The registry key is named by the product uuid; the whole registry text is the failure
        // message so a mismatch shows what was written.
        assertTrue(registry.contains("[HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Prefs\\/Installer/Hive\\uuid-1234]"), registry);
        assertTrue(registry.contains("\"version\"=\"10.9.0\""), registry);
        // The install runner must not remain in the program folder after the job stops.
        assertFalse(Files.exists(programFolder.resolve("install-runner-x64.exe")));
    }

    @Test
    void deployFromZipUploadsEverythingUntilTheHostRefusesTheRunnerService() throws Exception {
        File zip = dir.resolve("package.zip").toFile();
        // Zip with explicit directory entries, ending in "/", and an "excluded" folder that the
        // options list as excluded.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (String[] entry : new String[][]{{"bin/", null}, {"bin/bhsvc.exe", "service"}, {"readme.txt", "readme"},
                    {"excluded/", null}, {"excluded/skip.txt", "skip"}}) {
                out.putNextEntry(new ZipEntry(entry[0]));
                if (entry[1] != null) {
                    out.write(entry[1].getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        String failure = deployFailure(PackageDeploymentService.TARGET.TRANSPORTER, options(zip));
        // The failure must come from CreateServiceW with the RPC fault the loopback host returns,
        // showing the job got as far as service creation.
        assertTrue(failure.contains("CreateServiceW") && failure.contains("nca_s_op_rng_error"), failure);
        assertUploaded();
        // The plain TRANSPORTER target adds no certificate.
        assertFalse(Files.exists(transporter.resolve("certificate.pem")));
    }

    @Test
    void deployPhysicalFrom7zAddsTheCertificate() throws Exception {
        File sevenZ = dir.resolve("package.7z").toFile();
        // Same package as 7z: directory entries carry no trailing slash and are marked with
        // setDirectory instead, and each entry must be closed before the next is put.
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            for (String[] entry : new String[][]{{"bin", null}, {"bin/bhsvc.exe", "service"}, {"readme.txt", "readme"},
                    {"excluded", null}, {"excluded/skip.txt", "skip"}}) {
                SevenZArchiveEntry archiveEntry = new SevenZArchiveEntry();
                archiveEntry.setName(entry[0]);
                archiveEntry.setDirectory(entry[1] == null);
                out.putArchiveEntry(archiveEntry);
                if (entry[1] != null) {
                    out.write(entry[1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeArchiveEntry();
            }
        }
        String failure = deployFailure(PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER, options(sevenZ));
        assertTrue(failure.contains("CreateServiceW"), failure);
        assertUploaded();
        // The PHYSICAL_TRANSPORTER target additionally writes a PEM certificate into the
        // transporter folder.
        assertTrue(Files.readString(transporter.resolve("certificate.pem")).contains("BEGIN CERTIFICATE"));
    }

    @Test
    void deployRefusesAnEntryOutsideTheFolderAndAnUnknownArchive() throws Exception {
        File zip = dir.resolve("evil.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            // An entry named ../evil.txt tries to escape the folder it is unpacked into.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        assertTrue(deployFailure(PackageDeploymentService.TARGET.TRANSPORTER, options(zip)).contains("outside of the target folder"));
        // Checks one level above the transporter folder, where ../evil.txt would have landed.
        assertFalse(Files.exists(programFolder.resolve("evil.txt")));

        File text = dir.resolve("package.txt").toFile();
        Files.writeString(text.toPath(), "not an archive");
        // A file that is neither zip nor 7z is refused, with its file name in the message.
        assertTrue(deployFailure(PackageDeploymentService.TARGET.TRANSPORTER, options(text)).contains("package.txt"));
    }

    @Test
    void uninstallWithoutTransporterFolderReturnsQuietly() throws Exception {
        // No transporter folder exists on the share, so uninstall must return without throwing and
        // without creating the program folder.
        service.uninstall(new UninstallPackageRequest().setEndpoint(endpoint()).setOptions(options(null)).setProgressListener(listener));
        assertFalse(Files.exists(programFolder));
    }

    @Test
    void detectOrInjectKey() throws Exception {
        // Only the folder is created, so the key file starts missing.
        Files.createDirectories(transporter);
        // SMB URL naming bhsvc.id in the transporter folder through the C$ share.
        String file = "smb://" + LoopbackHosts.HOST + "/C$/Program Files/" + product + "/transporter/bhsvc.id";
        DetectOrInjectKeyRequest detectOnly = new DetectOrInjectKeyRequest().setEndpointInfo(endpoint()).setTargetFile(file).setDetectOnly(true);
        // Detect-only on a missing file reports NOT_EXIST.
        assertEquals(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, service.detectOrInjectKey(detectOnly).getResult());

        // injecting writes the file, then restarts bhsvc, which the Samba host does not serve
        PackageDeploymentServiceException e = assertThrows(PackageDeploymentServiceException.class, () -> service.detectOrInjectKey(
                new DetectOrInjectKeyRequest().setEndpointInfo(endpoint()).setTargetFile(file)));
        assertTrue(ExceptionUtils.getRootCause(e).getMessage().contains("bhsvc"), ExceptionUtils.getRootCause(e).getMessage());
        // The written file is 101 bytes: 36 bytes, a newline at index 36, then 64 bytes from index
        // 37 on.
        byte[] idAndKey = Files.readAllBytes(transporter.resolve("bhsvc.id"));
        assertEquals(36 + 1 + 64, idAndKey.length);
        assertEquals('\n', idAndKey[36]);

        // The same detect-only request now finds the file, and its hex key must decode to bytes
        // 37..100 of the file.
        DetectOrInjectKeyResponse detected = service.detectOrInjectKey(detectOnly);
        assertEquals(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST, detected.getResult());
        assertArrayEquals(Arrays.copyOfRange(idAndKey, 37, idAndKey.length), org.apache.commons.codec.binary.Hex.decodeHex(detected.getKey()));
    }

    @Test
    void detectOsVersionRemovesItsFolderWhateverHappened() {
        // The job is expected to fail at CreateServiceW, and the nkv_temp folder on the share root
        // must be gone afterwards anyway.
        PackageDeploymentServiceException e = assertThrows(PackageDeploymentServiceException.class, () -> service.detectOsVersion(
                new DetectOsVersionRequest().setEndpointInfo(endpoint()).setRequesterInfo(new RequesterInfo("Company"))));
        assertTrue(ExceptionUtils.getRootCause(e).getMessage().contains("CreateServiceW"), ExceptionUtils.getRootCause(e).getMessage());
        assertFalse(Files.exists(Path.of(LoopbackHosts.SMB_ROOT, "nkv_temp")));
    }
}
