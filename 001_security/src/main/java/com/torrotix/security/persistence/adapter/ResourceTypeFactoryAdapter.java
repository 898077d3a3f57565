/*
 * Answers ResourceTypeFactory calls with fixed defaults: createResourceType and the id or name
 * lookups return null, the list queries return null, resourceTypeExists is false and
 * deleteResourceType does nothing.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceTypeFactory;

import java.util.List;

public class ResourceTypeFactoryAdapter implements ResourceTypeFactory{

    /**
     * Returns null for any name, so no type ever becomes visible to getResourceTypeByName.
     */
    @Override
    public SecurityResourceType createResourceType(String name) 
            throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public void deleteResourceType(SecurityResourceType resourceType)
            throws com.torrotix.security.SecurityException {
    }

    @Override
    public List<SecurityResourceType> getAllResourceTypes() {
        return null;
    }

    @Override
    public List<SecurityResourceType> getAllResourceTypesForTeam(TeamSpace team) {
        return null;
    }

    @Override
    public SecurityResourceType getResourceTypeById(String resourceTypeId) {
        return null;
    }

    @Override
    public SecurityResourceType getResourceTypeByName(String name) {
        return null;
    }
    
    @Override
    public boolean resourceTypeExists(String name) {
        return false;
    }

    /**
     * Returns null, not an empty list, for every resource type passed, null included.
     */
    @Override
    public List<ResourceForTeam> getAllResourceTeamMappingsForType(
            SecurityResourceType securityResourceType) {
        return null;
    }
}
