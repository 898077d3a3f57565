/*
 * Authenticates a username and password against an LDAP directory as a JAAS LoginModule.
 * initialize takes the realm from the "AuthenticationRealm" option and builds its
 * LdapAuthenticationProperties, so it must run before login. login gathers the credentials through
 * callbacks and applies the realm's filters. isUserAuthentic then finds the user's DN, either from
 * a DN pattern or from a directory search, and proves the password by binding as that DN. A
 * successful bind reads name, email and IM attributes, from which a SecurityUser is obtained;
 * commit adds that user to the subject, and logout or abort clear the subject's principals.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LdapLoginModule implements LoginModule {
    private static final Logger log = Logger.getLogger(LdapLoginModule.class);

    private static final String AUTH_TOKEN_USER_ALLOWED = "com.torrotix.security.authentication.ldap.authTokenUserAllowed";

    private Subject subject;

    private CallbackHandler callbackHandler;

    private Callback[] authorizationCallbacks;

    private String userName;

    private String password;

    private String name;

    private String email;

    private String imId;

    private SecurityUser user;

    private String userDN;

    private AuthenticationRealm realm;
    
    private LdapAuthenticationProperties ldap;
    
    private LdapUtil util;

    // When this system property is "true", the module will also attempt to bind to LDAP with the
    // username 'PasswordIsAuthToken'.
    private boolean isAuthTokenUserAllowed = Boolean.getBoolean(AUTH_TOKEN_USER_ALLOWED);
    
    /**
     * The auth-token flag is read from the system properties when the instance is created, so a
     * later change to the property affects only new instances.
     */
    public LdapLoginModule() {
        util = new LdapUtil();
    }

    /**
     * Logs out the subject.
     * 
     * @return true always.
     */
    @Override
    public boolean abort() throws LoginException {
        // Clears every principal on the subject, including ones added by other modules, and resets
        // the stored credentials.
        logout();
        return true;
    }

    /**
     * Commits the subject to this policy. The LdapLoginModule adds the authenticated user, if
     * its login found one, as a principal to the subject.
     * 
     * @return true always.
     */
    @Override
    public boolean commit() throws LoginException {
        if (user != null) {
            subject.getPrincipals().add(user);
        }
        return true;
    }

    /**
     * Called by the login context to initialize this LoginModule.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // If the option is missing, realm is null and the LdapAuthenticationProperties constructor
        // throws NullPointerException on its first property read.
        realm = (AuthenticationRealm) options.get("AuthenticationRealm");
        ldap = new LdapAuthenticationProperties(realm);
    }

    /**
     * Authenticates the subject by looking up and validating the dn in the LDAP directory server
     * and verifying the given password.
     * 
     * @return true if the user was authenticated, or false if the attempt was skipped.
     * @throws LoginException
     */
    @Override
    public boolean login() throws LoginException {
        // Make sure we have a CallbackHandler
        if (callbackHandler == null) {
            throw new LdapLoginException("No CallbackHandler Specified");
        }

        // Create a couple of Callbacks ...
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("username: ");
        callbacks[1] = new PasswordCallback("password: ", false);

        // Fill them in ...
        try {
            callbackHandler.handle(callbacks);
            userName = ((NameCallback) callbacks[0]).getName();

            // Returning false instead of throwing tells the login context to ignore this module,
            // so other configured modules can still handle this user.
            if (!isAuthTokenUserAllowed && StringUtils.equals("PasswordIsAuthToken", userName)) {
                if (log.isTraceEnabled()) {
                    log.trace("Refusing to attempt to bind to LDAP with username 'PasswordIsAuthToken' because system property '" + AUTH_TOKEN_USER_ALLOWED + "' is false.");
                }
                return false;
            }

            // Runs before the blank-name check, so the user factory is queried with the name
            // exactly as the handler returned it.
            if (ldap.isManualUserImport()) {
                SecurityUser importedUser = 
                    SecurityConfiguration.getUserFactory().getUserByName(realm, userName);
                if (importedUser == null) {
                    throw new LdapLoginException(
                            "User must be imported before logging in");
                }
            }

            if (StringUtils.isBlank(userName)) {
                throw new LdapLoginException("User is null!");
            }

            // Checked before the password is read, so a filtered name is refused without
            // contacting the directory.
            if (!ldap.isAllowed(userName)) {
                throw new LoginException("Username not allowed by " + realm.getName() + " filters");
            }

            char[] charPassword = ((PasswordCallback) callbacks[1]).getPassword();
            // A handler that leaves the password unset yields null; it becomes an empty array so
            // that the empty check below rejects it.
            if (charPassword == null) {
                charPassword = new char[0];
            }
            password = new String(charPassword);
            if (StringUtils.isEmpty(password)) {
                throw new LdapLoginException("Password is empty!");
            }
        }
        catch (IOException e) {
            throw new LdapLoginException(e.toString());
        }
        catch (UnsupportedCallbackException e) {
            throw new LdapLoginException(
                    "Error: Callback " + e.getCallback().toString() + " Not Available");
        }
        
        // Reached only after every check passes; its result becomes login's result.
        return isUserAuthentic();
    }

    /**
     * Logs out the subject.
     * 
     * @return true if this method succeeded.
     */
    @Override
    public boolean logout() {
        subject.getPrincipals().clear();
        userName = null;
        password = null;
        email = null;
        imId = null;
        return true;
    }

    /**
     * Opens a search context from the realm settings and finds the DN in one of two ways. Any
     * exception inside, including its own LdapLoginException, is wrapped in a new one with a
     * general message. The search context is closed in every case.
     */
    protected boolean isUserAuthentic() throws LoginException {
        boolean foundUser = false;

        InitialDirContext searchCtx = null;
        try {
            searchCtx = util.createContext(ldap);
            
            if (!StringUtils.isEmpty(ldap.getUserPattern())) {
                // The user pattern specified is assumed to be a DN with a placeholder for the
                // username
                MessageFormat dnFormat = new MessageFormat(ldap.getUserPattern());
                // MessageFormat substitutes {0} and treats single quotes as quoting, so a literal
                // quote in the pattern must be doubled. Example: the pattern
                // "uid={0},ou=people,dc=example,dc=com" with the name "smith, j" gives
                // "uid=smith\, j,ou=people,dc=example,dc=com" after escaping.
                userDN = dnFormat.format(new String[] {
                    escapeDnValue(userName)
                });
                if (log.isDebugEnabled()) {
                    log.debug("User DN: " + userDN);
                }
                foundUser = bindAsUser();
            }
            else {
                String baseDN = ldap.getUserBase();
                String searchPattern = ldap.getUserSearch();
                String search = null;
                NamingEnumeration<SearchResult> results = null;

                // The filter pattern receives the username with filter metacharacters escaped. For
                // example "(uid={0})" with "a*" becomes "(uid=a\2a)", so a wildcard in the name
                // cannot widen the search.
                MessageFormat searchFormat = new MessageFormat(searchPattern);
                search = searchFormat.format(new String[] {
                    escapeFilterValue(userName)
                });
                boolean searchSubtree = ldap.isUserSearchSubtree();
                results = util.search(searchCtx, baseDN, search, null, searchSubtree);
                // An empty result is rejected before the loop, so the loop always has at least one
                // candidate.
                if (!results.hasMore()) {
                    throw new LdapLoginException("User: " + userName
                            + " not found in the search: " + baseDN);
                }
                while (!foundUser && results.hasMore()) {
                    SearchResult result = results.next();
                    String resultName = result.getName();
                    // Search result names are relative, so the full DN is built from the context's
                    // own name, then the base DN, then the entry name. CompositeName takes the
                    // first component of the result name string before it is parsed as an LDAP
                    // name.
                    NameParser parser = searchCtx.getNameParser("");
                    Name contextName = parser.parse(searchCtx.getNameInNamespace());
                    Name baseName = parser.parse(baseDN);
                    Name entryName = parser.parse(new CompositeName(resultName).get(0));
                    Name fullDN = contextName.addAll(baseName);
                    fullDN = fullDN.addAll(entryName);
                    userDN = fullDN.toString();

                    if (log.isDebugEnabled()) {
                        log.debug("Result DN: " + userDN);
                    }

                    // If this search returned multiple DN's at least one of which succeeds in
                    // binding then we are done. If none of them are successful we will prevent this
                    // error from throwing and by continuing and attempting the next result too.
                    try {
                        // bindAsUser either returns true or throws, so a failed candidate moves
                        // the loop to the next result; only a failure on the last result ends the
                        // login with an error.
                        foundUser = bindAsUser();
                    }
                    catch (LoginException e) {
                        // If there are more results, let's try those
                        if (!results.hasMore()) {
                            String message = "Error occurred while attempting to bind to LDAP as the user(s) returned from a search. "
                                    + "User Base is: " + baseDN + ", "
                                    + "Result Name is: " + resultName + ", "
                                    + "User DN is: " + userDN;
                            log.error(message);
                            throw new LdapLoginException(message, e);
                        }
                    }
                }
            }

            if (foundUser) {
                // name, email and imId hold whatever the attribute read during the successful bind
                // left in them.
                user =
                        util.createUserAsNeeded(realm, searchCtx, userName, userDN, name, email,
                                imId, authorizationCallbacks, ldap.isUserCaseSensitive());
            }
        }
        catch (Exception e) {
            throw new LdapLoginException(
                    "Error occurred during LDAP Authentication: " + e.getMessage(), e);
        }
        finally {
            util.closeContext(searchCtx);
        }
        return foundUser;
    }

    // Escapes a value for use inside a DN
    private static String escapeDnValue(String value) {
        // Rdn.escapeValue backslash-escapes characters that are special in a DN value, such as
        // commas, plus signs and leading or trailing spaces.
        return value == null ? null : Rdn.escapeValue(value);
    }

    // Escapes a value for use inside an LDAP search filter
    private static String escapeFilterValue(String value) {
        // Each of the four filter metacharacters and NUL is replaced by a backslash and the
        // character's two-digit hex code, the escaped form LDAP search filters use; all other
        // characters pass through.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Attempts to bind as the user.
     * 
     * @return True on success.
     */
    protected boolean bindAsUser() throws LdapLoginException {
        InitialDirContext userCtx = null;
        try {
            // Binds with the user's own DN and password, so creating this context is what checks
            // the password. The list and attribute reads then run under that identity. Any failure
            // throws, so the method never returns false.
            userCtx = util.createContext(new LdapConnection.AuthenticationBuilder()
                .contextFactory(ldap.getContextFactory())
                .url(ldap.getUrl())
                .userDN(userDN)
                .password(password)
                .create());
            userCtx.list(userDN);
            readUserAttributes(userCtx);
        }
        catch (Exception e) {
            throw new LdapLoginException(
                    "Error occurred while attempting to bind to LDAP as the user returned from a search. "
                    + "UserDN is: " + userDN, e);
        }
        finally {
            util.closeContext(userCtx);
        }

        return true;
    }

    /**
     * Reads the name, email and IM attributes of the user's entry.
     */
    protected void readUserAttributes(InitialDirContext context) {
        // Read errors are only logged, so a user whose bind succeeded still logs in. An attribute
        // that is not configured leaves its field at the value it had before.
        try {
            Attributes attributes = context.getAttributes(userDN);
            if (log.isTraceEnabled()) {
                NamingEnumeration<? extends Attribute> attrEnum = attributes.getAll();
                while (attrEnum.hasMore()) {
                    log.trace("Read attribute of " + userDN + ": " +
                              attrEnum.next().toString());
                }
            }
            if (StringUtils.isNotEmpty(ldap.getNameAttribute())) {
                name = util.getAttribute(attributes, ldap.getNameAttribute());
            }
            if (StringUtils.isNotEmpty(ldap.getEmailAttribute())) {
                email = util.getAttribute(attributes, ldap.getEmailAttribute());
            }
            if (StringUtils.isNotEmpty(ldap.getImAttribute())) {
                imId = util.getAttribute(attributes, ldap.getImAttribute());
            }
        }
        catch (NamingException e) {
            // not a show-stopper, but at least warn the log;
            log.warn("Error reading LDAP attributes of " + userDN + ": " + e.toString());
        }
    }
}
