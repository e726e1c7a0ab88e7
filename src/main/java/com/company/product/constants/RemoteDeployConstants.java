/*
 * Gathers the fixed values that remote deployment code shares: SSH ports, retry counts and
 * timeouts in milliseconds, service and folder names, Linux and Windows install paths, and
 * installer argument strings. Many strings are java.text.MessageFormat patterns whose {n} slots
 * are filled where they are used. Their number formats, such as ######, have no grouping, so a
 * port of 10000 prints as "10000" and not "10,000". DeployUtils reads the version notation letters
 * from here to classify a transporter version string. Two enums list remote host kinds and
 * installed product kinds.
 */
package com.company.product.constants;

import java.util.Arrays;
import java.util.List;

public class RemoteDeployConstants {
    // Common constants
    public static final String LINE_BREAK = "\r\n";
    public static final String TEMP_FILE_PREFIX = "RemoteDeploy";
    public static final String TEMP_LOG_FILE_SUFFIX = ".log";
    public static final String TEMP_FILE_SUFFIX = ".tmp";

    // SSH
    public static final int DEFAULT_SSH_PORT = 22;
    public static final int DEFAULT_AMI_SSH_PORT = 2221;

    /**
     * Counts connection attempts, while SSH_CONNECT_RETRY_DELAY below is in milliseconds: 10000 ms
     * is 10 seconds.
     */
    public static final int SSH_RETRY_COUNT_CONNECT = 5;
    public static final int SSH_CONNECT_RETRY_DELAY = 10000;

    /**
     * Timeouts here are int milliseconds: 5 * 60 * 1000 gives 300000, and the connect timeout
     * below gives 60000.
     */
    public final static int DEFAULT_READ_TIMEOUT = 5 * 60 * 1000; // in millis
    public final static int DEFAULT_CONNECT_TIMEOUT = 1 * 60 * 1000; // in millis

    /**
     * Six hours is 21600000 ms, well under Integer.MAX_VALUE of about 2.1 billion, so the int
     * product does not overflow; a limit past about 24.8 days would.
     */
    public final static int MAX_EXEC_TIMEOUT = 6 * 60 * 60 * 1000; // DEFAULT 6 HOURS
    public final static int MAX_DETECT_SCRIPT_TIMEOUT = 3 * 60 * 1000; // DEFAULT 3 Minutes
    public final static int MAX_COMMAND_EXECUTION_TIMEOUT = 15 * 1000; // DEFAULT 15 Seconds
    public final static int MAX_INSTALL_TIMEOUT = 30 * 60 * 1000; // DEFAULT 30 minutes

    public final static int MAX_UNINSTALL_SCRIPT_TIMEOUT = 5 * 60 * 1000; // DEFAULT 5 Minutes

    public final static int EXIT_CODE_TIMEOUT_READ = -1000;
    public final static int TIMEOUT_SESSION_WAIT = 2 * 1000; // DEFAULT 2 Seconds
    /**
     * The double 0.7 * 1000 is cast to int, which drops any fraction; the result is 700 ms.
     */
    public final static int SLEEP_SESSION_INIT = (int) (0.7 * 1000); // Default 0.7 second

    /**
     * Literal message fragments; any match against them depends on the case and wording staying
     * exactly as written.
     */
    public final static String GANYMED_LIB_CLOSED = "this connection is closed";
    public final static String SUDO_UNABLE_TO_RESOLVE_HOST = "sudo: unable to resolve host";
    public final static String SSH_CHDIR_FAILED = "Could not chdir to home directory";

    /**
     * The trailing space lets a script path be appended directly, e.g. "bash " + "/tmp/x.sh" gives
     * "bash /tmp/x.sh".
     */
    public final static String LINUX_EXECUTE_SCRIPT_SHELL = "bash ";

    // Installation
    public final static int TRANSPORTER_STARTUP_WAIT = 30 * 1000; // 30 seconds

    public static final String DEFAULT_AMI_USER = "nkvuser";

    public static enum REMOTE_HOST_TYPE {
        UNKNOWN,
        WD_NAS,
        QNAP_NAS,
        SYNOLOGY_NAS
    }

    public static final String WINDOWS_TRANSPORTER_SERVICE_NAME = "bhsvc";
    public static final String LINUX_TRANSPORTER_SERVICE_NAME = "nkv-bhsvc";

    /**
     * DeployUtils tests these single letters with String.contains, so they match anywhere in a
     * version string; any version text holding a "p" counts as physical.
     */
    public static final String PHYSICAL_TRANSPORTER_VERSION_NOTATION = "p";
    public static final String NAS_TRANSPORTER_VERSION_NOTATION = "n";

    /**
     * All tokens are lowercase. CENTOS is a substring of CENTOS_STREAM, so a contains test for
     * "centos" also matches "centos stream"; test the longer token first when the two must be told
     * apart.
     */
    public static final String WD_NAS_TOKEN = "linux wdmycloud";
    public static final String QNAP_NAS_TOKEN = "linux nas";
    public static final String SYNOLOGY_NAS_TOKEN = "synology";
    public static final String UBUNTU = "ubuntu";
    public static final String CENTOS = "centos";
    public static final String CENTOS_STREAM = "centos stream";

    public static final String BHSVC_ID_FILE_NAME = "bhsvc.id";
    public static final String SCRIPT_FOLDER_NAME = "scripts";
    public static final String VERSION_FILE_NAME = "version";

    public static final String TRANSPORTER_CERTIFICATE_FILE_NAME = "certificate.pem";

    /**
     * Each {0} takes one name; if the filled text goes to DeployUtils.generateCertificate, it
     * should not carry "CN=", because that method adds the prefix itself.
     */
    public static final String CERTIFICATE_ISSUER_TEMPLATE = "{0} Transporter";
    public static final String CERTIFICATE_SUBJECT_TEMPLATE = "{0} Transporter";

    /**
     * {0} is the host; C$ is the Windows administrative share of drive C, so the URL points at the
     * drive root over SMB.
     */
    public final static String SMB_ROOT_FOLDER = "smb://{0}/C$/";

    public final static String WINDOWS_ROOT_FOLDER = "C:\\";

    public static final String WINDOWS_TEMP_FOLDER = "nkv_temp";

    /**
     * {0} is the host and {1} a folder under Program Files; the trailing slash lets file names be
     * appended directly.
     */
    public final static String SMB_NAKIVO_BASE_FOLDER_TEMPLATE = "smb://{0}/C$/Program Files/{1}/";

    /**
     * The doubled backslashes are Java escapes; the string holds single backslashes, then the {0}
     * slot.
     */
    public static final String NAKIVO_BASE_FOLDER_TEMPLATE = "C:\\Program Files\\{0}";

    /**
     * 500 * 1024 * 1024 is 524288000 bytes (500 MiB), held as a boxed Integer.
     */
    public final static Integer WINDOWS_MIN_FREE_SPACE_BYTES = 500 * 1024 * 1024;

    public static final String PATH_WINDOWS_TRANSPORTER = "transporter";
    public static final String PATH_WINDOWS_VMAGENT = "vmagent";

    public static final String TRANSPORTER_SERVICE_DISPLAY_NAME_TEMPLATE = "{0} Transporter";
    public static final String VMAGENT_SERVICE_DISPLAY_NAME_TEMPLATE = "{0} VM Agent";
    /**
     * Three numbers without grouping: 9000, 10000 and 10100 format as "9000","10000-10100", with
     * the double quotes included.
     */
    public static final String TRANSPORTER_PORTS_TEMPLATE = "\"{0,number,##########}\",\"{1,number,##########}-{2,number,##########}\"";

    /**
     * {0} and {1} are joined inside one pair of quotes, then come the number {2}, the raw {3} and
     * a quoted {4}; the quotes keep paths with spaces, such as Program Files, as single arguments.
     */
    public static final String INSTALL_SERVICE_PATH_TEMPLATE = "\"{0}{1}\" {2,number,##########} {3} \"{4}\"";

    public static final String INSTALL_SERVICE_DISPLAY_NAME_TEMPLATE = "{0} Install Runner";

    public static final String INSTALL_HIVE_ROOT = "InstallerHive";
    public static final String INSTALL_HIVE_PRODUCT_INSTALL_TYPE_UUID = "installTypeUuid";
    public static final String INSTALL_HIVE_PRODUCT_FOLDER = "folder";
    public static final String INSTALL_HIVE_PRODUCT_NAME = "name";
    public static final String INSTALL_HIVE_PRODUCT_VERSION = "version";
    public static final String INSTALL_HIVE_PRODUCT_LOCALE = "locale";

    public final static String PATH_LINUX_TEMP = "/tmp";
    public static final String PATH_LINUX_DEPLOY = "/opt/nakivo";
    public static final String PATH_LINUX_AGENT = "agent";
    public static final String PATH_LINUX_TRANSPORTER = "transporter";
    public static final String PATH_LINUX_JOURNAL_SERVICE = "journalservice";
    /**
     * Built at class load by joining PATH_LINUX_DEPLOY, a slash and PATH_LINUX_TRANSPORTER into
     * one absolute path.
     */
    public static final String PATH_LINUX_TRANSPORTER_FULL = PATH_LINUX_DEPLOY + "/" + PATH_LINUX_TRANSPORTER;
    public static final String PATH_LINUX_DIRECTOR = "director";
    public static final String PATH_LINUX_INSTALL_LOG = "/tmp/nkv-install.log";
    public static final String PATH_LINUX_UNINSTALL_LOG = "/tmp/nkv-uninstall.log";
    public static final String PATH_LINUX_UNINSTALL_SCRIPT = "uninstall";

    public static final String PATH_LINUX_TEMP_BHSVC_ID_FILE = "/tmp/bhsvc.id";
    public static final String PATH_LINUX_TEMP_CERTIFICATE_FILE = "/tmp/certificate.pem";

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException; each list holds one version string.
     */
    public static final List<String> VERSION_JOURNAL_SERVICE_INSTALLER = Arrays.asList("11.1.0.95379");
    public static final List<String> VERSION_IO_FILTER_DAEMON_INSTALLER = Arrays.asList("11.1.0.95755");

    // Linux install args
    public final static String TRANSPORTER_INSTALL_ARGS = "-p {0,number,######} --eula-accept";

    /**
     * The transporter variant above takes -p and --eula-accept, while this one takes -s and
     * --pam-conf; with 10000 either prints the number as "10000".
     */
    public final static String PHYSICAL_TRANSPORTER_INSTALL_ARGS = "-s {0,number,######} --pam-conf";

    /**
     * These letters match the flags of the three FULL_*_INSTALL_ARGS strings below: f with -f, m
     * with -m, t with -t.
     */
    public final static String INSTALL_FULL = "f";
    public final static String INSTALL_MT = "m";
    public final static String INSTALL_TRANSPORTER = "t";
    public final static String FULL_ST_INSTALL_ARGS = "-f --eula-accept";
    public final static String FULL_MT_INSTALL_ARGS = "-m --eula-accept";
    public final static String FULL_TRANSPORTER_INSTALL_ARGS = "-t --eula-accept";

    public final static String UPDATE_ARGS = "-u --eula-accept";
    /**
     * Like PHYSICAL_TRANSPORTER_INSTALL_ARGS, the physical update omits --eula-accept.
     */
    public final static String PHYSICAL_UPDATE_ARGS = "-u";

    /**
     * Fixed 32-character hex identifiers with no hyphens, unlike the 36-character UUID_STR_LENGTH
     * form; compare them as whole strings.
     */
    public static final String PRODUCT_INSTALL_TYPE_FULL = "2C90508235F2BB710135F2BB712E0000";
    public static final String PRODUCT_INSTALL_TYPE_TR_ONLY = "2C90508235F2BB710135F2BCA6EA0001";
    public static final String PRODUCT_INSTALL_TYPE_FULL_MT = "2C90508235F2BB710135F2BB712E0002";
    public static final String PRODUCT_INSTALL_TYPE_AGENT_ONLY = "2C90508235F2BB710135F2BCA6EA0003";
    public static final String PRODUCT_INSTALL_TYPE_VM_AGENT = "2C90508235DDBB670135DDBB739E0001";

    // Common
    public final static String ARG_TRANSPORTER_PORT = "-p {0,number,######}";
    public final static String ARG_DIRECTOR_UI_PORT = "-d {0,number,######}";
    /**
     * -c with a {0} path, a bare -c and an uppercase -C are three distinct choices, so the case of
     * the letter matters.
     */
    public final static String ARG_CREATE_LOCAL_REPO = "-c {0}";
    public final static String ARG_CREATE_LOCAL_REPO_NO_PATH = "-c";
    public final static String ARG_DONT_CREATE_LOCAL_REPO = "-C";
    public final static String ARG_AUTOSEND_BUNDLE = "-a";
    /**
     * Two ports form a range, e.g. 10000 and 10100 give "-r 10000-10100".
     */
    public final static String ARG_TRANSPORTER_PORT_RANGE = "-r {0,number,######}-{1,number,######}";
    public final static String ARG_FORCE_FULL = "-y";
    public final static String ARG_FORCE_TRANSPORTER = "-s";
    public final static String ARG_PATH = "-i {0}";
    public final static String ARG_PNP_CLEANUP = "--pnp-cleanup";

    // Windows install args
    public final static String TRANSPORTER_FOLDER_NAME = "transporter";

    /**
     * 36 is the length of a canonical UUID string, 32 hex digits plus 4 hyphens, the same value as
     * DeployUtils.ID_SIZE.
     */
    public static final int UUID_STR_LENGTH = 36;

    public static final String BHSVC_EXE = "bhsvc.exe";

    public static enum INSTALLED_PRODUCT_TYPE {
        FULL,
        TRANSPORTER,
        MT
    }

}
