/*
 * Serves the "user" REST endpoints: list users with an optional name filter, fetch one, mark one
 * deleted, set a password, unlock, create and update. Users named in the path are resolved by
 * UserParam, which tries the value as an id and then as a name in each authentication realm,
 * failing with not-found. Deleting, setting a password, unlocking and creating always require the
 * manage-security permission; updating requires it only when the target is not the current user.
 * Failed permission checks on delete, create and update are written to the security audit log
 * before being rethrown; a successful update is audited too. Creation and update share
 * saveOrCreateFromJson.
 */
package com.torrotix.security.rest.user;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;
import com.torrotix.security.rest.group.GroupResource;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path(value = "user")
public class UserResource
    extends AbstractResource<SecurityUser>
{
    public UserResource()
    {
    }

    /**
     * Get the basic JSON
     * @param target the target
     * @return the JSON
     * @throws Exception on error
     */
    @Override
    protected JSONObject getBasicJSON(SecurityUser target)
        throws Exception
    {
        JSONObject result = new JSONObject();
        // Fields in the order they are exposed to clients; deleted and deletedDate report the
        // ghosted state that deleteUser sets.
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("actualName", target.getActualName());
        result.put("displayName", target.getDisplayName());
        result.put("email", target.getEmail());
        result.put("imId", target.getImId());
        result.put("deleted", target.isGhosted());
        result.put("deletedDate", target.getGhostedDate());
        result.put("authenticationRealm", target.getAuthenticationRealmId());
        result.put("isLockedOut", target.isLockedOut());
        // Whether the user may be deleted is decided by the security configuration from the user
        // id alone.
        result.put("isDeletable", SecurityConfiguration.getInstance().isDeletable(target.getId()));

        return result;
    }

    /**
     * Get the extended JSON
     * @param target the target
     * @return the JSON
     * @throws Exception on error
     */
    @Override
    protected JSONObject getExtendedJSON(SecurityUser target)
        throws Exception
    {
        JSONObject result = new JSONObject();
        // Groups are nested using GroupResource's BASIC output, so each group appears in its short
        // form.
        result.put("groups", new GroupResource().toJSON(target.getGroups(), JSONOutputType.BASIC));
        return result;
    }

    /**
     * Finds a subset, or all users, depending on filter.
     * @param   filterString    the name filter, may be empty
     * @return  a subset, or all users, depending on filter
     * @throws  Exception
     */
    @GET
    public JSONArray getUsers(@QueryParam("name") String filterString)
        throws Exception
    {
        JSONArray result;

        // A null or empty name parameter returns every user unfiltered.
        if (StringUtils.isEmpty(filterString))
        {
            result = toJSON(SecurityConfiguration.getUserFactory().getAllUsers());
        }
        else
        {
            result = new JSONArray();

            // Filtering is done in memory over all users, matching on the login name only.
            for (SecurityUser user : SecurityConfiguration.getUserFactory().getAllUsers())
            {
                if (nameMatchesFilter(user.getName(), filterString))
                {
                    result.put(toJSON(user));
                }
            }
        }

        return result;
    }

    /**
     * Gets a user.
     * @param   userParam
     * @return  the user
     * @throws  Exception
     */
    @GET
    @Path(value = "/{user}")
    public JSONObject getUser(@PathParam("user") UserParam userParam)
        throws Exception
    {
        // An unknown user never reaches here: UserParam throws a not-found error while resolving
        // the path.
        return toJSON(userParam.getValue());
    }

    /**
     * Deletes a user.
     * @param   userParam
     * @return  server response
     * @throws  Exception
     */
    @DELETE
    @Path(value = "/{user}")
    public Response deleteUser(@PathParam("user") UserParam userParam)
        throws Exception
    {
        try
        {
            // A refused caller leaves a "Failure" audit entry for the requested user and the
            // exception is rethrown; success is not audited here.
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e)
        {
            SecurityAuditHelper
                .saveDeleteAuditEntry(
                    "Failure",
                    SecurityUser.class,
                    userParam);
            throw e;
        }

        SecurityUser user = userParam.getValue();
        // The user is ghosted rather than removed, which later shows as deleted with a
        // deletedDate.
        SecurityConfiguration.getUserFactory().ghostUser(user);

        return Response.ok().build();
    }

    /**
     * Sets the user's password.
     * @param   userParam
     * @param   jsonParams    a serialized JSONObject
     * @return  server response
     * @throws  Exception
     */
    @PUT
    @Path(value = "/{user}/setPassword")
    public Response setUserPassword(
            @PathParam("user") UserParam userParam,
            String jsonParams)
        throws Exception
    {
        // check security
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        // parse json
        JSONObject submittedJson = new JSONObject(jsonParams);
        String password = JSONUtilities.getStringFromJsonObject(submittedJson, "password");

        // Both a missing password and an empty one are rejected, after the permission check has
        // already passed.
        if (StringUtils.isEmpty(password))
        {
            throw new RuntimeException("Password missing from request body.");
        }

        SecurityUser user = userParam.getValue();
        SecurityConfiguration.getUserFactory().setUserPassword(user, password);

        return Response.ok().build();
    }

    /**
     * Unlocks a user.
     * @param   userParam
     * @return  server response
     * @throws  Exception
     */
    @PUT
    @Path(value = "/{user}/unlock")
    public Response unlockUser(@PathParam("user") UserParam userParam)
        throws Exception
    {
        // check security
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        SecurityUser user = userParam.getValue();
        // Unlocking is done by clearing the user's failed attempts.
        user.clearFailedAttempts();

        return Response.ok().build();
    }

    /**
     * Creates a new user.
     * @param   jsonParams    a serialized JSONObject
     * @return  server response
     * @throws  Exception
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createUser(
            String jsonParams)
        throws Exception
    {
        try
        {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (SecurityException e)
        {
            // No user exists yet, so the failure audit entry has no name or id.
            SecurityAuditHelper
                .saveCreateAuditEntry(
                    "Failure",
                    SecurityUser.class,
                    null,
                    null);
            throw e;
        }

        JSONObject submittedJson = new JSONObject(jsonParams);

        // Passing null selects the creation branch, which also reads realm and password from the
        // JSON.
        SecurityUser user = saveOrCreateFromJson(null, submittedJson);
        return toJSON(user);
    }

    /**
     * Updates a user.
     * @param   userParam
     * @param   jsonParams    a serialized JSONObject
     * @return  server response
     * @throws  Exception
     */
    @PUT
    @Path(value = "/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateUser(
            @PathParam("user") UserParam userParam,
            String jsonParams)
        throws Exception
    {
        // parse json
        JSONObject submittedJson = new JSONObject(jsonParams);

        SecurityUser user = userParam.getValue();

        // Users may update their own record without the manage-security permission.
        if (!StringUtils
            .equals(
                user.getId(),
                SecurityConfiguration
                    .getInstance()
                    .getUserLookup()
                    .getCurrentUser()
                    .getId()))
        {
            // check security
            try
            {
                new SecurityHelper().assertCurrentUserCanManageSecurity();
            }
            catch (SecurityException e)
            {
                SecurityAuditHelper
                    .saveUpdateAuditEntry(
                        "Failure",
                        SecurityUser.class,
                        user.getName(),
                        user.getId());
                throw e;
            }
        }

        // The returned user is ignored because updates are applied to the same object that was
        // passed in.
        saveOrCreateFromJson(user, submittedJson);

        SecurityAuditHelper
            .saveUpdateAuditEntry(
                "Success",
                SecurityUser.class,
                user.getName(),
                user.getId());

        return toJSON(user);
    }

    /**
     * Save or create a user from JSON
     * @param user the user or null to create
     * @param submittedJson the JSON
     * @return the user
     * @throws Exception on error
     */
    private SecurityUser saveOrCreateFromJson(SecurityUser user, JSONObject submittedJson)
        throws Exception
    {
        // The name is only used when creating; an update cannot rename a user.
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String actualName = JSONUtilities.getStringFromJsonObject(submittedJson, "actualName");
        String email = JSONUtilities.getStringFromJsonObject(submittedJson, "email");
        String imId = JSONUtilities.getStringFromJsonObject(submittedJson, "imId");

        if (user == null)
        {
            String authenticationRealmString = JSONUtilities.getStringFromJsonObject(submittedJson, "authenticationRealm");
            // The realm string is resolved the same way as a realm path parameter; password and
            // name go unchecked to the factory.
            AuthenticationRealm realm = new AuthenticationRealmParam(authenticationRealmString).getValue();
            String password = JSONUtilities.getStringFromJsonObject(submittedJson, "password");
            user = SecurityConfiguration.getUserFactory().createUser(realm, name, password);
        }

        // A null field is left unchanged, so a client can send only the fields it changes; an
        // empty string is not null and does overwrite.
        if (actualName != null)
        {
            user.setActualName(actualName);
        }

        if (email != null)
        {
            user.setEmail(email);
        }

        if (imId != null)
        {
            user.setImId(imId);
        }

        return user;
    }

    /**
     * Does the name match the filter?
     * @param name the name
     * @param filter the filter
     * @return true if it matches
     */
    private boolean nameMatchesFilter(String name, String filter)
    {
        boolean matches = false;

        // A null filter matches everything, though getUsers already handles null and empty filters
        // before calling this.
        if (filter == null)
        {
            matches = true;
        }
        else
        {
            // Lowercasing both sides makes matching case-insensitive.
            name = name.toLowerCase();
            filter = filter.toLowerCase();

            // String.replace is literal here: each backslash-star pair becomes a plain star, which
            // is then treated like any other star.
            filter = filter.replace("\\*", "*");

            // A leading star means substring match, otherwise prefix match. Every star is removed
            // first, so stars in the middle are not wildcards: "*ADM" matches names containing
            // "adm", "ad*" matches names starting with "ad", and "a*b" matches names starting with
            // "ab".
            if (filter.startsWith("*"))
            {
                filter = filter.replace("*", "");
                matches = name.contains(filter);
            }
            else
            {
                filter = filter.replace("*", "");
                matches = name.startsWith(filter);
            }
        }

        return matches;
    }
}
