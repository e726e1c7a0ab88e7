/*
 * Contract for running one ExecuteRequest and returning an ExecuteResponse, implemented here by a
 * local process runner and a forwarding wrapper.
 */
package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

import java.io.IOException;

public interface CommandExecutor {
    ExecuteResponse execCmd(ExecuteRequest cmd) throws IOException, InterruptedException;
}
