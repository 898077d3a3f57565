/*
 * Checks that a freshly started server serves only the admin user and that a failed write leaves
 * no trace. The second test counts authorization realms before and after a create with an empty
 * name, which answers 500. The unchanged total shows the change was rolled back.
 */
package com.torrotix.security.rest.start;

import static com.torrotix.security.rest.TestSupport.admin;
import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.call;
import static org.junit.Assert.assertEquals;

import com.torrotix.security.rest.TestSupport;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityStartListenerTest {
    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
    }

    @Test
    public void startServesTheAdminAndRefusesOthers() throws Exception {
        // Both a request with no credentials and one with a wrong password get 401.
        assertEquals(401, call("GET", "/user", null).status);
        assertEquals(401, call("GET", "/user", null, "Authorization", basic("admin", "wrong")).status);
        TestSupport.Answer users = admin("GET", "/user", null);
        assertEquals(200, users.status);
        // Right after start the admin is the only user.
        assertEquals(1, users.array().length());
        assertEquals("admin", users.array().getJSONObject(0).getString("name"));
    }

    @Test
    public void aChangeThatCannotBeWrittenIsAnErrorAndRolledBack() throws Exception {
        int before = admin("GET", "/authorizationRealm", null).json().getInt("totalRecords");
        TestSupport.Answer answer = admin("POST", "/authorizationRealm", new JSONObject().put("name", "")
                .put("authorizationModuleClassName",
                        "com.torrotix.security.authorization.internal.InternalAuthorizationModule")
                .put("properties", new JSONObject()));
        assertEquals(500, answer.status);
        assertEquals(before, admin("GET", "/authorizationRealm", null).json().getInt("totalRecords"));
    }
}
