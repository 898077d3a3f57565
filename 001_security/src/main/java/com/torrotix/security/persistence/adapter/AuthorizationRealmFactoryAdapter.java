/*
 * Fills in AuthorizationRealmFactory with no-op behaviour: create and fetch methods return null,
 * delete and ghost do nothing, and authorizationRealmExists reports false.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.persistence.AuthorizationRealmFactory;

import java.util.List;

public class AuthorizationRealmFactoryAdapter implements AuthorizationRealmFactory {

    @Override
    public AuthorizationRealm createAuthorizationRealm(String name,
            String moduleName) throws com.torrotix.security.SecurityException {
        return null;
    }

    /**
     * Neither deletion nor ghosting throws or alters anything, so removing the same realm twice is
     * as quiet as once.
     */
    @Override
    public void deleteAuthorizationRealm(AuthorizationRealm authRealm)
            throws com.torrotix.security.SecurityException {
    }

    @Override
    public List<AuthorizationRealm> getAllAuthorizationRealms() {
        return null;
    }

    @Override
    public AuthorizationRealm getAuthorizationRealmById(String id) {
        return null;
    }

    @Override
    public AuthorizationRealm getAuthorizationRealmByName(String name) {
        return null;
    }

    @Override
    public void ghostAuthorizationRealm(AuthorizationRealm authRealm)
            throws com.torrotix.security.SecurityException {
    }
    
    /**
     * Reports false for any name, which agrees with getAuthorizationRealmByName returning null for
     * that name.
     */
    @Override
    public boolean authorizationRealmExists(String name) {
        return false;
    }

}
