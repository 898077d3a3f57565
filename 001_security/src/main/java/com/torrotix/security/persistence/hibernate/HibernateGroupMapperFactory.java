/*
 * Creates and looks up group mappers by name or id through the Hibernate session from
 * HibernateBaseFactory. Creation rejects duplicate names by querying first, and the name lookup
 * returns the first match or null.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.GroupMapper;
import com.torrotix.security.persistence.GroupMapperFactory;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;

public class HibernateGroupMapperFactory extends HibernateBaseFactory implements GroupMapperFactory {
    
    @Override
    public GroupMapper createGroupMapper(String name) throws com.torrotix.security.SecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        // The name is checked for null first, so groupMapperExists never receives null from here.
        if (groupMapperExists(name)) {
            throw new com.torrotix.security.SecurityException("Group Mapper '%s' already exists", name);
        }
        
        GroupMapper mapper = new GroupMapper(name);
        getSession().save(mapper);
        
        return mapper;
    }

    @Override
    public List<GroupMapper> getAllGroupMappers() {
        Criteria criteria = getSession().createCriteria(GroupMapper.class);
        // DISTINCT_ROOT_ENTITY keeps each mapper once if joined rows repeat it; the order is left
        // unspecified.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return criteria.list();
    }
    
    @Override
    public GroupMapper getGroupMapperById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        // Returns null when no mapper has this id.
        return (GroupMapper) getSession().get(GroupMapper.class, id);
    }
    
    @Override
    public GroupMapper getGroupMapperByName(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        GroupMapper result = null;
        Criteria criteria = getSession().createCriteria(GroupMapper.class);
        criteria.add(Restrictions.eq("name", name));
        List<GroupMapper> list = criteria.list();
        // If several mappers share the name, the first row returned is used.
        if (!list.isEmpty()) {
            result = list.get(0);
        }
        return result;
    }
    
    @Override
    public boolean groupMapperExists(String name) {
        Criteria criteria = getSession().createCriteria(GroupMapper.class);
        criteria.add(Restrictions.eq("name", name));
        // Existence is decided by whether any row has the name, without loading a single result.
        return !criteria.list().isEmpty();
    }
}
