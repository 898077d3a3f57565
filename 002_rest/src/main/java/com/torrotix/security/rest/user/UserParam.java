package com.torrotix.security.rest.user;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;

import java.util.List;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.StringUtils;

public class UserParam
    extends AbstractParam<SecurityUser>
{
    /**
     * Construction
     */
    public UserParam(SecurityUser user)
    {
        super(user);
    }

    /**
     * Construction
     * @param param the user id or name
     * @throws WebApplicationException on error
     */
    public UserParam(String param)
        throws WebApplicationException
    {
        super(param);
    }

    /**
     * Parse the user
     * @param param the user id or name
     * @return the user
     * @throws Throwable on error
     */
    @Override
    protected SecurityUser parse(String param)
        throws Throwable
    {
        SecurityUser result = null;

        UserFactory userFactory = SecurityConfiguration.getUserFactory();

        // try to find the user directly by id/name
        if (StringUtils.isNotEmpty(param))
        {
            // try user id
            result = userFactory.getUserById(param);

            if (result == null)
            {
                // try user name
                List<AuthenticationRealm> realms =
                    SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms();
                for (AuthenticationRealm realm : realms)
                {
                    result = userFactory.getUserByName(realm, param);
                    if (result != null)
                    {
                        break;
                    }
                }
            }
        }

        if (result == null)
        {
            throwNotFoundException("No user for " + param);
        }

        return result;
    }
}
