package com.torrotix.security.rest.group;

import static com.torrotix.security.rest.TestSupport.failure;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.params;
import static com.torrotix.security.rest.TestSupport.plainUser;
import static com.torrotix.security.rest.TestSupport.thrown;
import static com.torrotix.security.rest.TestSupport.withQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.ldap.LdapAuthorizationModule;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.user.UserParam;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class GroupResourceTest {
    private static SecurityUser admin;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
    }

    private static String group(String name, SecurityUser... users) throws Exception {
        return inTx(admin, () -> {
            Group group = SecurityConfiguration.getGroupFactory().createGroup(SecurityConfiguration
                    .getAuthorizationRealmFactory().getAuthorizationRealmByName("Internal Security"), name);
            for (SecurityUser user : users) {
                group.addUser(SecurityConfiguration.getUserFactory().getUserById(user.getId()));
            }
            return group.getId();
        });
    }

    /** The stored group as "name: member ..." in name order, or null. */
    private static String stored(String id) throws Exception {
        return inTx(null, () -> {
            Group group = SecurityConfiguration.getGroupFactory().getGroupById(id);
            return group == null ? null : (group.getName() + ": " + names(
                    new GroupResource().getGroupMembers(new GroupParam(group)))).trim();
        });
    }

    private static String names(JSONArray array) throws Exception {
        Set<String> result = new TreeSet<String>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i).getString("name"));
        }
        return String.join(" ", result);
    }

    /** getGroups on a request and uriInfo answering the given query parameters. */
    private static JSONObject list(String... namesAndValues) throws Exception {
        GroupResource resource = withQuery(new GroupResource(), namesAndValues);
        return inTx(admin, () -> (JSONObject) resource.getGroups(params(namesAndValues)).getEntity());
    }

    @Test
    public void listAppliesTheTableFilterAndGetFindsByIdOrName() throws Exception {
        group("lg.b");
        String id = group("lg.a");
        JSONObject all = list();
        JSONArray records = all.getJSONArray("records");
        assertEquals(records.length(), all.getInt("totalRecords"));
        assertTrue(names(records).contains("lg.a lg.b"));
        assertEquals(id, records.getJSONObject(0).getString("id"));
        assertEquals("Internal Security", records.getJSONObject(0).getJSONObject("authorizationRealm").getString("name"));
        JSONObject one = list("name", "lg.b", "outputTypes", "BASIC");
        assertEquals(1, one.getInt("totalRecords"));
        assertEquals("lg.b", one.getJSONArray("records").getJSONObject(0).getString("name"));
        assertFalse(one.getJSONArray("records").getJSONObject(0).has("authorizationRealm"));

        assertEquals("lg.a", inTx(admin, () -> new GroupResource().getGroup(new GroupParam(id))).getString("name"));
        assertEquals(id, inTx(admin, () -> new GroupResource().getGroup(new GroupParam("lg.a"))).getString("id"));
    }

    @Test
    public void createStoresGroupWithMembersAndUpdateRenamesAndAddsMembers() throws Exception {
        plainUser(admin, "cg.ann");
        SecurityUser bo = plainUser(admin, "cg.bo");
        JSONObject created = inTx(admin, () -> new GroupResource().createGroup(
                "{name: 'cg.group', authorizationRealm: 'Internal Security', users: ['cg.ann']}"));
        assertEquals("cg.group", created.getString("name"));
        String id = created.getString("id");
        assertEquals("cg.group: cg.ann", stored(id));

        JSONObject updated = inTx(admin, () -> new GroupResource().updateGroup(
                new GroupParam(id), "{name: 'cg.new', users: ['" + bo.getId() + "']}"));
        assertEquals("cg.new", updated.getString("name"));
        assertEquals("cg.new: cg.ann cg.bo", stored(id));
    }

    @Test
    public void deleteRemovesGroupAndItsTeamRoles() throws Exception {
        String id = group("dg.gone");
        inTx(admin, () -> SecurityConfiguration.getTeamFactory().addGroupToTeam(
                SecurityConfiguration.getTeamFactory().getTeamByName("System Team"),
                SecurityConfiguration.getGroupFactory().getGroupById(id),
                SecurityConfiguration.getRoleFactory().getRoleByName("System Administrator")));
        inTx(admin, () -> new GroupResource().deleteGroup(new GroupParam(id)));
        assertNull(stored(id));
        assertTrue(inTx(null, () -> SecurityConfiguration.getTeamFactory()
                .getTeamByName("System Team").getGroupRoles().isEmpty()));
    }

    @Test
    public void membersAreListedAddedAndRemoved() throws Exception {
        SecurityUser cy = plainUser(admin, "mg.cy");
        plainUser(admin, "mg.di");
        String id = group("mg.group", cy);
        inTx(admin, () -> new GroupResource().addGroupMember(new GroupParam(id), new UserParam("mg.di")));
        assertEquals("mg.cy mg.di", names(inTx(admin, () -> new GroupResource().getGroupMembers(new GroupParam("mg.group")))));
        assertEquals("mg.group: mg.cy mg.di", stored(id));
        inTx(admin, () -> new GroupResource().removeGroupMember(new GroupParam(id), new UserParam(cy.getId())));
        assertEquals("mg.group: mg.di", stored(id));
    }

    @Test
    public void plainUserDuplicateOtherRealmAndUnknownIdsAreRefused() throws Exception {
        SecurityUser plain = plainUser(admin, "pg.plain");
        String id = group("pg.group", plain);
        GroupResource resource = new GroupResource();
        for (Callable<?> work : new Callable<?>[] {
            () -> resource.createGroup("{name: 'pg.new', authorizationRealm: 'Internal Security'}"),
            () -> resource.updateGroup(new GroupParam(id), "{name: 'pg.renamed'}"),
            () -> resource.deleteGroup(new GroupParam(id)),
            () -> resource.addGroupMember(new GroupParam(id), new UserParam("admin")),
            () -> resource.removeGroupMember(new GroupParam(id), new UserParam(plain.getId()))}) {
            assertTrue(thrown(plain, work) instanceof SecurityException);
        }
        assertEquals("pg.group: pg.plain", stored(id));
        assertEquals(0, list("name", "pg.new").getInt("totalRecords"));

        assertTrue(thrown(admin, () -> resource.createGroup(
                "{name: 'pg.group', authorizationRealm: 'Internal Security'}")) instanceof SecurityException);
        inTx(admin, () -> SecurityConfiguration.getAuthorizationRealmFactory()
                .createAuthorizationRealm("Directory", LdapAuthorizationModule.class.getName()));
        assertEquals("You can only add Internal Security Authorization Realms to groups", failure(admin,
                () -> resource.createGroup("{name: 'pg.ldap', authorizationRealm: 'Directory'}")));
        assertEquals(1, list("name", "pg.group").getInt("totalRecords"));
        assertEquals(0, list("name", "pg.ldap").getInt("totalRecords"));

        assertEquals("500 Group could not be restored for 'no-such-group'",
                failure(admin, () -> resource.getGroup(new GroupParam("no-such-group"))));
    }
}
