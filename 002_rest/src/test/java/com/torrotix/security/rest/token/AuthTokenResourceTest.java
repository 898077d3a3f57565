package com.torrotix.security.rest.token;

import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.REFUSED;
import static com.torrotix.security.rest.TestSupport.failure;
import static com.torrotix.security.rest.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.TestSupport;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AuthTokenResourceTest {
    private static final long LATER = System.currentTimeMillis() + 3600000L;
    private SecurityUser admin;
    private SecurityUser bob;

    @Before
    public void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
        bob = TestSupport.plainUser(admin, "bob");
    }

    /** Saves as the user a token of the owner, with the other fields as JSON members. */
    private static JSONObject save(SecurityUser as, SecurityUser owner, String fields) throws Exception {
        return inTx(as, () -> new AuthTokenResource().saveAuthToken(
                "{userId: '" + owner.getId() + "', expiration: " + LATER + ", host: '127.0.0.1', " + fields + "}"));
    }

    /** @return the stored token and its user's name */
    private static String stored(String id) throws Exception {
        return inTx(null, () -> {
            AuthToken t = SecurityConfiguration.getAuthTokenFactory().getAuthTokenById(id);
            return t == null ? null : t.getDescription() + " " + t.getExpiration() + " " + t.getHost() + " " + t.getUser().getName();
        });
    }

    @Test
    public void listLeavesOutSystemTokens() throws Exception {
        save(admin, bob, "description: 'cli'");
        save(admin, bob, "description: 'build', sysUser: 'ci'");
        JSONArray tokens = inTx(admin, () -> new AuthTokenResource().getTokenList());
        assertEquals(1, tokens.length());
        assertEquals("bob", tokens.getJSONObject(0).getString("userName"));
    }

    @Test
    public void tableFiltersOrdersAndCounts() throws Exception {
        save(admin, bob, "description: 'cli'");
        save(admin, bob, "description: 'build', sysUser: 'ci'");
        JSONObject all = inTx(admin, () -> new AuthTokenResource().getTokenListTable(params("sort", "description")));
        assertEquals(2, all.getInt("totalRecords"));
        assertEquals("ci", all.getJSONArray("records").getJSONObject(0).getString("sysUser"));
        JSONObject some = inTx(admin, () -> new AuthTokenResource().getTokenListTable(params("description", "cli")));
        assertEquals(1, some.getInt("totalRecords"));
        assertEquals(bob.getId(), some.getJSONArray("records").getJSONObject(0).getString("userId"));
    }

    @Test
    public void saveCreates() throws Exception {
        JSONObject created = save(bob, bob, "description: 'cli'");
        assertEquals(LATER, created.getLong("expiration"));
        assertEquals("cli " + LATER + " 127.0.0.1 bob", stored(created.getString("id")));
    }

    @Test
    public void saveUpdatesDescriptionAndExpiration() throws Exception {
        String id = save(admin, bob, "description: 'cli'").getString("id");
        assertEquals("shell", inTx(bob, () -> new AuthTokenResource().saveAuthToken("{existingId: '" + id + "', userId: '"
                + bob.getId() + "', description: 'shell', expiration: " + (LATER + 1) + "}")).getString("description"));
        assertEquals("shell " + (LATER + 1) + " 127.0.0.1 bob", stored(id));
    }

    @Test
    public void deleteByTokenString() throws Exception {
        JSONObject created = save(admin, bob, "description: 'cli'");
        assertEquals(200, inTx(bob, () -> new AuthTokenResource().deleteAuthToken(new AuthTokenParam(created.getString("token")))).getStatus());
        assertNull(stored(created.getString("id")));
    }

    @Test
    public void getOrCreateTokenMakesOneTokenPerDescription() throws Exception {
        JSONObject first = (JSONObject) inTx(bob, () -> new AuthTokenResource().getOrCreateToken("{description: 'ide'}")).getEntity();
        JSONObject again = (JSONObject) inTx(bob, () -> new AuthTokenResource().getOrCreateToken("{description: 'ide'}")).getEntity();
        assertEquals(first.getString("token"), again.getString("token"));
        assertEquals("ide " + Long.MAX_VALUE + " null bob", stored(first.getString("id")));
    }

    @Test
    public void rulesRefuseOthersPastExpirationsAndUnknownTokens() throws Exception {
        String adminToken = save(admin, admin, "description: 'a'").getString("id");
        assertEquals(REFUSED, failure(bob, () -> new AuthTokenResource().getTokenList()));
        assertEquals(REFUSED, failure(bob, () -> new AuthTokenResource().saveAuthToken(
                "{userId: '" + admin.getId() + "', description: 'x', expiration: " + LATER + "}")));
        assertEquals(REFUSED, failure(bob, () -> new AuthTokenResource().saveAuthToken("{existingId: '" + adminToken
                + "', userId: '" + bob.getId() + "', description: 'x', expiration: " + LATER + "}")));
        assertEquals(REFUSED, failure(bob, () -> new AuthTokenResource().deleteAuthToken(new AuthTokenParam(adminToken))));
        assertEquals("a " + LATER + " 127.0.0.1 admin", stored(adminToken));

        assertEquals("The expiration date must be after the current date",
                failure(bob, () -> new AuthTokenResource().saveAuthToken("{userId: '" + bob.getId() + "', expiration: 1}")));
        assertEquals("Description is not provided.", failure(bob, () -> new AuthTokenResource().getOrCreateToken("{}")));
        assertEquals("500 Auth token could not be restored for 'nope'",
                failure(admin, () -> new AuthTokenResource().deleteAuthToken(new AuthTokenParam("nope"))));
    }
}
