package com.torrotix.security.rest.action;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.security.Action;

import org.codehaus.jettison.json.JSONObject;

/**
 * JSON rendering of actions; used by the role and resource type resources, it has no routes of its own.
 */
public class ActionResource extends AbstractResource<Action> {

    @Override
    protected JSONObject getBasicJSON(Action target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        return result;
    }
}
