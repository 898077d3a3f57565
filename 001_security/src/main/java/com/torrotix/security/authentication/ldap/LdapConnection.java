package com.torrotix.security.authentication.ldap;

/**
 * Parameters of one LDAP connection (context factory, URL, bind DN and password, authentication
 * type, referral policy), built with an AuthenticationBuilder and read by
 * LdapUtil.createContext(LdapConnection). Values are copied from the builder at create() time.
 */
public class LdapConnection {
    /**
     * JNDI "simple" authentication; LdapUtil sets it even for an anonymous bind.
     */
    private static final String DEFAULT_AUTH_TYPE = "simple";
    /**
     * The JNDI default referral policy.
     */
    private static final String DEFAULT_REFERRAL = "ignore";

    /**
     * Builds an LdapConnection. Every setter returns the builder, e.g.
     * new AuthenticationBuilder().url(u).userDN(dn).password(p).create().
     */
    public static class AuthenticationBuilder {
        private String contextFactory = LdapAuthenticationProperties.DEFAULT_CONTEXT_FACTORY;
        private String url;
        private String userDN;
        private String password;
        private String authType = DEFAULT_AUTH_TYPE;
        private String referral = DEFAULT_REFERRAL;

        public AuthenticationBuilder() {}

        /**
         * A null value keeps the default context factory.
         */
        public AuthenticationBuilder contextFactory(String contextFactory) {
            if (contextFactory != null) {
                this.contextFactory = contextFactory;
            }
            return this;
        }

        public AuthenticationBuilder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * A null or empty DN means an anonymous bind.
         */
        public AuthenticationBuilder userDN(String userDN) {
            this.userDN = userDN;
            return this;
        }

        public AuthenticationBuilder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * A null value keeps the default, "simple".
         */
        public AuthenticationBuilder authType(String authType) {
            if (authType != null) {
                this.authType = authType;
            }
            return this;
        }

        /**
         * A null value keeps the default, "ignore".
         */
        public AuthenticationBuilder referral(String referral) {
            if (referral != null) {
                this.referral = referral;
            }
            return this;
        }

        public LdapConnection create() {
            return new LdapConnection(this);
        }
    }

    private final String contextFactory;
    private final String url;
    private final String userDN;
    private final String password;
    private final String authType;
    private final String referral;

    /**
     * Constructor for an LdapConnection.
     * @param builder The builder holding the connection parameters.
     */
    protected LdapConnection(AuthenticationBuilder builder) {
        this.contextFactory = builder.contextFactory;
        this.url = builder.url;
        this.userDN = builder.userDN;
        this.password = builder.password;
        this.authType = builder.authType;
        this.referral = builder.referral;
    }

    /**
     * @return the JNDI initial context factory class name
     */
    public String getContextFactory() {
        return contextFactory;
    }

    /**
     * @return the LDAP server URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the bind DN, null or empty for an anonymous bind
     */
    public String getUserDN() {
        return userDN;
    }

    /**
     * @return the bind password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the JNDI security authentication type
     */
    public String getAuthType() {
        return authType;
    }

    /**
     * @return the JNDI referral policy
     */
    public String getReferral() {
        return referral;
    }
}
