/*
 * Maps a request parameter to a SecurityResourceType from the configured resource type factory,
 * matching by id first and by name second. If nothing matches, or the parameter is null or empty,
 * parse throws a WebApplicationException wrapping a 500 response whose body and Error-Message
 * header hold the same message.
 */
package com.torrotix.security.rest.resourcetype;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class ResourceTypeParam extends AbstractParam<SecurityResourceType> {

    public ResourceTypeParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected SecurityResourceType parse(String param) throws Throwable {
        SecurityResourceType result = null;
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getResourceTypeFactory().getResourceTypeById(param);
            if (result == null) {
                result = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(param);
            }
        }
        // Reached with null both when the parameter is empty and when neither lookup matched, so
        // both cases get the same message.
        if (result == null) {
            String message = "Resource type could not be restored for '" + param + "'";
            Response response = Response.serverError().entity(message).header("Error-Message", message).build();
            throw new WebApplicationException(response);
        }
        return result;
    }
}
