/*
 * Pairs a file with an int array named successOn and an optional flag, all set in the constructor
 * and read through getters; the array is returned as stored, not copied.
 */
package com.company.product.services.deploy.core.model;

import java.io.File;

public class Dependency {
    private File file;
    private int[] successOn;
    private boolean optional;

    public Dependency(File file, int[] successOn, boolean optional) {
        this.file = file;
        this.successOn = successOn;
        this.optional = optional;
    }

    public boolean isOptional() {
        return optional;
    }

    public File getFile() {
        return file;
    }

    public int[] getSuccessOn() {
        return successOn;
    }
}
