/*
 * Exercises the role REST endpoints: paged and sorted listing, create, lookup, update, delete,
 * action mappings, and which callers are refused. Roles are created with admin calls. user
 * registers an internal-realm user and returns the basic Authorization header pair for calls made
 * as that user. One server is started for the class and shared by all its tests.
 */
package com.torrotix.security.rest.role;

import static com.torrotix.security.SecurityConfiguration.getActionFactory;
import static com.torrotix.security.SecurityConfiguration.getResourceTypeFactory;
import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static com.torrotix.security.rest.TestSupport.start;
import static com.torrotix.security.rest.start.SecurityStartListener.getTxManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoleResourceTest {
    /**
     * Partial user JSON with no closing brace; callers append the name and "}".
     */
    private static final String USER = "{password:secret1,authenticationRealm:'Internal Security',name:";

    @BeforeClass
    public static void up() throws Exception {
        start();
    }

    private static String create(String name) throws Exception {
        return admin("POST", "/role", "{description:d,name:" + name + "}").json().getString("id");
    }

    /**
     * Lists a role's action mappings; the role may be named or given by id.
     */
    private static JSONArray mappings(String role) throws Exception {
        return admin("GET", "/role/" + role + "/actionMappings", null).array();
    }

    private static String[] user(String name) throws Exception {
        admin("POST", "/user", USER + name + "}");
        return new String[] {"Authorization", basic(name, "secret1")};
    }

    @Test
    public void list() throws Exception {
        create("La");
        create("Lb");
        // Both roles match, desc puts Lb first, and limit=1 returns one record while totalRecords
        // still counts both; outputTypes=all adds each record's actionMappings.
        JSONObject page = admin("GET", "/role?name=La&name=Lb&dir=desc&limit=1&outputTypes=all", null).json();
        assertEquals(2, page.getInt("totalRecords"));
        JSONObject first = page.getJSONArray("records").getJSONObject(0);
        assertEquals("Lb", first.getString("name"));
        assertEquals(0, first.getJSONArray("actionMappings").length());
    }

    @Test
    public void createAndGet() throws Exception {
        assertEquals("Tester", admin("GET", "/role/" + create("Tester"), null).json().getString("name"));
    }

    @Test
    public void update() throws Exception {
        String id = create("Writer");
        admin("PUT", "/role/" + id, "{name:Author,description:writes}");
        JSONObject got = admin("GET", "/role/Author", null).json();
        assertEquals(id, got.getString("id"));
        assertEquals("writes", got.getString("description"));
    }

    @Test
    public void delete() throws Exception {
        create("Leaver");
        assertEquals(200, admin("DELETE", "/role/Leaver", null).status);
        assertEquals(500, admin("GET", "/role/Leaver", null).status);
    }

    @Test
    public void actionMappingsWithinTheirResourceType() throws Exception {
        getTxManager().begin();
        // A second resource type gets its own action also named Manage Teams, so a mapping by
        // action name must say which resource type it means.
        String doc = getActionFactory().createAction(getResourceTypeFactory().createResourceType("Doc"),
                "Manage Teams").getId();
        getTxManager().commit();
        admin("POST", "/resourceRole", "{name:Reader,resourceType:Security}");
        create("M");
        String reader = "{action:'Manage Teams',resourceType:Security,resourceRole:Reader}";
        String both = "{actions:['Manage Security','Manage Teams'],resourceType:Security}";
        // One mapping for the Doc action, two from the actions array, and the Reader mapping
        // posted twice; the total of four shows the repeated post adds nothing.
        for (String input : new String[] {"{action:'Manage Teams',resourceType:Doc}", both, reader, reader}) {
            admin("POST", "/role/M/actionMappings", input);
        }
        assertEquals(4, mappings("M").length());
        assertTrue(mappings("M").toString().contains("Reader"));

        // Removing the Reader mapping and both Security mappings leaves only the Doc one, whose
        // action id is checked below.
        admin("DELETE", "/role/M/actionMappings", reader);
        admin("DELETE", "/role/M/actionMappings", both);
        assertEquals(doc, mappings("M").getJSONObject(0).getJSONObject("action").getString("id"));
        assertEquals(1, mappings("M").length());
    }

    @Test
    public void refusals() throws Exception {
        String[] plain = user("plain");
        create("Kept");
        // A plain user gets 500 for creating, renaming or deleting a role.
        assertEquals(500, call("POST", "/role", "{name:Sneaky}", plain).status);
        assertEquals(500, call("PUT", "/role/Kept", "{name:X}", plain).status);
        assertEquals(500, call("DELETE", "/role/Kept", null, plain).status);

        // The System Administrator role can't be deleted, and its record reports isDeletable
        // false.
        assertEquals(500, admin("DELETE", "/role/System Administrator", null).status);
        assertFalse(admin("GET", "/role/System Administrator", null).json().getBoolean("isDeletable"));
        // A duplicate role name is refused.
        assertEquals(500, admin("POST", "/role", "{name:Kept}").status);
        assertEquals("Role could not be restored for 'nope'", admin("GET", "/role/nope", null).error);
    }

    @Test
    public void aTeamAdminCannotChangeTheActionsOfHisRole() throws Exception {
        // The user gains Manage Teams through the Lead role mapped to it in the Leads team.
        String[] lead = user("lead");
        create("Lead");
        String teams = "{action:'Manage Teams',resourceType:Security}";
        admin("POST", "/role/Lead/actionMappings", teams);
        admin("POST", "/team", "{name:Leads}");
        assertEquals(200, admin("POST", "/team/Leads/roleMappings", "{role:Lead,user:lead}").status);

        // Even so it can't add Manage Security to its own role, create a user, or remove its
        // role's mapping, so the role keeps its one mapping.
        assertEquals(500, call("POST", "/role/Lead/actionMappings",
                "{action:'Manage Security',resourceType:Security}", lead).status);
        assertEquals(500, call("POST", "/user", USER + "other}", lead).status);
        assertEquals(500, call("DELETE", "/role/Lead/actionMappings", teams, lead).status);
        assertEquals(1, mappings("Lead").length());
    }
}
