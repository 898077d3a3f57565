/*
 * Provides GroupFactory with defaults that never produce a Group: creation and single lookups
 * return null, list queries return null, groupExists and checkGroupAccess answer false, and
 * deleteGroup does nothing. The answers depend neither on the arguments nor on earlier calls.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.Action;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.GroupFactory;

import java.util.List;

public class GroupFactoryAdapter implements GroupFactory {

    /**
     * Returns null for any realm and name, so a following getGroupByName on the same pair also
     * yields null.
     */
    @Override
    public Group createGroup(AuthorizationRealm authRealm, String name)
    throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public void deleteGroup(Group group) throws com.torrotix.security.SecurityException {
    }

    @Override
    public List<Group> getAllGroups() {
        return null;
    }

    @Override
    public List<Group> getAllGroupsInTeam(TeamSpace team) {
        return null;
    }

    @Override
    public Group getGroupById(String id) {
        return null;
    }

    @Override
    public Group getGroupByName(AuthorizationRealm authRealm, String name) {
        return null;
    }

    @Override
    public List<Group> getGroupsForUser(SecurityUser user) {
        return null;
    }

    @Override
    public List<Group> getGroupsInRoleForResource(Role role, SecurityResource resource) {
        return null;
    }

    @Override
    public List<Group> getGroupsInRoleForTeam(Role role, TeamSpace team) {
        return null;
    }

    @Override
    public boolean groupExists(AuthorizationRealm authRealm, String name) {
        return false;
    }
    
    @Override
    public List<Group> getGroupsInAnyRoleForTeam(TeamSpace team){
        return null;
    }

    /**
     * Access checks deny: false comes back for every group, action and resource, and the declared
     * SecurityException is never raised.
     */
    @Override
    public boolean checkGroupAccess(Group group, Action action, SecurityResource resource) 
            throws com.torrotix.security.SecurityException {
        return false;
    }

    /**
     * Returns null, not an empty list, for any realm; null-check the result before iterating it.
     */
    @Override
    public List<Group> getAllGroupsForAuthorizationRealm(
            AuthorizationRealm realm) {
        return null;
    }
}
