package com.torrotix.security.rest.resourcetype;

import static com.torrotix.security.SecurityConfiguration.getActionFactory;
import static com.torrotix.security.SecurityConfiguration.getResourceRoleFactory;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.failure;
import static com.torrotix.security.rest.TestSupport.params;
import static com.torrotix.security.rest.TestSupport.withQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.TestSupport;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTypeResourceTest {
    private static SecurityUser admin;
    private static String[] ids;

    /** Types Security (two actions) and Project (actions Build, Archive; resource roles Owner, Guest). */
    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
        ids = inTx(admin, () -> {
            SecurityResourceType project = SecurityConfiguration.getResourceTypeFactory().createResourceType("Project");
            getResourceRoleFactory().createResourceRole(project, "Owner");
            getResourceRoleFactory().createResourceRole(project, "Guest");
            return new String[] {project.getId(), getActionFactory().createAction(project, "Build").getId(),
                getActionFactory().createAction(project, "Archive").getId()};
        });
    }

    @Test
    public void list() throws Exception {
        JSONObject all = (JSONObject) inTx(admin, () -> withQuery(new ResourceTypeResource(), "outputTypes", "BASIC,EXTENDED")
                .getAllResourceTypes(params()).getEntity());
        assertEquals(2, all.getInt("totalRecords"));
        assertEquals(2, all.getJSONArray("records").getJSONObject(0).getJSONArray("actions").length());
        assertEquals("Security", all.getJSONArray("records").getJSONObject(1).getString("name"));
        JSONObject byId = (JSONObject) inTx(admin, () -> withQuery(new ResourceTypeResource())
                .getAllResourceTypes(params("id", ids[0])).getEntity());
        assertEquals(1, byId.getInt("totalRecords"));
        assertFalse(byId.getJSONArray("records").getJSONObject(0).has("actions"));
    }

    @Test
    public void get() throws Exception {
        assertEquals(ids[0], inTx(admin, () -> new ResourceTypeResource().getResourceType(new ResourceTypeParam("Project"))).getString("id"));
    }

    @Test
    public void actions() throws Exception {
        JSONArray actions = inTx(admin, () -> new ResourceTypeResource().getResourceTypeActions(new ResourceTypeParam(ids[0])));
        assertEquals(ids[2] + "Archive " + ids[1] + "Build", actions.getJSONObject(0).getString("id") + actions.getJSONObject(0)
                .getString("name") + " " + actions.getJSONObject(1).getString("id") + actions.getJSONObject(1).getString("name"));
    }

    @Test
    public void resourceRoles() throws Exception {
        JSONArray roles = inTx(admin, () -> new ResourceTypeResource().getResourceTypeResourceRoles(new ResourceTypeParam(ids[0])));
        assertEquals(2, roles.length());
        assertEquals("Guest", roles.getJSONObject(0).getString("name"));
        assertEquals("Project", roles.getJSONObject(1).getJSONObject("resourceType").getString("name"));
        assertEquals(0, inTx(admin, () -> new ResourceTypeResource().getResourceTypeResourceRoles(new ResourceTypeParam("Security"))).length());
    }

    @Test
    public void unknownType() throws Exception {
        assertEquals("500 Resource type could not be restored for 'nope'",
                failure(admin, () -> new ResourceTypeResource().getResourceTypeActions(new ResourceTypeParam("nope"))));
    }
}
