/*
 * Resolves a request string to a Role by trying it first as an id and then as a name, and rejects
 * the request when neither lookup finds one. The constructor that takes a Role wraps an already
 * loaded role without any lookup.
 */
package com.torrotix.security.rest.role;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class RoleParam
extends AbstractParam<Role> {
    
    public RoleParam(Role value) {
        super(value);
    }

    public RoleParam(String param) throws WebApplicationException {
        super(param);
    }

    /**
     * A null or empty string skips both lookups and goes straight to the error branch.
     */
    protected Role parse(String param) throws Throwable {
        Role result = null;
        
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getRoleFactory().getRoleById(param);
            
            if (result == null) {
                result = SecurityConfiguration.getRoleFactory().getRoleByName(param);
            }
        }
        
        if (result == null) {
            // The raw input is echoed in both the response body and an Error-Message header, and
            // the response carries a server error status.
            String message = "Role could not be restored for '" + param + "'";
            Response response = Response.serverError().entity(message).header("Error-Message", message).build();
            throw new WebApplicationException(response);
        }
        
        return result;
    }
}
