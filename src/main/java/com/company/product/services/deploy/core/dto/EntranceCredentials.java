/*
 * Empty base type that LinuxPkiCredentials extends, with no members.
 */
package com.company.product.services.deploy.core.dto;

public class EntranceCredentials {
}
