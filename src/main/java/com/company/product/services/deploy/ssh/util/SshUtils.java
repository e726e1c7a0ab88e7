/*
 * Static predicates that classify a Throwable by its type, and in one case by its message, so
 * callers can branch on credential, access or timeout failures.
 */
package com.company.product.services.deploy.ssh.util;

import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;

public class SshUtils {
  /**
   * Also true for subclasses, since instanceof is used.
   */
  public static boolean isNotAuthorizedException(Throwable t) {
    return t instanceof InvalidCredentialsException;
  }
  
  /**
   * A null message gives false; the match ignores case, so "Access is denied." qualifies.
   */
  public static boolean isAccessDeniedException(Throwable t) {
    return isNotAuthorizedException(t) 
        && t.getMessage() != null 
        && t.getMessage().toLowerCase().contains("access is denied"); //$NON-NLS-1$
  }
  
  public static boolean isTimeoutException(Throwable t) {
    return t instanceof TimeoutException;
  }
}
