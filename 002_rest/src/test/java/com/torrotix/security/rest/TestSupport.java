package com.torrotix.security.rest;

import static org.junit.Assert.fail;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.CurrentUserHelper;
import com.torrotix.security.rest.start.SecurityStartListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

/**
 * Test support: the start's wiring on a fresh in-memory H2 database, work inside a transaction
 * as the filter runs it, requests carrying headers, and calls of the REST resources.
 */
public final class TestSupport {
    public static final String REFUSED = "The current user cannot manage security.";

    private TestSupport() {
    }

    /**
     * Start the program as the listener does, on a new in-memory database.
     * @return the settings used, so that a test can start again on the same database
     */
    public static Properties start() {
        Properties settings = SecurityStartListener.readSettings();
        settings.setProperty("hibernate.connection.url",
                "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        SecurityStartListener.start(settings);
        return settings;
    }

    /**
     * @return the administrator of the settings file, read in its own transaction
     */
    public static SecurityUser admin() throws Exception {
        return inTx(null, new Callable<SecurityUser>() {
            @Override
            public SecurityUser call() {
                return SecurityConfiguration.getUserFactory()
                        .getUserByName(SecurityStartListener.readSettings().getProperty("security.admin.name"));
            }
        });
    }

    /**
     * Run work in one transaction as the given user (null: no current user), committing on
     * success and rolling back on an exception, as the filter does.
     */
    public static <T> T inTx(SecurityUser user, Callable<T> work) throws Exception {
        TxManager txManager = SecurityStartListener.getTxManager();
        txManager.begin();
        CurrentUserHelper helper = user == null ? null : new CurrentUserHelper(user);
        boolean committed = false;
        try {
            if (user != null) {
                txManager.getSession().refresh(user);
            }
            T result = work.call();
            txManager.commit();
            committed = true;
            return result;
        }
        finally {
            if (helper != null) {
                helper.close();
            }
            if (!committed && txManager.isActive()) {
                txManager.rollback();
            }
        }
    }

    /**
     * A request that answers only getHeader, from the given header names and values.
     */
    public static HttpServletRequest request(String... namesAndValues) {
        final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getHeader".equals(method.getName()) ? headers.get(args[0]) : null;
                    }
                });
    }

    /**
     * @return an HTTP Basic Authorization header value
     */
    public static String basic(String name, String password) {
        return "Basic " + Base64.getEncoder().encodeToString(
                (name + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** @return the resource, its @Context UriInfo answering the query parameters */
    public static <R> R withQuery(R resource, String... namesAndValues) throws Exception {
        MultivaluedMap<String, String> query = new MultivaluedMapImpl();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            query.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        Field field = resource.getClass().getDeclaredField("uriInfo");
        field.setAccessible(true);
        field.set(resource, Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class<?>[] {UriInfo.class},
                (proxy, method, args) -> "getQueryParameters".equals(method.getName()) ? query : null));
        return resource;
    }

    /** @return a request answering getParameterMap and getParameter */
    public static HttpServletRequest params(String... namesAndValues) {
        Map<String, String[]> map = new HashMap<String, String[]>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], new String[] {namesAndValues[i + 1]});
        }
        return (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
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
     * @return what it threw
     */
    public static Throwable thrown(SecurityUser user, Callable<?> work) {
        try {
            inTx(user, work);
        }
        catch (Throwable t) {
            return t;
        }
        fail("expected a failure");
        return null;
    }

    /**
     * Runs the work as the user, expecting it to fail with a runtime exception and roll back.
     * @return the message, for a WebApplicationException "status Error-Message"
     */
    public static String failure(SecurityUser user, Callable<?> work) {
        Throwable e = thrown(user, work);
        if (e instanceof WebApplicationException) {
            WebApplicationException w = (WebApplicationException) e;
            return w.getResponse().getStatus() + " " + w.getResponse().getMetadata().getFirst("Error-Message");
        }
        if (e instanceof RuntimeException) {
            return e.getMessage();
        }
        throw new AssertionError("expected a runtime exception", e);
    }
}
