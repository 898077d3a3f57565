package com.torrotix.security.rest.team;

import static com.torrotix.security.rest.TestSupport.failure;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.params;
import static com.torrotix.security.rest.TestSupport.thrown;
import static com.torrotix.security.rest.TestSupport.withQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.role.RoleParam;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class TeamResourceTest {
    private static final TeamResource TEAMS = new TeamResource();
    private static SecurityUser admin;
    /** Ids of the fixture's objects by name. */
    private static final Map<String, String> ids = new HashMap<String, String>();

    /**
     * A clean database with users ursula and victor, group devs (victor), role Developer, resource
     * type Application with resource roles Prod and Test, and resources web1, web2 and app1.
     */
    @Before
    public void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
        inTx(admin, () -> {
            ids.put("ursula", SecurityConfiguration.getUserFactory().createUser(
                    admin.getAuthenticationRealm(), "ursula", "pw").getId());
            SecurityConfiguration.getGroupFactory().createGroup(SecurityConfiguration.getAuthorizationRealmFactory()
                    .getAuthorizationRealmByName("Internal Security"), "devs").addUser(
                            SecurityConfiguration.getUserFactory().createUser(admin.getAuthenticationRealm(), "victor", "pw"));
            ids.put("Developer", SecurityConfiguration.getRoleFactory().createRole("Developer").getId());
            SecurityResourceType type = SecurityConfiguration.getResourceTypeFactory().createResourceType("Application");
            for (String name : new String[] {"Prod", "Test"}) {
                ids.put(name, SecurityConfiguration.getResourceRoleFactory().createResourceRole(type, name).getId());
            }
            for (String name : new String[] {"web1", "web2", "app1"}) {
                ids.put(name, SecurityConfiguration.getResourceFactory().createResource(type, name).getId());
            }
            return null;
        });
    }

    /** A team made through REST, with the given role mappings ("user: 'ursula', role: 'Developer'" ...). */
    private static String team(String name, String... roleMappings) throws Exception {
        String mappings = roleMappings.length == 0 ? "" : "{" + String.join("}, {", roleMappings) + "}";
        return asAdmin(() -> TEAMS.createTeam("{name: '" + name + "', roleMappings: [" + mappings + "]}").getString("id"));
    }

    /** JSON naming a resource by id and a resource role by name. */
    private static String res(String resource, String resourceRole) {
        return "{resource: '" + ids.get(resource) + "'" + (resourceRole == null ? "" : ", resourceRole: '" + resourceRole + "'") + "}";
    }

    private static final String URSULA = "user: 'ursula', role: 'Developer'";
    private static final String DEVS = "group: 'devs', role: 'Developer'";

    /** The stored team as "name: user:role group:role resource:resourceRole ...", or null. */
    private static String stored(String id) throws Exception {
        return inTx(null, () -> {
            TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamById(id);
            if (team == null) {
                return null;
            }
            String result = team.getName() + ":";
            for (UserRoleForTeam mapping : team.getUserRoles()) {
                result += " " + mapping.getUser().getName() + ":" + mapping.getRole().getName();
            }
            for (GroupRoleForTeam mapping : team.getGroupRoles()) {
                result += " " + mapping.getGroup().getName() + ":" + mapping.getRole().getName();
            }
            for (ResourceForTeam mapping : SecurityConfiguration.getResourceFactory().getAllResourcesForTeam(team)) {
                result += " " + mapping.getResource().getName() + ":"
                        + (mapping.getResourceRole() == null ? null : mapping.getResourceRole().getName());
            }
            return result;
        });
    }

    /** The values of one field (or of field.name for an object) in the array, joined with spaces. */
    private static String names(JSONArray array, String field) throws Exception {
        String result = "";
        for (int i = 0; i < array.length(); i++) {
            Object value = array.getJSONObject(i).opt(field);
            result += " " + (value instanceof JSONObject ? ((JSONObject) value).getString("name") : value);
        }
        return result.trim();
    }

    private static TeamParam p(String idOrName) {
        return new TeamParam(idOrName);
    }

    private static <T> T asAdmin(Callable<T> work) throws Exception {
        return inTx(admin, work);
    }

    /** getTeams on a request and uriInfo answering the given query parameters. */
    private static JSONObject list(String... namesAndValues) throws Exception {
        withQuery(TEAMS, namesAndValues);
        return asAdmin(() -> (JSONObject) TEAMS.getTeams(params(namesAndValues)).getEntity());
    }

    @Test
    public void listOrdersByNameAndFiltersByUsername() throws Exception {
        team("Gamma");
        team("Beta", DEVS);
        team("Alpha", URSULA);
        JSONObject all = list();
        assertEquals(4, all.getInt("totalRecords"));
        assertEquals("Alpha Beta Gamma System Team", names(all.getJSONArray("records"), "name"));
        assertEquals("Beta", names(list("username", "VICTOR").getJSONArray("records"), "name"));
        assertEquals("System Team", names(list("username", "admin").getJSONArray("records"), "name"));
        assertEquals(0, list("username", "nobody").getInt("totalRecords"));
        JSONObject ursula = list("username", "ursula", "outputTypes", "BASIC,EXTENDED");
        assertEquals("ursula", names(ursula.getJSONArray("records").getJSONObject(0).getJSONArray("roleMappings"), "user"));
    }

    @Test
    public void createStoresTeamWithRoleMappingsAndGetGivesAllParts() throws Exception {
        JSONObject created = asAdmin(() -> TEAMS.createTeam(
                "{name: 'Delta', description: 'd', roleMappings: [{" + URSULA + "}, {" + DEVS + "}]}"));
        assertEquals("d", created.getString("description"));
        assertEquals("Delta: ursula:Developer devs:Developer", stored(created.getString("id")));

        JSONObject team = asAdmin(() -> TEAMS.getTeam(p("Delta")));
        assertEquals(created.getString("id"), team.getString("id"));
        assertEquals("ursula null", names(team.getJSONArray("roleMappings"), "user"));
        assertEquals("null devs", names(team.getJSONArray("roleMappings"), "group"));
        assertEquals("Developer Developer", names(team.getJSONArray("roleMappings"), "role"));
        assertFalse(asAdmin(() -> TEAMS.getTeam(p("System Team"))).getBoolean("isDeletable"));
    }

    @Test
    public void updateRenamesAndReplacesRoleMappings() throws Exception {
        String id = team("Epsilon", URSULA, DEVS);
        JSONObject updated = asAdmin(() -> TEAMS.updateTeam(p(id),
                "{name: 'Zeta', description: 'z', roleMappings: [{" + DEVS + "}, {user: 'admin', role: 'Developer'}]}"));
        assertEquals("Zeta", updated.getString("name"));
        assertEquals("z", updated.getString("description"));
        assertEquals("Zeta: admin:Developer devs:Developer", stored(id));
        asAdmin(() -> TEAMS.updateTeam(p(id), "{name: 'Eta'}"));
        assertEquals("Eta: admin:Developer devs:Developer", stored(id));
    }

    @Test
    public void deleteRemovesTeamAndItsMappings() throws Exception {
        String id = team("Theta", URSULA, DEVS);
        asAdmin(() -> TEAMS.addResourceMapping(p(id), res("web1", null)));
        asAdmin(() -> TEAMS.deleteTeam(p(id)));
        assertEquals(null, stored(id));
        assertEquals(Integer.valueOf(1), inTx(null, () -> SecurityConfiguration.getResourceFactory()
                .getResourceTeamMappings(SecurityConfiguration.getResourceFactory().getResourceById(ids.get("web1"))).size()));
    }

    @Test
    public void roleMappingsAreListedAddedAndRemovedAndValidMembersAreTheOthers() throws Exception {
        String id = team("Iota");
        asAdmin(() -> TEAMS.addRoleMapping(p(id), "{" + URSULA + "}"));
        asAdmin(() -> TEAMS.addRoleMapping(p(id), "{group: 'devs', role: '" + ids.get("Developer") + "'}"));
        JSONArray mappings = asAdmin(() -> TEAMS.getTeamSpaceRoleMappings(p(id)));
        assertEquals(ids.get("ursula"), mappings.getJSONObject(0).getJSONObject("user").getString("id"));
        assertEquals("null devs", names(mappings, "group"));
        assertEquals("Iota: ursula:Developer devs:Developer", stored(id));
        asAdmin(() -> TEAMS.removeRoleMapping(p(id), "{" + DEVS + "}"));
        assertEquals("Iota: ursula:Developer", stored(id));

        JSONArray members = asAdmin(() -> TEAMS.getValidRoleMemberList(p(id), new RoleParam("Developer")));
        assertEquals("admin devs victor", names(members, "name"));
        assertEquals("user group user", names(members, "type"));

        asAdmin(() -> TEAMS.removeRoleMapping(p(id), "{" + URSULA + "}"));
        assertEquals("Iota:", stored(id));
    }

    @Test
    public void resourceMappingsAreAddedListedAndRemovedOneByOneOrInBatches() throws Exception {
        String id = team("Lambda");
        asAdmin(() -> TEAMS.addResourceMapping(p(id), res("web1", "Prod")));
        asAdmin(() -> TEAMS.addResourceMapping(p(id), res("app1", null)));
        assertEquals("Lambda: app1:null web1:Prod", stored(id));
        JSONArray mappings = asAdmin(() -> TEAMS.getTeamSpaceResourceMappings(p(id)));
        assertEquals("app1 web1", names(mappings, "resource"));
        assertEquals("null Prod", names(mappings, "resourceRole"));
        asAdmin(() -> TEAMS.removeResourceMapping(p(id),
                "{resource: '" + ids.get("web1") + "', resourceRole: '" + ids.get("Prod") + "'}"));
        assertEquals("Lambda: app1:null", stored(id));

        String batch = "{resources: ['" + ids.get("web1") + "', '" + ids.get("app1") + "'], resourceRole: 'Test'}";
        asAdmin(() -> TEAMS.addResourceMappings(p(id), batch));
        assertEquals("Lambda: app1:null app1:Test web1:Test", stored(id));
        asAdmin(() -> TEAMS.removeResourceMappings(p(id), batch));
        assertEquals("Lambda: app1:null", stored(id));
    }

    @Test
    public void resourceMappingsByTypeAndUnmappedResourcesByTypeAndRole() throws Exception {
        String id = team("Mu");
        for (String mapping : new String[] {res("web2", "Prod"), res("web2", "Test"), res("web1", null)}) {
            asAdmin(() -> TEAMS.addResourceMapping(p(id), mapping));
        }
        JSONArray mappings = asAdmin(() -> TEAMS.getTeamSpaceResourceMappingsForType(p(id), "Application"));
        assertEquals("web1 web2", names(mappings, "resource"));
        assertTrue(mappings.getJSONObject(0).getJSONArray("resourceRoles").isNull(0));
        assertEquals("Prod Test", names(mappings.getJSONObject(1).getJSONArray("resourceRoles"), "name"));

        assertEquals("app1 web2", names(asAdmin(() -> TEAMS.getTeamUnmappedResources(
                p(id), "Application", null)), "name"));
        assertEquals("web2", names(asAdmin(() -> TEAMS.getTeamUnmappedResources(
                p(id), "Application", "WEB")), "name"));
        assertEquals("app1 web1", names(asAdmin(() -> TEAMS.getTeamUnmappedResources(
                p(id), "Application", new ResourceRoleParam("Prod"), null)), "name"));
        assertEquals("web1", names(asAdmin(() -> TEAMS.getTeamUnmappedResources(
                p(id), "Application", new ResourceRoleParam("Prod"), "\\*b1")), "name"));
    }

    @Test
    public void plainUserSystemTeamDuplicatesAndUnknownIdsAreRefused() throws Exception {
        String id = team("Omicron");
        SecurityUser ursula = inTx(null, () -> SecurityConfiguration.getUserFactory().getUserById(ids.get("ursula")));
        for (Callable<?> work : new Callable<?>[] {
            () -> TEAMS.createTeam("{name: 'Pi'}"),
            () -> TEAMS.deleteTeam(p(id)),
            () -> TEAMS.addRoleMapping(p(id), "{" + URSULA + "}")}) {
            assertTrue(thrown(ursula, work) instanceof SecurityException);
        }
        assertTrue(thrown(admin, () -> TEAMS.deleteTeam(p("System Team"))) instanceof SecurityException);
        assertTrue(thrown(admin, () -> TEAMS.createTeam("{name: 'Omicron'}")) instanceof SecurityException);
        assertEquals("Omicron System Team", names(list().getJSONArray("records"), "name"));
        assertEquals("Omicron:", stored(id));

        assertEquals("500 Team could not be restored for 'nope'", failure(admin, () -> TEAMS.getTeam(p("nope"))));
        assertEquals("500 Resource could not be restored for 'nope'",
                failure(admin, () -> TEAMS.addResourceMapping(p(id), "{resource: 'nope'}")));
        assertEquals("Omicron:", stored(id));
    }
}
