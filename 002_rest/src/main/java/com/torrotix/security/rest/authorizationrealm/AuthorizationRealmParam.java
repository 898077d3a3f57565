/*
 * Resolves a request parameter to an AuthorizationRealm by trying it as an id and then as a name
 * in the configured AuthorizationRealmFactory. A parameter that matches neither ends the request
 * with a WebApplicationException holding a 500 response, whose body and Error-Message header both
 * name the parameter.
 */
package com.torrotix.security.rest.authorizationrealm;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityConfiguration;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class AuthorizationRealmParam extends AbstractParam<AuthorizationRealm> {

    public AuthorizationRealmParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected AuthorizationRealm parse(String param) throws Throwable {
        AuthorizationRealm result = null;
        // The name lookup runs only when the id lookup returns null. For an empty parameter
        // neither lookup runs.
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getAuthorizationRealmFactory().getAuthorizationRealmById(param);
            if (result == null) {
                result = SecurityConfiguration.getAuthorizationRealmFactory().getAuthorizationRealmByName(param);
            }
        }
        if (result == null) {
            String message = "Authorization realm could not be restored for '" + param + "'";
            Response response = Response.serverError().entity(message).header("Error-Message", message).build();
            throw new WebApplicationException(response);
        }
        return result;
    }
}
