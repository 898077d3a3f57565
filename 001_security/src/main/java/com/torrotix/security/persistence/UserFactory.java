package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Persistence operations for security users. User names are looked up either within an
 * authentication realm or by name alone through the overload without a realm.
 * getUserByNameAndPassword signals a wrong password by throwing GeneralSecurityException, not by
 * returning null. setUserPassword stores "" for a null or empty password. There are two userExists
 * overloads, and only the three-argument form controls whether the name match is case-sensitive.
 * Ghosting marks a user as deleted, while deleteUser removes it. Role checks come in team-scoped
 * forms; the resource-scoped isUserInRole is deprecated.
 */
public interface UserFactory {

    /**
     * The auth token user is a simple flag on the user to signal that we
     * should look for an auth token and check against that for the users
     * "password".
     */
    String AUTH_TOKEN_USER = "PasswordIsAuthToken";


    /**
     * Delete specified user.
     * @param user The user to delete
     * @throws SecurityException
     */
    public void deleteUser(SecurityUser user)
    throws SecurityException;


    /**
     * Return list of all users in security.
     * @return SecurityUser list.
     */
    public List<SecurityUser> getAllUsers();


    /**
     * Return the user for the given auth token.
     * @param authToken
     * @return SecurityUser
     */
    public SecurityUser getUserByAuthToken(String authToken);


    /**
     * @param authenticationRealm
     * @param email
     * @return the user in the given authentication realm with the given email
     */
    SecurityUser getUserByEmail(
            AuthenticationRealm authenticationRealm,
            String email);


    /**
     * @param id
     * @return the user with the given ID or null
     */
    SecurityUser getUserById(String id);


    /**
     * @param authenticationRealm
     * @param userName
     * @return the user in the project with the given name or null
     */
    SecurityUser getUserByName(
            AuthenticationRealm authenticationRealm,
            String userName);


    /**
     * Get the specified SecurityUser.
     * @param userName
     * @return SecurityUser
     */
    public SecurityUser getUserByName(String userName);


    /**
     * @param authenticationRealm
     * @param userName
     * @param password
     * @return the user with the given name and password
     * @throws GeneralSecurityException if the user exists but the password is incorrect
     */
    SecurityUser getUserByNameAndPassword(
            AuthenticationRealm authenticationRealm,
            String userName,
            String password)
    throws GeneralSecurityException;


    /**
     * Mark given user as deleted.
     * @param user The user to ghost
     * @throws SecurityException
     */
    public void ghostUser(SecurityUser user)
    throws SecurityException;


    /**
     * Resets given users password.  If the provided password is null or empty
     * the password will be set to "".  This should be used by users who have
     * admin access to security.
     * @param user The user to reset
     * @param changedPassword The new password
     * @throws SecurityException
     */
    public void setUserPassword(SecurityUser user, String changedPassword)
    throws SecurityException;


    /**
     * Check to see if user exists
     *
     * @param realm - the authentication realm
     * @param userName - a user name
     * @return If the user exists
     */
    public boolean userExists(AuthenticationRealm realm, String userName);


    /**
     * Check to see if user exists
     *
     * @param realm - the authentication realm
     * @param userName - a user name
     * @param caseSensitive - match the user name case-sensitively
     * @return If the user exists
     */
    public boolean userExists(
            AuthenticationRealm realm,
            String userName,
            boolean caseSensitive);


    /**
     * Create a new user
     * @param realm
     * @param userName
     * @param password
     * @return the created user
     * @throws SecurityException
     */
    public SecurityUser createUser(
            AuthenticationRealm realm,
            String userName,
            String password)
    throws SecurityException;


    /**
     * Remove user from all groups
     *
     * @param user to remove from groups
     */
    public void removeUserFromAllGroups(SecurityUser user);
    
    
    /**
     * Remove user from all teams
     *
     * @param user to remove from teams
     */
    public void removeUserFromAllTeams(SecurityUser user);   


    /**
     * @param realm
     * @return all the users in a realm
     */
    List<SecurityUser> getAllUsersInRealm(AuthenticationRealm realm);


    /**
     * @param role The role to check.
     * @return All security users in the role (not directly, and not for a specific resource)
     */
    public List<SecurityUser> getAllUsersInRole(Role role);


    /**
     * @param role
     * @param resource
     * @return the users in a role for the given resource (directly or through a group)
     */
    List<SecurityUser> getAllUsersInRoleForResource(
        Role role,
        SecurityResource resource);


    /**
     * @param team - required
     * @param role - optional
     * @return the users in a team
     */
    List<SecurityUser> getAllUsersInRoleOnTeam(
            TeamSpace team,
            Role role);


    /**
     * Check if the user is in the role for any team space in which the
     * resource appears
     * This allows us to deprecate the resource param going forward
     * @param user
     * @param role
     * @param resource
     * @return if the user is in role
     * @throws SecurityException
     */
    @Deprecated
    boolean isUserInRole(
            SecurityUser user,
            Role role,
            SecurityResource resource)
    throws SecurityException;


    /**
     * @param user
     * @param role
     * @return true if the user has the given role for any team
     */
    boolean isUserInRoleForAnyTeam(
            SecurityUser user,
            Role role);


    /**
     * @param user
     * @param role
     * @param team
     * @return true if the user has the given role for the given team
     */
    boolean isUserInRoleForTeam(
            SecurityUser user,
            Role role,
            TeamSpace team);


    /**
     * @param team
     * @return the users in a team
     */
    List<SecurityUser> getAllUsersInTeam(TeamSpace team);
    
    
    /**
     * @param team
     * @return a list of unique users that are in any role on the team
     */
    List<SecurityUser> getUsersInAnyRoleForTeam(TeamSpace team);
    
    
    /**
     * get all users that are in groups that use a given resource somewhere
     *
     * @param role
     * @param resource
     * @return a list of unique users
     */
    List<SecurityUser> getUsersInRoleForResource(
            Role role,
            SecurityResource resource);
    
    
    /**
     * get all users that are in groups that use a given resource and for a given team
     *
     * @param role
     * @param team
     * @return a list of unique users
     */
    List<SecurityUser> getUsersInRoleForTeam(
            Role role,
            TeamSpace team);
    
    
    /**
     * @param user
     * @param action
     * @param resource
     * @return true if the user has the given action for the resource via role and team
     * @throws SecurityException
     */
    boolean checkUserAccess(
            SecurityUser user,
            Action action,
            SecurityResource resource)
    throws SecurityException;
    
}
