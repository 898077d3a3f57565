/*
 * Implements RoleFactory with defaults that neither create nor report roles: every create, add and
 * lookup returns null, roleExists is false, and the delete, ghost and removal methods do nothing.
 * No state is shared, so a role action passed to addActionToRole cannot be read back through
 * getRoleAction or getRoleActions.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.RoleFactory;

import java.util.List;

public class RoleFactoryAdapter implements RoleFactory {

    /**
     * Yields null, not a RoleAction, for any role, action and resource role;
     * createRoleActionResourceRole behaves the same way.
     */
    @Override
    public RoleAction addActionToRole(Role role, Action action, SecurityResourceRole resourceRole)
            throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public Role createRole(String name) throws com.torrotix.security.SecurityException {
        return null;
    }

    /**
     * Deleting and ghosting accept any role, null included, and change nothing.
     */
    @Override
    public void deleteRole(Role role) throws com.torrotix.security.SecurityException {
    }

    @Override
    public void ghostRole(Role role) throws com.torrotix.security.SecurityException {
    }

    @Override
    public List<Role> getAllRoles() {
        return null;
    }

    @Override
    public Role getRoleById(String id) {
        return null;
    }

    @Override
    public Role getRoleByName(String name) {
        return null;
    }

    /**
     * Role queries by group or user return null, not an empty list; iterating the result directly
     * throws NullPointerException.
     */
    @Override
    public List<Role> getRolesForGroup(Group group) {
        return null;
    }

    @Override
    public List<Role> getRolesForUser(SecurityUser user) {
        return null;
    }

    /**
     * No-op; removing an action that was never added is equally silent.
     */
    @Override
    public void removeActionFromRole(Role role, Action action,
        SecurityResourceRole resourceRole) {

    }

    /**
     * False for every name, consistent with getRoleByName returning null.
     */
    @Override
    public boolean roleExists(String name) {
        return false;
    }
    
    @Override
    public RoleAction createRoleActionResourceRole(
            Role role, Action action, SecurityResourceRole resourcerole)
            throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public List<Role> getAllRolesForGroup(Group group) {
        return null;
    }

    /**
     * Team-scoped role queries also return null whatever team, group or user is given.
     */
    @Override
    public List<Role> getAllRolesForGroupInTeam(TeamSpace team, Group group) {
        return null;
    }

    @Override
    public List<Role> getAllRolesForTeam(TeamSpace team) {
        return null;
    }

    @Override
    public List<Role> getAllRolesForUser(SecurityUser user) {
        return null;
    }

    @Override
    public List<Role> getAllRolesForUserInTeam(TeamSpace team,
            SecurityUser user) {
        return null;
    }

    @Override
    public List<Role> getAllRolesWithAction(Action action) {
        return null;
    }

    @Override
    public RoleAction getRoleAction(Role role, Action action, SecurityResourceRole resourcerole) {
        return null;
    }

    @Override
    public List<RoleAction> getRoleActions(Role role, Action action) {
        return null;
    }
    
    @Override
    public void deleteAllActionsForRole(Role role) 
            throws com.torrotix.security.SecurityException {
    }
}
