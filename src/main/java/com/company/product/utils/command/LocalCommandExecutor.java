/*
 * Runs commands as local processes with Apache Commons Exec. execCmd turns an ExecuteRequest into
 * a CommandLine, then calls execCommand. The CommandLine either hands the whole string to sh or
 * bash through -c, optionally under sudo, or splits it into a program and arguments with
 * translateCommandline. execCommand runs the process under a timeout watchdog and accepts exit
 * code 0 plus any extra codes from the request. It picks stdout, or else stderr, as the output,
 * logs the result and builds the ExecuteResponse. Any Throwable raised along the way is printed
 * and turned into a response with exit code -1000.
 */
package com.company.product.utils.command;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.core.annotations.Nullable;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.i18n.LangRemoteDeploy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;

public class LocalCommandExecutor implements CommandExecutor {
    private final Logger logger;
    /**
     * Gets every stdout line and the final exit-code summary, while logger only gets the command
     * line being run; either may be null.
     */
    private final Logger loggerDump;
    /**
     * Returned with null output and a false success flag whenever execCmd catches any Throwable.
     */
    private final static int INVALID_EXIT_CODE = -1000;
    /**
     * Prefix of a warning line that execCommand strips from the front of the output.
     */
    private final static String SUDO_UNABLE_TO_RESOLVE_HOST = "sudo: unable to resolve host";

    public LocalCommandExecutor(Logger logger, Logger loggerDump) {
        this.logger = logger;
        this.loggerDump = loggerDump;
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException {
        try {
            String command = request.getCommand();
            String shell = request.isUseBash() ? "bash" : "sh";
            // The prefix stops the shell at the first failing command and fails a pipeline if any
            // stage fails; pipefail is a bash option, so plain sh gets no prefix.
            String shellCommandPrefix = request.isUseBash() ? "set -e && set -o pipefail && " : "";
            CommandLine commandLine;
            // Wrapped commands reach the shell as one argument, so the shell handles quoting,
            // pipes and redirects; with bash and SKIP, ls | wc runs as bash -c "set -e && set -o
            // pipefail && ls | wc".
            if (request.isUseCommandWrap()) {
                switch (request.getSudoMode()) {
                    case SKIP:
                        commandLine = new CommandLine(shell);
                        // Passing false stops commons-exec from adding its own quotes around the
                        // argument.
                        commandLine.addArgument("-c", false);
                        commandLine.addArgument(shellCommandPrefix + command, false);
                        break;
                    case USE_NO_PASSWORD:
                        // sudo launches the shell itself, so every command in the string runs
                        // under sudo, not just the first program.
                        commandLine = new CommandLine("sudo");
                        commandLine.addArgument(shell, false);
                        commandLine.addArgument("-c", false);
                        commandLine.addArgument(shellCommandPrefix + command, false);
                        break;
                    // Any other mode lands here; the exception is caught below and becomes the
                    // -1000 response.
                    default: throw new FeatureNotSupportedException("unsupported sudo mode: " + request.getSudoMode());
                }
            } else {
                // Unwrapped commands run with no shell, so pipes, redirects or variables in the
                // string reach the program as literal arguments.
                commandLine = LocalCommandExecutor.parse(command);
            }

            if (logger != null) {
                // The security-sensitive flag only picks the message key; both keys receive the
                // full command line text.
                logger.info(LangRemoteDeploy.get(request.isSecuritySensitiveCommand() ? "service.local.cmd.out1" : "service.local.cmd.out2", commandLine.toString()));
            }
            return execCommand(commandLine, request.getAdditionalSuccessExitCodes(), request.getMaxExecTimeout());
        }catch (Throwable t) {
            t.printStackTrace();
        }
        return new ExecuteResponse(INVALID_EXIT_CODE, null, false);
    }

    /**
     * Runs the command synchronously and reports success when the final exit code is 0 or one of
     * additionalSuccessExitCodes.
     */
    private ExecuteResponse execCommand(CommandLine commandLine, @Nullable Set<Integer> additionalSuccessExitCodes, int timeout) throws IOException {
        Executor exec = new DefaultExecutor();
        // Stdout is kept only as its last 50 lines, while stderr is buffered in full.
        ExecOutputStreamHandler outputStream = new ExecOutputStreamHandler(loggerDump);
        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream, errorStream);
        exec.setStreamHandler(streamHandler);

        // ExecuteWatchdog counts milliseconds, so a timeout of 5000 kills the process after five
        // seconds.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout);
        exec.setWatchdog(watchdog);

        // DefaultExecutor otherwise accepts only 0; with extra codes {1, 3} the array becomes [0,
        // 1, 3], so 0 stays accepted.
        if (additionalSuccessExitCodes != null && additionalSuccessExitCodes.size() > 0) {
            int[] exitCodes = new int[additionalSuccessExitCodes.size() + 1];
            int i = 0;
            exitCodes[i++] = 0;
            for (Integer additionalSuccessExitCode : additionalSuccessExitCodes) {
                exitCodes[i++] = additionalSuccessExitCode;
            }
            exec.setExitValues(exitCodes);
        }

        int exitCode;
        try {
            // Blocks until the process ends or the watchdog kills it; a failure to start
            // propagates as IOException to execCmd.
            exitCode = exec.execute(commandLine);
        } catch (ExecuteException t) {
            // An exit code outside the accepted set comes as ExecuteException; its exit value is
            // kept, and the run is reported as failed rather than thrown.
            exitCode = t.getExitValue();
        }

        String output = outputStream.toString();
        // Stderr is used only when stdout is null or blank, so a command that writes to both
        // reports only its stdout.
        if (output == null || output.trim().isEmpty()) {
            output = errorStream.toString();
        }
        // Output "sudo: unable to resolve host x\nfile1" becomes "file1", and a warning followed
        // only by a newline becomes empty; a warning with no newline at all is left unchanged.
        if (output != null && output.startsWith(SUDO_UNABLE_TO_RESOLVE_HOST)) {
            // sudo may print a host resolution warning as the first line; drop it from the output
            int firstLineEnd = output.indexOf("\n");
            if (firstLineEnd > 0) {
                if (firstLineEnd == output.length() - 1) {
                    output = "";
                }else {
                    output = output.substring(firstLineEnd + 1);
                }
            }
        }

        if (loggerDump != null) {
            // Blank output is logged as the common.na message; otherwise the output starts on a
            // new line after the exit code.
            loggerDump.info(LangRemoteDeploy.get("service.local.cmd.in", exitCode, output != null && !output.trim().isEmpty() ? (RemoteDeployConstants.LINE_BREAK + output) : LangRemoteDeploy.get("common.na")));
        }
        // Success is computed from the same set handed to the executor, so it matches the exit
        // values accepted above; an empty set leaves only 0.
        return new ExecuteResponse(exitCode, output, exitCode == 0 || (additionalSuccessExitCodes != null && additionalSuccessExitCodes.contains(exitCode)));
    }

    /**
     * Build a command line from a command string.
     * @param command the command string to process.
     * @return the command line with the first token as executable and the rest as arguments.
     */
    private static CommandLine parse(String command) {
        // An empty or null command yields no tokens, so tokens[0] throws, which execCmd catches.
        String[] tokens = LocalCommandExecutor.translateCommandline(command);
        CommandLine commandLine = new CommandLine(tokens[0]);
        for (int i = 1;i < tokens.length;++i) {
            // The tokens are already unquoted, so quote handling is off and each one passes
            // exactly.
            commandLine.addArgument(tokens[i], false);
        }
        return commandLine;
    }

    /**
     * Crack a command line.
     * @param toProcess the command line to process.
     * @return the command line broken into strings.
     * An empty or null toProcess parameter results in a zero sized array.
     */
    private static String[] translateCommandline(String toProcess) {
        // With delimiters returned, each quote and space arrives as its own token and the state
        // decides its meaning; echo 'a b' "" c gives [echo, a b, empty, c]. A backslash has no
        // special meaning and is copied like other text.
        if (toProcess != null && toProcess.length() != 0) {
            byte normal = 0;
            byte inQuote = 1;
            byte inDoubleQuote = 2;
            byte state = 0;
            StringTokenizer tok = new StringTokenizer(toProcess, "\"' ", true);
            List<String> list = new ArrayList<>();
            StringBuilder current = new StringBuilder();
            // Lets an empty quoted pair such as '' still produce an empty argument.
            boolean lastTokenHasBeenQuoted = false;

            while(tok.hasMoreTokens()) {
                String token = tok.nextToken();
                switch(state) {
                    case 1:
                        // Inside single quotes every other token, including spaces and double
                        // quotes, is copied literally.
                        if ("'".equals(token)) {
                            lastTokenHasBeenQuoted = true;
                            state = normal;
                        } else {
                            current.append(token);
                        }
                        break;
                    case 2:
                        if ("\"".equals(token)) {
                            lastTokenHasBeenQuoted = true;
                            state = normal;
                        } else {
                            current.append(token);
                        }
                        break;
                    default:
                        if ("'".equals(token)) {
                            state = inQuote;
                        } else if ("\"".equals(token)) {
                            state = inDoubleQuote;
                        } else if (" ".equals(token)) {
                            // Runs of spaces add no empty arguments, because current is empty and
                            // no quote has just closed.
                            if (lastTokenHasBeenQuoted || current.length() != 0) {
                                list.add(current.toString());
                                current = new StringBuilder();
                            }
                        } else {
                            // Text and quoted parts next to each other join into one argument, so
                            // a'b c'd gives the single argument ab cd.
                            current.append(token);
                        }

                        // Reset after every token read outside quotes, so the flag lasts only
                        // until the token following a closing quote.
                        lastTokenHasBeenQuoted = false;
                }
            }

            if (lastTokenHasBeenQuoted || current.length() != 0) {
                list.add(current.toString());
            }

            // Ending inside a quote means one was never closed, so echo 'abc throws.
            if (state != inQuote && state != inDoubleQuote) {
                String[] args = new String[list.size()];
                return list.toArray(args);
            } else {
                throw new IllegalArgumentException("Unbalanced quotes in " + toProcess);
            }
        } else {
            return new String[0];
        }
    }
}
