package com.torrotix.security.authentication.sso;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.HttpHeaderCallback;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.event.eventType.UserCreatedEvent;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * A LoginModule that authenticates a user by the user name found in an HTTP
 * request header. If the header is present, a {@link Subject}
 * is created with the appropriate {@link SecurityUser} attached.
 * 
 * <p>
 * The JAAS AuthenticationRealm must have a property which names the login
 * request header.
 */
public class SingleSignOnLoginModule
        implements LoginModule {

    private static final Logger log = Logger.getLogger(SingleSignOnLoginModule.class);

    private Subject subject;
    private CallbackHandler callbackHandler;
    private boolean succeeded = false;
    private boolean commitSucceeded = false;
    
    private String username;
    private SecurityUser user;
    private String userEmail;
    private String fullName;
    
    private AuthenticationRealm realm;
    private SingleSignOnAuthenticationProperties props;
    private Map<AuthorizationRealm, Callback[]> authorizationCallbacks =
            new HashMap<AuthorizationRealm, Callback[]>();

    /**
     * Default constructor.
     */
    public SingleSignOnLoginModule() {
    }


    /**
     * Initialize this LoginModule.
     * 
     * @param subject
     *            The <code>Subject</code> to be authenticated.
     * @param callbackHandler
     *            A <code>CallbackHandler</code> for communicating with the end
     *            user via javax.security.auth.callback.Callbacks.
     * @param sharedState
     *            State shared with other configured LoginModules.
     * @param options
     *            Options specified in the login Configuration for this
     *            particular LoginModule.
     */
    public void initialize(Subject subject,
                           CallbackHandler callbackHandler,
                           Map<String, ?> sharedState,
                           Map<String, ?> options) {
        
        this.subject = subject;
        this.callbackHandler = callbackHandler;

        realm = (AuthenticationRealm) options.get("AuthenticationRealm");
        props = new SingleSignOnAuthenticationProperties(realm);
    }

    /**
     * Perform the authentication of the subject using the information in the
     * callback handler.
     * 
     * @return true in all cases since this LoginModule should not be ignored.
     * @exception javax.security.auth.login.LoginException
     *                if the authentication fails.
     */
    @SuppressWarnings("unchecked")
    public boolean login() throws LoginException {
        // Check to see if the CallbackHandler has been set
        if (this.callbackHandler == null) {
            throw new LoginException("No CallbackHandler Specified");
        }
        
        List<Callback> callbacks = new ArrayList<Callback>();
        
        HttpHeaderCallback userCallback = new HttpHeaderCallback(props.getUserHeaderName());
        callbacks.add(userCallback);
        
        HttpHeaderCallback emailCallback = null;
        if (!StringUtils.isBlank(props.getEmailHeaderName())) {
            emailCallback = new HttpHeaderCallback(props.getEmailHeaderName());
            callbacks.add(emailCallback);
        }
        
        HttpHeaderCallback fullNameCallback = null;
        if (!StringUtils.isBlank(props.getFullNameHeaderName())) {
            fullNameCallback = new HttpHeaderCallback(props.getFullNameHeaderName());
            callbacks.add(fullNameCallback);
        }

        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            AuthorizationModule authorizationModule = authorizationRealm.newAuthorizationModule();
            Callback[] realmCallbacks = authorizationModule.getCallbacks(authorizationRealm);
            authorizationCallbacks.put(authorizationRealm, realmCallbacks);
            if (realmCallbacks != null) {
                Collections.addAll(callbacks, realmCallbacks);
            }
        }
        
        // retrieve the user information from the Http header
        try {
            this.callbackHandler.handle(callbacks.toArray(new Callback[0]));

            this.username = userCallback.getHeaderValue();
            if (username == null || username.length() == 0) {
                throw new LoginException("User header not found for Single Sign-On Authentication");
            }
            
            if (emailCallback != null) {
                this.userEmail = emailCallback.getHeaderValue();
            }
            
            if (fullNameCallback != null) {
                this.fullName = fullNameCallback.getHeaderValue();
            }
            
            this.succeeded = true;
        }
        catch (Exception e) {
            throw new LoginException(e.getMessage());
        }

        return this.succeeded;
    }

    /**
     * This method is called if the LoginContext's overall authentication
     * succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
     * LoginModules succeeded).
     * 
     * @return true if this LoginModule's own login and commit attempts
     *         succeeded, or false otherwise.
     * @throws javax.security.auth.login.LoginException
     *             if the commit fails.
     */
    public boolean commit() throws LoginException {
        boolean result = false;
        if (this.succeeded) {
            // Create or update the user and add it to the subject's principals.
            this.commitSucceeded = true;
            this.user = createUserAsNeeded(
                realm, this.username, this.fullName, this.userEmail);
            this.subject.getPrincipals().add(this.user);
            result = true;
        }
        return result;
    }

    /**
     * This method is called if the LoginContext's overall authentication failed
     * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
     * did not succeed).
     * 
     * @return false if this LoginModule's own login attempt failed,
     *         or true otherwise.
     */
    public boolean abort() {
        boolean result = true;
        if (!this.succeeded) {
            result = false;
        }
        else if (this.succeeded == true && this.commitSucceeded == false) {
            this.succeeded = false;
        }
        else {
            logout();
        }
        return result;
    }

    /**
     * Logout the user by removing all principals from the
     * user's <code>Subject</code>.
     * 
     * @return true in all cases. This LoginModule should not be ignored.
     */
    public boolean logout() {
        // Remove all principals from the subject
        this.subject.getPrincipals().clear();

        this.succeeded = false;
        this.commitSucceeded = false;

        return true;
    }
    
    /**
     * Creates a user in the database if one doesn't already exist.
     *
     * @param userName the name of the user that may be created
     * @param realm the authentication realm to associate to the user
     * @return the non-<code>null</code> <code>SecurityUser</code>
     */
    protected SecurityUser createUserAsNeeded(AuthenticationRealm realm, String userName, String name, String email)
            throws LoginException {
        
        SecurityUser user = null;
        UserFactory manager = SecurityConfiguration.getUserFactory();
        
        // create a new user
        if (!manager.userExists(realm, userName, false)) {
            try {
                log.debug("Creating SSO user '" + userName + "'.");

                // Create the user.
                user = manager.createUser(realm, userName, null);

                HibernateSecurityConfig.getInstance().getSessionLookup().getSession().save(user);
                
                if (SecurityConfiguration.getInstance().hasEventListeners()) {
                    new UserCreatedEvent(user).fire();
                }                
            }
            catch (com.torrotix.security.SecurityException e) {
                throw new LoginException(e.getMessage());
            }
        }
        else {
            user = manager.getUserByName(realm, userName);
            
          if (user == null) {
                throw new LoginException("Inconsistent persistence of user '" + userName + 
                        "'. User was found but " +
                        "user object could not be retrieved. Please try authentication again.");
            }

            log.debug("SSO user '" + user.getName() + "' already exists as GUID '" + user.getId() + "'.");
        }

        
        if (name != null || user.getActualName() == null) {
            user.setActualName(name);
        }

        if (email != null || user.getEmail() == null) {
            user.setEmail(email);
        }

        //
        // Figure out what groups the user should be in.
        //
        List<Group> extraGroups = user.getGroups();
        
        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            Group[] groups = getUserGroups(authorizationRealm, user, userName, authorizationCallbacks.get(authorizationRealm));
            
            if (groups != null) {
                for (Group group : groups) {
                    log.debug("User " + user.getName() + " should be in group " + group.getName());
                    
                    if (extraGroups != null) {
                        // Remove the group from the list of extra groups, if necessary.
                        extraGroups.remove(group);
                    }
                    
                    if (!group.containsUser(user)) {
                        log.debug("Adding SSO user '" + user.getName() + "' to group '" + group.getName() + "'.");
                        group.addUser(user);
                        // Force an update to session, to ensure that the group has a record of the
                        // new user before we expect authorization services to interrogate.
                        HibernateSecurityConfig.getInstance().getSessionLookup().getSession().update(group);
                    }
                }
            }
        }
        
        // Remove the user from any groups that he is no longer supposed to belong to.
        if (extraGroups != null) {
            for (Group group : extraGroups) {
                if (authorizationRealms.contains(group.getAuthorizationRealm())) {
                    log.debug("User " + user.getName() + " is being removed from group " + group.getName());
                    group.removeUser(user);
                    // Force an update to session, to ensure that the group has a record of the
                    // removal before we expect authorization services to interrogate.
                    HibernateSecurityConfig.getInstance().getSessionLookup().getSession().update(group);
                }
            }
        }
        
        return user;
    }
    
    protected Group[] getUserGroups(
            AuthorizationRealm authorizationRealm, SecurityUser user, 
            String userName, Callback[] callbacks) throws LoginException {
        
        Map<String, Object> context = new HashMap<String, Object>();
        
        AuthorizationModule authorizationModule = authorizationRealm.newAuthorizationModule();
        return authorizationModule.getUserGroups(user, authorizationRealm, context, callbacks);
    }
}
