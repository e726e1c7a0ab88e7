/*
 * Tests Windows service control calls against the loopback Samba host and pins each answer it
 * gives, mostly by the text of the exception's cause. A missing service must read as not installed
 * and its delete must fail unless told to ignore that. A create the host refuses, and a listed
 * service whose operations the host denies, must both reach the caller as
 * WindowsServiceControlException.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.LoopbackHosts;
import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.model.HostInfo;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WindowsServiceControlImplTest {

    private final HostInfo host = new HostInfo(LoopbackHosts.HOST, LoopbackHosts.ADMIN_USER, LoopbackHosts.PASSWORD);
    /**
     * Two loggers are passed, the second named svcctl.dump.
     */
    private final WindowsServiceControl control = new WindowsServiceControlImpl(
            LoggerFactory.getLogger("svcctl"), LoggerFactory.getLogger("svcctl.dump"));

    @Test
    void unknownServiceIsNotInstalledAndItsDeleteIsIgnoredOnlyWhenAsked() throws Exception {
        // An unknown service name reports as not installed rather than throwing.
        assertFalse(control.queryServiceStatus(new QueryServiceStatusRequest(host, "nkv-missing")).isInstalled());
        // The true flag makes delete tolerate a missing service; without it, the next call throws
        // with the host's WERR_SERVICE_DOES_NOT_EXIST in the cause.
        control.deleteService(new DeleteServiceRequest(host, "nkv-missing", true));
        WindowsServiceControlException e = assertThrows(WindowsServiceControlException.class,
                () -> control.deleteService(new DeleteServiceRequest(host, "nkv-missing")));
        assertTrue(e.getCause().getMessage().contains("WERR_SERVICE_DOES_NOT_EXIST"), e.getCause().getMessage());
    }

    @Test
    void createRefusedByTheHostReachesTheCaller() {
        // The host rejects the create with nca_s_op_rng_error, and the service must wrap that
        // error rather than hide it.
        WindowsServiceControlException e = assertThrows(WindowsServiceControlException.class, () -> control.createService(
                new CreateServiceRequest(host, "nkv-install-runner", "Install Runner", "\"C:\\runner.exe\" 1000 id \"x\"",
                        CreateServiceRequest.START_TYPE.AUTO, null, null, 1000)));
        assertTrue(e.getCause().getMessage().contains("nca_s_op_rng_error"), e.getCause().getMessage());
    }

    @Test
    void servedServiceAnswersWhatSambaGrants() {
        // Samba serves nkvsvc (svcctl list) but answers WERR_ACCESS_DENIED to its status, start and stop
        WindowsServiceControlException e = assertThrows(WindowsServiceControlException.class,
                () -> control.startService(new StartServiceRequest(host, "nkvsvc")));
        // The cause names the remote call that failed, here StartServiceW.
        assertTrue(e.getCause().getMessage().contains("StartServiceW"), e.getCause().getMessage());
        // Unlike the missing service above, a denied status query throws instead of reporting not
        // installed.
        assertThrows(WindowsServiceControlException.class, () -> control.queryServiceStatus(new QueryServiceStatusRequest(host, "nkvsvc")));
    }
}
