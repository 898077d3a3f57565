package com.torrotix.security.rest.user;

import static com.torrotix.security.rest.TestSupport.failure;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.TestSupport.plainUser;
import static com.torrotix.security.rest.TestSupport.thrown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.TestSupport;

import java.util.concurrent.Callable;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserResourceTest {
    private static SecurityUser admin;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
    }

    private static SecurityUser stored(String id) throws Exception {
        return inTx(null, () -> SecurityConfiguration.getUserFactory().getUserById(id));
    }

    /** @return whether name logs in with password */
    private static boolean login(String name, String password) throws Exception {
        return inTx(null, () -> SecurityConfiguration.getUserFactory().getUserByNameAndPassword(
                admin.getAuthenticationRealm(), name, password) != null);
    }

    private static String names(String filter) throws Exception {
        JSONArray users = inTx(admin, () -> new UserResource().getUsers(filter));
        String result = "";
        for (int i = 0; i < users.length(); i++) {
            result += " " + users.getJSONObject(i).getString("name");
        }
        return result.trim();
    }

    @Test
    public void listFiltersByNameAndGetFindsByIdOrName() throws Exception {
        plainUser(admin, "lu.bob");
        plainUser(admin, "xlu.alice");
        SecurityUser alice = plainUser(admin, "lu.alice");
        assertTrue(names(null).matches("admin .*lu\\.alice lu\\.bob .*xlu\\.alice.*"));
        assertEquals("lu.alice", names("LU.A"));
        assertEquals("lu.alice xlu.alice", names("*alice"));

        JSONObject byId = inTx(admin, () -> new UserResource().getUser(new UserParam(alice.getId())));
        assertEquals("lu.alice", byId.getString("name"));
        assertEquals(alice.getAuthenticationRealmId(), byId.getString("authenticationRealm"));
        assertTrue(byId.getBoolean("isDeletable"));
        JSONObject byName = inTx(admin, () -> new UserResource().getUser(new UserParam("admin")));
        assertEquals(admin.getId(), byName.getString("id"));
        assertFalse(byName.getBoolean("isDeletable"));
    }

    @Test
    public void createStoresUserAndUpdateChangesDetailsButNotName() throws Exception {
        JSONObject created = inTx(admin, () -> new UserResource().createUser("{name: 'cu.carol', password: 'secret',"
                + " authenticationRealm: 'Internal Security', email: 'carol@example.org', imId: 'carol-im'}"));
        assertEquals("carol@example.org", created.getString("email"));
        String id = created.getString("id");
        assertEquals("carol-im", stored(id).getImId());
        assertTrue(login("cu.carol", "secret"));

        JSONObject updated = inTx(admin, () -> new UserResource().updateUser(new UserParam(id),
                "{name: 'other', actualName: 'Carol C'}"));
        assertEquals("cu.carol", updated.getString("name"));
        assertEquals("Carol C", updated.getString("actualName"));
        assertEquals("Carol C", stored(id).getActualName());
    }

    @Test
    public void deleteGhostsTheUser() throws Exception {
        SecurityUser ed = plainUser(admin, "du.ed");
        assertEquals(200, inTx(admin, () -> new UserResource().deleteUser(new UserParam(ed.getId()))).getStatus());
        assertTrue(stored(ed.getId()).isGhosted());
        assertEquals("", names("du.ed"));
        assertFalse(login("du.ed", "secret1"));
    }

    @Test
    public void setPasswordReplacesThePasswordAndUnlockClearsFailedAttempts() throws Exception {
        SecurityUser fay = plainUser(admin, "pu.fay");
        inTx(admin, () -> new UserResource().setUserPassword(new UserParam(fay.getId()), "{password: 'new-pw'}"));
        assertTrue(login("pu.fay", "new-pw"));
        assertFalse(login("pu.fay", "secret1"));
        assertEquals("Password missing from request body.", failure(admin,
                () -> new UserResource().setUserPassword(new UserParam(fay.getId()), "{}")));

        inTx(admin, () -> {
            SecurityConfiguration.getUserFactory().getUserById(fay.getId()).setFailedAttempts(7);
            return null;
        });
        inTx(admin, () -> new UserResource().unlockUser(new UserParam(fay.getId())));
        assertEquals(0, stored(fay.getId()).getFailedAttempts());
    }

    @Test
    public void plainUserIsRefusedExceptForOwnDetails() throws Exception {
        SecurityUser plain = plainUser(admin, "np.plain");
        SecurityUser other = plainUser(admin, "np.other");
        UserResource resource = new UserResource();
        for (Callable<?> work : new Callable<?>[] {
            () -> resource.createUser("{name: 'np.new', password: 'x', authenticationRealm: 'Internal Security'}"),
            () -> resource.deleteUser(new UserParam(other.getId())),
            () -> resource.setUserPassword(new UserParam(other.getId()), "{password: 'x'}"),
            () -> resource.unlockUser(new UserParam(other.getId())),
            () -> resource.updateUser(new UserParam(other.getId()), "{email: 'x@example.org'}")}) {
            assertTrue(thrown(plain, work) instanceof SecurityException);
        }
        assertEquals("", names("np.new"));
        assertFalse(stored(other.getId()).isGhosted());
        assertNull(stored(other.getId()).getEmail());
        assertTrue(login("np.other", "secret1"));

        inTx(plain, () -> resource.updateUser(new UserParam(plain.getId()), "{email: 'me@example.org'}"));
        assertEquals("me@example.org", stored(plain.getId()).getEmail());
    }

    @Test
    public void duplicateNameAndUnknownIdsAreRefused() throws Exception {
        plainUser(admin, "dn.hal");
        assertTrue(thrown(admin, () -> new UserResource().createUser(
                "{name: 'dn.hal', password: 'x', authenticationRealm: 'Internal Security'}")) instanceof SecurityException);
        assertEquals("dn.hal", names("dn.hal"));

        assertTrue(failure(admin, () -> new UserResource().getUser(new UserParam("no-such-user"))).startsWith("404 "));
        assertEquals("500 Authentication realm could not be restored for 'no-such-realm'", failure(admin,
                () -> new UserResource().createUser("{name: 'dn.ivy', password: 'x', authenticationRealm: 'no-such-realm'}")));
    }
}
