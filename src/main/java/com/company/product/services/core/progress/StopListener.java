/*
 * A single-method interface that reports whether a job was asked to stop.
 */
package com.company.product.services.core.progress;

public interface StopListener {

    boolean isStopped();
}
