// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.webext.util;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.web.util.TableFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.hibernate.Criteria;

/**
 * A TableFilter of a JAX-RS request on one entity class (see TableFilter for the request
 * parameters), run through HibernateTableFilter and so through its SessionLookup.
 * The query parameter {@link #REQUESTED_OUTPUT_TYPES_HEADER} lists JSONOutputType names,
 * comma-separated or repeated.
 */
public class WebextTableFilter<T> extends TableFilter {
    /** The name of the query parameter (not a header) with the requested output types. */
    public static final String REQUESTED_OUTPUT_TYPES_HEADER = "outputTypes";

    private final UriInfo uriInfo;
    private final HibernateTableFilter<T> hibernateFilter;

    public WebextTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<T> entityClass) {
        super(request);
        this.uriInfo = uriInfo;
        this.hibernateFilter = new HibernateTableFilter<T>(this, entityClass);
    }

    /** The root criteria of the entity class; the filters are added by getResult. */
    public Criteria createCriteria() {
        return hibernateFilter.createCriteria();
    }

    public QueryResult<T> getResult() {
        return getResult(createCriteria());
    }

    public QueryResult<T> getResult(Criteria criteria) {
        return hibernateFilter.getResult(criteria);
    }

    /**
     * @return the output types named in the request, or {BASIC} when none are named
     * @throws WebApplicationException with status 400 for an unknown name
     */
    public JSONOutputType[] getRequestedOutputTypes() {
        List<JSONOutputType> result = new ArrayList<JSONOutputType>();
        List<String> values = uriInfo.getQueryParameters().get(REQUESTED_OUTPUT_TYPES_HEADER);
        if (values != null) {
            for (String value : values) {
                for (String name : value.split(",")) {
                    if (!name.trim().isEmpty()) {
                        try {
                            result.add(JSONOutputType.valueOf(name.trim().toUpperCase(Locale.ROOT)));
                        } catch (IllegalArgumentException e) {
                            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                                    .entity("Unknown output type: " + name.trim()).build());
                        }
                    }
                }
            }
        }
        if (result.isEmpty()) {
            result.add(JSONOutputType.BASIC);
        }
        return result.toArray(new JSONOutputType[result.size()]);
    }
}
