// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.util.query;

import java.util.List;

/**
 * One page of results plus the number of all matches before paging.
 */
public class QueryResult<T> {
    private final List<T> results;
    private final long totalRecords;

    public QueryResult(List<T> results, long totalRecords) {
        this.results = results;
        this.totalRecords = totalRecords;
    }

    public List<T> getResults() {
        return results;
    }

    public long getTotalRecords() {
        return totalRecords;
    }
}
