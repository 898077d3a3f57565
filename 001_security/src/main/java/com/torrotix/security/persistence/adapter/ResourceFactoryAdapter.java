package com.torrotix.security.persistence.adapter;

import com.torrotix.security.ACL;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives ResourceFactory fixed default results: every resource, ACL, list and map query returns
 * null, resourceExists returns false, and deleteResource does nothing. None of the methods read
 * their parameters, touch shared fields or call one another, so there is no required call order
 * and null arguments are accepted. The class is public and not final, so a subclass may override
 * chosen methods and keep these defaults for the rest.
 */
public class ResourceFactoryAdapter implements ResourceFactory {

    /**
     * No resource is created: null comes back for any type and name, and the declared
     * SecurityException is never thrown.
     */
    @Override
    public SecurityResource createResource(SecurityResourceType resourceType, String name)
    throws com.torrotix.security.SecurityException {
        return null;
    }

    /**
     * Accepts any resource, null included, and leaves everything unchanged.
     */
    @Override
    public void deleteResource(SecurityResource resource) {
    }

    @Override
    public List<SecurityResource> getAllResources() {
        return null;
    }
    
    @Override
    public List<SecurityResource> getAllResourcesForResourceType(
            SecurityResourceType resourceType) {
        return null;
    }

    /**
     * The three team queries return null whether or not a resource or resource type narrows the
     * search, so callers must null-check before iterating.
     */
    @Override
    public List<ResourceForTeam> getAllResourcesForTeam(TeamSpace team) {
        return null;
    }

    @Override
    public List<ResourceForTeam> getAllResourcesForTeamByResource(
            TeamSpace team, SecurityResource resource) {
        return null;
    }

    @Override
    public List<ResourceForTeam> getAllResourcesForTeamByResourceType(
        TeamSpace team, SecurityResourceType resourceType) {
        return null;
    }

    /**
     * No ACL is built; null is returned for every resource.
     */
    @Override
    public ACL getResourceACL(SecurityResource resource) {
        return null;
    }

    @Override
    public SecurityResource getResourceById(String id) {
        return null;
    }

    @Override
    public SecurityResource getResourceByName(SecurityResourceType resourceType, String name) {
        return null;
    }

    @Override
    public List<SecurityResource> getResourcesForGroup(Group group) {
        return null;
    }

    @Override
    public List<SecurityResource> getResourcesForUser(SecurityUser user) {
        return null;
    }

    /**
     * Answers false for any uniqueId, in line with the lookups here, which also find nothing.
     */
    @Override
    public boolean resourceExists(String uniqueId) {
        return false;
    }

    @Override
    public List<ResourceForTeam> getResourceTeamMappings(SecurityResource securityResource) {
        return null;
    }
    
    /**
     * Overload for a set of resources; it returns null, not a map, so there is no per-resource
     * entry, not even an empty list.
     */
    public Map<SecurityResource, List<ResourceForTeam>> getResourceTeamMappings(Set<SecurityResource> resources) {
        return null;
    }


    /**
     * Both action-based queries return null for any subject, action and resource type, without
     * throwing the declared exception.
     */
    @Override
    public List<SecurityResource> getAllResourcesGroupHasActionToForResourceType(
            Group group, Action action, SecurityResourceType resourceType)
            throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public List<SecurityResource> getAllResourcesInResourceRoleOnTeam(
            SecurityResourceRole resourcerole, TeamSpace team) {
        return null;
    }

    @Override
    public List<SecurityResource> getAllResourcesUserHasActionToForResourceType(
            SecurityUser user, Action action, SecurityResourceType resourcetype)
            throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceType(TeamSpace team, SecurityResourceType resourceType) {
        return null;
    }

    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRole(
            TeamSpace team, SecurityResourceType resourceType,
            SecurityResourceRole role) {
        return null;
    }

    /**
     * The resourceIds list is ignored, so an empty list and a list of many ids give the same null
     * result.
     */
    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRoleForResources(
            TeamSpace team, SecurityResourceType resourceType,
            SecurityResourceRole role, List<String> resourceIds) {
        return null;
    }

    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeForResources(
            TeamSpace team, SecurityResourceType resourceType,
            List<String> resourceIds) {
        return null;
    }

    @Override
    public List<SecurityResource> getAllActiveResourcesForResourceType(SecurityResourceType resourcetype) {
        return null;
    }

    /**
     * partialName is matched against nothing; every call yields null.
     */
    @Override
    public List<SecurityResource> getActiveResourcesOfTypeWithLikeName(SecurityResourceType resourcetype, String partialName) {
        return null;
    }
}
