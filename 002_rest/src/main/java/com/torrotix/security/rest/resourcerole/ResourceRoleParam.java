/*
 * Converts a URL path segment into a SecurityResourceRole through the resource role factory,
 * accepting either the role's id or its name, and stops the request with an error response when
 * neither matches.
 */
package com.torrotix.security.rest.resourcerole;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class ResourceRoleParam extends AbstractParam<SecurityResourceRole> {

    public ResourceRoleParam(SecurityResourceRole value) {
        super(value);
    }
    
    public ResourceRoleParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SecurityResourceRole parse(String param) throws Throwable {
        SecurityResourceRole result = null;
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(param);
            if (result == null) {
                // The name is tried only when the id lookup finds nothing, so a segment that is
                // both one role's id and another's name resolves to the role with that id.
                result = SecurityConfiguration.getResourceRoleFactory().getResourceRoleByName(param);
            }
        }
        if (result == null) {
            String message = "Resource role could not be restored for '" + param + "'";
            Response response = Response.serverError().entity(message)
                    .header("Error-Message", message).build();
            throw new WebApplicationException(response);
        }

        return result;
    }
}
