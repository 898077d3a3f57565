/*
 * Answers every UserFactory call with a fixed default: user creation and lookups return null, list
 * queries return null, existence, role and access checks return false, and the delete, ghost,
 * password and removal methods do nothing. No argument is read and no state is kept, so calls may
 * come in any order and nothing given to one method affects another.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.Action;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.UserFactory;

import java.security.GeneralSecurityException;
import java.util.List;

public class UserFactoryAdapter
implements UserFactory {

    /**
     * Deletion is a no-op for any user, null included.
     */
    @Override
    public void deleteUser(SecurityUser user)
            throws com.torrotix.security.SecurityException {
    }

    @Override
    public List<SecurityUser> getAllUsers() {
        return null;
    }

    /**
     * No token is resolved; null comes back for any authToken string.
     */
    @Override
    public SecurityUser getUserByAuthToken(String authToken) {
        return null;
    }

    @Override
    public SecurityUser getUserByEmail(AuthenticationRealm authRealm, String email) {
        return null;
    }

    @Override
    public SecurityUser getUserById(String id) {
        return null;
    }

    /**
     * The realm-scoped and realm-less name lookups both return null, as do the email and id
     * lookups.
     */
    @Override
    public SecurityUser getUserByName(AuthenticationRealm authRealm, String userName) {
        return null;
    }

    @Override
    public SecurityUser getUserByName(String userName) {
        return null;
    }

    /**
     * Returns null for every realm, name and password and never throws the declared
     * GeneralSecurityException; the password is not compared with anything.
     */
    @Override
    public SecurityUser getUserByNameAndPassword(AuthenticationRealm authRealm,
        String userName, String password) throws GeneralSecurityException {
        return null;
    }

    @Override
    public void ghostUser(SecurityUser user)
            throws com.torrotix.security.SecurityException {
    }

    /**
     * The password is neither hashed nor stored; later credential lookups still return null.
     */
    @Override
    public void setUserPassword(SecurityUser user, String password) 
            throws com.torrotix.security.SecurityException {
    }

    @Override
    public boolean userExists(AuthenticationRealm authRealm, String name) {
        return false;
    }

    /**
     * The caseSensitive flag has no effect: both userExists overloads answer false for any name.
     */
    @Override
    public boolean userExists(AuthenticationRealm authRealm, String name, boolean caseSensitive) {
        return false;
    }
    
    /**
     * No user is created; null comes back and userExists keeps returning false for the same name.
     */
    @Override
    public SecurityUser createUser(
            AuthenticationRealm authenticationRealm, String userName, String password)
            throws com.torrotix.security.SecurityException {
        return null;
    }

    /**
     * Both removal methods leave group and team memberships as they are and raise no exception.
     */
    @Override
    public void removeUserFromAllGroups(SecurityUser user) {
    }

    @Override
    public void removeUserFromAllTeams(SecurityUser user) {
    }

    @Override
    public List<SecurityUser> getAllUsersInRealm(AuthenticationRealm authenticationRealm) {
        return null;
    }

    /**
     * Role and team membership listings return null, not empty lists, for any role, resource or
     * team.
     */
    @Override
    public List<SecurityUser> getAllUsersInRole(Role role) {
        return null;
    }

    @Override
    public List<SecurityUser> getAllUsersInRoleForResource(Role role,
            SecurityResource resource) {
        return null;
    }

    @Override
    public List<SecurityUser> getAllUsersInRoleOnTeam(TeamSpace team, Role role) {
        return null;
    }

    @Override
    public List<SecurityUser> getAllUsersInTeam(TeamSpace team) {
        return null;
    }

    @Override
    public List<SecurityUser> getUsersInAnyRoleForTeam(TeamSpace teamSpace) {
        return null;
    }

    @Override
    public List<SecurityUser> getUsersInRoleForResource(Role role,
            SecurityResource resource) {
        return null;
    }

    @Override
    public List<SecurityUser> getUsersInRoleForTeam(Role role, TeamSpace team) {
        return null;
    }

    /**
     * The deprecated resource-based role check reports false for every user, role and resource.
     */
    @Deprecated
    @Override
    public boolean isUserInRole(SecurityUser user, Role role, SecurityResource resource)
            throws com.torrotix.security.SecurityException {
        return false;
    }

    @Override
    public boolean isUserInRoleForAnyTeam(SecurityUser user, Role role) {
        return false;
    }

    @Override
    public boolean isUserInRoleForTeam(SecurityUser user, Role role, TeamSpace team) {
        return false;
    }

    /**
     * Denies access: false for any user, action and resource, and the declared SecurityException
     * is never raised.
     */
    @Override
    public boolean checkUserAccess(SecurityUser user, Action action, SecurityResource resource)
            throws com.torrotix.security.SecurityException {
        return false;
    }
}
