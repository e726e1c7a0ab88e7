/*
 * Stand-in for the maker's install runner (scripting/transporter/install-runner-x64.exe), which can't be had:
 * a Windows service program written from its caller, InstallRunnerService.runScript, which registers it as a
 * service with the command line
 *
 *     "<folder>install-runner-x64.exe" <timeout ms> <request id> "<script>"
 *
 * It runs the script with cmd.exe in the runner's folder, the script's output going to <request id>.log beside the
 * runner, and writes <request id>.txt beside the runner. The caller waits for the service as long as the timeout, so
 * the script gets the timeout less RESULT_MARGIN_MS; past that its whole process tree (a job object) is ended and
 * the result is written while the caller still waits:
 *
 *     app exit code: N        0 when the script ran, -100001 on timeout, -100002 when it could not be started
 *     command exit code: N    the script's exit code
 *     reason: ...
 *
 * Started by the service control manager it reports itself running and then stopped; started by hand it does the
 * same work in the foreground. Built for Windows x64 with mingw-w64 during the Maven build.
 */
#include <windows.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EXIT_CODE_TIMEOUT (-100001LL)
#define EXIT_CODE_FAIL (-100002LL)
#define RESULT_MARGIN_MS 5000

static int arg_count;
static char **args;
static SERVICE_STATUS_HANDLE status_handle;

static void report(DWORD state, DWORD exit_code) {
    SERVICE_STATUS status = {0};
    status.dwServiceType = SERVICE_WIN32_OWN_PROCESS;
    status.dwCurrentState = state;
    status.dwControlsAccepted = 0;
    status.dwWin32ExitCode = exit_code;
    SetServiceStatus(status_handle, &status);
}

static int run(void) {
    char folder[MAX_PATH], log_path[MAX_PATH + 64], result_path[MAX_PATH + 64], command[4096];
    long long app_exit_code = 0;
    DWORD command_exit_code = 0;
    const char *reason = "the script ran";

    GetModuleFileNameA(NULL, folder, MAX_PATH);
    strrchr(folder, '\\')[1] = '\0';
    if (arg_count < 4) {
        fprintf(stderr, "usage: install-runner-x64.exe <timeout ms> <request id> <script>\n");
        return 2;
    }
    DWORD timeout = strtoul(args[1], NULL, 10);
    timeout = timeout > RESULT_MARGIN_MS ? timeout - RESULT_MARGIN_MS : 0;
    snprintf(log_path, sizeof log_path, "%s%s.log", folder, args[2]);
    snprintf(result_path, sizeof result_path, "%s%s.txt", folder, args[2]);
    snprintf(command, sizeof command, "cmd.exe /c \"\"%s\"\"", args[3]);

    SECURITY_ATTRIBUTES inherit = {sizeof inherit, NULL, TRUE};
    HANDLE log = CreateFileA(log_path, GENERIC_WRITE, FILE_SHARE_READ, &inherit, CREATE_ALWAYS, FILE_ATTRIBUTE_NORMAL, NULL);
    STARTUPINFOA startup = {sizeof startup};
    startup.dwFlags = STARTF_USESTDHANDLES;
    startup.hStdInput = GetStdHandle(STD_INPUT_HANDLE);
    startup.hStdOutput = log;
    startup.hStdError = log;
    PROCESS_INFORMATION process;
    HANDLE job = CreateJobObjectA(NULL, NULL);
    if (log == INVALID_HANDLE_VALUE
            || !CreateProcessA(NULL, command, NULL, NULL, TRUE, CREATE_NO_WINDOW | CREATE_SUSPENDED, NULL, folder, &startup, &process)) {
        app_exit_code = EXIT_CODE_FAIL;
        reason = "the script could not be started";
    } else {
        AssignProcessToJobObject(job, process.hProcess);
        ResumeThread(process.hThread);
        if (WaitForSingleObject(process.hProcess, timeout) == WAIT_TIMEOUT) {
            /* the processes that the script started are in the job too, and hold the log open until they end */
            TerminateJobObject(job, 1);
            JOBOBJECT_BASIC_ACCOUNTING_INFORMATION info;
            for (int i = 0; i < 20 && QueryInformationJobObject(job, JobObjectBasicAccountingInformation, &info, sizeof info, NULL)
                    && info.ActiveProcesses > 0; i++) {
                Sleep(100);
            }
            app_exit_code = EXIT_CODE_TIMEOUT;
            reason = "the script timed out";
        }
        GetExitCodeProcess(process.hProcess, &command_exit_code);
        CloseHandle(process.hThread);
        CloseHandle(process.hProcess);
    }
    if (job != NULL) {
        CloseHandle(job);
    }
    if (log != INVALID_HANDLE_VALUE) {
        CloseHandle(log);
    }

    FILE *result = fopen(result_path, "w");
    if (result == NULL) {
        return 1;
    }
    fprintf(result, "app exit code: %lld\ncommand exit code: %lu\nreason: %s\n", app_exit_code, command_exit_code, reason);
    fclose(result);
    return app_exit_code == 0 ? 0 : 1;
}

static void WINAPI control(DWORD code) {
    /* the script runs to its end: no control stops it early */
}

static void WINAPI service_main(DWORD argc, char **argv) {
    status_handle = RegisterServiceCtrlHandlerA("", control);
    report(SERVICE_RUNNING, NO_ERROR);
    report(SERVICE_STOPPED, run() == 0 ? NO_ERROR : ERROR_SERVICE_SPECIFIC_ERROR);
}

int main(int argc, char **argv) {
    arg_count = argc;
    args = argv;
    SERVICE_TABLE_ENTRYA table[] = {{"", service_main}, {NULL, NULL}};
    if (!StartServiceCtrlDispatcherA(table)) {
        return GetLastError() == ERROR_FAILED_SERVICE_CONTROLLER_CONNECT ? run() : 1;
    }
    return 0;
}
