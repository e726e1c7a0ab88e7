/*
 * Signals that an SMB host does not support an operation, carrying either a plain message or a
 * message built from the host name and the cause's root cause.
 */
package com.company.product.services.deploy.smb.exception;

import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.utils.Utils;

public class SmbNotSupportedException extends SmbException {

  public SmbNotSupportedException(final String msg) {
      super(msg);
  }

  public SmbNotSupportedException(final String hostname, final Throwable cause) {
    super(LangRemoteDeploy.get("service.deploy.smbj.not.supported",hostname, Utils.getRootCause(cause)), cause);
  }

  public SmbNotSupportedException(final Throwable cause) {
    super(cause);
  }

}
