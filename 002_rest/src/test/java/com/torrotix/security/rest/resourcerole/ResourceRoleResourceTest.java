package com.torrotix.security.rest.resourcerole;

import static com.torrotix.security.SecurityConfiguration.getResourceRoleFactory;
import static com.torrotix.security.SecurityConfiguration.getTeamFactory;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.REFUSED;
import static com.torrotix.security.rest.TestSupport.failure;
import static com.torrotix.security.rest.TestSupport.params;
import static com.torrotix.security.rest.TestSupport.withQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.TestSupport;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ResourceRoleResourceTest {
    private SecurityUser admin;

    @Before
    public void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
        inTx(admin, () -> SecurityConfiguration.getResourceTypeFactory().createResourceType("Project"));
    }

    private static SecurityResourceRole stored(String name) throws Exception {
        return inTx(null, () -> getResourceRoleFactory().getResourceRoleByName(name));
    }

    private JSONObject create(String name) throws Exception {
        return inTx(admin, () -> new ResourceRoleResource().createResourceRole(
                "{name: '" + name + "', description: 'd', resourceType: 'Project'}"));
    }

    @Test
    public void list() throws Exception {
        create("Owner");
        create("Guest");
        JSONObject all = (JSONObject) inTx(admin, () -> withQuery(new ResourceRoleResource()).getResourceRoles(params()).getEntity());
        assertEquals(2, all.getInt("totalRecords"));
        assertEquals("Guest", all.getJSONArray("records").getJSONObject(0).getString("name"));
        JSONObject one = (JSONObject) inTx(admin, () -> withQuery(new ResourceRoleResource())
                .getResourceRoles(params("name", "Owner")).getEntity());
        assertEquals(1, one.getInt("totalRecords"));
    }

    @Test
    public void createAndGet() throws Exception {
        String id = create("Owner").getString("id");
        assertEquals("Project", stored("Owner").getResourceType().getName());
        JSONObject got = inTx(admin, () -> new ResourceRoleResource().getResourceRole(new ResourceRoleParam(id)));
        assertEquals("d", got.getString("description"));
        assertEquals("Project", got.getJSONObject("resourceType").getString("name"));
    }

    @Test
    public void update() throws Exception {
        String id = create("Owner").getString("id");
        assertEquals("Lead", inTx(admin, () -> new ResourceRoleResource().updateResourceRole(
                new ResourceRoleParam(id), "{name: 'Lead', description: 'leads'}")).getString("name"));
        assertEquals(id, stored("Lead").getId());
        assertEquals("leads", stored("Lead").getDescription());
    }

    @Test
    public void delete() throws Exception {
        create("Owner");
        assertEquals(200, inTx(admin, () -> new ResourceRoleResource().deleteRole(new ResourceRoleParam("Owner"))).getStatus());
        assertNull(stored("Owner"));
    }

    @Test
    public void rulesRefuseOthersMappedRolesDuplicatesAndUnknownIds() throws Exception {
        SecurityUser plain = TestSupport.plainUser(admin, "plain");
        create("Owner");
        assertEquals(REFUSED, failure(plain, () -> new ResourceRoleResource().createResourceRole("{name: 'X', resourceType: 'Project'}")));
        assertEquals(REFUSED, failure(plain, () -> new ResourceRoleResource().updateResourceRole(new ResourceRoleParam("Owner"), "{}")));
        assertNull(stored("X"));
        assertEquals("d", stored("Owner").getDescription());
        // the factory's message says ResourceType for a resource role (gaps M10); names are unique across types
        assertEquals("ResourceType 'Owner' already exists", failure(admin, () -> new ResourceRoleResource()
                .createResourceRole("{name: 'Owner', resourceType: 'Security'}")));

        // a role mapped to a resource on a team is kept
        inTx(admin, () -> {
            SecurityResourceType type = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName("Project");
            return getTeamFactory().addResourceRoleForResourceToTeam(getResourceRoleFactory().getResourceRoleByName("Owner"),
                    SecurityConfiguration.getResourceFactory().createResource(type, "Apollo"), getTeamFactory().getTeamByName("System Team"));
        });
        assertEquals("Cannot delete a type if objects have been mapped to it, whether or not the objects have been deleted.",
                failure(admin, () -> new ResourceRoleResource().deleteRole(new ResourceRoleParam("Owner"))));
        assertEquals("Owner", stored("Owner").getName());

        assertEquals("500 Resource role could not be restored for 'nope'",
                failure(admin, () -> new ResourceRoleResource().getResourceRole(new ResourceRoleParam("nope"))));
    }
}
