/*
 * Serves security resources over REST under the "resource" path. A resource renders as JSON with
 * its id and name, and one endpoint lists the team mappings of the resource named in the path,
 * which arrives as a ResourceParam already resolved to the resource. Each kept mapping becomes one
 * flat JSON entry of role, team and resource type.
 */
package com.torrotix.security.rest.resource;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("resource")
public class ResourceResource extends AbstractResource<SecurityResource> {
    
    /**
     * The basic form carries just id and name.
     */
    @Override
    protected JSONObject getBasicJSON(SecurityResource target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        return result;
    }
    
    @GET
    @Path("/{resource}/teamMappings")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceTeamMappings(@PathParam("resource") ResourceParam resourceParam)
    throws JSONException {
        SecurityResource resource = resourceParam.getValue();
        JSONArray result = new JSONArray();
        
        List<ResourceForTeam> teamMappings =
                SecurityConfiguration.getResourceFactory().getResourceTeamMappings(resource);
        for (ResourceForTeam mapping : teamMappings) {
            // Filter out the entry for the SYSTEM team
            if (!mapping.getTeamSpace().getId().equals(SecurityConfiguration.getInstance().getSystemTeamId())) {
                JSONObject entry = new JSONObject();
                // A mapping without a role yields an entry with no resourceRoleId or
                // resourceRoleLabel keys, so clients must treat both as optional.
                if (mapping.getResourceRole() != null) {
                    entry.put("resourceRoleId", mapping.getResourceRole().getId());
                    entry.put("resourceRoleLabel", mapping.getResourceRole().getName());
                }
                if (mapping.getTeamSpace() != null) {
                    entry.put("teamId", mapping.getTeamSpace().getId());
                    entry.put("teamLabel", mapping.getTeamSpace().getName());
                }
                
                // The type keys are written for every kept entry, read from the mapping's own
                // resource.
                SecurityResourceType resourceType = mapping.getResource().getResourceType();
                entry.put("resourceTypeId", resourceType.getId());
                entry.put("resourceTypeName", resourceType.getName());
                
                // Entries keep the factory's order; for example, three mappings of which one
                // belongs to the system team give a two-entry array.
                result.put(entry);
            }
        }
        
        return result;
    }
}
