/*
 * Checks the group REST resource in the embedded program: listing with filters, reading by id or
 * name, creating with members, renaming, adding and removing members, and deleting. It also checks
 * refusals for plain users, duplicate names and groups in non-internal realms. One helper creates
 * both users and groups, and members() reports a group's members as a sorted string, so checks do
 * not depend on the order the server returns.
 */
package com.torrotix.security.rest.group;

import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.rest.TestSupport;

import java.util.TreeSet;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class GroupResourceTest {
    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
    }

    /**
     * One body serves both /user and /group. `more` is appended inside the braces, so it must be
     * empty or start with a comma.
     */
    private static String create(String path, String name, String more) throws Exception {
        return admin("POST", path, "{name: '" + name + "', password: 'pw', authenticationRealm: 'Internal Security',"
                + " authorizationRealm: 'Internal Security'" + more + "}").json().getString("id");
    }

    private static String members(String group) throws Exception {
        JSONArray array = admin("GET", "/group/" + group + "/members", null).array();
        // A TreeSet sorts and deduplicates, giving e.g. "c.ann c.bo" whatever order the server
        // lists.
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getJSONObject(i).getString("name"));
        }
        return String.join(" ", names);
    }

    @Test
    public void listFiltersAndGetFindsByName() throws Exception {
        create("/group", "a.b", "");
        String id = create("/group", "a.a", "");
        // a.a was created after a.b, yet it comes first, so the list is ordered by name. The
        // default output includes the realm as an object.
        JSONObject first = admin("GET", "/group", null).json().getJSONArray("records").getJSONObject(0);
        assertEquals(id, first.get("id"));
        assertEquals("Internal Security", first.getJSONObject("authorizationRealm").get("name"));
        // The name filter narrows the result to one record, and BASIC output leaves out the
        // authorizationRealm.
        JSONObject one = admin("GET", "/group?name=a.b&outputTypes=BASIC", null).json();
        assertEquals("1 false", one.get("totalRecords") + " "
                + one.getJSONArray("records").getJSONObject(0).has("authorizationRealm"));
        assertEquals(id, admin("GET", "/group/a.a", null).json().get("id"));
    }

    @Test
    public void createWithMembersUpdateAndDelete() throws Exception {
        create("/user", "c.ann", "");
        String bo = create("/user", "c.bo", "");
        // Members can be named by user name at creation.
        String id = create("/group", "c.g", ", users: ['c.ann']");
        assertEquals("c.ann", members(id));
        // The update lists only bo, by id, but members() then shows both ann and bo, so the users
        // in an update are added to the existing members. The group is then reached by its new
        // name.
        assertEquals("c.new", admin("PUT", "/group/" + id, "{name: 'c.new', users: ['" + bo + "']}").json().get("name"));
        assertEquals("c.ann c.bo", members("c.new"));
        String team = "/team/System Team/roleMappings";
        // Maps the group to a role in 'System Team' so the delete below can be checked to remove
        // that mapping too.
        assertEquals(200, admin("POST", team, "{role: 'System Administrator', group: 'c.new'}").status);
        assertEquals(200, admin("DELETE", "/group/" + id, null).status);
        assertEquals(500, admin("GET", "/group/" + id, null).status);
        assertTrue(!admin("GET", team, null).body.contains("c.new"));
    }

    @Test
    public void membersAreAddedListedAndRemoved() throws Exception {
        String cy = create("/user", "m.cy", "");
        create("/user", "m.di", "");
        String id = create("/group", "m.g", ", users: ['m.cy']");
        // Members are added by user name and removed by user id, and the group is reached by name
        // or by id.
        assertEquals(200, admin("PUT", "/group/m.g/members/m.di", null).status);
        assertEquals("m.cy m.di", members(id));
        assertEquals(200, admin("DELETE", "/group/" + id + "/members/" + cy, null).status);
        assertEquals("m.di", members("m.g"));
    }

    @Test
    public void refusesPlainUsersDuplicatesOtherRealmsAndUnknownIds() throws Exception {
        create("/user", "r.u", "");
        create("/group", "r.g", ", users: ['r.u']");
        String[] plain = {"Authorization", basic("r.u", "pw")};
        // r.u is only a member of a group, not the administrator, so it is refused with "cannot
        // manage security".
        assertTrue(call("POST", "/group", "{name: 'r.n', authorizationRealm: 'Internal Security'}", plain).body
                .contains("cannot manage security"));
        // no error page for PUT, DELETE
        for (String[] r : new String[][] {{"PUT", "", "{name: 'r.x'}"}, {"DELETE", "", null},
                {"PUT", "/members/admin", null}, {"DELETE", "/members/r.u", null}}) {
            // Each attempt fails with 500, and members() then shows the group unchanged.
            assertEquals(500, call(r[0], "/group/r.g" + r[1], r[2], plain).status);
        }
        assertEquals("r.u", members("r.g"));
        assertTrue(admin("POST", "/group", "{name: 'r.g', authorizationRealm: 'Internal Security'}").body
                .contains("already exists"));
        // An authorization realm using the LDAP module, for the refusal below: groups may only be
        // added to Internal Security.
        admin("POST", "/authorizationRealm", "{name: 'r.d', properties: {},"
                + " authorizationModuleClassName: 'com.torrotix.security.authorization.ldap.LdapAuthorizationModule'}");
        assertTrue(admin("POST", "/group", "{name: 'r.l', authorizationRealm: 'r.d'}").body
                .contains("You can only add Internal Security"));
        // r.n was refused above, so it does not exist, and the Error-Message header names it.
        assertEquals("Group could not be restored for 'r.n'", admin("GET", "/group/r.n", null).error);
    }
}
