package com.torrotix.security.rest.authenticationrealm;

import static com.torrotix.security.SecurityConfiguration.getAuthenticationRealmFactory;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.REFUSED;
import static com.torrotix.security.rest.TestSupport.failure;
import static com.torrotix.security.rest.TestSupport.params;
import static com.torrotix.security.rest.TestSupport.withQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.ldap.LdapLoginModule;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.start.SecurityFilter;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Hibernate;
import org.junit.Before;
import org.junit.Test;

/**
 * The request names the login module "loginClassName" and the authorization realms (ids or names)
 * "authorizationRealms"; the answer writes "loginModuleClassName" and "authorizationRealmIds".
 */
public class AuthenticationRealmResourceTest {
    private static final String LDAP = LdapLoginModule.class.getName();
    private SecurityUser admin;

    @Before
    public void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
    }

    /** @return the live realm of that name with its properties and authorization realms loaded, or null */
    private static AuthenticationRealm stored(String name) throws Exception {
        return inTx(null, () -> {
            AuthenticationRealm realm = getAuthenticationRealmFactory().getAuthenticationRealmByName(name);
            if (realm != null) {
                Hibernate.initialize(realm.getProperties());
                Hibernate.initialize(realm.getAuthorizationRealms());
            }
            return realm;
        });
    }

    private JSONObject create(String name) throws Exception {
        return inTx(admin, () -> new AuthenticationRealmResource().createAuthenticationRealm("{name: '" + name + "', loginClassName: '"
                + LDAP + "', allowedAttempts: 3, authorizationRealms: ['Internal Security'], properties: {url: 'u', 'bind-password': 'pw'}}"));
    }

    private static String order() throws Exception {
        return inTx(null, () -> getAuthenticationRealmFactory().getAllAuthenticationRealms().stream()
                .map(r -> r.getName() + r.getSortOrder()).reduce("", String::concat));
    }

    @Test
    public void listLeavesOutGhosts() throws Exception {
        create("Ldap");
        create("Gone");
        inTx(admin, () -> new AuthenticationRealmResource().deleteAuthenticationRealm(new AuthenticationRealmParam("Gone")));
        JSONObject all = (JSONObject) inTx(admin, () -> withQuery(new AuthenticationRealmResource(), "outputTypes", "ALL")
                .getAuthenticationRealms(params()).getEntity());
        assertEquals(2, all.getInt("totalRecords"));
        JSONObject ldap = all.getJSONArray("records").getJSONObject(1);
        assertEquals("Ldap", ldap.getString("name"));
        assertEquals("Internal Security", ldap.getJSONArray("authorizationRealms").getJSONObject(0).getString("name"));
    }

    @Test
    public void get() throws Exception {
        JSONObject internal = (JSONObject) inTx(admin, () -> new AuthenticationRealmResource()
                .getAuthenticationRealm(new AuthenticationRealmParam("Internal Security")).getEntity());
        assertEquals(SecurityFilter.INTERNAL_LOGIN, internal.getString("loginModuleClassName"));
        assertEquals(inTx(null, () -> SecurityConfiguration.getAuthorizationRealmFactory().getAuthorizationRealmByName(
                "Internal Security").getId()), internal.getJSONArray("authorizationRealmIds").get(0));
    }

    @Test
    public void createOrdersLastAndMasksSecrets() throws Exception {
        JSONObject created = create("Ldap");
        assertTrue(created.getBoolean("readOnly"));
        assertEquals(1, created.getInt("sortOrder"));
        assertFalse("pw".equals(created.getJSONObject("properties").getString("bind-password")));
        AuthenticationRealm realm = stored("Ldap");
        assertEquals(LDAP + " 3 pw Internal Security", realm.getLoginModuleClassName() + " " + realm.getAllowedAttempts() + " "
                + realm.getProperty("bind-password") + " " + realm.getAuthorizationRealms().iterator().next().getName());
    }

    @Test
    public void updateReplacesRealmsAndMergesProperties() throws Exception {
        String id = create("Ldap").getString("id");
        inTx(admin, () -> SecurityConfiguration.getAuthorizationRealmFactory().createAuthorizationRealm("Other", "x.M"));
        JSONObject updated = inTx(admin, () -> new AuthenticationRealmResource().updateAuthenticationRealm(new AuthenticationRealmParam(id),
                "{name: 'New', loginClassName: 'x.Login', authorizationRealms: ['Other', 'Other'], properties: {url: 'v'}}"));
        assertFalse(updated.getBoolean("readOnly"));
        assertEquals(0, updated.getInt("allowedAttempts"));
        AuthenticationRealm realm = stored("New");
        assertEquals(id + " x.Login [AuthorizationRealm: Other] v pw", realm.getId() + " " + realm.getLoginModuleClassName() + " "
                + realm.getAuthorizationRealms() + " " + realm.getProperty("url") + " " + realm.getProperty("bind-password"));
    }

    @Test
    public void deleteGhostsTheRealmAndItsUsers() throws Exception {
        String id = create("Ldap").getString("id");
        String userId = inTx(admin, () -> SecurityConfiguration.getUserFactory().createUser(
                getAuthenticationRealmFactory().getAuthenticationRealmById(id), "ldapUser", null).getId());
        assertEquals(200, inTx(admin, () -> new AuthenticationRealmResource().deleteAuthenticationRealm(
                new AuthenticationRealmParam(id))).getStatus());
        assertNull(stored("Ldap"));
        assertEquals("true false 0 true", inTx(null, () -> {
            AuthenticationRealm ghost = getAuthenticationRealmFactory().getAuthenticationRealmById(id);
            return ghost.isGhosted() + " " + ghost.isEnabled() + " " + ghost.getProperties().size() + " "
                    + SecurityConfiguration.getUserFactory().getUserById(userId).isGhosted();
        }));
    }

    @Test
    public void users() throws Exception {
        TestSupport.plainUser(admin, "bob");
        JSONArray users = inTx(admin, () -> new AuthenticationRealmResource().getUsers(new AuthenticationRealmParam("Internal Security")));
        assertEquals(2, users.length());
        assertEquals("bob", users.getJSONObject(1).getString("name"));
    }

    @Test
    public void moveUpAndDownSwapNeighboursAndRenumber() throws Exception {
        create("A");
        create("B");
        AuthenticationRealmResource resource = new AuthenticationRealmResource();
        inTx(admin, () -> resource.moveAuthenticationRealmUp(new AuthenticationRealmParam("B")));
        inTx(admin, () -> resource.moveAuthenticationRealmUp(new AuthenticationRealmParam("Internal Security")));
        assertEquals("Internal Security0B1A2", order());
        inTx(admin, () -> resource.moveAuthenticationRealmDown(new AuthenticationRealmParam("Internal Security")));
        inTx(admin, () -> resource.moveAuthenticationRealmDown(new AuthenticationRealmParam("A")));
        assertEquals("B0Internal Security1A2", order());
    }

    @Test
    public void rulesRefuseOthersDuplicatesAndUnknownIds() throws Exception {
        SecurityUser plain = TestSupport.plainUser(admin, "plain");
        create("A");
        AuthenticationRealmResource resource = withQuery(new AuthenticationRealmResource());
        assertEquals(REFUSED, failure(plain, () -> resource.getAuthenticationRealms(params())));
        assertEquals(REFUSED, failure(plain, () -> resource.deleteAuthenticationRealm(new AuthenticationRealmParam("A"))));
        assertEquals("Internal Security0A1", order());

        assertEquals("AuthenticationRealm 'A' already exists", failure(admin, () -> resource.createAuthenticationRealm(
                "{name: 'A', loginClassName: 'x', authorizationRealms: ['Internal Security']}")));
        assertEquals("500 Authentication realm could not be restored for 'nope'",
                failure(admin, () -> resource.getUsers(new AuthenticationRealmParam("nope"))));
        assertEquals("500 Authorization realm could not be restored for 'nope'", failure(admin, () -> resource
                .updateAuthenticationRealm(new AuthenticationRealmParam("A"), "{name: 'Z', authorizationRealms: ['nope']}")));
        assertEquals(LDAP, stored("A").getLoginModuleClassName());
    }
}
