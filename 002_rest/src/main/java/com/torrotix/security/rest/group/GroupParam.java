/*
 * Turns a path segment into a Group for the JAX-RS endpoints, resolving the text first as a group
 * id and then as a group name. Name lookup walks each authorization realm in the order the factory
 * returns them and stops at the first realm with a match. A null, empty or unmatched value ends in
 * a WebApplicationException that carries a server error response.
 */
package com.torrotix.security.rest.group;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.lang.StringUtils;

public class GroupParam extends AbstractParam<Group> {
    
    public GroupParam(Group value) {
        super(value);
    }
    
    public GroupParam(String param) throws WebApplicationException {
        super(param);
    }
    
    @Override
    protected Group parse(String param) throws Throwable {
        // first try parsing param group id
        Group result = null;
        // A null or empty param skips both lookups and falls through to the error below.
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getGroupFactory().getGroupById(param);
            
            // next try to find group by name
            if (result == null) {
                List<AuthorizationRealm> realms =
                        SecurityConfiguration.getAuthorizationRealmFactory().getAllAuthorizationRealms();
                // If two realms hold a group named "admins", the group from the realm listed first
                // is returned.
                for (AuthorizationRealm authRealm : realms) {
                    result = SecurityConfiguration.getGroupFactory().getGroupByName(authRealm, param);
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        
        if (result == null) {
            String message = "Group could not be restored for '" + param + "'";
            // The message goes into both the response body and an Error-Message header, so clients
            // can read it from either.
            ResponseBuilder builder = Response.serverError().entity(message).header("Error-Message", message);
            throw new WebApplicationException(builder.build());
        }
        
        return result;
    }
}
