package com.jalverex.spring.boot.autoconfigure;

/**
 * Broker session settings of the checkpoint store; the in-memory client of the stubs module
 * ignores them.
 */
public class SolaceJavaProperties {

    private String host;
    private String msgVpn;
    private String clientUsername;
    private String clientPassword;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getMsgVpn() {
        return msgVpn;
    }

    public void setMsgVpn(String msgVpn) {
        this.msgVpn = msgVpn;
    }

    public String getClientUsername() {
        return clientUsername;
    }

    public void setClientUsername(String clientUsername) {
        this.clientUsername = clientUsername;
    }

    public String getClientPassword() {
        return clientPassword;
    }

    public void setClientPassword(String clientPassword) {
        this.clientPassword = clientPassword;
    }
}
