package com.torrotix.security.rest.resourcerole;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.rest.resourcetype.ResourceTypeParam;
import com.torrotix.security.rest.resourcetype.ResourceTypeResource;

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
import org.codehaus.jettison.json.JSONObject;

@Path("resourceRole")
public class ResourceRoleResource extends AbstractResource<SecurityResourceRole> {
    
    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(SecurityResourceRole target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("resourceType", new ResourceTypeResource().toJSON(target.getResourceType()));
        return result;
    }
    
    @GET
    public Response getResourceRoles(@Context HttpServletRequest request) throws Exception {
        WebextTableFilter<SecurityResourceRole> filter = new
                WebextTableFilter<SecurityResourceRole>(uriInfo, request, SecurityResourceRole.class);
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Get a json array of all existing resource roles for the system.
     * @deprecated try to use the #getResourceRoles(HttpServletRequest request) and its return value 
     * @return jsonArray of resource roles result if successful
     */
    @Deprecated
    public JSONArray getResourceRoles() throws Exception {
        return toJSON(SecurityConfiguration.getResourceRoleFactory().getAllResourceRoles());
    }
    
    @GET
    @Path("/{resourceRole}")
    public JSONObject getResourceRole(@PathParam("resourceRole") ResourceRoleParam resourceRoleParam)
    throws Exception {
        return toJSON(resourceRoleParam.getValue());
    }

    /**
     * Delete a resource role
     * 
     * @param resourceRoleParam
     *            a SecurityResourceRole as referred by "resourceRole" in the url path
     * @return Response object as "OK" if resource role is deleted successfully
     */
    @DELETE
    @Path("/{resourceRole}")
    public Response deleteRole(@PathParam("resourceRole") ResourceRoleParam resourceRoleParam)
    throws Exception {
        SecurityResourceRole resourceRole = resourceRoleParam.getValue();
        
        SecurityConfiguration.getResourceRoleFactory().deleteResourceRole(resourceRole);
        
        return Response.ok().build();
    }

    /**
     * Add a new resource role to the system.
     * 
     * @param input
     *            a json object containing the new resource role info
     * @return a json object of the created resource role
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createResourceRole(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        SecurityResourceRole resourceRole = saveOrCreateFromJson(null, submittedJson);
        return toJSON(resourceRole);
    }

    /**
     * Updates a resource role.
     * 
     * @param input
     *            a json object containing the updated resource role info
     * @return a json object of the updated resource role
     */
    @PUT
    @Path("/{resourceRole}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateResourceRole(@PathParam("resourceRole") ResourceRoleParam resourceRoleParam,
            String input) throws Exception {

        new SecurityHelper().assertCurrentUserCanManageSecurity();

        JSONObject submittedJson = new JSONObject(input);
        SecurityResourceRole resourceRole = resourceRoleParam.getValue();
        saveOrCreateFromJson(resourceRole, submittedJson);
        return toJSON(resourceRole);
    }
    
    private SecurityResourceRole saveOrCreateFromJson(SecurityResourceRole resourceRole,
            JSONObject submittedJson) throws Exception {
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        
        if (resourceRole == null) {
            String resourceTypeString = JSONUtilities.getStringFromJsonObject(submittedJson,
                    "resourceType");
            SecurityResourceType resourceType = new ResourceTypeParam(resourceTypeString).getValue();
            
            resourceRole = SecurityConfiguration.getResourceRoleFactory().createResourceRole(resourceType, name);
        }
        else {
            resourceRole.setName(name);
        }
        
        resourceRole.setDescription(description);
        
        return resourceRole;
    }
}
