/*
 * Exercises the resource-role REST endpoints: listing filtered by name, create, lookup by id or
 * name, update, delete, and refused changes. All tests share one server started for the class and
 * the built-in Security resource type, so each test uses its own role names. Names must be unique,
 * so names repeated between tests would make creates fail.
 */
package com.torrotix.security.rest.resourcerole;

import static com.torrotix.security.SecurityConfiguration.getResourceFactory;
import static com.torrotix.security.SecurityConfiguration.getResourceTypeFactory;
import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static com.torrotix.security.rest.TestSupport.start;
import static com.torrotix.security.rest.start.SecurityStartListener.getTxManager;
import static org.junit.Assert.assertEquals;


import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceRoleResourceTest {
    @BeforeClass
    public static void up() throws Exception {
        start();
    }

    /**
     * Creates a role under the Security resource type and returns the new id.
     */
    private static String create(String name) throws Exception {
        return admin("POST", "/resourceRole", "{description:d,resourceType:Security,name:" + name + "}")
                .json().getString("id");
    }

    @Test
    public void list() throws Exception {
        create("Zed");
        create("Abe");
        // The name filter repeats to match both roles.
        JSONObject page = admin("GET", "/resourceRole?name=Zed&name=Abe", null).json();
        assertEquals(2, page.getInt("totalRecords"));
        // Records come sorted by name, so Abe is first though created after Zed.
        assertEquals("Abe", page.getJSONArray("records").getJSONObject(0).getString("name"));
    }

    @Test
    public void createAndGet() throws Exception {
        JSONObject got = admin("GET", "/resourceRole/" + create("Owner"), null).json();
        assertEquals("Owner", got.getString("name"));
        assertEquals("Security", got.getJSONObject("resourceType").getString("name"));
    }

    @Test
    public void update() throws Exception {
        String id = create("Member");
        admin("PUT", "/resourceRole/" + id, "{name:Lead,description:leads}");
        // Looking up by the new name finds the role renamed by id, so the path takes either form.
        JSONObject got = admin("GET", "/resourceRole/Lead", null).json();
        assertEquals(id, got.getString("id"));
        assertEquals("leads", got.getString("description"));
    }

    @Test
    public void delete() throws Exception {
        create("Leaver");
        assertEquals(200, admin("DELETE", "/resourceRole/Leaver", null).status);
        // Once deleted, the role can't be looked up and the call answers 500.
        assertEquals(500, admin("GET", "/resourceRole/Leaver", null).status);
    }

    @Test
    public void refusalsAndAMappedRoleKept() throws Exception {
        admin("POST", "/user", "{name:plain,password:pw,authenticationRealm:'Internal Security'}");
        String[] plain = {"Authorization", basic("plain", "pw")};
        create("Kept");
        // A user of the internal realm without admin rights can neither create nor update a role.
        assertEquals(500, call("POST", "/resourceRole", "{name:X,resourceType:Security}", plain).status);
        assertEquals(500, call("PUT", "/resourceRole/Kept", "{}", plain).status);
        // A second role with an existing name is refused.
        assertEquals(500, admin("POST", "/resourceRole", "{name:Kept,resourceType:Security}").status);

        // The resource is made through the factories inside an explicit transaction that is
        // committed before the REST calls use it.
        getTxManager().begin();
        String apollo = getResourceFactory().createResource(
                getResourceTypeFactory().getResourceTypeByName("Security"), "Apollo").getId();
        getTxManager().commit();
        // Mapping the role through the System Team puts it in use, so the delete below is refused
        // and the role remains.
        admin("POST", "/team/System Team/resourceMappings", "{resourceRole:Kept,resource:'" + apollo + "'}");
        assertEquals(500, admin("DELETE", "/resourceRole/Kept", null).status);
        assertEquals(200, admin("GET", "/resourceRole/Kept", null).status);
        // An unknown name answers with this error text.
        assertEquals("Resource role could not be restored for 'nope'", admin("GET", "/resourceRole/nope", null).error);
    }
}
