package com.torrotix.security.persistence;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityException;

import java.util.List;

/**
 * Persistence operations for authorization realms. Lookups by id or name return null when absent,
 * and authorizationRealmExists answers by name alone. Ghosting acts on the users in the realm,
 * while deleteAuthorizationRealm removes the realm itself.
 */
public interface AuthorizationRealmFactory {

    /**
     * @param name
     * @return true if the given authorization realm exists
     */
    boolean authorizationRealmExists(String name);


    /**
     * @param authorizationRealmName -  the name of the authorization realm to create
     * @param moduleName - the class name of the realm's authorization module
     * @return the newly create authorization realm
     * @throws SecurityException
     */
    AuthorizationRealm createAuthorizationRealm(
            String authorizationRealmName,
            String moduleName)
    throws SecurityException;


    /**
     * @param authorizationRealm - the authorization realm to delete
     */
    void deleteAuthorizationRealm(AuthorizationRealm authorizationRealm)
    throws SecurityException;


    /**
     * @return all authorization realms
     */
    List<AuthorizationRealm> getAllAuthorizationRealms();


    /**
     * @param id
     * @return the authorization realm with the given ID or null
     */
    AuthorizationRealm getAuthorizationRealmById(String id);


    /**
     * @param name
     * @return the authorization realm with the given name or null
     */
    AuthorizationRealm getAuthorizationRealmByName(String name);


    /**
     * ghost users in the authorization realm
     */
    void ghostAuthorizationRealm(AuthorizationRealm authorizationRealm)
        throws SecurityException;
}
