// Stand-in for Smack's XMPPTCPConnectionConfiguration: XMPP domain, server host/port (default: the domain, 5222)
// and the account's username (localpart) and password.
package org.jivesoftware.smack.tcp;

public final class XMPPTCPConnectionConfiguration {

    final String xmppDomain;
    final String host;
    final int port;
    final String username;
    final String password;

    private XMPPTCPConnectionConfiguration(Builder builder) {
        xmppDomain = builder.xmppDomain;
        // With no host set, the domain itself is dialled; Smack would first look the server up
        // through the domain's DNS SRV records.
        host = builder.host != null ? builder.host : builder.xmppDomain;
        port = builder.port;
        username = builder.username;
        password = builder.password;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String xmppDomain;
        private String host;
        private int port = 5222;
        private String username;
        private String password;

        private Builder() {
        }

        public Builder setXmppDomain(String xmppDomain) {
            this.xmppDomain = xmppDomain;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setUsernameAndPassword(CharSequence username, String password) {
            this.username = username.toString();
            this.password = password;
            return this;
        }

        public XMPPTCPConnectionConfiguration build() {
            return new XMPPTCPConnectionConfiguration(this);
        }
    }
}
