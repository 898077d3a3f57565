package com.torrotix.security.rest.role;

import static com.torrotix.security.rest.TestSupport.inTx;
import static org.junit.Assert.fail;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

/** Calls of the REST resources in the tests of role, resource role and type, realms and tokens. */
public final class RestCalls {
    public static final String REFUSED = "The current user cannot manage security.";

    private RestCalls() {
    }

    /** @return the resource, its @Context UriInfo answering the query parameters */
    public static <R> R withQuery(R resource, String... namesAndValues) throws Exception {
        MultivaluedMap<String, String> query = new MultivaluedMapImpl();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            query.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        Field field = resource.getClass().getDeclaredField("uriInfo");
        field.setAccessible(true);
        field.set(resource, Proxy.newProxyInstance(RestCalls.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> "getQueryParameters".equals(method.getName()) ? query : null));
        return resource;
    }

    /** @return a request answering getParameterMap and getParameter */
    public static HttpServletRequest params(String... namesAndValues) {
        Map<String, String[]> map = new HashMap<String, String[]>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], new String[] {namesAndValues[i + 1]});
        }
        return (HttpServletRequest) Proxy.newProxyInstance(RestCalls.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getParameterMap".equals(
                        method.getName()) ? map : map.containsKey(args[0]) ? map.get(args[0])[0] : null);
    }

    /** @return a new user of the internal realm without roles */
    public static SecurityUser plainUser(SecurityUser admin, String name) throws Exception {
        return inTx(admin, () -> SecurityConfiguration.getUserFactory().createUser(SecurityConfiguration
                .getAuthenticationRealmFactory().getAuthenticationRealmByName("Internal Security"), name, "secret1"));
    }

    /**
     * Runs the work as the user, expecting it to fail and roll back.
     * @return the message, for a WebApplicationException "status Error-Message"
     */
    public static String failure(SecurityUser user, Callable<?> work) throws Exception {
        try {
            inTx(user, work);
        }
        catch (WebApplicationException e) {
            return e.getResponse().getStatus() + " " + e.getResponse().getMetadata().getFirst("Error-Message");
        }
        catch (RuntimeException e) {
            return e.getMessage();
        }
        fail("expected a failure");
        return null;
    }
}
