/*
 * Holds a user name and password as public fields, also readable through getters, and is passed as
 * an endpoint's credentials.
 */
package com.company.product.services.deploy.core.dto;

public class UsernamePasswordCredentials extends EntranceCredentials {
    public String user;
    public String password;

    public UsernamePasswordCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
