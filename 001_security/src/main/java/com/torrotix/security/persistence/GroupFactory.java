package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;

/**
 * Persistence operations for groups. A group name is scoped to an authorization realm, so
 * groupExists, getGroupByName and createGroup all take the realm with the name; getGroupByName
 * returns null when absent. The SSO module calls groupExists first and then either getGroupByName
 * or createGroup, so the two checks must agree on the same realm and name.
 */
public interface GroupFactory {

    /**
     * Create a new group
     * @param authorizationRealm
     * @param groupName
     * @return
     * @throws SecurityException
     */
    Group createGroup(
            AuthorizationRealm authorizationRealm,
            String groupName)
    throws SecurityException;


    /**
     * @param group
     * @throws SecurityException
     */
    void deleteGroup(Group group)
    throws SecurityException;


    /**
     * @return all groups
     */
    List<Group> getAllGroups();


    /**
     * Return a list of group where each group is a group within the given team
     */
    List<Group> getAllGroupsInTeam(TeamSpace team);


    /**
     * @param id
     * @return the group with the given ID or null
     */
    Group getGroupById(String id);


    /**
     * @param authorizationRealm
     * @param name
     * @return the group with the given name and authorization realm or null
     */
    Group getGroupByName(
            AuthorizationRealm authorizationRealm,
            String name);


    /**
     * @param user
     * @return the groups to which the given user belongs
     */
    List<Group> getGroupsForUser(SecurityUser user);


    /**
     * @param authorizationRealm
     * @param name
     * @return true if a group with the given name and authorization realm exists
     */
    boolean groupExists(
            AuthorizationRealm authorizationRealm,
            String name);


    /**
     * @param team
     * @return a list of groups that are in any role on the team
     */
    List<Group> getGroupsInAnyRoleForTeam(TeamSpace team);


    /**
     * @param role
     * @param resource
     * @return the groups that are in the given role for the given resource
     */
    List<Group> getGroupsInRoleForResource(
                    Role role,
                    SecurityResource resource);


    /**
     * @param role
     * @param team
     * @return the groups that are in the given role for any resource within the given team
     */
    List<Group> getGroupsInRoleForTeam(
                    Role role,
                    TeamSpace team);


    /**
     * @param group
     * @param action
     * @param resource
     * @return true if the group has the given action to the given resource
     * @throws SecurityException
     */
    boolean checkGroupAccess(
            Group group,
            Action action,
            SecurityResource resource)
    throws SecurityException;


    /**
     * @param authorizationRealm The authorization realm that the groups must be in
     * @return a list of groups that are in the given authorization realm
     */
    List<Group> getAllGroupsForAuthorizationRealm(AuthorizationRealm authorizationRealm);

}
