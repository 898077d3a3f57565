package com.torrotix.security.rest.login;

import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.AuthToken;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.start.SecurityFilter;
import com.torrotix.security.rest.start.SecurityStartListener;
import com.torrotix.security.rest.token.AuthTokenResource;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

import java.util.concurrent.Callable;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class InternalLoginTest {
    private static SecurityUser admin;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
    }

    /** Run SecurityFilter.authenticate in its own transaction, as the filter does. */
    static SecurityUser login(final String... headers) throws Exception {
        return inTx(null, new Callable<SecurityUser>() {
            @Override
            public SecurityUser call() {
                return SecurityFilter.authenticate(request(headers));
            }
        });
    }

    private static String token(final long expiration, final String sysUser, final String host) throws Exception {
        return inTx(admin, new Callable<String>() {
            @Override
            public String call() throws Exception {
                AuthToken token = SecurityConfiguration.getAuthTokenFactory()
                        .createAuthToken(admin, expiration, "t" + expiration + host, sysUser, host);
                return token.getToken();
            }
        });
    }

    @Test
    public void basicAndTokenLogIn() throws Exception {
        assertEquals("admin", login("Authorization", basic("admin", "admin")).getName());

        JSONObject token = inTx(admin, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return (JSONObject) new AuthTokenResource().getOrCreateToken("{\"description\":\"cli\"}").getEntity();
            }
        });
        assertEquals("admin", token.getString("userName"));
        assertEquals(Long.MAX_VALUE, token.getLong("expiration"));
        final String tokenString = token.getString("token");
        AuthToken stored = inTx(admin, new Callable<AuthToken>() {
            @Override
            public AuthToken call() {
                return SecurityConfiguration.getAuthTokenFactory().getAuthTokenByToken(tokenString);
            }
        });
        assertEquals(token.getString("id"), stored.getId());
        assertEquals("admin", login("Authorization", basic("PasswordIsAuthToken", token.toString())).getName());
    }

    @Test
    public void tokenIsCheckedForExpiryHostAndSystemUser() throws Exception {
        String expired = token(System.currentTimeMillis() - 1000, null, null);
        assertNull(login("Authorization", basic("PasswordIsAuthToken", "{\"token\":\"" + expired + "\"}")));

        String bound = token(Long.MAX_VALUE, "build", "10.0.0.0/8");
        String ok = "{\"token\":\"" + bound + "\",\"sysUser\":\"build\",\"host\":\"10.1.2.3\"}";
        assertEquals("admin", login("Authorization", basic("PasswordIsAuthToken", ok)).getName());
        assertNull(login("Authorization", basic("PasswordIsAuthToken", ok.replace("10.1.2.3", "192.168.1.1"))));
        assertNull(login("Authorization", basic("PasswordIsAuthToken", ok.replace("build", "other"))));
        assertNull(login("Authorization", basic("PasswordIsAuthToken", "{\"token\":\"" + bound + "\"}")));
        assertNull(login("Authorization", basic("PasswordIsAuthToken", "{\"token\":\"no-such-token\"}")));
    }

    @Test
    public void wrongPasswordsLockOutUntilUnlock() throws Exception {
        final String userId = inTx(admin, new Callable<String>() {
            @Override
            public String call() throws Exception {
                AuthenticationRealm realm = SecurityConfiguration.getAuthenticationRealmFactory()
                        .getAuthenticationRealmByName(SecurityStartListener.INTERNAL_REALM);
                realm.setAllowedAttempts(2);
                return SecurityConfiguration.getUserFactory().createUser(realm, "carol", "secret").getId();
            }
        });
        // a right password clears earlier failures
        assertNull(login("Authorization", basic("carol", "bad")));
        assertEquals("carol", login("Authorization", basic("carol", "secret")).getName());
        assertNull(login("Authorization", basic("carol", "bad")));
        assertNull(login("Authorization", basic("carol", "bad")));
        assertNull(login("Authorization", basic("carol", "secret")));

        JSONObject json = inTx(admin, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return new UserResource().getUser(new UserParam(userId));
            }
        });
        assertTrue(json.getBoolean("isLockedOut"));

        inTx(admin, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return new UserResource().unlockUser(new UserParam(userId));
            }
        });
        assertEquals("carol", login("Authorization", basic("carol", "secret")).getName());
        assertFalse(inTx(admin, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SecurityConfiguration.getUserFactory().getUserById(userId).isLockedOut();
            }
        }));
    }
}
