package com.torrotix.security.persistence;

import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;

import java.util.List;

/**
 * Persistence operations for resource types, keyed by name. getAllResourceTeamMappingsForType
 * returns team mappings rather than types.
 */
public interface ResourceTypeFactory {

    /**
     * @param resourceTypeName
     * @return the newly created resource type
     * @throws SecurityException
     */
    SecurityResourceType createResourceType(
            String resourceTypeName)
    throws SecurityException;


    /**
     * @param resourceType The resource type to delete
     * @throws SecurityException
     */
    void deleteResourceType(SecurityResourceType resourceType)
        throws SecurityException;


    /**
     * @return all resource types
     */
    List<SecurityResourceType> getAllResourceTypes();


    /**
     * @return all resource types for a given team
     */
     List<SecurityResourceType> getAllResourceTypesForTeam(TeamSpace team);

     /**
     * @return all resource-team mappings of the given type
     */
     List<ResourceForTeam> getAllResourceTeamMappingsForType(SecurityResourceType type);


    /**
     * @param id
     * @return the resource type with the given ID or null
     */
    SecurityResourceType getResourceTypeById(String id);


    /**
     * @param name
     * @return the resource type with the given name or null
     */
    SecurityResourceType getResourceTypeByName(String name);


    /**
     * @param resourceTypeName
     * @return true if a resource type with the given name exists
     */
    boolean resourceTypeExists(String resourceTypeName);

}
