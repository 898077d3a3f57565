/*
 * Serves the "authtoken" REST endpoints that list, create, update and delete authentication
 * tokens, and that fetch or create a token for the current user, exchanging tokens as JSON. Every
 * endpoint reaches storage through the token factory from SecurityConfiguration. Listing always
 * requires the manage-security permission. Saving and deleting require it only when the token
 * belongs to someone other than the current user. getOrCreateToken instead asks whether the caller
 * can manage security or is the looked-up user.
 */
package com.torrotix.security.rest.token;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.UserLookup;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path(value = "authtoken")
public class AuthTokenResource
    extends AbstractResource<AuthToken>
{
    /**
     * Maps one token to a flat record; the owning user appears only as its id and name, not as a
     * nested object.
     */
    @Override
    protected JSONObject getBasicJSON(AuthToken target)
        throws Exception
    {
        JSONObject record = new JSONObject();

        record.put("id", target.getId());
        record.put("token", target.getToken());
        record.put("expiration", target.getExpiration());
        // An empty sysUser marks a token not tied to a system; getTokenList keeps only those.
        record.put("sysUser", target.getSystemUser());
        record.put("host", target.getHost());
        record.put("description", target.getDescription());
        record.put("userId", target.getUser().getId());
        record.put("userName", target.getUser().getName());

        return record;
    }

    @GET
    @Path("table")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getTokenListTable(@Context HttpServletRequest request)
        throws Exception
    {
        // check security
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        // The filter is built from the request and passed unchanged to the factory, which returns
        // both the page of tokens and the total count.
        TableFilter filter = new TableFilter(request);

        QueryResult<AuthToken> tokens =
            SecurityConfiguration.getAuthTokenFactory().getAuthTokensByFilter(filter);

        JSONObject result = new JSONObject();
        result.put("totalRecords", tokens.getTotalRecords());
        // Unlike the other endpoints, the table asks explicitly for the ALL output type for each
        // record.
        result.put("records", toJSON(tokens.getResults(), JSONOutputType.ALL));

        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTokenList() throws Exception {
        // check security
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        List<AuthToken> tokenList =
            SecurityConfiguration.getAuthTokenFactory().getAllAuthTokens();

        // filter out the tokens tied to a system
        List<AuthToken> newList = new ArrayList<AuthToken>();
        for(AuthToken token : tokenList) {
            // StringUtils.isEmpty is true for both null and "", so either counts as "no system
            // user".
            if (StringUtils.isEmpty(token.getSystemUser())) {
                newList.add(token);
            }
        }

        return toJSON(newList);
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveAuthToken(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        // A non-null existingId selects the update branch below; otherwise a new token is created
        // from the remaining fields.
        String existingId = JSONUtilities.getStringFromJsonObject(submittedJson, "existingId");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        Long expiration = JSONUtilities.getLongFromJsonObject(submittedJson, "expiration");
        String host = JSONUtilities.getStringFromJsonObject(submittedJson, "host");
        String sysName = JSONUtilities.getStringFromJsonObject(submittedJson, "sysUser");
        String userId = JSONUtilities.getStringFromJsonObject(submittedJson, "userId");

        //Check that expiration is after the current date
        if (System.currentTimeMillis() > expiration) {
            throw new TranslatableException("The expiration date must be after the current date");
        }

        // check security
        String currentUserId = SecurityConfiguration.getInstance()
                .getUserLookup().getCurrentUser().getId();
        // Callers may save tokens for themselves freely. A null or different userId needs the
        // manage-security permission.
        if (!StringUtils.equals(userId, currentUserId)) {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }

        AuthToken result;
        if (existingId != null) {
            result = SecurityConfiguration.getAuthTokenFactory().getAuthTokenById(existingId);
            // The owner of the stored token is checked separately, because the submitted userId
            // can match the caller while the existing token belongs to someone else.
            if (!StringUtils.equals(result.getUser().getId(), currentUserId)) {
                new SecurityHelper().assertCurrentUserCanManageSecurity();
            }
            // On update only description and expiration are applied; the submitted host, sysUser
            // and userId are ignored.
            result.setDescription(description);
            result.setExpiration(expiration);
        }
        else {
            result = SecurityConfiguration.getAuthTokenFactory().createAuthToken(SecurityConfiguration.getUserFactory().getUserById(userId), expiration, description, sysName, host);
        }

        return toJSON(result);
    }

    @DELETE
    @Path(value = "{token}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthToken(@PathParam("token") AuthTokenParam authTokenParam) throws Exception {
        AuthToken token = authTokenParam.getValue();

        // check security
        String currentUserId = SecurityConfiguration.getInstance()
                .getUserLookup().getCurrentUser().getId();
        // Owners may delete their own tokens; deleting anyone else's requires the manage-security
        // permission.
        if (!StringUtils.equals(token.getUser().getId(), currentUserId)) {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }

        SecurityConfiguration.getAuthTokenFactory().deleteAuthToken(token);

        return Response.ok().build();
    }

    @PUT
    @Path(value = "/getOrCreateToken")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOrCreateToken(String input) throws Exception {
        AuthToken authToken = null;
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        // With no user lookup configured, nothing is checked, looked up or created, and the null
        // token is passed to toJSON.
        if (userLookup != null) {
            SecurityUser user = userLookup.getCurrentUser();

            new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(user);

            JSONObject submittedJson = new JSONObject(input);
            String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
            // The description is the lookup key for an existing token, so it must be present.
            if (description == null) {
                throw new TranslatableException("Description is not provided.");
            }

            // Reusing the token that matches the user and description means repeated calls with
            // the same description yield the same token.
            authToken = SecurityConfiguration.getAuthTokenFactory()
                    .getTokenForUserAndDescription(user, description);

            if (authToken == null) {
                // A new token gets Long.MAX_VALUE as expiration, the furthest value a long allows,
                // and has no system user or host.
                authToken = SecurityConfiguration.getAuthTokenFactory()
                        .createAuthToken(user, Long.MAX_VALUE, description, null, null);
            }
        }

        return Response.ok().
                entity(toJSON(authToken)).
                type(MediaType.APPLICATION_JSON).
                build();
    }
}
