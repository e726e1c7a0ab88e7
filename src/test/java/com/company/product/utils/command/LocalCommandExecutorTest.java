/*
 * Runs real shell commands through the local executor to check how it turns exit codes and output
 * into a response, and how two sudo modes behave. The run helper builds each request with a 30
 * second limit.
 */
package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalCommandExecutorTest {

    private final CommandExecutor executor = new LocalCommandExecutor(LoggerFactory.getLogger("local"), LoggerFactory.getLogger("local.dump"));

    private ExecuteResponse run(ExecuteRequest.SUDO_MODE mode, boolean wrap, String command, Integer... additionalSuccess) throws Exception {
        // With no extra codes given, null is sent rather than an empty set.
        return executor.execCmd(new ExecuteRequest.Builder().setSudoMode(mode).setUseCommandWrap(wrap)
                .setAdditionalSuccessExitCodes(additionalSuccess.length == 0 ? null : Set.of(additionalSuccess))
                .setMaxExecTimeout(30_000).build(command));
    }

    @Test
    void runsCommandsAndJudgesTheirExitCodes() throws Exception {
        ExecuteResponse echo = run(ExecuteRequest.SUDO_MODE.SKIP, false, "echo 'hello world'");
        assertTrue(echo.isSuccess());
        assertEquals("hello world", echo.getResult().trim());

        // Exit 3 counts as success only because 3 is passed as an additional success code; the
        // code itself is still reported.
        ExecuteResponse three = run(ExecuteRequest.SUDO_MODE.SKIP, true, "echo partial; exit 3", 3);
        assertTrue(three.isSuccess());
        assertEquals(3, three.getExitCode());

        ExecuteResponse failed = run(ExecuteRequest.SUDO_MODE.SKIP, true, "echo broken >&2; exit 2");
        assertFalse(failed.isSuccess());
        assertEquals(2, failed.getExitCode());
        // The command wrote only to stderr, and that text is what the result holds.
        assertEquals("broken", failed.getResult().trim());
    }

    @Test
    void sudoModes() throws Exception {
        // Passwordless sudo runs as root, so id -u prints 0; the test machine must allow
        // passwordless sudo.
        assertEquals("0", run(ExecuteRequest.SUDO_MODE.USE_NO_PASSWORD, true, "id -u").getResult().trim());
        ExecuteResponse refused = run(ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD, true, "id -u");
        assertFalse(refused.isSuccess());
        // Password mode with no password in the request fails with -1000 rather than a shell exit
        // code.
        assertEquals(-1000, refused.getExitCode());
    }
}
