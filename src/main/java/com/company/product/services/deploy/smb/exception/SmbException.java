package com.company.product.services.deploy.smb.exception;

/** SmbException is the base exception for SMB operations.
 */
public class SmbException extends Exception {

  /**
   * Checked base type, so one catch covers every SMB failure.
   */
  public SmbException() {
  }
  
  public SmbException(final String msg) {
    super(msg);
  }

  public SmbException(final Throwable cause) {
    super(cause);
  }

  public SmbException(final String msg, final Throwable cause) {
    super(msg, cause);
  }
}
