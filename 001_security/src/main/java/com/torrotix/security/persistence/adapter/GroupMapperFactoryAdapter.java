/*
 * Satisfies GroupMapperFactory with inert answers: createGroupMapper, both lookups and
 * getAllGroupMappers return null, and groupMapperExists reports false.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.GroupMapper;
import com.torrotix.security.persistence.GroupMapperFactory;

import java.util.List;

public class GroupMapperFactoryAdapter implements GroupMapperFactory {

    @Override
    public GroupMapper createGroupMapper(String name)
            throws com.torrotix.security.SecurityException {
        return null;
    }

    @Override
    public List<GroupMapper> getAllGroupMappers() {
        return null;
    }

    @Override
    public GroupMapper getGroupMapperById(String id) {
        return null;
    }

    @Override
    public GroupMapper getGroupMapperByName(String name) {
        return null;
    }

    /**
     * False for every name, consistent with getGroupMapperByName returning null for it.
     */
    @Override
    public boolean groupMapperExists(String name) {
        return false;
    }

}
