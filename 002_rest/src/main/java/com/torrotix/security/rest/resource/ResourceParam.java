/*
 * Converts a resource id from a URL path segment into a SecurityResource via the resource factory
 * in SecurityConfiguration, and stops the request with an error response rather than yield null.
 */
package com.torrotix.security.rest.resource;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Processes a single resource from the url path
 */
public class ResourceParam extends AbstractParam<SecurityResource> {

    public ResourceParam(SecurityResource value) {
        super(value);
    }
    
    public ResourceParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SecurityResource parse(String param) throws Throwable {
        SecurityResource result = null;
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getResourceFactory().getResourceById(param);
        }
        // A null or empty id skips the lookup and ends here as well; the reply is a 500 with the
        // message both as body and in an Error-Message header.
        if (result == null) {
            String message = "Resource could not be restored for '" + param + "'";
            Response response = Response.serverError().entity(message)
                    .header("Error-Message", message).build();
            throw new WebApplicationException(response);
        }

        return result;
    }
}
