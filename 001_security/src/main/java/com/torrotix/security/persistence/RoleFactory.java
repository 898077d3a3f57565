package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;

/**
 * Role operations
 */
public interface RoleFactory {

    /**
     * @param role
     * @param action
     * @param resourceRole
     * @return the newly created role action
     * @throws SecurityException
     */
    RoleAction addActionToRole(
            Role role,
            Action action,
            SecurityResourceRole resourceRole)
    throws SecurityException;


    /**
     * @param roleName
     * @return the newly created role
     * @throws SecurityException
     */
    Role createRole(String roleName)
        throws SecurityException;


    /**
     * @param role the role to delete
     * @throws SecurityException
     */
    void deleteRole(Role role)
        throws SecurityException;


    /**
     * Mark the given role as deleted
     *
     * @param role
     */
    void ghostRole(Role role)
        throws SecurityException;

    /**
     * @return all roles
     */
    List<Role> getAllRoles();


    /**
     * @param id
     * @return the role with the given ID or null
     */
    Role getRoleById(String id);


    /**
     * @param roleName
     * @return the Role having the specified name, or null
     */
    Role getRoleByName(String roleName);


    /**
     * @param group
     * @return the roles for the given group
     */
    List<Role> getRolesForGroup(Group group);


    /**
     * @param user
     * @return the roles for the given user
     */
    List<Role> getRolesForUser(SecurityUser user);


    /**
     * @param role
     * @param action
     * @param resourceRole
     */
    void removeActionFromRole(
            Role role,
            Action action,
            SecurityResourceRole resourceRole);


    /**
     * @param roleName
     * @return true if a role with the given name exists, false otherwise.
     */
    boolean roleExists(String roleName);
    
    
    /**
     * creates a role action between a resource role and role, must first call deleteAllActionsForRole
     * to clear existing rolActions that are no longer valid.
     * @param role
     * @param act
     * @param resourceRole
     * @return a role action
     */
    RoleAction createRoleActionResourceRole(
            Role role,
            Action act,
            SecurityResourceRole resourceRole)
    throws SecurityException;
    

    /**
     * @param group
     * @return the roles for the given group
     */
    List<Role> getAllRolesForGroup(Group group);


    /**
     * @param group
     * @param team
     * @return the roles for the given group
     */
    List<Role> getAllRolesForGroupInTeam(TeamSpace team, Group group);


    /**
     * @param team
     * @return roles that exist on the team
     */
    List<Role> getAllRolesForTeam(TeamSpace team);


    /**
     * @param user
     * @return the roles for the given user
     */
    List<Role> getAllRolesForUser(SecurityUser user);
    
    /**
     * @param user
     * @param team
     * @return the roles for the given user in team
     */
    List<Role> getAllRolesForUserInTeam(TeamSpace team, SecurityUser user);


    /**
     * @param action
     * @return all the roles which have the specified action
     */
    List<Role> getAllRolesWithAction(Action action);


    /**
     * @param role
     * @param action
     * @param resourceRole
     * @return the Role/action/resource role relationship for the given objects
     */
    RoleAction getRoleAction(
            Role role,
            Action action,
            SecurityResourceRole resourceRole);
    
    
    /**
     * @param role
     * @param action
     * @return the Role action records for the role and action
     */
    List<RoleAction> getRoleActions(
            Role role,
            Action action);
    
    
    /**
     * deletes all actions for role 
     * @param role
     */
    void deleteAllActionsForRole(Role role)
    throws SecurityException;
}
