package com.torrotix.security.rest;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.CurrentUserHelper;
import com.torrotix.security.rest.start.SecurityStartListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

/**
 * Test support: the start's wiring on a fresh in-memory H2 database, work inside a transaction
 * as the filter runs it, and requests carrying headers.
 */
public final class TestSupport {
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
}
