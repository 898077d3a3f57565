/*
 * Checks logins against the internal realm: auth tokens sent as HTTP Basic passwords, with their
 * expiry, host and system-user limits, and lockout after wrong passwords until the administrator
 * unlocks the user. Tokens are made for the admin user, and success is judged by an admin-only
 * request. The lockout test changes 'Internal Security' for the rest of the class's shared
 * database.
 */
package com.torrotix.security.rest.login;

import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static org.junit.Assert.assertEquals;

import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.start.SecurityFilter;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class InternalLoginTest {
    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
    }

    /** @return the status of GET /authtoken (admin only) by this token */
    private static int byToken(JSONObject token) throws Exception {
        // The user name PasswordIsAuthToken marks the password as a token. The password is the
        // whole JSON object, so it carries the token and, when present, the host and sysUser the
        // client claims. GET /authtoken is admin-only, so 200 means the token logged in as admin.
        return call("GET", "/authtoken", null, "Authorization", basic("PasswordIsAuthToken", token.toString())).status;
    }

    private static JSONObject token(long expiration, String sysUser, String host) throws Exception {
        // Creates a token for the admin's user id, with expiration in epoch milliseconds and
        // optional sysUser and host limits. It returns an object holding only the token, so the
        // caller adds the claims.
        return new JSONObject().put("token", admin("PUT", "/authtoken", new JSONObject().put("expiration", expiration)
                .put("userId", admin("GET", "/user/admin", null).json().getString("id"))
                .put("sysUser", sysUser).put("host", host)).json().getString("token"));
    }

    @Test
    public void tokenOfGetOrCreateTokenLogsIn() throws Exception {
        assertEquals(200, byToken(admin("PUT", "/authtoken/getOrCreateToken", new JSONObject("{description: 'cli'}")).json()));
    }

    @Test
    public void tokenIsCheckedForExpiryHostAndSystemUser() throws Exception {
        // Valid for one second. After sleeping 1100 ms it must be refused.
        JSONObject expiring = token(System.currentTimeMillis() + 1000, null, null);
        assertEquals(200, byToken(expiring));
        Thread.sleep(1100);
        assertEquals(401, byToken(expiring));

        JSONObject bound = token(Long.MAX_VALUE, "build", "10.0.0.0/8");
        assertEquals(401, byToken(bound));
        assertEquals(401, byToken(bound.put("host", "10.1.2.3")));
        assertEquals(200, byToken(bound.put("sysUser", "build")));
        assertEquals(401, byToken(bound.put("host", "192.168.1.1")));
        assertEquals(401, byToken(bound.put("host", "10.1.2.3").put("sysUser", "other")));
        assertEquals(401, byToken(new JSONObject().put("token", "no-such-token")));
    }

    @Test
    public void wrongPasswordsLockOutUntilUnlock() throws Exception {
        // Lowers allowedAttempts to 2. The whole realm is sent because an update replaces fields
        // that are left out.
        admin("PUT", "/authenticationRealm/Internal Security", new JSONObject("{name: 'Internal Security', allowedAttempts: 2,"
                + " loginClassName: '" + SecurityFilter.INTERNAL_LOGIN + "', authorizationRealms: ['Internal Security'],"
                + " properties: {}}"));
        admin("POST", "/user", new JSONObject("{name: 'carol', password: 'pw', authenticationRealm: 'Internal Security'}"));
        String[] good = {"Authorization", basic("carol", "pw")};
        String[] bad = {"Authorization", basic("carol", "bad")};
        // carol logs in correctly but is not an administrator, so unlocking herself fails.
        assertEquals(500, call("PUT", "/user/carol/unlock", null, good).status);
        // a right password clears earlier failures
        assertEquals(401, call("GET", "/user", null, bad).status);
        assertEquals(200, call("GET", "/user", null, good).status);
        assertEquals(401, call("GET", "/user", null, bad).status);
        assertEquals(401, call("GET", "/user", null, bad).status);
        assertEquals(401, call("GET", "/user", null, good).status);
        assertEquals(200, admin("PUT", "/user/carol/unlock", null).status);
        assertEquals(200, call("GET", "/user", null, good).status);
    }
}
