/*
 * Converts a request string into an Action for REST handlers, or fails the request. Both string
 * constructors end in the static lookup. It tries the string as an id first, then as a name,
 * either across all actions or, when a resource type string is given, within that resource type. A
 * miss or empty input becomes a 500 response.
 */
package com.torrotix.security.rest.action;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.persistence.hibernate.HibernateActionFactory;
import com.torrotix.security.rest.resourcetype.ResourceTypeParam;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class ActionParam extends AbstractParam<Action> {

    public ActionParam(Action value) {
        super(value);
    }


    public ActionParam(String param) throws WebApplicationException {
        super(param);
    }


    public ActionParam(String param, String resourceTypeString) throws WebApplicationException {
        // super(String) would parse before a field could hold the type, so look up here
        super(lookup(param, resourceTypeString));
    }


    @Override
    protected Action parse(String param) throws Throwable {
        // With no resource type, only the id lookup and the global name lookup are tried.
        return lookup(param, null);
    }


    private static Action lookup(String param, String resourceTypeString) throws WebApplicationException {
        Action result = null;
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getActionFactory().getActionById(param);
            if (result == null) {
                if (StringUtils.isEmpty(resourceTypeString)) {
                    result = SecurityConfiguration.getActionFactory().getActionByName(param);
                }
                else {
                    // The type string is resolved through ResourceTypeParam, so a bad type fails
                    // there before any action lookup; this branch queries a new
                    // HibernateActionFactory instead of the configured factory.
                    SecurityResourceType type = new ResourceTypeParam(resourceTypeString)
                            .getValue();
                    result = new HibernateActionFactory().getActionByNameAndResourceType(param, type);
                }
            }
        }

        // A null or empty param skips every lookup and ends here. The message is sent both in the
        // response body and in the Error-Message header.
        if (result == null) {
            String message = "Action could not be restored for '" + param + "'";
            Response response = Response.serverError().entity(message).header("Error-Message", message).build();
            throw new WebApplicationException(response);
        }
        return result;
    }
}
