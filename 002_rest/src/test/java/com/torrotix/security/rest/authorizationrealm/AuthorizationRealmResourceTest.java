/*
 * Checks the authorization realm REST resource in the embedded program: listing, creating,
 * reading, updating with merged properties, deleting, and refusing bad requests. Tests share one
 * database and use distinct name prefixes. get() flattens a realm into one space-separated string,
 * so each check compares a single line such as "c.a d b null".
 */
package com.torrotix.security.rest.authorizationrealm;

import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.rest.TestSupport;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthorizationRealmResourceTest {
    private static final String PATH = "/authorizationRealm/";

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
    }

    /**
     * Answers with the new realm's id. Tests read the realm back by that id or by name.
     */
    private static String create(String name) throws Exception {
        return admin("POST", PATH, "{name: '" + name + "', description: 'd', properties: {base: 'b'}, authorizationModule"
                + "ClassName: 'com.torrotix.security.authorization.internal.InternalAuthorizationModule'}").json().getString("id");
    }

    /** @return name, description, properties base and filter */
    private static String get(String realm) throws Exception {
        JSONObject json = admin("GET", PATH + realm, null).json();
        JSONObject p = json.getJSONObject("properties");
        // opt gives null for a missing key, so missing values show as the word "null".
        return json.get("name") + " " + json.opt("description") + " " + p.opt("base") + " " + p.opt("filter");
    }

    @Test
    public void listLeavesOutGhostsAndOrdersByName() throws Exception {
        // z.b is created before z.a, so z.a coming first shows the list is sorted by name, not by
        // creation. The z.c realm is deleted by id and must not be listed.
        create("z.b");
        create("z.a");
        admin("DELETE", PATH + create("z.c"), null);
        String body = admin("GET", PATH, null).body;
        assertTrue(body.indexOf("z.a") > 0 && body.indexOf("z.a") < body.indexOf("z.b") && !body.contains("z.c"));
    }

    @Test
    public void createGetAndUpdateMergingProperties() throws Exception {
        String id = create("c.a");
        assertEquals("c.a d b null", get(id));
        // The update addresses the realm by its old name, and its answer already carries the new
        // module class.
        assertEquals("y.M", admin("PUT", PATH + "c.a", "{name: 'c.b', authorizationModuleClassName: 'y.M',"
                + " properties: {filter: 'f'}}").json().get("authorizationModuleClassName"));
        // The name is replaced, and the description, not sent, becomes null. Properties merge:
        // base stays b and filter is added.
        assertEquals("c.b null b f", get(id));
    }

    @Test
    public void deleteGhostsTheRealmAndDeletesItsGroups() throws Exception {
        String id = create("d.a");
        String group = admin("POST", "/group", "{name: 'd.g', authorizationRealm: 'd.a'}").json().getString("id");
        assertEquals(200, admin("DELETE", PATH + id, null).status);
        // The deleted realm is still readable by id with its name and description, but its
        // properties are gone, and its group can no longer be read (500).
        assertEquals("d.a d null null", get(id));
        assertEquals(500, admin("GET", "/group/" + group, null).status);
    }

    @Test
    public void refusesPlainUsersMappedRealmsDuplicatesAndUnknownIds() throws Exception {
        admin("POST", "/user", "{name: 'r.u', password: 'pw', authenticationRealm: 'Internal Security'}");
        create("r.a");
        String[] plain = {"Authorization", basic("r.u", "pw")};
        // A plain user's list request is refused with a "cannot manage security" message in the
        // body. The DELETE that follows fails with 500 and leaves the realm as it was.
        assertTrue(call("GET", PATH, null, plain).body.contains("cannot manage security"));
        assertEquals(500, call("DELETE", PATH + "r.a", null, plain).status);
        assertEquals("r.a d b null", get("r.a"));
        // 'Internal Security' cannot be deleted and stays with no description or properties.
        assertEquals(500, admin("DELETE", PATH + "Internal Security", null).status);
        assertEquals("Internal Security null null null", get("Internal Security"));
        assertTrue(admin("POST", PATH, "{name: 'r.a', authorizationModuleClassName: 'x', properties: {}}").body
                .contains("already exists"));
        // An unknown name or id comes back in the Error-Message header.
        assertEquals("Authorization realm could not be restored for 'x'", admin("GET", PATH + "x", null).error);
    }
}
