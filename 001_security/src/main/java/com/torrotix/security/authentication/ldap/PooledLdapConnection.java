/*
 * Carries JNDI LDAP connection-pool settings alongside the ordinary connection parameters
 * inherited from LdapConnection. Callers build one through PoolBuilder, whose inherited setters
 * are overridden only to return PoolBuilder, so a chain such as new
 * PoolBuilder().url(u).maxSize("10").create() can still reach the pool setters.
 * LdapUtil.createContext(PooledLdapConnection) copies the five getters into its shared environment
 * as com.sun.jndi.ldap.connect.pool.* entries before opening the context.
 */
package com.torrotix.security.authentication.ldap;

/**
 * Extension of LdapConnection class which provides connection pooling parameters.
 */
public class PooledLdapConnection extends LdapConnection {
    /**
     * Defaults for both the builder and the connection fields; each is a string because it is put
     * unchanged into the string-valued JNDI environment table.
     */
    private static final String LDAP_POOL_INITSIZE = "1";
    private static final String LDAP_POOL_MAXSIZE = "20";
    private static final String LDAP_POOL_PREFSIZE = "5";
    private static final String LDAP_POOL_TIMEOUT = "300000";
    private static final String LDAP_PROTOCOL = "plain ssl";
    
    public static class PoolBuilder extends LdapConnection.AuthenticationBuilder {
        private String initSize = LDAP_POOL_INITSIZE;
        private String maxSize = LDAP_POOL_MAXSIZE;
        private String prefSize = LDAP_POOL_PREFSIZE;
        private String timeout = LDAP_POOL_TIMEOUT;
        private String protocol = LDAP_PROTOCOL;
        
        public PoolBuilder() {}
    
        /**
         * Each override calls the parent setter and returns this typed as PoolBuilder; without it,
         * calling one of these before a pool setter such as initSize would not compile.
         */
        @Override
        public PoolBuilder contextFactory(String contextFactory) {
            super.contextFactory(contextFactory);
            return this;
        }
        
        @Override
        public PoolBuilder url(String url) {
            super.url(url);
            return this;
        }
        
        @Override
        public PoolBuilder userDN(String userDN) {
            super.userDN(userDN);
            return this;
        }
        
        @Override
        public PoolBuilder password(String password) {
            super.password(password);
            return this;
        }
        
        @Override
        public PoolBuilder authType(String authType) {
            super.authType(authType);
            return this;
        }
        
        @Override
        public PoolBuilder referral(String referral) {
            super.referral(referral);
            return this;
        }        
        
        /**
         * The pool setters store the value without checking it; a null later makes the Hashtable
         * put in LdapUtil throw NullPointerException.
         */
        public PoolBuilder initSize(String initSize) {
            this.initSize = initSize;
            return this;
        }
        
        public PoolBuilder maxSize(String maxSize) {
            this.maxSize = maxSize;
            return this;
        }
        
        public PoolBuilder prefSize(String prefSize) {
            this.prefSize = prefSize;
            return this;
        }
        
        public PoolBuilder timeout(String timeout) {
            this.timeout = timeout;
            return this;
        }
        
        public PoolBuilder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        /**
         * The covariant return lets LdapUtil.createPooledContext pass the result to the pooled
         * createContext overload.
         */
        @Override
        public PooledLdapConnection create() {
            return new PooledLdapConnection(this);
        }
    }
    
    /**
     * Always replaced in the constructor by the builder's values, which start from the same
     * defaults.
     */
    private String initSize = LDAP_POOL_INITSIZE;
    private String maxSize = LDAP_POOL_MAXSIZE;
    private String prefSize = LDAP_POOL_PREFSIZE;
    private String timeout = LDAP_POOL_TIMEOUT;
    private String protocol = LDAP_PROTOCOL;
    
    /**
     * Constructor for a PooledLdapConnection.
     * @param poolBuilder The builder holding the connection and pooling parameters.
     */
    protected PooledLdapConnection(PoolBuilder poolBuilder) {
        // Inherited connection parameters are set first; the pool values are then copied, so
        // reassigning builder fields afterwards does not change this connection.
        super(poolBuilder);
        this.initSize = poolBuilder.initSize;
        this.maxSize = poolBuilder.maxSize;
        this.prefSize = poolBuilder.prefSize;
        this.timeout = poolBuilder.timeout;
        this.protocol = poolBuilder.protocol;
    }
    
    /**
     * @return the initSize
     */
    public String getInitSize() {
        return initSize;
    }
    
    /**
     * @return the maxSize
     */
    public String getMaxSize() {
        return maxSize;
    }
    
    /**
     * @return the prefSize
     */
    public String getPrefSize() {
        return prefSize;
    }
    
    /**
     * @return the timeout
     */
    public String getTimeout() {
        return timeout;
    }

    /**
     * @return the protocol
     */
    public String getProtocol() {
        return protocol;
    }
}
