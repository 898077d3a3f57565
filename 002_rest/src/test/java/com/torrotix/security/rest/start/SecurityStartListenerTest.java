package com.torrotix.security.rest.start;

import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.user.UserResource;

import java.util.Properties;
import java.util.concurrent.Callable;

import org.codehaus.jettison.json.JSONArray;
import org.junit.Test;

public class SecurityStartListenerTest {

    @Test
    public void startServesTheAdminAndRefusesOthers() throws Exception {
        Properties settings = TestSupport.start();
        final SecurityUser admin = inTx(null, new Callable<SecurityUser>() {
            @Override
            public SecurityUser call() {
                assertNull(SecurityFilter.authenticate(request()));
                assertNull(SecurityFilter.authenticate(request("Authorization", basic("admin", "wrong"))));
                return SecurityFilter.authenticate(request("Authorization", basic("admin", "admin")));
            }
        });
        assertEquals("admin", admin.getName());

        JSONArray users = inTx(admin, new Callable<JSONArray>() {
            @Override
            public JSONArray call() throws Exception {
                return new UserResource().getUsers(null);
            }
        });
        assertEquals(1, users.length());
        assertEquals("admin", users.getJSONObject(0).getString("name"));

        // a second start on the same database finds the system objects instead of making them again
        SecurityStartListener.start(settings);
        assertEquals(Integer.valueOf(1), inTx(null, new Callable<Integer>() {
            @Override
            public Integer call() {
                return SecurityConfiguration.getUserFactory().getAllUsers().size();
            }
        }));
    }
}
