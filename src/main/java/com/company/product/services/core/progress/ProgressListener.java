package com.company.product.services.core.progress;

import com.company.product.services.deploy.ssh.exception.StopRequestedException;

/**
 * Receives the progress of a job in percent (0..100) and tells the job whether it was asked to stop.
 * The caller of the library hands it in.
 */
public interface ProgressListener extends StopListener {

    void report(int percent);

    default ProgressListener assertNotStopped() throws StopRequestedException {
        if (isStopped()) {
            throw new StopRequestedException();
        }
        return this;
    }

    /**
     * @return a listener whose 0..100 is reported as from..to of this one
     */
    default ProgressListener withSpan(int from, int to) {
        ProgressListener parent = this;
        return new ProgressListener() {
            @Override
            public void report(int percent) {
                parent.report(from + (to - from) * percent / 100);
            }

            @Override
            public boolean isStopped() {
                return parent.isStopped();
            }
        };
    }
}
