package com.torrotix.security.persistence;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityException;

import java.util.Collection;
import java.util.List;

/**
 * Persistence operations for authentication realms. The two createAuthenticationRealm overloads
 * differ only in taking one default authorization realm or a collection of allowed ones for the
 * users' home realms. Lookups by id or name return null when absent; authenticationRealmExists
 * gives the same answer by name as a boolean. Ghosting acts on the users in the realm.
 */
public interface AuthenticationRealmFactory {

    /**
     * @param name
     * @return true if an authentication realm with the given name exists
     */
    boolean authenticationRealmExists(String name);


    /**
     * @param authenticationRealmName -  the name of the authentication realm to create
     * @param moduleName - the class name of the realm's login module
     * @param authorizationRealm - the authorization realm to use by default for the user home realms
     * @return the newly create authentication realm
     * @throws SecurityException
     */
    AuthenticationRealm createAuthenticationRealm(
            String authenticationRealmName,
            String moduleName,
            AuthorizationRealm authorizationRealm)
    throws SecurityException;


    /**
     * @param authenticationRealmName -  the name of the authentication realm to create
     * @param moduleName - the class name of the realm's login module
     * @param authorizationRealms - allowed authorization realms to use by default for the user home realms
     * @return the newly create authentication realm
     * @throws SecurityException
     */
    AuthenticationRealm createAuthenticationRealm(
            String authenticationRealmName,
            String moduleName,
            Collection<AuthorizationRealm> authorizationRealms)
    throws SecurityException;


    /**
     * @return all authentication realms
     */
    List<AuthenticationRealm> getAllAuthenticationRealms();


    /**
     * @param id
     * @return the authentication realm with the given ID or null
     */
    AuthenticationRealm getAuthenticationRealmById(String id);


    /**
     * @param name
     * @return the authentication realm with the given name or null
     */
    AuthenticationRealm getAuthenticationRealmByName(String name);


    /**
     * @return a list of disabled authentication realms
     */
    List<AuthenticationRealm> getDisabledAuthenticationRealms();


    /**
     * @return a list of the enabled authentication realms
     */
    List<AuthenticationRealm> getEnabledAuthenticationRealms();


    /**
     * ghost users in the authentication realm
     */
    void ghostAuthenticationRealm(AuthenticationRealm authenticationRealm)
        throws SecurityException;
}
