/*
 * Implements ResourceRoleFactory with defaults that hold no roles: creation, lookups and listings
 * return null, resourceRoleExists is false, and deleteResourceRole does nothing.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;

import java.util.List;

public class ResourceRoleFactoryAdapter implements ResourceRoleFactory {
    /**
     * @see com.torrotix.security.persistence.ResourceRoleFactory#createResourceRole(SecurityResourceType, String)
     */
    public SecurityResourceRole createResourceRole(
            final SecurityResourceType resourceType,
            final String name) 
     throws com.torrotix.security.SecurityException {
        return null;
    }

    /**
     * Removal is a no-op; the role passed in is not examined, so null is accepted too.
     */
    public void deleteResourceRole(
            final SecurityResourceRole resourceRole) 
    
    throws com.torrotix.security.SecurityException {
    }

    public List<SecurityResourceRole> getAllResourceRoles() {
        return null;
    }
    
    @Override
    public List<SecurityResourceRole> getAllResourceRolesForResourceType(
            SecurityResourceType resourceType) {
        return null;
    }

    public SecurityResourceRole getResourceRoleById(
            final String resourceRoleId) {
        return null;
    }

    /**
     * The deprecated name-only lookup and the overload that also takes a resource type both return
     * null, so adding a type does not change the outcome.
     */
    @Deprecated
    public SecurityResourceRole getResourceRoleByName(
            final String name) {
        return null;
    }
    
    @Override
    public SecurityResourceRole getResourceRoleByName(
            final SecurityResourceType resourceType, 
            final String name) {
        return null;
    }
    
    /**
     * False for every name, in line with both name lookups returning null.
     */
    @Override
    public boolean resourceRoleExists(
            final String name) {
        return false;
    }

    public List<SecurityResourceRole> getResourceRolesForTeam(
            final TeamSpace team) {
        return null;
    }

}
