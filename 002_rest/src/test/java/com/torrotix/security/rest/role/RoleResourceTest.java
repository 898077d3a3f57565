package com.torrotix.security.rest.role;

import static com.torrotix.security.SecurityConfiguration.getActionFactory;
import static com.torrotix.security.SecurityConfiguration.getRoleFactory;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.REFUSED;
import static com.torrotix.security.rest.TestSupport.failure;
import static com.torrotix.security.rest.TestSupport.params;
import static com.torrotix.security.rest.TestSupport.withQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.TestSupport;

import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class RoleResourceTest {
    private SecurityUser admin;

    @Before
    public void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
    }

    private JSONObject create(String name) throws Exception {
        return inTx(admin, () -> new RoleResource().createRole("{name: '" + name + "', description: 'd'}"));
    }

    private static Role stored(String name) throws Exception {
        return inTx(null, () -> getRoleFactory().getRoleByName(name));
    }

    @Test
    public void list() throws Exception {
        create("Viewer");
        JSONObject all = (JSONObject) inTx(admin, () -> withQuery(new RoleResource(), "outputTypes", "all")
                .getRoles(params()).getEntity());
        assertEquals(2, all.getInt("totalRecords"));
        assertEquals(2, all.getJSONArray("records").getJSONObject(0).getJSONArray("actionMappings").length());
        JSONObject page = (JSONObject) inTx(admin, () -> withQuery(new RoleResource())
                .getRoles(params("dir", "desc", "limit", "1", "description", "d")).getEntity());
        assertEquals(1, page.getInt("totalRecords"));
        assertEquals("Viewer", page.getJSONArray("records").getJSONObject(0).getString("name"));
    }

    @Test
    public void createAndGet() throws Exception {
        String id = create("Tester").getString("id");
        assertEquals(id, stored("Tester").getId());
        JSONObject got = inTx(admin, () -> new RoleResource().getRole(new RoleParam(id)));
        assertEquals("d", got.getString("description"));
        assertEquals(0, got.getJSONArray("actionMappings").length());
    }

    @Test
    public void update() throws Exception {
        String id = create("Writer").getString("id");
        assertEquals("Author", inTx(admin, () -> new RoleResource().updateRole(new RoleParam(id),
                "{name: 'Author', description: 'writes'}")).getString("name"));
        assertEquals(id, stored("Author").getId());
        assertEquals("writes", stored("Author").getDescription());
    }

    @Test
    public void delete() throws Exception {
        create("Leaver");
        assertEquals(200, inTx(admin, () -> new RoleResource().deleteRole(new RoleParam("Leaver"))).getStatus());
        assertNull(stored("Leaver"));
    }

    @Test
    public void actionMappingsAreAddedListedAndRemovedWithinTheirResourceType() throws Exception {
        // two resource types with equal action names, and a resource role of the second
        String[] ids = inTx(admin, () -> {
            SecurityResourceType doc = SecurityConfiguration.getResourceTypeFactory().createResourceType("Doc");
            SecurityResourceType report = SecurityConfiguration.getResourceTypeFactory().createResourceType("Report");
            SecurityConfiguration.getResourceRoleFactory().createResourceRole(report, "Reader");
            return new String[] {getActionFactory().createAction(doc, "Read").getId(),
                getActionFactory().createAction(report, "Read").getId(), getActionFactory().createAction(report, "Print").getId(),
                getActionFactory().createAction(doc, "Print").getId(), new RoleResource().createRole("{name: 'M'}").getString("id")};
        });
        for (String input : new String[] {"{action: 'Read', resourceType: 'Doc'}",
            "{actions: ['Read', 'Print'], resourceType: 'Report'}", "{action: 'Read', resourceType: 'Report', resourceRole: 'Reader'}"}) {
            inTx(admin, () -> new RoleResource().addActionMapping(new RoleParam(ids[4]), input));
        }
        JSONArray mappings = inTx(admin, () -> new RoleResource().getRoleActionMappings(new RoleParam(ids[4])));
        Set<String> shown = new TreeSet<String>();
        for (int i = 0; i < mappings.length(); i++) {
            JSONObject mapping = mappings.getJSONObject(i);
            shown.add(mapping.getJSONObject("action").getString("id")
                    + (mapping.isNull("resourceRole") ? "" : mapping.getJSONObject("resourceRole").getString("name")));
        }
        assertEquals(new TreeSet<String>(java.util.Arrays.asList(ids[0], ids[1], ids[2], ids[1] + "Reader")), shown);

        inTx(admin, () -> new RoleResource().removeActionMapping(new RoleParam(ids[4]),
                "{action: 'Read', resourceType: 'Report', resourceRole: 'Reader'}"));
        inTx(admin, () -> new RoleResource().removeActionMapping(new RoleParam(ids[4]),
                "{actions: ['Read', 'Print'], resourceType: 'Report'}"));
        assertEquals(ids[0], inTx(null, () -> {
            Set<RoleAction> left = getRoleFactory().getRoleById(ids[4]).getActions();
            assertEquals(1, left.size());
            return left.iterator().next().getAction().getId();
        }));
    }

    @Test
    public void rulesRefuseOthersTheSystemRoleDuplicatesAndUnknownIds() throws Exception {
        SecurityUser plain = TestSupport.plainUser(admin, "plain");
        create("Kept");
        assertEquals(REFUSED, failure(plain, () -> new RoleResource().createRole("{name: 'Sneaky'}")));
        assertEquals(REFUSED, failure(plain, () -> new RoleResource().updateRole(new RoleParam("Kept"), "{name: 'X'}")));
        assertNull(stored("Sneaky"));
        assertEquals("d", stored("Kept").getDescription());

        String systemId = SecurityConfiguration.getInstance().getSystemRoleId();
        assertEquals("Role 'System Administrator' cannot be deleted from the database.",
                failure(admin, () -> new RoleResource().deleteRole(new RoleParam(systemId))));
        assertFalse(inTx(admin, () -> new RoleResource().getRole(new RoleParam(systemId))).getBoolean("isDeletable"));

        assertEquals("Role 'Kept' already exists", failure(admin, () -> new RoleResource().createRole("{name: 'Kept'}")));
        assertEquals(2, inTx(null, () -> getRoleFactory().getAllRoles().size()).intValue());
        assertEquals("500 Role could not be restored for 'nope'", failure(admin, () -> new RoleResource().getRole(new RoleParam("nope"))));
        assertEquals("500 Action could not be restored for 'Fly'",
                failure(admin, () -> new RoleResource().addActionMapping(new RoleParam("Kept"), "{action: 'Fly'}")));
    }
}
