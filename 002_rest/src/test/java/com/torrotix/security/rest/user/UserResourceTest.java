/*
 * Drives the /user REST endpoints through the TestSupport helpers. Users are created through the
 * admin helper, and each test uses its own name prefix (lu., cu., du., pu., np., dn.) because
 * users persist across tests. A login is checked by GET /user with Basic credentials: 200 means
 * accepted, 401 refused. The tests cover name filtering, lookup, updates, deletion, password
 * changes, refusals for a plain user, and duplicates.
 */
package com.torrotix.security.rest.user;

import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.rest.TestSupport;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserResourceTest {
    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
    }

    private static JSONObject user(String name) throws Exception {
        return new JSONObject("{name: '" + name + "', password: 'pw', authenticationRealm: 'Internal Security'}");
    }

    /**
     * Returns the user's resource path, "/user/<id>", built from the id in the POST response.
     */
    private static String create(String name) throws Exception {
        return "/user/" + admin("POST", "/user", user(name)).json().getString("id");
    }

    /**
     * Joins the names of matching users with single spaces, in the order the server returns them;
     * an empty match gives "".
     */
    private static String names(String filter) throws Exception {
        JSONArray users = admin("GET", "/user?name=" + filter, null).array();
        String result = "";
        for (int i = 0; i < users.length(); i++) {
            result += " " + users.getJSONObject(i).getString("name");
        }
        return result.trim();
    }

    private static int login(String name, String password) throws Exception {
        return call("GET", "/user", null, "Authorization", basic(name, password)).status;
    }

    @Test
    public void listFiltersByNameAndGetFindsByIdOrName() throws Exception {
        create("lu.bob");
        create("xlu.alice");
        JSONObject alice = admin("GET", create("lu.alice"), null).json();
        // The unfiltered list is ordered by name with admin first; other users may sit between
        // these names.
        assertTrue(names("").matches("admin .*lu\\.alice lu\\.bob .*xlu\\.alice.*"));
        // "LU.A" matches lu.alice but not xlu.alice, so matching ignores case and starts at the
        // name's start. With a leading '*', as in the next line, xlu.alice matches too.
        assertEquals("lu.alice", names("LU.A"));
        assertEquals("lu.alice xlu.alice", names("*alice"));
        assertEquals("lu.alice", alice.getString("name"));
        assertTrue(alice.getBoolean("isDeletable"));
        assertFalse(admin("GET", "/user/admin", null).json().getBoolean("isDeletable"));
    }

    @Test
    public void createStoresUserAndUpdateChangesDetailsButNotName() throws Exception {
        String path = create("cu.carol");
        assertEquals(200, login("cu.carol", "pw"));
        // The name 'x' in the body is ignored (the response still says cu.carol), while imId is
        // stored.
        assertEquals("cu.carol", admin("PUT", path, new JSONObject("{name: 'x', imId: 'im'}")).json().getString("name"));
        assertEquals("im", admin("GET", path, null).json().getString("imId"));
    }

    @Test
    public void deleteGhostsTheUser() throws Exception {
        String path = create("du.ed");
        assertEquals(200, admin("DELETE", path, null).status);
        // A deleted user can still be fetched, marked deleted, but is left out of the list and can
        // no longer log in.
        assertTrue(admin("GET", path, null).json().getBoolean("deleted"));
        assertEquals("", names("du.ed"));
        assertEquals(401, login("du.ed", "pw"));
    }

    @Test
    public void setPasswordReplacesThePassword() throws Exception {
        String path = create("pu.fay") + "/setPassword";
        assertEquals(200, admin("PUT", path, new JSONObject().put("password", "new")).status);
        assertEquals(200, login("pu.fay", "new"));
        assertEquals(401, login("pu.fay", "pw"));
        // A setPassword body without a password is refused.
        assertEquals(500, admin("PUT", path, new JSONObject()).status);
    }

    @Test
    public void plainUserIsRefusedExceptForOwnDetails() throws Exception {
        String self = create("np.plain");
        String other = create("np.other");
        String[] plain = {"Authorization", basic("np.plain", "pw")};
        JSONObject email = new JSONObject("{email: 'me@x.org'}");
        JSONObject user = user("np.new");
        // A plain user may not create users, or delete, set the password of, or update another
        // user; only updating their own details succeeds.
        assertEquals(500, call("POST", "/user", user, plain).status);
        assertEquals(500, call("DELETE", other, null, plain).status);
        assertEquals(500, call("PUT", other + "/setPassword", user, plain).status);
        assertEquals(500, call("PUT", other, email, plain).status);
        assertEquals(200, call("PUT", self, email, plain).status);
        assertEquals("me@x.org", admin("GET", self, null).json().getString("email"));
    }

    @Test
    public void duplicateNameAndUnknownUserAreRefused() throws Exception {
        create("dn.hal");
        // A second user with the same name is refused, and only one dn.hal is listed afterwards.
        assertEquals(500, admin("POST", "/user", user("dn.hal")).status);
        assertEquals("dn.hal", names("dn.hal"));
        assertEquals(404, admin("GET", "/user/no-such-user", null).status);
    }
}
