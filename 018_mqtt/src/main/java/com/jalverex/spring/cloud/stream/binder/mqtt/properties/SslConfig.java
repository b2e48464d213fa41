/*
 * Holds the CA, client certificate and key file locations, the key password and a host-name check
 * flag for a TLS connection. Plain getters and setters let a property binder fill it.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.properties;

import jakarta.validation.constraints.NotNull;

public class SslConfig {
    @NotNull
    private String caFile;
    @NotNull
    private String clientCertificateFile;
    @NotNull
    private String clientKeyFile;
    /**
     * The password defaults to an empty string rather than null, so the getter returns null only
     * if null is explicitly set.
     */
    private String password = "";
    /**
     * The broker certificate must name the host connected to, unless set to false.
     */
    private boolean sslHostNameVerification = true;

    public String getCaFile() {
        return caFile;
    }

    public void setCaFile(String caFile) {
        this.caFile = caFile;
    }

    public String getClientCertificateFile() {
        return clientCertificateFile;
    }

    public void setClientCertificateFile(String clientCertificateFile) {
        this.clientCertificateFile = clientCertificateFile;
    }

    public String getClientKeyFile() {
        return clientKeyFile;
    }

    public void setClientKeyFile(String clientKeyFile) {
        this.clientKeyFile = clientKeyFile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSslHostNameVerification() {
        return sslHostNameVerification;
    }

    public void setSslHostNameVerification(boolean sslHostNameVerification) {
        this.sslHostNameVerification = sslHostNameVerification;
    }
}
