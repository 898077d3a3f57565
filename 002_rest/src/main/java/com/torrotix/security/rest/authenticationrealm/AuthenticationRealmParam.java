/*
 * Turns a request parameter into an AuthenticationRealm. parse looks the text up first as a realm
 * id and then as a realm name through the configured AuthenticationRealmFactory. When neither
 * lookup finds a realm, it fails the request with a server error that carries the message both in
 * the body and in an Error-Message header.
 */
package com.torrotix.security.rest.authenticationrealm;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class AuthenticationRealmParam extends AbstractParam<AuthenticationRealm> {

    public AuthenticationRealmParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected AuthenticationRealm parse(String param) throws Throwable {
        AuthenticationRealm result = null;
        // A null or empty parameter skips both lookups, so result stays null and the error below
        // is thrown.
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getAuthenticationRealmFactory().getAuthenticationRealmById(param);
            if (result == null) {
                result = SecurityConfiguration.getAuthenticationRealmFactory().getAuthenticationRealmByName(param);
            }
        }
        if (result == null) {
            String message = "Authentication realm could not be restored for '" + param + "'";
            // Response.serverError() gives status 500, so an unknown realm is answered as a server
            // error rather than as not found.
            Response response = Response.serverError().entity(message).header("Error-Message", message).build();
            throw new WebApplicationException(response);
        }
        return result;
    }
}
