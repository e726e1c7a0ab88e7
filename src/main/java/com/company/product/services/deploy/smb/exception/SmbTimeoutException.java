/*
 * Signals an SMB timeout; the host-name constructor builds its message from the host name alone
 * and keeps the original failure as the cause.
 */
package com.company.product.services.deploy.smb.exception;

import com.company.product.services.i18n.LangRemoteDeploy;

public class SmbTimeoutException extends  SmbException{

    public SmbTimeoutException(final String msg) {
        super(msg);
    }

    public SmbTimeoutException(final String hostname, final Throwable cause) {
        super(LangRemoteDeploy.get("service.deploy.smbj.not.connected.reason",hostname), cause);
    }

    public SmbTimeoutException(final Throwable cause) {
        super(cause);
    }

}
