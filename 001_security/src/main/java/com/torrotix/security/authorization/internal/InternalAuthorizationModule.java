/*
 * Reports a user's groups straight from the group list already stored on that user, and asks for
 * no extra login callbacks.
 */
package com.torrotix.security.authorization.internal;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.authorization.AuthorizationModule;

import java.util.Map;

import javax.security.auth.callback.Callback;

public class InternalAuthorizationModule
implements AuthorizationModule {

    public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm, 
                Map<String, Object> context, Callback[] authorizationCallbacks)
            throws AuthorizationException {
        
        // Realm, context and callbacks are unused here; the result is a new array built from the
        // user's own group list.
        return user.getGroups().toArray(new Group[0]);
    }
    
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        // Null means no callbacks are needed; the SSO login module adds nothing to its request for
        // it.
        return null;
    }
}
