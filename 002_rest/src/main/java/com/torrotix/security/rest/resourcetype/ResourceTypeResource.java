package com.torrotix.security.rest.resourcetype;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.rest.action.ActionResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("resourceType")
public class ResourceTypeResource extends AbstractResource<SecurityResourceType> {

    @Context
    UriInfo uriInfo;
    
    @Override
    protected JSONObject getBasicJSON(SecurityResourceType target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        return result;
    }
    
    @Override
    protected JSONObject getExtendedJSON(SecurityResourceType target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("actions", new ActionResource().toJSON(target.getActions()));
        return result;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllResourceTypes(@Context HttpServletRequest request) throws Exception {
        WebextTableFilter<SecurityResourceType> filter = new
                WebextTableFilter<SecurityResourceType>(uriInfo, request, SecurityResourceType.class);
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * Get a json array of all existing resource types in the system.
     * @deprecated try to use the #getAllResourceTypes(HttpServletRequest request) and its return value 
     * @return jsonArray of resource type result if successful
     */
    @Deprecated
    public JSONArray getAllResourceTypes() throws Exception {
        return toJSON(SecurityConfiguration.getResourceTypeFactory().getAllResourceTypes());
    }
    
    @GET
    @Path("/{resourceType}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceType(@PathParam("resourceType") ResourceTypeParam resourceTypeParam)
    throws Exception {
        return toJSON(resourceTypeParam.getValue());
    }
    
    /**
     * Retrieve the list of actions available on this resource type.
     * 
     * @param resourceTypeParam
     *            a SecurityResourceType object as referred by "resourceType" in the url path
     * @return JSONArray containing all actions for the resource type if successful
     */
    @GET
    @Path("/{resourceType}/actions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceTypeActions(@PathParam("resourceType") ResourceTypeParam resourceTypeParam)
    throws Exception {
        SecurityResourceType resourceType = resourceTypeParam.getValue();
        return new ActionResource().toJSON(resourceType.getActions());
    }
    
    /**
     * Get a list of resource roles associated with this resource type.
     * 
     * @param resourceTypeParam
     *            a SecurityResourceType object as referred by "resourceType" in the url path
     * @return JSONArray containing all resource roles for the resource type if successful
     */
    @GET
    @Path("/{resourceType}/resourceRoles")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceTypeResourceRoles(@PathParam("resourceType") ResourceTypeParam resourceTypeParam)
    throws Exception {
        SecurityResourceType resourceType = resourceTypeParam.getValue();
        return new ResourceRoleResource().toJSON(
                SecurityConfiguration.getResourceRoleFactory().getAllResourceRolesForResourceType(resourceType));
    }
}
