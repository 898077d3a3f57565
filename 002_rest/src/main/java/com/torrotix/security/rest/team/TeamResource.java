/*
 * Serves team spaces over JAX-RS under the path "team": it lists them through a table filter,
 * creates, reads, updates and deletes them, and manages their user and group role mappings and
 * their resource mappings. Request bodies are parsed as JSON, and each string reference in them is
 * resolved to a domain object through a Param class's getValue before the TeamSpace is changed.
 * Responses are built from the toJSON methods of the user, group, role, resource and resource-role
 * resource classes. Create and update both go through saveOrCreateFromJson, which can replace a
 * team's whole set of role mappings at once.
 */
package com.torrotix.security.rest.team;

import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.rest.group.GroupParam;
import com.torrotix.security.rest.group.GroupResource;
import com.torrotix.security.rest.resource.ResourceParam;
import com.torrotix.security.rest.resource.ResourceResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.role.RoleResource;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * The toJSON and toResponse calls throughout are inherited from AbstractResource; this class
 * supplies the basic and extended JSON for a single team.
 */
@Path("team")
public class TeamResource 
extends AbstractResource<TeamSpace> {

    /**
     * Injected by JAX-RS and handed, together with the servlet request, to the WebextTableFilter
     * that getTeams builds.
     */
    @Context
    UriInfo uriInfo;
    
    @Override
    protected JSONObject getBasicJSON(TeamSpace target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        // isDeletable is looked up in the SecurityConfiguration singleton by team id, so clients
        // can see whether a delete is permitted before they try one.
        result.put("isDeletable", SecurityConfiguration.getInstance().isDeletable(target.getId()));
        return result;
    }
    
    @Override
    protected JSONObject getExtendedJSON(TeamSpace target) throws Exception {
        JSONObject result = new JSONObject();
        // Wraps the team in a TeamParam so it can reuse the roleMappings endpoint method, which
        // gives the same array shape as GET /{team}/roleMappings.
        result.put("roleMappings", getTeamSpaceRoleMappings(new TeamParam(target)));
        return result;
    }
    
/*
 * Gets the list of teams satisfying the table filter of the request (GET
 * request), ordered by name unless another order field is given.
 *
 * A "username" filter limits the result to the teams in which that user
 * holds a role, either directly or through one of the user's groups.
 */
    @GET
    public Response getTeams(
        @Context
        HttpServletRequest request
    ) 
    throws Exception {
        WebextTableFilter<TeamSpace> filter = 
            new WebextTableFilter<TeamSpace>(uriInfo, request, TeamSpace.class);
        // Defaults the sort to the team name when the request names no order field.
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        
        Criteria criteria = filter.createCriteria();
        
        QueryFilter.Filter usernameFilter = filter.getFilter("username");
        if (usernameFilter != null) {
            // The username value is answered by the two subqueries below rather than as an
            // ordinary filter, so it is taken off the table filter here.
            filter.removeFilter("username");
            
            // Only the first value of the username filter is used, and it is cast to String.
            String username = (String) usernameFilter.getValues().get(0);
            
            // users defined in ...RoleForTeam
            DetachedCriteria userCriteria = DetachedCriteria.forClass(UserRoleForTeam.class);
            // Subquery of the ids of teams where a user with this name, compared
            // case-insensitively, holds a role directly.
            userCriteria.createCriteria("user")
                    .add(Restrictions.eq("name", username).ignoreCase());
            userCriteria.setProjection(Projections.property("teamSpace.id"));
            
            // users defined as groups in ...RoleForTeam
            DetachedCriteria groupCriteria = DetachedCriteria.forClass(GroupRoleForTeam.class);
            // Subquery of the ids of teams where a group holds a role and this user, matched
            // case-insensitively through the alias "user" on the group's users, is a member of
            // that group.
            groupCriteria.createCriteria("group")
            .createCriteria("users", "user")
                .add(Restrictions.eq("user.name", username).ignoreCase());
            groupCriteria.setProjection(Projections.property("teamSpace.id"));
            
            // Either path is enough. For example, if alice has a direct role in team A and belongs
            // to a group with a role in team B, both A and B are returned.
            criteria.add(Restrictions.or(
                Subqueries.propertyIn("id", userCriteria),
                Subqueries.propertyIn("id", groupCriteria)));
        }
        
        // The criteria, including any username restriction, are run by the filter and rendered in
        // the output types the request asked for.
        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }
    
    @Deprecated
    public JSONArray getTeams() throws Exception {
        // Returns every team from the team factory, with no table filter, no ordering and no
        // username restriction; it carries no HTTP annotation.
        return toJSON(SecurityConfiguration.getTeamFactory().getAllTeams());
    }

    @GET @Path("/{team}")
    public JSONObject getTeam(@PathParam("team") TeamParam teamParam) 
    throws Exception {
        // Asks for JSONOutputType.ALL, whereas create and update return toJSON(team) with the
        // default output type.
        return toJSON(teamParam.getValue(), JSONOutputType.ALL); 
    }
    
    @DELETE @Path("/{team}")
    public Response deleteTeam(@PathParam("team") TeamParam teamParam)
    throws Exception {
        TeamSpace team = teamParam.getValue();
        // Deletion is handed to the team factory; the 200 response has no body.
        SecurityConfiguration.getTeamFactory().deleteTeam(team);
        return Response.ok().build();
    }
    
    @POST @Produces("application/json")
    public JSONObject createTeam(String input) throws Exception {
        // A malformed body makes the JSONObject constructor throw, and the exception is thrown on
        // out of the method.
        JSONObject submittedJson = new JSONObject(input);
        // A null team tells saveOrCreateFromJson to create a new team with the submitted name.
        TeamSpace team = saveOrCreateFromJson(null, submittedJson);
        return toJSON(team);
    }

    @PUT @Path("/{team}") @Produces("application/json")
    public JSONObject updateTeam(
        @PathParam("team")
        TeamParam teamParam,
        String input) 
    throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        TeamSpace team = teamParam.getValue();
        // The team resolved from the path is changed in place, so the same instance is returned as
        // JSON.
        saveOrCreateFromJson(team, submittedJson);
        return toJSON(team);
    }
    
    private TeamSpace saveOrCreateFromJson(TeamSpace team, JSONObject submittedJson) 
    throws Exception {
        // Name and description are whatever getStringFromJsonObject returns for those keys, and
        // they are applied as read, with no check.
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        if (team == null) {
            // New teams are created by the factory with the name; existing ones are only renamed.
            team = SecurityConfiguration.getTeamFactory().createTeam(name);
        }
        else {
            team.setName(name);
        }
        // The description is set in both branches, so an update that leaves out "description"
        // applies whatever value the lookup returned for the missing key.
        team.setDescription(description);
        
        JSONArray roleMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "roleMappings");
        // Role mappings change only when the key is present. An empty array then removes every
        // mapping, because nothing matches in the removal pass.
        if (roleMappings != null) {
            // Removal runs first against the team's current mappings, then the listed ones are
            // added. For example, current {alice:admin, devs:viewer} with submitted [alice:admin,
            // bob:viewer] removes devs:viewer, keeps alice:admin and adds bob:viewer.
            removeUsersGroupsFromTeam(team, roleMappings);
            addUsersGroupsToTeam(team, roleMappings);
        }
        return team;
    }
    
    @GET @Path("/{team}/roleMappings")
    public JSONArray getTeamSpaceRoleMappings(
        @PathParam("team")
        TeamParam teamParam
    ) 
    throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONArray result = new JSONArray();
        // User mappings are emitted first, each as an object with "user" and "role".
        for (UserRoleForTeam userRole : team.getUserRoles()) {
            JSONObject roleJson = new JSONObject();
            roleJson.put("user", new UserResource().toJSON(userRole.getUser()));
            roleJson.put("role", new RoleResource().toJSON(userRole.getRole()));
            result.put(roleJson);
        }
        // Group mappings follow, each object having "group" instead of "user".
        for (GroupRoleForTeam groupRole : team.getGroupRoles()) {
            JSONObject roleJson = new JSONObject();
            roleJson.put("group", new GroupResource().toJSON(groupRole.getGroup()));
            roleJson.put("role", new RoleResource().toJSON(groupRole.getRole()));
            result.put(roleJson);
        }
        return result;
        
    }
    
    @POST @Path("/{team}/roleMappings")
    public Response addRoleMapping(
        @PathParam("team")
        TeamParam teamParam,
        String input) 
    throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        
        String roleString = JSONUtilities.getStringFromJsonObject(submittedJson, "role");
        // The role is resolved before the user or group is checked, so a bad role string fails
        // even when no member is given.
        Role role = new RoleParam(roleString).getValue();
        
        String userString = JSONUtilities.getStringFromJsonObject(submittedJson, "user");
        String groupString = JSONUtilities.getStringFromJsonObject(submittedJson, "group");
        
        // A user takes precedence when both "user" and "group" are present. With neither, nothing
        // changes and 200 is still returned.
        if (userString != null) {
            SecurityUser user = new UserParam(userString).getValue();
            team.addUserToRole(user, role);
        }
        else if (groupString != null) {
            Group group = new GroupParam(groupString).getValue();
            team.addGroupToRole(group, role);
        }
        return Response.ok().build();
    }
    
    @DELETE @Path("/{team}/roleMappings")
    public Response removeRoleMapping(
        @PathParam("team")
        TeamParam teamParam,
        String input) 
    throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        
        String roleString = JSONUtilities.getStringFromJsonObject(submittedJson, "role");
        Role role = new RoleParam(roleString).getValue();
        
        String userString = JSONUtilities.getStringFromJsonObject(submittedJson, "user");
        String groupString = JSONUtilities.getStringFromJsonObject(submittedJson, "group");
        
        // Same precedence as adding: "user" wins over "group", and a body with neither succeeds
        // without removing anything.
        if (userString != null) {
            SecurityUser user = new UserParam(userString).getValue();
            team.removeUserFromRole(user, role);
        }
        else if (groupString != null) {
            Group group = new GroupParam(groupString).getValue();
            team.removeGroupFromRole(group, role);
        }
        return Response.ok().build();
    }
    
    @GET @Path("/{team}/roleMappings/{role}/validMembers")
    public JSONArray getValidRoleMemberList(
        @PathParam("team")
        TeamParam teamParam, 
        @PathParam("role")
        RoleParam roleParam) 
    throws Exception {
        TeamSpace team = teamParam.getValue();
        Role role = roleParam.getValue();
        
        List<JSONObject> resultList = new ArrayList<JSONObject>();
        
        // The members already in this role for this team, used below to exclude candidates.
        List<SecurityUser> existingUsers = team.getUsersInRole(role);
        List<Group> existingGroups = team.getGroupsInRole(role);
        
        List<SecurityUser> allUsers = SecurityConfiguration.getUserFactory().getAllUsers();
        List<Group> allGroups = SecurityConfiguration.getGroupFactory().getAllGroups();
        
        // Every user not already holding the role becomes a candidate, tagged with type "user";
        // contains relies on SecurityUser equality.
        for (SecurityUser user : allUsers) {
            if (!existingUsers.contains(user)) {
                JSONObject resultObject = new UserResource().toJSON(user);
                resultObject.put("type", "user");
                resultList.add(resultObject);
            }
        }
        // Groups are filtered the same way and tagged with type "group", so the client can tell
        // the two kinds apart in one list.
        for (Group group : allGroups) {
            if (!existingGroups.contains(group)) {
                JSONObject resultObject = new GroupResource().toJSON(group);
                resultObject.put("type", "group");
                resultList.add(resultObject);
            }
        }
        // Users and groups are sorted together by their "name" field. For example, users alice and
        // zed with group devs give alice, devs, zed.
        Collections.sort(resultList, new JSONUtilities.JSONObjectStringComparator("name"));
        
        JSONArray result = new JSONArray();
        for (JSONObject resultObject : resultList) {
            result.put(resultObject);
        }
        
        return result;
    }
    
    @GET @Path("/{team}/resourceMappings") 
    public JSONArray getTeamSpaceResourceMappings(
        @PathParam("team")
        TeamParam teamParam
    ) 
    throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONArray result = new JSONArray();
        // One entry is produced per ResourceForTeam, so a resource mapped with two resource roles
        // appears twice.
        List<ResourceForTeam> teamResources = 
            SecurityConfiguration.getResourceFactory().getAllResourcesForTeam(team);
        for (ResourceForTeam teamResource : teamResources) {
            JSONObject mappingJson = new JSONObject();
            mappingJson.put("resource", 
                new ResourceResource().toJSON(teamResource.getResource()));
            mappingJson.put("resourceRole", 
                new ResourceRoleResource().toJSON(teamResource.getResourceRole()));
            result.put(mappingJson);
        }
        return result;
    }
    
    @GET @Path("/{team}/resourceMappings/{type}") 
    public JSONArray getTeamSpaceResourceMappingsForType(
        @PathParam("team")
        TeamParam teamParam, 
        @PathParam("type")
        String type)
    throws Exception {
        JSONArray result = new JSONArray();
        TeamSpace team = teamParam.getValue();
        // The type is looked up by name from the path, and only active resources of that type
        // mapped to the team are fetched.
        SecurityResourceType resourceType = 
            SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);
        List<ResourceForTeam> teamResources = 
            SecurityConfiguration.getResourceFactory().
                getAllActiveResourcesForTeamByResourceType(team, resourceType);
        // Groups the mappings by resource id. For example, (R1,read), (R1,write) and (R2,read)
        // become R1→[read, write] and R2→[read].
        Map<String, List<SecurityResourceRole>> roleMapping = getResourceRoleMapForTeamSpaceMappings(
            team, resourceType, teamResources);
        // Each resource is listed once, in the order it was first seen in the mappings.
        List<SecurityResource> resources = getResourceListForTeamSpaceMappings(teamResources);
        for (SecurityResource resource : resources) {
            JSONObject mappingJson = new JSONObject();
            mappingJson.put("resource", 
                new ResourceResource().toJSON(resource));
            JSONArray resourceRoles = new JSONArray();
            // The map lookup always finds an entry, because the resources and the map come from
            // the same mapping list.
            for (SecurityResourceRole resourceRole : roleMapping.get(resource.getId())) {
                resourceRoles.put(
                    new ResourceRoleResource().toJSON(resourceRole));
            }
            mappingJson.put("resourceRoles", resourceRoles);
            result.put(mappingJson);
        }
        return result;
    }
    
    public List<String> getResourceIdListForTeamSpaceMappings(
        List<ResourceForTeam> teamResources
    ) {
        // Collects distinct resource ids in first-seen order; each contains check is a linear scan
        // of the result.
        List<String> result = new ArrayList<String>();
        
        for (ResourceForTeam teamResource : teamResources) {
            if (!result.contains(teamResource.getResource().getId())) {
                result.add(teamResource.getResource().getId());
            }
        }
        return result;
    }
    
    public List<SecurityResource> getResourceListForTeamSpaceMappings(
        List<ResourceForTeam> teamResources
    ) {
        // Distinct resources in first-seen order, with duplicates found by SecurityResource
        // equality.
        List<SecurityResource> result = new ArrayList<SecurityResource>();
        
        for (ResourceForTeam teamResource : teamResources) {
            if (!result.contains(teamResource.getResource())) {
                result.add(teamResource.getResource());
            }
        }
        return result;
    }
    
    public Map<String,List<SecurityResourceRole>> 
    getResourceRoleMapForTeamSpaceMappings(
        TeamSpace team,
        SecurityResourceType type,
        List<ResourceForTeam> teamResources
    ) {
        Map<String, List<SecurityResourceRole>> result = new HashMap<String, List<SecurityResourceRole>>();
        
        for (ResourceForTeam teamResource : teamResources) {
            String resourceId = teamResource.getResource().getId();
            SecurityResourceRole resourceRole = teamResource.getResourceRole();
            List<SecurityResourceRole> entry;
            // Reuses the list for a resource id already seen, otherwise starts a new one.
            if (result.containsKey(resourceId)) {
                entry = result.get(resourceId);
            }
            else {
                entry = new ArrayList<SecurityResourceRole>(); 
            }
            
            entry.add(resourceRole);
            // Storing the list again is needed only for a new key; for an existing one it puts
            // back the same list.
            result.put(resourceId, entry);
        }
        return result;
    }
    
    @POST @Path("/{team}/resourceMappings")
    public Response addResourceMapping (
        @PathParam("team")
        TeamParam teamParam,
        String input
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        
        String resourceString = 
            JSONUtilities.getStringFromJsonObject(submittedJson, "resource");
        SecurityResource resource = new ResourceParam(resourceString).getValue();
        
        String resourceRoleString = 
            JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        // The resource role is optional, and a null role is passed on when the body has none.
        SecurityResourceRole resourceRole = null;
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }
        // Note the argument order: the resource role comes first, then the resource.
        team.addResource(resourceRole, resource);
        return Response.ok().build();
    }
    
    @PUT @Path("/{team}/batchResourceMappings")
    public Response addResourceMappings (
        @PathParam("team")
        TeamParam teamParam,
        String input
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        
        // "resources" is an array of resource reference strings, all mapped with the one shared
        // resource role.
        JSONArray resources =
            JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resources");
        
        String resourceRoleString = 
            JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        SecurityResourceRole resourceRole = null;
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }
        
        // Each string is resolved just before its resource is added, so a failure part-way stops
        // the loop after the earlier additions have been applied to the team.
        for (int index = 0; index < resources.length(); index++) {
            String resourceString = resources.getString(index);
            SecurityResource resource = new ResourceParam(resourceString).getValue();
            team.addResource(resourceRole, resource);
        }
        return Response.ok().build();
    }
    
    @DELETE @Path("/{team}/resourceMappings")
    public Response removeResourceMapping(
        @PathParam("team")
        TeamParam teamParam,
        String input
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        
        String resourceString = 
            JSONUtilities.getStringFromJsonObject(submittedJson, "resource");
        SecurityResource resource = new ResourceParam(resourceString).getValue();
        
        String resourceRoleString = 
            JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        // As when adding, a missing resourceRole passes null to removeResource.
        SecurityResourceRole resourceRole = null;
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }
        team.removeResource(resourceRole, resource);
        return Response.ok().build();
    }
    
    @DELETE @Path("/{team}/batchResourceMappings")
    public Response removeResourceMappings(
        @PathParam("team")
        TeamParam teamParam,
        String input
    ) throws Exception {
        TeamSpace team = teamParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        
        JSONArray resources =
            JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resources");
        
        String resourceRoleString = 
            JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        SecurityResourceRole resourceRole = null;
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }
        
        // Mirrors the batch add: every listed resource is removed with the one shared role, one at
        // a time in array order.
        for (int index = 0; index < resources.length(); index++) {
            String resourceString = resources.getString(index);
            SecurityResource resource = new ResourceParam(resourceString).getValue();
            team.removeResource(resourceRole, resource);
        }
        return Response.ok().build();
    }
    
    @GET @Path("/{team}/unmappedResources/{type}")
    public JSONArray getTeamUnmappedResources(
        @PathParam("team") TeamParam teamParam,
        @PathParam("type") String type,
        @QueryParam("name") String filterString
    ) throws Exception {
        // Passes a null role to the four-argument form.
        return getTeamUnmappedResources(teamParam, type, null, filterString);
    }
    
    @GET @Path("/{team}/unmappedResources/{type}/{role}") 
    public JSONArray getTeamUnmappedResources(
        @PathParam("team")
        TeamParam teamParam,
        @PathParam("type")
        String type,
        @PathParam("role")
        ResourceRoleParam resourceRoleParam,
        @QueryParam("name") String filterString)
    throws Exception {
        JSONArray resourceJson = new JSONArray();
        TeamSpace team = teamParam.getValue();
        SecurityResourceRole role = null;
        // With no role in the path the role stays null, and it is passed to the team query as is.
        if (resourceRoleParam != null) {
            role = resourceRoleParam.getValue();
        }
        SecurityResourceType resourceType = 
            SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);
        
        // Resources this team already has mapped for this type and role; they are left out of the
        // result.
        List<SecurityResource> teamResources = new ArrayList<SecurityResource>();
        List<ResourceForTeam> teamResourceMappings = 
            team.getActiveResourcesForResourceTypeAndRole(resourceType, role);
        for (ResourceForTeam teamResource : teamResourceMappings) {
            teamResources.add(teamResource.getResource());
        }
        
        List<SecurityResource> resources;
        // With no name filter, every active resource of the type is a candidate.
        if (filterString == null) {
            resources = SecurityConfiguration.getResourceFactory().
                getAllActiveResourcesForResourceType(resourceType);
        }
        else {
            // Both replace calls are literal, not regex. Backslash-star becomes star, every star
            // becomes the SQL LIKE wildcard %, and a trailing % is added if missing. For example,
            // web*srv gives web%srv% and abc gives abc%.
            filterString = filterString.replace("\\*", "*");
            filterString = filterString.replace('*','%');
            if (!filterString.endsWith("%")) {
                filterString = filterString + "%";
            }
            resources = SecurityConfiguration.getResourceFactory().
                getActiveResourcesOfTypeWithLikeName(resourceType, filterString);
        }
        
        
        for (SecurityResource resource : resources) {
            // Exclusion uses SecurityResource equality against the team's mapped resources.
            if (!teamResources.contains(resource)) {
                resourceJson.put(new ResourceResource().toJSON(resource));
            }
        }
        return resourceJson;
    }
    
    
    
    /**
     * Removes every user role and group role of the team that is not listed
     * in the specified roles JSON.
     * 
     * @param team The team to remove roles from. 
     * @param roleMappings The JSON array specifying roles.
     * @return The modified team.
     * @throws JSONException
     */
    private TeamSpace removeUsersGroupsFromTeam(TeamSpace team, JSONArray roleMappings) 
    throws JSONException {

        // Matching existing user roles are collected first and removed only after the scan, so the
        // removal does not change getUserRoles while it is being iterated.
        ArrayList<UserRoleForTeam> userRolesToDelete = new ArrayList<UserRoleForTeam>();
        for (UserRoleForTeam userRole : team.getUserRoles()) {
            SecurityUser user = userRole.getUser();
            Role role = userRole.getRole();
            boolean found = false;
            // Each JSON entry is resolved again for every existing role, so the work grows with
            // the number of roles times the number of entries.
            for (int i = 0; i < roleMappings.length(); i++) {
                JSONObject roleMapping = roleMappings.getJSONObject(i);
                String jsonUserString = JSONUtilities.getStringFromJsonObject(roleMapping, "user");
                // Entries with no "user" are skipped in this pass; group entries are handled in
                // the second pass.
                if (jsonUserString != null) {
                    SecurityUser jsonUser = new UserParam (jsonUserString).getValue();
                    Role jsonRole = new RoleParam(JSONUtilities.getStringFromJsonObject(roleMapping, "role")).getValue();
                    // An existing mapping is kept only if some entry has both an equal user and an
                    // equal role.
                    if (user.equals(jsonUser) && role.equals(jsonRole)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                userRolesToDelete.add(userRole);
            }
        }
        for (UserRoleForTeam userRole : userRolesToDelete) {
            team.removeUserFromRole(userRole.getUser(), userRole.getRole());
        }
        
        // The same collect-then-remove scan, applied to group roles and matched on entries that
        // carry "group".
        ArrayList<GroupRoleForTeam> groupRolesToDelete = new ArrayList<GroupRoleForTeam>();
        for (GroupRoleForTeam groupRole : team.getGroupRoles()) {
            Group group = groupRole.getGroup();
            Role role = groupRole.getRole();
            boolean found = false;
            for (int i = 0; i < roleMappings.length(); i++) {
                JSONObject roleMapping = roleMappings.getJSONObject(i);
                String jsonGroupString = JSONUtilities.getStringFromJsonObject(roleMapping, "group");
                if (jsonGroupString != null) {
                    Group jsonGroup = new GroupParam(jsonGroupString).getValue();
                    Role jsonRole = new RoleParam(JSONUtilities.getStringFromJsonObject(roleMapping, "role")).getValue();
                    if (group.equals(jsonGroup) && role.equals(jsonRole)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                groupRolesToDelete.add(groupRole);
            }
        }
        for (GroupRoleForTeam groupRole : groupRolesToDelete) {
            team.removeGroupFromRole(groupRole.getGroup(), groupRole.getRole());
        }
        
        return team;
    }
    
    /**
     * For each role given in the JSON roles, ensure the team has that role for
     * the specified user/group.
     * 
     * @param team The team to add roles to.
     * @param roleMappings The JSON array specifying roles.
     * @return the modified team.
     * @throws JSONException
     */
    private TeamSpace addUsersGroupsToTeam(TeamSpace team, JSONArray roleMappings) 
    throws JSONException {
        for (int i = 0; i < roleMappings.length(); i++) {
            JSONObject roleMappingJson = roleMappings.getJSONObject(i);
            String roleString = JSONUtilities.getStringFromJsonObject(roleMappingJson, "role");
            // The role is resolved for every entry, even one with neither user nor group, so a bad
            // role string throws here.
            Role role = new RoleParam(roleString).getValue();
            String userString = JSONUtilities.getStringFromJsonObject(roleMappingJson, "user");
            String groupString = JSONUtilities.getStringFromJsonObject(roleMappingJson, "group");
            // "user" takes precedence over "group" within one entry, matching addRoleMapping.
            if (userString != null) {
                SecurityUser user = new UserParam(userString).getValue();
                // hasUserRole skips mappings the team already has, which include those kept by the
                // removal pass, so none is added twice.
                if (!team.hasUserRole(user, role)) {
                    team.addUserToRole(user, role);
                }
            }
            else if (groupString != null) {
                Group group = new GroupParam(groupString).getValue();
                // The same check for group mappings, so an entry listed twice in the array adds
                // only one mapping.
                if (!team.hasGroupRole(group, role)) {
                    team.addGroupToRole(group, role);
                }
            }
        }
        return team;
    }
    
}
