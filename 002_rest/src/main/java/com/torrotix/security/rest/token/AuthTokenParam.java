package com.torrotix.security.rest.token;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.persistence.AuthTokenFactory;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class AuthTokenParam
    extends AbstractParam<AuthToken>
{
    /**
     * Construction
     * @param param the token id or the token string
     * @throws WebApplicationException on error
     */
    public AuthTokenParam(String param)
        throws WebApplicationException
    {
        super(param);
    }

    /**
     * Parse the token
     * @param param the token id or the token string
     * @return the token
     * @throws Throwable on error
     */
    @Override
    protected AuthToken parse(String param)
        throws Throwable
    {
        AuthToken result = null;

        if (StringUtils.isNotEmpty(param))
        {
            AuthTokenFactory authTokenFactory = SecurityConfiguration.getAuthTokenFactory();

            // try token id, then the token string itself
            result = authTokenFactory.getAuthTokenById(param);
            if (result == null)
            {
                result = authTokenFactory.getAuthTokenByToken(param);
            }
        }

        if (result == null)
        {
            String message = "Auth token could not be restored for '" + param + "'";
            Response response = Response.serverError().entity(message).header("Error-Message", message).build();
            throw new WebApplicationException(response);
        }

        return result;
    }
}
