/*
 * Seeds a Project resource type with two roles and two actions through the factories in one
 * transaction. It then checks the resource-type endpoints for listing, lookup by id or name, and
 * the type's actions and resource roles. Besides Project, only the built-in Security type is
 * expected, and the counts of two rely on that.
 */
package com.torrotix.security.rest.resourcetype;

import static com.torrotix.security.SecurityConfiguration.getActionFactory;
import static com.torrotix.security.SecurityConfiguration.getResourceRoleFactory;
import static com.torrotix.security.SecurityConfiguration.getResourceTypeFactory;
import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.start;
import static com.torrotix.security.rest.start.SecurityStartListener.getTxManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrotix.security.SecurityResourceType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTypeResourceTest {
    /**
     * Id of the seeded type, used in paths by id and compared with lookups by name.
     */
    private static String project;

    @BeforeClass
    public static void up() throws Exception {
        start();
        getTxManager().begin();
        SecurityResourceType type = getResourceTypeFactory().createResourceType("Project");
        getResourceRoleFactory().createResourceRole(type, "Owner");
        getResourceRoleFactory().createResourceRole(type, "Guest");
        getActionFactory().createAction(type, "Build");
        getActionFactory().createAction(type, "Archive");
        project = type.getId();
        getTxManager().commit();
    }

    @Test
    public void list() throws Exception {
        // With EXTENDED output each record carries its actions; sorted by name, Project comes
        // before Security.
        JSONArray all = admin("GET", "/resourceType?outputTypes=BASIC,EXTENDED", null).json().getJSONArray("records");
        assertEquals(2, all.length());
        assertEquals(2, all.getJSONObject(0).getJSONArray("actions").length());
        assertEquals("Security", all.getJSONObject(1).getString("name"));
        // Filtering by id returns one record, and default output leaves out the actions.
        JSONObject byId = admin("GET", "/resourceType?id=" + project, null).json();
        assertEquals(1, byId.getInt("totalRecords"));
        assertFalse(byId.getJSONArray("records").getJSONObject(0).has("actions"));
    }

    @Test
    public void getAndUnknownType() throws Exception {
        assertEquals(project, admin("GET", "/resourceType/Project", null).json().getString("id"));
        // An unknown type name gives this error even through the actions path.
        assertEquals("Resource type could not be restored for 'nope'",
                admin("GET", "/resourceType/nope/actions", null).error);
    }

    @Test
    public void actions() throws Exception {
        JSONArray actions = admin("GET", "/resourceType/" + project + "/actions", null).array();
        assertEquals(2, actions.length());
        // Actions are sorted by name, so Archive comes before Build though created after it.
        assertEquals("Archive", actions.getJSONObject(0).getString("name"));
    }

    @Test
    public void resourceRoles() throws Exception {
        JSONArray roles = admin("GET", "/resourceType/Project/resourceRoles", null).array();
        assertEquals(2, roles.length());
        // Guest precedes Owner by the same rule, and each role embeds its resource type.
        assertEquals("Guest", roles.getJSONObject(0).getString("name"));
        assertEquals("Project", roles.getJSONObject(1).getJSONObject("resourceType").getString("name"));
        // The built-in Security type is expected to have no resource roles in this server.
        assertEquals(0, admin("GET", "/resourceType/Security/resourceRoles", null).array().length());
    }
}
