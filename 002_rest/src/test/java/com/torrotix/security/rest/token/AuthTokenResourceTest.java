/*
 * Drives the /authtoken REST endpoints through the TestSupport helpers, as user "bob" (created
 * once per class) or through the admin helper and ADMIN credentials. Tokens are made by PUT
 * /authtoken and read back through the table endpoint. The tests cover listing, filtering and
 * ordering, updates, deletion by token string, get-or-create, and refused requests. No test
 * removes the tokens it makes except deleteByTokenString, so tokens build up across tests; each
 * assertion therefore looks for its own ids or descriptions.
 */
package com.torrotix.security.rest.token;

import static com.torrotix.security.rest.TestSupport.ADMIN;
import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.TestSupport.Answer;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthTokenResourceTest {
    /**
     * One hour after class load, in milliseconds (3,600,000 ms), so the tokens saved with it
     * expire in the future.
     */
    private static final long LATER = System.currentTimeMillis() + 3600000L;
    /**
     * Header name and value passed as the last arguments of call, so the request runs with bob's
     * Basic credentials.
     */
    private static final String[] BOB = {"Authorization", basic("bob", "pw")};
    private static String bob;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
        // bob's user id, which later becomes the userId of the saved tokens.
        bob = admin("POST", "/user", new JSONObject("{name: 'bob', password: 'pw', authenticationRealm: 'Internal Security'}"))
                .json().getString("id");
    }

    /**
     * members is spliced raw into the body, so "description: 'cli'" adds a description field after
     * host.
     */
    private static Answer save(String[] as, String owner, long expiration, String members) throws Exception {
        return call("PUT", "/authtoken", new JSONObject("{userId: '" + owner + "', expiration: " + expiration
                + ", host: '127.0.0.1', " + members + "}"), as);
    }

    /**
     * Looks a token up by id through the table endpoint. optJSONObject(0) gives null when no
     * record matches, and deleteByTokenString relies on that.
     */
    private static JSONObject stored(String id) throws Exception {
        return admin("GET", "/authtoken/table?id=" + id, null).json().getJSONArray("records").optJSONObject(0);
    }

    @Test
    public void listLeavesOutSystemTokens() throws Exception {
        String cli = save(ADMIN, bob, LATER, "description: 'cli'").json().getString("id");
        String build = save(ADMIN, bob, LATER, "sysUser: 'ci'").json().getString("id");
        String list = admin("GET", "/authtoken", null).body;
        assertTrue(list.contains(cli));
        assertFalse(list.contains(build));
    }

    @Test
    public void tableFiltersAndOrders() throws Exception {
        save(ADMIN, bob, LATER, "description: 'tc'");
        save(ADMIN, bob, LATER, "description: 'tb', sysUser: 'ci'");
        // The repeated description values match either token. Sorting ascending puts 'tb' before
        // 'tc', so record 0 is the one with sysUser 'ci'. The count of 2 holds only while no other
        // test uses these descriptions.
        JSONObject table = admin("GET", "/authtoken/table?description=tc&description=tb&sort=description", null).json();
        assertEquals(2, table.getInt("totalRecords"));
        assertEquals("ci", table.getJSONArray("records").getJSONObject(0).getString("sysUser"));
    }

    @Test
    public void saveCreatesAndUpdates() throws Exception {
        String id = save(BOB, bob, LATER, "description: 'cli'").json().getString("id");
        JSONObject s = stored(id);
        assertEquals("bob 127.0.0.1", s.getString("userName") + " " + s.getString("host"));
        // existingId makes this PUT update the token instead of creating one. LATER + 1 shows that
        // the expiration was replaced.
        assertEquals(200, save(BOB, bob, LATER + 1, "existingId: '" + id + "', description: 'sh'").status);
        s = stored(id);
        assertEquals("sh " + (LATER + 1), s.getString("description") + " " + s.getLong("expiration"));
    }

    @Test
    public void deleteByTokenString() throws Exception {
        JSONObject created = save(ADMIN, bob, LATER, "description: 'd'").json();
        // The path takes the token string, not the id. bob may delete a token that the admin
        // created for him.
        assertEquals(200, call("DELETE", "/authtoken/" + created.getString("token"), null, BOB).status);
        assertNull(stored(created.getString("id")));
    }

    @Test
    public void getOrCreateTokenMakesOneTokenPerDescription() throws Exception {
        JSONObject ide = new JSONObject("{description: 'ide'}");
        JSONObject first = call("PUT", "/authtoken/getOrCreateToken", ide, BOB).json();
        // A second call with the same description gives back the same token id.
        assertEquals(first.getString("id"), call("PUT", "/authtoken/getOrCreateToken", ide, BOB).json().getString("id"));
        assertEquals("bob", first.getString("userName"));
        assertEquals(Long.MAX_VALUE, first.getLong("expiration"));
    }

    @Test
    public void rulesRefuseOthersPastExpirationsAndUnknownTokens() throws Exception {
        String other = admin("GET", "/user/admin", null).json().getString("id");
        String id = save(ADMIN, other, LATER, "").json().getString("id");
        // In order: bob may not list tokens, save one for another user, or update another user's
        // token. A delete by the id of that other user's token is refused. An expiration of 1 ms
        // is in the past, and get-or-create without a description is refused.
        assertEquals(500, call("GET", "/authtoken", null, BOB).status);
        assertEquals(500, save(BOB, other, LATER, "").status);
        assertEquals(500, save(BOB, bob, LATER, "existingId: '" + id + "'").status);
        assertEquals(500, call("DELETE", "/authtoken/" + id, null, BOB).status);
        assertEquals(500, save(BOB, bob, 1, "").status);
        assertEquals(500, call("PUT", "/authtoken/getOrCreateToken", new JSONObject(), BOB).status);
        assertEquals("Auth token could not be restored for 'nope'", admin("DELETE", "/authtoken/nope", null).error);
    }
}
