package com.torrotix.security.rest.login;

import static com.torrotix.security.rest.TestSupport.basic;
import static com.torrotix.security.rest.TestSupport.inTx;
import static com.torrotix.security.rest.login.InternalLoginTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.sso.SingleSignOnLoginModule;
import com.torrotix.security.authorization.sso.SingleSignOnAuthorizationModule;
import com.torrotix.security.rest.TestSupport;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SingleSignOnLoginTest {
    private static SecurityUser admin;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.start();
        admin = TestSupport.admin();
        inTx(admin, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // header groups "cn=<name>,ou=..." separated by ";": "eng-x" maps to "Engineers"
                GroupMapper mapper = SecurityConfiguration.getGroupMapperFactory().createGroupMapper("sso");
                mapper.addGroupMapping("eng-.*", "Engineers");
                mapper.addGroupMapping("ops", "$0");
                AuthorizationRealm groups = SecurityConfiguration.getAuthorizationRealmFactory()
                        .createAuthorizationRealm("SSO Groups", SingleSignOnAuthorizationModule.class.getName());
                groups.setProperty("groups-header", "X-Groups");
                groups.setProperty("groups-delimiter", ";");
                groups.setProperty("groups-regex", "cn=([^,]+)");
                groups.setProperty("group-mapper", mapper.getId());
                AuthenticationRealm realm = SecurityConfiguration.getAuthenticationRealmFactory()
                        .createAuthenticationRealm("SSO", SingleSignOnLoginModule.class.getName(), groups);
                realm.setProperty("user-header", "X-User");
                realm.setProperty("email-header", "X-Email");
                realm.setProperty("full-name-header", "X-Name");
                return null;
            }
        });
    }

    private static Set<String> groupsOf(final String name) throws Exception {
        return inTx(admin, new Callable<Set<String>>() {
            @Override
            public Set<String> call() {
                Set<String> names = new TreeSet<String>();
                for (Group group : SecurityConfiguration.getUserFactory().getUserByName(name).getGroups()) {
                    names.add(group.getAuthorizationRealm().getName() + "/" + group.getName());
                }
                return names;
            }
        });
    }

    @Test
    public void userHeaderLogsInAndCreatesTheUser() throws Exception {
        final SecurityUser dave = login("X-User", "dave", "X-Email", "dave@example.com", "X-Name", "Dave Doe",
                "X-Groups", "cn=eng-web,ou=g;cn=ops,ou=g;cn=sales,ou=g;plain");
        assertEquals("dave", dave.getName());
        JSONObject json = inTx(admin, new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return new UserResource().getUser(new UserParam(dave.getId()));
            }
        });
        assertEquals("Dave Doe", json.getString("actualName"));
        assertEquals("dave@example.com", json.getString("email"));
        assertEquals(dave.getAuthenticationRealmId(), json.getString("authenticationRealm"));
        assertEquals("[SSO Groups/Engineers, SSO Groups/ops]", groupsOf("dave").toString());
    }

    @Test
    public void laterLoginsFollowTheHeadersAndOtherRequestsPassTheRealmBy() throws Exception {
        SecurityUser erin = login("X-User", "erin", "X-Groups", "cn=ops,ou=g");
        assertEquals("[SSO Groups/ops]", groupsOf("erin").toString());

        // the same user again: no second user, groups replaced by the header's
        assertEquals(erin.getId(), login("X-User", "erin", "X-Name", "Erin", "X-Groups", "cn=eng-db,ou=g").getId());
        assertEquals("[SSO Groups/Engineers]", groupsOf("erin").toString());
        assertEquals("Erin", inTx(admin, new Callable<String>() {
            @Override
            public String call() {
                return SecurityConfiguration.getUserFactory().getUserByName("erin").getActualName();
            }
        }));

        // without the user header the realm does not accept; the internal realm still may
        // no groups header: still logs in, and leaves this realm's groups
        assertEquals(erin.getId(), login("X-User", "erin").getId());
        assertEquals("[]", groupsOf("erin").toString());

        assertNull(login("X-Email", "x@example.com", "X-Groups", "cn=ops,ou=g"));
        assertNull(login("X-User", "", "X-Groups", "cn=ops,ou=g"));
        assertEquals("admin", login("Authorization", basic("admin", "admin"), "X-Groups", "cn=ops").getName());
    }
}
