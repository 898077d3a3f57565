// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.web.util;

import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.persistence.hibernate.SessionLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;

/**
 * Runs a TableFilter as a Hibernate Criteria query on one entity class. The Session comes from
 * the SessionLookup set at startup with {@link #setSessionLookup(SessionLookup)}.
 * <p>
 * createCriteria() only makes the root criteria; getResult(criteria) adds the filters that are
 * set at that time, counts the matches, then orders and pages the rows. Filters on names that are
 * no property of the entity are skipped. String values are converted to the property's type
 * (numbers, booleans).
 */
public class HibernateTableFilter<T> {
    private static volatile SessionLookup sessionLookup;

    private final TableFilter filter;
    private final Class<T> entityClass;

    public HibernateTableFilter(TableFilter filter, Class<T> entityClass) {
        this.filter = filter;
        this.entityClass = entityClass;
    }

    public static void setSessionLookup(SessionLookup lookup) {
        sessionLookup = lookup;
    }

    public Criteria createCriteria() {
        return getSession().createCriteria(entityClass);
    }

    @SuppressWarnings("unchecked")
    public QueryResult<T> getResult(Criteria criteria) {
        ClassMetadata metadata = getSession().getSessionFactory().getClassMetadata(entityClass);
        List<String> properties = new ArrayList<String>(Arrays.asList(metadata.getPropertyNames()));
        properties.add(metadata.getIdentifierPropertyName());
        for (QueryFilter.Filter f : filter.getFilters()) {
            if (!properties.contains(f.getField())) {
                continue;
            }
            Class<?> type = metadata.getPropertyType(f.getField()).getReturnedClass();
            List<Object> values = new ArrayList<Object>();
            for (Object value : f.getValues()) {
                values.add(value instanceof String ? convert((String) value, type) : value);
            }
            switch (f.getType()) {
            case EQUALS:
                criteria.add(values.size() == 1 ? Restrictions.eq(f.getField(), values.get(0))
                        : Restrictions.in(f.getField(), values));
                break;
            }
        }

        criteria.setProjection(Projections.rowCount());
        long total = ((Number) criteria.uniqueResult()).longValue();
        criteria.setProjection(null);
        criteria.setResultTransformer(Criteria.ROOT_ENTITY);

        if (filter.getOrderField() != null) {
            criteria.addOrder(filter.isAscending() ? Order.asc(filter.getOrderField())
                    : Order.desc(filter.getOrderField()));
        }
        if (filter.getStart() != null) {
            criteria.setFirstResult(filter.getStart());
        }
        if (filter.getLimit() != null) {
            criteria.setMaxResults(filter.getLimit());
        }
        return new QueryResult<T>(criteria.list(), total);
    }

    private static Object convert(String value, Class<?> type) {
        try {
            if (type == Long.class || type == long.class) {
                return Long.valueOf(value);
            }
            if (type == Integer.class || type == int.class) {
                return Integer.valueOf(value);
            }
            if (type == Short.class || type == short.class) {
                return Short.valueOf(value);
            }
            if (type == Double.class || type == double.class) {
                return Double.valueOf(value);
            }
            if (type == Float.class || type == float.class) {
                return Float.valueOf(value);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value);
        }
        return value;
    }

    private static Session getSession() {
        if (sessionLookup == null) {
            throw new IllegalStateException("No SessionLookup set on HibernateTableFilter");
        }
        return sessionLookup.getSession();
    }
}
