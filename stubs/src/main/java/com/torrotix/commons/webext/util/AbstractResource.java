// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.commons.webext.util;

import com.torrotix.commons.util.query.QueryResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the REST resources: writes entities as JSON from the parts the subclass provides.
 * The selected parts are merged flat into one object; no output types (or none given) means
 * BASIC, ALL means BASIC, LINKED and EXTENDED.
 */
public abstract class AbstractResource<T> {

    protected abstract JSONObject getBasicJSON(T target) throws Exception;

    protected JSONObject getLinkedJSON(T target) throws Exception {
        return new JSONObject();
    }

    protected JSONObject getExtendedJSON(T target) throws Exception {
        return new JSONObject();
    }

    /**
     * @param target a T, or null
     * @return the selected parts of target merged into one object, or null for a null target
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJSON(Object target, JSONOutputType... types) throws Exception {
        if (target == null) {
            return null;
        }
        T t = (T) target;
        List<JSONOutputType> selected = types == null || types.length == 0
                ? Arrays.asList(JSONOutputType.BASIC) : Arrays.asList(types);
        boolean all = selected.contains(JSONOutputType.ALL);
        JSONObject result = new JSONObject();
        if (all || selected.contains(JSONOutputType.BASIC)) {
            merge(result, getBasicJSON(t));
        }
        if (all || selected.contains(JSONOutputType.LINKED)) {
            merge(result, getLinkedJSON(t));
        }
        if (all || selected.contains(JSONOutputType.EXTENDED)) {
            merge(result, getExtendedJSON(t));
        }
        return result;
    }

    /** @return one object per target, in the collection's order, or null for a null collection */
    public JSONArray toJSON(Collection<? extends T> targets, JSONOutputType... types) throws Exception {
        if (targets == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (T target : targets) {
            result.put(toJSON((Object) target, types));
        }
        return result;
    }

    /** A 200 response with {"totalRecords": n, "records": [...]}. */
    protected Response toResponse(QueryResult<T> result, JSONOutputType[] types) throws Exception {
        JSONObject entity = new JSONObject();
        entity.put("totalRecords", result.getTotalRecords());
        entity.put("records", toJSON(result.getResults(), types));
        return Response.ok(entity, MediaType.APPLICATION_JSON_TYPE).build();
    }

    private static void merge(JSONObject into, JSONObject part) throws Exception {
        if (part == null) {
            return;
        }
        Iterator<?> keys = part.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            into.put(key, part.get(key));
        }
    }
}
