/*
 * Checks the authentication realm REST resource in the embedded program started once for the
 * class: creating, listing, reading, updating, deleting, reordering and refusing bad requests. All
 * tests share one database, so each uses its own name prefix (c., u., d., m., r.) and checks only
 * its own records, or a pattern that allows other realms in between. The helpers send requests as
 * the administrator through TestSupport.
 */
package com.torrotix.security.rest.authenticationrealm;

import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.rest.TestSupport;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthenticationRealmResourceTest {
    private static final String PATH = "/authenticationRealm/";
    /**
     * A realm created with this login class comes back with readOnly true, while the x.Login
     * realms in the later tests come back false.
     */
    private static final String LDAP = "com.torrotix.security.authentication.ldap.LdapLoginModule";

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
    }

    /**
     * Links the new realm to 'Internal Security' by name and gives it allowedAttempts 3 and two
     * properties; createOrdersLastAndMasksSecrets expects 'bind-password' to come back changed and
     * 'url' unchanged. The key "authorizationRealms" is only split across two string pieces.
     */
    private static TestSupport.Answer create(String name, String login) throws Exception {
        return admin("POST", PATH, "{name: '" + name + "', loginClassName: '" + login + "', allowedAttempts: 3, authorization"
                + "Realms: ['Internal Security'], properties: {url: 'u', 'bind-password': 'pw'}}");
    }

    /** @return the listed names; each sortOrder must be its index */
    private static String order() throws Exception {
        // Builds a string such as ",Internal Security,m.b,m.a" in list order. Because each
        // record's sortOrder must equal its index, the list must be sorted by sortOrder and
        // numbered from 0 with no gaps.
        JSONArray records = admin("GET", PATH, null).json().getJSONArray("records");
        String result = "";
        for (int i = 0; i < records.length(); i++) {
            assertEquals(i, records.getJSONObject(i).getInt("sortOrder"));
            result += "," + records.getJSONObject(i).getString("name");
        }
        return result;
    }

    @Test
    public void createOrdersLastAndMasksSecrets() throws Exception {
        JSONObject created = create("c.a", LDAP).json();
        JSONObject p = created.getJSONObject("properties");
        // Packs four checks into one string: readOnly is true for the LDAP login class,
        // allowedAttempts is kept, url is stored as sent, and bind-password no longer equals "pw".
        assertEquals("true 3 u false", created.get("readOnly") + " " + created.get("allowedAttempts") + " "
                + p.get("url") + " " + p.get("bind-password").equals("pw"));
        // outputTypes=ALL makes each record carry its authorizationRealms as objects with names
        // rather than only ids.
        JSONArray records = admin("GET", PATH + "?outputTypes=ALL", null).json().getJSONArray("records");
        JSONObject last = records.getJSONObject(records.length() - 1);
        assertEquals("c.a Internal Security", last.get("name") + " "
                + last.getJSONArray("authorizationRealms").getJSONObject(0).get("name"));
        // Needs at least two records, which holds because 'Internal Security' is always listed.
        assertTrue(last.getInt("sortOrder") > records.getJSONObject(records.length() - 2).getInt("sortOrder"));
    }

    @Test
    public void updateReplacesRealmsAndMergesProperties() throws Exception {
        String id = create("u.a", LDAP).json().getString("id");
        // A second authorization realm, so the update can refer to it both by name and by id.
        String other = admin("POST", "/authorizationRealm/", "{name: 'u.o', authorizationModuleClassName: 'x', properties: {}}")
                .json().getString("id");
        // Names 'u.o' by name and again by id, and leaves out 'Internal Security', allowedAttempts
        // and bind-password.
        admin("PUT", PATH + id, "{name: 'u.b', loginClassName: 'x.Login', authorizationRealms: ['u.o', '" + other + "'],"
                + " properties: {url: 'v'}}");
        JSONObject realm = admin("GET", PATH + id, null).json();
        JSONObject p = realm.getJSONObject("properties");
        // Traced, this expects the realm list to be replaced and deduplicated to the one id,
        // readOnly to turn false with the new login class, and allowedAttempts to drop to 0
        // because it was not sent. The properties are merged: url becomes v while bind-password
        // stays. The class is sent as loginClassName but read back as loginModuleClassName.
        assertEquals("x.Login false 0 [\"" + other + "\"] v true", realm.get("loginModuleClassName") + " "
                + realm.get("readOnly") + " " + realm.get("allowedAttempts") + " " + realm.get("authorizationRealmIds") + " "
                + p.get("url") + " " + p.has("bind-password"));
    }

    @Test
    public void usersAndDeleteGhostsTheRealmAndItsUsers() throws Exception {
        String id = create("d.a", "x.Login").json().getString("id");
        String user = admin("POST", "/user", "{name: 'd.u', password: 'pw', authenticationRealm: '" + id + "'}")
                .json().getString("id");
        assertEquals("d.u", admin("GET", PATH + id + "/users", null).array().getJSONObject(0).get("name"));
        // Deleting answers 200 but does not remove the record. The realm is still read by id with
        // ghosted true and empty properties, its user is marked deleted, and it is left out of the
        // list.
        assertEquals(200, admin("DELETE", PATH + id, null).status);
        JSONObject realm = admin("GET", PATH + id, null).json();
        assertEquals("true {}", realm.get("ghosted") + " " + realm.get("properties"));
        assertEquals(true, admin("GET", "/user/" + user, null).json().get("deleted"));
        assertTrue(!admin("GET", PATH, null).body.contains("d.a"));
    }

    @Test
    public void moveUpAndDownSwapNeighboursAndRenumber() throws Exception {
        create("m.a", "x.Login");
        create("m.b", "x.Login");
        // With m.b created last, moveDown at the bottom leaves it there, moveUp then swaps it
        // above m.a, and moveUp on 'Internal Security' at the top keeps it first. Every move must
        // still answer 200. Realm names with spaces work because call encodes spaces as %20.
        for (String move : new String[] {"m.b/moveDown", "m.b/moveUp", "Internal Security/moveUp"}) {
            assertEquals(200, admin("PUT", PATH + move, null).status);
        }
        assertTrue(order().matches(",Internal Security,.*m.b,m.a"));
        // Moving m.b down again swaps it back below m.a, and order() checks that the sortOrder
        // values are renumbered.
        admin("PUT", PATH + "m.b/moveDown", null);
        assertTrue(order().matches(",Internal Security,.*m.a,m.b"));
    }

    @Test
    public void refusesPlainUsersDuplicatesAndUnknownIds() throws Exception {
        admin("POST", "/user", "{name: 'r.u', password: 'pw', authenticationRealm: 'Internal Security'}");
        create("r.a", "x.Login");
        for (String method : new String[] {"GET", "DELETE"}) {
            // A plain user of 'Internal Security' gets 500, not 401, on GET and DELETE.
            assertEquals(500, call(method, PATH + "r.a", null, "Authorization", basic("r.u", "pw")).status);
        }
        assertTrue(create("r.a", "y.Login").body.contains("already exists"));
        // An unknown realm name in the list makes the update fail, with an Error-Message header
        // that names it. The next line checks that nothing was changed: the realm keeps its name
        // r.a and its x.Login class.
        assertEquals("Authorization realm could not be restored for 'nope'", admin("PUT", PATH + "r.a",
                "{name: 'r.b', loginClassName: 'z', authorizationRealms: ['nope'], properties: {}}").error);
        assertEquals("x.Login", admin("GET", PATH + "r.a", null).json().get("loginModuleClassName"));
    }
}
