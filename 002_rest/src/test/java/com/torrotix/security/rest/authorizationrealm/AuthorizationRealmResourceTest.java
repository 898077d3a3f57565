package com.torrotix.security.rest.authorizationrealm;

import static com.torrotix.security.SecurityConfiguration.getAuthorizationRealmFactory;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.REFUSED;
import static com.torrotix.security.rest.TestSupport.failure;
import static com.torrotix.security.rest.TestSupport.params;
import static com.torrotix.security.rest.TestSupport.withQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.TestSupport;

import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Hibernate;
import org.junit.Before;
import org.junit.Test;

public class AuthorizationRealmResourceTest {
    private SecurityUser admin;

    @Before
    public void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
    }

    /** @return the live realm of that name with its properties loaded, or null */
    private static AuthorizationRealm stored(String name) throws Exception {
        return inTx(null, () -> {
            AuthorizationRealm realm = getAuthorizationRealmFactory().getAuthorizationRealmByName(name);
            Hibernate.initialize(realm == null ? null : realm.getProperties());
            return realm;
        });
    }

    private JSONObject create(String name) throws Exception {
        return inTx(admin, () -> new AuthorizationRealmResource().createAuthorizationRealm("{name: '" + name
                + "', description: 'd', authorizationModuleClassName: 'x.M', properties: {base: 'ou=x'}}"));
    }

    @Test
    public void listLeavesOutGhosts() throws Exception {
        create("Alpha");
        create("Ghost");
        inTx(admin, () -> new AuthorizationRealmResource().deleteAuthorizationRealm(new AuthorizationRealmParam("Ghost")));
        JSONObject all = (JSONObject) inTx(admin, () -> withQuery(new AuthorizationRealmResource())
                .getAuthorizationRealms(params()).getEntity());
        assertEquals(2, all.getInt("totalRecords"));
        assertEquals("Alpha", all.getJSONArray("records").getJSONObject(0).getString("name"));
    }

    @Test
    public void createAndGet() throws Exception {
        String id = create("Alpha").getString("id");
        assertEquals("ou=x", stored("Alpha").getProperty("base"));
        JSONObject got = inTx(admin, () -> new AuthorizationRealmResource().getAuthorizationRealm(new AuthorizationRealmParam(id)));
        assertEquals("x.M", got.getString("authorizationModuleClassName"));
        assertEquals("ou=x", got.getJSONObject("properties").getString("base"));
    }

    @Test
    public void updateMergesProperties() throws Exception {
        String id = create("Alpha").getString("id");
        assertEquals("Beta", inTx(admin, () -> new AuthorizationRealmResource().updateAuthorizationRealm(new AuthorizationRealmParam(id),
                "{name: 'Beta', authorizationModuleClassName: 'y.M', properties: {filter: 'f'}}")).getString("name"));
        AuthorizationRealm beta = stored("Beta");
        assertEquals(id + " y.M null ou=x f", beta.getId() + " " + beta.getAuthorizationModuleClassName() + " "
                + beta.getDescription() + " " + beta.getProperty("base") + " " + beta.getProperty("filter"));
    }

    @Test
    public void deleteGhostsTheRealmAndDeletesItsGroups() throws Exception {
        String id = create("Alpha").getString("id");
        inTx(admin, () -> SecurityConfiguration.getGroupFactory().createGroup(getAuthorizationRealmFactory().getAuthorizationRealmById(id), "Crew"));
        assertEquals(200, inTx(admin, () -> new AuthorizationRealmResource().deleteAuthorizationRealm(
                new AuthorizationRealmParam(id))).getStatus());
        assertNull(stored("Alpha"));
        assertEquals("0 0", inTx(null, () -> {
            AuthorizationRealm ghost = getAuthorizationRealmFactory().getAuthorizationRealmById(id);
            return ghost.getProperties().size() + " " + SecurityConfiguration.getGroupFactory().getAllGroupsForAuthorizationRealm(ghost).size();
        }));
    }

    @Test
    public void rulesRefuseOthersTheMappedInternalRealmDuplicatesAndUnknownIds() throws Exception {
        SecurityUser plain = TestSupport.plainUser(admin, "plain");
        create("Alpha");
        assertEquals(REFUSED, failure(plain, () -> withQuery(new AuthorizationRealmResource()).getAuthorizationRealms(params())));
        assertEquals(REFUSED, failure(plain, () -> new AuthorizationRealmResource().deleteAuthorizationRealm(new AuthorizationRealmParam("Alpha"))));
        assertEquals("ou=x", stored("Alpha").getProperty("base"));

        // the internal realm is mapped to the internal authentication realm, so it is kept
        assertTrue(failure(admin, () -> new AuthorizationRealmResource().deleteAuthorizationRealm(new AuthorizationRealmParam(
                "Internal Security"))).startsWith("The authorization realm Internal Security cannot be deleted. It is currently mapped"));
        assertEquals("Internal Security", stored("Internal Security").getName());

        assertEquals("AuthorizationRealm 'Alpha' already exists", failure(admin, () -> new AuthorizationRealmResource()
                .createAuthorizationRealm("{name: 'Alpha', authorizationModuleClassName: 'x', properties: {}}")));
        assertEquals("500 Authorization realm could not be restored for 'nope'", failure(admin,
                () -> new AuthorizationRealmResource().getAuthorizationRealm(new AuthorizationRealmParam("nope"))));
    }
}
