package com.torrotix.security.persistence;

import com.torrotix.security.GroupMapper;
import com.torrotix.security.SecurityException;

import java.util.List;

/**
 * Persistence operations for group mappers, which are keyed by name alone; lookups by id or name
 * return null when absent.
 */
public interface GroupMapperFactory {

    /**
     * @param groupMapperName
     * @return true if a group mapper with the given name exists
     */
    boolean groupMapperExists(String groupMapperName);


    /**
     * @param groupMapperName
     * @return the newly created group mapper
     * @throws SecurityException
     */
    GroupMapper createGroupMapper(
            String groupMapperName)
    throws SecurityException;


    /**
     * @return all group mappers
     */
    List<GroupMapper> getAllGroupMappers();


    /**
     * @param id
     * @return the group mapper with the given ID or null
     */
    GroupMapper getGroupMapperById(String id);


    /**
     * @param name
     * @return the group mapper with the given name or null
     */
    GroupMapper getGroupMapperByName(String name);
}
