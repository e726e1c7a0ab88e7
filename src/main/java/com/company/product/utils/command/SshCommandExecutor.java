/*
 * Adapts a RemoteConsoleCommunicationService to the CommandExecutor contract. Each request is
 * forwarded to the service's execCmd, and the service's response and exceptions pass back
 * unchanged. Code written against CommandExecutor can thus run commands through that service
 * instead of as local processes.
 */
package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

import java.io.IOException;

public class SshCommandExecutor implements CommandExecutor {
    private RemoteConsoleCommunicationService remoteConsoleCommunicationService;
    public SshCommandExecutor(RemoteConsoleCommunicationService remoteConsoleCommunicationService) {
        this.remoteConsoleCommunicationService = remoteConsoleCommunicationService;
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest cmd) throws IOException, InterruptedException {
        return remoteConsoleCommunicationService.execCmd(cmd);
    }
}
