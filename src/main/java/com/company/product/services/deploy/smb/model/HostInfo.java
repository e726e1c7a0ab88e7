/*
 * Holds the connection details for one remote host: host name, a password or private key, key and
 * fingerprint bytes, SMB and SSH ports, and optional proxy details. Setters return the same
 * instance so calls can be chained. No value is checked or copied, so arrays passed in stay shared
 * with the caller.
 */
package com.company.product.services.deploy.smb.model;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

public class HostInfo {
  
  private  String host;
  private  String username;
  private  String password;
  /**
   * Stays null unless a constructor or setter supplies it; the password-only constructors pass an
   * explicit null.
   */
  private  char[] privateKey = null;
  private  byte[] key;
  private  byte[] fingerprint;
  /**
   * Both ports are boxed and stay null until set, so callers must check them before unboxing.
   */
  private  Integer port;
  private  Integer sshPort;
  private  TransporterHostProxyInfoDto transporterHostProxyInfoDto;

  public HostInfo() {
  }

  
  public HostInfo(final String host, final String username, final String password) {
    // The cast selects the constructor that takes a char[] key, leaving the private key null.
    this(host, username, (char[])null, password);
  }
  

  public HostInfo(final String host, final String username, final char[] privateKey) {
    // Key-based hosts get a null password.
    this(host, username, privateKey, null);
  }

  public HostInfo(final String host, final String username, final char[] privateKey, final String password) {
    this.host = host;
    this.username = username;
    this.password = password;
    this.privateKey = privateKey;
  }


    public HostInfo(final String host, final String username, final String password, final TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this(host, username, (char[])null, password);
        // Proxy details are set after delegating, because the delegated constructor does not take
        // them.
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }

  public String getHost() {
    return host;
  }

  public HostInfo setHost(String host) {
    this.host = host;
    return this;
  }

  public String getUsername() {
    return username;
  }

  public HostInfo setUsername(String username) {
    this.username = username;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public HostInfo setPassword(String password) {
    this.password = password;
    return this;
  }

  public byte[] getKey() {
    return key;
  }

  public HostInfo setKey(byte[] key) {
    this.key = key;
    return this;
  }

  public byte[] getFingerprint() {
    return fingerprint;
  }

  public HostInfo setFingerprint(byte[] fingerprint) {
    this.fingerprint = fingerprint;
    return this;
  }

  public char[] getPrivateKey() {
    return privateKey;
  }

  public HostInfo setPrivateKey(char[] privateKey) {
    this.privateKey = privateKey;
    return this;
  }

  public Integer getPort() {
    return port;
  }

  public HostInfo setPort(Integer port) {
    this.port = port;
    return this;
  }

  public Integer getSshPort() {
    return sshPort;
  }

  public HostInfo setSshPort(Integer sshPort) {
    this.sshPort = sshPort;
    return this;
  }

  public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
    return transporterHostProxyInfoDto;
  }

  public HostInfo setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
    this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    return this;
  }
}
