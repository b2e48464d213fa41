// Stand-in written for this project: it replaces the maker's session settings, which can't be used here.
package com.jalverex.spring.boot.autoconfigure;

/**
 * Stand-in for the maker's session settings: bound from {@code camel-binder.checkpoint.solace.*},
 * and ignored by the in-memory client of this module.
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
