/*
 * Serves groups over JAX-RS under the path "group": listing, fetching, creating, updating and
 * deleting groups, plus listing, adding and removing members. Group and user path segments are
 * resolved by GroupParam and UserParam. Create and update share saveOrCreateFromJson. When the
 * manage-security check fails, the create, delete and member endpoints write a "Failure" audit
 * entry before rethrowing the SecurityException, but update rethrows without auditing. Output
 * joins the basic fields (id, name, enabled) with linked data that nests the group's realm in the
 * form produced by AuthorizationRealmResource.
 */
package com.torrotix.security.rest.group;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.internal.InternalAuthorizationModule;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmParam;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmResource;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("group")
public class GroupResource extends AbstractResource<Group> {
    
    /**
     * Injected per request; getGroups uses it both to build the table filter and to read the raw
     * query parameters.
     */
    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(Group group) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", group.getId());
        result.put("name", group.getName());
        result.put("enabled", group.isEnabled());
        
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(Group obj) throws Exception {
        JSONObject result = new JSONObject();
        
        AuthorizationRealm authorizationRealm = obj.getAuthorizationRealm();
        // A fresh AuthorizationRealmResource is used only for its JSON conversion, so the nested
        // realm matches what the realm endpoints return.
        result.put("authorizationRealm", new AuthorizationRealmResource()
                .toJSON(authorizationRealm));
        
        return result;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroups(@Context HttpServletRequest request) throws Exception {
        WebextTableFilter<Group> filter =
                new WebextTableFilter<Group>(uriInfo, request, Group.class);
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        // Unlike the realm listing, groups default to BASIC plus LINKED output, so the realm is
        // included. The client's choice replaces this default only when the query parameter named
        // by REQUESTED_OUTPUT_TYPES_HEADER is present and non-empty, even though the constant's
        // name says header.
        JSONOutputType[] outputTypes = new JSONOutputType[] {JSONOutputType.BASIC, JSONOutputType.LINKED};
        List<String> outputTypeList = uriInfo.getQueryParameters().get(WebextTableFilter.REQUESTED_OUTPUT_TYPES_HEADER);
        if (outputTypeList != null && !outputTypeList.isEmpty()) {
            outputTypes = filter.getRequestedOutputTypes();
        }
        return toResponse(filter.getResult(), outputTypes);
    }
    
    /**
     * Has no HTTP method annotation, so it is not routed. It returns all groups with basic and
     * linked output.
     */
    @Deprecated
    public JSONArray getGroups() throws Exception {
        return toJSON(SecurityConfiguration.getGroupFactory().getAllGroups(),
                new JSONOutputType[] {JSONOutputType.BASIC, JSONOutputType.LINKED});
    }

    @GET
    @Path("/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getGroup(@PathParam("group") GroupParam groupParam) throws Exception {
        return toJSON(groupParam.getValue());
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createGroup(String input) throws Exception {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (com.torrotix.security.SecurityException e) {
            // The audit entry has no group or identifier yet, so nulls are passed.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", Group.class, null, null);
            throw e;
        }
        JSONObject submittedJson = new JSONObject(input);
        Group group = saveOrCreateFromJson(null, submittedJson);
        return toJSON(group);
    }

    @PUT
    @Path("/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateGroup(
            @PathParam("group") GroupParam groupParam, String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        JSONObject submittedJson = new JSONObject(input);
        Group group = groupParam.getValue();
        saveOrCreateFromJson(group, submittedJson);
        return toJSON(group);
    }

    private Group saveOrCreateFromJson(Group group, JSONObject submittedJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        // "users" is optional; when it is absent, membership is left as is.
        JSONArray userIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "users");

        if (group == null) {
            // The realm is read only when creating; on update, any "authorizationRealm" in the
            // JSON is ignored and the group keeps its realm.
            String authorizationRealmString = JSONUtilities.getStringFromJsonObject(submittedJson, "authorizationRealm");
            AuthorizationRealm realm = new AuthorizationRealmParam(authorizationRealmString).getValue();
            // The comparison is by fully qualified class name: a realm whose module class name
            // differs from InternalAuthorizationModule's is rejected with a RuntimeException
            // before any group is created.
            if (!realm.getAuthorizationModuleClassName().equals(InternalAuthorizationModule.class.getName())) {
                throw new RuntimeException("You can only add Internal Security Authorization Realms to groups");
            }
            
            group = SecurityConfiguration.getGroupFactory().createGroup(realm, name);
        }
        else {
            group.setName(name);
        }

        // Each id in the array is resolved through UserParam and added; nothing is removed. If an
        // id fails to resolve partway through, the users before it have already been passed to
        // addUser.
        if (userIds != null) {
            for (int i = 0; i < userIds.length(); i++) {
                group.addUser(new UserParam(userIds.getString(i)).getValue());
            }
        }
        
        return group;
    }

    @DELETE
    @Path("/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteGroup(@PathParam("group") GroupParam groupParam) throws Exception {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (com.torrotix.security.SecurityException e) {
            // The audit entry gets the unresolved groupParam because permission is checked before
            // the group is read from it.
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", Group.class, groupParam);
            throw e;
        }
        Group group = groupParam.getValue();
        SecurityConfiguration.getGroupFactory().deleteGroup(group);
        return Response.ok().build();
    }
    
    @GET
    @Path("/{group}/members")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getGroupMembers(@PathParam("group") GroupParam groupParam) throws Exception {
        Group group = groupParam.getValue();
        // Members are rendered by UserResource, so each entry has the same shape as the user
        // endpoints produce.
        return new UserResource().toJSON(group.getUsers());
    }
    
    @PUT
    @Path("/{group}/members/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addGroupMember(
            @PathParam("group") GroupParam groupParam, @PathParam("user") UserParam userParam) {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (com.torrotix.security.SecurityException e) {
            // The audit entry records SecurityUser as the entity type, with both the user and
            // group params, because the change is to a user's membership.
            SecurityAuditHelper.saveAddUserToGroupAuditEntry("Failure", SecurityUser.class,
                    userParam, groupParam);
            throw e;
        }
        Group group = groupParam.getValue();
        SecurityUser user = userParam.getValue();
        // The membership change is made directly on the group object; this method performs no
        // separate save call.
        group.addUser(user);
        return Response.ok().build();
    }
    
    @DELETE
    @Path("/{group}/members/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeGroupMember(
            @PathParam("group") GroupParam groupParam, @PathParam("user") UserParam userParam)
                    throws JSONException {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (com.torrotix.security.SecurityException e) {
            SecurityAuditHelper.saveRemoveUserFromGroupAuditEntry("Failure", SecurityUser.class,
                    userParam, groupParam);
            throw e;
        }
        Group group = groupParam.getValue();
        SecurityUser user = userParam.getValue();
        // Mirrors addGroupMember: the permission check and the failure audit happen before either
        // param is resolved.
        group.removeUser(user);
        return Response.ok().build();
    }

}
