package com.company.product.services.deploy.smb.session;

import com.company.product.services.deploy.smb.exception.SmbAuthenticationException;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMBApiException;

import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public class SmbUtils {

    /**
     * char '\' as ASCII code point
     */
    private static final int CODE_POINT_BACKSLASH = '\\';
    /**
     * char '$' as ASCII code point
     */
    private static final int CODE_POINT_DOLLAR_SIGN = '$';

    private static final String SMB_TOKEN = "smb://";
    private static final String DOLLAR_SIGN = "$";
    private static final String COLON_SIGN = ":";

    public static String convertSmbPathToLocalPath(String smbPath) {
        if (smbPath.length() <= SMB_TOKEN.length()) {
            return smbPath;
        }
        if (!smbPath.toLowerCase().startsWith(SMB_TOKEN)) {
            return smbPath;
        }

        // The search starts one past the prefix, so the host needs at least one character; a URL
        // with no slash after the host is rejected.
        int slashPosition = smbPath.indexOf("/", SMB_TOKEN.length() + 1);
        if (slashPosition == -1) {
            throw new IllegalArgumentException("the path does not contain / after " + SMB_TOKEN);
        }
        String convertedPath = smbPath.substring(slashPosition + 1);
        convertedPath = StringUtils.replaceOnce(convertedPath, DOLLAR_SIGN, COLON_SIGN);

        convertedPath = convertedPath.replaceAll("/", "\\\\");
        return convertedPath;
    }

    public static String convertSmb1PathToSmb2Path(String smb1Path) {
        int indexDollarSign = smb1Path.indexOf(CODE_POINT_DOLLAR_SIGN);
        if (indexDollarSign > 0) {
            if (indexDollarSign < (smb1Path.length() - 2)) {
                String smb2Path = smb1Path.substring(indexDollarSign + 2).replace('/', '\\');
                if (smb2Path.lastIndexOf(CODE_POINT_BACKSLASH) == smb2Path.length() - 1) {
                    smb2Path = smb2Path.substring(0, smb2Path.length() - 1);
                }
                return smb2Path;
            } else {
                String smb2Path = smb1Path.replace('/', '\\');
                int lastIndexOfBackSlash = smb2Path.lastIndexOf(CODE_POINT_BACKSLASH);
                if (lastIndexOfBackSlash == smb2Path.length() - 1) {
                    smb2Path = smb2Path.substring(0, smb2Path.length() - 1);
                    lastIndexOfBackSlash = smb2Path.lastIndexOf(CODE_POINT_BACKSLASH);
                }
                if (lastIndexOfBackSlash > 0) {
                    smb2Path = smb2Path.substring(lastIndexOfBackSlash + 1);
                }
                return smb2Path;
            }
        }
        return "";
    }

    public static boolean onlyHasShareName(String smbPath) {
        int indexDollarSign = smbPath.indexOf(CODE_POINT_DOLLAR_SIGN);
        // True when '$' is the last or second-to-last character; strings shorter than two
        // characters also pass, because indexOf then gives -1.
        return indexDollarSign >= (smbPath.length() - 2);
    }

    /**
     * Besides this module's authentication exception, counts five SMB statuses as authorization
     * failures, among them access denied, logon failure and an expired password.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        if (t instanceof SmbAuthenticationException) {
            return true;
        } else if (t instanceof SMBApiException) {
            NtStatus status = ((SMBApiException)t).getStatus();
            if(status != null) {
                if (status == NtStatus.STATUS_ACCESS_DENIED
                        || status == NtStatus.STATUS_PASSWORD_EXPIRED
                        || status == NtStatus.STATUS_LOGON_FAILURE
                        || status == NtStatus.STATUS_ACCOUNT_DISABLED
                        || status == NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For authentication exceptions only the message text decides, ignoring case; for SMB API
     * errors only STATUS_ACCESS_DENIED counts, a narrower test than isNotAuthorizedException.
     */
    public static boolean isAccessDeniedException(Throwable t) {
        if (t instanceof SmbAuthenticationException) {
            if (t.getMessage().toLowerCase().contains("access is denied")) {
                return true;
            }
            else {
                return false;
            }
        } else if (t instanceof SMBApiException) {
            NtStatus status = ((SMBApiException) t).getStatus();
            if (status != null) {
                if (status == NtStatus.STATUS_ACCESS_DENIED) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
           return false;
        }
    }

    public static boolean isUnknownHostException(Throwable t) {
        // Only the throwable itself is checked, not its causes.
        return t instanceof UnknownHostException;
    }

    public static String createSmbPath(HostInfo hostInfo, String smbFolder) {
        return MessageFormat.format(smbFolder, hostInfo == null ? "" : hostInfo.getHost());
    }
}
