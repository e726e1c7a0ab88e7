/*
 * Takes a process's output line by line from the commons-exec LogOutputStream and keeps only the
 * newest 50 lines in memory. Each line is also logged when a logger was given, and toString joins
 * the kept lines.
 */
package com.company.product.utils.command;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.i18n.LangRemoteDeploy;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.exec.LogOutputStream;
import org.slf4j.Logger;

public class ExecOutputStreamHandler extends LogOutputStream {
    private final Logger logger;
    private final List<String> lines;
    private static final int MAX_LINE_TO_KEEP = 50;

    public ExecOutputStreamHandler(Logger logger) {
        this.logger = logger;
        this.lines = new LinkedList<>();
    }

    @Override
    protected void processLine(String line, int level) {
        if (lines.size() == MAX_LINE_TO_KEEP) {
            lines.remove(0);
        }
        lines.add(line);
        if (logger != null) {
            logger.info(LangRemoteDeploy.get("service.local.cmd.in.line", line));
        }
    }

    @Override
    public String toString() {
        // Gives null rather than an empty string when no line arrived, and LocalCommandExecutor
        // tests for that null.
        if (lines.size() == 0) {
            return null;
        }
        return String.join(RemoteDeployConstants.LINE_BREAK, lines);
    }
}
