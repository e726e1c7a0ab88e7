/*
 * Holds a user name, key material and password for a Linux login, set by either of two
 * constructors and read through getters; the fields are also public and mutable.
 */
package com.company.product.services.deploy.core.dto;

public class LinuxPkiCredentials extends EntranceCredentials {
    public String user;
    public String keyMaterial;
    public String password;

    /**
     * Note the argument order: key material comes before the user.
     */
    public LinuxPkiCredentials(String keyMaterial, String user, String password) {
        this.user = user;
        this.keyMaterial = keyMaterial;
        this.password = password;
    }

    /**
     * Sets the password to an empty string rather than null.
     */
    public LinuxPkiCredentials(String keyMaterial, String user) {
        this(keyMaterial, user, "");
    }

    public String getUser() {
        return user;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public String getPassword() {
        return password;
    }
}
