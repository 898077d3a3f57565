/*
 * Supplies AuthenticationRealmFactory with defaults that neither store nor find realms: existence
 * checks answer false, create and lookup methods return null, and ghostAuthenticationRealm has no
 * effect. Nothing is shared between calls, so creating a realm and then looking it up by the same
 * name still yields null.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.persistence.AuthenticationRealmFactory;

import java.util.Collection;
import java.util.List;

public class AuthenticationRealmFactoryAdapter implements AuthenticationRealmFactory {

    /**
     * Answers false for every name, including one just passed to createAuthenticationRealm.
     */
    @Override
    public boolean authenticationRealmExists(String name) {
        return false;
    }

    @Override
    public AuthenticationRealm createAuthenticationRealm(
            String name, String moduleName, AuthorizationRealm authRealm) 
        throws com.torrotix.security.SecurityException {
        return null;
    }

    /**
     * Like the single-realm overload, returns null whatever collection of authorization realms is
     * given, empty or null included.
     */
    @Override
    public AuthenticationRealm createAuthenticationRealm(
            String name, String moduleName,  Collection<AuthorizationRealm> authRealms) 
        throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public List<AuthenticationRealm> getAllAuthenticationRealms() {
        return null;
    }

    @Override
    public AuthenticationRealm getAuthenticationRealmById(String id) {
        return null;
    }

    @Override
    public AuthenticationRealm getAuthenticationRealmByName(String name) {
        return null;
    }

    @Override
    public List<AuthenticationRealm> getDisabledAuthenticationRealms() {
        return null;
    }

    @Override
    public List<AuthenticationRealm> getEnabledAuthenticationRealms() {
        return null;
    }

    @Override
    public void ghostAuthenticationRealm(AuthenticationRealm authRealm)
            throws com.torrotix.security.SecurityException {
    }

}
