package com.torrotix.security.persistence;

import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;

import java.util.List;

/**
 * Persistence operations for resource roles, which belong to a resource type. The name-only
 * getResourceRoleByName is deprecated because a name alone does not pick a domain type, and
 * resourceRoleExists also checks by name alone.
 */
public interface ResourceRoleFactory {

    /**
     * @param resourceType
     * @param name
     * @return the newly create resource role
     * @throws SecurityException
     */
    SecurityResourceRole createResourceRole(
            SecurityResourceType resourceType,
            String name)
    throws SecurityException;


    /**
     * @param resourceRole the resource role to delete
     * @throws SecurityException
     */
    void deleteResourceRole(SecurityResourceRole resourceRole)
    throws SecurityException;


    /**
     * @return all resource roles
     */
    List<SecurityResourceRole> getAllResourceRoles();


    /**
     * @param resourceType
     * @return the resource roles with the given resource type
     */
    List<SecurityResourceRole> getAllResourceRolesForResourceType(
            SecurityResourceType resourceType);


    /**
     * @param id
     * @return the resource role with the given ID or null
     */
    SecurityResourceRole getResourceRoleById(String id);


    /**
     * @param resourceType
     * @param name
     * @return the resource role with the given resource type and name, or null
     */
    SecurityResourceRole getResourceRoleByName(
            SecurityResourceType resourceType,
            String name);


    /**
     * Do not use - domain type must be specified
     *
     * @param name
     * @return the resource role by name for any domain type
     */
    @Deprecated
    SecurityResourceRole getResourceRoleByName(
            String name);


    /**
     * @param team
     * @return a list of the resource roles used by the given team
     */
    List<SecurityResourceRole> getResourceRolesForTeam(
            TeamSpace team);


    /**
     * @param name
     * @return true if a resource role with the given name exists
     */
    boolean resourceRoleExists(String name);
}
