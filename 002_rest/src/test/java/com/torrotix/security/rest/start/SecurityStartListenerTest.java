package com.torrotix.security.rest.start;

import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.request;
import static org.junit.Assert.assertEquals;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.user.UserResource;

import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jettison.json.JSONArray;
import org.junit.Test;

public class SecurityStartListenerTest {
    private JSONArray users;

    /**
     * Run a request through the filter to a chain that lists the users as GET /user does.
     * @return the status sent, 200 when none
     */
    private int serve(HttpServletRequest request) throws Exception {
        final int[] status = {200};
        users = null;
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    if ("sendError".equals(method.getName())) {
                        status[0] = (Integer) args[0];
                    }
                    return "getStatus".equals(method.getName()) ? status[0] : null;
                });
        new SecurityFilter().doFilter(request, response, (req, resp) -> {
            try {
                users = new UserResource().getUsers(null);
            }
            catch (Exception e) {
                throw new ServletException(e);
            }
        });
        return status[0];
    }

    @Test
    public void startServesTheAdminAndRefusesOthers() throws Exception {
        Properties settings = TestSupport.start();
        assertEquals(401, serve(request()));
        assertEquals(401, serve(request("Authorization", basic("admin", "wrong"))));
        assertEquals(200, serve(request("Authorization", basic("admin", "admin"))));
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
