package com.torrotix.security.authorization;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;

import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 * Maps a user to the local groups of an authorization realm. Implementations are created by
 * AuthorizationRealm.newAuthorizationModule() and need a public no-arg constructor.
 */
public interface AuthorizationModule {

    /**
     * @param realm the authorization realm.
     * @return the callbacks this module needs answered at login, or null for none.
     */
    Callback[] getCallbacks(AuthorizationRealm realm);

    /**
     * @param user the user.
     * @param realm the authorization realm.
     * @param context data from the login module (for LDAP: the directory context, user DN and
     *            user name).
     * @param authorizationCallbacks the answered callbacks from getCallbacks.
     * @return the groups of the realm the user should be in.
     * @throws AuthorizationException if the groups cannot be determined.
     */
    Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm, Map<String, Object> context,
            Callback[] authorizationCallbacks) throws AuthorizationException;
}
