/*
 * Signals a failed SMB authentication, either by wrapping a cause directly or by building a
 * message from the host name and a reason through LangRemoteDeploy.
 */
package com.company.product.services.deploy.smb.exception;

import com.company.product.services.i18n.LangRemoteDeploy;

/**
 * <p>SmbAuthenticationException is an exception for failed authentication against an SMB host.</p>
 */
public class SmbAuthenticationException extends SmbException {

  public SmbAuthenticationException() {
  }

  public SmbAuthenticationException(final String hostname, final String msg) {
    super(LangRemoteDeploy.get("service.deploy.smbj.fail.authentication",hostname,msg));
  }

  public SmbAuthenticationException(final String hostname, final Throwable cause) {
    // Passes on only the cause's message and does not attach the cause itself; cause must not be
    // null.
    this(hostname, cause.getMessage());
  }

  public SmbAuthenticationException(final Throwable cause) {
    super(cause);
  }
}
