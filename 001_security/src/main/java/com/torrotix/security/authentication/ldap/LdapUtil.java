package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.event.eventType.UserCreatedEvent;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*  
 * A class that can be instantiated to perform helpful LDAP-related 
 * operations.
 */
public class LdapUtil {
    private static final Logger log = Logger.getLogger(LdapUtil.class);
    /* Property for the LDAP read timeout. */
    private static final String LDAP_TIMEOUT_PROPERTY = "com.sun.jndi.ldap.read.timeout";
    /**
     * Shared by every createContext call on this instance. The principal, credentials and pooling
     * flag are removed when a call does not set them, so an earlier call's values do not stay.
     */
    private Hashtable<String,String> env = new Hashtable<String,String>();
        
    public LdapUtil() {
        super();
    }

    /**
     * Create an initial LDAP directory context.
     * 
     * @param ldap
     *            The LDAP parameters.
     * @return The created context.
     * @throws LdapLoginException if an error occurs during the login process.
     */
    public InitialDirContext createContext(LdapAuthenticationProperties ldap)
            throws LdapLoginException {
        return createContext(
                new LdapConnection.AuthenticationBuilder()
                    .contextFactory(ldap.getContextFactory())
                    .url(ldap.getUrl())
                    .userDN(ldap.getConnectionName())
                    .password(ldap.getConnectionPwd()).create());
    }
    
    /**
     * Create an InitialDirContext which utilizes connection pooling.
     * 
     * @param ldap
     *            The LDAP parameters.
     * @return The created context.
     * @throws LdapLoginException if an error occurs during the login process.
     */
    public InitialDirContext createPooledContext(LdapAuthenticationProperties ldap)
            throws LdapLoginException {
        // Uses the PoolBuilder defaults for the pool sizes, timeout and protocol.
        return createContext(
                new PooledLdapConnection.PoolBuilder()
                    .contextFactory(ldap.getContextFactory())
                    .url(ldap.getUrl())
                    .userDN(ldap.getConnectionName())
                    .password(ldap.getConnectionPwd()).create());
    }

    /**
     * Create an initial LDAP directory context.
     * 
     * @param contextFactory
     *            The LDAP context factory string.
     * @param url
     *            The LDAP server URL.
     * @param userDN
     *            The LDAP connection name string.
     * @param password
     *            The LDAP connection user password.
     * @return The created context.
     * @throws LdapLoginException if an error occurs during the login process.
     */
    public InitialDirContext createContext(String contextFactory, String url, String userDN, String password)
            throws LdapLoginException {
        return createContext(
                new LdapConnection.AuthenticationBuilder()
                    .contextFactory(contextFactory)
                    .url(url).userDN(userDN)
                    .password(password).create());
    }
    
    /**
     * Create an InitialDirContext which utilizes connection pooling.
     * 
     * @param pooledConnection
     *            The pooled LDAP connection parameters.
     * @return The created context.
     * @throws LdapLoginException if an error occurs during the login process.
     */
    public InitialDirContext createContext(PooledLdapConnection pooledConnection)
    throws LdapLoginException {
        // Use connection pooling
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        // Put into env before delegating, so they are present when the InitialDirContext is built.
        env.put("com.sun.jndi.ldap.connect.pool.protocol", pooledConnection.getProtocol());
        env.put("com.sun.jndi.ldap.connect.pool.initsize", pooledConnection.getInitSize());
        env.put("com.sun.jndi.ldap.connect.pool.maxsize", pooledConnection.getMaxSize());
        env.put("com.sun.jndi.ldap.connect.pool.prefsize", pooledConnection.getPrefSize());
        env.put("com.sun.jndi.ldap.connect.pool.timeout", pooledConnection.getTimeout());

        // The cast only selects the LdapConnection overload. The object itself is unchanged.
        return createContext((LdapConnection)pooledConnection);
    }

    /**
     * Create an initial LDAP directory context.
     * 
     * @param connection
     *      LDAP connection object
     * @return The created context.
     * @throws LdapLoginException
     * if an error occurs during the login process.
     */
    public InitialDirContext createContext(LdapConnection connection)
            throws LdapLoginException {
        // A null or empty DN means no principal or credentials are put, so the bind is anonymous.
        boolean bindWithUser =
                (connection.getUserDN() != null)
                        && (connection.getUserDN().length() > 0);
        //Value in miliseconds
        String timeout = System.getProperty(LDAP_TIMEOUT_PROPERTY, "30000");
        
        try {
            env.put(Context.INITIAL_CONTEXT_FACTORY, connection.getContextFactory());
            env.put(Context.PROVIDER_URL, connection.getUrl());
            //Time to wait for request reply in miliseconds
            env.put(LDAP_TIMEOUT_PROPERTY, timeout);
            if (bindWithUser) {
                env.put(Context.SECURITY_PRINCIPAL, connection.getUserDN());
                env.put(Context.SECURITY_CREDENTIALS, connection.getPassword());
            }
            else {
                env.remove(Context.SECURITY_PRINCIPAL);
                env.remove(Context.SECURITY_CREDENTIALS);
            }
            if (!(connection instanceof PooledLdapConnection)) {
                env.remove("com.sun.jndi.ldap.connect.pool");
            }
            // The authentication type is set even for an anonymous bind.
            env.put(Context.SECURITY_AUTHENTICATION, connection.getAuthType());
            // Policy for handling referrals
            env.put(Context.REFERRAL, connection.getReferral());
            // The LDAP provider connects and binds here, so an unreachable URL or bad credentials
            // fail at this point.
            return new InitialDirContext(env);
        }
        catch (Exception e) {
            // The message names the URL and the DN but never the password.
            if (bindWithUser) {
                throw new LdapLoginException("Error occurred while attempting to bind to LDAP as a user. LDAP URL is: "
                                + connection.getUrl() + ", " + "UserDN is: "
                                + connection.getUserDN(), e);
            }
            else {
                throw new LdapLoginException("Error occurred while attempting to bind to LDAP as a anonymous user. LDAP URL is: "
                                + connection.getUrl(), e);
            }
        }
    }

    /**
     * Search for matching DNs.
     * @param context DirContext to perform the search in.
     * @param baseDN The DN location to start search, an empty string will search assuming current context.
     * @param search The filter to apply to the search spec
     * @param returnedAttribs The attributes to return, set to null to return all attributes
     * @param searchSubtree When true, search in all subtrees of baseDN; when false, only search immediate children of baseDN
     * @return NamingEnumeration<SearchResult>
     * @throws NamingException
     */
    public NamingEnumeration<SearchResult> search(InitialDirContext context, String baseDN, String search, String[] returnedAttribs, boolean searchSubtree)
        throws NamingException {
        
        SearchControls controls = new SearchControls();
        if (searchSubtree) {
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }
        else {
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }

        // Null leaves the SearchControls default, which returns all attributes.
        if (returnedAttribs != null) {
            controls.setReturningAttributes(returnedAttribs);
        }

        // An empty baseDN searches relative to the context. The enumeration reads from the open
        // context, so the caller must finish iterating before closing it.
        return context.search(baseDN, search, controls);
    }

    /**
     * Create the user if necessary.
     * 
     * @param realm
     *            The authentication realm.
     * @param context
     *            The directory context.
     * @param userName
     *            The user name used to login with.
     * @param userDN
     *            The user distinguished name.
     * @param name
     *            The user's actual name, if any.
     * @param email
     *            The user's email address, if any.
     * @param imId
     *            The user's IM address, if any.
     * @param authorizationCallbacks
     *            The authorization callbacks array passed with the login
     *            request.
     * @return The user;
     */
    protected SecurityUser createUserAsNeeded(
            AuthenticationRealm realm, InitialDirContext context, 
            String userName, String userDN, String name, String email, String imId, Callback[] authorizationCallbacks)
            throws LoginException {
        
        // Defaults to case sensitive
        return createUserAsNeeded(realm, context, userName, userDN, name, email, imId, authorizationCallbacks, true);
    }
    
    /**
     * Create the user if necessary.
     * 
     * @param realm
     *            The authentication realm.
     * @param context
     *            The directory context.
     * @param userName
     *            The user name used to login with.
     * @param userDN
     *            The user distinguished name.
     * @param name
     *            The user's actual name, if any.
     * @param email
     *            The user's email address, if any.
     * @param imId
     *            The user's IM address, if any.
     * @param authorizationCallbacks
     *            The authorization callbacks array passed with the login
     *            request.
     * @param caseSensitive Is the user name case sensitive?
     * @return The user;
     */
    protected SecurityUser createUserAsNeeded(
            AuthenticationRealm realm, InitialDirContext context, 
            String userName, String userDN, String name, String email, String imId, 
            Callback[] authorizationCallbacks, boolean caseSensitive)
            throws LoginException {
        
        SecurityUser user = null;
        
        // create the user if it doesn't exist
        UserFactory manager = SecurityConfiguration.getUserFactory();
        
        // The existence check honours caseSensitive. If it says the user exists but the lookup
        // returns null, login fails with a LoginException asking for a retry.
        if (!manager.userExists(realm, userName, caseSensitive)) {
            try {
                log.debug("Creating LDAP user '" + userName + "'.");
                
                user = manager.createUser(realm, userName, null);

                // Saved in the current Hibernate session before the event fires and before groups
                // reference the user.
                HibernateSecurityConfig.getInstance().getSessionLookup().getSession().save(user);
                
                // Fire the User Created event if a listener exists
                if (SecurityConfiguration.getInstance().hasEventListeners()) {
                    new UserCreatedEvent(user).fire();
                }
            }
            catch (com.torrotix.security.SecurityException e) {
                // Only the message of the framework exception is kept.
                throw new LoginException(e.getMessage());
            }
        }
        else {
            user = manager.getUserByName(realm, userName);
            if (user == null) {
                throw new LoginException("Inconsistent persistence of user '" 
                        + userName + "'. User was found but "
                        + "user object could not be retrieved. Please try "
                        + "authentication again.");
            }
            
            log.debug("LDAP user '" + user.getName() + "' already exists as GUID '" + user.getId() + "'.");
        }
        
        // A non-null argument always overwrites. A null argument only writes when the field is
        // already null, so passing nulls keeps stored values.
        if (name != null || user.getActualName() == null) {
            user.setActualName(name);
        }
        if (email != null || user.getEmail() == null) {
            user.setEmail(email);
        }
        if (imId != null || user.getImId() == null) {
            user.setImId(imId);
        }
        
        // Starts as the user's current groups. Every group a realm returns is struck off, and what
        // remains is handled below.
        List<Group> extraGroups = user.getGroups();
        
        // sync the user's groups from each authorization realm
        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            Group[] groups = getUserGroups(authorizationRealm, context, user, userDN, userName, authorizationCallbacks);

            // If a realm returns null, none of its groups are struck off, so the loop below
            // removes the user from all of that realm's groups.
            if (groups != null) {
                for (Group group : groups) {
                    log.debug("User " + user.getName() + " should be in group " + group.getName());
                    if (extraGroups != null) {
                        extraGroups.remove(group);
                    }

                    // Adds the user only when missing, so repeated syncs do not duplicate
                    // memberships.
                    if (!group.containsUser(user)) {
                        log.debug("Adding LDAP user '" + user.getName() + "' to group '" + group.getName() + "'.");

                        group.addUser(user);
                        
                        HibernateSecurityConfig.getInstance().getSessionLookup().getSession().update(group);
                    }
                }
            }
        }
        
        if (extraGroups != null) {
            for (Group group : extraGroups) {
                // can only remove user from this group if it is in our realms
                if (authorizationRealms.contains(group.getAuthorizationRealm())) {
                    log.debug("User " + user.getName() + " is being removed from group " + group.getName());
                    group.removeUser(user);

                    HibernateSecurityConfig.getInstance().getSessionLookup().getSession().update(group);
                }
            }
        }
        return user;
    }

    /**
     * Get the user's groups.
     * 
     * @param authorizationRealm
     *            The authorization realm, if any.
     * @param directoryContext
     *            The directory context.
     * @param user
     *            The user.
     * @param userDN
     *            The user's distinguished name.
     * @param userName
     *            The user name used to login with.
     * @param callbacks
     *            The callbacks requested by the authorization module.
     * @return The user's groups.
     * @throws LoginException
     */
    protected Group[] getUserGroups(
            AuthorizationRealm authorizationRealm, 
            InitialDirContext directoryContext, 
            SecurityUser user,            
            String userDN,
            String userName,
            Callback[] callbacks) throws LoginException {

        // create the authorization context
        Map<String, Object> context = new HashMap<String, Object>();
        // The module receives the open directory context, the DN and the login name under these
        // keys.
        context.put("LDAPInitialDirectoryContext", directoryContext);
        context.put("UserDN", userDN);
        context.put("UserName", userName);
        

        // get the user groups based upon the method
        AuthorizationModule authorizationModule =
                authorizationRealm.newAuthorizationModule();
        // A new module instance is created for every call.
        return authorizationModule.getUserGroups(user, authorizationRealm, context, callbacks);
    }

    /**
     * Get the value of an entry attribute.
     * 
     * @param attrs
     *            The attributes.
     * @param attrName
     *            The attribute name.
     * @return The value.
     * @throws NamingException
     */
    public String getAttribute(Attributes attrs, String attrName)
            throws NamingException {
        // get the attribute
        String value = null;
        Attribute atr = attrs.get(attrName);
        if (atr != null) {
            // Only the first value of a multi-valued attribute is returned. A non-string value
            // such as a byte array makes the cast throw ClassCastException. A missing attribute
            // gives null.
            value = (String) atr.get();
        }

        return value;
    }

    /**
     * Read user attributes from the LDAP directory.
     * 
     * @param context
     *            The LDAP directory context.
     * @param user
     *            The user.
     * @param userDN
     *            The user DN.
     * @param keys
     *            LdapUserAttribKeys object encapsulating user attribute keys.
     * @return LdapUserAttribs object containing the decoded values.
     * @throws NamingException
     */
    public LdapUserAttribs readUserAttributes(InitialDirContext context,
            SecurityUser user, String userDN, LdapUserAttribKeys keys)
            throws NamingException {
        // get the attributes
        Attributes attributes = context.getAttributes(userDN);

        // The full attribute dump is built only when trace logging is enabled.
        if (log.isTraceEnabled()) {
            NamingEnumeration<? extends Attribute> attrEnum = attributes.getAll();
            while (attrEnum.hasMore()) {
                log.trace("Read attribute of " + userDN + ": " + attrEnum.next().toString());
            }
        }
        
        String name = null;
        if (StringUtils.isNotEmpty(keys.getNameKey())) {
            name = getAttribute(attributes, keys.getNameKey());
        }
        String email = null;
        if (StringUtils.isNotEmpty(keys.getEmailKey())) {
            email = getAttribute(attributes, keys.getEmailKey());
        }
        String phone = null;
        if (StringUtils.isNotEmpty(keys.getPhoneKey())) {
            phone = getAttribute(attributes, keys.getPhoneKey());
        }
        String imId = null;
        if (StringUtils.isNotEmpty(keys.getImKey())) {
            imId = getAttribute(attributes, keys.getImKey());
        }
        
        // All four fields are set, so an empty key or a missing attribute clears the stored value.
        user.setEmail(email);
        user.setPhone(phone);
        user.setActualName(name);
        user.setImId(imId);
        
        LdapUserAttribs attribs = new LdapUserAttribs();
        attribs.setName(name);
        attribs.setEmail(email);
        attribs.setImId(imId);
        attribs.setPhone(phone);
        
        return attribs;
    }

    /**
     * Read user attributes from the LDAP directory.
     * 
     * @param context
     *            The LDAP directory context.
     * @param user
     *            The user.
     * @param userDN
     *            The user DN.
     * @param nameAttrib
     *            If non-null, the name of an attribute to use as the actual
     *            user name.
     * @param emailAttrib
     *            If non-null, the name of an attribute to use as the actual
     *            user email.
     * @param phoneAttrib
     *            If non-null, the name of an attribute to use as the user phone.
     * @param imAttrib
     *            If non-null, the name of an attribute to use as the user IM id.
     * @return LdapUserAttribs object containing the decoded values.
     * @throws NamingException
     * @deprecated Use {@link #readUserAttributes(InitialDirContext, SecurityUser, String, LdapUserAttribKeys)}
     */
    @Deprecated
    public LdapUserAttribs readUserAttributes(InitialDirContext context, 
            SecurityUser user, String userDN, String nameAttrib,
            String emailAttrib, String phoneAttrib, String imAttrib) throws NamingException {
        LdapUserAttribKeys keys = new LdapUserAttribKeys();
        keys.setNameKey(nameAttrib);
        keys.setEmailKey(emailAttrib);
        keys.setPhoneKey(phoneAttrib);
        keys.setImKey(imAttrib);
        return readUserAttributes(context, user, userDN, keys);
    }
    
    /**
     * Build the full User DN from a SearchResult object.
     * @param context InitialDirContext the result was found in
     * @param result SearchResult to parse
     * @param baseDN Base DN the search was started from
     * @return User DN
     * @throws NamingException
     */
    public String getUserDNFromSearchResult(InitialDirContext context, SearchResult result, String baseDN)
            throws NamingException {
        NameParser parser = context.getNameParser("");
        Name contextName = parser.parse(context.getNameInNamespace());
        Name baseName = parser.parse(baseDN);
        // CompositeName.get(0) unwraps the JNDI form of the result name. An empty context name,
        // base "ou=people,dc=example,dc=com" and entry "uid=user1" give
        // "uid=user1,ou=people,dc=example,dc=com".
        Name entryName = parser.parse(new CompositeName(result.getName()).get(0));
        Name name = contextName.addAll(baseName);
        name = name.addAll(entryName);
        return name.toString();
    }

    /**
     * Null-safe. Close errors are only logged, so the finally blocks that call this never throw
     * from here.
     */
    public void closeContext(InitialDirContext context) {
        if (context != null) {
            try {
                context.close();
            }
            catch (NamingException e) {
                log.error(e);
            }
        }
    }
}
