/*
 * Restarts the server twice on the same data. The first restart follows a second system
 * administrator deleting the admin user, and the second follows that user deleting the Internal
 * Security realm. After the first restart admin calls answer 401 while the second user still gets
 * in. After the second restart that user, whose realm is gone, is refused too.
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

/**
 * Starts again on the same database, after the API has deleted system objects.
 */
public class StartAgainTest {
    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
    }

    @Test
    public void startComesUpAfterTheAdminAndTheInternalRealmAreDeleted() throws Exception {
        admin("POST", "/user", new JSONObject().put("name", "second").put("password", "secret2")
                .put("authenticationRealm", "Internal Security"));
        // The System Administrator role given through the System Team is what lets the new user
        // delete the admin below.
        assertEquals(200, admin("POST", "/team/System Team/roleMappings",
                new JSONObject().put("role", "System Administrator").put("user", "second")).status);
        String[] second = {"Authorization", basic("second", "secret2")};
        assertEquals(200, call("DELETE", "/user/admin", null, second).status);
        // stop then start makes start run again on the data the deletion left.
        TestSupport.stop();
        TestSupport.start();
        assertEquals(401, admin("GET", "/user", null).status);
        assertEquals(200, call("GET", "/user", null, second).status);

        assertEquals(200, call("DELETE", "/authenticationRealm/Internal Security", null, second).status);
        TestSupport.stop();
        TestSupport.start();
        assertEquals(401, call("GET", "/user", null, second).status);
    }
}
