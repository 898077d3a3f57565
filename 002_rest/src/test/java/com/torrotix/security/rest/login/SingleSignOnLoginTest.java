/*
 * Sets up a header-driven single sign-on authentication realm, then checks over REST that a
 * request with a user header logs in. It checks that the request creates or updates that user from
 * the other headers and syncs the user's groups with two header-driven authorization realms. start
 * creates the two authorization realms first, because the authentication realm refers to their
 * ids, and only then moves the new realm to the front. Both tests share that realm and the server
 * started once for the class, so users made in one test stay visible to the other.
 */
package com.torrotix.security.rest.login;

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

public class SingleSignOnLoginTest {
    /**
     * Id of the SSO authentication realm, compared with the authenticationRealm field of users
     * that the headers create.
     */
    private static String realmId;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
        // "X-Groups" lists "cn=<group>,..." entries separated by ";", "X-Roles" plain names
        JSONArray groups = new JSONArray().put(groupsRealm("SSO Groups", new JSONObject().put("groups-header", "X-Groups")
                .put("groups-delimiter", ";").put("groups-regex", "cn=([^,]+)")))
                .put(groupsRealm("SSO Roles", new JSONObject().put("groups-header", "X-Roles")));
        // The realm reads the login name from X-User and the email and full name from X-Email and
        // X-Name; the two authorization realms built above are attached by their ids.
        realmId = admin("POST", "/authenticationRealm", new JSONObject().put("name", "SSO")
                .put("loginClassName", "com.torrotix.security.authentication.sso.SingleSignOnLoginModule")
                .put("authorizationRealms", groups).put("properties", new JSONObject().put("user-header", "X-User")
                        .put("email-header", "X-Email").put("full-name-header", "X-Name"))).json().getString("id");
        // first in order, so that every request passes through it
        admin("PUT", "/authenticationRealm/SSO/moveUp", null);
        // Confirms that moveUp left the realm first in the listing, which the header-only logins
        // below depend on.
        assertEquals("SSO", admin("GET", "/authenticationRealm", null).json().getJSONArray("records")
                .getJSONObject(0).getString("name"));
    }

    /**
     * Creates an authorization realm and returns its id; the properties object decides which
     * header is read and how its value is split into group names.
     */
    private static String groupsRealm(String name, JSONObject properties) throws Exception {
        return admin("POST", "/authorizationRealm", new JSONObject().put("name", name).put("properties", properties)
                .put("authorizationModuleClassName", "com.torrotix.security.authorization.sso.SingleSignOnAuthorizationModule"))
                .json().getString("id");
    }

    /**
     * Puts the X-User pair in front of the caller's headers, so the extra headers must come as
     * name and value pairs; it asks for the user's own record, so the answer is that user's JSON.
     */
    private static TestSupport.Answer login(String name, String... headers) throws Exception {
        // Two extra slots hold the leading X-User name and value.
        String[] all = new String[headers.length + 2];
        all[0] = "X-User";
        all[1] = name;
        System.arraycopy(headers, 0, all, 2, headers.length);
        return call("GET", "/user/" + name, null, all);
    }

    /**
     * Tests membership by searching the raw member listing for the exact quoted name pair rather
     * than parsing the JSON.
     */
    private static boolean inGroup(String user, String group) throws Exception {
        return admin("GET", "/group/" + group + "/members", null).body.contains("\"name\":\"" + user + "\"");
    }

    @Test
    public void userHeaderLogsInAndCreatesTheUserInTheGroupsOfEachRealm() throws Exception {
        // The groups header splits on ';' into three parts, and cn=([^,]+) gives eng and ops; the
        // roles header sets no delimiter, yet both lead and qa are expected as groups.
        JSONObject dave = login("dave", "X-Email", "dave@example.com", "X-Name", "Dave Doe",
                "X-Groups", "cn=eng,ou=g;cn=ops,ou=g;plain", "X-Roles", "lead,qa").json();
        assertEquals("Dave Doe", dave.getString("actualName"));
        assertEquals("dave@example.com", dave.getString("email"));
        assertEquals(realmId, dave.getString("authenticationRealm"));
        for (String group : new String[] {"eng", "ops", "lead", "qa"}) {
            assertTrue(group, inGroup("dave", group));
        }
        // The part "plain" has no cn= match, so no group is made for it and looking that name up
        // answers 500.
        assertEquals(500, admin("GET", "/group/plain", null).status);
    }

    @Test
    public void laterLoginsFollowTheHeadersAndOtherRequestsPassTheRealmBy() throws Exception {
        // The id is kept to prove the next login updates the same user instead of creating
        // another.
        String id = login("erin", "X-Groups", "cn=ops,ou=g", "X-Roles", "qa").json().getString("id");
        assertTrue(inGroup("erin", "ops"));

        // the same user again: the name and groups of the headers
        JSONObject erin = login("erin", "X-Name", "Erin", "X-Groups", "cn=eng,ou=g", "X-Roles", "qa").json();
        assertEquals(id, erin.getString("id"));
        assertEquals("Erin", erin.getString("actualName"));
        assertTrue(inGroup("erin", "eng"));
        // Groups follow the latest header: ops came only from the first login and is removed.
        assertFalse(inGroup("erin", "ops"));
        // no groups headers: still logs in, and leaves the realms' groups
        assertEquals(200, login("erin").status);
        // With no group headers the user is taken out of the groups of both realms, though the
        // login itself succeeds.
        assertFalse(inGroup("erin", "eng"));
        assertFalse(inGroup("erin", "qa"));

        // A request without X-User gets 401 even though it carries other SSO headers.
        assertEquals(401, call("GET", "/user", null, "X-Email", "x@example.com", "X-Groups", "cn=ops").status);
        // An empty user name is refused the same way.
        assertEquals(401, login("", "X-Groups", "cn=ops").status);
        assertEquals(200, call("GET", "/user/admin", null, "Authorization", basic("admin", "admin"),
                "X-Groups", "cn=ops").status);
        // The X-Groups header on a basic-auth request adds the admin to no group.
        assertFalse(inGroup("admin", "ops"));
    }
}
