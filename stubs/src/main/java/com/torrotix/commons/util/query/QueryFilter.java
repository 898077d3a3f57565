// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.util.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query asks for: filters by property name, an order field and direction, and paging.
 * Filters on the same field replace each other.
 */
public class QueryFilter {

    public enum FilterType {
        /** The property equals one of the values. */
        EQUALS
    }

    public static class Filter {
        private final String field;
        private final FilterType type;
        private final List<Object> values;

        public Filter(String field, FilterType type, List<Object> values) {
            this.field = field;
            this.type = type;
            this.values = values;
        }

        public String getField() {
            return field;
        }

        public FilterType getType() {
            return type;
        }

        public List<?> getValues() {
            return values;
        }
    }

    private final Map<String, Filter> filters = new LinkedHashMap<String, Filter>();
    private String orderField;
    protected boolean ascending = true;
    protected Integer start;
    protected Integer limit;

    public Collection<Filter> getFilters() {
        return filters.values();
    }

    /** @return the filter on that field, or null */
    public Filter getFilter(String name) {
        return filters.get(name);
    }

    public void removeFilter(String name) {
        filters.remove(name);
    }

    public void addFilter(String field, FilterType type, Object value) {
        List<Object> values = new ArrayList<Object>();
        values.add(value);
        addFilter(new Filter(field, type, values));
    }

    protected void addFilter(Filter filter) {
        filters.put(filter.getField(), filter);
    }

    /** @return the order field, or null when none is set */
    public String getOrderField() {
        return orderField;
    }

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public boolean isAscending() {
        return ascending;
    }

    /** @return the index of the first row, or null for the first */
    public Integer getStart() {
        return start;
    }

    /** @return the maximum number of rows, or null for all */
    public Integer getLimit() {
        return limit;
    }
}
