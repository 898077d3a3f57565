// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.web.util;

import com.torrotix.commons.util.query.QueryFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A query filter read from the request parameters:
 * <ul>
 * <li>{@code start}: index of the first row (default 0); {@code limit}: maximum number of rows
 * (absent: all rows);</li>
 * <li>{@code sort}: the property to order by; {@code dir}: {@code asc} (default) or
 * {@code desc};</li>
 * <li>{@code outputTypes}: read by WebextTableFilter, never a filter;</li>
 * <li>every other parameter {@code field=value} is an EQUALS filter on that property; repeated
 * values match any of them. Values stay Strings here; HibernateTableFilter converts them to the
 * property's type.</li>
 * </ul>
 */
public class TableFilter extends QueryFilter {
    private static final List<String> RESERVED = Arrays.asList("start", "limit", "sort", "dir", "outputTypes");

    public TableFilter(HttpServletRequest request) {
        start = toInteger(request.getParameter("start"));
        limit = toInteger(request.getParameter("limit"));
        setOrderField(request.getParameter("sort"));
        ascending = !"desc".equalsIgnoreCase(request.getParameter("dir"));
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            if (!RESERVED.contains(parameter.getKey())) {
                addFilter(new Filter(parameter.getKey(), FilterType.EQUALS,
                        new ArrayList<Object>(Arrays.asList((Object[]) parameter.getValue()))));
            }
        }
    }

    private static Integer toInteger(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + value);
        }
    }
}
