/*
 * Exposes roles over JAX-RS under the "role" path: list, read, create, update and delete, plus a
 * nested actionMappings collection that links a role to actions, each optionally tied to a
 * resource role. Path values are resolved to domain objects by RoleParam, ResourceRoleParam and
 * ActionParam, and an unknown value ends the request with the error response those classes build.
 * Request bodies are JSON strings that are parsed here and applied to the Role through its own
 * setters and mapping methods. The JSON for a single role combines getBasicJSON and
 * getExtendedJSON, and the extended part reuses the same mapping list that the actionMappings
 * endpoint returns.
 */
package com.torrotix.security.rest.role;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.action.ActionParam;
import com.torrotix.security.rest.action.ActionResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("role")
public class RoleResource
extends AbstractResource<Role> {

    /**
     * Injected per request by JAX-RS and handed to the table filter in getRoles, so that the
     * filter can read the request's query.
     */
    @Context
    UriInfo uriInfo;
    
    @Override
    protected JSONObject getBasicJSON(Role target)
            throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        
        // Asks the security configuration by role id, so the client learns whether a delete is
        // allowed before it tries one.
        result.put("isDeletable", SecurityConfiguration.getInstance().isDeletable(target.getId()));
        
        return result;
    }
    
    @Override
    protected JSONObject getExtendedJSON(Role target)
            throws Exception {
        JSONObject result = new JSONObject();
        
        // Wraps the role in a RoleParam only to reuse the actionMappings endpoint method; no
        // string lookup happens on this path.
        result.put("actionMappings", getRoleActionMappings(new RoleParam(target)));
        
        return result;
    }
    
    @GET
    public Response getRoles(@Context HttpServletRequest request) 
    throws Exception {
        WebextTableFilter<Role> filter = new WebextTableFilter<Role>(uriInfo, request, Role.class);
        
        // Falls back to sorting by name when the client asked for no order, so list output has a
        // stable order.
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    @GET
    @Path("/{role}")
    public JSONObject getRole(@PathParam("role") RoleParam roleParam) 
    throws Exception {
        return toJSON(roleParam.getValue(), JSONOutputType.ALL);
    }
    
    @DELETE
    @Path("/{role}")
    public Response deleteRole(@PathParam("role") RoleParam roleParam) 
    throws Exception {
        Role role = roleParam.getValue();
        
        // The role was already resolved from the path, so an unknown id or name fails before this
        // delete is reached.
        SecurityConfiguration.getRoleFactory().deleteRole(role);
        
        return Response.ok().build();
    }
    
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createRole(String input) 
    throws Exception {
        
        // A body that is not valid JSON throws here, before any role is created.
        JSONObject submittedJson = new JSONObject(input);
        
        // Passing null selects the create branch, in which the role factory builds a new role from
        // the submitted name.
        Role role = saveOrCreateFromJson(null, submittedJson);
        
        return toJSON(role);
    }
    
    @PUT
    @Path("/{role}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateRole(@PathParam("role") RoleParam roleParam, String input) 
    throws Exception {
        // The permission check runs before the body is parsed or the role is touched, so a refused
        // user changes nothing.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        JSONObject submittedJson = new JSONObject(input);
        
        Role role = roleParam.getValue();
        
        saveOrCreateFromJson(role, submittedJson);
        
        return toJSON(role);
    }
    
    private Role saveOrCreateFromJson(Role role, JSONObject submittedJson) 
    throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        
        // A null role means a create request: the factory makes the role from the name. Otherwise
        // the existing role is renamed in place.
        if (role == null) {
            role = SecurityConfiguration.getRoleFactory().createRole(name);
        }
        else {
            role.setName(name);
        }
        // The description is applied in both branches, so every create or update sets it from the
        // submitted JSON.
        role.setDescription(description);
        
        return role;
    }
    
    @GET
    @Path("/{role}/actionMappings")
    public JSONArray getRoleActionMappings(@PathParam("role") RoleParam roleParam) 
    throws Exception {
        Role role = roleParam.getValue();
        
        JSONArray result = new JSONArray();
        
        // Builds one object per mapping, nesting the action's JSON and the resource role's JSON as
        // produced by their own resources.
        for (RoleAction roleAction : role.getActions()) {
            JSONObject actionJson = new JSONObject();
            actionJson.put("action", new ActionResource().toJSON(roleAction.getAction()));
            actionJson.put("resourceRole", new ResourceRoleResource().toJSON(roleAction.getResourceRole()));
            
            result.put(actionJson);
        }
        
        return result;
    }
    
    @POST
    @Path("/{role}/actionMappings")
    public Response addActionMapping(@PathParam("role") RoleParam roleParam, String input) 
    throws Exception {
        Role role = roleParam.getValue();
        
        JSONObject submittedJson = new JSONObject(input);
        
        // The resource role is optional; when it is absent the mapping is added with a null
        // resource role.
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        SecurityResourceRole resourceRole = null;
        if (resourceRoleString !=null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }
        
        JSONArray actionStrings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "actions");
        String actionString = JSONUtilities.getStringFromJsonObject(submittedJson, "action");
        String resourceTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceType");
        
        // A non-null "actions" array takes precedence and the single "action" field is then
        // ignored. For example, {"actions":["a","b"],"resourceType":"t"} resolves both "a" and "b"
        // against resource type "t".
        if (actionStrings != null) {
            addManyActions(role, actionStrings, resourceRole, resourceTypeString);
        }
        else {
            Action action = (new ActionParam(actionString, resourceTypeString)).getValue();
            addAction(role, action, resourceRole);
        }
        
        return Response.ok().build();
    }
    
    private void addAction(Role role, Action action, SecurityResourceRole resourceRole) {
        // Adds the mapping only when the role does not already hold this action for this resource
        // role, so repeating a request adds no duplicate.
        if (!role.hasAction(action, resourceRole)) {
            role.addAction(action, resourceRole);
        }
    }
    
    private void addManyActions(Role role, JSONArray actionNames, SecurityResourceRole resourceRole, String resourceTypeString) 
    throws WebApplicationException, JSONException {
        for (int i = 0; i < actionNames.length(); i++) {
            // Each array element is cast to String and resolved against the same resource type. A
            // name that does not resolve throws partway through, and any actions already added by
            // earlier iterations stay added.
            Action action = (new ActionParam((String) actionNames.get(i), resourceTypeString)).getValue();
            addAction(role, action, resourceRole);
        }
    }
    
    @DELETE
    @Path("/{role}/actionMappings")
    public Response removeActionMapping(@PathParam("role") RoleParam roleParam, String input) 
    throws Exception {
        Role role = roleParam.getValue();
        
        JSONObject submittedJson = new JSONObject(input);
        
        // Reads the body the same way as addActionMapping, so the same JSON shape both adds and
        // removes mappings.
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        SecurityResourceRole resourceRole = null;
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }
        
        JSONArray actionStrings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "actions");
        String actionString = JSONUtilities.getStringFromJsonObject(submittedJson, "action");
        String resourceTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceType");
        
        if (actionStrings != null) {
            removeManyActions(role, actionStrings, resourceRole, resourceTypeString);
        }
        else {
            Action action = (new ActionParam(actionString, resourceTypeString)).getValue();
            removeAction(role, action, resourceRole);
        }
        
        return Response.ok().build();
    }
    
    private void removeAction(Role role, Action action, SecurityResourceRole resourceRole) {
        // Removing a mapping the role does not hold is skipped, so the request still returns OK.
        if (role.hasAction(action, resourceRole)) {
            role.removeAction(action, resourceRole);
        }
    }
    
    private void removeManyActions(Role role, JSONArray actionNames, SecurityResourceRole resourceRole, String resourceTypeString) 
    throws WebApplicationException, JSONException {
        for (int i = 0; i < actionNames.length(); i++) {
            // Uses getString rather than a cast. As with adding, a failure on a later name leaves
            // the earlier removals in place.
            Action action = (new ActionParam(actionNames.getString(i), resourceTypeString)).getValue();
            removeAction(role, action, resourceRole);
        }
    }
}
