package com.torrotix.security.persistence;

import com.torrotix.security.ACL;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persistence operations for security resources. A resource name is scoped to a resource type for
 * creation and getResourceByName, but resourceExists takes only a name. The "Active" variants
 * leave out ghosted resources, while the others include them. ResourceForTeam results are the
 * mappings of a resource, through a resource role, onto a team. getResourceTeamMappings with a set
 * returns a map keyed by the input resources. Action checks per resource type are kept for users;
 * the group variant is deprecated.
 */
public interface ResourceFactory {

    /**
     * @param resourceType
     * @param name
     * @return the newly created security resource
     * @throws SecurityException
     */
    SecurityResource createResource(
            SecurityResourceType resourceType,
            String name)
    throws SecurityException;


    /**
     * @param resource the resource to delete
     */
    void deleteResource(SecurityResource resource);


    /**
     * @return all resources
     */
    List<SecurityResource> getAllResources();


    /**
     * @param resourceType
     * @return all resources of the given type
     */
    List<SecurityResource> getAllResourcesForResourceType(SecurityResourceType resourceType);


    /**
     * @param resourceType
     * @return all non-ghosted resources of the given type
     */
    List<SecurityResource> getAllActiveResourcesForResourceType(SecurityResourceType resourceType);


    /**
     * @return all resources with resource roles for a given team
     */
    List<ResourceForTeam> getAllResourcesForTeam(TeamSpace team);


    /**
     * @return all resources with resource roles for a given team and resource
     */
    List<ResourceForTeam> getAllResourcesForTeamByResource(
            TeamSpace team,
            SecurityResource resource);
    
    
    /**
     * @return all resources with resource roles for a given team and resource type
     */
    List<ResourceForTeam> getAllResourcesForTeamByResourceType(
            TeamSpace team,
            SecurityResourceType resourceType);


    /**
     * @return all active resources with resource roles for a given team, resource role type, and resource role
     */
     List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRoleForResources(
            TeamSpace team,
            SecurityResourceType resourceType,
            SecurityResourceRole resourceRole,
            List<String> resourceIds);


    /**
     * @return all active resources with resource roles for a given team, resource role type, and resource role
     */
    List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRole(
            TeamSpace team,
            SecurityResourceType resourceType,
            SecurityResourceRole resourceRole);


    /**
     * @return all active resources of a type with resource roles for a given team and resources of the specified ids
     */
    List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeForResources(
            TeamSpace team,
            SecurityResourceType resourceType, List<String> resourceIds);


    /**
     * @return all active resources of a type with resource roles for a given team
     */
    List<ResourceForTeam> getAllActiveResourcesForTeamByResourceType(
            TeamSpace team,
            SecurityResourceType resourceType);


    /**
     * @param resource
     * @return the user and group role assignments on the teams the resource is mapped to
     */
    ACL getResourceACL(SecurityResource resource);


    /**
     * @param id
     * @return the resource with the given ID or null
     */
    SecurityResource getResourceById(String id);


    /**
     * @param resourceType
     * @param name
     * @return the security resource with the given name or null
     */
    SecurityResource getResourceByName(
            SecurityResourceType resourceType,
            String name);


    /**
     * @param group
     * @return the resources mapped to the teams where the given group holds a role
     */
    List<SecurityResource> getResourcesForGroup(Group group);


    /**
     * @param user
     * @return the resources mapped to the teams where the given user holds a role
     */
    List<SecurityResource> getResourcesForUser(SecurityUser user);


    /**
     * @param name
     * @return true if a resource with the given name exists, false otherwise
     */
    boolean resourceExists(String name);
    
    
    /**
     * @param resource
     * @return all the team mappings for the resource
     */
    public List<ResourceForTeam> getResourceTeamMappings(SecurityResource resource);
    
    
    /**
     * @param resources
     * @return A map with keys of the input resources, and all the team mappings for values
     */
    Map<SecurityResource, List<ResourceForTeam>> getResourceTeamMappings(Set<SecurityResource> resources);

    /**
     * @param group
     * @param action
     * @param resourceType
     * @return resources where the group has the given action to the given resource type
     * @throws SecurityException
     */
    @Deprecated
    List<SecurityResource> getAllResourcesGroupHasActionToForResourceType(
            Group group, Action action,
            SecurityResourceType resourceType)
    throws SecurityException;


    /**
     * @param role
     * @param team
     * @return All resources that are mapped to the team with the given resource role
     */
    List<SecurityResource> getAllResourcesInResourceRoleOnTeam(
            SecurityResourceRole role,
            TeamSpace team);
    
    
    /**
     * @param user
     * @param action
     * @param resourceType
     * @return resources where the user has the given action to the given resource type
     * @throws SecurityException
     */
    List<SecurityResource> getAllResourcesUserHasActionToForResourceType(
            SecurityUser user, Action action,
            SecurityResourceType resourceType)
    throws SecurityException;

    /**
     * Gets active resource on type with like comparison to the given name
     * @param resourceType
     * @param name
     * @return list of active  matching resources of the given type
     */
    List<SecurityResource> getActiveResourcesOfTypeWithLikeName(
            SecurityResourceType resourceType,
            String name);
}
