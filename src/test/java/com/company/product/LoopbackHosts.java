package com.company.product;

/**
 * Where the loopback stand-ins of the remote hosts are (started by stubs/hosts/start.sh): each setting is a system
 * property or an environment variable (upper case, dots as underscores), with the script's values as defaults.
 */
public final class LoopbackHosts {

    public static final String HOST = setting("nkv.host", "127.0.0.1");
    /**
     * A value that is not a number fails class initialisation with NumberFormatException.
     */
    public static final int SSH_PORT = Integer.parseInt(setting("nkv.ssh.port", "2222"));
    public static final int SSH_KBD_PORT = Integer.parseInt(setting("nkv.ssh.kbd.port", "2223"));
    public static final int PROXY_PORT = Integer.parseInt(setting("nkv.proxy.port", "8888"));
    public static final String PASSWORD = setting("nkv.test.password", "Nkv-Test-Pass1");
    /** sudo asks this user's password */
    public static final String SUDO_USER = setting("nkv.sudo.user", "nkvuser");
    /** sudo without a password; also the SMB user */
    public static final String ADMIN_USER = setting("nkv.admin.user", "nkvadmin");
    /**
     * The SMB and NFS paths below derive from it; the default gives /var/tmp/nkv-hosts/smb/c.
     */
    public static final String STATE = setting("nkv.hosts.dir", "/var/tmp/nkv-hosts");
    public static final String SMB_ROOT = STATE + "/smb/c";
    public static final String NFS_EXPORT = STATE + "/nfs/export";

    private LoopbackHosts() {
    }

    private static String setting(String name, String defaultValue) {
        // A system property wins over the environment; nkv.ssh.port, for example, is read from
        // NKV_SSH_PORT.
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value == null ? defaultValue : value;
    }
}
