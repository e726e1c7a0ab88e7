/*
 * Wraps a single company string, set once in the constructor and exposed only through a getter.
 */
package com.company.product.services.deploy.core.call;

/**
 * Represents requester information
 */
public class RequesterInfo {

    private String company;

    public RequesterInfo(String company) {
        this.company = company;
    }

    public String getCompany() {
        return company;
    }
}
